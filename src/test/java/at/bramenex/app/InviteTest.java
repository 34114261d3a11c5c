/*
 * Joins a room from the no-room menu, then checks that the invite dialog, the share intent, the
 * clipboard copy and the QR code panel all carry the room's join URL. Each step reads a different
 * output: the dialog's message, the next started activity, the clipboard with its toast, and the
 * QR panel's text and image.
 */
package at.bramenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InviteTest extends AppTestBase {

	@Test
	public void inviteShareCopyAndQRCodeCarryTheJoinUrl() {
		MainActivity a = launch();
		((TextView) a.findViewById(R.id.join_room_name)).setText("inviteroom");
		a.onJoinRoom((View) null);
		waitFor(() -> RoomJoinTest.inRoom(a));
		String url = "https://" + serverName + "/inviteroom";

		a.onInvite(null);
		waitFor(() -> a.getFragmentManager().findFragmentByTag("inviteDialog") != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("inviteDialog")).getDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(url));

		a.onShare(null);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(url));

		a.onCopyURL(null);
		ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
		assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("URL Copied"));

		a.onQRCodeShow(null);
		assertEquals(url, ((TextView) a.findViewById(R.id.qrcode_text)).getText().toString());
		// The text is set at once, but the image comes later, so only the drawable is waited for.
		waitFor(() -> ((ImageView) a.findViewById(R.id.qrcode_image)).getDrawable() != null);
	}
}
