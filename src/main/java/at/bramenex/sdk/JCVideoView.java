/*
 * Passes frames from a WebRTC video track to a JCVideoRenderer bound to this GL surface view.
 * renderTrack adds a VideoRenderer wrapping this view to the track. The track then calls
 * renderFrame and setMirror here, and each call is forwarded unchanged to the renderer made in the
 * constructor. The user and video ids are only stored and returned.
 */
package at.bramenex.sdk;

import android.content.Context;
import android.opengl.GLSurfaceView;

import at.bramenex.utils.JCVideoRenderer;

import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class JCVideoView extends GLSurfaceView implements VideoRenderer.Callbacks {
    private static String TAG = "JCVideoView";

    private JCVideoRenderer mGLRenderer;
    private VideoRenderer mRenderer;

    private JCClient.Callback mCallback;

    private String mUserId;
    private String mVideoId;

    public JCVideoView(Context context, String userid, String videoid, JCClient.Callback callback) {
        super(context);

        mUserId = userid;
        mVideoId = videoid;
        mCallback = callback;

        mRenderer = new VideoRenderer(this);
        // This view and the client callback are handed to the GL renderer, which draws every frame
        // forwarded by renderFrame.
        mGLRenderer = new JCVideoRenderer(this, context, mCallback);
    }

    public void renderTrack(VideoTrack decoderVideoTrack) {
        decoderVideoTrack.addRenderer(mRenderer);
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame i420Frame) {
        mGLRenderer.renderFrame(i420Frame);
    }

    @Override
    public boolean canApplyRotation() {
        return true;
    }

    @Override
    public void setMirror(boolean mirror) {
        mGLRenderer.setMirror(mirror);
    }

    public String id() {
        return mVideoId;
    }

    public String userId() {
        return mUserId;
    }
}
