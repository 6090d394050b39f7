package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.LinkedBlockingDeque;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import platform.com.bridatix.asp.media.AspThumbnailCache;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Loads the lane thumbnails on one background thread, the most recently queued view first, keeps
 * them in DrawableCache and hands them to the views.
 */
@EBean(scope = EBean.Scope.Singleton)
public class BitmapIssuer {

    private static final String TAG = "BitmapIssuer";
    private static final int MAX_TRY_COUNT = 3;

    /** the lane count the thumbnails are made for (1 to 3; 3 gives the smallest) **/
    public static int commonSize = 1;

    @RootContext
    Context context;

    private final LinkedBlockingDeque<ParentResultItemView> mQueue = new LinkedBlockingDeque<ParentResultItemView>();
    private Thread mWorker = null;

    /**
     * commonSize is static, so this changes the size for every view.
     */
    public void setSize(int size) {
        commonSize = size;
    }

    /**
     * A view already waiting moves to the front instead of being queued twice. The worker is made
     * once, on the first call; synchronized keeps two calls from each starting one.
     */
    public synchronized void addFirst(ParentResultItemView view) {
        mQueue.remove(view);
        mQueue.addFirst(view);
        if (mWorker == null) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // takeFirst blocks while the queue is empty.
                            issue(mQueue.takeFirst());
                        } catch (InterruptedException e) {
                            // An interrupt ends the worker; any other failure is logged and the
                            // loop goes on with the next view.
                            return;
                        } catch (Exception e) {
                            Log.e(TAG, "thumbnail load failed", e);
                        }
                    }
                }
            }, TAG);
            // A daemon thread does not keep the process alive.
            mWorker.setDaemon(true);
            mWorker.start();
        }
    }

    private void issue(ParentResultItemView view) {
        Source source = view.getSource();
        // Only TYPE_SOURCE items have thumbnails.
        if (source == null || source.type != Source.TYPE_SOURCE) {
            return;
        }
        // Outside a large-icon request, a view in a multi-lane size first gets the small thumbnail.
        int size = (view.needLargeIconView || commonSize >= 3) ? commonSize : 3;
        DrawableCache.BitmapContainer container = DrawableCache.get(source.id, size);
        Bitmap bitmap = (container == null || container.isDirty) ? load(source, size) : container.bitmap;
        if (bitmap == null) {
            // A failed view is retried at the back: tries 1 and 2 requeue it, the third drops it.
            if (++view.tryCount < MAX_TRY_COUNT) {
                mQueue.addLast(view);
            }
            return;
        }
        // smallIcon is true when a smaller size than commonSize was loaded.
        view.setBitmapWith(bitmap, source, size != commonSize);
    }

    private Bitmap load(Source source, int size) {
        // For example, 1080 px wide: size 1 gives 360 px, size 3 gives 120 px, never below
        // MIN_WIDTH.
        int px = Math.max(AspThumbnailCache.MIN_WIDTH, context.getResources().getDisplayMetrics().widthPixels / (size * 3));
        Bitmap bitmap = AspThumbnailCache.getInstance(context).getFastThumbnailForSinglAPK(context.getContentResolver(),
                source.id, source.mediaType, px, px, px, null, source.deviceId, false);
        if (bitmap == null) {
            return null;
        }
        DrawableCache.put(source.id, size, bitmap);
        // The drag shadow of the lane views takes the small thumbnail of each dragged source.
        if (size != 3 && DrawableCache.get(source.id, 3) == null) {
            // For example, px 360 at size 1 gives 120, the side a size-3 load would have.
            int small = Math.max(AspThumbnailCache.MIN_WIDTH, px * size / 3);
            DrawableCache.put(source.id, 3, Bitmap.createScaledBitmap(bitmap, small, small, true));
        }
        return bitmap;
    }
}
