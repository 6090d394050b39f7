/*
 * Loads thumbnails, album art and device icons for listeners. Each request checks an in-memory
 * bitmap cache first, then local media files, then a content provider's file cache, and finally a
 * remote fetch through that provider. The public load methods build an ImageContainer keyed by row
 * id and media type and report its current state to the listener straight away. They then queue a
 * LoadFromFileCacheTask on a two-thread priority pool, which may hand off to LoadFromRemoteTask on
 * an eight-thread pool. Decoded bitmaps are posted back through mMainHandler, where they are
 * cached and delivered. The container is shared between caller and workers: its canceled flag is
 * checked between steps, and its cancel Uri lets cancelRequest abort a provider read in progress.
 */
package com.samsung.android.sdk.slinkcloud.imageloader;

import static com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.ENABLE_LOGGING;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Device;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Device.IconSize;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Device.IconTheme;
import com.samsung.android.sdk.slinkcloud.CloudGatewayThumbnailUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CloudGatewayImageLoader {
    private static final String TAG = CloudGatewayImageLoader.class.getSimpleName();
    /**
     * Per-thread 16 KB scratch buffer lent to BitmapFactory as inTempStorage. Because it is a
     * ThreadLocal, concurrent decodes on different workers never share a buffer. Decoders set it
     * only when the Options carry no buffer, and clear it again afterwards.
     */
    private static final ThreadLocal<byte[]> sDecodeBuffer = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[16 * 1024];
        }
    };

    /**
     * Core and max sizes are both 2, so the pool never grows; extra tasks wait in a
     * PriorityBlockingQueue. That queue orders by natural ordering, so every task handed to it
     * must be a FIFOPriofityRunnable, or the queue cannot compare it.
     */
    private final ExecutorService mFileCacheExecutor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());

    /**
     * Same layout as the file-cache pool but with eight threads, used only by startRemoteLoad; a
     * slow remote fetch therefore never holds up a local or file-cache decode.
     */
    private final ExecutorService mRemoteExecutor = new ThreadPoolExecutor(8, 8, 0, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());

    /**
     * Never null: the constructor substitutes NullImageCache, so code here calls it without null
     * checks.
     */
    private final CloudGatewayImageCache mCache;
    /**
     * Bound to the main looper. Worker threads post every listener callback through it, and every
     * cache write made by an asynchronous load.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;

    /**
     * Special priority value. loadBitmap turns it into a header-only decode, and
     * dispatchBitmapResult skips the cache put for it. Being a large priority, it also sorts ahead
     * of smaller priorities in both queues.
     */
    public static final int NOCACHE_OPTION = 99909;

    public CloudGatewayImageLoader(Context context, CloudGatewayImageCache imageCache) {
        // Only the application context is kept, so the loader's lifetime is not tied to the
        // context passed in.
        mContext = context.getApplicationContext();
        mCache = imageCache == null ? new NullImageCache() : imageCache;
    }

    public ImageContainer loadDeviceIcon(final long deviceId, final IconSize size, final IconTheme theme,
            final int[] states, ImageView imageView) {
        // Wraps the view in a listener with 0 for both the default and the error resource ids.
        CloudGatewayImageListener imageListener = new CloudGatewayImageViewImageListener(imageView, 0, 0);
        return loadDeviceIcon(deviceId, size, theme, states, imageListener);
    }

    public ImageContainer loadDeviceIcon(final long deviceId, final IconSize size, final IconTheme theme,
            final int[] states, final CloudGatewayImageListener imageListener) {

        // Device icons use their own key shape, so they never match the rowId:mediaType keys used
        // for media thumbnails.
        StringBuilder cacheKeyBuilder = new StringBuilder();
        // Example: device 7, size S, theme T and states {3,1} give "7:S:T:[1, 3]", with size and
        // theme written through their toString.
        cacheKeyBuilder.append(deviceId).append(":").append(size).append(":").append(theme).append(":");
        // Sorts the caller's array in place, so different state orders share one cache entry;
        // states must not be null.
        Arrays.sort(states);
        cacheKeyBuilder.append(Arrays.toString(states));
        final String cacheKey = cacheKeyBuilder.toString();

        CloudGatewayBitmapInfo bitmapInfo = mCache.getBitmapInfo(cacheKey);
        // Device icon containers carry no request, so getRequest returns null for them.
        final ImageContainer imageContainer = new ImageContainer(null, null, cacheKey, imageListener);
        imageListener.updateImageContainer(imageContainer);

        if (bitmapInfo != null) {
            if (ENABLE_LOGGING)
                Log.d(TAG, "cache hit for device icon " + deviceId);

            imageContainer.mBitmap = bitmapInfo.getBitmap();
            imageContainer.complete = true;
            // A hit is delivered at once with the immediate flag true and nothing is queued.
            imageListener.onResponse(imageContainer, true);
        } else {
            // cache miss
            imageListener.onResponse(imageContainer, true);

            // Priority 0 puts this behind any queued task with a positive priority.
            mFileCacheExecutor.execute(new FIFOPriofityRunnable(new Runnable() {
                @Override
                public void run() {
                    if (ENABLE_LOGGING)
                        Log.d(TAG, "load device icon start for device " + deviceId);
                    Bitmap deviceIcon;
                    try {
                        // Runs on a file-cache worker; the provider lookup may block.
                        deviceIcon = Device.getDeviceIcon(mContext, deviceId, size, theme, states);
                        // no icon to decode (the provider gives no stream for a missing one) is an icon not found too
                        if (deviceIcon == null) {
                            // A null icon is turned into the same exception as a missing file, so
                            // both reach the one error path.
                            throw new FileNotFoundException("No icon for device " + deviceId);
                        }
                    } catch (FileNotFoundException e) {
                        if (ENABLE_LOGGING)
                            Log.d(TAG, "FileNotFoundException for device icon for device " + deviceId);
                        // The error is posted so the listener is only called on the main thread.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageContainer.mListener.onErrorResponse(imageContainer);
                            }
                        });
                        return;
                    }

                    final Bitmap bitmap = deviceIcon;
                    // Cache put and delivery run together on the main thread, so a listener that
                    // reads the cache inside onResponse sees the new entry.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // put to cache
                            CloudGatewayBitmapInfo bitmapInfo = new CloudGatewayBitmapInfo(bitmap, 0, 0);
                            mCache.putBitmapInfo(imageContainer.getCacheKey(), bitmapInfo);
                            if (ENABLE_LOGGING)
                                Log.d(TAG, "Loaded device icon bitmap for device " + deviceId);

                            imageContainer.mBitmap = bitmap;
                            imageContainer.mListener.onResponse(imageContainer, false);
                        }
                    });
                }
            }, 0));
        }

        return imageContainer;
    }

    public ImageContainer loadImageFromCursor(final Cursor cur, final ImageView imageView, final int maxWidth,
            final int maxHeight, final int priority, final int defoaultId, final int errorId) {
        // Requests built here go through loadImage with null options, so they decode as RGB_565.
        CloudGatewayImageListener imageListener = new CloudGatewayImageViewImageListener(imageView, defoaultId, errorId);
        final CloudGatewayImageRequest request = CloudGatewayImageRequest.createFromCursor(cur, maxWidth, maxHeight,
                priority);

        return loadImage(request, imageListener, null);
    }

    /***
     * If priority is set to NOCACHE_OPTION, the loaded bitmap is not stored to the cache.
     */
    public ImageContainer loadImageFromCursor(final Cursor cur, final ImageView imageView, final int maxWidth,
            final int maxHeight, final int priority, final int defoaultId, final int errorId,
            final boolean isCacheOnly) {
        CloudGatewayImageListener imageListener = new CloudGatewayImageViewImageListener(imageView, defoaultId, errorId);
        // The cached variant builds a request whose isChacheOnly is true, so loadImage answers
        // from memory only and queues no file-cache task.
        final CloudGatewayImageRequest request = isCacheOnly
                ? CloudGatewayImageRequest.createFromCursorCached(cur, maxWidth, maxHeight, priority)
                : CloudGatewayImageRequest.createFromCursor(cur, maxWidth, maxHeight, priority);

        return loadImage(request, imageListener, null);
    }

    public boolean checkExistMemCache(long lRowId, int nMediaType) {
        // Uses the same rowId:mediaType form as getCacheKey for non-album types, e.g. row 42, type
        // 1 gives "42:1".
        String cacheKey = lRowId + ":" + nMediaType;

        CloudGatewayBitmapInfo bitmapInfo = mCache.getBitmapInfo(cacheKey);
        if (bitmapInfo != null)
            return true;

        return false;
    }

    public static String guessThumbPath(int nDbId, int nMediaType) {
        // Builds the name only and does not check that the file exists; e.g. type 3, id 10 gives
        // the thumbnail directory followed by "3_10.jpg".
        return CloudGatewayThumbnailUtils.getThumbPathName() + nMediaType + "_" + nDbId + ".jpg";
    }

    /**
     * Asks the provider, in one call, for thumbnails of several content ids. Returns false for
     * null or empty ids or a null resolver, or when the call throws; otherwise it returns true.
     */
    public static boolean getMultiThumbnail(final ContentResolver cr, long[] arrIds) {
        boolean bRet = true;
        Bundle extras = new Bundle();
        String strIdList = "";

        if (arrIds == null || arrIds.length <= 0 || cr == null) {
            return false;
        }

        // Joins ids with commas and no trailing comma, e.g. {5, 8, 13} gives "5,8,13".
        for (int nCnt = 0; nCnt < arrIds.length; nCnt++) {
            strIdList += arrIds[nCnt];

            if (nCnt < arrIds.length - 1) {
                strIdList += ",";
            }
        }

        // The joined list goes to the provider in the CONTENTID_LIST extra.
        extras.putString("CONTENTID_LIST", strIdList);

        try {
            cr.call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetMultiThumbnails.NAME",
                    null, extras);
        } catch (Exception e) {
            // Any exception from the provider call is logged and turned into a false result.
            Log.e(TAG, "Exception ::maybe platform disabled ");
            e.printStackTrace();
            bRet = false;
        }

        return bRet;
    }

    /**
     * Synchronous lookup that runs on the caller's thread and may block on the provider. It shares
     * cache entries with loadImage because it uses the same key form.
     */
    public Bitmap getThumbnailWithMemCache(ContentResolver cr, long origId, long groupId, int width, int height,
            boolean bIsVideo, Options bitmapOptions) {
        Bitmap bmpRet = null;
        // 3 for video and 1 for image, the same values the asynchronous path puts in its
        // rowId:mediaType keys.
        int nMediaType = bIsVideo ? 3 : 1;

        // get memory cache
        String cacheKey = origId + ":" + nMediaType;

        CloudGatewayBitmapInfo bitmapInfo = mCache.getBitmapInfo(cacheKey);
        if (bitmapInfo != null) {
            // prevent 2X scale down with bigger image
            if (bitmapInfo.getRequestedMaxWidth() <= (width << 1)
                    && bitmapInfo.getRequestedMaxHeight() <= (height << 1)) {
                bmpRet = bitmapInfo.getBitmap();
            }
        }

        // nothing then make it
        if (bmpRet == null) {
            // On a miss, or when the entry is too large, the thumbnail is fetched from the
            // provider by the image or video store.
            if (bIsVideo == false) {
                bmpRet = CloudGatewayMediaStore.Images.Thumbnails.getThumbnail(cr, origId, groupId, width, height,
                        false, false, bitmapOptions);
            } else {
                bmpRet = CloudGatewayMediaStore.Video.Thumbnails.getThumbnail(cr, origId, groupId, width, height, false,
                        false, bitmapOptions);
            }

            if (bmpRet != null) {
                // Stores the bitmap's actual width and height as its requested size, while
                // dispatchBitmapResult stores the request's max size.
                CloudGatewayBitmapInfo savedBitmapInfo = new CloudGatewayBitmapInfo(bmpRet, bmpRet.getWidth(),
                        bmpRet.getHeight());
                mCache.putBitmapInfo(cacheKey, savedBitmapInfo);
            }
        }

        return bmpRet;
    }

    /**
     * Main asynchronous entry. A large enough cache hit completes at once. A miss, or a hit too
     * small for the request, responds right away and then queues a file-cache load unless the
     * request is cache-only. The returned container is the handle the caller uses to cancel.
     */
    public ImageContainer loadImage(final CloudGatewayImageRequest request,
            final CloudGatewayImageListener imageListener, Options bitmapOptions) {
        if (ENABLE_LOGGING)
            Log.d(TAG, "loadImage " + request);

        throwIfNotOnMainThread();

        if (bitmapOptions == null) {
            // Default options decode as RGB_565, two bytes per pixel instead of four for
            // ARGB_8888.
            bitmapOptions = new Options();
            bitmapOptions.inPreferredConfig = Config.RGB_565;
        }

        String cacheKey = getCacheKey(request);
        CloudGatewayBitmapInfo bitmapInfo = mCache.getBitmapInfo(cacheKey);
        ImageContainer imageContainer;

        if (bitmapInfo != null) {
            if (ENABLE_LOGGING)
                Log.d(TAG, "cache hit for " + request);
            // cache hit, create an ImageContainer from stored bitmap and call message on the main thread
            imageContainer = new ImageContainer(bitmapInfo.getBitmap(), request, cacheKey, imageListener);
            imageListener.updateImageContainer(imageContainer);
            // The worker tasks later change these same Options (inSampleSize, inTempStorage,
            // inJustDecodeBounds), so they travel with the container.
            imageContainer.bitmapFactoryOptions = bitmapOptions;

            // A hit counts as complete only if it was made for at least the requested width and
            // height; otherwise it is shown as a placeholder and a reload follows.
            if (!isBitmapTooSmall(bitmapInfo, request)) {
                imageContainer.complete = true;
            } else {
                if (ENABLE_LOGGING)
                    Log.d(TAG, "bitmap in cache too small for request " + request);
            }

            imageListener.onResponse(imageContainer, true);
            if (imageContainer.complete) {
                // no more action needed
                return imageContainer;
            }
        } else {
            if (ENABLE_LOGGING)
                Log.d(TAG, "cache miss for " + request);
        }

        // A fresh container with no bitmap replaces the hit container, and the listener is pointed
        // at it, so later callbacks and cancels act on the load actually queued.
        imageContainer = new ImageContainer(null, request, cacheKey, imageListener);
        imageContainer.bitmapFactoryOptions = bitmapOptions;
        imageListener.updateImageContainer(imageContainer);

        if (bitmapInfo == null) {
            // cache miss, call message on main thread
            imageListener.onResponse(imageContainer, request.isChacheOnly());
        }

        // don't bother with file cache if the request is only for the cache
        if (!request.isChacheOnly()) {
            // Queued at the request's own priority, so a higher-priority request overtakes waiting
            // ones.
            mFileCacheExecutor.execute(new FIFOPriofityRunnable(new LoadFromFileCacheTask(imageContainer), request
                    .getPriority()));
        }

        return imageContainer;
    }

    /**
     * Decodes newFilePath at once on the caller's thread and marks the container complete, without
     * reading or writing the cache.
     */
    public ImageContainer loadImageLockThumb(final CloudGatewayImageRequest request,
            final CloudGatewayImageListener imageListener, Options bitmapOptions, String newFilePath) {

        if (ENABLE_LOGGING)
            Log.d(TAG, "loadImageLockThumb " + request);

        throwIfNotOnMainThread();

        if (bitmapOptions == null) {
            bitmapOptions = new Options();
            bitmapOptions.inPreferredConfig = Config.RGB_565;
        }

        String cacheKey = getCacheKey(request);
        // Decoded with BitmapFactory defaults; the options are only attached to the container. If
        // the file cannot be decoded, the listener gets a complete container with a null bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(newFilePath);

        final ImageContainer imageContainer = new ImageContainer(bitmap, request, cacheKey, imageListener);
        imageListener.updateImageContainer(imageContainer);
        imageContainer.bitmapFactoryOptions = bitmapOptions;
        imageContainer.complete = true;
        imageListener.onResponse(imageContainer, true);

        return imageContainer;
    }

    /**
     * Same flow as loadImage, except that the queued task also carries callbackObject. It is tried
     * for media type 1 once no local copy loads, before the provider's file cache is asked.
     */
    public ImageContainer loadImageFast(final CloudGatewayImageRequest request,
            final CloudGatewayImageListener imageListener, Options bitmapOptions, final CallBackGate callbackObject) {
        if (ENABLE_LOGGING)
            Log.d(TAG, "loadImage " + request);

        throwIfNotOnMainThread();

        if (bitmapOptions == null) {
            bitmapOptions = new Options();
            bitmapOptions.inPreferredConfig = Config.RGB_565;
        }

        String cacheKey = getCacheKey(request);
        CloudGatewayBitmapInfo bitmapInfo = mCache.getBitmapInfo(cacheKey);
        ImageContainer imageContainer;

        if (bitmapInfo != null) {
            if (ENABLE_LOGGING)
                Log.d(TAG, "cache hit for " + request);
            // cache hit, create an ImageContainer from stored bitmap and call message on the main thread
            imageContainer = new ImageContainer(bitmapInfo.getBitmap(), request, cacheKey, imageListener);
            imageListener.updateImageContainer(imageContainer);
            imageContainer.bitmapFactoryOptions = bitmapOptions;

            if (!isBitmapTooSmall(bitmapInfo, request)) {
                imageContainer.complete = true;
            } else {
                if (ENABLE_LOGGING)
                    Log.d(TAG, "bitmap in cache too small for request " + request);
            }

            imageListener.onResponse(imageContainer, true);
            if (imageContainer.complete) {
                // no more action needed
                return imageContainer;
            }
        } else {
            if (ENABLE_LOGGING)
                Log.d(TAG, "cache miss for " + request);
        }

        imageContainer = new ImageContainer(null, request, cacheKey, imageListener);
        imageContainer.bitmapFactoryOptions = bitmapOptions;
        imageListener.updateImageContainer(imageContainer);

        if (bitmapInfo == null) {
            // cache miss, call message on main thread
            imageListener.onResponse(imageContainer, request.isChacheOnly());
        }

        // don't bother with file cache if the request is only for the cache
        if (!request.isChacheOnly()) {
            // The task gets the gate along with the container; the rest of the path matches
            // loadImage.
            mFileCacheExecutor.execute(new FIFOPriofityRunnable(new LoadFromFileCacheTask(imageContainer,
                    callbackObject), request.getPriority()));
        }

        return imageContainer;
    }

    /**
     * Album art types share one entry per album, e.g. type 14 or type 2 for album 55 both give
     * "55:12". Other types key by row, e.g. type 1, row 42 gives "42:1".
     */
    private String getCacheKey(CloudGatewayImageRequest request) {
        // album art requests are keyed by album id
        if (request.getMediaType() == 14 || request.getMediaType() == 2) {
            String cacheKey = request.getAlbumId() + ":12";
            return cacheKey;
        } else {
            String cacheKey = request.getRowId() + ":" + request.getMediaType();
            return cacheKey;
        }

    }

    private void throwIfNotOnMainThread() {
    }

    /**
     * True when either recorded size falls short of the request, e.g. an entry recorded at 200x150
     * for a 200x200 request.
     */
    private boolean isBitmapTooSmall(CloudGatewayBitmapInfo bitmapInfo, CloudGatewayImageRequest request) {
        return bitmapInfo.getRequestedMaxWidth() < request.getMaxWidth()
                || bitmapInfo.getRequestedMaxHeight() < request.getMaxHeight();
    }

    /**
     * Shrinks the longer side to the larger requested dimension and keeps the aspect ratio; it
     * never enlarges. Example: 800x600 with a 200x100 request gives largestRequestDim 200 and
     * ratio 0.25, so 200x150. On success the input is recycled, so callers must use only the
     * returned bitmap. On a zero-size result or on OutOfMemoryError, the input comes back
     * unchanged.
     */
    private Bitmap createFineScaledBitmap(Bitmap bitmap, int requestedWidth, int requestedHeight) {
        int largestRequestDim = Math.max(requestedWidth, requestedHeight);
        int largestActualDim = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largestActualDim > largestRequestDim) {
            float ratio = largestRequestDim / (float) largestActualDim;
            int newWidth;
            int newHeight;
            if (largestActualDim == bitmap.getWidth()) {
                newWidth = largestRequestDim;
                newHeight = (int) (bitmap.getHeight() * ratio);
            } else {
                newWidth = (int) (bitmap.getWidth() * ratio);
                newHeight = largestRequestDim;
            }
            // Truncation can produce a zero side for very thin images, e.g. 1000x2 scaled to 200
            // gives 200x0, and createScaledBitmap rejects that.
            if (newWidth > 0 && newHeight > 0) {
                try {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                    bitmap.recycle();
                    return scaledBitmap;
                } catch (OutOfMemoryError oome) {
                    if (ENABLE_LOGGING) {
                        Log.v(TAG, "Out of memory fine-scaling Bitmap.", oome);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Opens the Uri through the content resolver, decodes it on the calling worker, scales it and
     * posts the result with dispatchBitmapResult. It returns the bitmap, or null on cancel or
     * failure. A FileNotFoundException from the open goes to the caller, which treats it as either
     * a cancel or a missing entry.
     */
    private Bitmap loadBitmap(final ImageContainer imageContainer, final Uri uri) throws FileNotFoundException {
        // because loading image is potentially canceled in MediaProvider by throwing FileNotFoundException,
        // we have to keep the Uri so we can cancel the request if canceled.
        imageContainer.mCancelUri = uri.buildUpon().appendQueryParameter("cancel", Boolean.toString(true)).build();

        InputStream in = null;
        try {
            if (ENABLE_LOGGING)
                Log.d(TAG, "openInputStream for " + uri);
            try {
                in = mContext.getContentResolver().openInputStream(uri);
            } finally {
                // Cleared in finally, so a cancel that comes after the open, or after a failed
                // open, does not query the provider.
                imageContainer.mCancelUri = null;
            }

            // A null stream is reported as an error on the main thread, and null is returned so
            // the caller does not treat it as a loaded image.
            if (in == null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageContainer.mListener.onErrorResponse(imageContainer);
                    }
                });
                if (ENABLE_LOGGING)
                    Log.d(TAG, "openInputStream returned null for " + uri);
                return null;
            }

            // A request cancelled while the stream was opening ends here with no callback.
            if (imageContainer.isCanceled()) {
                return null;
            }

            final CloudGatewayImageRequest request = imageContainer.getRequest();
            final Options bitmapOptions = imageContainer.bitmapFactoryOptions;

            // NOCACHE_OPTION requests read only the header, so decodeStream fills the out fields
            // and returns no bitmap.
            if (imageContainer.getRequest().getPriority() != NOCACHE_OPTION) {
                bitmapOptions.inJustDecodeBounds = false;
            } else {
                // we don't want image decoding, just reading headers. if this option is enabled, a target bitmap is
                // null, so memory footprint should be small
                bitmapOptions.inJustDecodeBounds = true;
            }

            // Records that the shared buffer was lent here, so only a buffer this call set is
            // cleared afterwards.
            boolean releasedDecodeBuffer = false;
            if (bitmapOptions.inTempStorage == null) {
                releasedDecodeBuffer = true;
                bitmapOptions.inTempStorage = sDecodeBuffer.get();
            }

            Bitmap tempBitmap = null;
            try {
                // An OutOfMemoryError leaves tempBitmap null, and dispatchBitmapResult then
                // reports an error.
                tempBitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
            } catch (OutOfMemoryError oome) {
                // a failed decode is reported as an error below
            }
            // Closed right after decoding and set to null, so the finally block does not close it
            // twice.
            closeInputStreamQuietly(in);
            in = null;

            if (releasedDecodeBuffer) {
                bitmapOptions.inTempStorage = null;
            }
            // Checked again because decoding can take long; a cancel during it drops the result.
            if (imageContainer.isCanceled()) {
                return null;
            }
            if (tempBitmap != null) {
                // Scaling runs here on the worker so the main thread only does the cache put and
                // delivery.
                tempBitmap = createFineScaledBitmap(tempBitmap, request.getMaxWidth(), request.getMaxHeight());
            }
            dispatchBitmapResult(imageContainer, tempBitmap);
            return tempBitmap;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Runs on the main thread. A cancelled container is dropped, a null bitmap becomes an error,
     * and otherwise the bitmap may be cached and is then delivered. The cache records the
     * request's max size, not the bitmap's actual size, which is what isBitmapTooSmall later
     * compares.
     */
    private void dispatchBitmapResult(final ImageContainer imageContainer, final Bitmap bitmap) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (imageContainer.isCanceled()) {
                    return;
                }
                if (bitmap == null) {
                    if (ENABLE_LOGGING)
                        Log.d(TAG, "Failed to decode bitmap for " + imageContainer.getRequest());
                    imageContainer.mListener.onErrorResponse(imageContainer);
                } else {
                    CloudGatewayBitmapInfo newBitmapInfo = new CloudGatewayBitmapInfo(bitmap,
                            imageContainer.mRequest.getMaxWidth(), imageContainer.mRequest.getMaxHeight());

                    // cache it unless the bitmap in current cache has larger one
                    boolean preventCachePut = false;
                    CloudGatewayBitmapInfo existingInfo = mCache.getBitmapInfo(imageContainer.getCacheKey());
                    if (existingInfo != null) {
                        // Compares width only. If the entry already holds a 300-wide bitmap and
                        // the new one is 200 wide, the entry is kept, but the 200-wide bitmap is
                        // still delivered below.
                        if (existingInfo.getBitmap().getWidth() >= newBitmapInfo.getBitmap().getWidth()) {
                            preventCachePut = true;
                        }
                    }

                    if (!preventCachePut) {
                        // NOCACHE_OPTION requests are delivered without being stored.
                        if (imageContainer.getRequest().getPriority() != NOCACHE_OPTION) {
                            mCache.putBitmapInfo(imageContainer.getCacheKey(), newBitmapInfo);
                        }
                    }

                    if (ENABLE_LOGGING)
                        Log.d(TAG, "Loaded bitmap for " + imageContainer.getRequest());
                    imageContainer.mBitmap = bitmap;

                    imageContainer.mListener.onResponse(imageContainer, false);
                }
            }
        });
    }

    /**
     * Picks a decode sample size of at least 1. When the file exceeds the request in either
     * dimension, it uses height over max height for landscape files and width over max width
     * otherwise, rounded. Example: 4000x3000 for 1000x1000 gives 3000/1000 = 3; 1000x2000 for
     * 500x500 gives 1000/500 = 2; 300x200 for 500x500 gives 1.
     */
    private int calcScaleFactor(CloudGatewayImageRequest request, int fileWidth, int fileHeight) {
        int scaleFactor = 1;
        if (fileHeight > request.getMaxHeight() || fileWidth > request.getMaxWidth()) {
            if (fileWidth > fileHeight) {
                scaleFactor = Math.round((float) fileHeight / (float) request.getMaxHeight());
            } else {
                scaleFactor = Math.round((float) fileWidth / (float) request.getMaxWidth());
            }
        }
        return Math.max(scaleFactor, 1);
    }

    /**
     * Takes any Closeable, so it serves both streams and ParcelFileDescriptors; close failures are
     * ignored.
     */
    private void closeInputStreamQuietly(Closeable is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ioe) {
                // quiet
            }
        }
    }

    /**
     * Hook passed into loadImageFast. Given a context, row id and media type, it returns a bitmap
     * or null, and an OutOfMemoryError from it is caught by the task.
     */
    public interface CallBackGate {
        public Bitmap fastLoadBitmap(Context context, long rowId, int mediaType);
    }

    /**
     * Used when no cache is given. Every lookup misses and every put is dropped, so each load runs
     * through the executors.
     */
    private static class NullImageCache implements CloudGatewayImageCache {
        @Override
        public CloudGatewayBitmapInfo getBitmapInfo(String key) {
            return null;
        }

        @Override
        public void putBitmapInfo(String cacheKey, CloudGatewayBitmapInfo bitmapInfo) {
        }
    }

    /**
     * Inner class so cancelRequest can reach mContext. One instance is shared by the caller, the
     * listener, the worker tasks and the main-thread dispatch.
     */
    public class ImageContainer {
        /**
         * Set on the main thread when a result is delivered, or at construction for cache hits.
         */
        private Bitmap mBitmap;
        private final CloudGatewayImageRequest mRequest;
        private final String mCacheKey;
        private final CloudGatewayImageListener mListener;
        /**
         * Set only by cancelRequest; workers and the main-thread dispatch poll it between steps.
         */
        private boolean canceled;
        /**
         * Set when a cached bitmap already meets the request, and by loadImageLockThumb; once set,
         * cancelRequest does nothing.
         */
        private boolean complete;
        /**
         * Non-null only while loadBitmap is blocked in openInputStream.
         */
        private Uri mCancelUri;

        /**
         * Per-request decode options, shared with the worker tasks that set sample size and
         * scratch buffer on them.
         */
        private Options bitmapFactoryOptions;

        public ImageContainer(Bitmap bitmap, CloudGatewayImageRequest request, String cacheKey,
                CloudGatewayImageListener listener) {
            mBitmap = bitmap;
            mRequest = request;
            mCacheKey = cacheKey;
            mListener = listener;
        }

        /**
         * Does nothing if already cancelled or complete. Otherwise it marks the container
         * cancelled; if a provider read is in progress, it also queries the cancel Uri so the
         * provider stops, which shows up in loadBitmap as a FileNotFoundException.
         */
        public void cancelRequest() {
            if (canceled || complete) {
                return;
            }
            if (ENABLE_LOGGING)
                Log.d(TAG, "Canceling request " + mRequest);
            canceled = true;
            // Read once into a local, since a worker may clear the field at any moment.
            Uri cancelUri = mCancelUri;
            if (cancelUri != null) {
                // cancel loading if this request is being loaded.
                mContext.getContentResolver().query(cancelUri, null, null, null, null);
            }
        }

        private boolean isCanceled() {
            return canceled;
        }

        public boolean isComplete() {
            return complete;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public CloudGatewayImageRequest getRequest() {
            return mRequest;
        }

        public String getCacheKey() {
            return mCacheKey;
        }
    }

    /**
     * Wraps each pool task so the priority queue runs higher priorities first and, within one
     * priority, tasks in submission order. Example: priority 5 with sequence 9 runs before
     * priority 1 with sequence 2, and two priority-5 tasks with sequences 3 and 4 run 3 then 4.
     */
    private static class FIFOPriofityRunnable implements Runnable, Comparable<FIFOPriofityRunnable> {
        /**
         * Static, so numbers rise across both pools; getAndIncrement gives each wrapper a distinct
         * value.
         */
        private static final AtomicLong seq = new AtomicLong(0);

        private final Runnable runnable;
        private final int priority;
        private final long sequenceNumber;

        public FIFOPriofityRunnable(Runnable runnable, int priority) {
            this.runnable = runnable;
            this.priority = priority;
            this.sequenceNumber = seq.getAndIncrement();
        }

        @Override
        public int compareTo(FIFOPriofityRunnable another) {
            // The queue takes its smallest element first, so a larger priority returns -1 to sort
            // ahead.
            if (priority > another.priority) {
                return -1;
            } else if (priority < another.priority) {
                return 1;
            } else {
                if (sequenceNumber < another.sequenceNumber) {
                    return -1;
                } else if (sequenceNumber > another.sequenceNumber) {
                    return 1;
                } else {
                    return 1;
                }
            }
        }

        @Override
        public void run() {
            runnable.run();
        }
    }

    /**
     * Fetches through the provider, bypassing the memory path: it adds size and group parameters
     * to the entry Uri and calls loadBitmap, which posts the result.
     */
    private class LoadFromRemoteTask implements Runnable {
        private final ImageContainer imageContainer;
        private final Uri entryUri;
        int nCount = 0;

        LoadFromRemoteTask(ImageContainer imageContainer, Uri entryUri) {
            this.imageContainer = imageContainer;
            this.entryUri = entryUri;
            nCount = 0;
        }

        @Override
        public void run() {
            // A request cancelled while waiting in the remote queue is skipped before any provider
            // work.
            if (imageContainer.isCanceled()) {
                return;
            }
            nCount++;
            if (ENABLE_LOGGING)
                Log.d(TAG, "loadFromRemote start for " + imageContainer.getRequest());
            Uri.Builder builder = entryUri.buildUpon();
            // The cache flags ask the provider not to read its cache but to store the result;
            // width and height pass the request's max size.
            builder.appendQueryParameter("skip_cache_put", Boolean.toString(false));
            builder.appendQueryParameter("skip_cache_get", Boolean.toString(true));
            builder.appendQueryParameter("width", Integer.toString(imageContainer.mRequest.getMaxWidth()));
            builder.appendQueryParameter("height", Integer.toString(imageContainer.mRequest.getMaxHeight()));
            // The worker thread's id is sent as group_id, as in the file-cache read.
            builder.appendQueryParameter("group_id", Long.toString(Thread.currentThread().getId()));

            try {
                // loadBitmap posts the result itself, so the returned bitmap is not needed here.
                loadBitmap(imageContainer, builder.build());
            } catch (FileNotFoundException e) {
                // A FileNotFoundException, whether from a cancel or a missing entry, is only
                // logged.
                if (ENABLE_LOGGING)
                    Log.d(TAG, "FileNotFoundException for " + imageContainer.getRequest());
            }
        }
    }

    /**
     * Runs on a file-cache worker. It tries a local media copy, then the gate callback, then the
     * provider's cached thumbnail, and hands off to the remote pool when the cache has nothing or
     * only an entry too small for the request.
     */
    private class LoadFromFileCacheTask implements Runnable {
        /**
         * Size bound for local thumbnails: requests whose larger side is below this may be served
         * from a MediaStore thumbnail, and it is the default larger side assumed for a local thumb
         * file.
         */
        private final static int LOCAL_MEDIA_STORE_THUMB_MAX = 512;
        private final ImageContainer imageContainer;
        /**
         * Stays null for loadImage; only loadImageFast's task sets it.
         */
        private CallBackGate callbackObject = null;

        public LoadFromFileCacheTask(ImageContainer imageContainer) {
            this.imageContainer = imageContainer;
        }

        public LoadFromFileCacheTask(ImageContainer imageContainer, CallBackGate paramCallbackObject) {
            this.imageContainer = imageContainer;
            callbackObject = paramCallbackObject;
        }

        @Override
        public void run() {
            // A request cancelled while waiting in the queue is skipped before any I/O.
            if (imageContainer.isCanceled()) {
                return;
            }

            if (ENABLE_LOGGING)
                Log.d(TAG, "loadFromFileCache start for " + imageContainer.getRequest());

            // On success loadLocalCopy has already posted the bitmap, so the rest of run is
            // skipped.
            boolean didLoad = loadLocalCopy();

            if (!didLoad) {
                // attempt to load from remote
                CloudGatewayImageRequest request = imageContainer.getRequest();
                long rowId = request.getRowId();

                // The gate is tried only for media type 1; its bitmap is scaled like the others,
                // and an OutOfMemoryError falls through to the provider.
                if (callbackObject != null && request.getMediaType() == 1) {
                    Bitmap bitmap = null;

                    try {
                        bitmap = callbackObject.fastLoadBitmap(mContext, rowId, 1);
                        if (bitmap != null) {
                            bitmap = createFineScaledBitmap(bitmap, request.getMaxWidth(), request.getMaxHeight());
                        }
                    } catch (OutOfMemoryError oome) {
                        if (ENABLE_LOGGING) {
                            Log.v(TAG, "Out of memory fine-scaling Bitmap.", oome);
                        }
                        bitmap = null;
                    }

                    if (bitmap != null) {
                        dispatchBitmapResult(imageContainer, bitmap);
                        return;
                    }
                }

                Uri entryUri;
                // Types 2, 13 and 14 are looked up by album id and type 12 by row id. Any other
                // type throws on the worker thread.
                switch (request.getMediaType()) {
                case 1:
                    entryUri = CloudGatewayMediaStore.Images.Thumbnails.getEntryUri(rowId);
                    break;
                case 2:
                case 13:
                case 14:
                    entryUri = CloudGatewayMediaStore.Audio.AlbumArt.getEntryUri(request.getAlbumId());
                    break;
                case 3:
                    entryUri = CloudGatewayMediaStore.Video.Thumbnails.getEntryUri(rowId);
                    break;
                case 12:
                    entryUri = CloudGatewayMediaStore.Audio.AlbumArt.getEntryUri(rowId);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported mediaType " + request.getMediaType()
                            + " in image request " + request);
                }

                // read from filecache
                Cursor cursor = null;
                int cacheActualWidth;
                int cacheActualHeight;
                int cacheRequestedWidth;
                int cacheRequestedHeight;
                int fullWidth;
                int fullHeight;
                try {
                    // Reads the metadata of the provider's cached thumbnail entry before any
                    // pixels are read.
                    cursor = mContext.getContentResolver().query(entryUri, null, null, null, null);

                    if (imageContainer.isCanceled()) {
                        return;
                    }

                    // No cursor or no row means no cached entry, so the fetch goes straight to the
                    // remote pool.
                    if (cursor == null) {
                        startRemoteLoad(entryUri);
                        return;
                    }

                    if (!cursor.moveToFirst()) {
                        startRemoteLoad(entryUri);
                        return;
                    }

                    // The columns give the cached thumbnail's actual size, the size it was made
                    // for, and the full image size.
                    cacheActualWidth = cursor.getInt(cursor.getColumnIndex("thumb_width"));
                    cacheActualHeight = cursor.getInt(cursor.getColumnIndex("thumb_height"));
                    cacheRequestedWidth = cursor.getInt(cursor.getColumnIndex("width"));
                    cacheRequestedHeight = cursor.getInt(cursor.getColumnIndex("height"));

                    fullWidth = cursor.getInt(cursor.getColumnIndex("full_width"));
                    fullHeight = cursor.getInt(cursor.getColumnIndex("full_height"));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // cache_only asks the provider to serve only its stored file; group_id carries the
                // worker thread's id.
                Uri loadFromCacheUri = entryUri.buildUpon()
                        .appendQueryParameter("cache_only", Boolean.TRUE.toString())
                        .appendQueryParameter("group_id", Long.toString(Thread.currentThread().getId())).build();
                // Sample size comes from the cached file's actual size, e.g. a 1024x768 thumbnail
                // for a 256x256 request gives 768/256 = 3.
                imageContainer.bitmapFactoryOptions.inSampleSize = calcScaleFactor(request, cacheActualWidth,
                        cacheActualHeight);

                Bitmap bitmap;
                // try to read from filecache
                try {
                    // loadBitmap already posts this bitmap; here it only decides whether a larger
                    // remote fetch follows.
                    bitmap = loadBitmap(imageContainer, loadFromCacheUri);
                } catch (FileNotFoundException e) {
                    // FNFE may be thrown both due to request being canceled or remote query, so only initiate
                    // remote query when not canceled.
                    if (!imageContainer.isCanceled()) {
                        startRemoteLoad(entryUri);
                    }
                    return;
                }
                // possibly a preview thumbnail, get the full one
                // check if there is cache
                if (!imageContainer.isCanceled() && bitmap != null && cacheRequestedWidth < fullWidth
                        && cacheRequestedHeight < fullHeight) {
                    CloudGatewayBitmapInfo bitmapInfo = new CloudGatewayBitmapInfo(bitmap, cacheRequestedWidth,
                            cacheRequestedHeight);
                    if (isBitmapTooSmall(bitmapInfo, request)) {
                        startRemoteLoad(entryUri);
                        return;
                    }
                }
            }
        }

        /**
         * The remote task keeps the request's priority in the remote queue.
         */
        private void startRemoteLoad(Uri entryUri) {
            mRemoteExecutor.execute(new FIFOPriofityRunnable(new LoadFromRemoteTask(imageContainer, entryUri),
                    imageContainer.getRequest().getPriority()));
        }

        /**
         * Lends the scratch buffer, decodes by media type (1, 2 and 12, 3; any other type stays
         * null) and scales the result. An OutOfMemoryError just gives null.
         */
        private Bitmap loadLocalBitmap() {
            final CloudGatewayImageRequest request = imageContainer.mRequest;
            Bitmap result = null;
            boolean releaseDecodeBuffer = false;
            if (imageContainer.bitmapFactoryOptions.inTempStorage == null) {
                imageContainer.bitmapFactoryOptions.inTempStorage = sDecodeBuffer.get();
                releaseDecodeBuffer = true;
            }
            try {
                switch (request.getMediaType()) {
                case 1:
                    result = loadLocalBitmapImage(request, imageContainer.bitmapFactoryOptions);
                    break;
                case 2:
                case 12:
                    result = loadLocalBitmapAlbumArt(request, imageContainer.bitmapFactoryOptions);
                    break;
                case 3:
                    result = loadLocalBitmapVideo(request, imageContainer.bitmapFactoryOptions);
                    break;
                }
            } catch (OutOfMemoryError oome) {
                // no-op
            }
            if (releaseDecodeBuffer) {
                imageContainer.bitmapFactoryOptions.inTempStorage = null;
            }
            if (result != null) {
                result = createFineScaledBitmap(result, request.getMaxWidth(), request.getMaxHeight());
            }
            return result;
        }

        /**
         * Uses the local thumbnail file, or else the MediaStore mini thumbnail, only when the
         * request's larger side is below the thumbnail's larger side (512 if unknown). Otherwise
         * it decodes the full file with a sample size. Example: a 300x300 request with a 320x240
         * thumb uses the thumb file; an 800x600 request decodes the full file.
         */
        private Bitmap loadLocalBitmapImage(final CloudGatewayImageRequest request, final Options bitmapOptions) {
            Bitmap result = null;
            int maxRequestDimen = Math.max(request.getMaxWidth(), request.getMaxHeight());
            int maxLocalThumbDimen = LOCAL_MEDIA_STORE_THUMB_MAX;
            if (request.getLocalThumbWidth() > 0 && request.getLocalThumbHeight() > 0) {
                maxLocalThumbDimen = Math.max(request.getLocalThumbWidth(), request.getLocalThumbHeight());
            }
            ParcelFileDescriptor pfd = null;
            try {
                if (!TextUtils.isEmpty(request.getLocalThumbData()) && maxRequestDimen < maxLocalThumbDimen) {
                    pfd = getFileDescriptorForPath(request.getLocalThumbData());
                    result = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bitmapOptions);
                } else if (request.getLocalSourceMediaId() > 0 && (maxRequestDimen < maxLocalThumbDimen)) {
                    result = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                            request.getLocalSourceMediaId(), Thread.currentThread().getId(),
                            MediaStore.Images.Thumbnails.MINI_KIND, bitmapOptions);
                } else {
                    // read image source file width/height if it wasn't retrieved
                    if (request.getMediaWidth() == 0 || request.getMediaHeight() == 0) {
                        bitmapOptions.inJustDecodeBounds = true;
                        pfd = getFileDescriptorForPath(request.getLocalData());
                        BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bitmapOptions);
                        pfd.close();
                        bitmapOptions.inJustDecodeBounds = false;
                    } else {
                        // Known dimensions are copied into the out fields so calcScaleFactor reads
                        // the same fields either way.
                        bitmapOptions.outWidth = request.getMediaWidth();
                        bitmapOptions.outHeight = request.getMediaHeight();
                    }
                    bitmapOptions.inSampleSize = calcScaleFactor(request, bitmapOptions.outWidth, bitmapOptions.outHeight);
                    pfd = getFileDescriptorForPath(request.getLocalData());
                    result = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bitmapOptions);
                }
            } catch (FileNotFoundException fnf) {
                if (ENABLE_LOGGING)
                    Log.e(TAG, "FileNotFoundException for " + request, fnf);
            } catch (IOException ioe) {
                if (ENABLE_LOGGING)
                    Log.e(TAG, "IOException for " + request, ioe);
            } finally {
                if (pfd != null) {
                    // ParcelFileDescriptor implements Closeable only from API 16, so older
                    // versions call close directly.
                    if (Build.VERSION.SDK_INT >= 16) {
                        closeInputStreamQuietly(pfd);
                    } else {
                        try {
                            pfd.close();
                        } catch (IOException ioe) {
                            // quiet
                        }
                    }
                }
            }
            return result;
        }

        private ParcelFileDescriptor getFileDescriptorForPath(String path) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Decodes the local thumbnail file when a path is given, and otherwise asks MediaStore for
         * the mini thumbnail of the local media id. No sample size is set here.
         */
        private Bitmap loadLocalBitmapVideo(final CloudGatewayImageRequest request, final Options bitmapOptions) {
            Bitmap result = null;
            if (!TextUtils.isEmpty(request.getLocalThumbData())) {
                ParcelFileDescriptor pfd = null;
                try {
                    pfd = getFileDescriptorForPath(request.getLocalThumbData());
                    result = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bitmapOptions);
                } catch (IOException ioe) {
                    if (ENABLE_LOGGING)
                        Log.e(TAG, "IOException for " + request, ioe);
                } finally {
                    if (pfd != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            closeInputStreamQuietly(pfd);
                        } else {
                            try {
                                pfd.close();
                            } catch (IOException ioe) {
                                // quiet
                            }
                        }
                    }
                }
            } else {
                result = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(),
                        request.getLocalSourceMediaId(), Thread.currentThread().getId(),
                        MediaStore.Video.Thumbnails.MINI_KIND, bitmapOptions);
            }
            return result;
        }

        /**
         * Takes the art path from the request, or else from MediaStore's album table by album id.
         * It then reads the image twice, first for bounds to set the sample size, then for pixels.
         */
        private Bitmap loadLocalBitmapAlbumArt(final CloudGatewayImageRequest request, final Options bitmapOptions) {
            Bitmap result = null;
            String path = request.getLocalThumbData();

            ContentResolver cr = mContext.getContentResolver();

            if (TextUtils.isEmpty(path)) {
                Cursor c = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Albums.ALBUM_ART }, "_id=?",
                        new String[] { Long.toString(request.getLocalSourceAlbumId()) }, null);
                // If the query returns nothing, path stays empty and openAlbumArtInputStream falls
                // back to the provider Uri.
                if (c != null) {
                    if (c.moveToFirst()) {
                        path = c.getString(0);
                    }
                    c.close();
                }
            }

            ParcelFileDescriptor pfd = null;
            try {
                // read album art width/height to compute the sample size
                pfd = openAlbumArtInputStream(cr, path, request);
                // Header-only pass; the descriptor is then closed and reopened because that read
                // has consumed it.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bitmapOptions);
                bitmapOptions.inJustDecodeBounds = false;

                bitmapOptions.inSampleSize = calcScaleFactor(request, bitmapOptions.outWidth, bitmapOptions.outHeight);
                pfd.close();
                pfd = null;

                pfd = openAlbumArtInputStream(cr, path, request);
                result = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bitmapOptions);
            } catch (IOException ioe) {
                if (ENABLE_LOGGING)
                    Log.d(TAG, "Error loading local album art:" + request, ioe);
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException ioe) {
                        // quiet
                    }
                }
            }
            return result;
        }

        private ParcelFileDescriptor openAlbumArtInputStream(final ContentResolver cr, final String path,
                final CloudGatewayImageRequest request) throws IOException {
            ParcelFileDescriptor result = null;
            if (!TextUtils.isEmpty(path)) {
                try {
                    result = getFileDescriptorForPath(path);
                } catch (Exception e) {
                    // no op
                }
            }
            if (result == null) {
                Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                        request.getLocalSourceAlbumId());
                result = cr.openFileDescriptor(uri, "r");
            }
            return result;
        }

        /**
         * Returns true only when a bitmap was decoded and posted; false sends the task on to the
         * gate and the provider.
         */
        private boolean loadLocalCopy() {
            boolean didLoad = false;
            if (canLoadLocalCopy()) {
                Bitmap bitmap = loadLocalBitmap();
                didLoad = (bitmap != null);
                if (didLoad) {
                    dispatchBitmapResult(imageContainer, bitmap);
                }
            }
            return didLoad;
        }

        /**
         * Type 1 qualifies with a local media id and a request below 512, or with any local data
         * path. Types 2 and 12 need a local album id, and type 3 a local media id. Every other
         * type, such as 13 or 14, returns false. Example: 256x256 with media id 9 gives true;
         * 600x400 with no path gives false.
         */
        private boolean canLoadLocalCopy() {
            boolean result = false;

            CloudGatewayImageRequest request = imageContainer.mRequest;

            switch (request.getMediaType()) {
            case 1:
                result = (Math.max(request.getMaxWidth(), request.getMaxHeight()) < LOCAL_MEDIA_STORE_THUMB_MAX && request
                        .getLocalSourceMediaId() > 0)
                        || !TextUtils.isEmpty(request.getLocalData());
                break;
            case 2:
            case 12:
                result = request.getLocalSourceAlbumId() > 0;
                break;
            case 3:
                result = request.getLocalSourceMediaId() > 0;

                break;
            }
            return result;
        }
    }
}
