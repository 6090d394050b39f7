/*
 * Shows storage devices as side-by-side lanes in a horizontal RecyclerView, where each lane is a
 * grid RecyclerView fed by a MultiLaneFileAdapter, with one, two or three lanes filling the window
 * width. Pinch gestures, header taps and saved preferences change the visible lane count, and
 * horizontal scrolling snaps to whole lanes once a drag or fling settles. Touch listeners on the
 * outer view and on every lane drive edit-mode rubber-band selection, dragging selected files onto
 * another lane, and reordering lanes by long-pressing a header. File actions such as send, share,
 * delete, rename, lock and sort are passed to each FileListFragment, which is found through the
 * ContentsActivity FragmentManager by the tag of a FileFragmentView inside a lane. The view
 * observes the adapter, so each update() refits heights, rechecks the lane count and realigns
 * scrolling; most methods need setAdapter to have loaded first, because they dereference
 * mainAdapter.getAdapter().
 */
package application.com.bridatix.asp.ui.laneview;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.CloudSignLayout;
import application.com.bridatix.asp.ui.CloudSignLayout_;
import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.FileListFragment;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.FileSourceHelper;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DeviceSorter;
import uicommon.com.bridatix.asp.util.Log;

@EViewGroup
public class MultiLaneFileView extends RelativeLayout implements Observer {
    String TAG = "MainFile_MultiLaneFileView";
    /**
     * The outer adapter has one item per lane; it only wraps the MultiLaneFileAdapter that
     * setAdapter supplies, and getItemCount is 0 until then.
     */
    MainAdapter mainAdapter = new MainAdapter();
    RecyclerView mRecyclerView;
    /**
     * View types returned by MainAdapter.getItemViewType; VIEWTYPE_FILE builds the same lane
     * holder as VIEWTYPE_RECYCLER.
     */
    public static final int VIEWTYPE_RECYCLER = 0;
    public static final int VIEWTYPE_CLOUDSIGN = 1;
    public static final int VIEWTYPE_HIDE = 2;
    public static final int VIEWTYPE_FILE = 4;
    /**
     * bEditMode is set by enterEditMode and cleared by exitEditMode, and the other edit flags have
     * effect only while it is true.
     */
    private boolean bEditMode = false;
    /**
     * True while a long press is being stretched into a rubber-band selection; it is cleared on
     * finger up or cancel.
     */
    private boolean bDragAndSelectionMode = false;
    /**
     * True while selected items are dragged toward another lane; it is mirrored into every
     * FileFragmentView by DragAndMoveMode.
     */
    private boolean bDragAndMoveMode = false;
    /**
     * Records whether the selection began in the locked lane, so taps and drags affect only items
     * whose lock state matches it.
     */
    private boolean bStartedFromSafeLockLane = false;
    /**
     * True from a header long press until the finger lifts; while it is set, the outer touch
     * listener consumes every event.
     */
    private boolean bLaneEditMode = false;
    /**
     * The lane picked up during a lane edit. It is cleared after a successful swap so that a later
     * drop can't reuse it.
     */
    private RecyclerView mMovingLane = null;
    /**
     * Set after lanes are swapped, so that the next update() runs checkLaneSize again and notifies
     * the outer adapter even when the device count is unchanged.
     */
    private boolean bMovedLane = false;
    /**
     * The lane count reported by the source helper, set in setAdapter and in update().
     * checkLaneSize uses it to cap mLanes, and a value of 0 makes checkLaneSize do nothing.
     */
    private int mDeviceSize = 3;
    /**
     * The number of visible lanes. It starts at -1 so that the constructor's setLaneSize(3) passes
     * the changed-value check before initConstants divides by it.
     */
    private int mLanes = -1;
    /**
     * The index of the leftmost visible lane, restored from preferences in onAttachedToWindow and
     * applied once in setAdapter while bFirst is set.
     */
    private int mLeftMostDevice = -1;
    private boolean bFirst = false;
    /**
     * Up to three thumbnails and their focus frames, which setDragImageView takes from the drag
     * overlay and setToDragMode fills according to the selected count.
     */
    private ImageView[] mDragItem = new ImageView[3];
    private ImageView[] mDragItemShape = new ImageView[3];
    /**
     * Offset that keeps the drag overlay up and to the left of the finger; setToDragMode replaces
     * it with the file list cell height.
     */
    private int mDragImageSize = getResources().getDimensionPixelSize(R.dimen.photo_drag_cell_size);
    private RecyclerView mLaneToDrop;
    private Context context;
    /**
     * In special mode, outer position 0 holds a CloudSignLayout, or an empty placeholder when a
     * single lane is shown, ahead of the device lanes.
     */
    private boolean mSpecialMode = false;
    /**
     * True from the start of a pinch until onScaleEnd has applied the final lane count.
     */
    boolean scaling = false;
    int margin_top;

    /**
     * Every lane RecyclerView made by createDefaultViewHolder, in creation order and reordered by
     * lane swaps. Every fan-out loop walks this list and only the lanes' currently attached
     * children.
     */
    ArrayList<RecyclerView> children = new ArrayList<>();
    private boolean mPinchZoomEnabled = true;
    /**
     * Column count that the next alignHorizontalScroll applies to the source helper: 4 for a
     * single lane and 3 otherwise.
     */
    int savedItemsPerList = 3;

    /**
     * Set by a fast fling and read by alignHorizontalScroll, which resets it to None, so it
     * affects only the snap that follows that fling.
     */
    Direction flingDirection;

    private RecyclerItemClickListener recyclerItemClickListener;

    private int windowHeight;
    private int windowWidth;
    private int mLaneWidth;
    private int itemWidth;

    private MainHeaderDecoration mainHeaderDecoration;
    private LaneEditDecoration laneEditDecoration;
    private MainFileFragmentDecoration mainFileDecoration;
    private MainFileFragmentDecoration fileDecoration;

    /**
     * The drop target and source lanes are kept between the drop and onDialogResult, and
     * buildDialogMessage reads them to word the copy or move prompt.
     */
    private int mTargetDeviceId;
    private String mTargetPath;
    private List<Integer> mSourceDeviceIds;

    private static final String VISIBLE_LANE_COUNT = "VISIBLE_LANE_COUNT";
    private static final String LEFTMOST_DEVICE_INDEX = "LEFTMOST_DEVICE_INDEX";
    /**
     * Static so that a request made before any lanes exist survives until the onLoad callback in
     * setAdapter runs it and resets it to -1.
     */
    private static int mAutoScrollByDeviceId = -1;

    LinearLayoutManager layoutManager;
    /**
     * Average X of all pointers of the last multi-touch event, which onScaleBegin uses to decide
     * which side of the window stays fixed during a pinch.
     */
    float mCenterXOfZoom;

    /**
     * Last touch point in outer coordinates (lane X plus the event X); setToDragMode uses it to
     * find the lane a drag starts from and to place the overlay.
     */
    float mLastTouchX = 0;
    float mLastTouchY = 0;

    /**
     * The selection across all lanes. Listeners receive copies of it, and mDragSources holds only
     * what the current rubber-band drag touched.
     */
    Set<Source> mSelectedSources = new HashSet<Source>();
    Set<Source> mDragSources = new HashSet<Source>();
    private List<ISourceChangeListener> sourceChangeListeners = new ArrayList<ISourceChangeListener>();

    /**
     * Vertical sync state: when one lane scrolls, its first visible position and pixel offset are
     * recorded here and applied to the other lanes so their rows line up.
     */
    private boolean mIsVerticalScrollSyncMode = true;
    private int mVerticalScrollSyncPosition;
    private int mVerticalScrollSyncOffset;
    private int mVerticalScrollSyncY;

    /**
     * False when a pinch starts over the rightmost lane; setScale then keeps that lane's right
     * edge on the window edge while the lane widths change.
     */
    private boolean mIsLeftToRightZoom = true;

    private RecyclerView mRightSideLane;

    /**
     * Starts true and is set again by each user drag, so only scrolls that a drag began are
     * snapped when they settle, and the snap's own smooth scroll does not trigger another snap.
     */
    private boolean bScrollDragged = true;

    /**
     * True while the lanes are faded out. fadeOutLanes and fadeInLanes check and flip it so that
     * each runs its animation once per transition.
     */
    private boolean isMoving = false;
    /**
     * Makes the outer touch listener consume events while a pinch is in progress.
     */
    boolean bDuringScale = false;

    private boolean bRotation = false;
    private int mOldHeight = 0;
    private int mOldWidth = 0;

    private SelectDecoration selectDecoration = new SelectDecoration();
    /**
     * Time of the first dated item found under the header row by the lane scroll listener;
     * alignHorizontalScroll passes it on when it forces a lane change.
     */
    long baseTime;
    MonthChangeNotificationView mMonthChangeNotificationView;
    /**
     * Overlay that follows the finger during drag-and-move. It comes from setDragImageView and
     * must be set before a drag starts.
     */
    private FrameLayout mDragLayout;

    /**
     * Installed on every lane. It records which child each touch starts on and where, reports a
     * completed tap in the header band as an item click, and reports long presses with the
     * recorded start point.
     */
    public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;
        private View selectedChildView = null;
        GestureDetector mGestureDetector;
        private RecyclerView recyclerView;
        private float mDragStartX;
        private float mDragStartY;

