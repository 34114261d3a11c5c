/*
 * FrameLayout tile for one participant's video, holding user and video ids, a name label, a mute
 * glyph, an avatar image and a video view that renderTrack adds. init must run after the tile's
 * children are inflated and before renderTrack, since it looks them up by id. Measuring goes
 * through layout(), which sizes the video view from the known video size, from whether the tile is
 * maximized, and from the width-or-height fit flag. The name, avatar and mute overlays sit on top
 * of the video, whose visibility follows the video state. maximize and minimize move the tile into
 * the parent given and change its margins, text sizes and background; a single tap on a small tile
 * asks the hosting activity to maximize it.
 */
package at.bramenex.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.bramenex.app.MainActivity;
import at.bramenex.app.R;
import at.bramenex.sdk.JCVideoView;

public class VideoView extends FrameLayout {

	private static final String TAG = "ViewViewEx";

	/**
	 * Density for dp conversion.
	 */
	private float					mScale;
	private String 					mUserId;
	private String 					mVideoId;
	private Boolean 				mLocal;
	/**
	 * Set only by maximize and minimize; both the tap handling and layout read it.
	 */
	private Boolean 				mMaximized;
	/**
	 * When maximized, true fits the video to the available width and derives its height from the
	 * aspect ratio; false fits the height instead.
	 */
	private Boolean					mMaximizeWidth		= true;
	private TextView				mMute;
	private TextView				mName;
	private ImageView				mAvatar;
	private JCVideoView      				mVideoView;
		    
	/**
	 * Video dimensions given to setVideoSize; they start at zero, which layout treats as "no size
	 * yet" and shows a square frame.
	 */
	private Point					mVideoSize			= new Point();

