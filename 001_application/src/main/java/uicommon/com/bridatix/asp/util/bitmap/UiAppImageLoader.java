/*
 * Loads images from cursor rows into image views, first consulting the media thumbnail cache
 * through fastLoadBitmap. The class is also its own CallBackGate: loadImageFromCursorFast passes
 * this loader as the gate argument to loadImageFast, while loadImageFromCursor calls plain
 * loadImage without a gate. Both cursor methods wrap the target view in a
 * UiAppImageViewImageListener, which sets the view's scale type before the base listener handles
 * the result.
 */
package uicommon.com.bridatix.asp.util.bitmap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageCache;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageLoader;
import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageRequest;

import platform.com.bridatix.asp.media.AspThumbnailCache;

/**
 * An extension of {@link CloudGatewayImageLoader} that adds smarter image caching in conjunction with
 * media thumbnails.
 */
public class UiAppImageLoader extends CloudGatewayImageLoader implements CloudGatewayImageLoader.CallBackGate {
	private static final String TAG = "mfl_" + UiAppImageLoader.class.getSimpleName();

	public UiAppImageLoader(final Context context, final CloudGatewayImageCache imageCache) {
		super(context, imageCache);
	}

	/**
	 * Look for the bitmap in our media thumbnail cache.
	 */
	@Override
	public Bitmap fastLoadBitmap(final Context context, final long nId, final int nMediaType) {
		// Try to retrieve stuff from our Media Thumbnail Cache
		return AspThumbnailCache.getInstance(context).getCachedOnlyBitmap(nId, nMediaType);
	}

	/**
	 * Always builds a full request with createFromCursor from the cursor's current row, because
	 * this path has no cache-only option. It hands this loader to loadImageFast as the gate
	 * argument.
	 */
	public CloudGatewayImageLoader.ImageContainer loadImageFromCursorFast(final Cursor cursor, final ImageView imageView, final int maxWidth, final int maxHeight, final int priority, final int loadingResource,
			final int errorResource) {
		final UiAppImageViewImageListener listener = new UiAppImageViewImageListener(imageView, loadingResource, errorResource);
		final CloudGatewayImageRequest imageRequest = CloudGatewayImageRequest.createFromCursor(cursor, maxWidth, maxHeight, priority);
		return loadImageFast(imageRequest, listener, null, this);
	}

	@Override
	public CloudGatewayImageLoader.ImageContainer loadImageFromCursor(final Cursor cursor, final ImageView imageView, final int maxWidth, final int maxHeight, final int priority, final int loadingResource,
			final int errorResource, final boolean isCacheOnly) {
		final UiAppImageViewImageListener listener = new UiAppImageViewImageListener(imageView, loadingResource, errorResource);
		final CloudGatewayImageRequest imageRequest;
		// isCacheOnly selects createFromCursorCached instead of createFromCursor. Both take the
		// same size limits and priority.
		if (isCacheOnly) {
			imageRequest = CloudGatewayImageRequest.createFromCursorCached(cursor, maxWidth, maxHeight, priority);
		} else {
			imageRequest = CloudGatewayImageRequest.createFromCursor(cursor, maxWidth, maxHeight, priority);
		}

		// No gate is passed here, unlike the fast variant.
		return loadImage(imageRequest, listener, null);
	}
}
