// Stand-in for the camera capturer of the app's WebRTC build: blank frames of the capture size, frames handed in
// through provideFrame, or the frames of a JCVideoCaptureInterface class named by captureClassName.
package org.webrtc;

import android.content.Context;

import at.bramenex.sdk.JCVideoCaptureCallback;
import at.bramenex.sdk.JCVideoCaptureInterface;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoCapturerAndroid extends VideoCapturer implements JCVideoCaptureCallback {
    public static String captureClassName;

    private static final int FOURCC_ABGR = fourcc("ABGR");
    private static final int FOURCC_ARGB = fourcc("ARGB");
    private static final int FOURCC_NV21 = fourcc("NV21");
    private static final int FOURCC_YV12 = fourcc("YV12");

    private volatile VideoSource source;
    private JCVideoCaptureInterface capture;
    private boolean hd;
    private boolean capturing;

    /**
     * The device name is ignored: frames come from the class named by captureClassName, or are
     * black, where the WebRTC capturer opens the camera with that name.
     */
    VideoCapturerAndroid(String deviceName) {
    }

    private static int fourcc(String s) {
        return s.charAt(0) | (s.charAt(1) << 8) | (s.charAt(2) << 16) | (s.charAt(3) << 24);
    }

    @Override
    synchronized void start(VideoSource source) {
        this.source = source;
        capturing = true;
        if (captureClassName != null) {
            try {
                capture = (JCVideoCaptureInterface) Class.forName(captureClassName).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        if (capture != null) {
            capture.startCapture(hd ? 1280 : 640, hd ? 720 : 480, 30, (Context) PeerConnectionFactory.context, this);
        } else {
            blank();
        }
    }

    public synchronized boolean enableHD(boolean enable) {
        if (capture != null) {
            if (capture.enableHD(enable)) {
                hd = enable;
            }
        } else {
            hd = enable;
            blank();
        }
        return hd;
    }

    /**
     * Without a capture class, choosing or switching the camera only sends another black frame.
     */
    public synchronized void selectCamera(int which) {
        if (capture != null) {
            capture.selectCamera(which);
        } else {
            blank();
        }
    }

    public synchronized void switchCamera() {
        if (capture != null) {
            capture.switchCamera();
        } else {
            blank();
        }
    }

    public synchronized void stopCapture() {
        capturing = false;
        if (capture != null) {
            capture.stopCapture();
        }
    }

    public synchronized void resumeCapture() {
        capturing = true;
        if (capture != null) {
            capture.resumeCapture();
        } else {
            blank();
        }
    }

    public synchronized void dispose() {
        capturing = false;
        capture = null;
        source = null;
    }

    // A black frame of the capture size, while capturing.
    private void blank() {
        if (!capturing) {
            return;
        }
        int w = hd ? 1280 : 640, h = hd ? 720 : 480, cw = (w + 1) / 2, ch = (h + 1) / 2;
        byte[] y = new byte[w * h], u = new byte[cw * ch], v = new byte[cw * ch];
        Arrays.fill(y, (byte) 16);
        Arrays.fill(u, (byte) 128);
        Arrays.fill(v, (byte) 128);
        deliver(w, h, 0, y, u, v);
    }

    private void deliver(int w, int h, int rotation, byte[] y, byte[] u, byte[] v) {
        VideoSource target = source;
        if (target != null) {
            int cw = (w + 1) / 2;
            target.deliver(new VideoRenderer.I420Frame(w, h, rotation, new int[]{w, cw, cw},
                new ByteBuffer[]{ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v)}));
        }
    }

    @Override
    public void provideFrame(byte[] i420, int width, int height, int rotation) {
        int ySize = width * height, cSize = ((width + 1) / 2) * ((height + 1) / 2);
        deliver(width, height, rotation, Arrays.copyOfRange(i420, 0, ySize),
            Arrays.copyOfRange(i420, ySize, ySize + cSize), Arrays.copyOfRange(i420, ySize + cSize, ySize + 2 * cSize));
    }

    @Override
    public void provideFrame(byte[] frame, int width, int height, int rotation, long timeStamp, int fourcc) {
        int cw = (width + 1) / 2, ySize = width * height, cSize = cw * ((height + 1) / 2);
        byte[] y = new byte[ySize], u = new byte[cSize], v = new byte[cSize];
        if (fourcc == FOURCC_ABGR || fourcc == FOURCC_ARGB) {
            // ABGR is R,G,B,A in memory, ARGB is B,G,R,A (little-endian words).
            int ro = fourcc == FOURCC_ABGR ? 0 : 2, bo = 2 - ro;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int p = (j * width + i) * 4;
                    int r = frame[p + ro] & 255, g = frame[p + 1] & 255, b = frame[p + bo] & 255;
                    y[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if ((i & 1) == 0 && (j & 1) == 0) {
                        int c = (j / 2) * cw + i / 2;
                        u[c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        v[c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
        } else if (fourcc == FOURCC_NV21 || fourcc == FOURCC_YV12) {
            System.arraycopy(frame, 0, y, 0, ySize);
            for (int c = 0; c < cSize; c++) {
                if (fourcc == FOURCC_NV21) {
                    v[c] = frame[ySize + 2 * c];
                    u[c] = frame[ySize + 2 * c + 1];
                } else {
                    v[c] = frame[ySize + c];
                    u[c] = frame[ySize + cSize + c];
                }
            }
        } else {
            return;
        }
        deliver(width, height, rotation, y, u, v);
    }

    @Override
    public void capturerStarted(boolean success) {
        // Nothing waits on the start result here.
    }
}
