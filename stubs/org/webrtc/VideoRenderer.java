// Stand-in for WebRTC's VideoRenderer: wraps the callbacks that receive I420 frames.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {

    public interface Callbacks {
        void renderFrame(I420Frame frame);
        boolean canApplyRotation();
        void setMirror(boolean mirror);
    }

    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;

        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }

        public int rotatedWidth() {
            return rotationDegree % 180 == 0 ? width : height;
        }

        public int rotatedHeight() {
            return rotationDegree % 180 == 0 ? height : width;
        }

        // The same pixels with buffer positions of its own, one per renderer.
        I420Frame share() {
            ByteBuffer[] planes = new ByteBuffer[yuvPlanes.length];
            for (int i = 0; i < planes.length; i++) {
                planes[i] = yuvPlanes[i].duplicate();
            }
            return new I420Frame(width, height, rotationDegree, yuvStrides.clone(), planes);
        }
    }

    final Callbacks callbacks;

    /**
     * Only keeps the callbacks in this stub; WebRTC's constructor wraps them in a native renderer
     * instead.
     */
    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
