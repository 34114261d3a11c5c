package at.bramenex.sdk;

/**
 * Receives captured frames, as I420 bytes or as bytes in a given FOURCC format, plus the start
 * result.
 */
public interface JCVideoCaptureCallback {
    void provideFrame(byte[] yuv_frame, int width, int height, int rotation);
    void provideFrame(byte[] frame, int width, int height, int rotation, long timeStamp, int fourcc);
    void capturerStarted(boolean success);
}
