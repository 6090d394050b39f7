/*
 * Stand-in for the support library's GridLayoutManager (android.support.v7.widget), which no
 * reachable registry serves. Own code, written from the app's callers: LinearLayoutManager's lines
 * hold spanCount equal cells, and an item takes as many cells as its SpanSizeLookup says.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayoutManager extends LinearLayoutManager {
    private int mSpanCount;
    private SpanSizeLookup mSpanSizeLookup;

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    /** The attributes are not read: one span, as the library's default. */
    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, 1);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount != mSpanCount) {
            // a count below 1 becomes 1 here; the library's setSpanCount throws
            // IllegalArgumentException instead.
            mSpanCount = Math.max(1, spanCount);
            relayout();
        }
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
        relayout();
    }

    @Override
    int spans() {
        return mSpanCount;
    }

    /** The lookup's span, kept within 1..spanCount. */
    @Override
    int spanOf(int position) {
        return mSpanSizeLookup == null ? 1 : Math.max(1, Math.min(mSpanCount, mSpanSizeLookup.getSpanSize(position)));
    }

    public static abstract class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
