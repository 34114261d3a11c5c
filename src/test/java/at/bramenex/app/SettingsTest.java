/*
 * Drives MainActivity's settings screens, either alone or in a room with a Peer joined through
 * RoomTestBase.joinWith. It covers the profile name and avatar and how they reach the peer, the
 * room page's name, code and user rows, the camera page, and a picked picture that is turned
 * upright. text reads a TextView's string. pick clicks the profile picture and answers the chooser
 * it opens with a file URI. red tests a pixel loosely, so JPEG noise still counts.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends RoomTestBase {

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void profileNameAndAvatarAreSavedShownAndSentToPeers() {
		Peer p = peer("Bob");
		MainActivity a = joinWith(p, "settings-profile");
		String me = a.rtc().getSessId();
		a.onSettings(null);
		((EditText) a.findViewById(R.id.profile_name)).setText("Alice");
		assertEquals("Alice", a.prefs().getName());
		assertEquals("Alice", name(tile(a, "me")));
		TextView menu = (TextView) a.getSupportFragmentManager().findFragmentById(R.id.fragment_menu).getView().findViewById(R.id.name);
		waitFor(() -> "Alice".equals(menu.getText().toString()));
		// The peer gets the new name under the app's session id.
		waitFor(() -> "Alice".equals(p.names.get(me)));

		// Choosing female makes a 500x500 avatar, which also reaches the peer at that width.
		a.findViewById(R.id.profile_female).performClick();
		Bitmap avatar = a.prefs().getAvatar();
		assertEquals(500, avatar.getWidth());
		assertEquals(500, avatar.getHeight());
		waitFor(() -> p.avatars.get(me) != null && p.avatars.get(me).getWidth() == 500);
	}

	@Test
	public void roomPageShowsTheRoomAndItsUsersAndCameraPageTheHdSwitch() {
		Peer p = peer("Bob");
		MainActivity a = joinWith(p, "settings-room");
		a.onSettings(null);
		a.findViewById(R.id.settings_room_button).performClick();
		waitFor(() -> a.findViewById(R.id.room_users).isShown());
		assertEquals("settings-room", text(a, R.id.room_name));
		// The room code is masked as six asterisks.
		assertEquals("******", text(a, R.id.room_code));
		// The lock is enabled: joinWith has the app join first, which makes it the admin.
		assertTrue(a.findViewById(R.id.room_lock).isEnabled());
		assertEquals(2, ((ListView) a.findViewById(R.id.room_users)).getAdapter().getCount());
		// The kick control shows on Bob's row but not on the app's own row.
		assertEquals(View.VISIBLE, userRow(a, "Bob").findViewById(R.id.kick).getVisibility());
		assertEquals(View.INVISIBLE, userRow(a, a.prefs().getName()).findViewById(R.id.kick).getVisibility());

		a.findViewById(R.id.settings_camera_button).performClick();
		// Switching to the camera page must hide the user list.
		waitFor(() -> a.findViewById(R.id.enable_hd).isShown() && !a.findViewById(R.id.room_users).isShown());
		a.findViewById(R.id.settings_close_button).performClick();
		assertFalse(a.findViewById(R.id.enable_hd).isShown());
	}

	private static boolean red(int pixel) {
		// Thresholds, not an exact match, since the JPEG round trip shifts colours.
		return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
	}

	private void pick(MainActivity a, File file) {
		a.findViewById(R.id.profile_picture).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The result is sent back as if the GET_CONTENT chooser had returned this file.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/**
	 * NATIVE graphics mode makes Robolectric render real pixels, which the pixel checks need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPickedPictureIsTurnedUprightAndBecomesTheAvatar() throws Exception {
		MainActivity a = launch();
		// stored sideways with a red top-left corner, which lands top right once turned upright
		Bitmap stored = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		stored.eraseColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		new Canvas(stored).drawRect(0, 0, 300, 300, paint);
		File file = new File(a.getCacheDir(), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			stored.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// EXIF rotate-90 means the stored image must be turned a quarter turn clockwise to be
		// upright.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		a.onSettings(null);
		pick(a, file);
		Bitmap avatar = a.prefs().getAvatar();
		// The 600-pixel picture becomes a 500-pixel avatar, so the quadrant centres lie at 125 and
		// 375.
		assertEquals(500, avatar.getWidth());
		// Only the top-right quadrant is red, which shows the turn was applied.
		assertTrue(red(avatar.getPixel(375, 125)));
		assertFalse(red(avatar.getPixel(125, 125)));
		assertFalse(red(avatar.getPixel(375, 375)));

		// A file that does not exist leads to a toast.
		pick(a, new File(a.getCacheDir(), "missing.jpg"));
		assertEquals("Unable to load image", ShadowToast.getTextOfLatestToast());
	}
}
