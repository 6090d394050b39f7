/*
 * Pairs a bitmap with a copy of its image info and counts its users, recycling the bitmap when the
 * last counted user releases it. Callers retain before use and release afterwards.
 * releaseForFinalizer lowers the count without ever recycling. The counting methods synchronize on
 * the instance, so retain and release from different threads do not interleave.
 */
package uicommon.com.bridatix.asp.util.bitmap;

import android.graphics.Bitmap;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(BitmapInfo.class);

    private final ImageInfo imageInfo;
    private final Bitmap bitmap;
    private int refCount;

    public BitmapInfo(final ImageInfo imageInfo, final Bitmap bitmap) {
        this.imageInfo = new ImageInfo(imageInfo);
        this.bitmap = bitmap;
        this.refCount = 0;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A retain on an already recycled bitmap leaves the count unchanged, so callers should check
     * isRecycled.
     */
    public synchronized final void retain() {
        // if we've already been recycled, we cannot use it
        if (!bitmap.isRecycled()) {
            ++refCount;
        }
    }

    public synchronized final void release() {
        // Example: after two retains, the first release leaves the count at 1 and keeps the
        // bitmap. The second brings it to 0 and recycles it. Calls at count 0 do nothing.
        if (refCount > 0) {
            --refCount;
            if (refCount == 0 && !bitmap.isRecycled()) {
                LOGGER.trace("Recycling bitmap. ImageInfo: {} size: {} bytes.", imageInfo, bitmap.getByteCount());
                bitmap.recycle();
            }
        }
    }

    /**
     * Even when the count reaches 0 here, the bitmap is not recycled.
     */
    public synchronized final void releaseForFinalizer() {
        if (refCount > 0) {
            --refCount;
            LOGGER.trace("Released in finalizer. No recycle. ImageInfo: {} refCount: {}.", imageInfo, refCount);
        }
    }

    public final boolean isRecycled() {
        return bitmap.isRecycled();
    }
}
