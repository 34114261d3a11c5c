package at.bramenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as its host would, with Robolectric standing in for the Android device: launches
 * MainActivity (or opens a room link given as the first argument), runs the main looper against
 * the running room server, prints what the screen shows and saves a screenshot of the window.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		// The runner loads this class again in its sandbox, so the arguments travel as properties.
		System.setProperty("start.link", args.length > 0 ? args[0] : "");
		System.setProperty("start.seconds", args.length > 1 ? args[1] : "8");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The device's media player knows a sound's length once it is loaded; the host tells it here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));

		// The device keeps the app's preferences between starts.
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
		File kept = new File("target/device/shared_prefs");
		copy(kept, prefs);

		String link = System.getProperty("start.link");
		Intent intent = link.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds"));
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		System.out.println("splash shown: " + activity.findViewById(R.id.fragment_splash).isShown());
		System.out.println("menu open:    " + activity.findViewById(R.id.slideout_menu).isShown());
		for (int id : new int[] { R.id.noroom_menu, R.id.joining_menu, R.id.inroom_menu }) {
			if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
				System.out.println("menu shown:   " + activity.getResources().getResourceEntryName(id));
			}
		}
		System.out.println("room field:   " + ((TextView) activity.findViewById(R.id.join_room_name)).getText());
		System.out.println("join URL:     " + ((TextView) activity.findViewById(R.id.join_url)).getText());
		System.out.println("users:        " + activity.rtc().getUsers().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:       " + shadowOf(dialog).getTitle());
		}

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot:   target/screen.png");
		copy(prefs, kept);
	}

	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		File[] files = from.listFiles();
		for (File file : files == null ? new File[0] : files) {
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
