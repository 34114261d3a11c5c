/*
 * ImageView whose onDraw paints a BitmapDrawable's bitmap through a BitmapShader into a circle
 * filling the shorter side of the padded content area. Any other drawable, an empty bitmap or an
 * empty content area falls back to normal ImageView drawing.
 */
package at.bramenex.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap center-cropped into a circle. Other drawables draw as usual.
 */
public class RoundedImageView extends ImageView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		Bitmap bm = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// The zero-size checks also keep the scale below from dividing by zero.
		if (bm == null || bm.getWidth() == 0 || bm.getHeight() == 0 || w <= 0 || h <= 0) {
			super.onDraw(canvas);
			return;
		}

		float size = Math.min(w, h);
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;

		// Scale the shorter side of the bitmap to the circle's diameter and center it
		float scale = size / Math.min(bm.getWidth(), bm.getHeight());
		mMatrix.setScale(scale, scale);
		// For a 200x100 content area and a 400x300 bitmap, size is 100 and scale is 100/300, so
		// the bitmap becomes about 133x100 and is shifted so its center sits on the circle's
		// center, cropping the sides.
		mMatrix.postTranslate(cx - bm.getWidth() * scale / 2f, cy - bm.getHeight() * scale / 2f);

		BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(cx, cy, size / 2f, mPaint);
	}
}
