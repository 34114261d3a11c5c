/*
 * Runs a RoomServer in the test process on the port from the app's server_name string, and gives
 * tests ways to launch MainActivity, create JCClient peers and wait for asynchronous results. The
 * server is built once per test class and stopped after it, while each test's activities and
 * clients are kept in lists and torn down after that test. Tests advance the main looper only
 * through waitFor, so any check on state that the network changes must come after one.
 */
package at.bramenex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import at.bramenex.app.fragment.SlidingFragment;
import at.bramenex.sdk.JCClient;
import at.bramenex.sdk.JCVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.VideoCapturerAndroid;

import roomserver.RoomServer;

/** Runs the room server stand-in in-process, on the port of the app's server_name, and drives the app. */
@RunWith(HostRunner.class)
public abstract class AppTestBase {

	/**
	 * Static so one server serves the whole class: JUnit makes a new instance for each test, and
	 * only the first startServer call finds it null.
	 */
	protected static RoomServer server;
	protected static String serverName;
	private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
	private final List<JCClient> clients = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			serverName = RuntimeEnvironment.getApplication().getString(R.string.server_name);
			// The port is the part of server_name after the colon, so a value ending in ":8080"
			// gives port 8080.
			server = new RoomServer(Integer.parseInt(serverName.split(":")[1]), 40);
			server.start();
		}
		// Puts the reported latest version back to 40, the value the server was built with, before
		// each test.
		server.setLatestVersion(40);
		// Every sound the media player loads gets a 300 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Clears SlidingFragment's static current fragment so that one left by an earlier test's
		// activity does not carry into this test.
		ReflectionHelpers.setStaticField(SlidingFragment.class, "mCurrentFragment", null);
		// Clears any capture class a test set, so the next test starts with the default capturer.
		VideoCapturerAndroid.captureClassName = null;
	}

	@After
	public void closeAll() {
		for (ActivityController<MainActivity> controller : controllers) {
			// Each activity goes through pause, stop and destroy in that order, the lifecycle path
			// Android itself takes.
			controller.pause().stop().destroy();
		}
		for (JCClient client : clients) {
			client.dispose();
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	protected MainActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	protected MainActivity launch(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		controllers.add(controller);
		final MainActivity activity = controller.get();
		waitFor(() -> activity.rtc() != null);
		return activity;
	}

	/** Destroys the last launched activity, as the system does once it has finished. */
	protected void destroyLast() {
		// Removing it from the list keeps closeAll from destroying it a second time.
		controllers.remove(controllers.size() - 1).pause().stop().destroy();
	}

	/** Runs the main looper until the condition holds, while the network and peers work. */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 seconds of real time; each pass idles the looper for 50 ms and sleeps
		// 20 ms so server and peer threads can progress. A condition already true returns without
		// idling at all.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** An SDK user in another app: a JCClient with a callback that records what arrives. */
	protected Peer peer(String name) {
		// Passes a fresh mutable map, since the two-argument form writes the server, name and
		// avatar settings into it.
		return peer(name, new HashMap<String, String>());
	}

	protected Peer peer(String name, Map<String, String> settings) {
		Peer peer = new Peer();
		// Server name and user name always overwrite the caller's values; the avatar is only
		// filled in when absent, with a blank 8x8 bitmap.
		settings.put(JCClient.SETTING_SERVER_NAME, serverName);
		settings.put(JCClient.SETTING_USER_NAME, name);
		if (!settings.containsKey(JCClient.SETTING_USER_AVATAR)) {
			settings.put(JCClient.SETTING_USER_AVATAR, JCClient.encodeBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		}
		peer.client = new JCClient(peer, RuntimeEnvironment.getApplication(), settings);
		clients.add(peer.client);
		return peer;
	}

	/**
	 * Most callbacks keep the latest value or append to a list, so tests poll these public fields
	 * inside waitFor; onKicked also leaves the room right after recording the kick.
	 */
	protected static class Peer implements JCClient.Callback {
		public JCClient client;
		public final List<String> texts = new ArrayList<>();
		public final List<JSONObject> data = new ArrayList<>();
		public final Map<String, Boolean> audio = new HashMap<>();
		public final Map<String, String> names = new HashMap<>();
		public final Map<String, Bitmap> avatars = new HashMap<>();
		public final Map<String, int[]> sizes = new HashMap<>();
		public final List<String> videos = new ArrayList<>();
		public String version, created, failed, knocking;
		public Exception error;
		public boolean kicked, joined;

		public void onVersionCheck(String v) { version = v; }
		public void onRoomCreated(String room) { created = room; }
		public void onJoined() { joined = true; }
		public void onJoinFailed(String room) { failed = room; }
		public void onSocketError(Exception e) { error = e; }
		public void onVideoAdded(String userid, String stream, JCVideoView video) { videos.add(userid); }
		public void onSetVideoSize(String userid, String stream, int w, int h) { sizes.put(userid, new int[] { w, h }); }
		/**
		 * Removes only the first matching entry, since the list may hold the same user more than
		 * once.
		 */
		public void onVideoRemoved(String userid, String stream) { videos.remove(userid); }
		public void onUsersUpdated() {}
		public void onRoomInfoUpdated() {}
		public void onKicked() { kicked = true; client.leave(); }
		public void onKnocking(String userid, String message) { knocking = userid; }
		public void onDCTextMessage(String userid, String message) { texts.add(message); }
		/**
		 * Only the audio flag is kept, by user id; the video flag is dropped.
		 */
		public void onDCBroadcastState(String userid, Boolean v, Boolean a) { audio.put(userid, a); }
		public void onDCUpdateName(String userid, String name) { names.put(userid, name); }
		public void onDCUpdateAvatar(String userid, Bitmap image) { avatars.put(userid, image); }
		public void onDCJoined(String userid) {}
		public void onDCDataMessage(String userid, JSONObject message) { data.add(message); }
	}
}
