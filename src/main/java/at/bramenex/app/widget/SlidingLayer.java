package at.bramenex.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Panel that slides in and out sideways by its own width, towards the nearer edge of its parent.
 * It starts closed. isOpened() changes as soon as a move is asked for, not when it ends.
 */
public class SlidingLayer extends FrameLayout {

	public interface OnInteractListener {
		void onOpen();
		void onClose();
		void onOpened();
		void onClosed();
	}

	private static final int DURATION = 300;

	private OnInteractListener mListener;
	private boolean mOpened = false;

	public SlidingLayer(Context context) {
		this(context, null);
	}

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An open panel takes the touches over it, so they do not reach the views behind
		setClickable(true);
		setVisibility(View.INVISIBLE);
	}

	public void setOnInteractListener(OnInteractListener listener) {
		mListener = listener;
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void openLayer(boolean smooth) {
		if (mOpened) return;
		mOpened = true;
		if (mListener != null) mListener.onOpen();
		setVisibility(View.VISIBLE);
		move(0, smooth, new Runnable() {
			public void run() {
				if (mOpened && mListener != null) mListener.onOpened();
			}
		});
	}

	public void closeLayer(boolean smooth) {
		if (!mOpened) return;
		mOpened = false;
		if (mListener != null) mListener.onClose();
		move(closedX(), smooth, new Runnable() {
			public void run() {
				// Skipped when the layer was opened again before this move ended
				if (!mOpened) {
					setVisibility(View.INVISIBLE);
					if (mListener != null) mListener.onClosed();
				}
			}
		});
	}

	private void move(float x, boolean smooth, Runnable end) {
		if (smooth) {
			animate().translationX(x).setDuration(DURATION).withEndAction(end);
		} else {
			animate().cancel();
			setTranslationX(x);
			end.run();
		}
	}

	// Off-screen to the left when the layer sits in the left half of its parent, else to the right
	private float closedX() {
		View parent = (View) getParent();
		if (parent != null && getLeft() + getRight() < parent.getWidth()) {
			return -getWidth();
		}
		return getWidth();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!mOpened) {
			animate().cancel();
			setTranslationX(closedX());
		}
	}
}
