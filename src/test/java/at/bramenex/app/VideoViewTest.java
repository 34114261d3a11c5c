/*
 * Checks how VideoView.layout sizes a tile's video, and which side MainActivity.maximize fills.
 * tile() inflates a tile and attaches a new JCVideoView, keeping it in the field video. videoIn
 * lays out the tile and reads that video's layout width and height as "WxH". Because of this,
 * videoIn only reports on the last tile made.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import at.bramenex.app.widget.VideoView;
import at.bramenex.sdk.JCVideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The tile sizes of VideoView.layout and the fill rule of MainActivity.maximize. */
public class VideoViewTest extends AppTestBase {

	private JCVideoView video;

	private VideoView tile(MainActivity activity) {
		VideoView tile = (VideoView) activity.getLayoutInflater().inflate(R.layout.videoview, null);
		tile.init("u", "s");
		// Replaced on each tile() call.
		video = new JCVideoView(activity, "u", "s", activity);
		tile.renderTrack(video, false);
		return tile;
	}

	// the video's width and height after laying the tile out in a given width and height
	private String videoIn(VideoView tile, int width, int height) {
		tile.layout(width, height);
		return video.getLayoutParams().width + "x" + video.getLayoutParams().height;
	}

	@Test
	public void tilesSizeThemselvesFromTheVideo() {
		MainActivity activity = launch();
		VideoView tile = tile(activity);
		// Two borders of about one dp each, rounded to pixels: at density 1, (int)(1 + 0.5) = 1,
		// so b = 2.
		int b = 2 * (int) (activity.getResources().getDisplayMetrics().density + 0.5f);
		tile.minimize(new LinearLayout(activity));
		// Before any video size is set, a minimized tile shows a square video as wide as the
		// space.
		assertEquals("200x200", videoIn(tile, 200, 300));
		assertEquals(200 + b, tile.getMeasuredHeight());
		tile.setVideoSize(640, 480);
		// 640x480 in width 300 gives 300*480/640 = 225 as the height.
		assertEquals("300x225", videoIn(tile, 300, 0));
		assertEquals(225 + b, tile.getMeasuredHeight());
		tile.setVideoSize(480, 640);
		// For a portrait video the longer side is held to 300: 480x640 becomes 225x300, and the
		// tile's width follows.
		assertEquals("225x300", videoIn(tile, 300, 0));
		assertEquals(225 + b, tile.getMeasuredWidth());

		tile.maximize(new FrameLayout(activity));
		tile.setVideoSize(640, 480);
		tile.maximizeWidth();
		// Fitting the width: 1000*480/640 = 750.
		assertEquals("1000x750", videoIn(tile, 1000, 2000));
		tile.maximizeHeight();
		// Fitting the height: 2000*640/480 = 2666 after integer division. The video is wider than
		// the tile, which stays 1000 wide.
		assertEquals("2666x2000", videoIn(tile, 1000, 2000));
		assertEquals(1000, tile.getMeasuredWidth());
	}

	// whether the maximized tile fills the width; the tile's own choice is flipped first
	private boolean fillsWidth(MainActivity activity, VideoView tile, int w, int h) {
		tile.setVideoSize(w, h);
		tile.toggleSize();
		activity.maximize(tile);
		// The tile fills the width when its video is exactly 1000 wide.
		return videoIn(tile, 1000, 2000).startsWith("1000x");
	}

	@Test
	public void maximizeFillsByOrientationAndShape() {
		MainActivity activity = launch();
		VideoView tile = tile(activity);
		// Portrait screen: a wide video fills the width, a tall one the height, and a square one
		// the width.
		assertTrue(fillsWidth(activity, tile, 640, 480));
		assertFalse(fillsWidth(activity, tile, 480, 640));
		assertTrue(fillsWidth(activity, tile, 480, 480));
		RuntimeEnvironment.setQualifiers("+land");
		assertTrue(fillsWidth(activity, tile, 640, 480));
		// Landscape screen: a square video no longer fills the width.
		assertFalse(fillsWidth(activity, tile, 480, 480));
	}
}
