/*
 * Auto-hiding toolbar: it starts visible and fades out four seconds after its view is created, and
 * every completed fade-in restarts that four-second timer. fadeIn and fadeOut post their work to
 * the UI thread. mVisible becomes true as soon as a fade-in starts, but false only when a fade-out
 * animation ends, and the activity is told through onToolbarHidden when the fade-out begins.
 * setEnableHD switches the HD button's label between two glyphs.
 */
package at.bramenex.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import at.bramenex.app.MainActivity;
import at.bramenex.app.R;

public class ToolbarView extends Fragment {
	/**
	 * Starts true because the toolbar is shown when created.
	 */
	private Boolean mVisible = true;
	private Button mEnableHDButton;
	/**
	 * Created in onCreateView, so its callbacks run on the thread that builds the view.
	 */
	private Handler mHandler;
	private Runnable mFadeOutRunnable;
	private Boolean mEnableHD = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_toolbar, container, false);
        mEnableHDButton = (Button)view.findViewById(R.id.tb_toggle_hd);

            // init handler
            mHandler = new Handler();
            mFadeOutRunnable = new Runnable() {
                public void run() {
                    // The fade-out can fire after the fragment is detached or its view destroyed.
                    // It is skipped then, since fadeOut needs an activity and a view.
                    if (getActivity() != null && getView() != null) {
                        fadeOut();
                    }
                }
            };
            // 4000 ms is the first auto-hide delay; fadeIn uses the same value.
            mHandler.postDelayed(mFadeOutRunnable, 4000);
        return view;
    }

    public void fadeIn() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final View view = getView();
                // Skipped while mVisible is true, which includes the span of a running fade-out,
                // since the flag drops only when that animation ends.
                if (!mVisible && view != null) {
                    // fadeOut left the view INVISIBLE, so it is made visible and opaque before the
                    // animation starts.
                    view.setVisibility(View.VISIBLE);
                    view.setAlpha(1.0f);
                    view.bringToFront();
                    mVisible = true;
                    Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Removing before posting leaves at most one fade-out pending, so
                            // repeated fade-ins do not stack timers.
                            mHandler.removeCallbacks(mFadeOutRunnable);
                            mHandler.postDelayed(mFadeOutRunnable, 4000);
                        }
                    });
                    getView().startAnimation(fadeInAnim);
                }
            }
        });
    }

    public void fadeOut() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Unlike the delayed runnable, this has no null checks, so callers need an
                // attached fragment that still has its view.
                getView().setVisibility(View.INVISIBLE);
                Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    	// The activity hears about the hide when the animation starts, before
                    	// mVisible turns false.
                    	MainActivity activity = (MainActivity) getActivity();
                    	activity.onToolbarHidden();	
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mVisible = false;
                    }
                });
                getView().startAnimation(fadeOutAnim);
            }
        });
    }

    /**
     * Still reports true while a fade-out animation is running.
     */
    public Boolean isToolbarVisible() {
    	return mVisible;
    }

    public void setEnableHD(Boolean enableHD) {
    	this.mEnableHD = enableHD;
    	
    	// mEnableHDButton is found in onCreateView, so this must be called after it; the flag
    	// chooses which of the two glyph characters is shown.
    	mEnableHDButton.setText(enableHD ? "\ue000" : "\ue001");
    }
}
