/*
 * Holds decoded bitmaps in a memory cache capped by total byte size, keyed by each bitmap's
 * ImageInfo, and drops the least recently used entries when full. Each stored BitmapInfo is
 * retained when it is added and released in entryRemoved when it is evicted, removed, replaced or
 * cleared, so each retain is paired with one release. A separate counter tracks the item count for
 * toString; it is raised on add and lowered in entryRemoved.
 */
package application.com.bridatix.asp.util;

import android.support.v4.util.LruCache;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;

import java.text.DecimalFormat;

import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.bitmap.BitmapInfo;
import uicommon.com.bridatix.asp.util.bitmap.Utils;

/**
 * In-memory LRU cache of bitmaps keyed by image info.
 */
public class ImageCache {
    private static final String TAG = "mfl_ImageCache";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_CACHE;

    private MemCache mMemoryCache;

    /**
     * Initialize a new instance of the image cache
     */
    public ImageCache(int maxSize) {
        init(maxSize);
    }

    /**
     * Finishes initalization of the image cache
     */
    private void init(int maxSize) {
        mMemoryCache = new MemCache(maxSize);
    }

    public void addBitmapToCache(BitmapInfo bitmapInfo) {
        if (bitmapInfo == null || bitmapInfo.getImageInfo() == null || bitmapInfo.getBitmap() == null) {
            return;
        }

        // make sure you don't under write an existing larger bitmap with a smaller one!
        BitmapInfo oldBitmapInfo = mMemoryCache.get(bitmapInfo.getImageInfo());
        // An existing entry wins when it is at least as wide or at least as tall as the new
        // bitmap; for example, a cached 200x100 keeps its place against 300x80 but is replaced by
        // 300x150.
        if (oldBitmapInfo != null && (oldBitmapInfo.getBitmap().getWidth() >= bitmapInfo.getBitmap().getWidth() || oldBitmapInfo.getBitmap().getHeight() >= bitmapInfo.getBitmap().getHeight())) {
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "::addBitmapToCache: larger bitmap already exists: " + bitmapInfo.getImageInfo());
            }
        } else {
            // Replacing a key makes LruCache call entryRemoved for the old value, which lowers the
            // count and releases it, so the entryAdded below keeps the count equal to the number
            // of keys.
            mMemoryCache.put(bitmapInfo.getImageInfo(), bitmapInfo);
            bitmapInfo.retain();
            mMemoryCache.entryAdded();
        }
    }

    public BitmapInfo getBitmapFromMemCache(ImageInfo info) {
        BitmapInfo result = null;
        if (mMemoryCache != null) {
            result = mMemoryCache.get(info);
            // The cached ImageInfo is the same object that was used as the key when the entry was
            // added, so this also updates the stored entry for later lookups.
            if (result != null && result.getImageInfo().getOrientation() != info.getOrientation()) {
                // take the orientation from the incoming image info
                result.getImageInfo().setOrientation(info.getOrientation());
            }
        }
        return result;
    }

    public BitmapInfo removeBitmapFromMemCache(ImageInfo info) {
        BitmapInfo result = null;
        if (mMemoryCache != null) {
            result = mMemoryCache.remove(info);
        }
        return result;
    }

    public void clearCaches() {
        mMemoryCache.evictAll();
    }

    @Override
    public String toString() {
        final int size = mMemoryCache.size();
        final int maxSize = mMemoryCache.maxSize();
        DecimalFormat df = new DecimalFormat("#.#");
        // Sizes are in bytes because sizeOf returns bitmap byte counts; for example, 6 MB used of
        // 12 MB gives 50.
        int percentFull = (int)(((double)mMemoryCache.size() / mMemoryCache.maxSize()) * 100);

        return "ImageCache: " +
                df.format((double)size / UiUtils.BYTES_PER_MEGABYTE) + "/" + df.format((double)maxSize / UiUtils.BYTES_PER_MEGABYTE) + " Meg" +
                " (" + percentFull + "%), items: " + mMemoryCache.getNumEntries();
    }

    public void trimToSize(float percent) {
        // percent is a fraction of the maximum, not a value from 0 to 100: 0.5 on a
        // 20,000,000-byte cache trims down to 10,000,000 bytes, evicting least recently used
        // entries through entryRemoved.
        int newSize = (int)(mMemoryCache.maxSize() * percent);
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::trimToSize trimming to " + newSize + " bytes from " + mMemoryCache.size() + ".");
        }
        mMemoryCache.trimToSize(newSize);
    }

    private static final class MemCache extends LruCache<ImageInfo, BitmapInfo> {
        private int mNumEntries = 0;

        public MemCache(int maxSize) {
            super(maxSize);
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "Mem cache initial size: " + maxSize);
            }
        }

        @Override
        protected int sizeOf(ImageInfo key, BitmapInfo value) {
            // Must use the same units as the constructor's maxSize; here each entry costs its
            // bitmap's byte size.
            return Utils.getBitmapSize(value.getBitmap());
        }

        @Override
        protected void entryRemoved(boolean evicted, ImageInfo key, BitmapInfo oldBitmapInfo, BitmapInfo newBitmapInfo) {
            super.entryRemoved(evicted, key, oldBitmapInfo, newBitmapInfo);
            mNumEntries--;
            if (evicted && LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "Mem cache LRU off list: " + key.toString() + " bmp size:" + Utils.getBitmapSize(oldBitmapInfo.getBitmap()));
            }
            oldBitmapInfo.release();
        }

        protected void entryAdded() {
            mNumEntries++;
        }

        protected int getNumEntries() {
            return mNumEntries;
        }
    }

}
