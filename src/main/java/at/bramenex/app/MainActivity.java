/*
 * Runs the single video chat screen: it builds a JCClient from saved preferences, starts room
 * create, join and leave from the menu, a scanned code or an opening link, and answers the
 * client's callbacks with video views, dialogs, toasts and sounds. Video views live in mVideoView
 * keyed by stream id, and maximize moves one into the large container while pushing the others
 * into the small one. Start-up runs in order: onCreate builds Prefs and the layout, then
 * onAttachedToWindow shows the splash and posts initJCClient, which creates mRTC. Most handlers
 * use mRTC, so they rely on that posted task having run.
 */
package at.bramenex.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.bramenex.app.fragment.InviteDialog;
import at.bramenex.app.fragment.KickDialog;
import at.bramenex.app.fragment.KnockDialog;
import at.bramenex.app.fragment.MainDialog;
import at.bramenex.app.fragment.MessageView;
import at.bramenex.app.fragment.QRCodeView;
import at.bramenex.app.fragment.SettingsView;
import at.bramenex.app.fragment.SlideOutMenu;
import at.bramenex.app.fragment.SlidingFragment;
import at.bramenex.app.fragment.SplashScreen;
import at.bramenex.app.fragment.ToolbarView;
import at.bramenex.app.utils.Prefs;
import at.bramenex.app.widget.MenuButton;
import at.bramenex.app.widget.SlidingLayer;
import at.bramenex.app.widget.VideoView;
import at.bramenex.sdk.JCClient;
import at.bramenex.sdk.JCVideoView;
import at.bramenex.utils.Log;

import com.flurry.android.FlurryAgent;

import info.quararel.android.zxing.CaptureActivity;
import info.quararel.android.zxing.CaptureActivityIntents;

