// Stands in for the app's room server: the HTTPS API (client version, new room, room settings) and the
// signaling socket (a WebSocket; each event is a text frame {"name": <event>, "args": [...]}), on one TLS port.
package roomserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomServer {

    private static final Pattern VERSION = Pattern.compile("/api/1/client_version/([^/]+)");
    private static final Pattern RANDOM_SETTINGS = Pattern.compile("/c/([^/]+)/settings");
    private static final Pattern CUSTOM_SETTINGS = Pattern.compile("/([^/]+)/settings");

    private final int mPort;
    private volatile int mLatestVersion;
    private EventLoopGroup mBoss;
    private EventLoopGroup mWorkers;
    private Channel mChannel;

    // server state, guarded by this
    private final Set<String> mCreated = new HashSet<>();
    private final Map<String, Room> mRooms = new HashMap<>();

    private static class Room {
        final String key;
        String password;
        final Map<String, Session> users = new LinkedHashMap<>();
        final Map<String, Session> knocking = new LinkedHashMap<>();

        Room(String key) {
            this.key = key;
        }
    }

    private static class Session {
        final String id = UUID.randomUUID().toString();
        final Channel channel;
        Room room;
        boolean admin;

        Session(Channel channel) {
            this.channel = channel;
        }
    }

    public RoomServer(int port, int latestVersion) {
        mPort = port;
        mLatestVersion = latestVersion;
    }

    public void setLatestVersion(int latestVersion) {
        mLatestVersion = latestVersion;
    }

    public int getPort() {
        return ((InetSocketAddress) mChannel.localAddress()).getPort();
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("roomserver.keystore", "stubs/localhost.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        final SslContext ssl = SslContextBuilder.forServer(kmf).build();

        mBoss = new NioEventLoopGroup(1);
        mWorkers = new NioEventLoopGroup();
        mChannel = new ServerBootstrap()
            .group(mBoss, mWorkers)
            .channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ch.pipeline().addLast(ssl.newHandler(ch.alloc()), new HttpServerCodec(),
                        new HttpObjectAggregator(1 << 20), new Connection());
                }
            })
            .bind(InetAddress.getLoopbackAddress(), mPort).sync().channel();
    }

    public void stop() {
        if (mChannel != null)
            mChannel.close().syncUninterruptibly();
        if (mBoss != null) {
            mBoss.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
            mWorkers.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 40;
        RoomServer server = new RoomServer(port, version);
        server.start();
        System.out.println("Room server listening on https://localhost:" + server.getPort() + " (latest client version " + version + ")");
        server.mChannel.closeFuture().sync();
    }

    // one per connection: HTTPS requests, then the socket once upgraded
    private class Connection extends SimpleChannelInboundHandler<Object> {
        private WebSocketServerHandshaker mHandshaker;
        private Session mSession;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest req = (FullHttpRequest) msg;
                if (req.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true)) {
                    upgrade(ctx, req);
                } else {
                    respond(ctx, req);
                }
            } else if (msg instanceof TextWebSocketFrame) {
                onEvent(mSession, new JSONObject(((TextWebSocketFrame) msg).text()));
            } else if (msg instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            } else if (msg instanceof CloseWebSocketFrame) {
                mHandshaker.close(ctx.channel(), ((CloseWebSocketFrame) msg).retain());
            }
        }

        private void upgrade(ChannelHandlerContext ctx, FullHttpRequest req) {
            String url = "wss://" + req.headers().get(HttpHeaderNames.HOST) + req.uri();
            mHandshaker = new WebSocketServerHandshakerFactory(url, null, false, 1 << 20).newHandshaker(req);
            if (mHandshaker == null) {
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
                return;
            }
            mHandshaker.handshake(ctx.channel(), req);
            ctx.pipeline().addBefore(ctx.name(), "ws-aggregator", new WebSocketFrameAggregator(1 << 20));
            mSession = new Session(ctx.channel());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (mSession != null)
                leave(mSession);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.err.println("RoomServer: " + cause);
            ctx.close();
        }
    }

    private void respond(ChannelHandlerContext ctx, FullHttpRequest req) {
        String path = new QueryStringDecoder(req.uri()).path();
        JSONObject body = req.method().equals(HttpMethod.GET) ? route(path) : null;
        HttpResponseStatus status = body != null ? HttpResponseStatus.OK : HttpResponseStatus.NOT_FOUND;
        if (body == null)
            body = json("error", "not found");
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
            Unpooled.copiedBuffer(body.toString(), StandardCharsets.UTF_8));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
        HttpUtil.setContentLength(res, res.content().readableBytes());
        boolean keepAlive = HttpUtil.isKeepAlive(req);
        HttpUtil.setKeepAlive(res, keepAlive);
        if (keepAlive)
            ctx.writeAndFlush(res);
        else
            ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    // the JSON answer for a GET path, or null for 404
    private synchronized JSONObject route(String path) {
        Matcher m;
        if (VERSION.matcher(path).matches())
            return json("version", String.valueOf(mLatestVersion));
        if (path.equals("/api/1/new_room/")) {
            String room;
            do {
                room = digits(10);
            } while (mCreated.contains(room));
            mCreated.add(room);
            return json("room", room);
        }
        if ((m = RANDOM_SETTINGS.matcher(path)).matches())
            return mCreated.contains(m.group(1)) ? settings(m.group(1), "random") : null;
        if ((m = CUSTOM_SETTINGS.matcher(path)).matches())
            return settings(m.group(1), "custom");
        return null;
    }

    private static JSONObject settings(String room, String type) {
        return json("room", room, "type", type, "serverUrl", "", "turnIceServers", new JSONArray());
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(ThreadLocalRandom.current().nextInt(10));
        return sb.toString();
    }

    private synchronized void onEvent(Session s, JSONObject event) {
        String name = event.optString("name");
        JSONArray args = event.optJSONArray("args");
        if (args == null)
            args = new JSONArray();
        if (name.equals("join") && args.optJSONObject(0) != null) {
            join(s, args.optJSONObject(0));
        } else if (name.equals("leave")) {
            leave(s);
        } else if (name.equals("webrtc") && args.optJSONObject(0) != null) {
            webrtc(s, args.optJSONObject(0));
        } else if (!isAdmin(s)) {
            return;
        } else if (name.equals("lock")) {
            s.room.password = args.optBoolean(0) ? digits(6) : null;
            sendRoom(s.room);
        } else if (name.equals("kick")) {
            Session target = s.room.users.get(args.optString(0));
            if (target != null) {
                send(target, "kicked");
                leave(target);
            }
        } else if (name.equals("knockAnswer") && args.optJSONObject(0) != null) {
            JSONObject answer = args.optJSONObject(0);
            Session knocker = s.room.knocking.remove(answer.optString("sessid"));
            if (knocker == null)
                return;
            if (answer.optBoolean("answer")) {
                admit(s.room, knocker);
            } else {
                knocker.room = null;
                send(knocker, "kicked");
            }
        }
    }

    private boolean isAdmin(Session s) {
        return s.room != null && s.admin && s.room.users.get(s.id) == s;
    }

    private void join(Session s, JSONObject data) {
        String name = data.optString("room");
        String type = data.optString("type");
        if (s.room != null || name.isEmpty() || (type.equals("random") && !mCreated.contains(name)))
            return;
        String key = type + "/" + name;
        Room room = mRooms.get(key);
        if (room == null) {
            room = new Room(key);
            mRooms.put(key, room);
        }
        if (room.password != null && !room.users.isEmpty()) {
            s.room = room;
            room.knocking.put(s.id, s);
            JSONObject knock = json("sessid", s.id, "msg", "Someone is knocking on the locked room.");
            for (Session u : room.users.values()) {
                if (u.admin)
                    send(u, "knocking", knock);
            }
            return;
        }
        admit(room, s);
    }

    private void admit(Room room, Session s) {
        s.room = room;
        s.admin = room.users.isEmpty();
        room.users.put(s.id, s);
        JSONArray users = new JSONArray();
        for (Session u : room.users.values())
            users.put(user(u));
        send(s, "users", users, s.id);
        for (Session u : room.users.values()) {
            if (u != s)
                send(u, "joined", user(s));
        }
        sendRoom(room);
    }

    private synchronized void leave(Session s) {
        Room room = s.room;
        if (room == null)
            return;
        s.room = null;
        if (room.knocking.remove(s.id) != null)
            return;
        room.users.remove(s.id);
        for (Session u : room.users.values())
            send(u, "left", json("userid", s.id));
        if (room.users.isEmpty()) {
            mRooms.remove(room.key);
            // nobody is left to answer a knock
            for (Session k : new ArrayList<>(room.knocking.values())) {
                k.room = null;
                send(k, "kicked");
            }
        }
    }

    private void webrtc(Session s, JSONObject data) {
        if (s.room == null || s.room.users.get(s.id) != s)
            return;
        Session to = s.room.users.get(data.optString("to"));
        if (to == null)
            return;
        JSONObject relayed = json("from", s.id);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("to"))
                json(relayed, key, data.opt(key));
        }
        send(to, "webrtc", relayed);
    }

    private void sendRoom(Room room) {
        JSONObject info = json("password", room.password != null ? room.password : JSONObject.NULL);
        for (Session u : room.users.values())
            send(u, "room", info);
    }

    private static JSONObject user(Session s) {
        return json("userid", s.id, "admin", s.admin);
    }

    private static void send(Session s, String name, Object... args) {
        JSONArray array = new JSONArray();
        for (Object arg : args)
            array.put(arg);
        s.channel.writeAndFlush(new TextWebSocketFrame(json("name", name, "args", array).toString()));
    }

    private static JSONObject json(Object... keyValues) {
        return json(new JSONObject(), keyValues);
    }

    private static JSONObject json(JSONObject object, Object... keyValues) {
        try {
            for (int i = 0; i < keyValues.length; i += 2)
                object.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
