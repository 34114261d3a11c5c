package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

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
}
