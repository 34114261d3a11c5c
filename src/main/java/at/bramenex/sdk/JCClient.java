/*
 * Runs one client in a multi-party WebRTC video room, reporting everything to the app through a
 * Callback. Plain HTTP GETs handle the version check and room creation. A join fetches the room
 * settings (ICE servers, room name, room type and socket URL), opens a Socket.IO signaling
 * connection, and then builds one PeerConnection and one data channel for each remote user. SDP
 * and ICE candidates travel through "webrtc" socket events, while names, avatars, media state,
 * text and data messages travel over the data channels. The expected call order is: construct,
 * then optionally checkVersion or createRoom, then join or joinUrl, then leave, and finally
 * dispose. The host must forward onPause, onResume and onActivityResult.
 */
package at.bramenex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import at.bramenex.utils.JCAudioManager;
import at.bramenex.utils.Log;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Room state lives in plain maps keyed by remote user id. Socket callbacks, WebRTC observer
 * callbacks and tasks posted to mHandler all read and write these maps.
 */
public class JCClient {

    /**
     * ROOM_TYPE_DEFAULT equals ROOM_TYPE_RANDOM, so join(room) makes getJoinUrl build the "/c/"
     * form of the URL.
     */
    public static final String ROOM_TYPE_DEFAULT = "random";
    public static final String ROOM_TYPE_RANDOM = "random";
    public static final String ROOM_TYPE_CUSTOM = "custom";

    /**
     * Keys looked up in the settings map given to the constructor. Every value is a string.
     * createVideo is read through getSettingBool, so when it is present only "true" or "1" turn it
     * on.
     */
    public static final String SETTING_SERVER_NAME = "serverName";
    public static final String SETTING_API_KEY = "apiKey";
    public static final String SETTING_USER_AVATAR = "userAvatar";
    public static final String SETTING_USER_NAME = "userName";
    public static final String SETTING_USER_ID = "userId";
    public static final String SETTING_CREATE_VIDEO = "createVideo";
    public static final String SETTING_VIDEO_CAPTURE_CLASS = "videoCaptureClass";

    private static final int HEADER_BUFFER_CAPACITY = 12;
    private static final int PIXEL_FORMAT = 4;
    private static final String TAG = "JCClient";

    /**
     * Request code passed to startActivityForResult when asking for screen capture.
     * onActivityResult reacts only to this code, so the host activity must forward its results
     * with the code unchanged.
     */
    private static final int CUSTOM_REQUEST_START_PROJECTION = 47718;

    /**
     * Camera ids kept in mCameraId. Only CAMERA_FRONT turns on mirroring of the local preview.
     */
    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;

    /**
     * Each constructor call sets this, so getInstance returns the most recently built client, or
     * null before any client exists.
     */
    private static JCClient mInstance;

    /**
     * Guard for dispose. Its first call sets the flag to true so later calls return at once;
     * _connect resets it to false after starting a new socket connect.
     */
    private final Boolean[] quit = {false};

    /**
     * Most methods are posted to the main looper through mHandler. The exception is onVideoRemoved
     * when called from disconnect, which runs on the thread calling leave or dispose. The local
     * user always appears as "me".
     */
    public interface Callback {
        void onVersionCheck(String version);

        void onRoomCreated(String room);

        void onJoined();

        void onJoinFailed(String room);

        void onSocketError(Exception e);

        void onVideoAdded(String userid, String streamLabel, JCVideoView video);

        void onSetVideoSize(String userid, String streamLabel, int w, int h);

        void onVideoRemoved(String userid, String streamLabel);

        void onUsersUpdated();

        void onRoomInfoUpdated();

        void onKicked();

        void onKnocking(String userid, String message);

        void onDCTextMessage(String userid, String message);

        void onDCBroadcastState(String userid, Boolean video, Boolean audio);

        void onDCUpdateName(String userid, String name);

        void onDCUpdateAvatar(String userid, Bitmap image);

        void onDCJoined(String userid);

        void onDCDataMessage(String userid, JSONObject data);
    }

    /**
     * Bound to the context's main looper in the constructor; every background result reaches
     * Callback by being posted through it.
     */
    private Handler mHandler;
    private Callback mCallback;
    private Context mContext;
    private VideoSource mVideoSource;

    private String mURL = "";
    private String mRoom = "";
    private String mRoomType = "";
    /**
     * mJoinURL is non-empty only after joinUrl. While it is set, getJoinUrl returns it instead of
     * building a URL from mRoom and mRoomType.
     */
    private String mJoinURL = "";
    private String mAPIKey = "";
    private String mUserId;
    private String mUserName;
    private Bitmap mUserAvatar;
    /**
     * Base64 JPEG text of the local avatar, without the data-URL prefix. It is kept so the avatar
     * can be sent again each time a data channel opens.
     */
    private String mUserAvatarEncoded;
    private JCAudioManager mAudioManager;

    private VideoCapturerAndroid mVideoCapturer;
    private MediaStream mLocalStream;
    private PeerConnectionFactory mFactory;

    /**
     * Four-character codes packed by fourcc. FOURCC_ABGR tags the raw screen frames handed to the
     * capturer in onActivityResult.
     */
    public static final int FOURCC_ABGR = fourcc('A', 'B', 'G', 'R');
    public static final int FOURCC_ARGB = fourcc('A', 'R', 'G', 'B');
    public static final int FOURCC_NV21 = fourcc('N', 'V', '2', '1');
    public static final int FOURCC_YV12 = fourcc('Y', 'V', '1', '2');

    /**
     * The first character goes into the lowest byte and the last into the highest, so on a
     * little-endian machine the bytes sit in memory in the given order.
     */
    private static int fourcc(char a, char b, char c, char d) {
        int value = (a | (b << 8) | (c << 16) | (d << 24));
        return value;
    }

    private MediaProjectionManager mProjectionManager;
    private MediaProjection mProjection;
    private ImageReader mImageReader;
    private JCVideoView mLocalView;
    /**
     * mFrame is a reused copy buffer for screen frames, reallocated only when the image buffer
     * size changes. mLastTS is the elapsed-realtime millisecond time of the last frame passed on.
     */
    private byte mFrame[];
    private long mLastTS;

    public static
    JCClient getInstance() {
        return mInstance;
    }

    private SocketIO mSIO;
    private MediaConstraints mMediaContraints;


    /**
     * Map supplied by the caller. getSetting, getSettingBool and getSettingInt read it and fall
     * back to their defaults for missing keys.
     */
    private Map<String, String> mSettings;

    /**
     * Per-remote-user state keyed by the user id from signaling. It covers user records from
     * "users" and "joined", one PeerConnection and one DataChannel each, the remote stream that
     * carried video, names and avatars received over data channels, avatar chunks being
     * reassembled, and ICE candidates held back until the SDP exchange finishes.
     */
    private HashMap<String, JSONObject> mUsers = new HashMap<String, JSONObject>();
    private HashMap<String, PeerConnection> mPeers = new HashMap<String, PeerConnection>();
    private HashMap<String, DataChannel> mDCS = new HashMap<String, DataChannel>();
    private HashMap<String, MediaStream> mStreams = new HashMap<String, MediaStream>();
    private HashMap<String, Bitmap> mAvatars = new HashMap<String, Bitmap>();
    private HashMap<String, String> mNames = new HashMap<String, String>();
    private HashMap<String, ArrayList<String>> mAvatarChunks = new HashMap<String, ArrayList<String>>();
    /**
     * While a user has a key here, that user's candidates are held back. drainRemoteCandidates
     * removes the key, after which addICECandidate applies candidates directly.
     */
    private HashMap<String, List<IceCandidate>> mQueuedRemoteCandidates = new HashMap<String, List<IceCandidate>>();

    /**
     * Always starts with one public STUN entry followed by the server's TURN entries;
     * peerConnection turns each entry into an IceServer.
     */
    private JSONArray mIceServers = new JSONArray();
    private String mPassword = "";
    /**
     * Our own id as reported by the "users" event. isAdmin(), getAvatar and getName compare
     * against it.
     */
    private String mSessId;
    private String mServerName = "";
    /**
     * Bandwidth caps written as SDP b=AS values. Zero leaves the SDP bandwidth lines untouched
     * (see SDPObserver.onCreateSuccess).
     */
    private int mAudioBandwidth = 0;
    private int mVideoBandwidth = 0;
    private int mCameraId = JCClient.CAMERA_FRONT;
    private boolean mScreenShare = Boolean.FALSE;

