// Stand-in for WebRTC's DataChannel: messages go to the linked channel of the other PeerConnection.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State {CONNECTING, OPEN, CLOSING, CLOSED}

    final String label;
    DataChannel peer; // signaling thread only
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;

    DataChannel(String label) {
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    /**
     * The bytes are copied and handed over later on the signaling thread with nothing buffered, so
     * onBufferedAmountChange is never called, unlike WebRTC, which reports the buffered amount as
     * it changes.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        boolean binary = buffer.binary;
        PeerConnectionFactory.post(() -> {
            DataChannel to = peer;
            if (to != null && to.state == State.OPEN && to.observer != null) {
                to.observer.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
            }
        });
        return true;
    }

    public void close() {
        PeerConnectionFactory.post(this::closePair);
    }

    void setState(State newState) {
        state = newState;
        Observer target = observer;
        if (target != null) {
            target.onStateChange();
        }
    }

    // Closes this channel and the linked one (signaling thread).
    void closePair() {
        // The state goes straight to CLOSED with no CLOSING step, unlike WebRTC, where a closing
        // channel passes through CLOSING first.
        DataChannel other = peer;
        peer = null;
        if (state != State.CLOSED) {
            setState(State.CLOSED);
        }
        if (other != null) {
            other.peer = null;
            if (other.state != State.CLOSED) {
                other.setState(State.CLOSED);
            }
        }
    }
}
