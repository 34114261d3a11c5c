/*
 * Shows a room's settings: a lock toggle, the room name, the room code and a list of users, each
 * with a kick button for admins. onCreateView inflates the layout, binds the list to an adapter
 * over the activity's JCClient and wires the lock toggle to send its checked state. updateUI reads
 * everything back from the client and uses the views found in onCreateView, so it must run after
 * it. The adapter reads the client's user map on every call and orders rows by its key set.
 */
package at.bramenex.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.bramenex.app.MainActivity;
import at.bramenex.app.R;
import at.bramenex.sdk.JCClient;
import at.bramenex.utils.Log;

import java.util.ArrayList;

public class SettingsRoomView extends Fragment {
	private final String TAG = SettingsRoomView.class.getSimpleName();
	
	private UserListAdapter mUserList;
	private ToggleButton mLock;
	private TextView mPassword;
	private TextView mRoomName;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_room_settings, container, false);

        MainActivity activity = (MainActivity) getActivity();
        
        ListView listView = (ListView) rootView.findViewById(R.id.room_users);
        // The adapter keeps only the client and reads the users live, so the list changes on
        // screen only when updateUI calls notifyDataSetChanged.
        mUserList = new UserListAdapter(activity.rtc());
        listView.setAdapter(mUserList);
        
        mLock = (ToggleButton) rootView.findViewById(R.id.room_lock);
        mLock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ToggleButton button = (ToggleButton)v;
                MainActivity activity = (MainActivity) getActivity();
                // The toggle has already flipped when onClick runs, so isChecked is the requested
                // new state; the shown state is overwritten by the next updateUI.
                activity.rtc().sendLock(button.isChecked());
            }
        });
        
        mRoomName = (TextView)rootView.findViewById(R.id.room_name);
        mPassword = (TextView)rootView.findViewById(R.id.room_code);
        
        return rootView;
    }
    
    public void updateUI() {
		MainActivity activity = (MainActivity) getActivity();
		// getActivity is null while the fragment is detached, and then nothing is refreshed.
		if (activity != null) {
			// Only an admin can press the lock.
			mLock.setEnabled(activity.rtc().isAdmin());
			
			String password = activity.rtc().getPassword();
			// A non-empty password means the room is locked. For example, "1234" checks the toggle
			// and shows "1234", while "" unchecks it and shows six asterisks.
			Boolean locked = password.length()>0;
			mLock.setChecked(locked);
			mPassword.setText(locked ? password : "******");
			mRoomName.setText(activity.rtc().getRoomName());
			
			mUserList.notifyDataSetChanged();
		}
    }
    
    private class UserListAdapter extends BaseAdapter {
    	private JCClient mRTC;

    	public UserListAdapter(JCClient rtc) {
    		mRTC = rtc;
    	}
    	
		@Override
		public int getCount() {
			return mRTC.getUsers().size();
		}

		@Override
		public Object getItem(int position) {
			// The keys are copied to a list on each call to index them by position. With users a,
			// b and c in that iteration order, position 1 returns "b".
			ArrayList<String> keys = new ArrayList<String>(mRTC.getUsers().keySet());
			return keys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the same key order as getItem, so a row and its item match as long as the map
			// does not change between calls.
			ArrayList<String> keys = new ArrayList<String>(mRTC.getUsers().keySet());
			View v = convertView;
			// A recycled row is reused as is, and a new row is inflated only when there is none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listview_user_row, null);
			}
			
			// Any exception, such as a position past the end after users left, is logged, and the
			// row is returned still showing whatever it held before.
			try {
			    final String userid = keys.get(position);
			    
			    ImageView iv = (ImageView)v.findViewById(R.id.avatar);
			    iv.setImageBitmap(mRTC.getAvatar(userid));
			    
			    TextView n = (TextView)v.findViewById(R.id.name);
			    n.setText(mRTC.getName(userid));
			    
			    Button kick = (Button)v.findViewById(R.id.kick);
			    // The kick button shows only for an admin, and never on the row whose user id
			    // equals the client's own session id.
			    if (mRTC.isAdmin() && !mRTC.getSessId().equals(userid)) {
				    kick.setVisibility(View.VISIBLE);
				    kick.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// userid is final, so each listener kicks the user of the row it was
							// bound to; every bind of a recycled row sets a new listener.
							Log.v(TAG, "kick " + userid);
			                MainActivity activity = (MainActivity) getActivity();
				    		activity.rtc().sendKick(userid);
						}
				    });
			    } else {
			    	kick.setVisibility(View.INVISIBLE);
				    // The listener is cleared because a recycled row may still carry a kick
				    // listener for another user.
				    kick.setOnClickListener(null);
			    }
			} catch(Exception e) {
				Log.e(TAG, "getView error " + e.toString());
			}
			
			return v;
		}
    }
}
