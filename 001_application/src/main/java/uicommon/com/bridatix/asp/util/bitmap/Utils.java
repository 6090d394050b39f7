package uicommon.com.bridatix.asp.util.bitmap;

import android.graphics.Bitmap;

/**
 * Bitmap figures for the image caches.
 */
public class Utils {

	/** The bytes that the bitmap's pixels take. */
	public static int getBitmapSize(Bitmap bitmap) {
		// getByteCount is the row bytes times the height; a 100×100 ARGB_8888 bitmap gives 40000.
		return bitmap.getByteCount();
	}
}
