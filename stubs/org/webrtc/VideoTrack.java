// Stand-in for WebRTC's VideoTrack: hands its source's frames to its renderers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    private final List<VideoRenderer> renderers = new ArrayList<>(); // signaling thread only

    /**
     * Built from an id and its source in this stub, whereas WebRTC's VideoTrack wraps a native
     * track handle.
     */
    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        PeerConnectionFactory.post(() -> source.tracks.add(this));
    }

    public void addRenderer(VideoRenderer renderer) {
        PeerConnectionFactory.post(() -> {
            renderers.add(renderer);
            if (source.latest != null) {
                renderer.callbacks.renderFrame(source.latest.share());
            }
        });
    }

    public void removeRenderer(VideoRenderer renderer) {
        PeerConnectionFactory.post(() -> renderers.remove(renderer));
    }

    @Override
    public void dispose() {
        PeerConnectionFactory.post(() -> {
            source.tracks.remove(this);
            renderers.clear();
        });
    }

    void render(VideoRenderer.I420Frame frame) {
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(frame.share());
        }
    }
}
