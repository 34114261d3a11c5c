// Stand-in for WebRTC's PeerConnection: two instances in one JVM are linked through the ids their SDPs carry.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    private static final Map<Long, PeerConnection> registry = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final Pattern ORIGIN = Pattern.compile("(?m)^o=\\S+ (\\d+) ");

    private final long id = nextId.incrementAndGet();
    private final Observer observer;
    private volatile SignalingState state = SignalingState.STABLE;
    private volatile SessionDescription local, remote;
    // The fields below are touched on the signaling thread only.
    private IceGatheringState gathering = IceGatheringState.NEW;
    private PeerConnection link;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<MediaStream> remoteStreams = new ArrayList<>();
    private final List<DataChannel> created = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();

    PeerConnection(Observer observer) {
        this.observer = observer;
        registry.put(id, this);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dc = new DataChannel(label);
        PeerConnectionFactory.post(() -> {
            created.add(dc);
            channels.add(dc);
            if (link != null) {
                connect(dc, link);
            }
        });
        return dc;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        PeerConnectionFactory.post(() -> set(sdpObserver, sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        PeerConnectionFactory.post(() -> set(sdpObserver, sdp, false));
    }

    /**
     * No candidate is used, since linking goes through the SDP ids alone; the result only tells
     * whether a remote description is set and the connection is open, where WebRTC adds the
     * candidate to ICE.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remote != null && state != SignalingState.CLOSED;
    }

    public boolean addStream(MediaStream stream) {
        PeerConnectionFactory.post(() -> {
            localStreams.add(stream);
            observer.onRenegotiationNeeded();
        });
        return true;
    }

    public SignalingState signalingState() {
        return state;
    }

    /**
     * The other side is told at once, on the same thread, that its ICE connection is DISCONNECTED
     * and its remote streams are removed, where WebRTC peers only notice a closed peer when ICE
     * times out.
     */
    public void close() {
        PeerConnectionFactory.post(() -> {
            if (state == SignalingState.CLOSED) {
                return;
            }
            state = SignalingState.CLOSED;
            registry.remove(id);
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            for (DataChannel dc : channels) {
                dc.closePair();
            }
            disposeRemoteStreams();
            PeerConnection other = link;
            link = null;
            if (other != null) {
                other.link = null;
                other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
                for (MediaStream stream : other.remoteStreams) {
                    other.observer.onRemoveStream(stream);
                }
                other.disposeRemoteStreams();
            }
        });
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        PeerConnectionFactory.post(() -> {
            if (state == SignalingState.CLOSED || (type == SessionDescription.Type.ANSWER
                && state != SignalingState.HAVE_REMOTE_OFFER && state != SignalingState.HAVE_LOCAL_PRANSWER)) {
                sdpObserver.onCreateFailure("Create " + type + " called in wrong state: " + state);
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(type, sdp()));
            }
        });
    }

    /**
     * The same fixed text is offered whatever streams or channels were added or constraints given;
     * the origin session id is this instance's registry key, which tryLink reads back to find the
     * peer in this JVM, where WebRTC writes a random session id.
     */
    private String sdp() {
        return "v=0\r\n"
            + "o=- " + id + " 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "a=group:BUNDLE audio video\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=mid:audio\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 100\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=mid:video\r\n"
            + "a=rtpmap:96 VP8/90000\r\n"
            + "a=rtpmap:100 H264/90000\r\n";
    }

    private static long idOf(SessionDescription sdp) {
        Matcher m = ORIGIN.matcher(sdp.description);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    private void set(SdpObserver sdpObserver, SessionDescription sdp, boolean isLocal) {
        SignalingState next = next(sdp.type, isLocal);
        if (next == null) {
            sdpObserver.onSetFailure("Set " + (isLocal ? "local " : "remote ") + sdp.type + " called in wrong state: " + state);
            return;
        }
        if (isLocal) {
            local = sdp;
        } else {
            remote = sdp;
        }
        if (next != state) {
            state = next;
            observer.onSignalingChange(next);
        }
        sdpObserver.onSetSuccess();
        if (isLocal && gathering == IceGatheringState.NEW) {
            gathering = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(gathering);
            // A single loopback host candidate is made up at once, where WebRTC gathers real
            // candidates from its network interfaces.
            observer.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (10000 + id % 50000) + " typ host generation 0"));
            gathering = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(gathering);
        }
        tryLink();
    }

    private SignalingState next(SessionDescription.Type type, boolean isLocal) {
        SignalingState offered = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        if (type == SessionDescription.Type.OFFER) {
            return state == SignalingState.STABLE || state == offered ? offered : null;
        }
        SignalingState answerable = isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState pranswered = isLocal ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        if (state != answerable && state != pranswered) {
            return null;
        }
        return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : pranswered;
    }

    private boolean negotiated() {
        return state == SignalingState.STABLE && local != null && remote != null;
    }

    private void tryLink() {
        PeerConnection other = remote == null ? null : registry.get(idOf(remote));
        // Once linked, a later offer/answer round returns here, so streams added after the first
        // negotiation are never mirrored to the other side, unlike WebRTC renegotiation.
        if (link != null || other == null || other == this || other.link != null
            || !negotiated() || !other.negotiated() || idOf(other.remote) != id) {
            return;
        }
        link = other;
        other.link = this;
        for (PeerConnection pc : new PeerConnection[]{this, other}) {
            pc.observer.onIceConnectionChange(IceConnectionState.CHECKING);
            pc.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
        PeerConnection offerer = local.type == SessionDescription.Type.OFFER ? this : other;
        PeerConnection answerer = offerer.link;
        offerer.mirror(answerer);
        answerer.mirror(offerer);
        for (DataChannel dc : offerer.created) {
            connect(dc, answerer);
        }
        for (DataChannel dc : answerer.created) {
            connect(dc, offerer);
        }
    }

    // Gives this side's observer a stream mirroring each local stream of the other side.
    private void mirror(PeerConnection from) {
        for (MediaStream stream : from.localStreams) {
            MediaStream copy = new MediaStream(stream.label());
            for (AudioTrack track : stream.audioTracks) {
                copy.addTrack(new AudioTrack(track.id(), track.source));
            }
            for (VideoTrack track : stream.videoTracks) {
                copy.addTrack(new VideoTrack(track.id(), track.source));
            }
            remoteStreams.add(copy);
            observer.onAddStream(copy);
        }
    }

    private static void connect(DataChannel dc, PeerConnection other) {
        DataChannel end = new DataChannel(dc.label);
        dc.peer = end;
        end.peer = dc;
        other.channels.add(end);
        other.observer.onDataChannel(end);
        dc.setState(DataChannel.State.OPEN);
        end.setState(DataChannel.State.OPEN);
    }

    private void disposeRemoteStreams() {
        for (MediaStream stream : remoteStreams) {
            for (VideoTrack track : stream.videoTracks) {
                track.dispose();
            }
        }
        remoteStreams.clear();
    }
}
