// Replacement for the socket.io client: events travel over a WebSocket (Java-WebSocket), one text
// frame per event holding {"name": <event>, "args": [...]}, the framing the room server stand-in uses.
package io.socket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIO {

    public static String uaExtra = "";

    private static SSLContext sslContext;
    /**
     * Every incoming event gets this acknowledge, which does nothing, so a callback's reply never
     * reaches the server, unlike the socket.io client, whose acknowledge sends an ack packet back
     * when the server asked for one.
     */
    private static final IOAcknowledge NO_ACK = args -> { };

    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private Client mClient;

    public SocketIO() {
    }

    public static void setDefaultSSLSocketFactory(SSLContext context) {
        sslContext = context;
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    // Returns at once; the callback hears onConnect (or onError) from the WebSocket's own thread.
    public void connect(String url, IOCallback callback) {
        URI uri = URI.create(url.replaceFirst("^http", "ws"));
        Map<String, String> headers = new HashMap<String, String>(mHeaders);
        headers.put("User-Agent", (System.getProperty("http.agent", "") + " " + uaExtra).trim());
        Client client = new Client(uri, headers, callback);
        if ("wss".equals(uri.getScheme()) && sslContext != null) {
            client.setSocketFactory(sslContext.getSocketFactory());
        }
        mClient = client;
        client.connect();
    }

    public void emit(String event, Object... args) {
        Client client = mClient;
        // Events emitted before the socket opens or after it closes are dropped without notice,
        // where the socket.io client queues outgoing messages until its connection is up.
        if (client == null || !client.isOpen()) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (Object arg : args) {
                array.put(arg == null ? JSONObject.NULL : arg);
            }
            JSONObject frame = new JSONObject();
            frame.put("name", event);
            frame.put("args", array);
            client.send(frame.toString());
        } catch (JSONException | WebsocketNotConnectedException e) {
            // closed meanwhile, or no event name: nothing is sent
        }
    }

    public void disconnect() {
        Client client = mClient;
        if (client != null) {
            client.mClosing = true;
            client.close();
        }
    }

    private static class Client extends WebSocketClient {
        private final IOCallback mCallback;
        private volatile boolean mClosing;
        private boolean mOpened;
        private Throwable mFailure;

        Client(URI uri, Map<String, String> headers, IOCallback callback) {
            super(uri, headers);
            mCallback = callback;
        }

        // TLS handshake here, on the connect thread, so that a failure reaches onError before onClose
        @Override
        protected void onSetSSLParameters(SSLParameters params) {
            super.onSetSSLParameters(params);
            SSLSocket socket = (SSLSocket) getSocket();
            socket.setSSLParameters(params);
            try {
                socket.startHandshake();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (mClosing) {
                close();
                return;
            }
            mOpened = true;
            mCallback.onConnect();
        }

        @Override
        public void onMessage(String text) {
            String name;
            Object[] args;
            try {
                JSONObject frame = new JSONObject(text);
                name = frame.getString("name");
                JSONArray array = frame.optJSONArray("args");
                args = new Object[array == null ? 0 : array.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = array.get(i);
                }
            } catch (JSONException e) {
                close(CloseFrame.PROTOCOL_ERROR, "bad event frame: " + e.getMessage());
                return;
            }
            mCallback.on(name, NO_ACK, args);
        }

        @Override
        public void onError(Exception ex) {
            if (mFailure == null) {
                mFailure = ex instanceof UncheckedIOException ? ex.getCause() : ex;
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (!mClosing) {
                String cause = mFailure != null ? mFailure.toString()
                        : code == CloseFrame.NEVER_CONNECTED ? "connection closed during the handshake"
                        : "close code " + code + (reason == null || reason.isEmpty() ? "" : ": " + reason);
                mCallback.onError(new SocketIOException("socket to " + getURI()
                        + (mOpened ? " lost: " : " could not connect: ") + cause));
            }
            if (mOpened || mClosing) {
                mCallback.onDisconnect();
            }
        }
    }
}
