package at.bramenex.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import at.bramenex.app.MainActivity;

/**
 * Tells the user they were removed from the room. Ok leaves the room; the dialog cannot be
 * dismissed any other way.
 */
public class KickDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Removed From Room");
		builder.setMessage("You have been removed from this room.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				((MainActivity) getActivity()).onHangUp(null);
			}
		});
		return builder.create();
	}
}