	public VideoView(Context c) {
		super(c);
		mScale = getContext().getResources().getDisplayMetrics().density;
	}
	
	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScale = getContext().getResources().getDisplayMetrics().density;

	}
	
	public VideoView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public void init(String userid, String videoid) {
		mMute  			= (TextView)  findViewById(R.id.video_muted);
		mName 			= (TextView)  findViewById(R.id.video_name);
		mAvatar			= (ImageView) findViewById(R.id.video_avatar);
		
		mUserId			= userid;
		mVideoId		= videoid;

		final VideoView view = this;
		// Only a confirmed single tap on a tile that is not maximized does anything, and that
		// requires the view's context to be MainActivity.
		final GestureDetector gesture = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				
				if( !mMaximized ) {
					MainActivity activity = (MainActivity) getContext(); 
					activity.maximize(view); 		
					return true;
				}

				return false;
			}
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from the down event on a small tile makes the detector keep
				// receiving the gesture so it can confirm a single tap; on a maximized tile the
				// touch goes unhandled.
				return !mMaximized;
			}
		});
		
		setOnTouchListener( new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
        });
	}
	
	public void renderTrack(JCVideoView view, Boolean local ) {
		mLocal 		= local;
		mVideoView 	= view;
		// The video stays hidden until layout knows a video size and makes it visible.
		mVideoView.setVisibility(View.GONE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		mVideoView.setLayoutParams(lp);
		// The avatar gets the same full-size, centered params, so it covers the video's area while
		// video is off.
		mAvatar.setLayoutParams(lp);
		addView( mVideoView );
		// Moves the video to index 0 so the name, mute glyph and avatar draw above it.
		sendViewToBack( mVideoView );
		
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
		mMute.setTypeface(font);
	}
	
	public void removeTrack() {
		// After this, the null checks in maximize, minimize and setVideoState skip the video.
		if( mVideoView != null ) {
			this.removeView(mVideoView);
			mVideoView = null;
		}
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public String getVideoId() {
		return mVideoId;
	}
	
	public Boolean isLocal() {
		return mLocal;
	}
	
	public Boolean isMaximized() {
		return mMaximized;
	}
	
	public void updateAfterRotation() {
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int w = size.x;
		int h = size.y;

		// Width fitting is chosen when the video is wider than tall, e.g. 640x480 gives true and
		// 480x640 gives false, after which a new measure is requested.
		if( w > h ) {
			mMaximizeWidth = (mVideoSize.x > mVideoSize.y);
		}
		else {
			mMaximizeWidth = (mVideoSize.x > mVideoSize.y);
		}
		requestLayout();		
	}

	public void setVideoSize( int width, int height ) { 
		mVideoSize.x = width; 
		mVideoSize.y = height; 
		
		// Each new video size recomputes the fit and triggers a relayout.
		updateAfterRotation();
	}
	
	public Point getVideoSize() { 
		return mVideoSize; 
	}

    /**
     * Re-adding at index 0 makes a FrameLayout draw the child first, behind its siblings; a view
     * with no parent is left alone.
     */
    public static void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    public void maximize(ViewGroup parent) {
        ViewGroup oldParent = (ViewGroup) getParent();
        // A view can have only one parent, so it is detached before addView below, which would
        // otherwise throw.
        if( oldParent != null ) {
            oldParent.removeView(this);
        }
        
        if( mVideoView != null ) {
	        MarginLayoutParams lp = (MarginLayoutParams) mVideoView.getLayoutParams();
	        lp.setMargins(0, 0, 0, 0);
        }

        TextView name = (TextView)  findViewById(R.id.video_name);
        // setTextSize(float) uses sp, so the maximized name is 30sp, against 12sp when minimized.
        name.setTextSize( 30 );
        
        parent.addView(this);
        mMaximized = true;
        setBackgroundResource(0);        
    }
    
    public void maximizeWidth() { 
    	mMaximizeWidth = true; 
		requestLayout();	
    }
    
    public void maximizeHeight() { 
    	mMaximizeWidth = false; 
		requestLayout();	
    }

    /**
     * Unlike maximize, this does not detach the tile from a current parent, so the caller must do
     * it before addView below.
     */
    public void minimize(ViewGroup parent) {

    	// Converted to pixels, e.g. 10dp at density 2.0 gives 20px around the tile.
    	int border = getDP(10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(border, border, border, border);
		setLayoutParams(lp);
        setBackgroundResource(R.drawable.jc_video);

        int p = getDP(3);
        if( mVideoView != null ) {
	        MarginLayoutParams gllp = (MarginLayoutParams) mVideoView.getLayoutParams();
	        // The 3dp inset around the video lets the jc_video background show as a frame.
	        gllp.setMargins(p, p, p, p);
        }
        
        MarginLayoutParams nlp = (MarginLayoutParams) mName.getLayoutParams();
        nlp.bottomMargin = getDP(5);

        TextView name = (TextView)  findViewById(R.id.video_name);
        name.setTextSize( 12 );
        parent.addView(this);
        mMaximized = false;
    }
    
	public void toggleSize() {
		// Flips between width and height fitting; this only changes sizing while maximized.
		mMaximizeWidth = !mMaximizeWidth;
		requestLayout();		
	}
    
	public void setName( String name ) {
		mName.setText(name);
	}
	
	public void setAvatar( Bitmap bm ) {
		mAvatar.setImageBitmap(bm);
	}
	
	public void setVideoState( Boolean video ) {
		// INVISIBLE rather than GONE keeps each view's space, and the avatar and video are always
		// shown opposite to each other.
		mAvatar.setVisibility( video ? View.INVISIBLE : View.VISIBLE );

		if( mVideoView != null ) {
			mVideoView.setVisibility( video ? View.VISIBLE : View.INVISIBLE );
		}
		
	}
	
	public void setAudioState( Boolean audio ) {
		// The mute glyph is shown when audio is off.
		mMute.setVisibility( audio ? View.INVISIBLE : View.VISIBLE );
	}
	
	/**
	 * The margin change runs when the fade-in starts, so the name jumps to 75dp above the bottom
	 * and fades in there; moveDownName returns it to the 5dp that minimize uses.
	 */
	public void moveUpName() {
    	Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    	anim.setAnimationListener( new Animation.AnimationListener() {
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
		        MarginLayoutParams lp = (MarginLayoutParams) mName.getLayoutParams();
		        lp.bottomMargin = getDP(75);
				mName.requestLayout();
			}
        });
    	mName.startAnimation(anim);
	}

	public void moveDownName() {
    	Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    	anim.setAnimationListener( new Animation.AnimationListener() {
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
		        MarginLayoutParams lp = (MarginLayoutParams) mName.getLayoutParams();
		        lp.bottomMargin = getDP(5);
				mName.requestLayout();
			}
        });
    	mName.startAnimation(anim);
	}
	
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST and the video dimension for
        // UNSPECIFIED; layout then replaces the measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getDefaultSize(mVideoSize.x, widthMeasureSpec);
        int height = getDefaultSize(mVideoSize.y, heightMeasureSpec);

	    layout( width, height );
    }
	
    /**
     * Sets the video view's width and height and the tile's measured size for three cases: no
     * video size yet, maximized, and small tile. Called from onMeasure, it supplies the
     * setMeasuredDimension call that onMeasure must make; it needs mVideoView to be set.
     */
    public void layout( int width, int height ) { 

        // No video size known yet: hide the video and use a square frame
        if( mVideoSize.x <= 0 || mVideoSize.y <= 0 )
        {
    		mVideoView.setVisibility(View.GONE);
    		// E.g. width 200 at density 2.0: the video is 200x200 and the tile 204x204, a 1dp
    		// border on each side.
    		int p = getDP(1);
    		FrameLayout.LayoutParams gllp = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
	        gllp.width 		= width;
	        gllp.height 	= width;
    		width 			= gllp.width  + p*2;
    		height 			= gllp.height + p*2;
        }
        else if( mMaximized ) { 	
			mVideoView.setVisibility(View.VISIBLE);
			if( mMaximizeWidth ) {
	    		FrameLayout.LayoutParams gllp = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
		        gllp.width 		= width;
		        // Multiplying before dividing keeps integer precision, e.g. 640x480 video at width
		        // 1080 gives 480*1080/640 = 810; the tile keeps the size it was offered.
		        gllp.height 	= mVideoSize.y * width / mVideoSize.x;
			}
			else {
	    		FrameLayout.LayoutParams gllp = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
		        // E.g. 640x480 video at height 1920 gives a width of 640*1920/480 = 2560, which
		        // can exceed the tile.
		        gllp.width 		= mVideoSize.x * height / mVideoSize.y;
		        gllp.height 	= height;
			}
		}
		else {
			mVideoView.setVisibility(View.VISIBLE);
			height = mVideoSize.y * width / mVideoSize.x;
	        
	        // Landscape video fits the width, e.g. 640x360 at width 300 and density 1.0 gives a
	        // 300x168 video and a 302x170 tile.
	        if( mVideoSize.x > mVideoSize.y ) {
	    		FrameLayout.LayoutParams gllp = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
		        gllp.width 		= width;
	        	gllp.height 	= mVideoSize.y * width / mVideoSize.x;
	    		width 			= gllp.width  + 2*getDP(1);
	    		height 			= gllp.height + 2*getDP(1);
	
			}
			else {
	    		// Portrait or square video takes the offered width as its height, e.g. 360x640 at
	    		// width 300 gives a 168x300 video and a 170x302 tile.
	    		FrameLayout.LayoutParams gllp = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
		        gllp.width 		= mVideoSize.x * width / mVideoSize.y;
		        gllp.height 	= width;
	    		width 			= gllp.width  + 2*getDP(1);
	    		height 			= gllp.height + 2*getDP(1);
			}
		}
		

    	MarginLayoutParams lp;
		
		// The mute glyph sits 10dp from the right and 20dp from the top when maximized, and 5dp
		// from both otherwise.
		if( mMaximized ) {
            int p = getDP(10);

	        lp = (MarginLayoutParams) mMute.getLayoutParams();
	        lp.rightMargin = p;
	        lp.topMargin = p*2;
		}
		else {
            int p = getDP(5);
	        lp = (MarginLayoutParams) mMute.getLayoutParams();
	        lp.rightMargin = p;
	        lp.topMargin = p;
		}
		
        mMute.setTextSize( mMaximized ? 30 : 12 );
		setMeasuredDimension( width, height);
    }

	private int getDP( int dp ) {
		// Rounds to the nearest pixel, e.g. 3dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int)(dp * mScale + 0.5f);
	}
}
