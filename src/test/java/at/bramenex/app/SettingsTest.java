package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.bramenex.app.utils.UserPicture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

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
		waitFor(() -> "Alice".equals(p.names.get(me)));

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
		assertEquals("******", text(a, R.id.room_code));
		assertTrue(a.findViewById(R.id.room_lock).isEnabled());
		assertEquals(2, ((ListView) a.findViewById(R.id.room_users)).getAdapter().getCount());
		assertEquals(View.VISIBLE, userRow(a, "Bob").findViewById(R.id.kick).getVisibility());
		assertEquals(View.INVISIBLE, userRow(a, a.prefs().getName()).findViewById(R.id.kick).getVisibility());

		a.findViewById(R.id.settings_camera_button).performClick();
		waitFor(() -> a.findViewById(R.id.enable_hd).isShown() && !a.findViewById(R.id.room_users).isShown());
		a.findViewById(R.id.settings_close_button).performClick();
		assertFalse(a.findViewById(R.id.enable_hd).isShown());
	}

	@Test
	public void aPickedPictureIsTurnedUprightAndBecomesTheAvatar() throws Exception {
		MainActivity a = launch();
		ContentResolver resolver = a.getContentResolver();
		File file = new File(a.getCacheDir(), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Bitmap upright = new UserPicture(Uri.fromFile(file), resolver).getBitmap();
		assertEquals(800, upright.getWidth());
		assertEquals(1200, upright.getHeight());
		try {
			new UserPicture(Uri.fromFile(new File(a.getCacheDir(), "missing.jpg")), resolver).getBitmap();
			fail();
		} catch (IOException expected) {
		}

		a.onSettings(null);
		String before = a.prefs().getEncodedAvatar();
		a.findViewById(R.id.profile_picture).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertNotEquals(before, a.prefs().getEncodedAvatar());
		assertEquals(500, a.prefs().getAvatar().getWidth());
	}
}
