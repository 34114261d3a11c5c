/*
 * Drives MainActivity's ways into a room and checks the join URL it shows in R.id.join_url. The
 * ways are a new random room, a typed name, a room link opened as a VIEW intent, and a QR code
 * scanned through CaptureActivity from a camera frame built in the test. Each test calls a
 * handler, then polls inRoom through waitFor until the join is done. joinTyped repeats type, join,
 * check and hang up, so one activity can try several names in a row, and each hang-up returns it
 * to no room before the next name.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import info.quararel.android.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class RoomJoinTest extends AppTestBase {

	static boolean inRoom(MainActivity a) {
		// Both must hold: the in-room menu is shown and the rtc's user list has exactly one entry,
		// so a join where only the menu has switched does not yet count.
		return a.findViewById(R.id.inroom_menu).getVisibility() == View.VISIBLE && a.rtc().getUsers().size() == 1;
	}

	static String joinUrl(MainActivity a) {
		return ((TextView) a.findViewById(R.id.join_url)).getText().toString();
	}

	// Types a name, joins it, checks the join URL shown, waits until in the room and hangs up
	private void joinTyped(MainActivity a, String typed, String url) {
		((TextView) a.findViewById(R.id.join_room_name)).setText(typed);
		// The null cast selects the View-taking overload of onJoinRoom.
		a.onJoinRoom((View) null);
		// The URL is checked before waiting, so the join URL must already be set when onJoinRoom
		// returns.
		assertEquals(url, joinUrl(a));
		waitFor(() -> inRoom(a));
		a.onHangUp(null);
	}

	@Test
	public void createRoomJoinsANewRandomRoom() {
		MainActivity a = launch();
		a.onCreateRoom(null);
		waitFor(() -> inRoom(a));
		// The URL must be the server followed by /c/ and exactly ten digits; it is also the
		// assertion message, so a failure prints it.
		assertTrue(joinUrl(a), joinUrl(a).matches("https://" + serverName + "/c/[0-9]{10}"));
	}

	@Test
	public void joinByTypedName() {
		MainActivity a = launch();
		((TextView) a.findViewById(R.id.join_room_name)).setText("typedroom");
		a.onJoinRoom((View) null);
		waitFor(() -> inRoom(a));
		assertEquals("https://" + serverName + "/typedroom", joinUrl(a));
	}

	@Test
	public void emptyOrBlankNameShowsJoinError() {
		MainActivity a = launch();
		AlertDialog previous = null;
		// Tries an empty name, then one of only a space, a tab and a space. Each must open a new
		// Join Error dialog; assertNotSame shows the second attempt did not just leave the
		// dismissed first dialog as the latest. On the first pass previous is null.
		for (String name : new String[] { "", " \t " }) {
			((TextView) a.findViewById(R.id.join_room_name)).setText(name);
			a.onJoinRoom((View) null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(previous, dialog);
			assertEquals("Join Error", shadowOf(dialog).getTitle().toString());
			dialog.dismiss();
			previous = dialog;
		}
		// After both failures no join URL is set and the no-room menu is still shown.
		assertEquals("", a.rtc().getJoinUrl());
		assertEquals(View.VISIBLE, a.findViewById(R.id.noroom_menu).getVisibility());
	}

	@Test
	public void roomNameRule() {
		MainActivity a = launch();
		a.onCreateRoom(null);
		waitFor(() -> inRoom(a));
		// The last ten characters of the created room's URL are its digits.
		String room = joinUrl(a).substring(joinUrl(a).length() - 10);
		a.onHangUp(null);
		String base = "https://" + serverName + "/";
		// Leading and inner spaces and a trailing newline are dropped, and ten digits make a
		// random room: " 1234 567890\n" maps to /c/1234567890.
		joinTyped(a, " " + room.substring(0, 4) + " " + room.substring(4) + "\n", base + "c/" + room);
		// Eleven digits do not count as a random room, so the name goes under the server root.
		joinTyped(a, "12345678901", base + "12345678901");
		joinTyped(a, " rule room ", base + "ruleroom");
		// A full join URL typed as the name is kept as it is.
		joinTyped(a, base + "ruleurl", base + "ruleurl");
	}

	@Test
	public void joinFromRoomLink() {
		// The link's /android segment is not part of the join URL that results.
		MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + serverName + "/android/linkroom")));
		waitFor(() -> inRoom(a));
		assertEquals("https://" + serverName + "/linkroom", joinUrl(a));
	}

	@Test
	public void joinFromScannedQRCode() throws Exception {
		MainActivity a = launch();
		a.onQRCodeScan(null);
		// onQRCodeScan starts CaptureActivity for a result; the test builds that activity itself
		// from the same intent.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<CaptureActivity> scan = Robolectric.buildActivity(CaptureActivity.class, started).setup();
		CaptureActivity c = scan.get();
		SurfaceView sv = c.findViewById(info.quararel.android.zxing.R.id.preview_view);
		// Calling surfaceCreated by hand opens the camera. The loop walks a copy, so a callback
		// that changes the holder's callback list cannot disturb it.
		for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks())) {
			cb.surfaceCreated(sv.getHolder());
		}
		// The camera is read from CaptureActivity's private field to learn its preview size and to
		// reach its shadow.
		Camera camera = ReflectionHelpers.getField(c, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		String url = "https://" + serverName + "/qrroom";
		BitMatrix qr = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300);
		// Sized as a YUV 4:2:0 frame: width*height luma bytes plus half as many chroma bytes. For
		// a 640x480 preview that is 307200 + 153600 = 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 leaves the chroma neutral. The loop below overwrites only the luma plane.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Centres the 300x300 code: for a preview 640 wide the offset is (640-300)/2 =
				// 170, so x = 170 maps to qx = 0.
				int qx = x - (size.width - 300) / 2, qy = y - (size.height - 300) / 2;
				boolean dark = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && qr.get(qx, qy);
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// CaptureActivity finishes on its own once the frame has been decoded.
		waitFor(c::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// Passes the scan's result code and intent back to MainActivity, as the answer to the
		// intent it started.
		shadowOf(a).receiveResult(started, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		scan.pause();
		waitFor(() -> inRoom(a));
		assertEquals(url, joinUrl(a));
	}
}
