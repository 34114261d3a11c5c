package at.bramenex.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import at.bramenex.app.MainActivity;

/**
 * Shown to an admin when someone knocks on the locked room. Allow or Deny sends the answer for
 * the knocking session; the dialog waits for one of them.
 */
public class KnockDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String sessid = getArguments().getString("sessid");
		String msg = getArguments().getString("msg");

		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Knock Knock");
		builder.setMessage(msg);
		builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				((MainActivity) getActivity()).rtc().sendKnockAnswer(sessid, true);
			}
		});
		builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				((MainActivity) getActivity()).rtc().sendKnockAnswer(sessid, false);
			}
		});
		return builder.create();
	}
}
