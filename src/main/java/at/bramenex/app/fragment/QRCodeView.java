/*
 * Renders a string as a 128 by 128 QR code in a sliding panel, showing the text and a progress bar
 * while encoding runs. show() reopens the panel and skips all encoding when the value equals the
 * last one requested; otherwise it blanks the shared pixel buffer and bitmap to white, starts
 * encoding on a new thread and records the value. The worker fills mPixels from the encoder's bit
 * matrix, copies them into mBitmap and posts a callback to the UI thread that hides the progress
 * bar and displays the bitmap. The one bitmap and pixel array are reused for every code.
 */
package at.bramenex.app.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.bramenex.app.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Arrays;
import java.util.HashMap;

public class QRCodeView extends SlidingFragment
{
    public static final String TAG = "QRCodeView";
    public static final int HEIGHT= 128;
    public static final int WIDTH = 128;
    public static final int BLACK = 0xFF000000;
    public static final int WHITE = 0xFFFFFFFF;

    /**
     * RGB_565 has no alpha channel, which suffices because only opaque black and white are drawn.
     */
    private Bitmap mBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
    private int[]  mPixels = new int[HEIGHT*WIDTH]; // Int array for bulk setting the bitmap pixels
    private MultiFormatWriter mWriter = new MultiFormatWriter();
    /**
     * Value of the last code requested; show compares against it to avoid re-encoding the same
     * text.
     */
    private String mValue = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setSlidingLayerId(R.id.slideout_qrcode);
        View view = inflater.inflate(R.layout.fragment_qrcode, container, false);
        return view;
    }

    public void show(final String value)
    {
        // The panel opens even when the value is unchanged, so a repeated call just shows the
        // current code again.
        super.show();
        if(!value.equals(mValue)) {
            TextView textView = (TextView)getView().findViewById(R.id.qrcode_text);
            textView.setText(value);

            final ProgressBar loading = (ProgressBar)getView().findViewById(R.id.qrcode_progress);
            loading.setVisibility(View.VISIBLE);

            // Blanking to white first keeps the previous code from showing while the new one
            // encodes.
            Arrays.fill(mPixels, WHITE);
            mBitmap.setPixels(mPixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
            encodeAsBitmap(value, new Runnable() {
                @Override
                public void run() {
                    loading.setVisibility(View.INVISIBLE);
                    ImageView imageView = (ImageView) getView().findViewById(R.id.qrcode_image);
                    imageView.setImageBitmap(mBitmap);
                    // Turning off filtering keeps module edges sharp when the small bitmap is
                    // scaled up on screen.
                    imageView.getDrawable().setFilterBitmap(false);
                }
            });
            // Set as soon as encoding starts, not when it finishes, so a second call with the same
            // value during encoding does nothing.
            mValue = value;
        }
    }

    private void encodeAsBitmap(final String value, final Runnable callback)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitMatrix result;
                try
                {
                    HashMap<EncodeHintType, ErrorCorrectionLevel> hintMap = new HashMap<EncodeHintType, ErrorCorrectionLevel>() {{
                        // Level L uses the least error correction, leaving the most room for data
                        // in the code.
                        put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                    }};

                    // The matrix is requested at the bitmap's own size so that each pixel below
                    // reads one matrix cell.
                    result = mWriter.encode(value, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, hintMap);
                }
                catch(Exception ex) {
                    // On any encoding error the thread ends here and the callback is not posted.
                    return;
                }

                for (int y = 0; y < HEIGHT; y++) {
                    // Pixels are stored row by row: (x, y) sits at y*WIDTH + x, so (5, 2) is index
                    // 2*128+5 = 261.
                    int offset = y * WIDTH;
                    for (int x = 0; x < WIDTH; x++) {
                        mPixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
                    }
                }

                mBitmap.setPixels(mPixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
                // Views may only be touched on the UI thread, so the display step is posted there.
                getActivity().runOnUiThread(callback);
            }
        }).start();
    }
}
