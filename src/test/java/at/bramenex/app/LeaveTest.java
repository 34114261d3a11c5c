/*
 * Covers leaving a room: hanging up from a menu start and from a link start, a room the server
 * refuses, and the server going away during a call and before a join.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import at.bramenex.app.widget.SlidingLayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LeaveTest extends AppTestBase {

	private static boolean dialogTitled(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// True only while the latest alert dialog is showing with exactly this title; no dialog
		// yet gives false.
		return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
	}

	private static void join(MainActivity a, String name) {
		((TextView) a.findViewById(R.id.join_room_name)).setText(name);
		a.onJoinRoom((View) null);
	}

	@Test
	public void hangUpShowsTheNoRoomMenuOrFinishesALinkStart() {
		MainActivity a = launch();
		join(a, "hangroom");
		waitFor(() -> RoomJoinTest.inRoom(a));
		a.onHangUp(null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.noroom_menu).getVisibility());
		assertTrue(((SlidingLayer) a.findViewById(R.id.slideout_menu)).isOpened());
		assertTrue(a.rtc().getUsers().isEmpty());

		MainActivity link = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + serverName + "/android/hanglink")));
		waitFor(() -> RoomJoinTest.inRoom(link));
		link.onHangUp(null);
		assertTrue(link.isFinishing());
	}

	@Test
	public void unknownRandomRoomShowsJoinRoomFailed() {
		MainActivity a = launch();
		join(a, "0000000000");
		waitFor(() -> dialogTitled("Join Room Failed"));
	}

	@Test
	public void aLostServerShowsConnectionErrorAndHangsUp() {
		MainActivity a = launch();
		join(a, "lostroom");
		waitFor(() -> RoomJoinTest.inRoom(a));
		server.stop();
		// Nulling the static field lets the next test's startServer build a new server and keeps
		// stopServer from stopping this one twice.
		server = null;
		waitFor(() -> dialogTitled("Connection Error"));
		// The no-room menu stays hidden until the error dialog is dismissed.
		assertEquals(View.GONE, a.findViewById(R.id.noroom_menu).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		waitFor(() -> a.findViewById(R.id.noroom_menu).getVisibility() == View.VISIBLE);

		// Unreachable before the join, the server's room settings fail: that join fails alone.
		join(a, "lostroom");
		waitFor(() -> dialogTitled("Join Room Failed"));
		// Waits one more second, then requires the Join Room Failed dialog to still be the latest
		// one showing, so no Connection Error followed it.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(dialogTitled("Join Room Failed"));
	}
}
