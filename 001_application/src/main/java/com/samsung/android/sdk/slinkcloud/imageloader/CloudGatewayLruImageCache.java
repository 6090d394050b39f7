/*
 * Keeps decoded bitmaps in memory by string key, with the total size counted in bitmap bytes, and
 * empties itself when the system asks the app to trim memory. The static create sizes the cache as
 * a fraction of the app's memory class, caps it at 30,000,000 bytes, and then calls the
 * constructor. The constructor registers trim callbacks on the application context only when
 * minTrimMemoryLevel is not negative. Get and put go straight to the LruCache, clearCache drops
 * every entry, and destroy also removes the registered callbacks.
 */
package com.samsung.android.sdk.slinkcloud.imageloader;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.util.LruCache;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.lang.ref.WeakReference;

public class CloudGatewayLruImageCache implements CloudGatewayImageCache {
    private static final String TAG = CloudGatewayLruImageCache.class.getSimpleName();

    private final Context mContext;
    private final MyLruCache mCache;
    private final MyComponentCallbacks mComponentCallbacksListener;
    private final int mMinTrimMemoryLevel;


    /**
     * The fraction must lie strictly between 0 and 1. For example, a 64 MB class at 0.25 gives
     * 64*1024*1024*0.25 = 16,777,216 bytes, which is under the cap, while a 512 MB class gives
     * 134,217,728, which is cut to 30,000,000.
     */
    public static CloudGatewayLruImageCache create(Context context, float maxPercentageOfMemory, int minTrimMemoryLevel) {
        if (maxPercentageOfMemory <= 0 || maxPercentageOfMemory >= 1) {
            throw new IllegalArgumentException("maxPercentageOfMemory must be between 0 and 1");
        }
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Apps that set the large-heap flag are sized from the larger memory class.
        int memoryClass = largeHeap ? am.getLargeMemoryClass() : am.getMemoryClass();
        int maxSizeInBytes = (int) ((memoryClass * 1024 * 1024) * maxPercentageOfMemory);
        Log.i("INFO", "maxSizeInBytes=" + maxSizeInBytes);
        if (maxSizeInBytes > 30000000)
            maxSizeInBytes = 30000000;
        return new CloudGatewayLruImageCache(context, maxSizeInBytes, minTrimMemoryLevel);
    }

    public CloudGatewayLruImageCache(Context context, int maxSizeInBytes, int minTrimMemoryLevel) {
        // Holding the application context keeps the cache from pinning an activity, but the
        // callbacks stay registered until destroy runs.
        mContext = context.getApplicationContext();
        mCache = new MyLruCache(maxSizeInBytes);
        mMinTrimMemoryLevel = minTrimMemoryLevel;
        // A negative level turns automatic trimming off, so destroy then has nothing to
        // unregister.
        if (minTrimMemoryLevel >= 0) {
            mComponentCallbacksListener = new MyComponentCallbacks();

            mContext.registerComponentCallbacks(mComponentCallbacksListener);
        } else {
            mComponentCallbacksListener = null;
        }
    }

    @Override
    public CloudGatewayBitmapInfo getBitmapInfo(String key) {
        return mCache.get(key);
    }

    @Override
    public void putBitmapInfo(String key, CloudGatewayBitmapInfo bitmapInfo) {
        mCache.put(key, bitmapInfo);
    }

    public void destroy() {
        clearCache();

        if (mComponentCallbacksListener != null) {

            mContext.unregisterComponentCallbacks(mComponentCallbacksListener);
        }
    }

    public void clearCache() {
        mCache.evictAll();

        // A collection is requested after evicting so the released bitmap memory can be reclaimed
        // sooner.
        System.gc();
    }

    private static class MyLruCache extends LruCache<String, CloudGatewayBitmapInfo> {

        public MyLruCache(int maxBytes) {
            super(maxBytes);
        }

        /**
         * Sizing each entry by its bitmap's byte count makes the max size a byte budget, so every
         * stored info needs a non-null bitmap.
         */
        @Override
        protected int sizeOf(String key, CloudGatewayBitmapInfo value) {
            return value.getBitmap().getByteCount();
        }
    }

    private final class MyComponentCallbacks implements ComponentCallbacks2 {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public void onLowMemory() {

        }

        @Override
        public void onTrimMemory(int level) {
            // Any trim level at or above the configured one clears the whole cache, and no level
            // trims only part of it.
            if (level >= mMinTrimMemoryLevel) {
                if (CloudGatewayMediaStore.ENABLE_LOGGING) {
                    Log.d(TAG, "Clearing cache in onTrimMemory level=" + level);
                }
                Log.d(TAG, "onTrimMemory=" + level);
                clearCache();
            }
        }
    }


    private static final class OnDatabaseValidityReceiver extends BroadcastReceiver {
        /**
         * The weak reference lets the cache be collected while this receiver stays registered, and
         * once the cache is gone the next broadcast unregisters the receiver.
         */
        private final WeakReference<CloudGatewayLruImageCache> mRef;

        public OnDatabaseValidityReceiver(CloudGatewayLruImageCache cache) {
            mRef = new WeakReference<CloudGatewayLruImageCache>(cache);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            CloudGatewayLruImageCache cache = mRef.get();

            if (cache != null) {


                cache.mCache.evictAll();
            } else {

                context.unregisterReceiver(this);
            }
        }
    }
}
