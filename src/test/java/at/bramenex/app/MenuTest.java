/*
 * Checks menu and key handling in MainActivity: the slide-out menu, back closing the message panel
 * before settings, a QR panel not leaking from a finished link start into the next activity, a tap
 * after the toolbar faded, and volume keys muting remote audio at zero volume. Each test uses
 * activity state only, except the volume test, which reads the rtc object's private stream map.
 */
package at.bramenex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import at.bramenex.app.fragment.MessageView;
import at.bramenex.app.fragment.SettingsView;
import at.bramenex.app.fragment.ToolbarView;
import at.bramenex.app.widget.SlidingLayer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;

public class MenuTest extends RoomTestBase {

	private static boolean key(MainActivity a, int code) {
		// Sends only the key-down event and returns what onKeyDown returns; the back checks expect
		// false each time.
		return a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void menusSlideAndBackClosesThePanelThenTheSettings() {
		MainActivity a = launch();
		SlidingLayer menu = a.findViewById(R.id.slideout_menu);
		a.onHideMenu(null);
		assertFalse(menu.isOpened());
		a.onShowMenu(null);
		assertTrue(menu.isOpened());

		SettingsView settings = (SettingsView) a.getSupportFragmentManager().findFragmentById(R.id.settings);
		MessageView messages = (MessageView) a.getSupportFragmentManager().findFragmentById(R.id.messages);
		a.onSettings(null);
		a.onShowMessages(null);
		assertFalse(menu.isOpened());
		assertTrue(messages.isOpened());
		assertTrue(settings.isVisible());
		// The first back closes only the message panel and leaves settings visible; the second
		// closes settings.
		assertFalse(key(a, KeyEvent.KEYCODE_BACK));
		assertFalse(messages.isOpened());
		assertTrue(settings.isVisible());
		assertFalse(key(a, KeyEvent.KEYCODE_BACK));
		assertFalse(settings.isVisible());

		// A QR code panel still open when a link start hangs up is gone with its activity.
		MainActivity link = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + serverName + "/android/qrpanel")));
		// Hiding the QR progress marks the panel as loaded before the link start hangs up.
		waitFor(() -> RoomJoinTest.inRoom(link));
		link.onQRCodeShow(null);
		waitFor(() -> link.findViewById(R.id.qrcode_progress).getVisibility() == View.INVISIBLE);
		link.onHangUp(null);
		// Runs the rest of the lifecycle the finished link activity would get before the next one
		// starts.
		destroyLast();
		MainActivity next = launch();
		next.onSettings(null);
		// One back press must close this activity's settings, so no panel left from the link
		// activity took it.
		assertFalse(key(next, KeyEvent.KEYCODE_BACK));
		assertFalse(next.getSupportFragmentManager().findFragmentById(R.id.settings).isVisible());
	}

	@Test
	public void aTapOnTheVideoAfterTheToolbarFadedOpensTheMenuAndClosingItBringsTheToolbarBack() {
		MainActivity a = joinWith(peer("Bob"), "taproom");
		SlidingLayer menu = a.findViewById(R.id.slideout_menu);
		ToolbarView toolbar = (ToolbarView) a.getSupportFragmentManager().findFragmentById(R.id.toolbar);
		// First waits for the joined state with the menu closed and the toolbar shown, then for
		// the toolbar to fade on its own.
		waitFor(() -> !menu.isOpened() && toolbar.isToolbarVisible());
		waitFor(() -> !toolbar.isToolbarVisible());

		View window = a.getWindow().getDecorView();
		// A point halfway across and a third down; down and up 50 ms apart make one tap there.
		float x = window.getWidth() / 2f, y = window.getHeight() / 3f;
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		waitFor(menu::isOpened);
		a.onHideMenu(null);
		waitFor(toolbar::isToolbarVisible);
	}

	@Test
	public void volumeDownAtZeroMutesRemoteAudioAndVolumeUpUnmutes() {
		MainActivity a = launch();
		((TextView) a.findViewById(R.id.join_room_name)).setText("volumeroom");
		a.onJoinRoom((View) null);
		peer("Bob").client.join("volumeroom", "custom");
		// Reads the rtc object's private stream map by reflection; it fills once Bob's stream
		// arrives.
		Map<String, MediaStream> streams = ReflectionHelpers.getField(a.rtc(), "mStreams");
		waitFor(() -> !streams.isEmpty());
		AudioTrack remote = streams.values().iterator().next().audioTracks.get(0);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

		// At volume 1 a down press leaves remote audio on; only at 0 does it disable the track,
		// and an up press enables it again.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(remote.enabled());
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertFalse(remote.enabled());
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(remote.enabled());
	}
}
