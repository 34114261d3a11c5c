/*
 * Saves a last room before launch and checks that a plain launch hides the splash, opens the
 * slide-out menu on the no-room menu and fills the room field with the saved name.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import at.bramenex.app.utils.Prefs;
import at.bramenex.app.widget.SlidingLayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestBase {

	@Test
	public void launchShowsTheNoRoomMenuWithTheLastRoom() {
		// Written before launch so the activity reads it while starting.
		new Prefs(RuntimeEnvironment.getApplication()).setLastRoom("teatime");
		MainActivity activity = launch();
		assertFalse(activity.findViewById(R.id.fragment_splash).isShown());
		assertTrue(((SlidingLayer) activity.findViewById(R.id.slideout_menu)).isOpened());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noroom_menu).getVisibility());
		assertEquals("teatime", ((TextView) activity.findViewById(R.id.join_room_name)).getText().toString());
	}
}
