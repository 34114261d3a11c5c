/*
 * Loads an image from a content URI as a bitmap whose shorter side is cut by power-of-two sampling
 * but kept at or above MIN_SIZE, then rotates or mirrors it to undo its EXIF orientation.
 * getBitmap() opens the stream three times through open(): once to read bounds, once to decode and
 * once to read the orientation tag, closing each stream after use.
 */
package at.bramenex.app.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picked or captured picture, read through a ContentResolver, scaled down near avatar size and
 * turned upright by its EXIF orientation.
 */
public class UserPicture {

	// The caller crops the result to a 500x500 square, so the shorter side stays at least this
	private static final int MIN_SIZE = 500;

	private Uri mUri;
	private ContentResolver mResolver;

	public UserPicture(Uri uri, ContentResolver resolver) {
		mUri = uri;
		mResolver = resolver;
	}

	/**
	 * Throws IOException when the stream cannot be opened or the image cannot be decoded; a failed
	 * EXIF read is ignored.
	 */
	public Bitmap getBitmap() throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(options);
		// A bounds-only decode returns no bitmap, so a failure shows as a size that is not
		// positive.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Cannot decode image " + mUri);
		}

		int shorter = Math.min(options.outWidth, options.outHeight);
		int sample = 1;
		// Finds the largest power of two that keeps the shorter side at least MIN_SIZE: for
		// 2000x3000, 2000/2 and 2000/4 pass and 2000/8=250 fails, so sample is 4 and the result is
		// 500x750.
		while (shorter / (sample * 2) >= MIN_SIZE) {
			sample *= 2;
		}
		// Fresh options, so inJustDecodeBounds is off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = decode(options);
		if (bitmap == null) {
			throw new IOException("Cannot decode image " + mUri);
		}

		Matrix matrix = orientationMatrix();
		if (matrix.isIdentity()) {
			return bitmap;
		}
		// createBitmap can return the source itself, so the source is recycled only when a new
		// bitmap was made.
		Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (upright != bitmap) {
			bitmap.recycle();
		}
		return upright;
	}

	private Bitmap decode(BitmapFactory.Options options) throws IOException {
		InputStream in = open();
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private InputStream open() throws IOException {
		InputStream in = mResolver.openInputStream(mUri);
		if (in == null) {
			throw new IOException("Cannot open image " + mUri);
		}
		return in;
	}

	// Identity when the picture has no or an unreadable orientation tag
	private Matrix orientationMatrix() {
		Matrix matrix = new Matrix();
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			InputStream in = open();
			try {
				orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}

		// Unlisted orientation values leave the identity matrix.
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				// A 180 degree turn followed by a horizontal mirror amounts to a vertical flip.
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
		}
		return matrix;
	}
}
