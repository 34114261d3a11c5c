/*
 * Checks the admin controls through MainActivity and JCClient peers: locking a room and kicking a
 * user, answering knocks on a locked room, and the app's own handling of being kicked. Results
 * arrive only as the main looper and the server run, so every network step is followed by a
 * waitFor before anything is checked.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class AdminTest extends RoomTestBase {

	/**
	 * Finds a dialog fragment by the tag the activity shows it under; the result is null until the
	 * activity has added that fragment.
	 */
	private static DialogFragment dialog(MainActivity a, String tag) {
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Clicks one of the dialog's buttons, given as a DialogInterface.BUTTON_* constant; the
	 * fragment's dialog must already exist.
	 */
	private static void press(DialogFragment d, int which) {
		((AlertDialog) d.getDialog()).getButton(which).performClick();
	}

	@Test
	public void adminLocksTheRoomForAllAndKicksAUser() {
		Peer p = peer("Bob");
		MainActivity a = joinWith(p, "admin-lock");
		a.onSettings(null);
		a.findViewById(R.id.settings_room_button).performClick();
		a.findViewById(R.id.room_lock).performClick();
		// Bob's password turns nonempty once the lock reaches him; the next wait then requires the
		// app's room code to show that same password.
		waitFor(() -> !p.client.getPassword().isEmpty());
		TextView code = (TextView) a.findViewById(R.id.room_code);
		waitFor(() -> p.client.getPassword().equals(code.getText().toString()));

		userRow(a, "Bob").findViewById(R.id.kick).performClick();
		waitFor(() -> p.kicked);
	}

	@Test
	public void aKnockOnALockedRoomIsAllowedOrDenied() {
		MainActivity a = launch();
		a.onJoinRoom("admin-knock", "custom");
		waitFor(() -> a.rtc().isAdmin());
		a.rtc().sendLock(true);
		waitFor(() -> !a.rtc().getPassword().isEmpty());

		Peer p = peer("Bob");
		p.client.join("admin-knock", "custom");
		waitFor(() -> dialog(a, "KnockDialog") != null);
		DialogFragment allow = dialog(a, "KnockDialog");
		press(allow, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> p.client.getUsers().size() == 2);

		Peer q = peer("Carol");
		q.client.join("admin-knock", "custom");
		// The reference check against the first fragment keeps this waiting until a new knock
		// dialog, for Carol, replaces the one already answered for Bob.
		waitFor(() -> dialog(a, "KnockDialog") != null && dialog(a, "KnockDialog") != allow);
		press(dialog(a, "KnockDialog"), DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> q.kicked);
		// Carol never got a session in the room, and the app holds only itself and Bob
		assertNull(q.client.getSessId());
		assertEquals(new HashSet<>(Arrays.asList(a.rtc().getSessId(), p.client.getSessId())), a.rtc().getUsers().keySet());
	}

	@Test
	public void theKickedAppSaysSoAndLeaves() {
		Peer p = peer("Bob");
		p.client.join("admin-kicked", "custom");
		waitFor(() -> p.client.isAdmin());
		MainActivity a = launch();
		a.onJoinRoom("admin-kicked", "custom");
		waitFor(() -> a.rtc().getUsers().size() == 2);
		// Bob joined first and is admin, so the app must not be.
		assertFalse(a.rtc().isAdmin());

		p.client.sendKick(a.rtc().getSessId());
		waitFor(() -> dialog(a, "KickDialog") != null);
		press(dialog(a, "KickDialog"), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> a.findViewById(R.id.noroom_menu).getVisibility() == View.VISIBLE);
	}
}
