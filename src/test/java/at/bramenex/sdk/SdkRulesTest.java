/*
 * Checks JCClient rules from outside the app. A client gets its join URL the moment it asks to
 * join, whether the join then works or fails. The private preferCodec is called by reflection, and
 * the offers the clients really send are caught by a raw socket.io client that joins as a third
 * user. A large avatar travels in packets and arrives whole.
 */
package at.bramenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import at.bramenex.app.AppTestBase;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The SDK's rules: join URLs, the SDP it sends, avatar packets. */
public class SdkRulesTest extends AppTestBase {

    @Test
    public void joinUrlIsGivenRandomOrCustomAndEmptyBeforeJoining() {
        Peer a = peer("Ann"), b = peer("Ben"), c = peer("Cid");
        // Before any join the URL is empty.
        assertEquals("", a.client.getJoinUrl());
        String given = "https://" + serverName + "/from-a-link?x=1";
        a.client.join("1234509876");
        b.client.join("sdk-url", JCClient.ROOM_TYPE_CUSTOM);
        c.client.joinUrl(given);
        // Ann's ten-digit room and Cid's given URL both report failure, but their URLs were set
        // anyway.
        waitFor(() -> a.failed != null && b.client.getSessId() != null && c.failed != null);
        assertEquals("https://" + serverName + "/c/1234509876", a.client.getJoinUrl());
        assertEquals("https://" + serverName + "/sdk-url", b.client.getJoinUrl());
        // A given URL is kept as it is, query included.
        assertEquals(given, c.client.getJoinUrl());
    }

    private static String prefer(String sdp) {
        return ReflectionHelpers.callStaticMethod(JCClient.class, "preferCodec", ClassParameter.from(String.class, sdp),
            ClassParameter.from(String.class, "H264"), ClassParameter.from(boolean.class, false));
    }

    @Test
    public void sentSdpPrefersH264AndCarriesTheBandwidths() throws Exception {
        String noVideo = "m=audio 9 RTP 111\r\na=rtpmap:100 H264/90000\r\n";
        String noH264 = "m=video 9 RTP 96\r\na=rtpmap:96 VP8/90000\r\n";
        // An SDP with no video line, or with no H264 codec, is returned unchanged.
        assertEquals(noVideo, prefer(noVideo));
        assertEquals(noH264, prefer(noH264));

        Peer a = peer("Ann"), b = peer("Ben");
        // Only Ben gets bandwidth limits, in kbps, so Ann's offer shows the case with none.
        b.client.setAudioBandwidth(32);
        b.client.setVideoBandwidth(256);
        for (Peer p : new Peer[] { a, b }) {
            p.client.join("sdk-sdp", JCClient.ROOM_TYPE_CUSTOM);
            waitFor(() -> p.client.getSessId() != null);
        }
        // a plain socket joins as a third user and keeps the offers the two send it
        Map<String, String> offers = new ConcurrentHashMap<>();
        SocketIO socket = new SocketIO();
        socket.connect("https://" + serverName + "/v1", new IOCallback() {
            public void onConnect() {
                try {
                    socket.emit("join", new JSONObject().put("room", "sdk-sdp").put("userid", "raw").put("type", "custom"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            public void on(String event, IOAcknowledge ack, Object... args) {
                // Only webrtc events that carry an sdp object are kept, keyed by the sender's id.
                JSONObject sdp = event.equals("webrtc") ? ((JSONObject) args[0]).optJSONObject("sdp") : null;
                if (sdp != null) {
                    offers.put(((JSONObject) args[0]).optString("from"), sdp.optString("sdp"));
                }
            }
            public void onDisconnect() {}
            public void onMessage(String data, IOAcknowledge ack) {}
            public void onMessage(JSONObject json, IOAcknowledge ack) {}
            public void onError(SocketIOException e) {}
        });
        // One offer from each of the two clients.
        waitFor(() -> offers.size() == 2);
        socket.disconnect();
        String plain = offers.get(a.client.getSessId()), limited = offers.get(b.client.getSessId());
        // In the video line, payload 100 (H264 in these SDPs) comes before 96.
        assertTrue(plain.contains("\r\nm=video 9 UDP/TLS/RTP/SAVPF 100 96\r\n"));
        assertFalse(plain.contains("b=AS"));
        // Each limit goes right after its section's mid line.
        assertTrue(limited.contains("a=mid:audio\r\nb=AS:32\r\n"));
        assertTrue(limited.contains("a=mid:video\r\nb=AS:256\r\n"));
    }

    @Test
    public void aLargeAvatarTravelsInPacketsAndASmallOneInOne() {
        // Random opaque pixels barely compress, so the encoded string stays large. The fixed seed
        // 7 makes it the same on every run.
        int[] noise = new int[240 * 160];
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = random.nextInt() | 0xff000000;
        }
        String big = JCClient.encodeBitmap(Bitmap.createBitmap(noise, 240, 160, Bitmap.Config.ARGB_8888));
        // Over 15000 characters, which is enough to be sent in several packets.
        assertTrue(big.length() > 15000);
        Map<String, String> settings = new HashMap<>();
        settings.put(JCClient.SETTING_USER_AVATAR, big);
        Peer a = peer("Ann", settings), b = peer("Ben");
        a.client.join("sdk-avatar", JCClient.ROOM_TYPE_CUSTOM);
        waitFor(() -> a.client.getSessId() != null);
        b.client.join("sdk-avatar", JCClient.ROOM_TYPE_CUSTOM);
        waitFor(() -> a.avatars.size() == 1 && b.avatars.size() == 1);
        Bitmap large = b.avatars.get(a.client.getSessId()), small = a.avatars.get(b.client.getSessId());
        // The avatar Ben puts together equals Ann's own.
        assertTrue(large.sameAs(a.client.getAvatar("me")));
        // Ben set no avatar, so Ann gets an avatar 8 pixels wide from him.
        assertEquals(8, small.getWidth());
    }
}
