/*
 * Slide-out menu that shows the user's avatar and name from the activity's prefs and re-reads them
 * when the AVATAR_UPDATED or NAME_UPDATED local broadcasts arrive. The two receivers are
 * registered in onCreateView and removed in onDestroyView, so each view lifetime holds one pair.
 * As the listener of its sliding layer, it hides the soft keyboard on open and close, hides the
 * toolbar on open and shows it again on close. showUpdateAvailable switches the update entries in
 * both the in-room and no-room menus.
 */
package at.bramenex.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.bramenex.app.MainActivity;
import at.bramenex.app.R;
import at.bramenex.app.widget.RoundedImageView;
import at.bramenex.app.widget.SlidingLayer;
import at.bramenex.sdk.JCClient;

public class SlideOutMenu extends Fragment implements SlidingLayer.OnInteractListener {
	
	/**
	 * Set in onCreateView and used by showUpdateAvailable, which therefore works only after the
	 * view exists.
	 */
	private View mView;
	/**
	 * The receivers are kept in fields so onDestroyView can unregister the same instances it
	 * registered.
	 */
	private BroadcastReceiver mReceiverAvatarUpdated;
	private BroadcastReceiver mReceiverNameUpdated;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_slideout_menu, container, false);
        mView = view;
        final RoundedImageView avatar = (RoundedImageView)view.findViewById(R.id.avatar);
        final TextView name = (TextView)view.findViewById(R.id.name);
        final MainActivity activity = (MainActivity) getActivity();
        avatar.setImageBitmap(activity.prefs().getAvatar());
    	name.setText(activity.prefs().getName());
    	
        // Each receiver captures this view's avatar and name widgets and reads the prefs again on
        // every broadcast instead of using the broadcast's extras.
        mReceiverAvatarUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               avatar.setImageBitmap(activity.prefs().getAvatar());
            }
        };
        mReceiverNameUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	name.setText(activity.prefs().getName());
            }
        };
        // getInstance returns one shared instance per application, so unregistering with the
        // application context in onDestroyView reaches these same registrations.
        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(mReceiverAvatarUpdated, new IntentFilter("at.bramenex.app.intent.AVATAR_UPDATED"));
        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(mReceiverNameUpdated, new IntentFilter("at.bramenex.app.intent.NAME_UPDATED"));

    	SlidingLayer layer = (SlidingLayer) view.findViewById(R.id.slideout_menu);
        // Makes this fragment receive the onOpen and onClose callbacks below.
        layer.setOnInteractListener(this);
        
        // GONE removes the button from the layout, so it takes no space.
        if (!JCClient.isScreenShareAvailable()) {
        	view.findViewById(R.id.screen_share_button).setVisibility(View.GONE);
        }
        
    	return view;
    }
    
    @Override
    public void onDestroyView() {
		Context context = getActivity().getApplicationContext();
        // Removing both receivers keeps later broadcasts from touching the widgets of a destroyed
        // layout.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiverAvatarUpdated);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiverNameUpdated);
    	super.onDestroyView();
    }

	/**
	 * Finds the layer again through getView, so calling this before onCreateView or after
	 * onDestroyView fails.
	 */
	public void open() {
		((SlidingLayer) getView().findViewById(R.id.slideout_menu)).openLayer(true);
	}

	@Override
	public void onOpen() {
		// Hiding the toolbar here is undone only by onClose, so the two callbacks must stay
		// paired.
		MainActivity main = (MainActivity) getActivity();
		main.hideSoftKeyBoard();
		main.hideToolbar();
	}

	@Override
	public void onClose() {
		MainActivity main = (MainActivity) getActivity();
		main.hideSoftKeyBoard();
		main.showToolbar();
	}

	/**
	 * The completion callbacks need no work.
	 */
	@Override
	public void onOpened() {}

	@Override
	public void onClosed() {}
	
	public void showUpdateAvailable(boolean show) {
	    View inroom = mView.findViewById(R.id.inroom_menu);
	    View noroom = mView.findViewById(R.id.noroom_menu);
	    View update_inroom = mView.findViewById(R.id.update_inroom);
	    View update_noroom = mView.findViewById(R.id.update_noroom);
	    // For example, true makes both update entries visible, while false uses GONE so they take
	    // no room.
	    if (show) {
	    	update_inroom.setVisibility(View.VISIBLE);
	    	update_noroom.setVisibility(View.VISIBLE);
	    } else {
	    	update_inroom.setVisibility(View.GONE);
	    	update_noroom.setVisibility(View.GONE);
	    }
	    // Both menu containers are asked to lay out again so they resize after the entries appear
	    // or vanish.
	    inroom.requestLayout();
	    noroom.requestLayout();
	}
}
