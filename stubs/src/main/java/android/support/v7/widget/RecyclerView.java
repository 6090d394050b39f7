/*
 * Stand-in for the support library's RecyclerView (android.support.v7.widget), which no reachable
 * registry serves. Own code, written from the app's callers: a plain list widget whose adapter
 * items are real children in layout order, laid out and scrolled by its LayoutManager.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;
import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerView extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    final Recycler mRecycler = new Recycler();
    final State mState = new State();
    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<ItemDecoration>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<OnScrollListener>();
    private final ArrayList<OnItemTouchListener> mTouchListeners = new ArrayList<OnItemTouchListener>();
    private final ArrayList<OnChildAttachStateChangeListener> mAttachListeners = new ArrayList<OnChildAttachStateChangeListener>();
    private final HashMap<View, ViewHolder> mHolders = new HashMap<View, ViewHolder>();
    private final Rect mTmpRect = new Rect();
    private Adapter mAdapter;
    private LayoutManager mLayout;
    private OnItemTouchListener mActiveTouchListener;
    private int mScrollState = SCROLL_STATE_IDLE;
    private final OverScroller mScroller;
    private final int mTouchSlop, mMinFling, mMaxFling;
    private VelocityTracker mVelocity;
    private float mDownX, mDownY, mLastX, mLastY;
    private int mFlingX, mFlingY;
    private boolean mInFill;
    /** While the list measures its items to wrap them: one that fills the list along its axis takes what it needs. */
    private boolean mWrapping;

    private final Runnable mFlinger = new Runnable() {
        @Override
        public void run() {
            if (!mScroller.computeScrollOffset()) {
                setScrollState(SCROLL_STATE_IDLE);
                return;
            }
            int dx = mScroller.getCurrX() - mFlingX, dy = mScroller.getCurrY() - mFlingY;
            mFlingX += dx;
            mFlingY += dy;
            int wanted = mLayout.canScrollVertically() ? dy : dx;
            if (scrollByInternal(dx, dy) != wanted || mScroller.isFinished()) {
                setScrollState(SCROLL_STATE_IDLE);
            } else {
                postOnAnimation(this);
            }
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    public void setAdapter(Adapter adapter) {
        stopScroll();
        if (mAdapter != null) {
            mAdapter.mViews.remove(this);
        }
        removeAllViews();
        mRecycler.mPool.clear();
        mHolders.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mViews.add(this);
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        stopScroll();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            ViewHolder h = mHolders.get(getChildAt(i));
            if (h != null) {
                mRecycler.pool(h);
            }
        }
        removeAllViews();
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        mDecorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration decoration) {
        mDecorations.remove(decoration);
        requestLayout();
        invalidate();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        mTouchListeners.add(listener);
    }

    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener listener) {
        mAttachListeners.add(listener);
    }

    /**
     * Ignores its argument in this stub, unlike the library, where the flag lets adapter content
     * changes skip a full relayout of the list.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Ignores the size in this stub, which keeps no cache of off-screen views apart from the
     * per-type pool; the library sets how many such views it holds before they go to the pool.
     */
    public void setItemViewCacheSize(int size) {
    }

    /** The topmost child whose bounds, translation included, hold the point; null if none. */
    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View c = getChildAt(i);
            float tx = c.getTranslationX(), ty = c.getTranslationY();
            if (x >= c.getLeft() + tx && x <= c.getRight() + tx && y >= c.getTop() + ty && y <= c.getBottom() + ty) {
                return c;
            }
        }
        return null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder h = mHolders.get(child);
        return h == null ? -1 : h.mPosition;
    }

    public int getChildLayoutPosition(View child) {
        // Always the adapter position in this stub, which keeps no separate layout position; in
        // the library the two can differ while adapter updates are still pending.
        return getChildAdapterPosition(child);
    }

    public void smoothScrollBy(int dx, int dy) {
        if (mLayout == null) {
            return;
        }
        dx = mLayout.canScrollHorizontally() ? dx : 0;
        dy = mLayout.canScrollVertically() ? dy : 0;
        if (dx != 0 || dy != 0) {
            mScroller.startScroll(0, 0, dx, dy);
            settle();
        }
    }

    public boolean fling(int velocityX, int velocityY) {
        if (mLayout == null) {
            return false;
        }
        velocityX = mLayout.canScrollHorizontally() && Math.abs(velocityX) >= mMinFling ? velocityX : 0;
        velocityY = mLayout.canScrollVertically() && Math.abs(velocityY) >= mMinFling ? velocityY : 0;
        if (velocityX == 0 && velocityY == 0) {
            return false;
        }
        // The velocities are not capped at the maximum fling velocity here, unlike the library's
        // fling, which clamps them; only the drag path caps them, when it computes the release
        // velocity.
        mScroller.fling(0, 0, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        settle();
        return true;
    }

    private void settle() {
        mFlingX = mFlingY = 0;
        setScrollState(SCROLL_STATE_SETTLING);
        removeCallbacks(mFlinger);
        postOnAnimation(mFlinger);
    }

    public void stopScroll() {
        mScroller.abortAnimation();
        removeCallbacks(mFlinger);
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void setScrollState(int state) {
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
        if (state != SCROLL_STATE_SETTLING) {
            mScroller.abortAnimation();
            removeCallbacks(mFlinger);
        }
        for (int i = 0; i < mScrollListeners.size(); i++) {
            mScrollListeners.get(i).onScrollStateChanged(this, state);
        }
    }

    /** Scrolls by moving the children through the LayoutManager, so getScrollX/Y stay 0. */
    @Override
    public void scrollBy(int x, int y) {
        scrollByInternal(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
    }

    /** Returns the distance moved along the LayoutManager's own axis. */
    private int scrollByInternal(int dx, int dy) {
        if (mLayout == null || mAdapter == null) {
            return 0;
        }
        int cx = 0, cy = 0;
        mInFill = true;
        try {
            if (dx != 0 && mLayout.canScrollHorizontally()) {
                cx = mLayout.scrollHorizontallyBy(dx, mRecycler, mState);
            }
            if (dy != 0 && mLayout.canScrollVertically()) {
                cy = mLayout.scrollVerticallyBy(dy, mRecycler, mState);
            }
        } finally {
            mInFill = false;
        }
        if (cx != 0 || cy != 0) {
            invalidate();
            for (int i = 0; i < mScrollListeners.size(); i++) {
                mScrollListeners.get(i).onScrolled(this, cx, cy);
            }
        }
        return mLayout.canScrollVertically() ? cy : cx;
    }

    /**
     * A size that is not given exactly wraps the items: along the LayoutManager's axis, its lines in
     * order up to the room there is; across it, the widest line.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int padX = getPaddingLeft() + getPaddingRight(), padY = getPaddingTop() + getPaddingBottom();
        int w = padX, h = padY;
        boolean exact = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY;
        if (!exact && mLayout != null && mAdapter != null) {
            boolean vertical = !mLayout.canScrollHorizontally();
            int mainSpec = vertical ? heightSpec : widthSpec, crossSpec = vertical ? widthSpec : heightSpec;
            int room = MeasureSpec.getMode(mainSpec) == MeasureSpec.UNSPECIFIED ? MEASURED_SIZE_MASK : MeasureSpec.getSize(mainSpec) - (vertical ? padY : padX);
            mInFill = mWrapping = true;
            try {
                int[] size = mLayout.measureContent(room, MeasureSpec.getSize(crossSpec) - (vertical ? padX : padY));
                w += vertical ? size[1] : size[0];
                h += vertical ? size[0] : size[1];
            } finally {
                mInFill = mWrapping = false;
            }
        }
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthSpec), resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout == null || mAdapter == null) {
            return;
        }
        mInFill = true;
        try {
            mLayout.onLayoutChildren(mRecycler, mState);
        } finally {
            mInFill = false;
        }
    }

    /** Children that bind or resize during a layout or scroll pass are laid out by that pass. */
    @Override
    public void requestLayout() {
        if (!mInFill) {
            super.requestLayout();
        }
    }

    void dataChanged() {
        for (ViewHolder h : mHolders.values()) {
            h.mDirty = true;
        }
        requestLayout();
    }

    /** Measures an item in the room that the LayoutManager gives it, less its decorations' offsets and margins. */
    void measureItem(ViewHolder h, int crossSize, int mainSize, boolean vertical) {
        View v = h.itemView;
        Rect in = h.mInsets;
        in.setEmpty();
        for (int i = 0; i < mDecorations.size(); i++) {
            mTmpRect.setEmpty();
            mDecorations.get(i).getItemOffsets(mTmpRect, v, this, mState);
            in.left += mTmpRect.left;
            in.top += mTmpRect.top;
            in.right += mTmpRect.right;
            in.bottom += mTmpRect.bottom;
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof MarginLayoutParams) {
            MarginLayoutParams m = (MarginLayoutParams) lp;
            in.left += m.leftMargin;
            in.top += m.topMargin;
            in.right += m.rightMargin;
            in.bottom += m.bottomMargin;
        }
        int w = lp == null ? LayoutParams.WRAP_CONTENT : lp.width, ht = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
        v.measure(spec((vertical ? crossSize : mainSize) - in.left - in.right, w, !vertical),
                spec((vertical ? mainSize : crossSize) - in.top - in.bottom, ht, vertical));
    }

    /** While the list wraps its items, one that fills the list along its axis takes what it needs, without limit if the list has none. */
    private int spec(int room, int size, boolean scrolling) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        boolean wrapping = mWrapping && scrolling;
        if (scrolling && size == LayoutParams.WRAP_CONTENT || wrapping && room > MEASURED_SIZE_MASK / 2) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        return MeasureSpec.makeMeasureSpec(Math.max(0, room), size == LayoutParams.MATCH_PARENT && !wrapping ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        // Only onDrawOver reaches the decorations in this stub; the library also calls each
        // decoration's onDraw beneath the children, a method this stub's ItemDecoration lacks.
        for (int i = 0; i < mDecorations.size(); i++) {
            mDecorations.get(i).onDrawOver(c, this, mState);
        }
    }

    @Override
    public void onViewAdded(View child) {
        for (int i = 0; i < mAttachListeners.size(); i++) {
            mAttachListeners.get(i).onChildViewAttachedToWindow(child);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        for (int i = 0; i < mAttachListeners.size(); i++) {
            mAttachListeners.get(i).onChildViewDetachedFromWindow(child);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    // Touch: item-touch listeners see each gesture first; else a drag past the slop along the
    // LayoutManager's own axis scrolls, and a release flings.

    private boolean findTouchListener(MotionEvent e) {
        for (int i = 0; i < mTouchListeners.size(); i++) {
            OnItemTouchListener l = mTouchListeners.get(i);
            if (l.onInterceptTouchEvent(this, e) && e.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                mActiveTouchListener = l;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        mActiveTouchListener = null;
        if (findTouchListener(e)) {
            cancelDrag();
            return true;
        }
        return drag(e, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (mActiveTouchListener != null) {
            mActiveTouchListener.onTouchEvent(this, e);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mActiveTouchListener = null;
            }
            return true;
        }
        if (action != MotionEvent.ACTION_DOWN && findTouchListener(e)) {
            cancelDrag();
            return true;
        }
        return drag(e, false) || (mLayout != null && (mLayout.canScrollVertically() || mLayout.canScrollHorizontally()));
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        for (int i = 0; i < mTouchListeners.size(); i++) {
            mTouchListeners.get(i).onRequestDisallowInterceptTouchEvent(disallowIntercept);
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private void cancelDrag() {
        if (mVelocity != null) {
            mVelocity.clear();
        }
        setScrollState(SCROLL_STATE_IDLE);
    }

    private boolean drag(MotionEvent e, boolean intercepting) {
        if (mLayout == null || !(mLayout.canScrollVertically() || mLayout.canScrollHorizontally())) {
            return false;
        }
        boolean vertical = mLayout.canScrollVertically();
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
        }
        mVelocity.addMovement(e);
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = x;
            mDownY = mLastY = y;
            if (mScrollState == SCROLL_STATE_SETTLING) {
                disallowParentIntercept();
                setScrollState(SCROLL_STATE_DRAGGING);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mScrollState != SCROLL_STATE_DRAGGING) {
                if (Math.abs(vertical ? y - mDownY : x - mDownX) <= mTouchSlop) {
                    break;
                }
                disallowParentIntercept();
                setScrollState(SCROLL_STATE_DRAGGING);
                mLastX = x;
                mLastY = y;
            } else if (!intercepting) {
                int dx = (int) (mLastX - x), dy = (int) (mLastY - y);
                mLastX -= dx;
                mLastY -= dy;
                scrollByInternal(vertical ? 0 : dx, vertical ? dy : 0);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mScrollState == SCROLL_STATE_DRAGGING) {
                mVelocity.computeCurrentVelocity(1000, mMaxFling);
                if (!fling((int) -mVelocity.getXVelocity(), (int) -mVelocity.getYVelocity())) {
                    setScrollState(SCROLL_STATE_IDLE);
                }
            }
            mVelocity.clear();
            break;
        case MotionEvent.ACTION_CANCEL:
            cancelDrag();
            break;
        }
        return mScrollState == SCROLL_STATE_DRAGGING;
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.scrollOffset() : 0;
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.scrollExtent() : 0;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.scrollRange() : 0;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.scrollOffset() : 0;
    }

    @Override
    public int computeVerticalScrollExtent() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.scrollExtent() : 0;
    }

    @Override
    public int computeVerticalScrollRange() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.scrollRange() : 0;
    }

    /**
     * Hands the LayoutManager a bound holder for each position it lays out: the one already showing
     * it, else one of the same view type from the pool, else a new one from the adapter.
     */
    public final class Recycler {
        final SparseArray<ArrayList<ViewHolder>> mPool = new SparseArray<ArrayList<ViewHolder>>();
        private final SparseArray<ViewHolder> mStaged = new SparseArray<ViewHolder>();

        /** Detaches every child at the start of a pass; what the pass does not lay out again is pooled at its end. */
        void stageAll() {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                ViewHolder h = mHolders.get(getChildAt(i));
                if (h == null) {
                    removeViewInLayout(getChildAt(i));
                    continue;
                }
                detachViewFromParent(i);
                h.mDetached = true;
                if (mStaged.get(h.mPosition) == null) {
                    mStaged.put(h.mPosition, h);
                } else {
                    pool(h);
                }
            }
        }

        /** For a measure pass: the children's holders stand for their positions, and stay children. */
        void stageChildren() {
            for (int i = 0; i < getChildCount(); i++) {
                ViewHolder h = mHolders.get(getChildAt(i));
                if (h != null && mStaged.get(h.mPosition) == null) {
                    mStaged.put(h.mPosition, h);
                }
            }
        }

        /** After a measure pass: the holders that are no children are pooled. */
        void unstage() {
            for (int i = mStaged.size() - 1; i >= 0; i--) {
                ViewHolder h = mStaged.valueAt(i);
                if (h.itemView.getParent() != RecyclerView.this) {
                    pool(h);
                }
            }
            mStaged.clear();
        }

        ViewHolder get(int position) {
            int type = mAdapter.getItemViewType(position);
            ViewHolder h = mStaged.get(position);
            if (h != null && h.mItemViewType != type) {
                mStaged.remove(position);
                pool(h);
                h = null;
            }
            if (h == null) {
                ArrayList<ViewHolder> free = mPool.get(type);
                if (free != null && !free.isEmpty()) {
                    h = free.remove(free.size() - 1);
                } else {
                    h = mAdapter.onCreateViewHolder(RecyclerView.this, type);
                    h.mItemViewType = type;
                    mHolders.put(h.itemView, h);
                }
                h.mDirty = true;
                mStaged.put(position, h);
            }
            if (h.mDirty || h.mPosition != position) {
                h.mPosition = position;
                h.mDirty = false;
                mAdapter.onBindViewHolder(h, position);
            }
            return h;
        }

        /** Adds the holder's view as the next child in layout order. */
        void attach(ViewHolder h) {
            mStaged.remove(h.mPosition);
            View v = h.itemView;
            LayoutParams lp = v.getLayoutParams();
            if (!checkLayoutParams(lp)) {
                lp = lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp);
            }
            if (h.mDetached) {
                h.mDetached = false;
                attachViewToParent(v, -1, lp);
            } else if (v.getParent() == null) {
                addViewInLayout(v, -1, lp, true);
            }
        }

        void poolStaged() {
            poolOutside(0, 0);
        }

        /** Pools the staged holders of positions before first or from end on, which a long scroll passes by. */
        void poolOutside(int first, int end) {
            for (int i = mStaged.size() - 1; i >= 0; i--) {
                if (mStaged.keyAt(i) < first || mStaged.keyAt(i) >= end) {
                    pool(mStaged.valueAt(i));
                    mStaged.removeAt(i);
                }
            }
        }

        void pool(ViewHolder h) {
            if (h.mDetached) {
                h.mDetached = false;
                removeDetachedView(h.itemView, false);
            }
            ArrayList<ViewHolder> free = mPool.get(h.mItemViewType);
            if (free == null) {
                mPool.put(h.mItemViewType, free = new ArrayList<ViewHolder>());
            }
            // The per-type pool has no limit here, while the library's pool keeps by default at
            // most five holders of a view type and drops the rest.
            free.add(h);
        }
    }

    /**
     * Carries nothing in this stub, unlike the library's State, which gives the LayoutManager
     * values such as the item count during a pass.
     */
    public static class State {
    }

    /**
     * Exposes only the view type here; the library's holder also reports its adapter and layout
     * positions.
     */
    public static abstract class ViewHolder {
        public final View itemView;
        int mPosition = -1;
        int mItemViewType;
        boolean mDirty = true;
        boolean mDetached;
        final Rect mInsets = new Rect();

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> mViews = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Every change rebinds the shown items and lays them out again. */
        public final void notifyDataSetChanged() {
            for (int i = 0; i < mViews.size(); i++) {
                mViews.get(i).dataChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            // Rebinds and lays out every shown item in this stub; the library dispatches a change
            // for this one position only, which its default item animator animates.
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            // A full rebind here as well; the library removes just this item and animates the
            // items after it into place.
            notifyDataSetChanged();
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            // A full rebind here as well; the library records a move between the two positions and
            // animates it.
            notifyDataSetChanged();
        }
    }

    public static abstract class LayoutManager {
        RecyclerView mRecyclerView;

        public int getChildCount() {
            return mRecyclerView == null ? 0 : mRecyclerView.getChildCount();
        }

        public View getChildAt(int index) {
            return mRecyclerView == null ? null : mRecyclerView.getChildAt(index);
        }

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            return 0;
        }

        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            return 0;
        }

        public boolean canScrollVertically() {
            return false;
        }

        /** The size of the items along the axis, up to the room there, and across it; none here. */
        int[] measureContent(int room, int cross) {
            return new int[2];
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        int scrollOffset() {
            return 0;
        }

        int scrollExtent() {
            return 0;
        }

        int scrollRange() {
            return 0;
        }
    }

    public static abstract class ItemDecoration {
        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static abstract class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);

        void onChildViewDetachedFromWindow(View view);
    }
}
