/*
 * Drives a vertical scrollbar handle that mirrors a RecyclerView laid out by a
 * LinearLayoutManager. onCreateScrollProgressCalculator builds one bounds provider that the
 * progress and screen-position calculators share. Its minimum is the bar's top and its maximum is
 * the bar's bottom minus the handle height. updateVerticalSyncValues snapshots the list's first
 * visible item, pixel offset, extent and range. moveScroll then sizes the handle from that
 * snapshot and places it by offset over scrollable range, and syncVerticalScroll replays the same
 * snapshot onto another list. Until a snapshot is taken, every snapshot field is 0.
 */
package application.com.bridatix.asp.ui.laneview.scroll.vertical;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import application.com.bridatix.asp.ui.laneview.scroll.AbsRecyclerViewScroller;
import application.com.bridatix.asp.ui.laneview.scroll.calculation.VerticalScrollBoundsProvider;
import application.com.bridatix.asp.ui.laneview.scroll.calculation.position.VerticalScreenPositionCalculator;
import application.com.bridatix.asp.ui.laneview.scroll.calculation.progress.ITouchableScrollProgressCalculator;
import application.com.bridatix.asp.ui.laneview.scroll.calculation.progress.VerticalLinearLayoutManagerScrollProgressCalculator;
import application.com.bridatix.asp.ui.laneview.scroll.calculation.progress.VerticalScrollProgressCalculator;

import com.samsung.android.slinkcloud.R;

public class VerticalRecyclerViewScroller extends AbsRecyclerViewScroller {
	@Nullable
	private VerticalScrollProgressCalculator mScrollProgressCalculator;

	/**
	 * Shared with both calculators, so changing its maximum Y in
	 * changeVerticalScrollBoundsProvider moves the limit that handle positioning uses.
	 */
	VerticalScrollBoundsProvider mScrollBoundsProvider;

	@Nullable
	private VerticalScreenPositionCalculator mScreenPositionCalculator;

	/**
	 * Last Y written to the handle by moveHandleToPosition.
	 */
	private float mCurrentScrollerYPosition;

	/**
	 * Snapshot copied from the scrolling list by updateVerticalSyncValues; position and offset
	 * feed scrollToPositionWithOffset, and Y is the pixel offset used both for the sync check and
	 * for the percentage.
	 */
	private int mVerticalScrollSyncPosition;
	private int mVerticalScrollSyncOffset;
	private int mVerticalScrollSyncY;
	/**
	 * Range used only for handle sizing; it is reduced by one extent when the content is more than
	 * twice the visible height.
	 */
	private int mVerticalScrollTotalRangeForHandleYPosition;
	/**
	 * Scrollable distance (range minus extent), the denominator of getSyncPercentage.
	 */
	private int mVerticalScrollTotalRangeForPercentage;
	private int mVerticalScrollExtent;

	/**
	 * Pixel clamp for the handle height; both stay 0 until the first onLayout, so
	 * calculateHandleHeight returns 0 before then.
	 */
	private int MIN_HANDLE_SIZE = 0;
	private int MAX_HANDLE_SIZE = 0;

	public static final float SCROLL_VELOCITY_THRESHOLD = 0.3f;
	/**
	 * Static, so one value is shared by every scroller instance and set only through the static
	 * setters below.
	 */
	private static boolean IsScrollHandled = false;
	private static boolean IsScrollHandledSlowly = false;

	public VerticalRecyclerViewScroller(Context context) {
		this(context, null);
	}

