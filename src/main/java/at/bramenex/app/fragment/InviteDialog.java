/*
 * Builds the invite alert dialog from the "url" fragment argument, with Share, Copy URL and Close
 * buttons; Share and Copy URL cast the host to MainActivity and call into it.
 */
package at.bramenex.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import at.bramenex.app.MainActivity;

/**
 * Shows the room's join URL, with buttons to share it or copy it.
 */
public class InviteDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing "url" key gives null, which the concatenation below shows as the text null.
		String url = getArguments().getString("url");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Invite");
		builder.setMessage("Invite others to this room with its link:\n\n" + url);
		builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				((MainActivity) getActivity()).onShare(null);
			}
		});
		builder.setNeutralButton("Copy URL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				((MainActivity) getActivity()).onCopyURL(null);
			}
		});
		// A null listener still dismisses the dialog when tapped.
		builder.setNegativeButton("Close", null);
		return builder.create();
	}
}
