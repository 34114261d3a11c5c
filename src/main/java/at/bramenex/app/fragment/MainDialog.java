package at.bramenex.app.fragment;

import android.support.v4.app.DialogFragment;

/**
 * Dialog named only by MainActivity.showMainView, which nothing calls.
 */
public class MainDialog extends DialogFragment {
}
