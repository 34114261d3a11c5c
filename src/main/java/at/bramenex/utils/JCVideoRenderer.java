/*
 * Receives I420 frames on a producer thread through renderFrame(), keeps only the newest in
 * mPendingFrame under the object lock and asks the GLSurfaceView to redraw. On the GL thread,
 * onDrawFrame takes that frame, uploads its Y, U and V planes into three luminance textures and
 * draws a full-viewport quad whose matrix applies rotation and optional mirroring, while the
 * fragment shader converts to RGB. onSurfaceCreated builds the program, vertex arrays and textures
 * every draw uses. Size changes are reported to the callback on the main thread.
 */
package at.bramenex.utils;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import at.bramenex.sdk.JCClient;
import at.bramenex.sdk.JCVideoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc.VideoRenderer;

/**
 * Draws the I420 frames of a JCVideoView with OpenGL ES 2.0: one luminance
 * texture per plane, converted to RGB in the fragment shader on a full-screen quad.
 */
public class JCVideoRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "JCVideoRenderer";

    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMatrix * aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * Chroma is centered by subtracting 0.5, so a pixel with u and v at 0.5 comes out grey at its
     * y value.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTex;\n" +
            "uniform sampler2D uTex;\n" +
            "uniform sampler2D vTex;\n" +
            "void main() {\n" +
            "    float y = texture2D(yTex, vTexCoord).r;\n" +
            "    float u = texture2D(uTex, vTexCoord).r - 0.5;\n" +
            "    float v = texture2D(vTex, vTexCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1.0);\n" +
            "}\n";

    // x, y, s, t per corner, drawn as a triangle strip; the first row of a plane is the top.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
    };

    private final JCVideoView mView;
    private final JCClient.Callback mCallback;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final FloatBuffer mQuad;

    /**
     * Set by renderFrame and taken by onDrawFrame under the object lock; a newer frame replaces
     * one not yet drawn, so frames can be skipped.
     */
    private VideoRenderer.I420Frame mPendingFrame;
    /**
     * Read on the GL thread without the lock.
     */
    private volatile boolean mMirror = false;
    /**
     * Last reported rotated size; starting at -1 makes the first frame always reported.
     */
    private int mLastWidth = -1;
    private int mLastHeight = -1;

    // GL thread only
    private int mProgram;
    private int mMatrixLocation;
    private final int[] mTextures = new int[3];
    private int mRotation = 0;
    private boolean mHasFrame = false;
    private ByteBuffer mPackBuffer;

    public JCVideoRenderer(JCVideoView view, Context context, JCClient.Callback callback) {
        mView = view;
        mCallback = callback;
        // Direct buffer in native order, as client-side vertex arrays need: 16 floats of 4 bytes.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);

        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        // setRenderMode is valid only after setRenderer; frames draw only after requestRender().
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void renderFrame(VideoRenderer.I420Frame frame) {
        final int width = frame.rotatedWidth();
        final int height = frame.rotatedHeight();
        synchronized (this) {
            mPendingFrame = frame;
            // Compared after rotation, so a 640x480 frame turned 90 degrees reports 480x640.
            if (width != mLastWidth || height != mLastHeight) {
                mLastWidth = width;
                mLastHeight = height;
                // Posted to the main looper so the callback runs on the UI thread.
                mMainHandler.post(new Runnable() {
                    public void run() {
                        mCallback.onSetVideoSize(mView.userId(), mView.id(), width, height);
                    }
                });
            }
        }
        mView.requestRender();
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
        mView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        // Link failure is only logged and setup continues.
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(mProgram));
        }
        GLES20.glUseProgram(mProgram);

        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        // glVertexAttribPointer starts at the buffer's current position, so it is moved before
        // each call; the 16-byte stride is one corner, positions read floats 0-1 and texture
        // coordinates floats 2-3.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        mMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uMatrix");

        String[] samplers = {"yTex", "uTex", "vTex"};
        GLES20.glGenTextures(3, mTextures, 0);
        // Texture unit i holds plane i and sampler i reads unit i, matching uploadPlane: 0 for Y,
        // 1 for U, 2 for V.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamping with non-mipmap filtering lets non-power-of-two plane sizes work in GLES
            // 2.0.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, samplers[i]), i);
        }
        // Rows have no padding, so an odd width such as a 321-byte chroma row uploads correctly.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // A new surface brings a new GL context, so nothing is drawn until a fresh frame is
        // uploaded.
        mHasFrame = false;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        VideoRenderer.I420Frame frame;
        synchronized (this) {
            frame = mPendingFrame;
            mPendingFrame = null;
        }
        if (frame != null) {
            // Chroma planes are half size rounded up: a 641x481 frame has 321x241 U and V planes.
            int chromaWidth = (frame.width + 1) / 2;
            int chromaHeight = (frame.height + 1) / 2;
            uploadPlane(0, frame.yuvPlanes[0], frame.yuvStrides[0], frame.width, frame.height);
            uploadPlane(1, frame.yuvPlanes[1], frame.yuvStrides[1], chromaWidth, chromaHeight);
            uploadPlane(2, frame.yuvPlanes[2], frame.yuvStrides[2], chromaWidth, chromaHeight);
            // Rotation and mHasFrame persist, so a redraw from setMirror alone reuses the uploaded
            // textures.
            mRotation = frame.rotationDegree;
            mHasFrame = true;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!mHasFrame) {
            return;
        }
        // Turn clockwise by the frame's rotation, then flip x when mirrored.
        double angle = Math.toRadians(mRotation);
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float sx = mMirror ? -1f : 1f;
        // Column-major, as read with transpose false: x' = sx(c·x + s·y), y' = c·y - s·x. At 90
        // degrees without mirror, the top-left corner (-1, 1) lands top-right at (1, 1).
        float[] matrix = {
                sx * c, -s, 0f, 0f,
                sx * s, c, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        };
        GLES20.glUniformMatrix4fv(mMatrixLocation, 1, false, matrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void uploadPlane(int index, ByteBuffer plane, int stride, int width, int height) {
        ByteBuffer pixels = plane.duplicate();
        pixels.position(0);
        // The duplicate shares bytes with the frame but has its own position and limit.
        if (stride != width) {
            // GLES 2.0 has no row length: pack the rows first.
            if (mPackBuffer == null || mPackBuffer.capacity() < width * height) {
                mPackBuffer = ByteBuffer.allocateDirect(width * height);
            }
            mPackBuffer.clear();
            for (int row = 0; row < height; row++) {
                // Row r spans bytes r*stride to r*stride+width, skipping the padding; the limit is
                // set first so the new position never exceeds the old limit.
                pixels.limit(row * stride + width).position(row * stride);
                mPackBuffer.put(pixels);
            }
            // flip sets the limit to the bytes written and rewinds, so exactly width*height bytes
            // are read.
            mPackBuffer.flip();
            pixels = mPackBuffer;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    /**
     * Returns the handle even when compilation fails; the error only goes to the log.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
