/*
 * Uses JCClient the way another app would, through Peer objects that AppTestBase's peer() creates
 * with a name and optional settings. Each test joins Peers, then waits until what a Peer has
 * recorded (names, sizes, videos, texts, data, avatars, failed, joined, version) reaches an
 * expected state. Capture is handed to the SDK by class name; it feeds one 320x240 frame and keeps
 * the last selectCamera argument in a static field, which the test resets first.
 */
package at.bramenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import at.bramenex.sdk.JCClient;
import at.bramenex.sdk.JCVideoCaptureCallback;
import at.bramenex.sdk.JCVideoCaptureInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The SDK as another app calls it, through JCClient only: rooms, private and data messages, no video, a capture class, the server name. */
public class SdkTest extends AppTestBase {

	@Test
	public void twoClientsMeetInACreatedRoomAndDisposeLeaves() {
		// Ann has no avatar, and opens the data channel as the one already in the room.
		Map<String, String> noAvatar = new HashMap<>();
		// Puts the avatar setting with a null value.
		noAvatar.put(JCClient.SETTING_USER_AVATAR, null);
		Peer a = peer("Ann", noAvatar), b = peer("Ben");
		a.client.createRoom();
		// createRoom reports the room's name on its own time; Ann joins it only once a.created is
		// set.
		waitFor(() -> a.created != null);
		a.client.join(a.created);
		// Ben joins only after Ann has a session id, so Ann is already in the room when he
		// arrives.
		waitFor(() -> a.client.getSessId() != null);
		b.client.join(a.created);
		String aid = a.client.getSessId();
		// Both sides must have a video size for the other before the user lists and videos are
		// checked.
		waitFor(() -> b.client.getSessId() != null && b.sizes.containsKey(aid) && a.sizes.containsKey(b.client.getSessId()));
		String bid = b.client.getSessId();
		assertTrue(a.client.getUsers().containsKey(bid));
		assertTrue(b.client.getUsers().containsKey(aid));
		assertTrue(a.videos.contains(bid) && b.videos.contains(aid));
		// Ben gets Ann's video at 640x480.
		assertArrayEquals(new int[] { 640, 480 }, b.sizes.get(aid));
		waitFor(() -> "Ben".equals(a.names.get(bid)) && "Ann".equals(b.names.get(aid)));

		// After dispose, Ben drops out of both Ann's user list and her videos.
		b.client.dispose();
		waitFor(() -> !a.client.getUsers().containsKey(bid));
		assertFalse(a.videos.contains(bid));
	}

	@Test
	public void aRoomWhoseSettingsFailIsReportedAndNotJoined() {
		Peer a = peer("Ann");
		a.client.join("0000000000", JCClient.ROOM_TYPE_RANDOM);
		waitFor(() -> a.failed != null);
		long end = System.currentTimeMillis() + 1000;
		// waitFor returns on either condition, so this allows one more second for a late join
		// before asserting none happened.
		waitFor(() -> a.joined || System.currentTimeMillis() > end);
		assertFalse(a.joined);
	}

	@Test
	public void privateTextAndDataMessagesReachOnlyTheirTargets() throws Exception {
		Peer a = peer("Ann"), b = peer("Ben"), c = peer("Cid");
		for (Peer p : new Peer[] { a, b, c }) {
			p.client.join("sdk-msg", JCClient.ROOM_TYPE_CUSTOM);
			waitFor(() -> p.client.getSessId() != null);
		}
		// Each of the three sees the other two names before any message is sent.
		waitFor(() -> a.names.size() == 2 && b.names.size() == 2 && c.names.size() == 2);
		a.client.sendTextMessage(b.client.getSessId(), "psst");
		a.client.sendDataMessage(c.client.getSessId(), new JSONObject().put("n", "one"));
		// The data message with no target goes to everyone else, so Ben gets one data message and
		// Cid gets two: his private one, then this one.
		a.client.sendDataMessage(new JSONObject().put("n", "all"));
		// each channel keeps its order: "all" arrives last
		waitFor(() -> b.data.size() == 1 && c.data.size() == 2);
		assertEquals("[psst]", b.texts.toString());
		// The private text reached only Ben.
		assertTrue(c.texts.isEmpty());
		assertTrue(c.data.get(0).toString().contains("\"n\":\"one\""));
		assertTrue(b.data.get(0).toString().contains("\"n\":\"all\""));
	}

	@Test
	public void withoutCreateVideoNoVideoIsAdded() {
		Map<String, String> settings = new HashMap<>();
		settings.put(JCClient.SETTING_CREATE_VIDEO, "false");
		Peer a = peer("Ann"), b = peer("Ben", settings);
		a.client.join("sdk-novideo", JCClient.ROOM_TYPE_CUSTOM);
		waitFor(() -> a.client.getSessId() != null);
		b.client.join("sdk-novideo", JCClient.ROOM_TYPE_CUSTOM);
		// Ann's videos reach two entries while Ben, without create-video, has none.
		waitFor(() -> b.names.size() == 1 && a.videos.size() == 2);
		assertTrue(b.videos.isEmpty());
	}

	public static class Capture implements JCVideoCaptureInterface {
		static int selected;

		public boolean startCapture(int width, int height, int fps, Context ctx, JCVideoCaptureCallback callback) {
			callback.provideFrame(new byte[320 * 240 * 3 / 2], 320, 240, 0);
			return true;
		}
		public boolean stopCapture() { return true; }
		public boolean resumeCapture() { return true; }
		public boolean switchCamera() { return true; }
		public boolean selectCamera(int which) { selected = which; return true; }
		public boolean enableHD(boolean enable) { return false; }
	}

	@Test
	public void videoCaptureClassFeedsTheRenderersAndGetsSelectCamera() {
		// selected is static and outlives the test, so it is reset to -1 first.
		Capture.selected = -1;
		Map<String, String> settings = new HashMap<>();
		settings.put(JCClient.SETTING_VIDEO_CAPTURE_CLASS, Capture.class.getName());
		Peer a = peer("Ann", settings);
		// The "me" entry comes from the first frame Capture provides.
		waitFor(() -> a.sizes.containsKey("me"));
		assertArrayEquals(new int[] { 320, 240 }, a.sizes.get("me"));
		a.client.selectCamera(JCClient.CAMERA_BACK);
		assertEquals(JCClient.CAMERA_BACK, Capture.selected);
	}

	@Test
	public void checkVersionAsksTheServerThatSetServerNameNames() {
		Peer a = peer("Ann");
		// An address where the test server does not answer.
		a.client.setServerName("localhost:1");
		a.client.checkVersion("android");
		waitFor(() -> a.version != null);
		// A failed check still reports, with an empty string.
		assertEquals("", a.version);
		a.version = null;
		// Sets 57 and points the client back at the test server, so the next check returns "57".
		server.setLatestVersion(57);
		a.client.setServerName(serverName);
		a.client.checkVersion("android");
		waitFor(() -> a.version != null);
		assertEquals("57", a.version);
	}
}
