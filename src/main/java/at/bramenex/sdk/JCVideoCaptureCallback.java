package at.bramenex.sdk;

/**
 * Receives captured frames, as YUV bytes or a texture, plus the start result.
 */
public interface JCVideoCaptureCallback {
    void provideFrame(byte[] yuv_frame, int width, int height, int rotation);
    void provideFrame(byte[] texture_frame, int width, int height, int rotation, long nTimeStamp0, int textureFromRecorder);
    void capturerStarted(boolean success);
}
