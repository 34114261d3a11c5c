/*
 * Checks the update entry R.id.update_noroom: the server's latest version set by the test decides
 * whether it shows. onVersionCheck takes a version string directly, and onUpdateVersion opens the
 * store page.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class UpdateTest extends AppTestBase {

	private static int updateEntry(MainActivity a) {
		return a.findViewById(R.id.update_noroom).getVisibility();
	}

	@Test
	public void updateEntryShowsOnlyWhenTheServerIsNewer() {
		server.setLatestVersion(41);
		MainActivity a = launch();
		waitFor(() -> updateEntry(a) == View.VISIBLE);
		server.setLatestVersion(40);
		a.rtc().checkVersion("android");
		waitFor(() -> updateEntry(a) == View.GONE);
	}

	@Test
	public void versionCheckCompare() {
		server.setLatestVersion(41);
		MainActivity a = launch();
		waitFor(() -> updateEntry(a) == View.VISIBLE);
		// Each pass first shows the entry with "42", then hides it with a lower number, a
		// non-number or an empty string. The value is the assertion message.
		for (String none : new String[] { "40", "4x", "" }) {
			a.onVersionCheck("42");
			assertEquals(View.VISIBLE, updateEntry(a));
			a.onVersionCheck(none);
			assertEquals(none, View.GONE, updateEntry(a));
		}
	}

	@Test
	public void updateOpensTheMarket() {
		MainActivity a = launch();
		a.onUpdateVersion(null);
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// A market: URI with the app's package id.
		assertEquals("market://details?id=at.bramenex.app", market.getDataString());
	}
}
