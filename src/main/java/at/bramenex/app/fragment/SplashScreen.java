/*
 * Fragment holding the splash layout; the host toggles it with show(), which makes it visible and
 * raises it above siblings, and hide(), which sets it GONE.
 */
package at.bramenex.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.bramenex.app.R;

/**
 * Full-screen splash shown while the app starts.
 */
public class SplashScreen extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_splash, container, false);
	}

	/**
	 * Needs onCreateView to have run, since getView() is null before that.
	 */
	public void show() {
		View view = getView();
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	public void hide() {
		getView().setVisibility(View.GONE);
	}
}
