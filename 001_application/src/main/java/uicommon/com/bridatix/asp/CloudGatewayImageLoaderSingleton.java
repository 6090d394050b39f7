package uicommon.com.bridatix.asp;

import android.content.ComponentCallbacks2;
import android.content.Context;

import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayLruImageCache;

import uicommon.com.bridatix.asp.util.bitmap.UiAppImageLoader;

/**
 * The app's one image loader, with its in-memory bitmap cache (an eighth of the app's memory
 * class), made on first use.
 */
public class CloudGatewayImageLoaderSingleton {

	private static UiAppImageLoader sImageLoader;
	private static CloudGatewayLruImageCache sImageCache;

	public static synchronized UiAppImageLoader getInstance(Context context) {
		// Built once under the class lock; the context of later calls is ignored. Only the
		// application context is kept, so no activity is held.
		if (sImageLoader == null) {
			final Context appContext = context.getApplicationContext();
			// With a memory class of 192 MB, the fraction 0.125 gives a 24 MB cache.
			sImageCache = CloudGatewayLruImageCache.create(appContext, 0.125f, ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
			sImageLoader = new UiAppImageLoader(appContext, sImageCache);
		}
		return sImageLoader;
	}

	/** Drops the bitmaps held in memory; the loader stays. */
	public static synchronized void clearMemCache() {
		// Before the first getInstance there is no cache and nothing to drop.
		if (sImageCache != null) {
			sImageCache.clearCache();
		}
	}
}
