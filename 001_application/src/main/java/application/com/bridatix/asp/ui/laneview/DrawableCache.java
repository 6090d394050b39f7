/*
 * Keeps each lane thumbnail in one LruCache for the whole process, with a size limit counted in
 * bitmap bytes. The key joins the id and the size, so one source's thumbnails for different lane
 * counts are kept apart.
 */
package application.com.bridatix.asp.ui.laneview;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the lane thumbnails, by source id and size (1 to 3 lanes; 3 is the smallest).
 */
public class DrawableCache {

    public static class BitmapContainer {
        public Bitmap bitmap;
        /**
         * Starts false; BitmapIssuer loads again when it finds a container marked dirty.
         */
        public boolean isDirty = false;

        BitmapContainer(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    private static final LruCache<String, BitmapContainer> sCache =
            new LruCache<String, BitmapContainer>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, BitmapContainer value) {
                    // Counts bytes so entries weigh against the byte limit.
                    return value.bitmap.getByteCount();
                }
            };

    public static BitmapContainer get(int id, int size) {
        // For example, id 42 and size 3 give the key "42_3".
        return sCache.get(id + "_" + size);
    }

    static void put(int id, int size, Bitmap bitmap) {
        sCache.put(id + "_" + size, new BitmapContainer(bitmap));
    }
}