import io.socket.SocketIO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements JCClient.Callback {

	// Class vars
	private static String TAG = "MainActivity";
	/**
	 * Request code for the QR scanner; onActivityResult handles this code itself and forwards
	 * every other code to mRTC.
	 */
	private static int CUSTOM_REQUEST_QR_SCANNER = 1;
	/**
	 * Static application context, set at the end of onCreate; onVersionCheck, onQRCodeScan and the
	 * volume-down key read it.
	 */
	public static Context context;

	// WebRTC
	private JCClient mRTC;
	// Preferences
	private Prefs mPrefs;
	// Video
	private VideoView mLocalVideo;
	/**
	 * Keyed by stream id, so a stream's view is found directly, but lookups by user or session id
	 * must scan every value.
	 */
	private HashMap<String, VideoView> mVideoView = new HashMap<String, VideoView>();
	/**
	 * Set by each join method and cleared by onUsersUpdated once the user list holds exactly one
	 * entry.
	 */
	private boolean mFirstJoin = false;
	/**
	 * Current screen-share state as toggled by onShareScreen; onHangUp reads it to turn sharing
	 * off again.
	 */
	private boolean mShareScreen = false;

	/**
	 * Returns the client created in initJCClient; it stays null until that posted task runs.
	 */
	public JCClient rtc() {
		return mRTC;
	}
	
	public Prefs prefs() {
		return mPrefs;
	}
	
	//----------------------------------------------------------------------------
	// #pragma mark - JCClient callbacks
	//----------------------------------------------------------------------------
	
	//
	// onVideoAdded
	//
	public void onVideoAdded(String user_id, String stream_id, JCVideoView videoView) {
		// Every view of this user is dropped before the new one is added, so a user ends up with
		// one view even when the new stream id differs from the old.
		Log.v(TAG, "onVideoAdded " + user_id + " " + stream_id);
		// An explicit iterator is used so it.remove() can drop entries while looping; removing
		// through the map inside the loop would throw ConcurrentModificationException.
		Iterator<Map.Entry<String, VideoView>> it = mVideoView.entrySet().iterator();

		// Remove any existing video view of this user
		while (it.hasNext()) {
			Map.Entry<String,VideoView> e = it.next();
			VideoView view = e.getValue();
			if (view.getUserId().equals(user_id)) {
				// The view is detached from whichever container holds it and its track released
				// before its map entry goes.
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeView(view);
				view.removeTrack();
				it.remove();
			}
		}

		// Create a new view object
		Boolean local = user_id.equals("me");
		// Inflated with a null root, so the view has no parent until maximize places it.
		VideoView view = (VideoView) getLayoutInflater().inflate(R.layout.videoview, null);
		
		view.init(user_id, stream_id);
		view.renderTrack(videoView,local);

		// The user id "me" marks the local camera; its labels and states come from Prefs, while a
		// remote view gets its avatar and name from the client by user id.
		if (local) {
			mLocalVideo = view;
			view.setAvatar( mPrefs.getAvatar() );
			view.setName( mPrefs.getName() );
			view.setVideoState( mPrefs.getBroadcastVideo() );
			view.setAudioState( mPrefs.getBroadcastAudio() );
		} else {
			view.setAvatar( mRTC.getAvatar(user_id) );
			view.setName( mRTC.getName(user_id) );
		}
		
		// force this to maximize
		maximize(view);
		// Stored after maximize, so every new video takes the large slot and the one there before
		// moves to the small container.
		mVideoView.put(stream_id, view);
	}
   
    //
    // onVideoRemoved
    //
    public void onVideoRemoved(String user_id, String stream_id) {
		Log.v(TAG, "onVideoRemoved " + user_id + " " + stream_id);
		// A null stream id means every stream of the user goes; otherwise only that stream's view
		// is removed, and an unknown stream id changes nothing.
		if (stream_id == null) {
			Iterator<Map.Entry<String, VideoView>> it = mVideoView.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,VideoView> e = it.next();
				VideoView view = e.getValue();

				if (view.getUserId().equals(user_id)) {
					ViewGroup parent = (ViewGroup) view.getParent();
					parent.removeView(view);
					view.removeTrack();
					it.remove();
				}
			}
		} else {
			VideoView view = mVideoView.remove(stream_id);
			if (view != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeView(view);
				view.removeTrack();
			}
		}

		
		// Maximize one of the remaining videos, if any are left
		if (mVideoView.size() > 0) {
			// HashMap order is unspecified, so which remaining view gets the large slot is not
			// predictable, and it may differ from the one that held it before.
			Map.Entry<String,VideoView> e = mVideoView.entrySet().iterator().next();
			maximize(e.getValue());
		}
	}

	//
	// onRoomInfoUpdated
	//
	public void onRoomInfoUpdated() {
		// Switches the menu panels to the in-room state and refreshes the settings panel if it
		// exists.
		showInRoomView();
		SettingsView settingsFragment = (SettingsView) getSupportFragmentManager().findFragmentById(R.id.settings);
		if (settingsFragment != null) {
			settingsFragment.updateUI();
		}
		// The slide-out menu closes once two or more users are present, for example the local user
		// plus one peer.
		if (mRTC.getUsers().size() >= 2) {
			hideMenu();
		}
	}

	//
	// onUsersUpdated
	//
	public void onUsersUpdated() {
		// Only the exact count of one clears the flag; any other count leaves it as it was.
		if (mFirstJoin && mRTC.getUsers().size() == 1) {
			mFirstJoin = false;
		}
		SettingsView settingsFragment = (SettingsView) getSupportFragmentManager().findFragmentById(R.id.settings);
		if (settingsFragment != null) {
			settingsFragment.updateUI();
		}
	}
	
	//
	// onKicked
	//
	public void onKicked() {
		// Leaves the room first, then shows the dialog through the framework fragment manager
		// rather than the support one.
		mRTC.leave();
		KickDialog kickDialog =  new KickDialog();
		kickDialog.show(getFragmentManager(), "KickDialog");
	}
	
	//
	// onKnocking
	//
	public void onKnocking(String sessid, String msg) {
		KnockDialog knockDialog =  new KnockDialog();
		
		// The session id and text reach the dialog as arguments under the keys "sessid" and "msg".
		Bundle args = new Bundle();
		args.putString("sessid", sessid);
		args.putString("msg", msg);
		knockDialog.setArguments(args);
		
	    knockDialog.show(getFragmentManager(), "KnockDialog");
	}
	
	//
	// onSocketError
	//
	public void onSocketError(final Exception e) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Connection Error");
        builder.setMessage("Network connection interrupted:\n\n " + e.toString());
        // The Ok handler is empty because the dismiss listener below does the work on every close.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        Dialog dialog = builder.create();
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal, by button, back or touch outside, calls onHangUp(null); the view
				// argument is not used there, so null is accepted.
				onHangUp(null);
			}
        	
        });
        
		dialog.show();        		
	}
	
	//
	// onSetVideoSize
	//
	public void onSetVideoSize(String peerId, String streamId, int width, int height) {
		// Only known stream ids are resized; requestLayout makes the view measure again with the
		// new size.
		VideoView view = mVideoView.get(streamId);
		if (view != null) {
			view.setVideoSize(width,height);
			view.requestLayout();
		}
	}
	
	//
	// onJoined
	//
	public void onJoined() {
	}
	
	//
	// onJoinFailed
	//
	public void onJoinFailed(final String roomName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Join Room Failed");
        builder.setMessage("Room '"+roomName+"' does not exist or there's a problem joining.\nPlease check the room name and try again.");
        // As with the socket error, closing this dialog in any way hangs up and resets the screen.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        
        Dialog dialog = builder.create();
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onHangUp(null);
			}
        	
        });        
        
        dialog.show();
	}
	
	//
	// onRoomCreated
	//
	public void onRoomCreated(String room_uuid) {
		// A newly created room is joined in "random" mode, the same mode onJoinRoom(String) picks
		// for ten-digit names.
		onJoinRoom(room_uuid, "random");
	}
	
	//
	// OnVersionCheck
	//
	public void onVersionCheck(String version) 
	{
 		// The server reports an integer version code, which is compared with the installed
 		// versionCode: "42" against an installed 41 shows the update notice, while null, empty,
 		// unparsable input or any lookup error hides it.
 		SlideOutMenu menuFragment = (SlideOutMenu) getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
 		try {
		 	if (version != null && !version.isEmpty()) {
				int numVersion = Integer.parseInt(version);
				PackageInfo pInfo = getPackageManager().getPackageInfo(context.getPackageName(), 0);
				int appVersion = pInfo.versionCode; 
		 		menuFragment.showUpdateAvailable(numVersion > appVersion);
		 	} else {
				menuFragment.showUpdateAvailable(false);
		 	}
 		} catch (Exception e) {
 			Log.d(TAG, version + " not found");
	 		menuFragment.showUpdateAvailable(false);
 		}
	}
	
	//
	// onDCUpdateName
	//
	public void onDCUpdateName(String sessid, String name) {
		// Every view whose user id equals the session id gets the new text in its video_name
		// label.
		Iterator<Map.Entry<String, VideoView>> it = mVideoView.entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry<String,VideoView> e = it.next();
    		VideoView view = e.getValue();

    		if (view.getUserId().equals( sessid ) ) {
    			TextView text = (TextView) view.findViewById(R.id.video_name);
    			text.setText(name);
    		}
    	}    	
	}
	
	//
	// onDCUpdateAvatar
	//
	public void onDCUpdateAvatar(String sessid, Bitmap avatar) {
		// Same scan as the name update, setting the bitmap on each matching view's video_avatar
		// image.
		Iterator<Map.Entry<String, VideoView>> it = mVideoView.entrySet().iterator();
		while (it.hasNext()) {
    		Map.Entry<String,VideoView> e = it.next();
    		VideoView view = e.getValue();

    		if (view.getUserId().equals( sessid ) ) {
    			ImageView img = (ImageView) view.findViewById(R.id.video_avatar);
    			img.setImageBitmap(avatar);
    		}
    	}		
	}
	
	// The message and join sounds release their players once they have played.
	private static final MediaPlayer.OnCompletionListener RELEASE_WHEN_DONE = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			// One shared listener serves every player; releasing it on completion frees each
			// player created per event.
			player.release();
		}
	};

	//
	// onDCTextMessage
	//
	public void onDCTextMessage(String sessid, String msg) {
		// The message is added to the message view whenever that fragment exists, whether or not
		// it is open.
		MessageView messageFragment = (MessageView) getSupportFragmentManager().findFragmentById(R.id.messages);
		if (messageFragment != null) {
			messageFragment.addMessage(sessid, msg);
		}
		
		// The toast and the sound play only while the message view is closed or missing; an open
		// view already shows the message.
		if (messageFragment == null || !messageFragment.isOpened()) {
			// The sender's display name comes from the client by session id; the toast uses the
			// application context.
			String name = mRTC.getName(sessid);
			Toast.makeText(getApplicationContext(), name + ": " + msg, Toast.LENGTH_SHORT).show();
			// A fresh player is created for each sound; the listener set after start releases it
			// when playback ends.
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.gotmsg);
			mp.start();
			mp.setOnCompletionListener(RELEASE_WHEN_DONE);
		}
	}
	
	//
	// onDCDataMessage
	//
	public void onDCDataMessage(String sessid, JSONObject msg) {
	}
	
	//
	// onDCBroadcastState
	//
	public void onDCBroadcastState(final String sessid, final Boolean video, final Boolean audio) {
    	// Updates the video and audio indicators on every view belonging to that session.
    	Iterator<Map.Entry<String, VideoView>> it = mVideoView.entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry<String,VideoView> e = it.next();
    		VideoView view = e.getValue();

    		if (view.getUserId().equals(sessid)) {
    			view.setVideoState(video);
    			view.setAudioState(audio);
    		}
    	}		
	}
	
	//
	// onDCJoined
	//
	public void onDCJoined(String sessid) {
		// Plays the join sound once for each peer that joins, using the same release-on-completion
		// listener.
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.join);
		mp.start();
		mp.setOnCompletionListener(RELEASE_WHEN_DONE);
	}
	
	//----------------------------------------------------------------------------
	// #pragma mark - MessageFragment
	//----------------------------------------------------------------------------
	public void sendTextMessage(String textMessage) {
		// Sending goes entirely through the client; the message view calls this with the typed
		// text.
		this.mRTC.sendTextMessage(textMessage);
	}
 
	//----------------------------------------------------------------------------
	// #pragma mark - VideoFragment
	//----------------------------------------------------------------------------
	public void maximize(VideoView view) {
		// Both containers are found by id on each call, so this only works once the layout is set.
		ViewGroup maxView = (ViewGroup) findViewById(R.id.maxview);
		ViewGroup minView = (ViewGroup) findViewById(R.id.minview);

		// move any maxed video to min video
		for (int i=0; i<maxView.getChildCount(); i++) {
			// Each child of the large container is detached and handed to the small container
			// through the view's own minimize.
			VideoView v = (VideoView) maxView.getChildAt(i);
			if (v != null) {
				maxView.removeView(v);
				v.minimize(minView);
			}
		}
		
		// move new videoview to maximised
		view.maximize(maxView);
		
		// fill width or height depending on orientation and video shape
		Configuration config = getResources().getConfiguration();
		// In landscape a wider-than-tall video fills the width, otherwise the height; in portrait
		// a taller-than-wide video fills the height, otherwise the width. For example 640x480
		// fills the width either way, 480x640 fills the height either way, and a square 480x480
		// fills the height in landscape but the width in portrait.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Point size = view.getVideoSize();
			if (size.x > size.y){
				// fill width
				view.maximizeWidth();
			} else {
				// fill height
				view.maximizeHeight();
			}
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {				
			Point size = view.getVideoSize();
			if (size.x < size.y){
				// fill height
				view.maximizeHeight();
			} else {
				// fill width
				view.maximizeWidth();
			}
		}	
	}

	//----------------------------------------------------------------------------
	// #pragma mark - Activity
	//----------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The user-agent extra is set before the client is created, so it is in place for any
		// socket connection.
		SocketIO.uaExtra = "jumpchat-android/1.1.9.3";
		// The keyboard starts hidden and the screen is kept on for as long as the window is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Prefs is built before the layout is inflated, and initJCClient later reads the user's
		// identity and saved states from it.
		mPrefs = new Prefs(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Hide the settings view initially
		SettingsView settingsFragment = (SettingsView) getSupportFragmentManager().findFragmentById(R.id.settings);
		// Assumes the settings fragment is declared in the layout; its view starts invisible until
		// showSettingsView.
		settingsFragment.getView().setVisibility(View.INVISIBLE);
		context = getApplicationContext();
	}
 
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // The splash is shown first; client setup is posted with zero delay, so it runs after the
	    // current message and the splash can draw.
	    SplashScreen splash = (SplashScreen) getSupportFragmentManager().findFragmentById(R.id.fragment_splash);
		splash.show();
		
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			initJCClient();
			
		 	// Check for a join room based on app link
		 	Intent intent = getIntent();
		 	// A launcher start shows the no-room menu; a view intent joins the linked room and
		 	// opens the menu. Any other action does neither.
		 	if (intent.getAction().equals(Intent.ACTION_MAIN)) {
		 		showNoRoomView();
		 	} else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
		 		Uri uri = intent.getData();
		 		String path = uri.toString();
		 		// Strips the "/android" and "/.android" path parts, so a link ending in
		 		// /android/abc becomes one ending in /abc before joining.
		 		path = path.replace("/android", "");
		 		path = path.replace("/.android", "");
		 		onJoinRoomURL(path);
		 		showMenu();
		 	}		  
		 }
		}, 0);
	}
	
	private void initJCClient() {
		String server = getResources().getString(R.string.server_name);
		// Double-brace initialisation: an anonymous HashMap subclass fills the settings the client
		// is built with.
		final HashMap<String,String> settings = new HashMap<String,String>() {{
			put("serverName", server);
			put("apiKey", "YOUR_API_KEY");
			put("userId", mPrefs.getUserId());
			put("userName", mPrefs.getName());
			put("userAvatar", mPrefs.getEncodedAvatar());
		}};
		
		// The activity is passed as the callback, so every client event arrives in the methods
		// above.
		mRTC = new JCClient(this, getApplicationContext(), settings);

		// check for the latest clients
		mRTC.checkVersion("android");
		
		// set default bandwidth
		mRTC.setAudioBandwidth(50);
		// Defaults are 50 for audio and 500 for video; with HD enabled, video is raised to 5000.
		mRTC.setVideoBandwidth(500);

		// manage HD enablement..
		Boolean enableHD = mPrefs.getEnableHD();
		if (enableHD) {
			mRTC.enableHD(true);
			mRTC.setVideoBandwidth(5000);
		}
		ToolbarView tbFragment = (ToolbarView) getSupportFragmentManager().findFragmentById(R.id.toolbar);
		// The toolbar shows the HD state read from Prefs, not a value returned by the client.
		tbFragment.setEnableHD(enableHD);

		// manage audio/video state: the tracks start on, so a saved off is stored as on for the
		// toggle to turn it off
		if (!mPrefs.getBroadcastAudio()) { mPrefs.setBroadcastAudio(true); onToggleAudio(findViewById(R.id.tb_toggle_audio)); }
		if (!mPrefs.getBroadcastVideo()) { mPrefs.setBroadcastVideo(true); onToggleVideo(findViewById(R.id.tb_toggle_video)); }

		// set last room in prefs
		EditText text = (EditText) findViewById(R.id.join_room_name);
		// Restores the last room name or URL into the join field.
		text.setText( mPrefs.getLastRoom() );
		
	    SplashScreen splash = (SplashScreen) getSupportFragmentManager().findFragmentById(R.id.fragment_splash);
		// The splash is hidden only after the client, the toolbar and the join field are set up.
		splash.hide();
		hideSoftKeyBoard();
	}
 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup maxView = (ViewGroup) findViewById(R.id.maxview);
			// Only the first child of the large container, the maximized video, is refreshed after
			// rotation.
			VideoView view = (VideoView) maxView.getChildAt(0);
			if (view != null) {
				view.updateAfterRotation();
			}
			
			// restart screen share so it picks up the new orientation
			if (mRTC.getScreenShare()) {
				mRTC.setScreenShare(false,this);
				mRTC.setScreenShare(true,this);
			}
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	        ViewGroup maxView = (ViewGroup) findViewById(R.id.maxview);
			VideoView view = (VideoView) maxView.getChildAt(0);
			if (view != null) {
				view.updateAfterRotation();
			}

			// restart screen share so it picks up the new orientation
			if (mRTC.getScreenShare()) {
				mRTC.setScreenShare(false,this);
				mRTC.setScreenShare(true,this);
			}			
	    }
	}
	
	//----------------------------------------------------------------------------
	// #pragma mark - User Interface
	//----------------------------------------------------------------------------
	private void showMainView() {
		// Opens MainDialog through the support fragment manager.
		MainDialog view = new MainDialog();
		view.show(getSupportFragmentManager(), "mainDialog");
	}
	
	private void showJoiningView() {
		// The three menu panels are exclusive: exactly one of no-room, joining and in-room is
		// visible after each of these helpers.
		LinearLayout noroom = (LinearLayout) findViewById(R.id.noroom_menu);
		LinearLayout joinroom = (LinearLayout) findViewById(R.id.joining_menu);
		LinearLayout inroom = (LinearLayout) findViewById(R.id.inroom_menu);

		noroom.setVisibility(View.GONE);
		joinroom.setVisibility(View.VISIBLE);
		inroom.setVisibility(View.GONE);		
	}
	
	private void showNoRoomView() {
		LinearLayout noroom = (LinearLayout) findViewById(R.id.noroom_menu);
		LinearLayout joinroom = (LinearLayout) findViewById(R.id.joining_menu);
		LinearLayout inroom = (LinearLayout) findViewById(R.id.inroom_menu);

		noroom.setVisibility(View.VISIBLE);
		joinroom.setVisibility(View.GONE);
		inroom.setVisibility(View.GONE);
		// Unlike the other panel helpers, this one also slides the menu open.
		showMenu();
	}
	
	private void showInRoomView() {
	    LinearLayout noroom = (LinearLayout) findViewById(R.id.noroom_menu);
	    LinearLayout joinroom = (LinearLayout) findViewById(R.id.joining_menu);
		LinearLayout inroom = (LinearLayout) findViewById(R.id.inroom_menu);
	    
		noroom.setVisibility(View.GONE);
		joinroom.setVisibility(View.GONE);
		inroom.setVisibility(View.VISIBLE);
	}
	 
	private void showInviteView() {
		// The dialog receives the current join URL under the argument key "url", then the menu
		// closes.
		InviteDialog view = new InviteDialog();
		Bundle args = new Bundle();
	    args.putString("url", mRTC.getJoinUrl());
	    view.setArguments(args);		
		view.show( getFragmentManager(), "inviteDialog");
		hideMenu();
	}
	 
	public void showSettingsView() {
		// The toolbar fades out while settings are shown.
		SettingsView fragment = (SettingsView) getSupportFragmentManager().findFragmentById(R.id.settings);
		fragment.show();
		hideToolbar();
    }
	
	public void hideSettingsView() {
		SettingsView fragment = (SettingsView) getSupportFragmentManager().findFragmentById(R.id.settings);
		fragment.hide();
    }
	
	public void showMessageView() {
		SlidingLayer layer = (SlidingLayer)findViewById(R.id.slideout_menu);
		
		// Does nothing while the slide-out layer reports itself open; the toolbar and menu are
		// hidden only when the view is shown.
		if (!layer.isOpened()) {
			MessageView fragment = (MessageView) getSupportFragmentManager().findFragmentById(R.id.messages);
			if (fragment != null) {
			    fragment.show();
			}
			hideToolbar();
			hideMenu();
		}
    }
	
	public void hideMessageView() {
		MessageView fragment = (MessageView) getSupportFragmentManager().findFragmentById(R.id.messages);
		if (fragment != null) {
		    fragment.hide();
		}
	}
	
	public void showMenu() {
    	((SlidingLayer)findViewById(R.id.slideout_menu)).openLayer(true);
	}

	public void hideMenu() {
    	((SlidingLayer)findViewById(R.id.slideout_menu)).closeLayer(true);
	}
	
	public void showToolbar() {
		SlidingLayer layer = (SlidingLayer)findViewById(R.id.slideout_menu);
		
		// The toolbar only fades in while the slide-out menu is closed.
		if (!layer.isOpened()) {
			ToolbarView fragment = (ToolbarView) getSupportFragmentManager().findFragmentById(R.id.toolbar);
			fragment.fadeIn();
			
			// Move the name up
			ViewGroup maxView = (ViewGroup) findViewById(R.id.maxview);
			VideoView view = (VideoView) maxView.getChildAt(0);
			if (view != null) {
				// The large video's name label moves up while the toolbar is showing;
				// onToolbarHidden moves it back.
				view.moveUpName();
			}
		}
	}
	
	public void hideToolbar() {
		ToolbarView fragment = (ToolbarView) getSupportFragmentManager().findFragmentById(R.id.toolbar);
	    // Fades out only when the toolbar is visible, so repeated calls do nothing.
	    if (fragment.isToolbarVisible()) {
	    	fragment.fadeOut();
	    }
	}
	
	public void onToolbarHidden() {
		// Move the name down
		ViewGroup maxView = (ViewGroup) findViewById(R.id.maxview);
		VideoView view = (VideoView) maxView.getChildAt(0);
		if (view != null) {
			view.moveDownName();
		}
	}

	//----------------------------------------------------------------------------
	// #pragma mark - Activity events
	//----------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// Views are dropped from the map and the client is disposed before the framework teardown.
		mVideoView.clear();
		mRTC.dispose();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mRTC may still be null here because initJCClient runs from a posted task, hence the
		// guard.
		if (mRTC != null) {
		    mRTC.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mRTC != null) {
		    mRTC.onPause();
		}
	}	
	
	@Override
	protected void onStart() {
		super.onStart();	
		// One analytics session spans each start and stop of the activity.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();	
		FlurryAgent.onEndSession(this);
	}	
		
	//----------------------------------------------------------------------------
	// #pragma mark - Android helpers
	//----------------------------------------------------------------------------
	private static String generateString(int length) {
		  // Builds a string of random decimal digits; a length of 10 yields a name that
		  // onJoinRoom(String) would treat as a "random" room.
		  String characters = "0123456789";
		  Random rng = new Random();
		  char[] text = new char[length];
		  for (int i = 0; i < length; i++)
		  {
		      text[i] = characters.charAt(rng.nextInt(characters.length()));
		  }
		  return new String(text);
	}
	
	//----------------------------------------------------------------------------
	// #pragma mark - UI Actions
	//----------------------------------------------------------------------------
	public void onHangUp(View view) {
		Log.v(TAG, "onHangUp");

		// Leaves the room and closes the message and settings panels before deciding what to show.
		mRTC.leave();
		hideMessageView();
		hideSettingsView();
		
		// Stay in the app only if it was launched directly
		Intent intent = getIntent();
	 	// Launched from the launcher, the app stays on the no-room menu; launched through a link,
	 	// the activity finishes.
	 	if (intent.getAction().equals(Intent.ACTION_MAIN)) {
	 		showNoRoomView();
	 		hideToolbar();
	 		
	 		// Turn off any screen share and restore the screen
	 		if (mShareScreen) {
	 			// Passes the share button so onShareScreen flips the flag back to false and
	 			// restores the button label.
	 			onShareScreen(findViewById(R.id.screen_share_button));
	 		}
	 	} else {
	 		finish();
	 	}

	}
	 
	public void onInvite(View view) {
		Log.v(TAG, "onInvite");
		
		showInviteView();
		hideMenu();
	}
	
	public void onShare(View view) { 
	    // Plain-text share intent carrying the join URL as the body.
	    Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Join my JumpChat");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Click here:\n" + mRTC.getJoinUrl() );
		sendIntent.setType("text/plain");
		startActivity(sendIntent);  
	}
	
	public void onToggleCamera(View view) {
		Log.v(TAG, "onToggleCamera");		
		hideMenu();
		mRTC.toggleCamera();
	}
	
	public void onToggleHD(View view) {
		Log.v(TAG, "onToggleHD");
		hideMenu();
		
        // Flips the saved HD flag and sets bandwidth to 5000 or 500 before asking the client; the
        // value stored and shown is what enableHD returns, so a refused switch is saved as
        // refused.
        Boolean enableHD = mPrefs.getEnableHD();
        enableHD = !enableHD;
        mRTC.setVideoBandwidth(enableHD ? 5000 : 500);
        enableHD = mRTC.enableHD(enableHD);
        mPrefs.setEnableHD(enableHD);
        
		ToolbarView fragment = (ToolbarView) getSupportFragmentManager().findFragmentById(R.id.toolbar);
		fragment.setEnableHD(enableHD);
	}
	
	public void onToggleVideo(View view) {
		// The view must be a Button; the saved state is the current one, the opposite is
		// requested, and the client's result is stored and shown in white for on or red for off.
		Button button = (Button)view;
		
		boolean enabled = mPrefs.getBroadcastVideo();
		enabled = mRTC.enableVideo(!enabled);
		mPrefs.setBroadcastVideo(enabled);
       
       if (mLocalVideo != null) {
    	  mLocalVideo.setVideoState(enabled);
       }
       
       if (enabled) {
    	   button.setTextColor( Color.parseColor("#ffffff"));
       } else {
    	   button.setTextColor( Color.parseColor("#ff0000"));
       }
       
		Log.v(TAG, "onToggleVideo");
	}
	
	public void onToggleAudio(View view) {
		// Same flow as the video toggle, for the audio track and the local view's audio indicator.
		Button button = (Button)view;
		
		boolean enabled = mPrefs.getBroadcastAudio();
		enabled = mRTC.enableAudio(!enabled);
		mPrefs.setBroadcastAudio(enabled);
			
        if (mLocalVideo != null) {
    		mLocalVideo.setAudioState(enabled);
        }
        
        if (enabled) {
     	   button.setTextColor( Color.parseColor("#ffffff"));
        } else {
     	   button.setTextColor( Color.parseColor("#ff0000"));
        }
        
		Log.v(TAG, "onToggleAudio");
	}
 
	public void onShowMessages(View view) {
		Log.v(TAG, "onShowMessages");
		hideMenu();
		showMessageView();
	} 
	
	public void onSettings(View view) {
		Log.v(TAG, "onSettings");
		hideMenu();
		showSettingsView();
	}
	
	public void onQRCodeScan(View view) {
		// Starts the scanner for a result under request code 1; onActivityResult reads the scanned
		// text.
		final Intent dataIntent = new Intent(context.getApplicationContext(), CaptureActivity.class);
		CaptureActivityIntents.setPromptMessage(dataIntent, "Scanning for JumpChat URL...");
		startActivityForResult(dataIntent, CUSTOM_REQUEST_QR_SCANNER);
	}
	
	public void onQRCodeShow(View view) {
		String url = mRTC.getJoinUrl();
		
		// Does nothing while the client has no join URL; otherwise shows the code and hides the
		// toolbar and menu.
		if (!url.isEmpty()) {
			QRCodeView fragment = (QRCodeView) getSupportFragmentManager().findFragmentById(R.id.qrcode);
			if (fragment != null)
			    fragment.show(url);
			hideToolbar();
			hideMenu();
		}
	}
	
	public void onShareScreen(View view) {
		// The flag flips before the client is told, and the view must be a MenuButton for the
		// relabel.
		mShareScreen = !mShareScreen;
		
		mRTC.setScreenShare(mShareScreen, this );

		MenuButton btn = (MenuButton) view;
		if (mShareScreen) {
			btn.setButtonText("Stop Screen Share");
		} else {
			btn.setButtonText("Screen Share");
		}
	}
	
	public void onUpdateVersion(View view) {
		final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
		// Opens the app's store page through the market URI scheme.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CUSTOM_REQUEST_QR_SCANNER) {
			if (resultCode == RESULT_OK) {
				// handle scan result
				final String contents = data.getStringExtra("SCAN_RESULT");
				try {
					onJoinRoomURL(contents);
				} catch (Exception e) {
				}
			}
		}
		else {
			// Every other request code goes to the client to handle.
			mRTC.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onShowMenu(View view) {
		showMenu();
	}
	
	public void onHideMenu(View view) {
		hideMenu();
	}
	 
	public Boolean onCreateRoom(View view) {
		// Shows the joining panel; the client reports the new room through onRoomCreated, which
		// joins it.
		showJoiningView();
		mRTC.createRoom();
		return true;
	}
	
	public Boolean onJoinRoom(View view) {
		EditText text = (EditText) findViewById(R.id.join_room_name);
		String name = text.getText().toString();
		// All whitespace is removed, so " my room " becomes "myroom"; an empty result shows an
		// error and returns false.
		name = name.replaceAll("\\s+","");
				
		Boolean b = true;
		if (name.equals("")) {  
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Join Error");
	        builder.setMessage("Please enter a room name to join.");
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
	            }
	        });
	        Dialog dialog = builder.create();
	        
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing this error dialog also hangs up, resetting the menu to the no-room
					// panel.
					onHangUp(null);
				}
	        	
	        });
	        
			dialog.show();
			b = false;
		} else {
			b = onJoinRoom(name);
		}
		return b;
	}

	public boolean onJoinRoom(String roomName) {
   		// Names starting with "http" join as URLs; a name of exactly ten digits, such as
   		// "0123456789", joins in "random" mode; anything else, such as nine digits, joins in
   		// "custom" mode.
   		String pin = "[0-9]{10}";
        Pattern patt = Pattern.compile(pin);
        Matcher m = patt.matcher(roomName);
        
        if (roomName.startsWith("http")) {
        	return onJoinRoomURL(roomName);
        }
        else if(m.matches())
        {
        	return onJoinRoom(roomName, "random");
        }
        else
        {
        	return onJoinRoom(roomName, "custom");
        }
	}
	
	public boolean onJoinRoomURL(String urlString) {
		// Marks a fresh join, shows the joining panel, echoes the URL in the field and saves it as
		// the last room.
		mFirstJoin = true;
		showJoiningView();
		
		EditText text = (EditText) findViewById(R.id.join_room_name);
		text.setText(urlString);
		hideSoftKeyBoard();
		
		mPrefs.setLastRoom(urlString);
		if (mRTC != null) {
		    mRTC.joinUrl(urlString);
		}
		
		TextView url = (TextView) findViewById(R.id.join_url);
		// Shows the join URL the client holds after the join call.
		url.setText(mRTC.getJoinUrl());
		return true;
	}	
	
	public boolean onJoinRoom(String roomName, String roomMode) {
		// Same steps as the URL join, but saves the plain room name and joins with the given mode.
		mFirstJoin = true;
		showJoiningView();
		
		EditText text = (EditText) findViewById(R.id.join_room_name);
		text.setText(roomName);
		hideSoftKeyBoard();
		
		mPrefs.setLastRoom(roomName);
		if (mRTC != null) {
		    mRTC.join(roomName,roomMode);
		}
		
		TextView url = (TextView) findViewById(R.id.join_url);
		url.setText(mRTC.getJoinUrl());
		
		return true;
	}

	public void onCopyURL(View view) {
		// Copies the current join URL to the clipboard and confirms with a toast.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copied Text", mRTC.getJoinUrl());
		clipboard.setPrimaryClip(clip);
		
		Toast.makeText(getApplicationContext(), "JumpChat URL Copied", Toast.LENGTH_SHORT).show();
	}
	
	public void hideSoftKeyBoard() {
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    // Hides the keyboard only when the input method is accepting text, using the focused
	    // view's window token.
	    if(imm.isAcceptingText()) { // verify if the soft keyboard is open      
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);        
	    } 
	}
	
	//----------------------------------------------------------------------------
	// #pragma mark - Hardware Events
	//----------------------------------------------------------------------------
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    switch (keyCode)
	    {
	        // Back first closes an open sliding fragment, then the settings view, and only after
	        // both leaves the room and ends the process.
	        case KeyEvent.KEYCODE_BACK:
	        {
	        	SettingsView settings = (SettingsView) getSupportFragmentManager().findFragmentById(R.id.settings);

	        	// Close any open sliding fragments
	        	if (SlidingFragment.closeCurrentSlidingFragment()) {
	        		// Returns without calling super, so this press only closes the layer and goes
	        		// no further.
	        		return false;
	        	}
	        	
	        	// Close the settings view if visible
	        	if (settings.isVisible()) {
	        		settings.hide();
	        		return false;
	        	}
	        	
	        	// Leave room
	        	mRTC.leave();
	        	
	        	// Leave the app
	        	finish();
	        	System.exit(0);
	            break;
	        }
	       case KeyEvent.KEYCODE_VOLUME_UP: {
	            // Volume up unmutes the stream, then falls through to super for the usual key
	            // handling.
	            mRTC.muteAudioStream(false);
	            break;
	        }
	       case KeyEvent.KEYCODE_VOLUME_DOWN: {
	    	    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

	            // The voice-call volume is read before any change, so muting happens only when it
	            // already reads 0; a press at level 1 does not mute, and this key is not passed to
	            // super.
	            int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	            if(volume == 0){
    	            mRTC.muteAudioStream(true);
	            }	              
	            return false;
	        }
	       default: 
	    	   break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
