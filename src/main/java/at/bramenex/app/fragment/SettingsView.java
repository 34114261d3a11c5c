package at.bramenex.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.bramenex.app.MainActivity;
import at.bramenex.app.R;

/**
 * Full-screen settings holding the profile, room and camera pages, one shown at a time. The pages
 * are created on the first show(), once the activity's client exists.
 */
public class SettingsView extends Fragment {

	private SettingsProfileView mProfile;
	private SettingsRoomView mRoom;
	private SettingsCameraView mCamera;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		view.findViewById(R.id.settings_profile_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(mProfile);
			}
		});
		view.findViewById(R.id.settings_room_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(mRoom);
			}
		});
		view.findViewById(R.id.settings_camera_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(mCamera);
			}
		});
		view.findViewById(R.id.settings_close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MainActivity) getActivity()).hideSettingsView();
			}
		});

		return view;
	}

	public void show() {
		if (mProfile == null) {
			createPages();
		}
		View view = getView();
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	public void hide() {
		getView().setVisibility(View.INVISIBLE);
	}

	public void updateUI() {
		if (mRoom != null) {
			mRoom.updateUI();
		}
	}

	// All three pages are added at once, so each keeps its views while another one is shown. They go
	// to the activity's fragment manager: support-v4 19.1.0 hands activity results only to top-level
	// fragments, and the profile page picks its pictures with startActivityForResult.
	private void createPages() {
		mProfile = new SettingsProfileView();
		mRoom = new SettingsRoomView();
		mCamera = new SettingsCameraView();

		FragmentManager fm = getFragmentManager();
		fm.beginTransaction()
			.add(R.id.settings_page, mProfile)
			.add(R.id.settings_page, mRoom)
			.add(R.id.settings_page, mCamera)
			.hide(mRoom)
			.hide(mCamera)
			.commit();
		fm.executePendingTransactions();
		mRoom.updateUI();
	}

	private void showPage(Fragment page) {
		if (page == null) return;
		getFragmentManager().beginTransaction()
			.hide(mProfile)
			.hide(mRoom)
			.hide(mCamera)
			.show(page)
			.commit();
	}
}
