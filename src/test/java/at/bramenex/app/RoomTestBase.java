package at.bramenex.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.bramenex.app.widget.VideoView;
import at.bramenex.sdk.JCVideoCaptureCallback;
import at.bramenex.sdk.JCVideoCaptureInterface;

/** Puts the app and a Peer in one room, and finds the app's tiles. */
public abstract class RoomTestBase extends AppTestBase {

	/** The app joins first (so it is the admin), then the peer; returns once each has the other's name. */
	protected MainActivity joinWith(Peer p, String room) {
		MainActivity a = launch();
		a.onJoinRoom(room, "custom");
		waitFor(() -> a.rtc().isAdmin());
		p.client.join(room, "custom");
		waitFor(() -> tile(a, p.client.getSessId()) != null && p.names.containsKey(a.rtc().getSessId())
				&& p.client.getName("me").equals(name(tile(a, p.client.getSessId()))));
		return a;
	}

	/** The user's tile in maxview or minview, or null. */
	protected static VideoView tile(MainActivity a, String userid) {
		for (int id : new int[] { R.id.maxview, R.id.minview }) {
			ViewGroup g = (ViewGroup) a.findViewById(id);
			for (int i = 0; i < g.getChildCount(); i++) {
				VideoView v = (VideoView) g.getChildAt(i);
				if (v.getUserId().equals(userid)) {
					return v;
				}
			}
		}
		return null;
	}

	protected static String name(VideoView v) {
		return v == null ? null : ((TextView) v.findViewById(R.id.video_name)).getText().toString();
	}

	/** The row of the room page's user list that shows this name. */
	protected static View userRow(MainActivity a, String name) {
		ListView users = (ListView) a.findViewById(R.id.room_users);
		for (int i = 0; i < users.getAdapter().getCount(); i++) {
			View row = users.getAdapter().getView(i, null, users);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/** A capture class that counts the capturer's calls and hands out square frames. */
	public static class Cam implements JCVideoCaptureInterface {
		public static int switches, stops, resumes;
		private JCVideoCaptureCallback cb;

		public Cam() {
			switches = stops = resumes = 0;
		}

		public boolean startCapture(int w, int h, int fps, Context ctx, JCVideoCaptureCallback callback) {
			cb = callback;
			cb.provideFrame(new byte[480 * 480 * 3 / 2], 480, 480, 0);
			return true;
		}
		public boolean stopCapture() { stops++; return true; }
		public boolean resumeCapture() { resumes++; return true; }
		public boolean switchCamera() { switches++; return true; }
		public boolean selectCamera(int which) { return true; }
		public boolean enableHD(boolean enable) { return true; }
	}
}
