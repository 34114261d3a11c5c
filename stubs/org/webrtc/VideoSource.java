// Stand-in for WebRTC's VideoSource: keeps the capturer's latest frame and passes frames to its tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoSource {
    final List<VideoTrack> tracks = new ArrayList<>(); // signaling thread only
    VideoRenderer.I420Frame latest; // signaling thread only
    private volatile boolean stopped;

    VideoSource() {
    }

    public void stop() {
        stopped = true;
    }

    void deliver(VideoRenderer.I420Frame frame) {
        if (stopped) {
            return;
        }
        PeerConnectionFactory.post(() -> {
            latest = frame;
            for (VideoTrack track : tracks) {
                track.render(frame);
            }
        });
    }
}