    /**
     * Passes an empty settings map, so every default applies: a random user id, the name "[NO
     * NAME]", and a local video view.
     */
    public JCClient(Callback callback, Context context) {
        this(callback, context, new HashMap<String, String>());
    }

    /**
     * Creates the media stack once per client: WebRTC global setup, the factory, one local stream
     * holding a camera video track and an audio track, and, on the main thread, the local preview.
     * Media failures are only logged, which leaves the later media fields null; dispose checks for
     * that.
     */
    public JCClient(Callback callback, Context context, Map<String, String> settings) {

        // Must run before the PeerConnectionFactory is constructed below.
        PeerConnectionFactory.initializeAndroidGlobals(context, true, true, true, null);
        mInstance = this;
        mCallback = callback;
        mSettings = settings;

        mServerName = getSetting(SETTING_SERVER_NAME, "bramenex.at");
        mAPIKey = getSetting(SETTING_API_KEY, "");
        mURL = "https://" + mServerName + "/v1";
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());

        // Sets a static field of VideoCapturerAndroid, so it applies to every capturer created
        // afterwards in the process, not just this client's.
        String captureClassName = settings.get(JCClient.SETTING_VIDEO_CAPTURE_CLASS);
        if (captureClassName != null && !captureClassName.isEmpty()) {
            VideoCapturerAndroid.captureClassName = captureClassName;
        }

        // Without a configured id a random UUID is used, so each client instance joins as a new
        // user.
        mUserId = settings.get(SETTING_USER_ID);
        if (mUserId == null) {
            mUserId = UUID.randomUUID().toString();
        }
        mUserName = settings.get(SETTING_USER_NAME);
        if (mUserName == null) {
            mUserName = "[NO NAME]";
        }
        String avatar = settings.get(SETTING_USER_AVATAR);
        // Decodes and stores the avatar; no data channels exist yet, so nothing is sent at this
        // point.
        if (avatar != null) {
            updateAvatar(avatar);
        }

        try {
            mFactory = new PeerConnectionFactory();
            mMediaContraints = new MediaConstraints();
            // This one constraints object is shared by offers, answers, the audio source and peer
            // creation.
            mMediaContraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            mMediaContraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            mMediaContraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

            // Track ids extend the stream id; for example, stream "0123456789" gets tracks
            // "0123456789v0" and "0123456789a0".
            String streamId = generateRandomStreamId();
            mLocalStream = mFactory.createLocalMediaStream(streamId);
            mVideoCapturer = (VideoCapturerAndroid) getVideoCapturer();
            mVideoSource = mFactory.createVideoSource(mVideoCapturer, new MediaConstraints());
            final VideoTrack videoTrack = mFactory.createVideoTrack(streamId + "v0", mVideoSource);
            mLocalStream.addTrack(videoTrack);

            AudioSource audioSource = mFactory.createAudioSource(mMediaContraints);
            AudioTrack audioTrack = mFactory.createAudioTrack(streamId + "a0", audioSource);
            mLocalStream.addTrack(audioTrack);

            // The view has to be built on the UI thread, so its creation is posted. mLocalView
            // stays null until this task runs, and stays null for good when createVideo is off;
            // selectCamera, toggleCamera and setScreenShare all use it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean createVideo = getSettingBool(SETTING_CREATE_VIDEO, true);
                    if (createVideo) {
                        try {
                            JCVideoView videoView = new JCVideoView(mContext, "me", mLocalStream.label(), mCallback);
                            mLocalView = videoView;

                            mCallback.onVideoAdded("me", mLocalStream.label(), videoView);

                            // The front camera preview is mirrored. Screen sharing and the back
                            // camera turn mirroring off.
                            videoView.setMirror(mCameraId == JCClient.CAMERA_FRONT);
                            videoView.renderTrack(videoTrack);
                        } catch (Exception e) {
                            Log.e(TAG, "create video: " + e.toString());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "SocketIO.constructor failed: " + e.toString());
        }
    }

    /**
     * Always opens the camera whose id string is "1", that is CAMERA_FRONT, regardless of
     * mCameraId. A null capturer becomes a RuntimeException, which the constructor catches and
     * logs.
     */
    private VideoCapturer getVideoCapturer() {
        VideoCapturer capturer = VideoCapturer.create(JCClient.CAMERA_FRONT + "");
        if (capturer == null) {
            throw new RuntimeException("Failed to open capturer");
        }
        return capturer;
    }

    /**
     * Returns "" for null. Otherwise it compresses to JPEG at quality 50 and Base64-encodes
     * without line breaks, the same form that updateAvatar and the avatar setting accept.
     */
    public static
    String encodeBitmap(Bitmap img) {
        String strBase64 = "";

        if (img == null) {
            return strBase64;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] avatarByteArray = baos.toByteArray();
        strBase64 = Base64.encodeToString(avatarByteArray, Base64.NO_WRAP | Base64.NO_CLOSE);

        return strBase64;
    }

