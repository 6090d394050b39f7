package player.bridatix.asp.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Method;

/**
 * ViewPager for PagerAdapterEx. Its page-change listener also learns the page selected before and
 * whether the user's drag made the change; transformPage() applies the page transformer again
 * after the layout changed without a scroll.
 */
public class ViewPagerEx extends ViewPager {

    /**
     * The one-argument onPageSelected has an empty default, so implementers write only the
     * three-argument form. The wrapper in setOnPageChangeListener never calls it.
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
        void onPageSelected(int position, int oldPosition, boolean fromTouch);

        @Override
        default void onPageSelected(int position) {
        }
    }

    private PageTransformer mTransformer;
    /** An item set before the adapter came, shown once it comes (ViewPager would drop it). */
    private int mPendingItem = -1;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapterEx adapter) {
        super.setAdapter(adapter);
        // Only a non-null adapter takes the pending item; setting null keeps it for the next
        // adapter.
        if (adapter != null && mPendingItem >= 0) {
            setCurrentItem(mPendingItem, false);
            mPendingItem = -1;
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // With no adapter, ViewPager drops the item, so it is kept here. With an adapter, any
        // older pending item is cleared so a later setAdapter does not jump back to it.
        mPendingItem = getAdapter() == null ? item : -1;
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        mPendingItem = getAdapter() == null ? item : -1;
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public PagerAdapterEx getAdapter() {
        return (PagerAdapterEx) super.getAdapter();
    }

    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        if (listener == null) {
            super.setOnPageChangeListener(null);
            return;
        }
        super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts from the item shown when the listener is set, so the first selection reports
            // a real old position.
            private int mSelected = getCurrentItem();
            private boolean mDragged;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                int oldPosition = mSelected;
                mSelected = position;
                listener.onPageSelected(position, oldPosition, mDragged);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // mDragged stays true through SETTLING after a drag and clears only at IDLE, so a
                // selection made while a flung page settles still counts as from touch. A
                // programmatic scroll runs without DRAGGING and reports false.
                if (state == SCROLL_STATE_DRAGGING) {
                    mDragged = true;
                } else if (state == SCROLL_STATE_IDLE) {
                    mDragged = false;
                }
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        mTransformer = transformer;
        super.setPageTransformer(reverseDrawingOrder, transformer);
    }

    /** Gives each page its transform for where it stands now. */
    public void transformPage() {
        // Offsets are in page widths: a child 1080 px right of scrollX on a 1080 px page gets 1.0.
        // Before the first measure the width is 0, and dividing by it would give infinite
        // positions.
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if (mTransformer == null || width <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Decor views are not pages, so they get no transform.
            if (!((LayoutParams) child.getLayoutParams()).isDecor) {
                mTransformer.transformPage(child, (float) (child.getLeft() - getScrollX()) / width);
            }
        }
    }

    /**
     * ViewPager's own setCurrentItemInternal, which is package-private there: with always set it
     * scrolls back to the item even when the item is the current one.
     */
    void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        try {
            // Looked up again on each call. If the lookup fails, the public setCurrentItem is used
            // instead. It does not scroll back to an item that is already current, and it resets
            // mPendingItem.
            Method method = ViewPager.class.getDeclaredMethod("setCurrentItemInternal", int.class, boolean.class, boolean.class);
            method.setAccessible(true);
            method.invoke(this, item, smoothScroll, always);
        } catch (ReflectiveOperationException e) {
            setCurrentItem(item, smoothScroll);
        }
    }
}
