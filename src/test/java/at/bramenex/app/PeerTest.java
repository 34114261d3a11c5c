/*
 * Joins MainActivity with a JCClient peer and checks what the app shows of that peer and sends to
 * it: tile placement, avatar, mute mark, sounds, chat, and the own audio and video toggles
 * reaching prefs, toolbar colors, the own tile and the peer. Sounds are tracked by a create
 * listener that records each media player, and playing looks only at the newest one.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import at.bramenex.app.widget.VideoView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.DataChannel;

public class PeerTest extends RoomTestBase {

	/**
	 * One entry per media player made during the test, in creation order; each test gets a fresh
	 * list because JUnit makes a new instance.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void recordPlayers() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private boolean playing(int sound) {
		// True only when the newest player was made from this raw resource and is started; an
		// older player still playing does not count.
		ShadowMediaPlayer last = players.isEmpty() ? null : players.get(players.size() - 1);
		return last != null && last.getSourceResId() == sound && last.getState() == ShadowMediaPlayer.State.STARTED;
	}

	@Test
	public void aSecondUserGetsTheBigTileWithNameAvatarStateAndJoinSound() {
		Peer p = peer("Bob");
		// Bob joins with audio off, so the app must show his tile's mute mark.
		p.client.enableAudio(false);
		MainActivity a = joinWith(p, "peer-join");
		String bob = p.client.getSessId();
		assertTrue(a.rtc().getUsers().keySet().containsAll(Arrays.asList(bob, a.rtc().getSessId())));
		VideoView tile = tile(a, bob);
		// The remote user's tile goes into maxview and the own tile, "me", into minview.
		assertSame(a.findViewById(R.id.maxview), tile.getParent());
		assertSame(a.findViewById(R.id.minview), tile(a, "me").getParent());
		ImageView avatar = (ImageView) tile.findViewById(R.id.video_avatar);
		// Waits until the avatar shows the very bitmap the rtc object holds for Bob, compared by
		// reference.
		waitFor(() -> a.rtc().getAvatar(bob) != null && ((BitmapDrawable) avatar.getDrawable()).getBitmap() == a.rtc().getAvatar(bob));
		waitFor(() -> tile.findViewById(R.id.video_muted).getVisibility() == View.VISIBLE);
		// Bob's video is still on, so the avatar stays hidden while the mute mark shows.
		assertEquals(View.INVISIBLE, avatar.getVisibility());
		// A peer announces its arrival with a "joined" message (web clients send it; the SDK has no call for it).
		Map<String, DataChannel> channels = ReflectionHelpers.getField(p.client, "mDCS");
		channels.get(a.rtc().getSessId()).send(new DataChannel.Buffer(ByteBuffer.wrap("{\"type\":\"joined\"}".getBytes()), false));
		waitFor(() -> playing(R.raw.join));
	}

	@Test
	public void chatSendsByButtonAndEnterAndShowsWhatArrives() {
		Peer p = peer("Bob");
		MainActivity a = joinWith(p, "peer-chat");
		ListView list = (ListView) a.findViewById(R.id.message_list);
		p.client.sendTextMessage("hi there");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The panel is closed, so the message shows as "name: text" in a toast and plays the
		// message sound.
		assertEquals("Bob: hi there", ShadowToast.getTextOfLatestToast());
		assertTrue(playing(R.raw.gotmsg));

		a.onShowMessages(null);
		EditText text = (EditText) a.findViewById(R.id.message_text);
		text.setText("hello");
		a.findViewById(R.id.send_button).performClick();
		text.setText("again");
		// Enter goes as a down and an up event, the same pair a keyboard sends.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> p.texts.size() == 2);
		// The peer receives the texts in the order they were sent.
		assertEquals(Arrays.asList("hello", "again"), p.texts);

		// While the panel is open a message only adds its row.
		int toasts = ShadowToast.shownToastCount(), sounds = players.size();
		p.client.sendTextMessage("quiet");
		// Four rows: Bob's first message, the two sent by the app, and "quiet".
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(sounds, players.size());
	}

	@Test
	public void togglingOwnAudioAndVideoReachesPrefsButtonsTileAndPeer() {
		Peer p = peer("Bob");
		MainActivity a = joinWith(p, "peer-toggle");
		String me = a.rtc().getSessId();
		VideoView own = tile(a, "me");
		Button audio = (Button) a.findViewById(R.id.tb_toggle_audio), video = (Button) a.findViewById(R.id.tb_toggle_video);

		audio.performClick();
		assertFalse(a.prefs().getBroadcastAudio());
		// Red marks a toggle that is off and white one that is on.
		assertEquals(Color.RED, audio.getCurrentTextColor());
		assertEquals(View.VISIBLE, own.findViewById(R.id.video_muted).getVisibility());
		// The peer gets the app's audio state by data channel, stored under the app's session id.
		waitFor(() -> Boolean.FALSE.equals(p.audio.get(me)));

		video.performClick();
		assertFalse(a.prefs().getBroadcastVideo());
		assertEquals(Color.RED, video.getCurrentTextColor());
		assertEquals(View.VISIBLE, own.findViewById(R.id.video_avatar).getVisibility());

		audio.performClick();
		video.performClick();
		assertTrue(a.prefs().getBroadcastAudio() && a.prefs().getBroadcastVideo());
		assertEquals(Color.WHITE, audio.getCurrentTextColor());
		assertEquals(Color.WHITE, video.getCurrentTextColor());
		assertEquals(View.INVISIBLE, own.findViewById(R.id.video_muted).getVisibility());
		assertEquals(View.INVISIBLE, own.findViewById(R.id.video_avatar).getVisibility());
		waitFor(() -> Boolean.TRUE.equals(p.audio.get(me)));

		// A saved mute stays on at the next start.
		audio.performClick();
		// The second activity reads the saved pref at start; the first stays alive until closeAll.
		MainActivity next = launch();
		assertFalse(next.prefs().getBroadcastAudio());
		assertEquals(Color.RED, ((Button) next.findViewById(R.id.tb_toggle_audio)).getCurrentTextColor());
	}
}
