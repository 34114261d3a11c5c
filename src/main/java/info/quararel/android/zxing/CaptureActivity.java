/*
 * Scans a QR code from the camera preview and returns its text as the SCAN_RESULT extra with
 * RESULT_OK. The camera opens once the activity is resumed and the preview surface exists, then
 * hands one preview frame at a time to a background decode thread. A failed decode makes the main
 * thread re-arm the one-shot preview callback, so frames are decoded one after another rather than
 * queued. onPause releases the camera, stops the decode thread and drops pending results; onResume
 * starts a fresh thread.
 */
package info.quararel.android.zxing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;
    private boolean hasSurface;
    private int previewWidth;
    private int previewHeight;
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    // UI side: results from the decode thread.
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == R.id.decode_succeeded) {
                Intent intent = new Intent();
                intent.putExtra("SCAN_RESULT", ((Result) msg.obj).getText());
                setResult(RESULT_OK, intent);
                // finish() hands the intent back to the activity that started this one for a
                // result.
                finish();
            } else if (msg.what == R.id.decode_failed) {
                // camera is null after onPause, so a late failure does not ask a released camera
                // for frames.
                if (camera != null) {
                    camera.setOneShotPreviewCallback(CaptureActivity.this);
                }
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);

        String prompt = getIntent().getStringExtra(CaptureActivityIntents.EXTRA_PROMPT_MESSAGE);
        TextView statusView = (TextView) findViewById(R.id.status_view);
        if (prompt != null) {
            statusView.setText(prompt);
        } else {
            statusView.setText(R.string.msg_default_status);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread on each resume, since onPause quits the previous one's looper.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), new DecodeCallback());

        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        // When the surface outlived a pause the camera opens at once; otherwise surfaceCreated
        // opens it.
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // The quit message queues behind any pending decode; join then waits at most 500 ms.
        Message.obtain(decodeHandler, R.id.quit).sendToTarget();
        try {
            decodeThread.join(500);
        } catch (InterruptedException e) {
        }
        decodeThread = null;
        decodeHandler = null;
        // Results posted before the thread stopped are dropped, so none finishes or re-arms after
        // pause.
        handler.removeMessages(R.id.decode_succeeded);
        handler.removeMessages(R.id.decode_failed);
        // Removes the callback added in onResume, so surfaceCreated cannot open the camera while
        // paused.
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    private void initCamera(SurfaceHolder holder) {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera.
            if (camera == null) {
                throw new IOException("no camera");
            }
            // Read once and sent with every frame so the decoder knows the frame's dimensions.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            displayFrameworkBugMessageAndExit();
        }
    }

    private void displayFrameworkBugMessageAndExit() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_camera_framework_bug)
                .setPositiveButton(R.string.button_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // decodeHandler is null after onPause, so a frame arriving then is dropped.
        if (decodeHandler != null) {
            decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data).sendToTarget();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated again.
        hasSurface = false;
    }

    // Decode side: runs on decodeThread.
    private final class DecodeCallback implements Handler.Callback {
        private final QRCodeReader reader = new QRCodeReader();
        private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

        DecodeCallback() {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Crops from (0,0) over the full frame with no horizontal reversal, so a 640x480 frame
            // uses its first 307200 bytes.
            if (msg.what == R.id.decode) {
                // NV21: the first width*height bytes are the Y plane.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) msg.obj,
                        msg.arg1, msg.arg2, 0, 0, msg.arg1, msg.arg2, false);
                Result result = null;
                try {
                    result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                } catch (ReaderException e) {
                } finally {
                    // Clears reader state between frames, whether decode succeeded or threw.
                    reader.reset();
                }
                if (result != null) {
                    Message.obtain(handler, R.id.decode_succeeded, result).sendToTarget();
                } else {
                    // Sent back so the main thread asks the camera for the next frame.
                    Message.obtain(handler, R.id.decode_failed).sendToTarget();
                }
            } else if (msg.what == R.id.quit) {
                // Ends the decode thread's loop so the join in onPause can return.
                Looper.myLooper().quit();
            }
            return true;
        }
    }
}
