/*
 * Stand-in for the support library's LinearLayoutManager (android.support.v7.widget), which no
 * reachable registry serves. Own code, written from the app's callers: it lays the adapter's items
 * out in lines along one axis, from an anchor item, and scrolls by moving that anchor.
 * GridLayoutManager puts several items in a line.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import java.util.Arrays;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mOrientation;
    /** The first item of the first line shown, and that line's start relative to the padding. */
    private int mAnchor, mOffset;
    private int mPending = -1, mPendingOffset;
    private int[] mLines;
    private int mLinesFor;
    private float mLineSize;
    private int mStart, mMain, mCrossStart, mCross, mCrossUsed;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** reverseLayout is not supported: the app passes false. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // any value is stored; the library throws IllegalArgumentException for one that is neither
        // HORIZONTAL nor VERTICAL, here and in setOrientation.
        mOrientation = orientation;
    }

    public void setOrientation(int orientation) {
        if (orientation != mOrientation) {
            mOrientation = orientation;
            relayout();
        }
    }

    void relayout() {
        mLines = null;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
    }

    public void scrollToPosition(int position) {
        scrollToPositionWithOffset(position, 0);
    }

    /** At the next layout, the line of the item starts offset pixels after the start padding. */
    public void scrollToPositionWithOffset(int position, int offset) {
        mPending = position;
        mPendingOffset = offset;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
    }

    public int findFirstVisibleItemPosition() {
        boolean vertical = mOrientation == VERTICAL;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if ((vertical ? c.getBottom() : c.getRight()) > mStart && (vertical ? c.getTop() : c.getLeft()) < mStart + mMain) {
                return mRecyclerView.getChildAdapterPosition(c);
            }
        }
        return -1;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        mLines = null;
        if (mPending >= 0) {
            mAnchor = mPending;
            mOffset = mPendingOffset;
        }
        mPending = -1;
        fill();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == VERTICAL ? scrollBy(dy) : 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == HORIZONTAL ? scrollBy(dx) : 0;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    // The scroll bar's numbers, estimated from the mean size of the lines laid out.

    @Override
    int scrollOffset() {
        return getChildCount() == 0 ? 0 : Math.round(lineOf(lines(), mAnchor) * mLineSize) - mOffset;
    }

    @Override
    int scrollExtent() {
        return mMain;
    }

    @Override
    int scrollRange() {
        return Math.max(Math.round(lines().length * mLineSize), mMain);
    }

    int spans() {
        return 1;
    }

    int spanOf(int position) {
        return 1;
    }

    private int count() {
        RecyclerView.Adapter adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The first position of each line: items fill a line while their spans fit. */
    private int[] lines() {
        int count = count();
        if (mLines == null || mLinesFor != count) {
            mLinesFor = count;
            int[] starts = new int[count];
            int n = 0;
            for (int p = 0; p < count; n++) {
                starts[n] = p;
                int used = 0;
                do {
                    used += spanOf(p++);
                } while (p < count && used + spanOf(p) <= spans());
            }
            mLines = Arrays.copyOf(starts, n);
        }
        return mLines;
    }

    private static int lineOf(int[] lines, int position) {
        int i = Arrays.binarySearch(lines, position);
        return Math.max(0, i >= 0 ? i : -i - 2);
    }

    private int border(int span) {
        return mCross * span / spans();
    }

    /**
     * Binds and measures the items of a line and returns its size along the scrolling axis; with a
     * position to put it at, also adds them as children there.
     */
    private int measureLine(int[] lines, int line, Integer at) {
        RecyclerView.Recycler recycler = mRecyclerView.mRecycler;
        boolean vertical = mOrientation == VERTICAL;
        int end = line + 1 < lines.length ? lines[line + 1] : count();
        int size = 0, span = 0;
        for (int p = lines[line]; p < end; p++) {
            RecyclerView.ViewHolder h = recycler.get(p);
            if (at != null) {
                recycler.attach(h);
            }
            int s = spanOf(p), cross = mCrossStart + border(span);
            mRecyclerView.measureItem(h, border(span + s) - border(span), mMain, vertical);
            span += s;
            Rect in = h.mInsets;
            View v = h.itemView;
            size = Math.max(size, vertical ? v.getMeasuredHeight() + in.top + in.bottom : v.getMeasuredWidth() + in.left + in.right);
            mCrossUsed = Math.max(mCrossUsed, cross - mCrossStart + (vertical ? v.getMeasuredWidth() + in.left + in.right : v.getMeasuredHeight() + in.top + in.bottom));
            if (at != null) {
                place(v, (vertical ? cross : at) + in.left, (vertical ? at : cross) + in.top);
            }
        }
        return size;
    }

    /** Moves a child that keeps its size; lays out one that is new or changed. */
    private static void place(View v, int x, int y) {
        int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
        if (!v.isLayoutRequested() && v.getWidth() == w && v.getHeight() == h) {
            v.offsetLeftAndRight(x - v.getLeft());
            v.offsetTopAndBottom(y - v.getTop());
        } else {
            v.layout(x, y, x + w, y + h);
        }
    }

    @Override
    int[] measureContent(int room, int cross) {
        mMain = room;
        mCross = cross;
        mCrossStart = mCrossUsed = 0;
        mRecyclerView.mRecycler.stageChildren();
        int[] lines = lines();
        int size = 0;
        for (int l = 0; l < lines.length && size < room; l++) {
            size += measureLine(lines, l, null);
        }
        mRecyclerView.mRecycler.unstage();
        return new int[] {Math.min(size, room), mCrossUsed};
    }

    private int scrollBy(int delta) {
        if (delta == 0 || getChildCount() == 0) {
            return 0;
        }
        mOffset -= delta;
        return delta - fill();
    }

    /** Takes in the lines before the anchor line while there is room before it; returns the new anchor line. */
    private int backToStart(int[] lines, int line) {
        while (mOffset > 0 && line > 0) {
            if (mOffset >= mMain) {
                mRecyclerView.mRecycler.poolOutside(0, lines[line]);
            }
            mOffset -= measureLine(lines, --line, null);
        }
        return line;
    }

    /**
     * Lays the lines out from the anchor, after moving the anchor to the first line in view and
     * keeping the content against the start, and against the end where it is long enough.
     * Returns how far those limits moved the content back.
     */
    private int fill() {
        RecyclerView rv = mRecyclerView;
        rv.mRecycler.stageAll();
        boolean vertical = mOrientation == VERTICAL;
        mStart = vertical ? rv.getPaddingTop() : rv.getPaddingLeft();
        mMain = (vertical ? rv.getHeight() - rv.getPaddingBottom() : rv.getWidth() - rv.getPaddingRight()) - mStart;
        mCrossStart = vertical ? rv.getPaddingLeft() : rv.getPaddingTop();
        mCross = (vertical ? rv.getWidth() - rv.getPaddingRight() : rv.getHeight() - rv.getPaddingBottom()) - mCrossStart;
        int[] lines = lines();
        int correction = 0;
        if (lines.length > 0 && mMain > 0) {
            int line = lineOf(lines, mAnchor);
            line = backToStart(lines, line);
            if (mOffset > 0) {
                correction -= mOffset;
                mOffset = 0;
            }
            for (int size; line < lines.length - 1 && mOffset + (size = measureLine(lines, line, null)) <= 0; line++) {
                mOffset += size;
                rv.mRecycler.poolOutside(lines[line + 1], Integer.MAX_VALUE);
            }
            int end = mOffset;
            for (int l = line; l < lines.length && end < mMain; l++) {
                end += measureLine(lines, l, null);
            }
            if (end < mMain && (line > 0 || mOffset < 0)) {
                mOffset += mMain - end;
                correction += mMain - end;
                line = backToStart(lines, line);
                if (mOffset > 0) {
                    correction -= mOffset;
                    mOffset = 0;
                }
            }
            mAnchor = lines[line];
            int at = mOffset, placed = 0;
            for (int l = line; l < lines.length && at < mMain; l++, placed++) {
                at += measureLine(lines, l, mStart + at);
            }
            mLineSize = (float) (at - mOffset) / placed;
        }
        rv.mRecycler.poolStaged();
        return correction;
    }
}
