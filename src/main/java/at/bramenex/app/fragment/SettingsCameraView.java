/*
 * Shows an HD toggle that starts from the saved preference and, on each click, applies the new
 * state to the activity's rtc() object and saves it to prefs.
 */
package at.bramenex.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import at.bramenex.app.MainActivity;
import at.bramenex.app.R;

public class SettingsCameraView extends Fragment
{
    private static final String TAG = "SettingsCameraView";
    private ToggleButton mEnableHD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_camera_settings, container, false);

        mEnableHD = (ToggleButton)rootView.findViewById(R.id.enable_hd);
        mEnableHD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity)getActivity();
                activity.rtc().enableHD(mEnableHD.isChecked());
                activity.prefs().setEnableHD(mEnableHD.isChecked());
            }
        });

        MainActivity activity = (MainActivity)getActivity();
        // setChecked does not fire the click listener, so loading the saved state here neither
        // reapplies nor resaves it.
        mEnableHD.setChecked(activity.prefs().getEnableHD());

        return rootView;
    }
}