        /**
         * onSingleTapUp returns true, so the detector's onTouchEvent returns true only on the up
         * event of a tap. The click therefore fires on release, and a long press reuses the child
         * and coordinates recorded from the latest intercepted event.
         */
        public RecyclerItemClickListener(Context context, OnItemClickListener listener, final OnItemLongClickListener onItemLongClickListener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    onItemLongClickListener.onItemLongClick(selectedChildView, mDragStartX, mDragStartY);
                    super.onLongPress(e);
                }
            });
        }

        /**
         * Runs for every event in a lane. X is converted to outer coordinates by adding the lane's
         * X offset, and Y stays lane-local. Example with a header height of 120 and three lanes: a
         * tap released at y=60 over a child calls onItemClick and consumes the event, while the
         * same tap with a single lane or at y=300 is not treated as a click here.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            Log.d(TAG, "RecyclerItemClickListener >>> onInterceptTouchEvent >>>>   e: " + e.getAction());

            setCenterPositionOfFingers(e);
            selectedChildView = view.findChildViewUnder(e.getX(), e.getY());
            mDragStartX = e.getX() + view.getX();
            mDragStartY = e.getY();
            recyclerView = view;
            mLastTouchX = mDragStartX;
            mLastTouchY = mDragStartY;
            if (selectedChildView != null && mListener != null && mGestureDetector.onTouchEvent(e) && mLanes != 1 &&
                    (0 < e.getY()) && (e.getY() < MainHeaderDecoration.getHeaderHeight())) {
                mListener.onItemClick(selectedChildView, view.getChildAdapterPosition(selectedChildView));
                Log.d(TAG, "onInterceptTouchEvent >>>> true");
                return true;
            }
            return false;
        }

        /**
         * Nothing is done here, because onInterceptTouchEvent claims only the final up event of a
         * tap and has already handled it.
         */
        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
            Log.d(TAG, "RecyclerItemClickListener >>> onTouchEvent >>>>   e: " + motionEvent.getAction());
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(View view, float x, float y);
    }

    private ScaleGestureDetector mScaleDetector;

    /**
     * This detector handles only flings. A horizontal speed under 500 px/s is ignored; a finger
     * moving right records Left (snap back to the previous lane boundary) and a finger moving left
     * records Right. Returning true makes the outer intercept consume the event.
     */
    GestureDetector mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean acted = false;

            if (Math.abs(velocityX) < 500) {
                // ignore slow scroll
            } else {
                if (velocityX > 0) {
                    // to right
                    movePage(Direction.Left);
                } else if (velocityX < 0) {
                    // to left
                    movePage(Direction.Right);
                }

                acted = true;
            }

            return acted;
        }
    });

    /**
     * Only records the direction; the snap happens in alignHorizontalScroll once the outer scroll
     * becomes idle.
     */
    private void movePage(Direction direction) {
        flingDirection = direction;
    }

    private void setVerticalScrollSyncMode(boolean bSyncMode) {
        mIsVerticalScrollSyncMode = bSyncMode;
    }

    private boolean isVerticalScrollSyncMode() {
        return mIsVerticalScrollSyncMode;
    }

    /**
     * When disabled, onScaleBegin declines every pinch, so the lane count can't change by gesture.
     */
    @SuppressWarnings("unused")
    public void setPinchZoomEnabled(boolean bEnabled) {
        mPinchZoomEnabled = bEnabled;
    }

    private boolean isPinchZoomEnabled() {
        return mPinchZoomEnabled;
    }

    /**
     * Duplicate registrations are ignored, which matters because createCloudSignViewHolder
     * registers each new cloud sign layout.
     */
    public void addSourceChangeListener(ISourceChangeListener listener) {
        if (!sourceChangeListeners.contains(listener)) {
            sourceChangeListeners.add(listener);
        }
    }

    @SuppressWarnings("unused")
    public void removeSourceChangeListener(ISourceChangeListener listener) {
        sourceChangeListeners.remove(listener);
    }

    /**
     * Zeroes the recorded lane position; update() calls it after it forces every lane back to the
     * top.
     */
    private void resetVerticalSync() {
        mVerticalScrollSyncPosition = 0;
        mVerticalScrollSyncOffset = 0;
        mVerticalScrollSyncY = 0;
    }

    /**
     * Records the first visible adapter position and the top of the first laid-out child relative
     * to the lane's padding, which is negative when that row is partly scrolled off. Example:
     * first visible position 12 with its top at -40 and no padding gives offset -40, and the other
     * lanes jump to position 12 at -40.
     */
    private void updateVerticalSyncValues(RecyclerView scrolledView) {
        mVerticalScrollSyncPosition = ((LinearLayoutManager) scrolledView.getLayoutManager()).findFirstVisibleItemPosition();
        View firstChildView = scrolledView.getChildAt(0);
        mVerticalScrollSyncOffset = (firstChildView == null) ?
                0 : (firstChildView.getTop() - scrolledView.getPaddingTop());
        mVerticalScrollSyncY = scrolledView.computeVerticalScrollOffset();
        Log.d("jdoe_test", "SyncPosition: " + mVerticalScrollSyncPosition + " SyncOffset: " + mVerticalScrollSyncOffset + " mVerticalScrollSyncY: " + mVerticalScrollSyncY);
    }

    /**
     * Skips lanes not attached to the outer RecyclerView (held for reuse) and lanes already at the
     * recorded pixel offset, so lanes in sync are not laid out again; the cast also works for
     * lanes because GridLayoutManager extends LinearLayoutManager.
     */
    private void syncVerticalScroll(RecyclerView view) {
        if (view != null && view.getParent() != null && view.computeVerticalScrollOffset() != mVerticalScrollSyncY) {
            ((LinearLayoutManager) view.getLayoutManager()).scrollToPositionWithOffset(mVerticalScrollSyncPosition, mVerticalScrollSyncOffset);
        }
    }

    /**
     * -1 means "no target position": the snap is done with a smooth scroll and the adapter is told
     * about the lane change.
     */
    private void alignHorizontalScroll() {
        alignHorizontalScroll(-1);
    }

    /**
     * Snaps the outer scroll to a whole-lane boundary. w is one lane's width and x is how far the
     * scroll sits inside a lane. Example with width 1080 and three lanes: w=360; scrollX=500 gives
     * x=140, which is under 180, so dx=-140 and the scroll settles at 360 (lane 1); x=200 would
     * give dx=160 and land at 720. A fling overrides this rule, Left snapping back and Right
     * moving forward.
     */
    private void alignHorizontalScroll(final int index) {
        // LaneView lane scroll
        Log.d(TAG, "Lane: " + mLanes + "  *** alignHorizontalScroll *** >>> to scroll: " + index);

        // Guards the division by the lane count and every adapter call below.
        if (mLanes == 0 || mainAdapter.getAdapter() == null) return;

        final int w = windowWidth / mLanes;
        int scrollX = mRecyclerView.computeHorizontalScrollOffset();

        int dx;
        int x = scrollX - (scrollX / w) * w;

        if (flingDirection == Direction.Left) {
            dx = -(scrollX - (scrollX / w) * w);
        } else if (flingDirection == Direction.Right) {
            dx = ((scrollX / w) * w + w - scrollX);
        } else if (x < (w / 2)) {
            dx = -(x);
        } else {
            dx = w - x;
        }

        int tempIndex = (scrollX + dx) / w;
        final int finalIndex;
        // Keeps the last page full. Example: with five lanes, three visible and tempIndex 3, 3+3
        // exceeds 5, so the index becomes 2.
        if ((tempIndex + mLanes) > mainAdapter.getAdapter().getCount()) {
            finalIndex = tempIndex - 1;
        } else {
            finalIndex = tempIndex;
        }

        if (finalIndex < 0) return;

        // With an explicit index there is no smooth scroll; the posted runnable below jumps
        // straight to that position instead.
        if(index == -1)
            mRecyclerView.smoothScrollBy(dx, 0);

        // In special mode position 0 is the cloud sign layout, so the lane number shown by the
        // time header is held at least at 1.
        if (mSpecialMode && finalIndex == 0) {
            TimeHeaderView.Current_LaneNumber = 1;
        } else {
            TimeHeaderView.Current_LaneNumber = finalIndex;
        }

        // The lanes are rebuilt only when the leftmost index, the lane count or the column count
        // differs from what the adapter already shows; otherwise the snap is only a scroll.
        if (!((mainAdapter.getAdapter().getCurrentIndex() == finalIndex) &&
                (mainAdapter.getAdapter().getCurrentLaneCount() == mLanes) &&
                (savedItemsPerList == mainAdapter.getAdapter().getSourceHelper().getColumnSize()))) {
            fadeOutLanes();

            // Two nested posts: the first lets the fade-out begin and then applies the saved
            // column count and relayouts the lanes, and the second runs on a later message-queue
            // turn to either force the lane change (snap) or jump to the requested index and clear
            // the header's changing flag that changeToSingleLaneView set.
            postDelayed(new Runnable() {
                @Override
                public void run() {

                    // update view item count
                    int itemsPerList = savedItemsPerList;
                    mainAdapter.getAdapter().getSourceHelper().setColumnSize(itemsPerList);

                    // update objects for multiple lane view
                    computeLaneLayout();

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (index == -1) {
                                // force lane changed
                                mainAdapter.getAdapter().onForceLaneChanged(finalIndex, mLanes, baseTime);
                            } else {
                                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                                linearLayoutManager.scrollToPositionWithOffset(index, 0);
                                mainHeaderDecoration.setIsChanging(false);
                            }
                        }
                    }, 0);
                }
            }, 0);
        }

        // Reset so that an ordinary drag that settles later uses the nearest-boundary rule again.
        flingDirection = Direction.None;

    }

    /**
     * Applies only to sources that support time alignment and only after fadeOutLanes has run.
     * update() posts it 100 ms after each notification, so lanes hidden during a rebuild reappear.
     */
    private void fadeInLanes() {
        if (isMoving && mainAdapter.getAdapter().getSourceHelper().isSupportingTimeAlignment()) {
            isMoving = false;
            for (int i = 0; i < children.size(); i++) {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(children.get(i), "alpha", 0, 1);
                fadeIn.setDuration(250);
                fadeIn.start();
            }
        }
    }

    private void fadeOutLanes() {
        if (!isMoving && mainAdapter.getAdapter().getSourceHelper().isSupportingTimeAlignment()) {
            isMoving = true;
            for (int i = 0; i < children.size(); i++) {
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(children.get(i), "alpha", 1, 0);
                fadeOut.setDuration(250);
                fadeOut.start();
            }
        }
    }

    public MultiLaneFileView(Context context) {
        this(context, null);
    }

    public MultiLaneFileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters: the lane count must be set before initConstants divides by it, and
     * mRecyclerView must exist before initDecorations adds decorations to it. At this point
     * children is still empty, so setLaneSize changes no fragments.
     */
    public MultiLaneFileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        margin_top = context.getResources().getDimensionPixelSize(R.dimen.multilane_storage_margin_top);
        setLaneSize(3);
        initRecyclerView(context);
        initMonthPopupView(context);
        initConstants(context);
        initDecorations();
        mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        // The height fit is delayed off the UI thread and then posted back, and tried again every
        // half second until a layout has given mRecyclerView a height and its lanes, which come
        // with the device list. A non-Activity context skips it.
        if(getContext() instanceof Activity) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500); // wait before fitting the file list height
                    } catch (Exception e) {
                    }
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mRecyclerView.getHeight() == 0 || children.isEmpty()) {
                                postDelayed(this, 500);
                                return;
                            }
                            FitFilelistHeight();
                        }
                    });
                }
            });
            t.start();
        }
    }

    /**
     * Rebuilds the layout for new display metrics. It recomputes window sizes, re-derives columns
     * and widths, replaces the header decoration with a new one sized to the lane width, resizes
     * each lane's header, jumps back to the current leftmost lane, and then refits file list
     * heights once a layout pass has changed both dimensions.
     */
    public void resetLane() {
        initConstants(context);
        setLaneSize(mLanes);
        checkLaneSize();
        mRecyclerView.removeItemDecoration(mainHeaderDecoration);
        mainHeaderDecoration = new MainHeaderDecoration(context);
        mainHeaderDecoration.setLanewidth(mLaneWidth);
        mainHeaderDecoration.setChanged(true);
        mRecyclerView.addItemDecoration(mainHeaderDecoration);

        // cloud sign view - remove holder
        if (mSpecialMode) {
            try {
                // In special mode the outer RecyclerView's first child is removed; any failure is
                // printed and ignored.
                this.mRecyclerView.removeViewAt(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // fit the header height of each lane
        for (RecyclerView child :  children) {
            // These are child indexes among a lane's laid-out views, so they match GRID_POS_HEADER
            // and GRID_POS_MAINFILEFRAGMENT while the lane shows its first rows, which is where
            // FitFilelistHeight scrolls each lane.
            for (int i = 0; i < child.getChildCount(); i++) {
                View c = child.getChildAt(i);
                if (i != MainAdapter.GRID_POS_MAINFILEFRAGMENT) {
                    if(i == MainAdapter.GRID_POS_HEADER) {
                        ViewGroup.LayoutParams params = c.getLayoutParams();
                        params.height = MainHeaderDecoration.getHeaderHeight();
                        c.setLayoutParams(params);
                        Log.d("jdoe_test","header heigth: "+params.height);
                    }
                }
            }
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int leftMostDevice = linearLayoutManager.findFirstVisibleItemPosition();
        alignHorizontalScroll(leftMostDevice);

        // fit file list height with the recyclerview
        mOldHeight = mRecyclerView.getHeight();
        mOldWidth = mRecyclerView.getWidth();
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mRecyclerView.getHeight() != mOldHeight &&
                            mOldWidth != mRecyclerView.getWidth()) {
                       mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                       FitFilelistHeight();
                       postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               mRecyclerView.requestLayout();
                           }
                       }, 0);
                    }
                }
            });

    }

    /* Fits the file list height of each lane to the recycler view. */
    public void FitFilelistHeight() {
        // Sets the file list container in each lane (the child at the main-fragment index) to the
        // outer height minus the header height, for example 1600 - 120 = 1480, and leaves it alone
        // when it already matches. Each lane is then scrolled to its top so the header and file
        // list keep child indexes 0 and 1.
        Log.d(TAG, "FitFilelistHeight <><><><><><>");

        for (RecyclerView child :  children) {
            for (int i = 0; i< child.getChildCount(); i++) {
                View c = child.getChildAt(i);
                if(c != null) {
                    if(i!= MainAdapter.GRID_POS_MAINFILEFRAGMENT) continue;
                    ViewGroup.LayoutParams params = ((FileFragmentView)c).fragment_container.getLayoutParams();

                    int height = (mRecyclerView.getHeight() - MainHeaderDecoration.getHeaderHeight());

                    if(params.height != height) {
                        params.height = height;
                        ((FileFragmentView)c).fragment_container.setLayoutParams(params);

                        Log.d("jdoe_test","FitFilelistHeight >>> Set!! "+((FileFragmentView)c).getTag()+" height: "+ params.height );
                    } else {
                        Log.d("jdoe_test","FitFilelistHeight >>> Height not Changed!!!!!! ");
                    }
                }
            }
            GridLayoutManager gridlayoutManager = (GridLayoutManager) child.getLayoutManager();
            gridlayoutManager.scrollToPosition(0);
        }
    }

    /**
     * Added after the RecyclerView, so as a later RelativeLayout child it draws on top of the
     * lanes. update() binds it to the nearest time.
     */
    private void initMonthPopupView(Context context) {
        mMonthChangeNotificationView = MonthChangeNotificationView_.build(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mMonthChangeNotificationView.setLayoutParams(params);
        addView(mMonthChangeNotificationView);
    }

    /**
     * Decorations are drawn in the order they are added: the selection rectangle first, then the
     * header, the lane-edit highlight and the file decoration over it.
     */
    private void initDecorations() {
        mainHeaderDecoration = new MainHeaderDecoration(context);
        laneEditDecoration = new LaneEditDecoration(context);
        fileDecoration = new MainFileFragmentDecoration(context);

        mRecyclerView.addItemDecoration(selectDecoration);
        mRecyclerView.addItemDecoration(mainHeaderDecoration);
        mRecyclerView.addItemDecoration(laneEditDecoration);
        mRecyclerView.addItemDecoration(fileDecoration);
    }

    private void setBaseTime(long time) {
        if (baseTime != time) {
            baseTime = time;
        }
    }

    /**
     * Does nothing when the count is unchanged. For 1–3 it sets the bitmap size and logs the mode,
     * and for every new value it logs analytics and resizes the fragments. It does not recompute
     * widths; callers follow it with setScale or checkLaneSize.
     */
    private void setLaneSize(int size) {
        if (mLanes != size) {
            mLanes = size;

            if (size == 1) {
                BitmapIssuer_.getInstance_(getContext()).setSize(1);

                RemoteLogger.addGsimLog("0820", "Single lane view", -1);
            } else if (size == 2) {
                BitmapIssuer_.getInstance_(getContext()).setSize(2);

                RemoteLogger.addGsimLog("0820", "2 lane view", -1);
            } else if (size == 3) {
                BitmapIssuer_.getInstance_(getContext()).setSize(3);

                RemoteLogger.addGsimLog("0820", "3 lane view", -1);
            }
            AnalyticsManager.logEvent(getContext(), "Content view type", "Type : All files, Lane size : ".concat(Integer.toString(size)));
            setLaneStatus(size);
        }
    }

    /**
     * For each file view in the attached lane children, sets the fragment's size type for one, two
     * or three lanes and reloads its content adapter so the list is rendered for the new width.
     * Other sizes change nothing, and fragments that aren't created yet are only logged.
     */
    private void setLaneStatus(int size) {
        Log.d("jdoe_test",">>>>> setLaneStatus <<<<<<< "+size);

        for (RecyclerView child :  children) {
            for (int i = 0; i< child.getChildCount(); i++) {
                View c = child.getChildAt(i);
                if (c instanceof FileFragmentView) {
                    FileListFragment frg = ((FileFragmentView) c).mFileFragment;
                    if(frg!=null ) {
                        if (size == 1) {
                            // single lane
                            frg.setIsFull(FileListFragment.VIEW_SIZE_TYPE.LANE_1);
                            if (frg.getContentAdapter() != null) {
                                frg.getContentAdapter().loadData();
                            }
                            Log.d("jdoe_test", "setLaneStatus() >>>  full  :: " + frg.getTitle());
                        } else if (size == 2) {
                            // 2 lanes
                            frg.setIsFull(FileListFragment.VIEW_SIZE_TYPE.LANE_2);
                            if (frg.getContentAdapter() != null) {
                                frg.getContentAdapter().loadData();
                            }
                            Log.d("jdoe_test", "setLaneStatus() >>>  normal  :: " + frg.getTitle());
                        } else if (size == 3) {
                            // 3 lanes
                            frg.setIsFull(FileListFragment.VIEW_SIZE_TYPE.LANE_3);
                            if (frg.getContentAdapter() != null) {
                                frg.getContentAdapter().loadData();
                            }
                            Log.d("jdoe_test", "setLaneStatus() >>>  normal  :: " + frg.getTitle());
                        }
                    } else {
                        Log.d("jdoe_test",">>>>> frg null <<<<<<< ");
                    }
                }
            }
        }
    }

    /**
     * Builds the outer horizontal RecyclerView and attaches its listeners. The lane click listener
     * has to exist before any lane holder is created, because createDefaultViewHolder adds it to
     * every lane.
     */
    private void initRecyclerView(final Context context) {
        Log.d(TAG, "initRecyclerView ^___^ ^___^ ^___^");
        mRecyclerView = new LowSensitiveRecyclerView(context);
        RelativeLayout.LayoutParams laneViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mRecyclerView.setLayoutParams(laneViewParams);

        addView(mRecyclerView);

        setLinearLayoutManager(context);
        Log.d(TAG, "initRecyclerView ^___^ mainAdapter:" + mainAdapter);
        mRecyclerView.setAdapter(mainAdapter);

        // Handles tap-up events only. In edit mode it toggles the tapped item if its source is
        // non-null, its type is not 3 and its lock state matches the selection's origin; outside
        // edit mode it reports a single-source selection to every listener.
        recyclerItemClickListener = new RecyclerItemClickListener(getContext(), new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (view instanceof BasicResultItemView) {
                    final Source source = ((BasicResultItemView) view).getSource();
                    if (bEditMode) {
                        if (source == null) return;

                        if (source.type == 3) return;

                        // ( bStartedFromSafeLockLane: selected mode , isLocked: choice item is lock item )
                        if (source.isLocked != bStartedFromSafeLockLane) return;

                        if (mSelectedSources.contains(source)) {
                            mSelectedSources.remove(source);
                        } else {
                            mSelectedSources.add(source);
                        }
                        ((BasicResultItemView) view).selectToggle();

                        for (int i = 0; i < sourceChangeListeners.size(); i++) {
                            sourceChangeListeners.get(i).onSelectedWhenEditMode(source);
                        }
                    } else {
                        for (int i = 0; i < sourceChangeListeners.size(); i++) {
                            sourceChangeListeners.get(i).onSelectedSingleSource(source);
                        }
                    }
                }
            }
        }, new OnItemLongClickListener() {
            // A long press in the header band starts lane reordering, a long press on a
            // TimeHeaderView does nothing, and a long press on a file item starts selection or
            // drag-and-move.
            @Override
            public void onItemLongClick(View view, float x, float y) {
                Log.d(TAG, "onItemLongClick!!!!");
                if (view == null) return;


                // The moving lane is the lane whose direct children include the pressed header
                // view. Lane edit starts only when neither edit mode nor lane edit is already
                // active.
                if (0 < y && y < MainHeaderDecoration.getHeaderHeight()) {
                    Log.d("LaneEdit", "header long click ~~");
                    if (!bEditMode && !bLaneEditMode) {
                        Log.d("LaneEdit", "*** start Lane Edit Mode");
                        RecyclerView laneToMove = null;
                        for (int i = 0; i < children.size(); i++) {
                            RecyclerView lane = children.get(i);
                            if (lane != null) {
                                int n = lane.indexOfChild(view);
                                if (n >= 0) {
                                    laneToMove = lane;
                                    break;
                                }
                            }
                        }
                        // the safe lock lane can't be moved
                        if (laneToMove == null || (Integer)laneToMove.getTag() == -9999) return;

                        bLaneEditMode = true;
                        mMovingLane = laneToMove;
                        laneEditDecoration.setMovingPosition(new PointF(x,y));
                        laneEditDecoration.enable(laneToMove, true);
                        mainHeaderDecoration.enableLaneEdit(laneToMove);
                        mRecyclerView.invalidate();
                    }
                    return;
                }

                if (view instanceof TimeHeaderView) {
                    return; // select mode can't be started from header.
                }

                // Any earlier move mode is cleared first. In edit mode, pressing an already
                // selected item starts drag-and-move, and pressing an unselected item of the same
                // lock kind starts a rubber band; outside edit mode the press enters edit mode,
                // notifies listeners and starts a rubber band from this item's lock kind.
                if (view instanceof BasicResultItemView) {
                    BasicResultItemView item = (BasicResultItemView) view;
                    final Source source = item.getSource();
                    bDragAndMoveMode = false;
                    DragAndMoveMode(bDragAndMoveMode);

                    bDragAndSelectionMode = false;

                    if (bEditMode) {
                        if (mSelectedSources.contains(source)) {
                            bDragAndMoveMode = true;
                            DragAndMoveMode(bDragAndMoveMode);

                        } else if ((DataModel.sExistLockedPhoto ? isLockLaneItem(item) : false) == bStartedFromSafeLockLane) {
                            bDragAndSelectionMode = true;
                        }
                    } else {
                        if (source == null) return;
                        if (source.type == 3) return;

                        enterEditMode();
                        for (int i = 0; i < sourceChangeListeners.size(); i++) {
                            sourceChangeListeners.get(i).onStartedSelection();
                        }

                        bDragAndSelectionMode = true;
                        bStartedFromSafeLockLane = DataModel.sExistLockedPhoto ? isLockLaneItem(item) : false;
                        Log.d("debug","is lock lane : "+bStartedFromSafeLockLane);
                    }

                    // The rubber band starts as a zero-size rectangle at the press point, and the
                    // pressed item is selected at once. Listeners get a new list, so later changes
                    // to the set do not reach them.
                    if (bDragAndSelectionMode) {
                        selectDecoration.setEnabled(true);
                        selectDecoration.setStartPoint(x, y);
                        selectDecoration.setEndPoint(x, y);
                        mRecyclerView.invalidate();

                        mDragSources.clear();
                        if (source != null&&source.type!=3) {
                            mDragSources.add(source);
                            mSelectedSources.add(source);
                            item.select();
                            for (int i = 0; i < sourceChangeListeners.size(); i++) {
                                sourceChangeListeners.get(i).onChangedSelection(new ArrayList<Source>(mSelectedSources));
                            }
                        }
                    } else if (bDragAndMoveMode) {

                    }
                }
            }
        });
        // Snaps the outer scroll when it goes idle after a user drag, including the settle after a
        // fling. The snap's own smooth scroll also ends in idle but does not re-trigger, because
        // bScrollDragged was cleared.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    bScrollDragged = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (bScrollDragged) {
                        bScrollDragged = false;
                        alignHorizontalScroll();

                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dx != 0) {
                    if (!scaling) {
                    }
                }

                for (int i = 0; i < sourceChangeListeners.size(); i++) {
                    sourceChangeListeners.get(i).onHScrollChange(dx);
                    mainHeaderDecoration.setChanged(true);

                }

            }
        });


        // Each scale event adds (factor - 1) to the running sum. A sum past +0.3 (spreading the
        // fingers) removes a lane, and a sum past -0.3 (pinching) adds a lane. The change is
        // previewed with fractional lane counts and committed in onScaleEnd.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            float sumOfScaleFator = 0;
            final float Threshold=0.3f;// summed scale factor needed to change the lane count

            // Declines the pinch when pinch zoom is disabled, edit mode is on or no adapter is
            // set. Otherwise it decides which edge stays fixed. Example with width 1080 and three
            // lanes: a pinch centred at x=800 falls in lane 800/360+1 = 3, so the right edge is
            // kept.
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.d(TAG, " mScaleDetector >>> RecyclerView.ScaleGestureDetector >>> onScaleBegin");

                boolean result;
                if (!isPinchZoomEnabled()) {
                    result = false;
                    Log.d(TAG, " mScaleDetector >>> RecyclerView.ScaleGestureDetector >>> isPinchZoomEnabled >>> false");
                } else if (bEditMode) {
                    result = false;
                    Log.d(TAG, "mScaleDetector >>> RecyclerView.ScaleGestureDetector >>> isPinchZoomEnabled >>> editemode");
                } else if (mainAdapter.getAdapter() == null) {
                    Log.d(TAG, "mScaleDetector >>>  RecyclerView.ScaleGestureDetector >>> isPinchZoomEnabled >>> getAdapter null");
                    result = false;
                } else {
                    mIsLeftToRightZoom = true;
                    // Probes at 5/6 of the width and half the height, which lies inside the
                    // rightmost lane for both two and three lanes (for example x=900 in 1080 px).
                    View v = mRecyclerView.findChildViewUnder((windowWidth * 5 / 6), windowHeight/2);
                    if (v instanceof RecyclerView) {
                        mRightSideLane = (RecyclerView) v;
                    }

                    if (mLanes == 1) {
                        mRightSideLane = null;
                    } else if (mLanes == 2) {
                        int selectedLane = 1;
                        if (mCenterXOfZoom < (windowWidth / 2)) {
                            selectedLane = 1;
                        } else {
                            selectedLane = 2;
                        }
                        // In special mode with two lanes, a pinch over the cloud sign layout also
                        // keeps the right edge fixed.
                        if (mSpecialMode) {
                            View targetView = mRecyclerView.findChildViewUnder(detector.getFocusX(), detector.getFocusY());
                            if (targetView instanceof CloudSignLayout) {
                                selectedLane = 2;
                            }
                        }

                        if (selectedLane == 2) {
                            mIsLeftToRightZoom = false;
                        } else {
                            mIsLeftToRightZoom = true;
                        }
                    } else if(mLanes == 3) {
                        int selectedLane = (int)(mCenterXOfZoom / (windowWidth / 3)) + 1;
                         if (selectedLane == 3) {
                            mIsLeftToRightZoom = false;
                        } else {
                            mIsLeftToRightZoom = true;
                        }
                    }
                    bDuringScale=true;
                    sumOfScaleFator=0;


                    scaling = true;
                    result = super.onScaleBegin(detector);
                }

                return result;
            }

            // Commits the change only when the sum crossed the threshold. Example: two events with
            // factors 1.2 and 1.15 sum to 0.35 in two-lane mode, which switches to one lane with
            // four columns. A sum between -0.3 and 0.3 keeps the current count. The view then
            // settles at the whole lane count, and the snap is delayed 50 ms so it measures the
            // new widths.
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mainAdapter.getAdapter() != null) {
                    // Taken from the current column count first; only the switch to a single lane
                    // overrides it with 4.
                    savedItemsPerList = mainAdapter.getAdapter().getSourceHelper().getColumnSize();
                    if(mLanes == 1) {
                        if (sumOfScaleFator < -Threshold) {
                            setLaneSize(2);
                        }
                    } else if (mLanes == 2) {
                        if(sumOfScaleFator > Threshold) {
                            savedItemsPerList = 4;
                            setLaneSize(1);
                        } else if (sumOfScaleFator < -Threshold) {
                            setLaneSize(3);
                        }
                    } else if (mLanes == 3) {
                        if (sumOfScaleFator > Threshold) {
                            setLaneSize(2);
                        }
                    }
                    mainHeaderDecoration.setLaneMode(mLanes);
                    mainHeaderDecoration.setLaneModeAsSingleLane(false);
                    if(mLanes >= 3) {
                        SpeedLimitRecyclerView.fling_coefficient = 0.5f;    // set half the ratio in 3 lanes
                    } else {
                        SpeedLimitRecyclerView.fling_coefficient = 1.0f;    // return default ratio
                    }
                    setScale(mLanes, 0, 0);

                    bDuringScale=false;
                    postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            alignHorizontalScroll();
                        }
                    }, 50);

                    super.onScaleEnd(detector);

                    scaling = false;

                }

            }

            // Returning true lets the detector reset its baseline, so each factor is relative to
            // the previous event, which is why factors are summed. Pinching in is refused with two
            // lanes in special mode, or outside special mode when no further lanes exist (two
            // devices in two lanes, or one device). Example with two lanes and a sum of -0.15:
            // lanes = 2 + 0.15/0.3 = 2.5, so each lane is 432 px wide in 1080.
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                boolean result = false;
                if (mainAdapter.getAdapter() != null) {
                    float scale = detector.getScaleFactor();

                    if (mSpecialMode && mLanes == 2 && scale <= 1f) {
                        return result;
                    } else if (!(!mSpecialMode && scale <= 1f && (mDeviceSize == 2 && mLanes == 2 || mDeviceSize == 1))) {
                        if (scale > 1) {
                            sumOfScaleFator += (scale-1);
                        } else {
                            sumOfScaleFator -= (1-scale);
                        }

                        // Math.min limits the preview to one lane away from the current count at
                        // most.
                        float lanes = mLanes;
                    /*一*/
                        if( mLanes == 1) {
                            if (sumOfScaleFator < 0) {
                                lanes = 1 + Math.min(-sumOfScaleFator,Threshold)/Threshold;
                            }
                    /*二*/
                        } else if (mLanes == 2) {
                            if(sumOfScaleFator > 0) {
                                lanes = 2 - Math.min(sumOfScaleFator,Threshold)/Threshold;
                            } else {
                                lanes = 2 + Math.min(-sumOfScaleFator,Threshold)/Threshold;
                            }
                    /*三*/
                        }else if (mLanes == 3) {
                            if (sumOfScaleFator > 0) {
                                lanes = 3 - Math.min(sumOfScaleFator,Threshold)/Threshold;
                            }
                        }
                        setScale(lanes, 0, 0);
                        result = true;
                    }
                }
                return result;
            }
        });

        // Outer interception, checked in this order: lane edit claims everything; flings;
        // edit-mode drags claim move, up and cancel so onTouchEvent handles them; the scale
        // detector claims multi-pointer events; and outside edit mode a tap lifted in the header
        // band scrolls to a neighbouring lane or opens the tapped lane as a single lane.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                Log.d(TAG, "RecyclerView.OnItemTouchListener >>> onInterceptTouchEvent >>>>   e: " + e.getAction());
                if (bLaneEditMode) {
                    if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        laneEditDecoration.setMovingPosition(new PointF(e.getX(), e.getY()));
                        mRecyclerView.invalidate();
                    } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                        endLaneEditMode(e);
                    }
                    return true;
                }

                // finger center position
                setCenterPositionOfFingers(e);
                Log.d("drag",""+e.getAction());

                if (mGestureDetector.onTouchEvent(e)) {
                    Log.d(TAG, "RecyclerView.OnItemTouchListener >>> onInterceptTouchEvent >>> mGestureDetector >>>> ");
                    return true;
                }
                else if (bEditMode && (bDragAndMoveMode || bDragAndSelectionMode)&&
                        (e.getAction() == MotionEvent.ACTION_MOVE ||
                         e.getAction() == MotionEvent.ACTION_UP ||
                         e.getAction() == MotionEvent.ACTION_CANCEL)) {
                    Log.d(TAG, "RecyclerView.OnItemTouchListener >>> onInterceptTouchEvent >>> bEditMode ** bDragAndMoveMode>>>> ");
                    return true;
                }
                // The scale detector also has to see events before any interception, or it would
                // miss the first fingers of a pinch; once an event is intercepted, onTouchEvent
                // keeps feeding it.
                if (mScaleDetector != null) {
                    Log.d(TAG, "RecyclerView.OnItemTouchListener >>> onInterceptTouchEvent >>> mScaleDetector ????  ");
                    Log.d(TAG, "RecyclerView.OnItemTouchListener >>> onInterceptTouchEvent >>> e.getPointerCount() : " + e.getPointerCount());
                    mScaleDetector.onTouchEvent(e);
                    if(bDuringScale || e.getPointerCount() > 1) {
                        Log.d(TAG, "RecyclerView.OnItemTouchListener >>> onInterceptTouchEvent >>> mScaleDetector >>>> ");
                        return true;
                    }
                }
                if (!bEditMode) {
                    if(e.getAction() == MotionEvent.ACTION_UP) {
                        int y = (int) e.getY();
                        if(y>0 && y<MainHeaderDecoration.getHeaderHeight()) {
                            int x = (int) e.getX();
                            // for lane scroll
                            if (mLanes == 1 && (x < mainHeaderDecoration.getLeftBound() ||
                                    x > mainHeaderDecoration.getRightBound())) {
                                if (x < mainHeaderDecoration.getLeftBound() && mainHeaderDecoration.getHasLeft() != -1) {
                                    scrollToLane(mainHeaderDecoration.getHasLeft());
                                    return true;
                                } else if (x > mainHeaderDecoration.getRightBound() && mainHeaderDecoration.getHasRight() != -1) {
                                    scrollToLane(mainHeaderDecoration.getHasRight());
                                    return true;
                                }
                            }
                            // in multi-lane state, switch to the tapped lane
                            if(mLanes >1) {
                                changeToSingleLaneView(x,y);
                                Log.d(TAG, "RecyclerView.OnItemTouchListener >>> onInterceptTouchEvent >>> added by alex.roe >>>> ");
                                return true;
                            }
                        }
                    }
                }
                // don't catch input event here for dragical selection to process in onTouchListener
                Log.d(TAG, "RecyclerView.OnItemTouchListener >>> onInterceptTouchEvent >>>return false ");
                return false;
            }

            // Receives only events that onInterceptTouchEvent claimed.
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                Log.d(TAG, "onTouchEvent >>>>   e: " + e.getAction());

                // While a rubber band is active, a move extends the rectangle to the finger. Over
                // the cloud sign layout the end X is clamped to that layout's right edge, and over
                // a lane of the other lock kind only Y follows the finger.
                if (bEditMode) {
                    Log.d(TAG, "onTouchEvent >>>> bEditMode >>> ");
                    if (bDragAndSelectionMode) {
                        Log.d(TAG, "onTouchEvent >>>> bEditMode >>> bDragAndSelectionMode");
                        if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            View v = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                            if(v==null){
                                return;
                            }
                            if (mSpecialMode && !(v instanceof RecyclerView)) {
                                float xx = v.getX()+v.getWidth();
                                selectDecoration.setEndPoint(xx, e.getY());
                            } else {
                                RecyclerView lane = (RecyclerView) v;
                                if ((DataModel.sExistLockedPhoto ? isLockLane(lane) : false) == bStartedFromSafeLockLane) {
                                    selectDecoration.setEndPoint(e.getX(), e.getY());
                                } else {
                                    selectDecoration.setEndPoint(selectDecoration.getEndPoint().x, e.getY());
                                }
                            }

                            boolean bSelectionChanged = calculateSelectedSources();

                            if (bSelectionChanged) {
                                for (int k = 0; k < sourceChangeListeners.size(); k++) {
                                    sourceChangeListeners.get(k).onChangedSelection(new ArrayList<Source>(mSelectedSources));
                                }
                            }
                            // Auto-scroll zones cover the top and bottom 10 percent of the height.
                            // Example: with a height of 1600, y<160 scrolls up, y>1440 scrolls
                            // down, and anything between stops the scroll.
                            float UpScrollThreshold = mRecyclerView.getHeight() * 0.1f;
                            float DownScrollThreshold = mRecyclerView.getHeight() * 0.9f;

                            if (e.getY() < UpScrollThreshold) {
                                // Posted, so the auto-scroll loop starts outside this touch
                                // callback and runs on its background thread.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startScrollTo(Direction.Up);
                                    }
                                }, 0);
                                return;
                            } else if (e.getY() > DownScrollThreshold) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startScrollTo(Direction.Down);
                                    }
                                }, 0);
                                return;
                            } else {
                                stopScroll();
                                return;
                            }


                        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                            bDragAndSelectionMode = false;
                            mDragSources.clear();
                            selectDecoration.setEnabled(false);
                            mRecyclerView.invalidate();

                            stopScroll();
                            return;
                        } else {
                            mRecyclerView.invalidate();
                        }
                    } else if(bDragAndMoveMode) {
                        Log.d(TAG, "onTouchEvent >>>> bEditMode >>> bDragAndMoveMode");
                        Log.d("drag&drop", "onTouchEvent :: Enter DragAndMoveMode");

                        View underView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                        if(underView!=null&&underView instanceof RecyclerView){
                            RecyclerView laneDropped = (RecyclerView) underView;

                            try {
                                if (e.getAction() == MotionEvent.ACTION_UP) {
                                    try {
                                        // The lane tag is its device id. The target path comes
                                        // from the target fragment's cursor bundle: local devices
                                        // use "path" and other devices use "document_id".
                                        int targetDeviceId = (int) laneDropped.getTag();
                                        // drag one lane to another
                                        Log.d("drag&drop", "onTouchEvent :: dropped to " + targetDeviceId);

                                        String targetPath = null;
                                        FileListFragment frg = getFileFragmentViewById(targetDeviceId);
                                        if (frg != null) {
                                            if(frg.getDevice().isLocalDevice() == true) {
                                                targetPath = frg.getCursorBundleInfo("path");
                                            } else {
                                                targetPath = frg.getCursorBundleInfo("document_id");
                                            }

                                            Log.d("drag&drop", "set path = " + targetPath);
                                        }

                                        bDragAndMoveMode = false;
                                        DragAndMoveMode(bDragAndMoveMode);
                                        mDragItem[1].setImageBitmap(null);
                                        mDragItem[2].setImageBitmap(null);
                                        mDragLayout.setVisibility(INVISIBLE);

                                        laneEditDecoration.disable();
                                        mRecyclerView.invalidate();

                                        mTargetPath = targetPath;
                                        mTargetDeviceId = targetDeviceId;
                                        // The source lanes are those whose fragments have selected
                                        // rows. They are stored for buildDialogMessage and
                                        // onDialogResult, and listeners get them with the target
                                        // id.
                                        mSourceDeviceIds = getSourceDeviceId();// lanes with selected items
                                        for (int i = 0; i < sourceChangeListeners.size(); i++) {
                                            sourceChangeListeners.get(i).onMovedSelectedSources(mSourceDeviceIds, targetDeviceId, null);
                                        }
                                    }catch(Exception ex){
                                        Log.e(TAG, "Drag&Drop >>>> Drop Item Error!!!");
                                    }
                                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                                    mDragLayout.setTranslationX(e.getX() - mDragImageSize);
                                    mDragLayout.setTranslationY(e.getY() - mDragImageSize);
                                    laneEditDecoration.setDroppedLane(laneDropped, false);
                                    mRecyclerView.invalidate();
                                } else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                                    bDragAndMoveMode = false;
                                    DragAndMoveMode(bDragAndMoveMode);
                                    mDragItem[1].setImageBitmap(null);
                                    mDragItem[2].setImageBitmap(null);
                                    mDragLayout.setVisibility(INVISIBLE);

                                    laneEditDecoration.disable();
                                    mRecyclerView.invalidate();
                                }
                            }catch(NullPointerException ex){

                            }
                        } else if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP) {
                            bDragAndMoveMode = false;
                            DragAndMoveMode(bDragAndMoveMode);
                            mDragItem[1].setImageBitmap(null);
                            mDragItem[2].setImageBitmap(null);
                            mDragLayout.setVisibility(INVISIBLE);
                            laneEditDecoration.disable();
                            mRecyclerView.invalidate();
                            for (int i = 0; i < sourceChangeListeners.size(); i++) {
                                sourceChangeListeners.get(i).onMovedSelectedSources(null, -100, null);
                            }
                        }
                    }

                } else {
                    // Outside edit mode only lane edit is handled here: a move updates the
                    // floating header and highlights the lane under the finger, and lifting the
                    // finger ends the edit.
                    if (bLaneEditMode && (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)) {
                        Log.d(TAG, "onTouchEvent >>>> ACTION_UP / ACTION_CANCEL");
                        endLaneEditMode(e);
                        return;
                    }
                    if (bLaneEditMode && e.getAction() == MotionEvent.ACTION_MOVE) {
                        Log.d(TAG, "onTouchEvent >>>> ACTION_MOVE");
                        laneEditDecoration.setMovingPosition(new PointF(e.getX(), e.getY()));


                        View underView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (underView != null && underView instanceof RecyclerView) {
                            RecyclerView lane = (RecyclerView) underView;
                            RecyclerView laneDropped = null;
                            if (lane != null) {
                                laneDropped = lane;
                                laneEditDecoration.setDroppedLane(laneDropped, true);

                                mainHeaderDecoration.enableLaneEdit(lane);
                            }
                            mRecyclerView.invalidate();
                        }
                        return;
                    }

                }

                // Every event not handled above still reaches the scale detector, so a pinch can
                // continue after interception.
                if (mScaleDetector != null ) {
                    Log.d(TAG, "onTouchEvent >>>> to ~ mScaleDetector ");
                    mScaleDetector.onTouchEvent(e);

                }
            }

            // A drop on a different lane that isn't the locked one swaps the two lanes, both in
            // the stored device order and in children. Example: dropping lane 0 onto lane 2 of [A,
            // B, C] gives [C, B, A]. A local broadcast announces the device-list change, and
            // bMovedLane makes the next update() notify the outer adapter.
            void endLaneEditMode(MotionEvent e) {
                Log.d("LaneEdit", "*** end Lane Edit Mode");
                bLaneEditMode = false;

                if (mMovingLane != null) {
                    laneEditDecoration.disable();
                    mainHeaderDecoration.disableLaneEdit();
                    mRecyclerView.invalidate();
                }

                View v = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                if (v != null) {
                    if (v instanceof RecyclerView) {
                        RecyclerView targetLane = (RecyclerView) v;
                        int deviceIdOfTargetLane = (Integer) targetLane.getTag();
                        if ((targetLane != mMovingLane) &&
                                deviceIdOfTargetLane != -9999) {


                            int movingIdx = getIndexOfLane(mMovingLane);
                            int targetIdx = getIndexOfLane(targetLane);

                            ArrayList<String> deviceOrder = DeviceSorter.getMultiLaneViewDeviceListOrder(
                                    "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE",
                                    "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX");
                            String tempName = deviceOrder.get(movingIdx);
                            deviceOrder.set(movingIdx, deviceOrder.get(targetIdx));
                            deviceOrder.set(targetIdx, tempName);

                            DeviceSorter.setMultiLaneViewDeviceListOrder(deviceOrder,
                                    "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE",
                                    "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX");

                            int mi = 0, ti = 0;
                            RecyclerView temp;
                            for (int i = 0; i < children.size(); i++) {
                                if (children.get(i) == mMovingLane) {
                                    mi = i;
                                }
                                if (children.get(i) == targetLane) {
                                    ti = i;
                                }
                            }
                            temp = mMovingLane;
                            children.set(mi, targetLane);
                            children.set(ti, temp);

                            Context context = getContext();
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE_CLOUDS"));
                            mMovingLane = null;
                            bMovedLane = true;

                        }
                    }
                }
            }

            // Finds a lane's slot in the stored order by name, compared case-insensitively: the
            // local device uses the my-device string resource and other devices use their alias. A
            // name not in the list gives 0.
            int getIndexOfLane(RecyclerView lane) {
                int deviceId = (int) lane.getTag();
                String name = "";
                IDevice device = DataModel.getInstance().getDeviceById(deviceId);
                if (device != null) {
                    if (device.isLocalDevice()) {
                        name = ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.settings_my_device_name);
                    } else {
                        name = device.getAliasName();
                    }
                }

                ArrayList<String> deviceOrder = DeviceSorter.getMultiLaneViewDeviceListOrder(
                        "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE",
                        "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX");

                int idx = 0;
                for (int i = 0; i < deviceOrder.size(); i++) {
                    if (name != null && name.equalsIgnoreCase(deviceOrder.get(i))) {
                        idx = i;
                        break;
                    }
                }
                return idx;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    /**
     * Scans the attached lane children for a file view with the given device id and returns its
     * fragment, found by tag. It returns null when nothing matches, when the context is not
     * ContentsActivity, or when an exception is logged.
     */
    private FileListFragment getFileFragmentViewById(final int targetDeviceId) {
        try {
            for (RecyclerView child :  children) {
                for (int i = 0; i< child.getChildCount(); i++) {
                    View c = child.getChildAt(i);
                    if (c instanceof FileFragmentView) {
                        int id = ((FileFragmentView) c).getDeviceId();
                        if (id == targetDeviceId) {
                            if (getContext() instanceof ContentsActivity) {
                                FragmentManager fragmentManager = ((ContentsActivity) getContext()).getFragmentManager();
                                String tag = ((FileFragmentView) c).getFragmentTag();
                                return (FileListFragment) fragmentManager.findFragmentByTag(tag);
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            Log.e(TAG, "getFileFragmentViewById() :: Err T.T");
        }

        return null;
    }

    private boolean calculateSelectedSources() {
        Log.d(TAG, "calculateSelectedSources()");
        return true;
    }

    /**
     * Lane width is the window width divided by the lane count, and itemWidth assumes three
     * columns. Example: 1080 px and three lanes give 360 and 120. The lane count must be non-zero
     * here.
     */
    private void initConstants(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        windowWidth = metrics.widthPixels;
        windowHeight = metrics.heightPixels;

        // window width
        mLaneWidth = windowWidth / mLanes;
        itemWidth = mLaneWidth / 3;
    }


    /**
     * Accepts fractional counts during a pinch. The lane width is truncated to an int, so 1080 /
     * 2.5 gives 432. After relaying the lanes and notifying listeners, a right-anchored zoom jumps
     * the right-side lane to offset windowWidth - laneWidth (648 here) so its right edge stays on
     * the window edge. The header switches to single-lane style only when lanes is exactly 1.
     */
    public void setScale(float lanes, int baseX, int baseY) {
        if (mainAdapter.getAdapter() != null) {
            if (mainAdapter.getAdapter().getSourceHelper() != null) {
                float f = mLaneWidth;
                mLaneWidth = (int)(windowWidth / lanes);
                int tmpItemsPerList = mainAdapter.getAdapter().getSourceHelper().getColumnSize();
                itemWidth = mLaneWidth / tmpItemsPerList;

                computeLaneLayout();

                for (int i = 0; i < sourceChangeListeners.size(); i++) {
                    sourceChangeListeners.get(i).onSizeChange(mLaneWidth);
                }

                if (!mIsLeftToRightZoom && mRightSideLane != null) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
                    int pos = mRecyclerView.getChildAdapterPosition(mRightSideLane);
                    int offset = windowWidth - mLaneWidth;
                    layoutManager.scrollToPositionWithOffset(pos, offset);
                }

                if (mainHeaderDecoration != null) {
                    if (lanes == 1) {
                        mainHeaderDecoration.setSingleLane(true);
                    }  else {
                        mainHeaderDecoration.setSingleLane(false);
                    }
                    mainHeaderDecoration.setChanged(true);
                    mainHeaderDecoration.setLanewidth(mLaneWidth);
                }
            }
        }
    }

    /**
     * Applies the current lane width to every lane and changes a lane's grid span count only when
     * it differs from the source helper's column count.
     */
    private void computeLaneLayout() {
        for (int i=0; i<children.size(); i++) {
            RecyclerView child = children.get(i);
            ViewGroup.LayoutParams params = fillCurrentLayoutParams(child.getLayoutParams());
            child.setLayoutParams(params);
            int count = 1;

            GridLayoutManager layoutManager = (GridLayoutManager)child.getLayoutManager();
            count = layoutManager.getSpanCount();

            if (count != mainAdapter.getAdapter().getSourceHelper().getColumnSize()) {
                layoutManager.setSpanCount(mainAdapter.getAdapter().getSourceHelper().getColumnSize());
            }
        }

    }

    /**
     * Changes the given params in place and sets the shared cell height to laneWidth / columns,
     * for example 360 / 3 = 120, so cells stay square. The adapter must be set.
     */
    public ViewGroup.LayoutParams fillCurrentLayoutParams(ViewGroup.LayoutParams params) {
        params.width = mLaneWidth;
        SquareLayout.height = mLaneWidth / mainAdapter.getAdapter().getSourceHelper().getColumnSize();

        return params;
    }

    /**
     * This is the outer horizontal manager; lanes use grid managers created in
     * createDefaultViewHolder.
     */
    private void setLinearLayoutManager(final Context context) {
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Grid manager for lanes that logs exceptions thrown during layout or vertical scrolling; a
     * failed scroll reports 0 pixels consumed.
     */
    private class MyGridLayoutManager extends GridLayoutManager {
        public MyGridLayoutManager(
                Context context, AttributeSet attrs, int defStyleAttr,
                int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public MyGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public MyGridLayoutManager(Context context, int spanCount,
                                   int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                Log.e(TAG, "onLayoutChildren Errr -------_____-------;;;;;;;;;;;;;;;;");
                e.printStackTrace();
            }
        }

        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler,
                                      RecyclerView.State state) {
            int scrollVerticallyBy = 0;
            try {
                scrollVerticallyBy = super.scrollVerticallyBy(dy, recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return scrollVerticallyBy;
        }

    }

    /**
     * Setup happens in the load callback: it records the lane count, observes the adapter,
     * installs it and clamps the visible lanes. On the first load after attach it restores the
     * saved leftmost lane by index without animation, and in both branches it runs any pending
     * scroll to a device.
     */
    public void setAdapter(final MultiLaneFileAdapter multiLaneAdapter) {
        Log.d(TAG, "Lane: " + mLanes + "  *** setAdapter ***");
        multiLaneAdapter.load(new MultiLaneFileAdapter.LoadListener() {
            @Override
            public void onLoad() {
                Log.d(TAG, "LoadListener :: onLoad ::::: ");
                mDeviceSize = multiLaneAdapter.getSourceHelper().getLaneSize();
                multiLaneAdapter.addObserver(MultiLaneFileView.this);
                mainAdapter.setAdapter(multiLaneAdapter);
                checkLaneSize();

                if(multiLaneAdapter.getSourceHelper() instanceof FileSourceHelper){
                    Log.d("jdoe_filetest","setLaneCount : "+mLanes);
                    ((FileSourceHelper)multiLaneAdapter.getSourceHelper()).setLaneCount(mLanes);
                }

                if (bFirst && mLeftMostDevice != -1) {
                    multiLaneAdapter.getSourceHelper().setColumnSize(mainAdapter.getAdapter().getSourceHelper().getColumnSize());
                    setScale(mLanes, 0, 0);
                    alignHorizontalScroll(mLeftMostDevice);

                    bFirst = false;
                    if (mAutoScrollByDeviceId != -1) {
                        scrollToPositionByDeviceId(mAutoScrollByDeviceId);
                        mAutoScrollByDeviceId = -1;
                    }
                } else {
                    checkLaneSize();

                    if (mAutoScrollByDeviceId != -1) {
                        scrollToPositionByDeviceId(mAutoScrollByDeviceId);
                        mAutoScrollByDeviceId = -1;
                    }
                }

            }
        });
    }

    /**
     * The first update carrying data does the initial positioning; later updates with false do a
     * refresh instead.
     */
    private boolean isFirstUpdated = true;
    /**
     * Loop flag for startScrollTo; stopScroll clears it from the UI thread to end the background
     * loop.
     */
    boolean scroll = false;
    /**
     * Read by checkLaneSize, which then forces three lanes, or two when there are fewer than three
     * devices.
     */
    private boolean mIsDuplicationMode = false;

   /**
    * Observer callback. It refits heights and, when the device count changed or lanes were
    * swapped, clamps the lanes and notifies the outer adapter. A null data skips repositioning.
    * Any non-null data must be a Boolean: false on a later update refreshes, and otherwise the
    * lanes are positioned to the current base time. Lanes fade back in 100 ms later in every case.
    */
   @Override
    public void update(Observable observable, Object data) {
        Log.d(TAG, "Lane: " + mLanes + "  *** Update ***");

        int prevDeviceSize = mDeviceSize;
        mDeviceSize = mainAdapter.getAdapter().getSourceHelper().getLaneSize();

        FitFilelistHeight();

        if (prevDeviceSize != mDeviceSize || bMovedLane) {
            checkLaneSize();
            mainAdapter.notifyDataSetChanged();
            bMovedLane = true;
        }
        mainHeaderDecoration.setChanged(true);

        if (data != null) {
            boolean adjustPosition = (boolean)data;
            if (!isFirstUpdated && !adjustPosition) {
                if (mainAdapter.getAdapter().isNeedRefresh()) {
                    // After 100 ms every attached lane returns to its top, the adapter is told to
                    // reload the current lanes, the vertical sync state is cleared and the scroll
                    // snaps.
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < children.size(); i++) {
                                if (children.get(i).getParent() != null) {
                                    GridLayoutManager gridLayoutManager = (GridLayoutManager) children.get(i).getLayoutManager();
                                    gridLayoutManager.scrollToPosition(0);
                                }
                            }

                            mainAdapter.getAdapter().onForceLaneChanged(mainAdapter.getAdapter().getCurrentIndex(), mainAdapter.getAdapter().currentLaneCount, baseTime);
                            resetVerticalSync();
                            alignHorizontalScroll();
                        }
                    }, 100);
                    setLaneSize(mLanes);
                }
            } else {
                isFirstUpdated = false;

                setLaneStatus(mLanes);

                // Only for time-aligned sources: jumps every attached lane to the item for the
                // current base time, placed below the header, shows the matching month in the
                // popup, then snaps. Position 0 leaves the lanes where they are.
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!mainAdapter.getAdapter().getSourceHelper().isSupportingTimeAlignment()) return;

                        long basetime = mainAdapter.getAdapter().getCurrentBaseTime();
                        int position = mainAdapter.getAdapter().getSourceHelper().getPositionOf(basetime);
                        long time = mainAdapter.getAdapter().getSourceHelper().getNearestTimeOf(basetime);
                        mMonthChangeNotificationView.bind(time);

                        if(position > 0) {
                            for (int i = 0; i < children.size(); i++) {
                                if(children.get(i).getParent() != null) {
                                    GridLayoutManager gridLayoutManager = (GridLayoutManager) children.get(i).getLayoutManager();
                                    gridLayoutManager.scrollToPositionWithOffset(position, mainHeaderDecoration.getHeaderHeight());
                                }
                            }
                        }

                        alignHorizontalScroll();
                    }
                }, 100);
            }
        }

        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeInLanes();
            }
        }, 100);
    }

    /**
     * Up and Down drive the auto-scroll during rubber-band selection; Left, Right and None steer
     * the snap after a fling.
     */
    public static enum Direction
    {
        Up, Down, Right, Left, None;
        private Direction(){}
    }

    /**
     * Outer adapter: one item per device lane plus, in special mode, the cloud sign item at
     * position 0. Each lane item is a grid RecyclerView whose inner adapter comes from
     * MultiLaneFileAdapter.
     */
    private class MainAdapter extends RecyclerView.Adapter {
        MultiLaneFileAdapter mAdapter;

        /**
         * The cloud sign layout is tagged with GRID_POS_CLOUDSIGNMAIN; the other two are child
         * indexes inside a lane, header first and file list second.
         */
        static final int GRID_POS_CLOUDSIGNMAIN = -1;
        static final int GRID_POS_HEADER = 0;
        static final int GRID_POS_MAINFILEFRAGMENT = 1;

        public void setAdapter(MultiLaneFileAdapter adapter) {
            mAdapter = adapter;
        }

        public MultiLaneFileAdapter getAdapter() {
            return mAdapter;
        }

        /**
         * A type outside the four constants yields a null holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.d("jdoe_test", "onCreateViewHolder ^___^ ^___^ ::::::  ");

            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == VIEWTYPE_RECYCLER) {
                viewHolder = createDefaultViewHolder();
            } else if (viewType == VIEWTYPE_CLOUDSIGN) {
                viewHolder = createCloudSignViewHolder();
            } else if (viewType == VIEWTYPE_HIDE) {
                viewHolder = createEmptyViewHolder();
            } else if(viewType == VIEWTYPE_FILE) {
                viewHolder = createDefaultViewHolder();
            }
            return viewHolder;
        }

        /**
         * Only position 0 in special mode differs: it is a cloud sign layout in multi-lane view
         * and an empty placeholder in single-lane view.
         */
        @Override
        public int getItemViewType(int position) {
            return ((position == 0) && mSpecialMode) ? ((mLanes == 1) ? VIEWTYPE_HIDE : VIEWTYPE_CLOUDSIGN) : VIEWTYPE_RECYCLER;
        }

        /**
         * Only lane holders are bound. The lane gets the current width and its device id as tag
         * (other code casts the tag to Integer and treats -9999 as the locked lane). Its adapter
         * is replaced only when it changes, and the span lookup is set for this position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Log.d(TAG, "onBindViewHolder ^___^ ^___^ : pos: " + position);
            Log.d("jdoe_test", "onBindViewHolder ^___^ ^___^ ::::::  ");

            if (holder instanceof LaneViewHolder) {
                final LaneViewHolder laneViewHolder = (LaneViewHolder) holder;

                RecyclerView recyclerView = laneViewHolder.recyclerView;

                // set current layout params
                ViewGroup.LayoutParams params = fillCurrentLayoutParams(recyclerView.getLayoutParams());
                laneViewHolder.recyclerView.setLayoutParams(params);
                laneViewHolder.recyclerView.setTag(mainAdapter.getAdapter().getSourceHelper().getDeviceId(position));
                Log.d("jdoe_test", "onBindViewHolder >>>> ::::::  tag: " + laneViewHolder.recyclerView.getTag());

                MultiLaneFileAdapter.LaneAdapter adapter = mAdapter.getLaneAdapterOf(position);
                Log.d(TAG, "onBindViewHolder adapter : " + adapter);
                if (recyclerView.getAdapter() != adapter) {
                    recyclerView.setAdapter(adapter);

                    adapter.setRecyclerView(recyclerView);
                }


                ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(mainAdapter.getAdapter().getSourceHelper().getSpanSizeLookup(position));
            }
        }

        @Override
        public int getItemCount() {
             return mAdapter == null ? 0 : mAdapter.getCount();
        }

        private class LaneViewHolder extends RecyclerView.ViewHolder {
            RecyclerView recyclerView;

            public LaneViewHolder(View itemView) {
                super(itemView);
                recyclerView = (RecyclerView) itemView;
            }
        }

        private class SigningViewHolder extends RecyclerView.ViewHolder {
            public SigningViewHolder(View itemView) {
                super(itemView);
            }

        }

        private class EmptyViewHolder extends RecyclerView.ViewHolder {
            public EmptyViewHolder(View itemView) {
                super(itemView);
            }

        }

        /**
         * Every lane shares the same click, scroll and touch listeners and is appended to
         * children; the column count is read from the source helper, so the adapter must already
         * be set.
         */
        public RecyclerView.ViewHolder createDefaultViewHolder() {
                RecyclerView recyclerView = new SpeedLimitRecyclerView(getContext());
                recyclerView.setBackgroundResource(R.color.multilane_basic_background);

                recyclerView.addOnItemTouchListener(recyclerItemClickListener);
                recyclerView.addOnScrollListener(mOnScrollListener);
                recyclerView.setLayoutParams(new ViewGroup.LayoutParams(mLaneWidth, ViewGroup.LayoutParams.MATCH_PARENT));

                GridLayoutManager gridLayoutManager = new MyGridLayoutManager(getContext(), mainAdapter.getAdapter().getSourceHelper().getColumnSize());
                recyclerView.setHasFixedSize(true);
                recyclerView.setOnTouchListener(mOnTouchListener);
                recyclerView.setLayoutManager(gridLayoutManager);
                LaneViewHolder holder = new LaneViewHolder(recyclerView);
                children.add(recyclerView);
                return holder;
        }

        public RecyclerView.ViewHolder createCloudSignViewHolder() {
            // add cloud sign view at first position
            CloudSignLayout cloudSignLayout = CloudSignLayout_.build(context);
            cloudSignLayout.setTag(GRID_POS_CLOUDSIGNMAIN);
            addSourceChangeListener(cloudSignLayout);
            SigningViewHolder newHolder = new SigningViewHolder(cloudSignLayout);
            return newHolder;
        }

        /**
         * Inflated against the outer RecyclerView for layout params but not attached, because
         * RecyclerView attaches holder views itself.
         */
        public RecyclerView.ViewHolder createEmptyViewHolder() {
            View view = LayoutInflater.from(context).inflate(R.layout.empty_item, mRecyclerView, false);
            EmptyViewHolder newHolder = new EmptyViewHolder(view);
            return newHolder;
        }

        /**
         * When a lane scrolls vertically in sync mode, the other lanes stop and jump to its
         * position. A jump made with scrollToPositionWithOffset reports dy of 0, so the lanes that
         * follow don't enter this block again.
         */
        public RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (isVerticalScrollSyncMode() && (dy != 0)) {
                    updateVerticalSyncValues(recyclerView);
                    for (int i = 0; i < children.size(); i++) {
                        RecyclerView child = children.get(i);
                        if(child == recyclerView) {
                            continue;
                        }
                        child.stopScroll();
                        syncVerticalScroll(child);
                    }
                    // Keeps the rubber band's anchor on the same content: scrolling 50 px down
                    // moves the start point 50 px up.
                    if (bDragAndSelectionMode) {
                        selectDecoration.setStartPoint(selectDecoration.getStartPoint().x, selectDecoration.getStartPoint().y - dy);
                        boolean bSelectionChanged = calculateSelectedSources();

                        if (bSelectionChanged) {
                            for (int k = 0; k < sourceChangeListeners.size(); k++) {
                                sourceChangeListeners.get(k).onChangedSelection(new ArrayList<Source>(mSelectedSources));
                            }
                        }
                    }

                    // Probes lanes × columns evenly spaced points along the header row of the
                    // scrolled lane. Example: 3 × 3 = 9 probes, 120 px apart, at x = 60, 180, …;
                    // the first item with a time, or header tag with one, sets the base time.
                    int count = mLanes * mainAdapter.getAdapter().getSourceHelper().getColumnSize();
                    int distance = windowWidth/count;

                    int start = distance/2;
                    for(int i = 0; i <  count; i++) {
                        View view = recyclerView.findChildViewUnder(distance*i+start, MainHeaderDecoration.getHeaderHeight());
                        if (view != null) {
                            long tmpTime = Long.MAX_VALUE;
                            if (view instanceof ParentResultItemView) {
                                Source source = ((ParentResultItemView) view).getSource();
                                if (source != null && source.time != -1) {
                                    tmpTime = source.time;
                                }
                            } else if (view.getTag() instanceof ISourceHelper.HeaderInfo){
                                ISourceHelper.HeaderInfo info = (ISourceHelper.HeaderInfo) view.getTag();
                                if (info != null) {
                                    tmpTime = info.time;
                                }
                            }

                            if (tmpTime != Long.MAX_VALUE) {
                                setBaseTime(tmpTime);
                                break;
                            }
                        }
                    }

                    mRecyclerView.invalidate();
                }
            }
        };

        /**
         * Returns false so the lanes handle their touches normally.
         */
        public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(TAG, "mOnTouchListener >>>> onTouch  e: " + motionEvent.getAction());

                Log.d(TAG, "mOnTouchListener >>>> onTouch >>> return false");
                return false;
            }
        };
    };

    /**
     * Saves the lane count and leftmost lane whenever the window stops being visible, in addition
     * to on detach.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(visibility!=VISIBLE) {
            Log.d("jdoe","saveLaneCount");
            saveLanesCount();
        }
    }

    /**
     * Restores the lane count from private preferences, defaulting to 3 and replacing negative
     * values with 3; a single lane uses four columns and special mode forces two lanes with three
     * columns. bFirst tells setAdapter to restore the saved leftmost lane, which is clamped to at
     * least 0.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("alexr", "MultiLaneView::onAttachedToWindow called");

        bFirst = true;
        SharedPreferences pref = getContext().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        int visibleLaneCount = pref.getInt(VISIBLE_LANE_COUNT, 3);
        if(visibleLaneCount<0) {
            setLaneSize(3);
            savedItemsPerList = 3;
        } else {
            setLaneSize(visibleLaneCount);
            if(mLanes == 1) savedItemsPerList = 4;
        }
        if(mSpecialMode) {
            setLaneSize(2);
            savedItemsPerList = 3;
        }

        int leftMostDevice = pref.getInt(LEFTMOST_DEVICE_INDEX, 0);
        mLeftMostDevice = leftMostDevice;
        if(mLeftMostDevice<0) {
            Log.d("alexr", "MultiLaneView::onAttachedToWindow leftMostDevice : " + leftMostDevice);
            mLeftMostDevice = 0;
        }

        checkLaneSize();
        Log.d("alexr", "MultiLaneView::onAttachedToWindow visibleLaneCount/leftmostDevice: " + visibleLaneCount +"/"+leftMostDevice);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("alexr", "MultiLaneView::onDetachedFromWindow called");
        saveLanesCount();
    }

    /**
     * The leftmost lane is the outer manager's first visible position; commit writes
     * synchronously.
     */
    public void saveLanesCount() {
        SharedPreferences pref = getContext().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int leftMostDevice = linearLayoutManager.findFirstVisibleItemPosition();
        if(mLanes == 2 && mSpecialMode) {
            Log.d("alexr", "MultiLaneView::onDetachedFromWindow there is no web storages");
            editor.putInt(VISIBLE_LANE_COUNT, 1);  // if there is no web storages, lane count is 1.
        } else {
            Log.d("alexr", "MultiLaneView::onDetachedFromWindow visibleLaneCount/leftMostDevice: " + mLanes +"/"+ leftMostDevice);
            editor.putInt(VISIBLE_LANE_COUNT, mLanes);
        }
        editor.putInt(LEFTMOST_DEVICE_INDEX, leftMostDevice);
        editor.commit();
    }

    /**
     * Collects the content adapter of each file view in the attached lane children. Any exception
     * returns null instead of a partial list, and a context other than ContentsActivity gives an
     * empty list.
     */
    public ArrayList<ContentAdapter<?>> getContentAdapters() {
        ArrayList<ContentAdapter<?>> contentAdapters = new ArrayList<>();
        try {
            for (RecyclerView child :  children) {
                for (int i = 0; i < child.getChildCount(); i++) {
                    View c = child.getChildAt(i);
                    if (c instanceof FileFragmentView) {
                        String tag = ((FileFragmentView) c).getFragmentTag();
                        if (getContext() instanceof ContentsActivity) {
                            FragmentManager fragmentManager = ((ContentsActivity) getContext()).getFragmentManager();
                            Fragment frg = fragmentManager.findFragmentByTag(tag);
                            contentAdapters.add(((FileListFragment) frg).getContentAdapter());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            contentAdapters = null;
        }

        return contentAdapters;
    }

    /**
     * Sums file counts over the attached file views; any exception makes the result 0.
     */
    public int getFileCount() {
        int sum = 0;
        try {
            for (RecyclerView child :  children) {
                for (int i = 0; i < child.getChildCount(); i++) {
                    View c = child.getChildAt(i);
                    if (c instanceof FileFragmentView) {
                        String tag = ((FileFragmentView) c).getFragmentTag();
                        if (getContext() instanceof ContentsActivity) {
                            FragmentManager fragmentManager = ((ContentsActivity) getContext())
                                    .getFragmentManager();
                            Fragment frg = fragmentManager.findFragmentByTag(tag);
                            sum += ((FileListFragment) frg).getFileCount();
                        }

                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getFileCount() :: Err T.T");
            sum = 0;
        }
        Log.d(TAG, "getFileCount() ::"+ sum);
        return sum;

    }

    /**
     * Sums multi-selected rows over the attached file views; any exception makes the result 0.
     * setToDragMode and buildDialogMessage call it repeatedly.
     */
    public int getSelectedCount() {
        int sum = 0;
        try {
            for (RecyclerView child :  children) {
                for (int i = 0; i < child.getChildCount(); i++) {
                    View c = child.getChildAt(i);
                    if (c instanceof FileFragmentView) {
                        String tag = ((FileFragmentView) c).getFragmentTag();
                        if (getContext() instanceof ContentsActivity) {
                            FragmentManager fragmentManager = ((ContentsActivity) getContext())
                                    .getFragmentManager();
                            Fragment frg = fragmentManager.findFragmentByTag(tag);
                            sum += ((FileListFragment) frg).getContentAdapter().getNumRowsMultiSelected();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getSelectedCount() :: Err T.T");
            sum = 0;
        }
        Log.d(TAG, "getSelectedCount() ::"+sum);
        return sum;
    }

    /**
     * Adds the "_size" column of each selected row, moving the content adapter's cursor to each
     * selected position and skipping positions it can't reach.
     */
    public long getSelectedSize() {
        long size = 0;
        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {

                View c = child.getChildAt(i);

                if (c instanceof FileFragmentView) {
                    String tag = ((FileFragmentView) c).getFragmentTag();
                    if (getContext() instanceof ContentsActivity) {
                        FragmentManager fragmentManager = ((ContentsActivity)getContext()).getFragmentManager();
                        Fragment frg = fragmentManager.findFragmentByTag(tag);
                        String sizeColumn = "_size";
                        ContentAdapter<?> contentAdapter = ((FileListFragment) frg).getContentAdapter();
                        int[] selectedIndexes = contentAdapter.getAllSelectedRows();
                        for (int k = 0; k < selectedIndexes.length; k++){
                            int position = selectedIndexes[k];
                            if (contentAdapter.moveToPosition(position)) {
                                size += CursorUtils.getLong(contentAdapter, sizeColumn);
                            }
                        }
                    }
                }
            }
        }

        Log.d(TAG, "getSelectedSize() ::"+size);
        return size;
    }

    /**
     * Only fragments with selected rows act; bMove chooses move over copy.
     */
    public void onSendToAction(boolean bMove, int targetId, String targetPath) {
        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {
                Log.d("MainFile", "getChild: " + i);
                View c = child.getChildAt(i);

                if (c instanceof FileFragmentView) {
                    Log.d("MainFile", "FileFragmentView find~~"+ i);
                    String tag = ((FileFragmentView) c).getFragmentTag();
                    Log.d("MainFile", "FileFragmentView tag~~"+ tag);


                    if (getContext() instanceof ContentsActivity) {
                        Log.d("MainFile", "FileFragmentView editMode");
                        FragmentManager fragmentManager = ((ContentsActivity)getContext()).getFragmentManager();
                        Fragment frg = fragmentManager.findFragmentByTag(tag);

                        if(((FileListFragment) frg).getContentAdapter().getNumRowsMultiSelected() != 0)
                            ((FileListFragment) frg).onSendToActionViaPager(bMove, targetId, targetPath);

                    }


                }
            }
        }
    }

    /**
     * Every attached file fragment reloads its list, selected or not.
     */
    public void onRefreshAction() {
        Log.d("MainFile", "FileFragmentView refresh");

        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {

                View c = child.getChildAt(i);

                if (c instanceof FileFragmentView) {
                    String tag = ((FileFragmentView) c).getFragmentTag();
                    if (getContext() instanceof ContentsActivity) {
                        FragmentManager fragmentManager = ((ContentsActivity) getContext()).getFragmentManager();
                        Fragment frg = fragmentManager.findFragmentByTag(tag);
                        ((FileListFragment) frg).refreshFilelist();
                    }
                }
            }
        }
    }

    /**
     * Each attached fragment with selected rows shares them.
     */
    public void onShareAction() {
        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {
                Log.d("MainFile", "getChild: " + i);
                View c = child.getChildAt(i);

                if (c instanceof FileFragmentView) {
                    Log.d("MainFile", "FileFragmentView find~~"+ i);
                    String tag = ((FileFragmentView) c).getFragmentTag();
                    Log.d("MainFile", "FileFragmentView tag~~"+ tag);


                    if (getContext() instanceof ContentsActivity) {
                        Log.d("MainFile", "FileFragmentView editMode");
                        FragmentManager fragmentManager = ((ContentsActivity)getContext()).getFragmentManager();
                        Fragment frg = fragmentManager.findFragmentByTag(tag);

                        if(((FileListFragment) frg).getContentAdapter().getNumRowsMultiSelected() != 0)
                            ((FileListFragment) frg).onShareActionViaPager();

                    }


                }
            }
        }
    }

    /**
     * Each attached fragment with selected rows applies the given lock mode to them.
     */
    public void onSafeLockAction(int lockmode) {
        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {
                Log.d("MainFile", "getChild: " + i);
                View c = child.getChildAt(i);

                if (c instanceof FileFragmentView) {
                    Log.d("MainFile", "FileFragmentView find~~"+ i);
                    String tag = ((FileFragmentView) c).getFragmentTag();
                    Log.d("MainFile", "FileFragmentView tag~~"+ tag);


                    if (getContext() instanceof ContentsActivity) {
                        Log.d("MainFile", "FileFragmentView editMode");
                        FragmentManager fragmentManager = ((ContentsActivity)getContext()).getFragmentManager();
                        Fragment frg = fragmentManager.findFragmentByTag(tag);

                        if(((FileListFragment) frg).getContentAdapter().getNumRowsMultiSelected() != 0)
                            ((FileListFragment) frg).onSafeLockActionViaPager(lockmode);

                    }


                }
            }
        }
    }

    /**
     * Each attached fragment with selected rows starts its own rename.
     */
    public void onRenameAction() {
        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {
                Log.d("MainFile", "getChild: " + i);
                View c = child.getChildAt(i);

                if (c instanceof FileFragmentView) {
                    Log.d("MainFile", "FileFragmentView find~~"+ i);
                    String tag = ((FileFragmentView) c).getFragmentTag();
                    Log.d("MainFile", "FileFragmentView tag~~"+ tag);


                    if (getContext() instanceof ContentsActivity) {
                        Log.d("MainFile", "FileFragmentView editMode");
                        FragmentManager fragmentManager = ((ContentsActivity)getContext()).getFragmentManager();
                        Fragment frg = fragmentManager.findFragmentByTag(tag);

                        if(((FileListFragment) frg).getContentAdapter().getNumRowsMultiSelected() != 0)
                            ((FileListFragment) frg).onRenameAction();

                    }


                }
            }
        }
    }

    /**
     * Each attached fragment with selected rows deletes them, using the recycle bin when asked.
     */
    public void onDeleteAction(boolean useRecycleBin) {
        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {
                Log.d("MainFile", "getChild: " + i);
                View c = child.getChildAt(i);

                if (c instanceof FileFragmentView) {
                    Log.d("MainFile", "FileFragmentView find~~"+ i);
                    String tag = ((FileFragmentView) c).getFragmentTag();
                    Log.d("MainFile", "FileFragmentView tag~~"+ tag);


                    if (getContext() instanceof ContentsActivity) {
                        Log.d("MainFile", "FileFragmentView editMode");
                        FragmentManager fragmentManager = ((ContentsActivity)getContext()).getFragmentManager();
                        Fragment frg = fragmentManager.findFragmentByTag(tag);

                        if(((FileListFragment) frg).getContentAdapter().getNumRowsMultiSelected() != 0)
                            ((FileListFragment) frg).onDeleteActionViaPager(useRecycleBin);

                    }


                }
            }
        }
    }

    /**
     * Passed only to fragments that have selected rows.
     */
    public void setisWaitingForActivityResult(boolean wait) {
        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {

                View c = child.getChildAt(i);

                if (c instanceof FileFragmentView) {
                    String tag = ((FileFragmentView) c).getFragmentTag();
                    if (getContext() instanceof ContentsActivity) {
                        FragmentManager fragmentManager = ((ContentsActivity) getContext()).getFragmentManager();
                        Fragment frg = fragmentManager.findFragmentByTag(tag);
                        if(((FileListFragment) frg).getContentAdapter().getNumRowsMultiSelected() != 0)
                            ((FileListFragment) frg).setisWaitingForActivityResult(wait);
                    }
                }
            }
        }
    }

    /**
     * Every attached fragment gets the sort choice.
     */
    public void setSort(int sortByChoiceIdx) {
        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {

                View c = child.getChildAt(i);

                if (c instanceof FileFragmentView) {
                    String tag = ((FileFragmentView) c).getFragmentTag();
                    if (getContext() instanceof ContentsActivity) {
                        FragmentManager fragmentManager = ((ContentsActivity) getContext()).getFragmentManager();
                        Fragment frg = fragmentManager.findFragmentByTag(tag);
                        ((FileListFragment) frg).setSort(sortByChoiceIdx);
                    }
                }
            }
        }
    }



    /**
     * Mirrors the move flag into every attached file view.
     */
    public void DragAndMoveMode(boolean mode) {
        for (RecyclerView child :  children) {
            for (int i = 0; i < child.getChildCount(); i++) {
                View c = child.getChildAt(i);
                if (c instanceof FileFragmentView) {
                    ((FileFragmentView) c).setDragAndMoveMode(mode);
                }
            }
        }
    }

    /**
     * Starts drag-and-move with the given thumbnail. It highlights the lane under the last touch
     * as the source, sizes the overlay to one lane by one cell, shows one thumbnail per selected
     * item up to three (two selected shows the first two), places the overlay up and left of the
     * finger and hides the edit toolbar. Exceptions are only logged.
     */
    public void setToDragMode(Bitmap bitmap) {
        Log.d("jdoe_d", "MultiLaneFileView >>>> setToDragMode !");
        bDragAndMoveMode = true;
        DragAndMoveMode(bDragAndMoveMode);

        mLaneToDrop = (RecyclerView)mRecyclerView.findChildViewUnder(mLastTouchX, mLastTouchY);
        laneEditDecoration.enable(mLaneToDrop, false);
        mRecyclerView.invalidate();
        try {
            int xPos = (int) mLastTouchX % mLaneWidth;

            ViewGroup.LayoutParams params;
            params = mDragLayout.getLayoutParams();

            params.width = mLaneWidth;
            params.height = getResources().getDimensionPixelSize(R.dimen.file_list_cell_height);

            mDragLayout.setLayoutParams(params);
            mDragImageSize = params.height;
            for (int i = 0; i < 3; i++) {
                params = mDragItem[i].getLayoutParams();
                params.width = mLaneWidth;
                params.height = getResources().getDimensionPixelSize(R.dimen.file_list_cell_height);
                mDragItem[i].setLayoutParams(params);
                mDragItemShape[i].setLayoutParams(params);
                Log.d("jdoe_test", "set getSelectedCount:"+getSelectedCount());
                mDragItemShape[i].setVisibility(INVISIBLE);
                if(i<getSelectedCount()){
                    Log.d("jdoe_test", "set item i:"+ i);
                    mDragItem[i].setImageBitmap(bitmap);
                    mDragItemShape[i].setVisibility(VISIBLE);
                }
            }

            mDragLayout.setVisibility(VISIBLE);
            mDragLayout.setTranslationX(mLastTouchX - mDragImageSize);
            mDragLayout.setTranslationY(mLastTouchY - mDragImageSize);

            if(getContext() instanceof ContentsActivity)
                ((ContentsActivity)getContext()).hideEditToolbar();
        } catch (Exception e) {
            Log.e("MultiLaneView::Drag&Move", e.getMessage());
        }
    }

    public boolean isEditMode() {
        return bEditMode;
    }

    /**
     * Each attached fragment enters edit mode only on the first call; the flag is set in every
     * case.
     */
    public void enterEditMode() {
        if(bEditMode!=true) {
            Log.d("MainFile", "enter EditMode~~");
            for (RecyclerView child : children) {
                for (int i = 0; i < child.getChildCount(); i++) {
                    Log.d("MainFile", "getChild: " + i);
                    View c = child.getChildAt(i);

                    if (c instanceof FileFragmentView) {
                        Log.d("MainFile", "FileFragmentView find~~" + i);
                        String tag = ((FileFragmentView) c).getFragmentTag();
                        Log.d("MainFile", "FileFragmentView tag~~" + tag);


                        if (getContext() instanceof ContentsActivity) {
                            Log.d("MainFile", "FileFragmentView editMode");
                            FragmentManager fragmentManager = ((ContentsActivity) getContext()).getFragmentManager();
                            Fragment frg = fragmentManager.findFragmentByTag(tag);
                            ((FileListFragment) frg).enterEditMode();
                        }


                    }
                }
            }
        }
        bEditMode = true;
    }

    /**
     * Fragments leave edit mode only if it was on, but all edit flags are cleared and
     * drag-and-move is turned off in the file views on every call.
     */
    public void exitEditMode() {
        if(bEditMode == true) {
            for (RecyclerView child :  children) {
                for (int i = 0; i < child.getChildCount(); i++) {

                    View c = child.getChildAt(i);

                    if (c instanceof FileFragmentView) {
                        String tag = ((FileFragmentView) c).getFragmentTag();
                        if (getContext() instanceof ContentsActivity) {
                            FragmentManager fragmentManager = ((ContentsActivity) getContext()).getFragmentManager();
                            Fragment frg = fragmentManager.findFragmentByTag(tag);
                            ((FileListFragment) frg).exitEditMode();
                        }
                    }
                }
            }
        }

        bEditMode = false;
        bDragAndSelectionMode = false;
        bDragAndMoveMode = false;

        DragAndMoveMode(bDragAndMoveMode);
    }

    /**
     * Does nothing while no devices are known. A single lane uses four columns and otherwise
     * three. In normal mode visible lanes are capped at the device count; for example, two devices
     * with three lanes gives two. It ends with setScale to apply the widths.
     */
    public void checkLaneSize() {
        Log.d("bugfix", "mDeviceSize : " + mDeviceSize + ", mLanes : " + mLanes + ", isSpecialMode : "+ mSpecialMode);
        if (mDeviceSize == 0) {
            return;
        } else if (mLanes == 1) {
            savedItemsPerList = 4;
        } else if(mSpecialMode) {
            savedItemsPerList = 3;
        } else {
            if (mDeviceSize < mLanes) {
                savedItemsPerList = 3;
                // Assigned directly, so the bitmap size, analytics and fragment size types are not
                // updated on this path.
                mLanes = mDeviceSize;
            } else {
                savedItemsPerList = 3;
            }
        }

        if (mIsDuplicationMode) {
            setLaneSize(mDeviceSize >= 3 ? 3 : 2);
            savedItemsPerList = 3;
        }

        setScale(mLanes, 0, 0);
    }

    public int getLaneWidth() {
        return mLaneWidth;
    }

   /**
    * Repeats a 70 px scroll step every 100 ms while the rubber band is active. The scroll flag
    * stops a second loop from starting on later move events, and stopScroll or the end of the
    * rubber band ends the loop.
    */
   @Background(id="scroll")
   public void startScrollTo(Direction direction) {
       if(!scroll) {
           if (bDragAndSelectionMode) {
               scroll = true;
               try {
                   while (scroll&&bDragAndSelectionMode) {
                       updateScroll(direction);

                       Thread.sleep(100);
                   }
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
           }
       }
    }

    public void stopScroll() {
        scroll=false;
    }

    /**
     * Scrolls only the first attached lane; the vertical sync listener moves the others.
     * RecyclerView keeps its View scroll position at 0, so each step is ±70 px.
     */
    @UiThread
    public void updateScroll(Direction direction) {
        View aChild = mRecyclerView.getChildAt(0);
        if (aChild instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) aChild;
            if(recyclerView != null) {
                if (children.size() > 0) {
                    switch(direction){
                        case Down : {
                            recyclerView.smoothScrollBy(0,recyclerView.getScrollY()+70);
                            break;
                        }
                        case Up: {
                            recyclerView.smoothScrollBy(0,recyclerView.getScrollY()-70);
                            break;
                        }
                        default:{
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Changing the mode re-snaps the scroll so lane numbering accounts for the cloud sign item at
     * position 0.
     */
    public void setCloudSignSpecialMode(boolean bFlag) {
        if (mSpecialMode == bFlag) return;

        mSpecialMode = bFlag;
        alignHorizontalScroll();
    }

    /**
     * Must be called before drag-and-move, which shows, sizes and moves this overlay.
     */
    public void setDragImageView(FrameLayout view) {
        mDragLayout = view;
        mDragItem[0] = (ImageView) view.findViewById(R.id.shadowing_item1);
        mDragItem[1] = (ImageView) view.findViewById(R.id.shadowing_item2);
        mDragItem[2] = (ImageView) view.findViewById(R.id.shadowing_item3);
        mDragItemShape[0] = (ImageView) view.findViewById(R.id.cell_focus1);
        mDragItemShape[1] = (ImageView) view.findViewById(R.id.cell_focus2);
        mDragItemShape[2] = (ImageView) view.findViewById(R.id.cell_focus3);
    }

    // the safe lock lane is tagged with -9999
    private boolean isLockLane(final RecyclerView lane) {
        return (((Integer)lane.getTag()) == -9999);
    }

    /**
     * Checks whether the item is a direct child of the first lane tagged as the locked lane; false
     * when no such lane is present.
     */
    private boolean isLockLaneItem(final BasicResultItemView item) {
        boolean isLocked = false;
        for (RecyclerView lane : children) {
            if (((Integer)lane.getTag()) == -9999) {
                isLocked = lane.indexOfChild(item) != -1;
                break;
            }
        }
        return isLocked;
    }

    /**
     * Only multi-pointer events update the centre. Example: pointers at x=300 and x=700 give 500.
     */
    void setCenterPositionOfFingers(MotionEvent e) {
        int pointerCnt = e.getPointerCount();
        if (pointerCnt > 1) {
            MotionEvent.PointerCoords posSum = new MotionEvent.PointerCoords();
            posSum.y = posSum.x = 0;
            for (int i = 0; i < pointerCnt; i++) {
                MotionEvent.PointerCoords pos = new MotionEvent.PointerCoords();
                e.getPointerCoords(i, pos);
                posSum.x += pos.x;
                posSum.y += pos.y;
            }
            mCenterXOfZoom = posSum.x / pointerCnt;
        }
    }


    /**
     * The list must be non-empty. A locked first item yields only the locked-lane id; otherwise
     * device ids are returned in first-seen order without duplicates.
     */
    private ArrayList<Integer> getSourceDeviceId( ArrayList<Source> list ) {
        final Source firstItem = list.get(0);
        final ArrayList<Integer> result = new ArrayList<Integer>(1);


        /* Adds -9999 when the first item is locked. */
        if (firstItem.isLocked) {
            result.add(-9999); // it means safe lock lane
        } else {
            result.add(firstItem.deviceId);
            for ( final Source listItem : list )
            {
                if (!result.contains(listItem.deviceId)) result.add(listItem.deviceId);
            }
        }

        return result;
    }
    /**
     * Device ids of attached file views whose fragments have selected rows; an exception leaves
     * whatever was collected before it.
     */
    private ArrayList<Integer> getSourceDeviceId() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        try {
            for (RecyclerView child : children) {
                for (int i = 0; i < child.getChildCount(); i++) {
                    View c = child.getChildAt(i);
                    if (c instanceof FileFragmentView) {
                        String tag = ((FileFragmentView) c).getFragmentTag();
                        if (getContext() instanceof ContentsActivity) {
                            FragmentManager fragmentManager = ((ContentsActivity) getContext()).getFragmentManager();
                            Fragment frg = fragmentManager.findFragmentByTag(tag);
                            if (((FileListFragment) frg).getContentAdapter().getNumRowsMultiSelected() > 0) {
                                int id = ((FileFragmentView) c).getDeviceId();
                                result.add(id);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "getSourceDeviceId() ::"+result);
        if(result == null)
            result = null;
        return result;
    }

    /**
     * A header tap in multi-lane view resolves the lane under the tap, finds its device index, and
     * switches to one lane with four columns at that index. The header's changing flag set here is
     * cleared by the runnable that alignHorizontalScroll posted.
     */
    void changeToSingleLaneView(int sourceLaneX, int sourceLaneY){
        View laneSelectedView = mRecyclerView.findChildViewUnder(sourceLaneX, sourceLaneY);
        if(!(laneSelectedView instanceof RecyclerView))  return;    //Because header can be selected partly
        RecyclerView laneSelected = null;

        if(laneSelectedView!=null) {
            laneSelected = (RecyclerView)laneSelectedView;
        }

        if(laneSelected != null) {
            int deviceId = ((MultiLaneFileAdapter.LaneAdapter)laneSelected.getAdapter()).getDevice();
            Log.d("alexr","MultiLaneView::changeToSingleLaneView selected device id: "+deviceId);
            int index = mainAdapter.getAdapter().getSelectedIndex(deviceId);
            if(index != -1){
                Log.d("alexr","MultiLaneView::changeToSingleLaneView selected lane index : "+index);
                savedItemsPerList = 4;
                setLaneSize(1);
                setScale(mLanes, 0, 0);
                alignHorizontalScroll(index);
                mainHeaderDecoration.setIsChanging(true);
                mainHeaderDecoration.setSingleLane(true);
            } else {
                Log.d("alexr","MultiLaneView::changeToSingleLaneView selected lane index : "+index);
            }
        }
    }

    public void setDuplicationModeEnabled(boolean bEnabled) {
        mIsDuplicationMode = bEnabled;
    }

    /**
     * With lanes loaded, after 500 ms it switches to a single lane, then 200 ms later scrolls to
     * the device and repositions through update(null, true). Without lanes it stores the id for
     * setAdapter.
     */
    public void scrollToPositionByDeviceId(final int deviceId) {
        if((mainAdapter.getAdapter() != null) && (mainAdapter.getAdapter().getCount() > 0)) {
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLaneSize(1);
                    setScale(mLanes, 0, 0);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToLane(deviceId);
                            update(null, true);
                        }
                    }, 200);
                }
            }, 500);
        } else {
            mAutoScrollByDeviceId = deviceId;
        }
    }

    /**
     * Works only in single-lane view. The search keeps the last index whose id matches, and the
     * outer list jumps without animation.
     */
    public void scrollToLane(int deviceId) {
        if(mLanes==1) {
            int index = -1;
            mDeviceSize = mainAdapter.getAdapter().getSourceHelper().getLaneSize();
            for(int i=0;i<mDeviceSize;i++) {
                if(deviceId == mainAdapter.getAdapter().getSourceHelper().getDeviceId(i)) {
                    index = i;
                }
            }

            if(index != -1) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                linearLayoutManager.scrollToPosition(index);
            }
        }
    }

    Toast mToast;
    /**
     * Words the copy or move prompt from the last drop. With one source lane the string depends on
     * whether one item or several are selected. With several lanes the first lane's name fills the
     * last source slot and the others are joined with ", "; for example [A, B, C] gives "B, C" and
     * "A".
     */
    public  String buildDialogMessage() {
        String targetName = DataModel.getAppInstance().getDeviceById(mTargetDeviceId).getDisplayName();
        String s = "";
        if (mSourceDeviceIds.size() == 1) {
            int sourceId = mSourceDeviceIds.get(0);
            String sourceName = DataModel.getAppInstance().getDeviceById(sourceId).getDisplayName();
            if (getSelectedCount() == 1) {
                s = String.format(ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.file_operation_2params), sourceName, targetName);
            } else {
                s = String.format(ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.file_operation_3params), getSelectedCount(), sourceName, targetName);
            }
        } else {
            String sourceNames[] = { "", "" };
            int idx = 0;
            for (int sourceId : mSourceDeviceIds) {
                String deviceName = DataModel.getAppInstance().getDeviceById(sourceId).getDisplayName();
                if (idx++ == 0) {
                    sourceNames[1] = deviceName;
                } else {
                    if (!sourceNames[0].isEmpty()) sourceNames[0] += ", ";
                    sourceNames[0] += deviceName;
                }

            }
            s = String.format( ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.file_operation_4params),getSelectedCount(), sourceNames[0], sourceNames[1], targetName);
        }

        return s;
    }

    /**
     * Handles only the copy dialog. Neutral does nothing, negative moves, and positive or any
     * other button copies, using the drop target. Edit mode is left afterwards for any request
     * code.
     */
    public void onDialogResult(int requestCode, int which, Bundle extras) {
        switch(requestCode)
        {
            case R.string.edit_copy_text:
            {
                boolean bMove = false;
                if (which != DialogInterface.BUTTON_NEUTRAL) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        bMove = true;
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        bMove = false;
                    }

                    onSendToAction(bMove, mTargetDeviceId, mTargetPath);
                }
                break;
            }
        }

        if (isEditMode()) {
            exitEditMode();
        }
    }
}