	public VerticalRecyclerViewScroller(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalRecyclerViewScroller(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Re-read on every layout, so MAX_HANDLE_SIZE tracks the current bar height and the handle is
	 * never clamped taller than the bar.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// set min and max hight of handle
		MIN_HANDLE_SIZE = (int) mContext.getResources().getDimension(R.dimen.multilane_scroll_min_height);
		MAX_HANDLE_SIZE = mBar.getHeight();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.vertical_recycler_scroller_layout;
	}


	@Nullable
	@Override
	protected ITouchableScrollProgressCalculator getScrollProgressCalculator() {
		return mScrollProgressCalculator;
	}
	/**
	 * No-op until onCreateScrollProgressCalculator has created the position calculator.
	 */
	@Override
	public void moveHandleToPosition(float scrollProgress) {
		if (mScreenPositionCalculator == null) {
			return;
		}

		mCurrentScrollerYPosition = mScreenPositionCalculator.getYPositionFromScrollProgress(scrollProgress);
		mHandle.setY(mCurrentScrollerYPosition);
	}

	/**
	 * Example: a bar at y=100 with height 500 and a 50 px handle gives bounds 100 to 550, so the
	 * handle's top edge never passes the bar's bottom.
	 */
	@Override
	protected void onCreateScrollProgressCalculator() {
		mScrollBoundsProvider = new VerticalScrollBoundsProvider(mBar.getY(), mBar.getY() + mBar.getHeight() - mHandle.getHeight());
		mScrollProgressCalculator = new VerticalLinearLayoutManagerScrollProgressCalculator(mScrollBoundsProvider);
		mScreenPositionCalculator = new VerticalScreenPositionCalculator(mScrollBoundsProvider);
	}

	/**
	 * Writes the new height into the layout params and requests a layout, then recomputes the
	 * maximum Y bound from the handle height.
	 */
	private void changeHandleHeight(int newHeight) {
		ViewGroup.LayoutParams lp = mHandle.getLayoutParams();
        lp.height = newHeight;
		mHandle.requestLayout();
		changeVerticalScrollBoundsProvider();
	}

	private void changeVerticalScrollBoundsProvider() {
		mScrollBoundsProvider.setMaximumScrollY(mBar.getY() + mBar.getHeight() - mHandle.getHeight()); //Update maximum bound with new height
	}

	public static void setIsScrollHandled(boolean b){
		VerticalRecyclerViewScroller.IsScrollHandled = b;
	}
	public static void setIsScrollHandledSlowly(boolean b){
		VerticalRecyclerViewScroller.IsScrollHandledSlowly = b;
	}

	/**
	 * Zeros the snapshot, so the next syncVerticalScroll compares against offset 0 and scrolls to
	 * item 0 with no offset.
	 */
	public void resetVerticalSync()
	{
		mVerticalScrollSyncPosition = 0;
		mVerticalScrollSyncOffset = 0;
		mVerticalScrollSyncY = 0;
		mVerticalScrollTotalRangeForHandleYPosition = 0;
		mVerticalScrollExtent = 0;
	}

	/**
	 * Skips detached views and lists already at the snapshot offset; the layout manager must be a
	 * LinearLayoutManager because of the cast.
	 */
	public void syncVerticalScroll(RecyclerView view) {
		if (view != null && view.getParent() != null && view.computeVerticalScrollOffset() != mVerticalScrollSyncY) {
			((LinearLayoutManager) view.getLayoutManager()).scrollToPositionWithOffset(mVerticalScrollSyncPosition,
					mVerticalScrollSyncOffset);
		}
	}

	/**
	 * Example: range 3000, extent 1000 gives a percentage range of 2000, and since 3000 > 2000 the
	 * handle range also becomes 2000; with range 1500 the handle range stays 1500.
	 */
	public void updateVerticalSyncValues(RecyclerView srollingView) {
		if (srollingView != null) {
			if (srollingView.getLayoutManager() != null) {
				mVerticalScrollSyncPosition = ((LinearLayoutManager) srollingView.getLayoutManager())
						.findFirstVisibleItemPosition();
				mVerticalScrollSyncY = srollingView.computeVerticalScrollOffset();
				mVerticalScrollExtent = srollingView.computeVerticalScrollExtent();
				mVerticalScrollTotalRangeForHandleYPosition = srollingView.computeVerticalScrollRange();
				mVerticalScrollTotalRangeForPercentage = mVerticalScrollTotalRangeForHandleYPosition
						- mVerticalScrollExtent;
				if (mVerticalScrollTotalRangeForHandleYPosition > mVerticalScrollExtent * 2) {
					mVerticalScrollTotalRangeForHandleYPosition = mVerticalScrollTotalRangeForHandleYPosition
							- mVerticalScrollExtent;
				}
			}

			// Pixel offset of the first child's top inside the padding, normally zero or negative;
			// top -30 with padding 10 gives -40. Paired with the first visible position, it lets
			// syncVerticalScroll restore the exact pixel position.
			View v = srollingView.getChildAt(0);
			mVerticalScrollSyncOffset = (v == null) ? 0 : v.getTop() - srollingView.getPaddingTop();
		}
	}

	/**
	 * Height is changed first because changeHandleHeight updates the maximum bound that the
	 * position calculator then uses.
	 */
	public void moveScroll() {
		int handleHeight = calculateHandleHeight();
		changeHandleHeight(handleHeight);
		float scrollPercent = getSyncPercentage();
		moveHandleToPosition(scrollPercent);
	}

	/**
	 * Handle height is bar height times extent over range: a 600 px bar with range 2000 and extent
	 * 1000 gives 300, then it is clamped to [MIN_HANDLE_SIZE, MAX_HANDLE_SIZE].
	 */
	private int calculateHandleHeight() {
		int barHeight = mBar.getHeight();
		int handleHeight = (int) (barHeight / ((float)mVerticalScrollTotalRangeForHandleYPosition / mVerticalScrollExtent));
		handleHeight = Math.max(MIN_HANDLE_SIZE, Math.min(handleHeight, MAX_HANDLE_SIZE));
		return handleHeight;
	}

	/**
	 * Example: offset 500 over a scrollable distance of 2000 gives 0.25.
	 */
	private float getSyncPercentage() {
		return (float)mVerticalScrollSyncY / mVerticalScrollTotalRangeForPercentage;
	}

    /**
     * Top margin clears the main header plus a gap chosen by orientation; the layout params must
     * be FrameLayout params because of the cast.
     */
    @Override
    public void setMargin()
    {
        int marginTop;               
        int  marginBottom;
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            marginTop =(int) mContext.getResources().getDimension(R.dimen.main_header_height_land) + (int) mContext.getResources().getDimension(R.dimen.gap_scroll_and_main_header_height_land);
            marginBottom = (int) mContext.getResources().getDimension(R.dimen.gap_scroll_and_main_header_height_land);
        }else
        {
            marginTop = (int) mContext.getResources().getDimension(R.dimen.main_header_height) + (int) mContext.getResources().getDimension(R.dimen.gap_scroll_and_main_header_height);
            marginBottom = (int) mContext.getResources().getDimension(R.dimen.gap_scroll_and_main_header_height_land);
        }


        FrameLayout.LayoutParams mPartlayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        mPartlayoutParams.setMargins(0,marginTop,0,marginBottom);
        setLayoutParams(mPartlayoutParams);
    }
}