    /**
     * Runs a blocking HTTP GET on a new thread and reports through onVersionCheck on the main
     * thread. Any failure, such as a status of 300 or above, bad JSON or a missing "version"
     * field, reports an empty string.
     */
    public void checkVersion(final String clientName) {
        Thread t = new Thread() {
            public void run() {
                String versionUrl = "https://" + mServerName + "/api/1/client_version/" + clientName;
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(versionUrl);

                    // User-Agent is the platform agent plus SocketIO.uaExtra, the same header
                    // createRoom and fetchIceServers send.
                    String ua = System.getProperty("http.agent", "");
                    request.setHeader("User-Agent", ua + " " + SocketIO.uaExtra);

                    request.setHeader("Accept", "application/json");
                    // The API key header is added only when a key was configured.
                    if (!mAPIKey.isEmpty())
                        request.setHeader("X-API-Key", mAPIKey);
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();

                    String response = httpclient.execute(request, responseHandler);
                    JSONObject msg = new JSONObject(response);
                    final String version = msg.getString("version");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onVersionCheck(version);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "checkVersion error " + e.toString());
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onVersionCheck("");
                        }
                    });
                }
            }
        };

        t.start();
    }

    /**
     * Follows the same request pattern as checkVersion. onRoomCreated receives the "room" field,
     * or "" on any failure, so callers must treat an empty name as an error.
     */
    public void createRoom() {
        Thread t = new Thread() {
            public void run() {
                String newRoomUrl = "https://" + mServerName + "/api/1/new_room/";
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(newRoomUrl);

                    String ua = System.getProperty("http.agent", "");
                    request.setHeader("User-Agent", ua + " " + SocketIO.uaExtra);

                    request.setHeader("Accept", "application/json");
                    if (!mAPIKey.isEmpty())
                        request.setHeader("X-API-Key", mAPIKey);
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();

                    String response = httpclient.execute(request, responseHandler);
                    JSONObject msg = new JSONObject(response);
                    final String room = msg.getString("room");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onRoomCreated(room);
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "createRoom error " + e.toString());
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onRoomCreated("");
                        }
                    });
                }
            }
        };

        t.start();
    }

    /**
     * Joins by a full room URL. The room name and type then come from the settings response rather
     * than from the caller.
     */
    public void joinUrl(String url) {

        mJoinURL = url;

        // A new audio manager is created for each join and closed in disconnect; its completion
        // runnable does nothing.
        mAudioManager = JCAudioManager.create(mContext, new Runnable() {
            @Override
            public void run() {
            }
        });
        mAudioManager.init();

        joinStart(url);
    }

    /**
     * Uses ROOM_TYPE_DEFAULT, so the join URL takes the random-room form.
     */
    public void join(String roomName) {
        join(roomName, JCClient.ROOM_TYPE_DEFAULT);
    }

    public void join(String roomName, String roomType) {

        // Clearing mJoinURL makes getJoinUrl build the URL from the mRoom and mRoomType set just
        // below.
        mJoinURL = "";

        mAudioManager = JCAudioManager.create(mContext, new Runnable() {
            @Override
            public void run() {
            }
        });
        mAudioManager.init();

        mRoom = roomName;
        mRoomType = roomType;
        joinStart(this.getJoinUrl());
    }

    /**
     * Fetches room settings on a new thread and connects only if that succeeds. On failure,
     * fetchIceServers has already posted onJoinFailed.
     */
    private void joinStart(final String url) {

        Thread t = new Thread() {
            public void run() {
                String settingsUrl = url + "/settings";
                if (fetchIceServers(settingsUrl)) {
                    // mRoom and mRoomType at this point hold the values fetchIceServers just read
                    // from the response.
                    _connect(mRoom, mRoomType);
                }
            }
        };

        t.start();
    }

    /**
     * Opens the Socket.IO connection; the "join" event itself is emitted later from
     * JCIOCallback.onConnect. If setup throws, onSocketError is posted and mSIO is left null, so
     * methods that emit on mSIO need a live connection.
     */
    private void _connect(String room, String roomType) {

        try {
            Log.v(TAG, "RTCClient.connect: " + mURL + ", " + room);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("room", room);
            params.put("type", roomType);

            mRoom = room;
            mRoomType = roomType;
            mSIO = new SocketIO();
            mSIO.addHeader("X-API-Key", mAPIKey);

            // A TLS context with the default key managers, trust managers and randomness becomes
            // the SocketIO default SSL factory before connecting.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            SocketIO.setDefaultSSLSocketFactory(ctx);

            mSIO.connect(mURL, new JCIOCallback());

            quit[0] = Boolean.FALSE;
        } catch (final Exception e) {
            final String errorString = e.toString();
            Log.e(TAG, "SocketIO.connect failed: " + errorString);
            mSIO = null;
            mHandler.post(new Runnable() {
                public void run() {
                    mCallback.onSocketError(new SocketIOException(errorString));
                }
            });
        }
    }

    /**
     * Leaves the room but keeps the camera, the local stream and the factory, so join can be
     * called again. dispose does the final teardown.
     */
    public
    void leave() {
        disconnect();
    }

    /**
     * Steps run in this order: notify the server and close the socket, release audio routing, then
     * close every peer and clear every per-user map. onVideoRemoved is called directly here with a
     * null label, meaning all of that user's video.
     */
    private void disconnect() {

        mJoinURL = "";
        mRoomType = "";
        mRoom = "";

        if (mSIO != null) {
            mSIO.emit("leave");
            mSIO.disconnect();
        }
        if (mAudioManager != null) {
            mAudioManager.close();
            mAudioManager = null;
        }
        // Removing from mStreams inside this loop is allowed because the loop iterates over
        // mPeers, a different map.
        for (Map.Entry<String, PeerConnection> entry : mPeers.entrySet()) {
            // remove video

            mCallback.onVideoRemoved(entry.getKey(), null);
            mStreams.remove(entry.getKey());

            PeerConnection pc = entry.getValue();
            pc.close();
        }
        mPeers.clear();
        mUsers.clear();
        mDCS.clear();
        mStreams.clear();
        mAvatars.clear();
        mNames.clear();
        mAvatarChunks.clear();
        mQueuedRemoteCandidates.clear();
    }

    /**
     * The first call disconnects and releases the capturer, video source and factory; later calls
     * return at once. Afterwards mFactory is null, so peerConnection can no longer build peers on
     * this client.
     */
    public void dispose() {
        synchronized (quit[0]) {
            if (quit[0]) {
                return;
            }
            quit[0] = true;

            disconnect();

            // The constructor may have failed part way, leaving some of these null.
            if (mVideoCapturer != null) {
                mVideoCapturer.stopCapture();
                mVideoCapturer.dispose();
            }
            mVideoCapturer = null;
            mLocalStream = null;

            if (mVideoSource != null) {
                mVideoSource.stop();
            }
            mVideoSource = null;

            if (mFactory != null) {
                mFactory.dispose();
            }
            mFactory = null;
        }
    }

    /**
     * Handles another user entering the room. Existing members create the peer, the "jumpchat"
     * data channel and the offer, so a newcomer waits for offers rather than sending them.
     */
    private void onJoined(JSONObject data) {
        Log.v(TAG, "onJoined: " + data.toString());
        try {
            String userid = data.getString("userid");
            mUsers.put(userid, data);
            PeerConnection peer = peerConnection(userid);

            DataChannel dcs = peer.createDataChannel("jumpchat", new DataChannel.Init());
            dcs.registerObserver(new DCObserver(userid, dcs));
            mDCS.put(userid, dcs);

            // initiator true marks this side as the offerer; the observer emits the SDP on the
            // socket current at this moment.
            peer.createOffer(new SDPObserver(userid, peer, mSIO, mMediaContraints, this, true), mMediaContraints);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onUsersUpdated();
                }
            });
        } catch (final Exception e) {
            Log.e(TAG, "onJoined error: " + e.toString());
        }
    }

    /**
     * Runs on the main thread. The user, peer and data channel entries are removed only when a
     * peer existed, but onVideoRemoved and onUsersUpdated fire in every case.
     */
    private void onLeft(final JSONObject data) {

        Log.v(TAG, "onLeft: " + data.toString());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String userid = data.optString("userid");
                mCallback.onVideoRemoved(userid, null);
                PeerConnection peer = mPeers.get(userid);
                if (peer != null) {
                    peer.close();
                    mPeers.remove(userid);
                    mUsers.remove(userid);
                    mDCS.remove(userid);
                }
                mCallback.onUsersUpdated();
            }
        });
    }

    /**
     * Checks our own record, found through the mSessId set by the "users" event.
     */
    public
    boolean isAdmin() {
        return isAdmin(mSessId);
    }

    /**
     * Returns false when the user is unknown, lacks an "admin" field, or that field is not a
     * boolean, because every exception is swallowed.
     */
    public
    boolean isAdmin(String userid) {
        JSONObject object = mUsers.get(userid);
        boolean admin = false;

        try {
            admin = object.getBoolean("admin");
        } catch (Exception e) {
        }

        return admin;
    }

    /**
     * Adds or replaces records by their "userid" field and stores our own session id. Users
     * missing from this list keep their old entries.
     */
    private void onUsers(JSONArray users, String sessid) {

        Log.v(TAG, "onUsers: " + sessid + ", " + users.toString());

        mSessId = sessid;

        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            String userid = user.optString("userid");
            mUsers.put(userid, user);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onUsersUpdated();
            }
        });
    }

    /**
     * A missing "password" and the literal text "null" both become "", so getPassword never
     * returns null.
     */
    private void onRoomInfo(JSONObject info) {

        String password;
        try {
            password = info.getString("password");
            if (password.equals("null"))
                password = "";
        } catch (Exception e) {
            password = "";
        }
        mPassword = password;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onRoomInfoUpdated();
            }
        });
    }

    private void onKicked() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onKicked();
            }
        });
    }

    /**
     * Both "sessid" and "msg" are required; if either is missing the error is logged and no
     * callback fires.
     */
    private void onKnocking(final JSONObject info) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String sessid = info.getString("sessid");
                    String msg = info.getString("msg");
                    mCallback.onKnocking(sessid, msg);
                } catch (Exception e) {
                    Log.e(TAG, "onKnocking error " + e.toString());
                }
            }
        });
    }

    /**
     * Handles one signaling message from the user in "from"; it may carry an SDP, a candidate, or
     * both. The peer is created on demand, so an offer from an unknown user sets up a new
     * connection.
     */
    private void onWebRTC(JSONObject data) {

        String userid = data.optString("from");
        PeerConnection peer = peerConnection(userid);

        JSONObject sdp = data.optJSONObject("sdp");
        if (sdp != null) {
            String typeString = sdp.optString("type");
            String description = sdp.optString("sdp");

            // Any type other than "answer", including an empty one, is treated as an offer.
            SessionDescription.Type type = SessionDescription.Type.OFFER;
            if (typeString.equals("offer"))
                type = SessionDescription.Type.OFFER;
            else if (typeString.equals("answer"))
                type = SessionDescription.Type.ANSWER;

            // Moves H264 to the front of the remote video payload list, the same change made to
            // local SDP.
            description = preferCodec(description, "H264", false);

            SessionDescription sessionDescription = new SessionDescription(type, description);
            // Every remote description uses an observer with initiator false. For a remote offer
            // its onSetSuccess creates the answer; for a remote answer it drains the queued
            // candidates.
            SDPObserver observer = new SDPObserver(userid, peer, mSIO, mMediaContraints, this, false);
            Log.v(TAG, "setRemoteDescription");
            peer.setRemoteDescription(observer, sessionDescription);
        }
        JSONObject candidate = data.optJSONObject("candidate");
        if (candidate != null) {
            String mid = candidate.optString("sdpMid");
            int index = candidate.optInt("sdpMLineIndex");
            String sdpStr = candidate.optString("candidate");

            IceCandidate iceCandidate = new IceCandidate(mid, index, sdpStr);
            addICECandidate(iceCandidate, peer);
        }
    }

    /**
     * Returns the user's existing peer, or builds one. A new peer gets ICE servers from
     * mIceServers, the shared constraints, a PCObserver bound to the current socket, and the local
     * stream. It also gets an empty candidate queue, so early candidates wait for the SDP
     * exchange.
     */
    private PeerConnection peerConnection(String to) {

        PeerConnection peer = mPeers.get(to);
        if (peer == null) {
            Log.i(TAG, "Creating peer for " + to);
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();

            for (int i = 0; i < mIceServers.length(); i++) {
                JSONObject server = mIceServers.optJSONObject(i);
                // Entries without credentials get an empty username and password.
                String username = server.optString("username");
                String password = server.optString("credential");

                if (username == null)
                    username = "";
                if (password == null)
                    password = "";

                // Each entry is read by its "url" key, so the TURN entries in the settings
                // response must use that key as well.
                String url = server.optString("url");
                PeerConnection.IceServer iceServer = new PeerConnection.IceServer(url, username, password);
                iceServers.add(iceServer);
            }

            peer = mFactory.createPeerConnection(iceServers, mMediaContraints, new PCObserver(to, mSIO, this));
            mPeers.put(to, peer);

            // local stream
            peer.addStream(mLocalStream);

            mQueuedRemoteCandidates.put(to, new ArrayList<IceCandidate>());
        }
        return peer;
    }

    /**
     * Candidates are held while the user still has a queue (created in peerConnection) and applied
     * directly once drainRemoteCandidates has removed it.
     */
    private void addICECandidate(IceCandidate iceCandidate, PeerConnection peer) {
        String userid = userIdFromPeerConnection(peer);

        List<IceCandidate> candidates = mQueuedRemoteCandidates.get(userid);

        if (candidates != null) {
            Log.v(TAG, "queued ice candidate");
            candidates.add(iceCandidate);
        } else {
            Log.v(TAG, "add ice candidate");
            peer.addIceCandidate(iceCandidate);
        }
    }

    /**
     * Finds the user by comparing peer identity across all peers. An unknown peer yields "", which
     * has no queue, so its candidates are applied directly.
     */
    private String userIdFromPeerConnection(PeerConnection peer) {

        for (Map.Entry<String, PeerConnection> peerIter : mPeers.entrySet()) {
            if (peerIter.getValue() == peer) {
                return peerIter.getKey();
            }
        }

        return "";
    }

    /**
     * Removing the queue is what switches addICECandidate to direct mode; a second call finds
     * nothing and does nothing.
     */
    private void drainRemoteCandidates(String userid, PeerConnection peer) {
        Log.v(TAG, "drainRemoteCandidates " + userid);

        List<IceCandidate> candidates = mQueuedRemoteCandidates.remove(userid);

        if (candidates != null) {
            for (IceCandidate candidate : candidates) {
                peer.addIceCandidate(candidate);
            }
        }
    }

    // enable or disable audio
    public
    boolean enableAudio(boolean enabled) {
        // Returns the requested state on success. It returns false when the local stream or its
        // first audio track is missing, and in that case no state is broadcast.
        try {
            MediaStreamTrack track = mLocalStream.audioTracks.get(0);
            track.setEnabled(enabled);

            // broadcast new state
            sendBroadcastState();
        } catch (Exception e) {
            enabled = false;
        }
        return enabled;
    }

    // enable or disable video
    public
    boolean enableVideo(boolean enabled) {
        // Works like enableAudio, but on the first local video track, and broadcasts the new state
        // the same way.
        try {
            MediaStreamTrack track = mLocalStream.videoTracks.get(0);
            track.setEnabled(enabled);

            // broadcast new state
            sendBroadcastState();
        } catch (Exception e) {
            enabled = false;
        }
        return enabled;
    }

    /**
     * "me" and our own session id return the local avatar. Other ids return an avatar received
     * over a data channel, or null.
     */
    public Bitmap getAvatar(String userid) {
        if (userid.equals("me") || userid.equals(mSessId))
            return mUserAvatar;
        return mAvatars.get(userid);
    }

    /**
     * Uses the same lookup rule as getAvatar; a remote name exists only after that user sends
     * "update_name".
     */
    public String getName(String userid) {
        if (userid.equals("me") || userid.equals(mSessId))
            return mUserName;
        return mNames.get(userid);
    }

    /**
     * Returns the live map itself, so callers see later changes.
     */
    public Map<String, JSONObject> getUsers() {
        return mUsers;
    }

    public String getPassword() {
        return mPassword;
    }

    public
    String getSessId() {
        return mSessId;
    }

    public
    String getRoomName() {
        return mRoom;
    }

    public
    int getAudioBandwidth() {
        return mAudioBandwidth;
    }

    /**
     * Takes effect only for offers and answers created after this call.
     */
    public
    void setAudioBandwidth(int bw) {
        mAudioBandwidth = bw;
    }

    public
    int getVideoBandwidth() {
        return mVideoBandwidth;
    }

    public
    void setVideoBandwidth(int bw) {
        mVideoBandwidth = bw;
    }

    /**
     * MediaProjection needs API level 21 or higher.
     */
    public static
    boolean isScreenShareAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public
    boolean getScreenShare() {
        return mScreenShare;
    }

    /**
     * Broadcasts the new state first, then acts only on supported devices. Turning sharing on asks
     * the user for capture permission and pauses the camera; frames start in onActivityResult.
     * Turning it off tears down the projection and image reader and resumes the camera. Both paths
     * need mLocalView.
     */
    public
    void setScreenShare(boolean screenShare, Activity activity) {
        mScreenShare = screenShare;

        // broadcast new state
        sendBroadcastState();

        // start or stop screen capture
        if (isScreenShareAvailable()) {
            if (screenShare) {
                mProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The result comes back to the host activity, which must pass it to
                // onActivityResult.
                activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), CUSTOM_REQUEST_START_PROJECTION);

                mVideoCapturer.stopCapture();
                mLocalView.setMirror(false);
            } else {
                // stop screenshot
                if (mProjection != null) {
                    mProjection.stop();
                    mProjection = null;
                }
                if (mImageReader != null) {
                    mImageReader.close();
                    mImageReader = null;
                }
                mProjectionManager = null;
                mVideoCapturer.resumeCapture();
                // Mirroring follows the selected camera again.
                mLocalView.setMirror(mCameraId == JCClient.CAMERA_FRONT);
            }
        }
    }

    /**
     * Expects setScreenShare(true, ...) to have set mProjectionManager first. A denied request
     * yields a null projection, and then nothing further happens.
     */
    public
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CUSTOM_REQUEST_START_PROJECTION && isScreenShareAvailable()) {
            mProjection = mProjectionManager.getMediaProjection(resultCode, data);
            if(mProjection != null) {
                // Display callbacks and image callbacks below all use mHandler, so frame handling
                // runs on the main looper.
                mProjection.registerCallback(new MediaProjection.Callback() {}, mHandler);
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                int density = metrics.densityDpi;
                int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;

                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int w = size.x;
                int h = size.y;

                // The longer screen side becomes 1280 and the shorter side is scaled by the same
                // ratio, then rounded up to a multiple of 4. For example, a 1080x2340 portrait
                // screen gives height 1280 and width 1280*1080/2340 = 590, rounded up to 592.
                final int maxWidth = 1280;
                int width, height;
                if (w > h) {
                    width = maxWidth;
                    height = maxWidth * h / w;
                    if (height % 4 > 0) {
                        height = height + (4 - (height % 4));
                    }
                } else {
                    height = maxWidth;
                    width = maxWidth * w / h;
                    if (width % 4 > 0) {
                        width = width + (4 - (width % 4));
                    }
                }
                // Copied into a final local so the image listener can use it.
                final int frameHeight = height;

                // The reader holds up to two images; acquireLatestImage below skips older ones.
                mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                VirtualDisplay.Callback cb = new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                    }

                    @Override
                    public void onResumed() {
                    }

                    @Override
                    public void onStopped() {
                    }
                };

                // The virtual display draws into the reader's surface at the scaled size and the
                // screen density.
                mProjection.createVirtualDisplay("screencap", width, height, density, flags, mImageReader.getSurface(), cb, mHandler);

                mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {

                        Image image = null;
                        boolean ok = false;
                        Bitmap bitmap = null;

                        try {
                            // Each acquired image is closed in the finally block, including frames
                            // dropped by the rate limit, so the reader's two buffers are returned.
                            image = mImageReader.acquireLatestImage();

                            if (image != null) {
                                long captureTS = SystemClock.elapsedRealtime();
                                // Frames within 200 ms of the last one sent are dropped, which
                                // caps the rate at about five frames per second.
                                if(captureTS - mLastTS > 200) {
                                    Image.Plane[] planes = image.getPlanes();
                                    ByteBuffer buffer = planes[0].getBuffer();
                                    int pixelStride = planes[0].getPixelStride();
                                    int rowStride = planes[0].getRowStride();
                                    // Row stride includes padding, so the width passed on can
                                    // exceed the display width. For example, width 592 with a
                                    // 2432-byte row stride and 4-byte pixels gives 608.
                                    int planeWidth = rowStride / pixelStride;

                                    // The whole plane is copied, padding included; the array is
                                    // reallocated only when its size changes.
                                    if(mFrame == null || mFrame.length != buffer.remaining()) {
                                        mFrame = new byte[buffer.remaining()];
                                    }
                                    buffer.get(mFrame);
                                    // Hands the bytes to the capturer as an ABGR frame with
                                    // rotation 0 and the capture time; camera capture was stopped
                                    // in setScreenShare.
                                    mVideoCapturer.provideFrame(mFrame, planeWidth, frameHeight, 0, captureTS, FOURCC_ABGR);
                                    mLastTS = captureTS;
                                }
                            }
                            ok = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if(!ok) {
                                if(bitmap != null) {
                                    bitmap.recycle();
                                }
                            }
                            if(image != null) {
                                image.close();
                            }
                        }
                    }
                }, mHandler);
            }
        }
    }

    /**
     * Sends one UTF-8 JSON text (non-binary) message on every data channel in mDCS.
     */
    private void sendMessage(JSONObject msg) {
        for (Map.Entry<String, DataChannel> entry : mDCS.entrySet()) {
            DataChannel dc = entry.getValue();
            ByteBuffer buffer = ByteBuffer.wrap(msg.toString().getBytes(Charset.forName("UTF-8")));
            DataChannel.Buffer dcBuffer = new DataChannel.Buffer(buffer, Boolean.FALSE);
            dc.send(dcBuffer);
        }
    }

    /**
     * Sends to a single user; does nothing when that user has no data channel.
     */
    private void sendMessage(String userid, JSONObject msg) {
        DataChannel dc = mDCS.get(userid);
        if(dc != null) {
            ByteBuffer buffer = ByteBuffer.wrap(msg.toString().getBytes(Charset.forName("UTF-8")));
            DataChannel.Buffer dcBuffer = new DataChannel.Buffer(buffer, Boolean.FALSE);
            dc.send(dcBuffer);
        }
    }

    /**
     * Sends {"type":"broadcast_state","state":{video,audio,screenShare}}, taking video and audio
     * from the first local tracks' enabled flags. If a track is missing, the error is logged and
     * nothing is sent.
     */
    private void sendBroadcastState() {
        try {
            // local broadcast state
            MediaStreamTrack audioTrack = mLocalStream.audioTracks.get(0);
            Boolean audio = audioTrack.enabled();
            MediaStreamTrack videoTrack = mLocalStream.videoTracks.get(0);
            Boolean video = videoTrack.enabled();

            JSONObject msg = new JSONObject();
            msg.put("type", "broadcast_state");
            JSONObject state = new JSONObject();
            state.put("video", video);
            state.put("audio", audio);
            state.put("screenShare", mScreenShare);
            msg.put("state", state);
            sendMessage(msg);
        } catch (Exception e) {
            Log.e(TAG, "sendBroadcastState error: " + e.toString());
        }
    }

    /**
     * The name is stored first so that channels opening later also receive it, from
     * DCObserver.onStateChange.
     */
    public void updateName(String name) {
        mUserName = name;
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "update_name");
            msg.put("name", name);
            sendMessage(msg);
        } catch (Exception e) {
            Log.e(TAG, "updateName error: " + e.toString());
        }
    }

    public void sendTextMessage(String textMessage) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "text");
            msg.put("msg", textMessage);
            sendMessage(msg);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception");
        }
    }

    /**
     * Sends to a single user, using the same message format as sendTextMessage above.
     */
    public void sendTextMessage(String userid, String textMessage) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "text");
            msg.put("msg", textMessage);
            sendMessage(userid, msg);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception");
        }
    }

    /**
     * Stores and decodes the avatar. If any data channels exist, a background thread sends it to
     * all of them as a chunked data URL, which onDCMessage on the receiving side reassembles.
     */
    public void updateAvatar(final String encodedAvatar) {

        mUserAvatarEncoded = encodedAvatar;

        // Invalid Base64 throws here, after the encoded text is stored but before the bitmap is
        // updated.
        byte[] decodedString = Base64.decode(encodedAvatar, Base64.DEFAULT);
        mUserAvatar = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        if (!mDCS.isEmpty()) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Chunk size counts characters of the data URL, not bytes.
                    final int kMaxPacketLength = 15000;

                    // The data-URL prefix lets the receiver take the Base64 part after the first
                    // comma.
                    String avatar = "data:image/jpeg;base64," + encodedAvatar;
                    Log.v(TAG, avatar);
                    if (avatar != null) {
                        int packetNum = 1;
                        // For example, a 32000-character data URL gives maxPackets 32000/15000+1 =
                        // 3. It is sent as chunks of 15000, 15000 and 2000 characters, numbered 1
                        // to 3.
                        int maxPackets = (avatar.length() / kMaxPacketLength) + 1;
                        while (avatar.length() > 0) {
                            boolean failure = false;
                            try {
                                String chunk;
                                if (avatar.length() > kMaxPacketLength) {
                                    chunk = avatar.substring(0, kMaxPacketLength);
                                } else {
                                    chunk = avatar;
                                }

                                JSONObject msg = new JSONObject();
                                msg.put("type", "update_avatar");
                                msg.put("packetNum", packetNum);
                                msg.put("maxPackets", maxPackets);
                                msg.put("avatar", chunk);
                                Log.v(TAG, "sending chunk " + packetNum + "/" + maxPackets);
                                sendMessage(msg);

                                // The string and packetNum advance only after a successful send,
                                // so a failed chunk is retried with the same number after the 100
                                // ms sleep below.
                                if (avatar.length() > kMaxPacketLength) {
                                    avatar = avatar.substring(kMaxPacketLength, avatar.length());
                                } else {
                                    avatar = "";
                                }
                                packetNum++;
                            } catch (Exception e) {
                                failure = true;
                                Log.e(TAG, "sendAvatar error " + e.toString());
                            }
                            if (failure) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    Log.e(TAG, "sendAvatar sleep " + e.toString());
                                }
                            }
                        }
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Requires a live socket, because mSIO is null before a join and after a failed connect.
     */
    public void sendLock(final Boolean lock) {

        mSIO.emit("lock", lock);
    }

    /**
     * Emits the user id as a "kick" event; like sendLock, it needs mSIO.
     */
    public void sendKick(final String userid) {

        mSIO.emit("kick", userid);
    }

    /**
     * Replies to onKnocking with the knocking session id and a yes or no answer.
     */
    public void sendKnockAnswer(final String sessid, final Boolean answer) {

        try {
            JSONObject data = new JSONObject();
            data.put("sessid", sessid);
            data.put("answer", answer);

            mSIO.emit("knockAnswer", data);
        } catch (Exception e) {
            Log.e(TAG, "sendKnockAnswer error " + e.toString());
        }
    }

    /**
     * Wraps the payload as {"type":"data_message","msg":...}. The receiving onDCMessage passes
     * this whole wrapper to onDCDataMessage, not just the payload.
     */
    public void sendDataMessage(JSONObject dataMsg) {

        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "data_message");
            msg.put("msg", dataMsg);

            sendMessage(msg);
        } catch (Exception e) {
            Log.e(TAG, "sendDataMessage error " + e.toString());
        }
    }

    public void sendDataMessage(String userid, JSONObject dataMsg) {

        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "data_message");
            msg.put("msg", dataMsg);

            sendMessage(userid, msg);
        } catch (Exception e) {
            Log.e(TAG, "sendDataMessage error " + e.toString());
        }
    }


    /**
     * Returns false when there is no capturer; otherwise returns whatever the capturer reports.
     */
    public boolean enableHD(boolean enabled) {
        if (mVideoCapturer != null) {
            return mVideoCapturer.enableHD(enabled);
        } else
            return false;
    }

    /**
     * Updates mirroring at once, which needs mLocalView, then asks the capturer for the camera.
     */
    public void selectCamera(int cameraId) {
        mCameraId = cameraId;
        mLocalView.setMirror(mCameraId == JCClient.CAMERA_FRONT);

        if (mVideoCapturer != null) {
            mVideoCapturer.selectCamera(cameraId);
        }
    }

    /**
     * Flips mCameraId between the two ids, updates mirroring, and asks the capturer to switch
     * cameras. Returns the new id.
     */
    public int toggleCamera() {
        mCameraId = (mCameraId == JCClient.CAMERA_FRONT) ? CAMERA_BACK : CAMERA_FRONT;

        mLocalView.setMirror(mCameraId == JCClient.CAMERA_FRONT);

        if (mVideoCapturer != null) {
            mVideoCapturer.switchCamera();
        }
        return mCameraId;
    }

    private void stopCapture() {
        if (mVideoCapturer != null) {
            mVideoCapturer.stopCapture();
        }
    }

    /**
     * Camera capture stays stopped while screen sharing, so onResume does not restart it alongside
     * the projected frames.
     */
    private void resumeCapture() {
        if (mVideoCapturer != null && !mScreenShare) {
            mVideoCapturer.resumeCapture();
        }
    }

    public
    String getJoinUrl() {
        return
            !mJoinURL.isEmpty() ? mJoinURL :
                mRoomType.equals(JCClient.ROOM_TYPE_RANDOM) ? "https://" + mServerName + "/c/" + mRoom :
                    mRoomType.equals(JCClient.ROOM_TYPE_CUSTOM) ? "https://" + mServerName + "/" + mRoom : "";
    }

    /**
     * Host lifecycle hooks: onPause stops camera capture, and onResume restarts it unless screen
     * sharing is on.
     */
    public
    void onPause() {
        stopCapture();
    }

    public
    void onResume() {
        resumeCapture();
    }

    /**
     * Dispatches on the "type" field of a data channel message from userid. Maps are updated on
     * the calling thread, and Callback calls are posted. Unknown types are ignored and JSON errors
     * are logged.
     */
    private void onDCMessage(final String userid, JSONObject msg) {

        try {
            String type = msg.getString("type");
            if (type.equals("text")) {
                Log.v(TAG, "text: " + msg.toString());
                final String msgText = msg.getString("msg");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDCTextMessage(userid, msgText);
                    }
                });
            } else if (type.equals("broadcast_state")) {
                Log.v(TAG, "text: " + msg.toString());
                Log.v(TAG, "broadcast_state: " + msg.toString());
                final JSONObject state = msg.getJSONObject("state");

                final boolean video = state.getBoolean("video");
                final boolean audio = state.getBoolean("audio");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDCBroadcastState(userid, video, audio);
                    }
                });
            } else if (type.equals("update_name")) {
                Log.v(TAG, "update_name: " + msg.toString());
                final String name = msg.getString("name");
                // Stored before posting, so getName already returns the new name inside the
                // callback.
                mNames.put(userid, name);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDCUpdateName(userid, name);
                        mCallback.onUsersUpdated();
                    }
                });
            } else if (type.equals("update_avatar")) {
                Log.v(TAG, "update_avatar: " + msg.toString());

                int packetNum = msg.getInt("packetNum");
                int maxPackets = msg.getInt("maxPackets");
                ArrayList<String> chunks;
                // Chunk 1 starts a new list and discards any unfinished one. A later chunk with no
                // list already started is ignored. Chunks are appended in arrival order, not
                // placed by packetNum.
                if (packetNum == 1) {
                    chunks = new ArrayList<String>(maxPackets);
                    mAvatarChunks.put(userid, chunks);
                } else {
                    chunks = mAvatarChunks.get(userid);
                }
                if (chunks != null) {
                    chunks.add(msg.getString("avatar"));
                }
                // When the chunk numbered maxPackets arrives, the first maxPackets pieces are
                // joined; for example, three pieces when maxPackets is 3.
                if (chunks != null && maxPackets == packetNum) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < maxPackets; i++) {
                        sb.append(chunks.get(i));
                    }
                    String avatarURL = sb.toString();
                    int index = avatarURL.indexOf(",");
                    // No comma means a URL rather than a data URL; a relative path gets the
                    // built-in https host prepended. The download blocks the data channel callback
                    // thread.
                    if (index == -1) {
                        if (!avatarURL.startsWith("http")) {
                            avatarURL = "https://bramenex.at" + avatarURL;
                        }
                        try {
                            InputStream in = new URL(avatarURL).openConnection().getInputStream();
                            final Bitmap bm = BitmapFactory.decodeStream(in);
                            in.close();
                            mAvatars.put(userid, bm);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    mCallback.onDCUpdateAvatar(userid, bm);
                                    mCallback.onUsersUpdated();
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "update_avatar error: " + e.toString());
                        }
                    } else {
                        // For a data URL, everything after the first comma is Base64; for example,
                        // "data:image/jpeg;base64,AAAA" decodes "AAAA".
                        int startIndex = index + 1;
                        try {
                            avatarURL = avatarURL.substring(startIndex);
                            byte[] decodedString = Base64.decode(avatarURL, Base64.DEFAULT);
                            final Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            mAvatars.put(userid, bm);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallback.onDCUpdateAvatar(userid, bm);
                                    mCallback.onUsersUpdated();
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "update_avatar error: " + e.toString());
                        }
                    }

                    // The chunk list is discarded whether or not decoding succeeded.
                    mAvatarChunks.remove(userid);
                }
            } else if (type.equals("joined")) {
                Log.v(TAG, "joined: " + msg.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDCJoined(userid);
                    }
                });
            } else if (type.equals("file_prompt")) {
                // File offers are always declined by echoing the "file" value with answer false. A
                // missing channel or "file" field is only logged.
                try {
                    DataChannel dc = mDCS.get(userid);
                    JSONObject answer = new JSONObject();
                    answer.put("type", "file_prompt_answer");
                    answer.put("file", msg.get("file"));
                    answer.put("answer", Boolean.FALSE);
                    ByteBuffer buffer = ByteBuffer.wrap(answer.toString().getBytes(Charset.forName("UTF-8")));
                    DataChannel.Buffer dcBuffer = new DataChannel.Buffer(buffer, Boolean.FALSE);
                    dc.send(dcBuffer);
                } catch (Exception e) {
                    Log.e(TAG, "file_prompt error " + e.toString());
                }
            } else if (type.equals("data_message")) {
                // msg here is the whole received object, type field included.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDCDataMessage(userid, msg);
                    }
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse exception");
        }
    }

    /**
     * Call before join, because fetchIceServers replaces mURL again during each join.
     */
    public
    void setServerName(String serverName) {
        mServerName = serverName;
        mURL = "https://" + serverName + "/v1";
    }

    /**
     * Runs on the join thread. It resets mIceServers to the STUN entry, appends the
     * "turnIceServers" list, reads the room name, type and socket URL, and returns true. Any
     * failure, such as a missing field, posts onJoinFailed and returns false.
     */
    private boolean fetchIceServers(String url) {
        try {
            mIceServers = new JSONArray();
            mIceServers.put(new JSONObject().put("url", "stun:stun.l.google.com:19302"));

            HttpClient httpclient = new DefaultHttpClient();
            URL urlValue = new URL(url);

            HttpGet request = new HttpGet(url);
            String ua = System.getProperty("http.agent", "");
            request.setHeader("User-Agent", ua + " " + SocketIO.uaExtra);

            request.setHeader("Accept", "application/json");
            if (!mAPIKey.isEmpty())
                request.setHeader("X-API-Key", mAPIKey);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            String response = httpclient.execute(request, responseHandler);
            JSONObject msg = new JSONObject(response);

            JSONArray turnServers = msg.getJSONArray("turnIceServers");
            for (int i = 0; i < turnServers.length(); i++) {
                JSONObject iceServer = turnServers.getJSONObject(i);
                mIceServers.put(iceServer);
                Log.v(TAG, "got ice: " + iceServer.toString());
            }
            mRoom = msg.getString("room");
            mRoomType = msg.getString("type");

            String serverUrl = msg.getString("serverUrl");
            if (serverUrl.isEmpty()) {
                mURL = urlValue.getProtocol() + "://" + urlValue.getHost();
                if (urlValue.getPort() > 0)
                    mURL += ":" + urlValue.getPort();
            } else {
                mURL = serverUrl;
            }
            mURL = mURL + "/v1";
            return true;
        } catch (final Exception e) {
            Log.e(TAG, "fetchIceServers error " + e.toString());
            e.printStackTrace();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mRoom is read when the task runs, so it is the room set by the caller unless
                    // the response had already been parsed.
                    mCallback.onJoinFailed(mRoom);
                }
            });
            return false;
        }
    }

    /**
     * Ten random decimal digits from java.util.Random; uniqueness is not checked.
     */
    private String generateRandomStreamId() {
        String characters = "0123456789";
        int size = 10;
        Random rng = new Random();
        char[] text = new char[size];
        for (int i = 0; i < size; i++) {
            text[i] = characters.charAt(rng.nextInt(characters.length()));
        }
        return new String(text);
    }

    private String getSetting(String name, String defaultValue) {
        String result = mSettings.get(name);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Only "true" or "1" count as true. Any other present value, such as "yes", gives false, and a
     * missing key gives the default.
     */
    private boolean getSettingBool(String name, boolean defaultValue) {
        String result = mSettings.get(name);
        if (result != null) {
            return result.equals("true") || result.equals("1");
        } else {
            return defaultValue;
        }
    }

    /**
     * A missing key or an unparsable value gives the default.
     */
    private int getSettingInt(String name, int defaultValue) {
        String result = mSettings.get(name);
        if (result != null) {
            try {
                return Integer.parseInt(result);
            } catch (Exception _e) {
            }
        }
        return defaultValue;
    }

    /**
     * Moves a codec's payload type to the front of the first m= line of the chosen kind, leaving
     * all other lines as they are. For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 100" with
     * "a=rtpmap:100 H264/90000" becomes "m=video 9 UDP/TLS/RTP/SAVPF 100 96 97". If there is no
     * such m= line or no matching rtpmap, the input is returned unchanged.
     */
    private static
    String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        String lines[] = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        // Scanning stops as soon as both the m= line and a matching rtpmap have been found.
        for (int i = 0; (i < lines.length)
            && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            Log.w(TAG, "No " + mediaDescription + " line, so can't prefer "
                + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap
            + ", prefer at " + lines[mLineIndex]);
        String[] origMLineParts = lines[mLineIndex].split(" ");
        StringBuilder newMLine = new StringBuilder();
        int origPartIndex = 0;
        // Format is: m=<media> <port> <proto> <fmt> ...
        newMLine.append(origMLineParts[origPartIndex]).append(" ");
        newMLine.append(origMLineParts[origPartIndex + 1]).append(" ");
        newMLine.append(origMLineParts[origPartIndex + 2]).append(" ");
        // The chosen payload goes first and is skipped in the rest of the list, so it is not
        // listed twice.
        newMLine.append(codecRtpMap);
        for (int i = origPartIndex + 3; i < origMLineParts.length; i++) {
            if (!origMLineParts[i].equals(codecRtpMap)) {
                newMLine.append(" ").append(origMLineParts[i]);
            }
        }
        lines[mLineIndex] = newMLine.toString();
        Log.d(TAG, "Change media description: " + lines[mLineIndex]);
        // Lines are rejoined with CRLF, so the output always ends with CRLF.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Affects only remote streams already in mStreams, which holds only streams that carried
     * video. Streams added later start unmuted.
     */
    public
    void muteAudioStream(boolean mute) {
        for (Map.Entry<String, MediaStream> entry : mStreams.entrySet()) {
            MediaStream stream = entry.getValue();
            for (AudioTrack t : stream.audioTracks) {
                t.setEnabled(!mute);
            }
        }
    }

    /**
     * Socket.IO event handler. Any work that reaches Callback is posted through mHandler.
     */
    private class JCIOCallback implements IOCallback {
        @Override
        public void onDisconnect() {
            Log.v(TAG, "onDisconnect");
        }

        @Override
        public void onConnect() {
            Log.v(TAG, "onConnect");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // onJoined fires as soon as the socket connects, before the server has
                    // answered the "join" emitted below.
                    mCallback.onJoined();
                }
            });

            try {
                // Double-brace initialization makes an anonymous JSONObject subclass; any
                // JSONException from put is caught below.
                JSONObject data = new JSONObject() {{
                    put("room", mRoom);
                    put("userid", mUserId);
                    put("type", mRoomType);
                    put("apiKey", mAPIKey);
                }};
                mSIO.emit("join", data);
            } catch (final Exception e) {
                Log.e(TAG, "onConnect error: " + e.toString());
            }
        }

        @Override
        public void onMessage(String s, IOAcknowledge ioAcknowledge) {
            Log.v(TAG, "onMessage: " + s);
        }

        @Override
        public void onMessage(JSONObject jsonObject, IOAcknowledge ioAcknowledge) {
            Log.v(TAG, "onMessage JSON: " + jsonObject.toString());
        }

        @Override
        public void on(String event, IOAcknowledge ioAcknowledge, Object... objects) {
            if (objects.length > 0)
                Log.v(TAG, "on " + event + ": " + objects[0].toString());
            else
                Log.v(TAG, "on " + event);
            // Each event carries its payload in objects[0]; "users" also carries our session id in
            // objects[1]. Other events are only logged.
            if (event.equals("joined")) {
                onJoined((JSONObject) objects[0]);
            } else if (event.equals("left")) {
                onLeft((JSONObject) objects[0]);
            } else if (event.equals("users")) {
                onUsers((JSONArray) objects[0], (String) objects[1]);
            } else if (event.equals("webrtc")) {
                onWebRTC((JSONObject) objects[0]);
            } else if (event.equals("room")) {
                onRoomInfo((JSONObject) objects[0]);
            } else if (event.equals("kicked")) {
                onKicked();
            } else if (event.equals("knocking")) {
                onKnocking((JSONObject) objects[0]);
            }
        }

        @Override
        public void onError(final SocketIOException socketIOException) {
            Log.e(TAG, "onError: " + socketIOException.toString());

            mHandler.post(new Runnable() {
                public void run() {
                    // Socket errors go to onSocketError on the main thread; nothing here
                    // reconnects.
                    mCallback.onSocketError(socketIOException);
                }
            });
        }
    }

    /**
     * One instance per peer. It carries the remote user id, so stream, candidate and data channel
     * events can be tied to that user.
     */
    private class PCObserver implements PeerConnection.Observer {

        private String mUserID;
        private SocketIO mSIO;
        private PeerConnection mPeer;
        private JCClient mClient;

        public PCObserver(String userid, SocketIO sio, JCClient client) {
            mUserID = userid;
            mSIO = sio;
            mClient = client;
        }

        @Override
        public
        void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.v(TAG, "onSignalingChange: " + signalingState.toString());
        }

        @Override
        public
        void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.v(TAG, "onIceConnectionChange:" + iceConnectionState.toString());
        }

        @Override
        public
        void onIceConnectionReceivingChange(boolean b) {
            Log.v(TAG, "onIceConnectionReceivingChange:" + b);
        }

        @Override
        public
        void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.v(TAG, "onIceGatheringChange: " + iceGatheringState.toString());
        }

        @Override
        public
        void onIceCandidate(IceCandidate iceCandidate) {
            // Each local candidate is sent at once over signaling, addressed to this peer's user
            // and tagged with the current room.
            Log.v(TAG, "onIceCandidate: " + iceCandidate.toString());
            try {

                JSONObject candidate = new JSONObject();
                candidate.put("sdpMid", iceCandidate.sdpMid);
                candidate.put("candidate", iceCandidate.sdp);
                candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                JSONObject msg = new JSONObject();
                msg.put("to", mUserID);
                msg.put("room", mRoom);
                msg.put("candidate", candidate);

                mSIO.emit("webrtc", msg);
            } catch (Exception e) {
                Log.e(TAG, "onIceCandiate error: " + e.toString());
            }
        }

        public void onError() {
            Log.e(TAG, "onError PeerConnection");
        }

        @Override
        public
        void onAddStream(final MediaStream mediaStream) {
            Log.v(TAG, "onAddStream " + mediaStream.label());
            // Streams without video are neither shown nor stored.
            if (mediaStream.videoTracks.size() != 0) {

                boolean createVideo = getSettingBool(SETTING_CREATE_VIDEO, true);
                if (createVideo) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                VideoTrack track = mediaStream.videoTracks.get(0);
                                JCVideoView videoView = new JCVideoView(mContext, mUserID, mediaStream.label(), mCallback);
                                mCallback.onVideoAdded(mUserID, mediaStream.label(), videoView);
                                videoView.renderTrack(track);
                            } catch (Exception e) {
                                Log.e(TAG, "createGui: " + e.toString());
                            }
                        }
                    });
                }
                // Keyed by user, so a second video stream from the same user replaces the stored
                // one.
                mStreams.put(mUserID, mediaStream);
            }
        }

        @Override
        public void onRemoveStream(final MediaStream mediaStream) {
            Log.v(TAG, "onRemoveStream " + mediaStream.label());
            // Video tracks are disposed here on the observer thread before the view removal is
            // posted.
            for (VideoTrack videoTrack : mediaStream.videoTracks) {
                videoTrack.dispose();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onVideoRemoved(mUserID, mediaStream.label());
                    mStreams.remove(mUserID);
                }
            });
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.v(TAG, "onDataChannel");
            // On the answering side, the offerer's channel arrives here and is stored under the
            // remote user's id, just as the offerer stores its own channel.
            dataChannel.registerObserver(new DCObserver(mUserID, dataChannel));
            mDCS.put(mUserID, dataChannel);
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.v(TAG, "onRenegotiationNeeded");
        }
    }

    /**
     * One instance per data channel, whether the channel was created in onJoined or received in
     * onDataChannel.
     */
    private class DCObserver implements DataChannel.Observer {

        private DataChannel mDC;
        private String mUserid;

        public DCObserver(String userid, DataChannel dc) {
            mUserid = userid;
            mDC = dc;
        }

        @Override
        public void onBufferedAmountChange(long l) {
            Log.v(TAG, "onBufferedAmountChange: " + l);
        }

        @Override
        public void onStateChange() {
            // On open, our name, broadcast state and avatar go out through the broadcast helpers,
            // so every peer's channel receives them again, not only this one.
            if (mDC.state() == DataChannel.State.OPEN) {
                updateName(mUserName);
                sendBroadcastState();
                if (mUserAvatarEncoded != null) {
                    updateAvatar(mUserAvatarEncoded);
                }
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            try {

                // Copies the buffer's bytes, then decodes them as UTF-8 JSON and dispatches to
                // onDCMessage.
                byte[] rawData = new byte[buffer.data.capacity()];
                buffer.data.get(rawData);
                String bufferString = new String(rawData, "UTF-8");
                Log.v(TAG, "dc msg: " + bufferString);
                JSONObject msg = new JSONObject(bufferString);
                onDCMessage(mUserid, msg);

            } catch (JSONException e) {
                Log.e(TAG, "JSON parse exception");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UTF8 encoding exception");
            }
        }
    }

    /**
     * Drives one offer/answer exchange. onJoined creates it as initiator, and onWebRTC creates it
     * for a remote description. It is reused for createAnswer and setLocalDescription, so the same
     * callbacks see every step.
     */
    private class SDPObserver implements SdpObserver {

        private String mUserID;
        private SocketIO mSIO;
        private PeerConnection mPeer;
        private static final String TAG = "SDPObserver";
        private MediaConstraints mMediaContraints;
        private JCClient mClient;
        private Boolean mInitiator;

        public SDPObserver(String userid, PeerConnection peer, SocketIO sio, MediaConstraints mediaContraints, JCClient client, Boolean initiator) {
            mUserID = userid;
            mPeer = peer;
            mSIO = sio;
            mMediaContraints = mediaContraints;
            mClient = client;
            mInitiator = initiator;
        }

        @Override
        public
        void onCreateSuccess(SessionDescription origSdp) {
            Log.v(TAG, "onCreateSuccess");
            String sdpStr = origSdp.description;
            // When either cap is set, every existing b=AS line is removed first, and a new line is
            // inserted after the matching a=mid line. For example, an audio cap of 32 turns
            // "a=mid:audio\r\n" into "a=mid:audio\r\nb=AS:32\r\n". An SDP whose mid is not
            // literally "audio" or "video" gets no cap.
            if (mClient.getAudioBandwidth() > 0 || mClient.getVideoBandwidth() > 0) {
                String regex = "b=AS([^\\r\\n]+\\r\\n)";
                Pattern bwPattern = Pattern.compile(regex);
                sdpStr = bwPattern.matcher(sdpStr).replaceAll("");
            }
            if (mClient.getAudioBandwidth() > 0) {
                sdpStr = sdpStr.replaceAll("a=mid:audio\r\n", "a=mid:audio\r\nb=AS:" + mClient.getAudioBandwidth() + "\r\n");
            }
            if (mClient.getVideoBandwidth() > 0) {
                sdpStr = sdpStr.replaceAll("a=mid:video\r\n", "a=mid:video\r\nb=AS:" + mClient.getVideoBandwidth() + "\r\n");
            }

            sdpStr = preferCodec(sdpStr, "H264", false);

            // The description is emitted to the peer before it is set locally, on the socket
            // captured when this observer was made.
            final SessionDescription sdp = new SessionDescription(origSdp.type, sdpStr);
            try {
                JSONObject data = new JSONObject() {{
                    put("to", mUserID);
                    put("sdp", new JSONObject() {{
                        // Type names are lowercased, so OFFER becomes "offer", the form onWebRTC
                        // reads.
                        put("type", sdp.type.toString().toLowerCase());
                        put("sdp", sdp.description);
                    }});
                }};

                mSIO.emit("webrtc", data);
            } catch (Exception e) {
                Log.e(TAG, "onCreateSuccess: " + e.toString());
            }

            SDPObserver observer = this;
            // setLocalDescription is posted to the main looper rather than called from within this
            // WebRTC callback.
            Handler mainHandler = new Handler(mContext.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "setLocalDescription");
                    mPeer.setLocalDescription(observer, sdp);
                }
            });
        }

        @Override
        public
        void onSetSuccess() {
            SDPObserver observer = this;
            Handler mainHandler = new Handler(mContext.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "onSetSuccess");
                    // An initiator observer drains queued candidates only in HAVE_LOCAL_PRANSWER.
                    // A receiver observer in HAVE_REMOTE_OFFER creates the answer, using itself as
                    // observer. In any other state, such as after its answer is set locally or
                    // after a remote answer, it drains the queue.
                    if(mInitiator) {
                        if (mPeer.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_PRANSWER) {
                            // result
                            Log.d(TAG, "Local SDP set succesfully");
                            mClient.drainRemoteCandidates(mUserID, mPeer);
                        } else {
                            Log.d(TAG, "Remote SDP set succesfully");
                        }
                    }
                    else {
                        //receiver
                        if (mPeer.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                            // create answer
                            Log.d(TAG, "Remote SDP set succesfully");
                            mPeer.createAnswer(observer, mMediaContraints);
                        } else {
                            // answer after creating it
                            Log.d(TAG, "Local SDP set succesfully");
                            mClient.drainRemoteCandidates(mUserID, mPeer);
                        }
                    }
                }
            });
        }

        @Override
        public
        void onCreateFailure(String s) {
            // Failures are only logged; no callback reaches the app and the exchange goes no
            // further.
            Log.v(TAG, "onCreateFailure: " + s);
        }

        @Override
        public
        void onSetFailure(String s) {
            Log.v(TAG, "onSetFailure: " + s);
        }

        // Mangle SDP to prefer ISAC/16000 over any other audio codec.
        private
        String preferISAC(String sdpDescription) {
            // For example, "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 104" with "a=rtpmap:103
            // ISAC/16000" becomes "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 104".
            String lines[] = sdpDescription.split("\r\n");
            int mLineIndex = -1;
            String isac16kRtpMap = null;
            Pattern isac16kPattern = Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");
            for (int i = 0; (i < lines.length)
                && (mLineIndex == -1 || isac16kRtpMap == null); i++) {
                if (lines[i].startsWith("m=audio ")) {
                    mLineIndex = i;
                    continue;
                }
                Matcher isac16kMatcher = isac16kPattern.matcher(lines[i]);
                if (isac16kMatcher.matches()) {
                    isac16kRtpMap = isac16kMatcher.group(1);
                }
            }
            if (mLineIndex == -1) {
                Log.d(TAG, "No m=audio line, so can't prefer iSAC");
                return sdpDescription;
            }
            if (isac16kRtpMap == null) {
                Log.d(TAG, "No ISAC/16000 line, so can't prefer iSAC");
                return sdpDescription;
            }
            String[] origMLineParts = lines[mLineIndex].split(" ");
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origMLineParts[origPartIndex]).append(" ");
            newMLine.append(origMLineParts[origPartIndex + 1]).append(" ");
            newMLine.append(origMLineParts[origPartIndex + 2]).append(" ");
            newMLine.append(isac16kRtpMap);
            for (int i = origPartIndex + 3; i < origMLineParts.length; i++) {
                if (!origMLineParts[i].equals(isac16kRtpMap)) {
                    newMLine.append(" ").append(origMLineParts[i]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            StringBuilder newSdpDescription = new StringBuilder();
            for (String line : lines) {
                newSdpDescription.append(line).append("\r\n");
            }
            return newSdpDescription.toString();
        }
    }
}
