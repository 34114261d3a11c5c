/*
 * Base for fragments whose view holds a SlidingLayer panel, keeping in a static field the one
 * panel last opened through show. Subclasses must call setSlidingLayerId before show, hide or
 * isOpened, which look the layer up in the fragment's view. show closes the recorded panel before
 * opening its own; hide and onDestroyView clear the record when it points to this fragment.
 */
package at.bramenex.app.fragment;

import android.support.v4.app.Fragment;

import at.bramenex.app.widget.SlidingLayer;

public class SlidingFragment extends Fragment implements SlidingLayer.OnInteractListener {

	/**
	 * Static, so one record is shared by every subclass and instance.
	 */
	private static SlidingFragment mCurrentFragment = null;
	private int mSlidingLayerId;
	
	/**
	 * Returns true only when a panel was recorded; hide then clears that record.
	 */
	public static boolean closeCurrentSlidingFragment() {
		boolean retval = false;
		if (mCurrentFragment != null) {
			mCurrentFragment.hide();
			retval = true;
		}
		return retval;
	}
	
	protected void setSlidingLayerId(int id) {
		mSlidingLayerId = id;
	}
	
	public void show() {
    	SlidingLayer layer = (SlidingLayer) getView().findViewById(mSlidingLayerId);
    	// When the id is missing from the view, nothing opens and the record stays as it was.
    	if (layer != null) {
    		// If this fragment is already the recorded one, it is closed and then opened again.
    		if (mCurrentFragment != null) {
    			mCurrentFragment.hide();
    		}
	    	
	    	layer.openLayer(true);
	    	mCurrentFragment = this;
    	}
	}
	
	public void hide() {
    	SlidingLayer layer = (SlidingLayer) getView().findViewById(mSlidingLayerId);
    	if (layer != null) {
	    	layer.closeLayer(true);
	    	// The record is cleared only for the recorded fragment, so hiding another panel keeps
	    	// the open one tracked.
	    	if (this == mCurrentFragment) {
	    		mCurrentFragment = null;
	    	}
    	}
	}
	
	@Override
	public void onDestroyView() {
		// A destroyed panel is no longer the current one.
		if (this == mCurrentFragment) {
			mCurrentFragment = null;
		}
		super.onDestroyView();
	}
	
	public boolean isOpened() {
		SlidingLayer layer = (SlidingLayer) getView().findViewById(mSlidingLayerId);
		// There is no null check here, so the layer id must exist in the view.
		return layer.isOpened();
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onOpened() {
	}

	@Override
	public void onClosed() {
	}

}
