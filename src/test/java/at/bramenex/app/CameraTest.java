/*
 * Checks camera and screen-share handling in MainActivity: HD from the toolbar and from camera
 * settings, switching cameras with the preview mirror, screen share through a granted media
 * projection, and how rotation resizes the maximized tile and asks for screen share again. Tests
 * that count capturer calls set the capture class to Cam and compare Cam's static counters before
 * and after an action, because nothing here resets them.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.bramenex.app.widget.VideoView;
import at.bramenex.sdk.JCVideoView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.VideoCapturerAndroid;

public class CameraTest extends RoomTestBase {

	private static void waitForSize(VideoView v, int w, int h) {
		// Polls until the tile reports a video of exactly w by h.
		waitFor(() -> v.getVideoSize().equals(w, h));
	}

	private static boolean mirrored(VideoView v) {
		JCVideoView video = (JCVideoView) v.getChildAt(0);
		// Reads the renderer's private mMirror flag by reflection; the tile's first child must be
		// the JCVideoView.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(video, "mGLRenderer"), "mMirror");
	}

	@Test
	public void hdFromTheToolbarAndFromCameraSettings() {
		MainActivity a = launch();
		VideoView own = tile(a, "me");
		waitForSize(own, 640, 480);
		TextView hd = (TextView) a.findViewById(R.id.tb_toggle_hd);
		hd.performClick();
		// HD on means bandwidth 5000 and a 1280x720 own video; off means 500 and 640x480.
		assertEquals(5000, a.rtc().getVideoBandwidth());
		assertTrue(a.prefs().getEnableHD());
		assertEquals("\ue000", hd.getText().toString());
		waitForSize(own, 1280, 720);
		hd.performClick();
		assertEquals(500, a.rtc().getVideoBandwidth());
		assertFalse(a.prefs().getEnableHD());
		assertEquals("\ue001", hd.getText().toString());
		waitForSize(own, 640, 480);

		a.onSettings(null);
		a.findViewById(R.id.settings_camera_button).performClick();
		ToggleButton enable = (ToggleButton) a.findViewById(R.id.enable_hd);
		// HD was just turned off from the toolbar, so the settings toggle must start unchecked,
		// showing both paths share one pref.
		assertFalse(enable.isChecked());
		enable.performClick();
		assertTrue(a.prefs().getEnableHD());
		waitForSize(own, 1280, 720);
	}

	@Test
	public void switchingCameraSwitchesTheCapturerAndTheMirror() {
		VideoCapturerAndroid.captureClassName = Cam.class.getName();
		MainActivity a = launch();
		VideoView own = tile(a, "me");
		// The own preview starts mirrored; each toggle adds one switch and flips the mirror, so
		// after two switches it is mirrored again.
		assertTrue(mirrored(own));
		a.onToggleCamera(null);
		assertEquals(1, Cam.switches);
		assertFalse(mirrored(own));
		a.onToggleCamera(null);
		assertEquals(2, Cam.switches);
		assertTrue(mirrored(own));
	}

	@Test
	public void screenShareCapturesThroughAGrantedProjectionAndHandsTheCameraBack() {
		VideoCapturerAndroid.captureClassName = Cam.class.getName();
		MainActivity a = launch();
		TextView button = (TextView) a.findViewById(R.id.screen_share_button);
		int stops = Cam.stops, resumes = Cam.resumes;
		button.performClick();
		assertTrue(button.getText().toString().endsWith("  Stop Screen Share"));
		// Starting share stops camera capture once and drops the own tile's mirror.
		assertEquals(stops + 1, Cam.stops);
		assertFalse(mirrored(tile(a, "me")));
		// Robolectric has no projection service: the system's grant is a token that records the client's calls.
		List<String> calls = new ArrayList<>();
		// The proxy answers true for boolean methods, 0 for int methods and null otherwise, and
		// logs each method name so the test can see start and then stop.
		IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] { IMediaProjection.class }, (proxy, m, args) -> {
					calls.add(m.getName());
					return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? (Object) 0 : null;
				});
		// Returning the token from queryLocalInterface lets the interface lookup use it directly
		// instead of a remote binder.
		Intent grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder() {
			public IInterface queryLocalInterface(String descriptor) { return token; }
		});
		// The share click asked the system for a result; answering that same request with
		// RESULT_OK hands over the grant.
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, grant);
		assertEquals(Arrays.asList("start"), calls);

		button.performClick();
		assertTrue(button.getText().toString().endsWith("  Screen Share"));
		assertEquals(Arrays.asList("start", "stop"), calls);
		// Stopping share resumes the camera once and mirrors the own tile again.
		assertEquals(resumes + 1, Cam.resumes);
		assertTrue(mirrored(tile(a, "me")));
	}

	@Test
	public void rotationRelaysTheBigTileAndRestartsScreenShare() {
		VideoCapturerAndroid.captureClassName = Cam.class.getName();
		MainActivity a = launch();
		VideoView own = tile(a, "me");
		waitForSize(own, 480, 480);
		a.maximize(own);
		// Maximized in portrait, the square 480x480 video takes the tile's full 400 width and so
		// overflows its 300 height; after rotating to landscape it is fitted to the height as
		// 300x300.
		assertEquals(new Point(400, 400), measure(own));
		a.findViewById(R.id.screen_share_button).performClick();
		// Takes the first share request off the queue so the later check sees only the one the
		// rotation made.
		shadowOf(a).getNextStartedActivityForResult();

		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		int stops = Cam.stops;
		a.onConfigurationChanged(land);
		assertEquals(new Point(300, 300), measure(own));
		assertTrue(a.rtc().getScreenShare());
		// Rotation stops capture once more and makes a new share request while screen share stays
		// on.
		assertEquals(stops + 1, Cam.stops);
		assertTrue(shadowOf(a).getNextStartedActivityForResult() != null);
	}

	/** The video's size inside the tile when the tile gets 400x300. */
	private static Point measure(VideoView v) {
		// Two EXACTLY specs force the tile to 400x300 whatever its own layout params say; the
		// child's params are read after that pass sets them.
		v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		ViewGroup.LayoutParams lp = v.getChildAt(0).getLayoutParams();
		return new Point(lp.width, lp.height);
	}
}
