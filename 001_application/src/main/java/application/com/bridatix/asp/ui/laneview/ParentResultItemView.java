/*
 * Abstract list item that shows the image for one Source, using a cached bitmap when there is one
 * and otherwise queueing itself on the injected bitmapIssuer. bind records the source and the
 * BitmapIssuer.commonSize it was bound at, and resets the two size flags. It then picks a cache
 * entry at the common size, or at size 3 during fast scroll. setBitmapWith takes a bitmap later,
 * on the UI thread. It drops the bitmap when the view has since been rebound to another source.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import application.com.bridatix.asp.ASPApplication;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;

@EViewGroup
public abstract class ParentResultItemView extends RelativeLayout {

    Context mContext;

    public ParentResultItemView(Context context) {
        super(context);
        mContext = context;
    }

    protected Source source;
    protected int prevSize = 1;
    public int tryCount = 0;
    boolean isSelected = false;
    @Bean
    BitmapIssuer bitmapIssuer;

    /*
     * Bind view with source data.
     */
    public boolean bind(Source source, int position, int laneNum, ISourceHelper sourceHelper, int laneCount) {

        // @1 is there change?
        if ((this.source == source) && (prevSize == BitmapIssuer.commonSize)) {
            // Returning false tells the caller that the same Source object is already shown at the
            // current common size, so nothing was redone.
            return false;
        }
        // A real rebind starts the retry counter again for the new source.
        tryCount = 0;

        // @2 source change
        this.source = source;
        prevSize = BitmapIssuer.commonSize;
        needLargeIconView = false;
        isSmallIconView = false;

        // @3 try to get cache and set a bitmap=null if loading
        DrawableCache.BitmapContainer container = null;
        boolean doImageLoading = true;
        // With fast scroll enabled and a very fast scroll in progress, no cache lookup is made and
        // the view is marked as a small icon.
        if (ASPApplication.ENABLE_FAST_SCROLL && MultiLaneView.mInVeryFastScroll) {
            doImageLoading = false;

        }
        if (doImageLoading) {
            container = DrawableCache.get(source.id, BitmapIssuer.commonSize);
            if (container == null) {
                //use small size in real-fast scroll
                if ((BitmapIssuer.commonSize < 3) && (MultiLaneView.mInFastScroll)) {
                    container = DrawableCache.get(source.id, 3);
                    if (container != null)
                        isSmallIconView = true;
                }
            }
        } else {
            isSmallIconView = true;
        }

        ImageView im = getImageView();
        if (im instanceof ImageCrashableView) {
            ImageCrashableView tmpIm = (ImageCrashableView) im;
            tmpIm.setSource(source.mediaType, source.id, source.orientation);
        }
        if (container == null) {
            // A large icon is wanted only when the common size is below 3 and no fast scroll is
            // running.
            if ((BitmapIssuer.commonSize < 3)  && (!MultiLaneView.mInFastScroll)) {
                needLargeIconView = true;
            }
            // Clears the image so the previous bitmap does not stay on screen while this view
            // waits in the bitmapIssuer queue.
            getImageView().setImageBitmap(null);
            bitmapIssuer.addFirst(this);
        } else {
            getImageView().setImageBitmap(container.bitmap);
            // A dirty cached bitmap is shown at once but still queued to be loaded again.
            if (container.isDirty)
                bitmapIssuer.addFirst(this);
        }
        return true;
    }

    public void refreshLargeIcon() {
        needLargeIconView = true;
        bitmapIssuer.addFirst(this);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void setBitmapWith(Bitmap bitmap, Source meta, boolean smallIcon) {
        // Compares by identity: a bitmap for a source this view no longer holds is ignored.
        if (meta == source) {
            // Fades the bitmap in over 500 ms only when the view currently shows no bitmap;
            // replacing an existing bitmap is immediate.
            if (((BitmapDrawable) getImageView().getDrawable()).getBitmap() == null) {
                getImageView().setAlpha(0.0f);
                getImageView().setImageBitmap(bitmap);
                getImageView().animate().alpha(1.0f).setDuration(500);
            } else {
                getImageView().setImageBitmap(bitmap);
            }
            isSmallIconView = smallIcon;
        }
    }

    public boolean isSmallIconView = false, needLargeIconView = false;
    protected abstract ImageView getImageView();

    public Source getSource() {
        return source;
    }

    protected abstract View getContainerView();

    protected abstract void setImageColorFilter(int color);

}
