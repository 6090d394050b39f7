package application.com.bridatix.asp.ui.laneview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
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
import application.com.bridatix.asp.ui.laneview.scroll.vertical.VerticalRecyclerViewScroller;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.TopAlignSourceHelper;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

/**
 * Implements Observer so that the MultiLaneAdapter it is given in setAdapter can call update()
 * whenever its data changes.
 */
@EViewGroup
public class MultiLaneView extends RelativeLayout implements Observer{
	/**
	 * Static, so it is shared by every instance: set true when a pinch begins, even one that is
	 * then refused, and set false again in onScaleEnd.
	 */
	public static boolean inZoom = false;
	
	/**
	 * Left and Right are the pending fling direction read by the snapping code, Up and Down drive
	 * auto-scroll while rubber-band selecting, and None marks that no fling is pending.
	 */
	public enum Direction {
		Up,
		Down,
		Right,
		Left,
		None
	}

	private MultiLaneView mAllLaneView;
	Toast mToast;
	private Context context;
	/**
	 * These column counts are static and are reassigned by the constructor and by initConstants
	 * from the orientation: portrait gives 3 and 4, landscape gives 4 and 7, so every instance
	 * shares the most recently computed values. SIX and NINE stay fixed and are the merged
	 * all-lane column counts.
	 */
	private static int ITEM_COUNT_NORMAL = 3;
	private static int ITEM_COUNT_SINGLELANE = 4;
    private static int ITEM_COUNT_SINGLELANE_SIX = 6;
    private static int ITEM_COUNT_SINGLELANE_NINE = 9;

	/**
	 * Item view types returned by MainAdapter.getItemViewType: a sign view or an empty placeholder
	 * at position 0 in cloud sign mode, and a lane grid everywhere else.
	 */
	public static final int VIEWTYPE_CLOUDSIGN = 1;
	public static final int VIEWTYPE_HIDE = 2;
	public static final int VIEWTYPE_RECYCLER = 100;
	
	RecyclerView mRecyclerView;
	MainAdapter mainAdapter = new MainAdapter();
	private int windowWidth;
	private int windowHeight;
	private boolean bEditMode = false;
	private boolean bDragAndSelectionMode = false;
	private boolean bDragAndMoveMode = false;
	private boolean bStartedFromSafeLockLane = false;

    private boolean bLaneEditMode = false;
    private RecyclerView mMovingLane = null;
    private LaneEditDecoration laneEditDecoration;

	/**
	 * Number of lanes the source helper reports (getLaneSize), refreshed on load and in update();
	 * a value of 0 makes checkLaneSize return without changing anything.
	 */
	private int mDeviceSize = 3;
	/**
	 * Number of lanes visible across the screen, normally 1 to 3; it starts at -1 and becomes 3 in
	 * the constructor before any lane width is computed, because the lane width is windowWidth
	 * divided by this value.
	 */
	private int mLanes = -1;
	/**
	 * Adapter position of the leftmost visible lane; saved on detach, restored on attach and used
	 * as the jump target when lanes are re-aligned.
	 */
	private int mLeftMostDevice = -1;
	/**
	 * Set on attach and cleared once the saved leftmost lane has been applied, either in
	 * onAttachedToWindow or in the first adapter load after attach.
	 */
	private boolean bFirst = false;

	/**
	 * Holds the three thumbnails of the drag shadow, filled by setDragImageView; slot 0 shows the
	 * pressed item and slots 1 and 2 show up to two other selected sources.
	 */
	private ImageView[] mDragItem = new ImageView[3];
	private FrameLayout mDragLayout;
	private FrameLayout mFakeZoomLayout;
	/**
	 * Read from resources during field initialisation; it is used as the offset that places the
	 * drag shadow up and to the left of the finger.
	 */
	private int mDragImageSize = getResources().getDimensionPixelSize(R.dimen.photo_drag_cell_size);
	/**
	 * Cloud sign mode: adapter position 0 is the sign view (or a hidden placeholder in single-lane
	 * view) instead of a device lane.
	 */
	private boolean mSpecialMode = false;
	private int mLaneWidth;

    private MainHeaderDecoration mainHeaderDecoration;
    private SelectDecoration selectDecoration = new SelectDecoration();

	MonthChangeNotificationView mMonthChangeNotificationView;
	/**
	 * Base time passed to onForceLaneChanged; in timeline view mode it is taken from the first
	 * item under the header while lanes scroll.
	 */
	long baseTime;

	boolean scaling = false;
	LinearLayoutManager layoutManager;

	/**
	 * Maps adapter position to the lane RecyclerView bound there, filled in onBindViewHolder and
	 * swapped by lane editing. Most loops read it with get(i) for i from 0 to size-1, so they
	 * expect the keys to run 0, 1, 2 without gaps.
	 */
	HashMap<Integer, RecyclerView> children = new HashMap<>();

	private boolean mPinchZoomEnabled = true;
	/**
	 * Merged-view pinch state: bDidZoom marks that the column count has already been stepped in
	 * this gesture, mZooomAlpha is the fake snapshot's opacity changed by mDividAlpha per step,
	 * and mZooomBaseLane and mZooomBigLane are the starting "lanes" values of the shrink and grow
	 * animations.
	 */
	private boolean bDidZoom = false;
	private float mZooomAlpha = 1.0f;
	private float mDividAlpha = 0.03f;
	private float mZooomBaseLane = 0.7f;
	private float mZooomBigLane = 1.7f;
	private float mBeforeFator = 0.0f;
	private int mZoomType = 0;
	public static final int ZOOMED_IN = 1;
	public static final int ZOOMED_OUT = 2;

	// horizontal fling pages the lanes
	GestureDetector mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings slower than 500 pixels per second return false so the detector does not
			// consume them and the event goes on to scale detection and header taps.
			if (Math.abs(velocityX) < 500) {
				return false;
			}
			// bSwipeOk is the static flag LowSensitiveRecyclerView.calcSensitivity sets from each
			// event; paging happens only while it allows swiping. A positive velocity (finger
			// moving right) pages Left, which later snaps back to the start of the current lane.
			if (LowSensitiveRecyclerView.bSwipeOk) {
				if (velocityX > 0) {
					movePage(Direction.Left);
				} else if (velocityX < 0) {
					movePage(Direction.Right);
				}
			}
			// Every fast fling is reported as handled, whether it paged or not, so the outer
			// intercept listener consumes it.
			return true;
		}
	});

	private boolean isPinchZoomEnabled() {
		return mPinchZoomEnabled;
	}
	public void setPinchZoomEnabled(boolean bEnabled) {
		mPinchZoomEnabled = bEnabled;
	}
	/**
	 * Column count wanted per lane; alignHorizontalScroll pushes it into the source helper when it
	 * differs from the helper's column size.
	 */
	int savedItemsPerList = ITEM_COUNT_NORMAL;
	/**
	 * Set by changeToSingleLaneView; the next lane that attaches posts one delayed re-alignment
	 * and then clears it.
	 */
	boolean mbNeedToPostSingleLane = false;
	/**
	 * mSelectedSources holds everything selected in edit mode; mDragSources holds only what the
	 * current rubber-band drag added, so leaving the rectangle deselects those and leaves tapped
	 * selections alone.
	 */
	Set<Source> mSelectedSources = new HashSet<Source>();
	Set<Source> mDragSources = new HashSet<Source>();
	/**
	 * Receivers of selection, move, scroll and size events; addSourceChangeListener skips a
	 * listener that is already present.
	 */
	private List<ISourceChangeListener> sourceChangeListeners = new ArrayList<ISourceChangeListener>();
	private boolean mIsVerticalScrollSyncMode = true;
	private boolean mIsTimelineViewMode = false;

	private boolean isVerticalScrollSyncMode() {
		return mIsVerticalScrollSyncMode;
	}

	public void addSourceChangeListener(ISourceChangeListener listener) {
		if (!sourceChangeListeners.contains(listener))
			sourceChangeListeners.add(listener);
	}

	public void removeSourceChangeListener(ISourceChangeListener listener) {
		sourceChangeListeners.remove(listener);
	}

	public int getItemsPerList() {
		return savedItemsPerList;
	}

	private static final String VISIBLE_LANE_COUNT = "VISIBLE_LANE_COUNT";
	private static final String LEFTMOST_DEVICE_INDEX = "LEFTMOST_DEVICE_INDEX";
	/**
	 * Index -1 means "snap to the nearest lane boundary by smooth scrolling" rather than jumping
	 * to a given adapter position.
	 */
	private void alignHorizontalScroll(){

		alignHorizontalScroll(-1);

	}
	/**
	 * Snaps immediately during a merged-view pinch step: with index fixed at -1 it always
	 * smooth-scrolls by dx and, when anything differs, applies the column size and calls
	 * onForceLaneChanged synchronously, with no fade-out and no delay.
	 */
	private void alignHorizontalScroll2(){

		int index = -1;
		if (mLanes == 0 || mainAdapter.getAdapter() == null) return;
		// Lane width in pixels, for example 1080 / 3 = 360.
		int w = windowWidth / mLanes;
		int scrollX = mRecyclerView.computeHorizontalScrollOffset();

		int x, dx;
		// Offset into the current lane, scrollX modulo w: with scrollX 500 and w 360 this is 140.
		x = scrollX - (scrollX / w) * w;

		// A Left fling goes back to the lane start (dx -140, ending at 360), a Right fling goes to
		// the next boundary (dx 220, ending at 720), and otherwise the nearer boundary wins (140 <
		// 180 gives dx -140).
		if(flingDirection == Direction.Left)
			dx = -(scrollX - (scrollX / w) * w);
		else if(flingDirection == Direction.Right)
			dx = ((scrollX / w) * w) + w - scrollX;
		else
		if(x < w / 2)
			dx = -x;
		else
			dx = w - (x);

		// Lane index at the target boundary, for example (500 - 140) / 360 = 1.
		int tempIndex =  (scrollX + dx) / w;

		int finalIndex;

		// If the target would leave fewer than mLanes lanes to its right, it steps back one: with
		// 4 lanes in the adapter, 3 visible and tempIndex 2, 2 + 3 > 4 gives 1.
		if(tempIndex + mLanes > mainAdapter.getAdapter().getCount()){
			finalIndex = tempIndex - 1;
		}
		else{
			finalIndex = tempIndex;
		}

		if(finalIndex >= 0) {

			if (index == -1) {
				mRecyclerView.smoothScrollBy(dx, 0);
				mLeftMostDevice = finalIndex;
			} else {
				mLeftMostDevice = index;
			}

			// TimeHeaderView.Current_LaneNumber is static and shared; in cloud sign mode index 0
			// is the sign view, so the recorded lane becomes 1 instead.
			if(mSpecialMode && finalIndex == 0) {
				TimeHeaderView.Current_LaneNumber=1;
			}else {
				TimeHeaderView.Current_LaneNumber=finalIndex;
			}
			// Layout is recomputed only when the adapter's current index, lane count or column
			// size differs from what the view now wants.
			if(mainAdapter.getAdapter().getCurrentIndex() != finalIndex
					|| mainAdapter.getAdapter().getCurrentLaneCount() != mLanes
					|| savedItemsPerList != mainAdapter.getAdapter().getSourceHelper().getColumnSize()){
				mainAdapter.getAdapter().getSourceHelper().setColumnSize(savedItemsPerList);
				computeLaneLayout();


					if (index == -1) {
						mainAdapter.getAdapter().onForceLaneChanged(finalIndex, mLanes, baseTime);
					} else {
						LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
						linearLayoutManager.scrollToPositionWithOffset(index, 0);

						mainHeaderDecoration.setIsChanging(false);
					}

				mRecyclerView.invalidate();
			}
			flingDirection = Direction.None;
		}
	}



    /**
     * Main snapping routine: with index -1 it smooth-scrolls to a computed boundary; with an
     * explicit index it records that index as the leftmost lane and jumps there after the delayed
     * re-layout below.
     */
    private void alignHorizontalScroll(final int index){

		if(mLanes == 0 || mainAdapter.getAdapter() == null) return;
		int w = windowWidth / mLanes;
		int scrollX = mRecyclerView.computeHorizontalScrollOffset();

		int x, dx;
		x = scrollX - (scrollX / w) * w;

		// The Left and Right fling cases and the nearest-boundary case match
		// alignHorizontalScroll2; w >> 1 is half the lane width, since both values are
		// non-negative here.
		if(flingDirection == Direction.Left)
			dx = -(scrollX - (scrollX / w) * w);
		else if(flingDirection == Direction.Right)
			dx = ((scrollX / w) * w) + w - scrollX;
		else if(LowSensitiveRecyclerView.bSwipeOk == true) {
			if (x < w >> 1)
				dx = -x;
			else
				dx = w - (x);

		}else{
			// When swiping is not allowed, the list returns to the lane last recorded in
			// TimeHeaderView.Current_LaneNumber: with lane 1, w 360 and scrollX 500, dx = 360 -
			// 500 = -140.
			dx = (TimeHeaderView.Current_LaneNumber * w) - scrollX;

		}

		// Target lane index after the scroll, using the same clamp as alignHorizontalScroll2 so
		// the last page is always full.
		int tempIndex =  (scrollX + dx) / w;

		int finalIndex;

		if(tempIndex + mLanes > mainAdapter.getAdapter().getCount()){
			finalIndex = tempIndex - 1;
		}
		else{
			finalIndex = tempIndex;
		}

		if(finalIndex >= 0) {


			// For an explicit index, finalIndex still comes from the current scroll offset and is
			// what goes into Current_LaneNumber, while mLeftMostDevice takes the requested index.
			if(index == -1) {
				mRecyclerView.smoothScrollBy(dx, 0);
				mLeftMostDevice = finalIndex;
			}else{
				mLeftMostDevice = index;

			}
			if(mSpecialMode && finalIndex == 0) {

				TimeHeaderView.Current_LaneNumber=1;
			}else {
				TimeHeaderView.Current_LaneNumber=finalIndex;

			}
			// When the adapter needs new values, lanes fade out, the column size and lane widths
			// are applied on the next message, and 100 ms later the adapter is told the new lane
			// and the vertical scroller is moved, so the lanes are laid out at their new size
			// before their content is reloaded.
			if(mainAdapter.getAdapter().getCurrentIndex() != finalIndex
					|| mainAdapter.getAdapter().getCurrentLaneCount() != mLanes
					|| savedItemsPerList != mainAdapter.getAdapter().getSourceHelper().getColumnSize()){
				fadeOutLanes();
				// Effectively-final copy of finalIndex for the nested runnable.
				final int i1 = finalIndex;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mainAdapter.getAdapter().getSourceHelper().setColumnSize(savedItemsPerList);
						computeLaneLayout();


						postDelayed(new Runnable() {
							@Override
							public void run() {
								// moveScroll resyncs the fast scroller to the new leftmost lane
								// 500 ms later.
								if (index == -1) {
									mainAdapter.getAdapter().onForceLaneChanged(i1, mLanes, baseTime);
									moveScroll(i1);
								} else {
									// Explicit index: jump straight to that position, clear the
									// header "changing" flag that changeToSingleLaneView set, and
									// rebind every lane.
									LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
									linearLayoutManager.scrollToPositionWithOffset(index, 0);
									mainHeaderDecoration.setIsChanging(false);
									mainAdapter.getAdapter().notifyDataSetChanged();
								}

								mRecyclerView.invalidate();
							}
						}, 100);
					}
				}, 0);
			}
			// The fling direction is cleared only when a non-negative target was found; otherwise
			// it stays pending for the next alignment.
			flingDirection = Direction.None;
		}
	}

	/**
	 * Fades the lanes back in over 100 ms, only if fadeOutLanes hid them and only for sources that
	 * support time alignment; update() calls it 50 ms after each adapter notification.
	 */
	private void fadeInLanes() {
		if(isMoving && mainAdapter.getAdapter().getSourceHelper().isSupportingTimeAlignment()) {


			isMoving = false;
			for(int i = 0; i < children.size(); i++){
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(children.get(i), "alpha", 0f, 1f);
				fadeIn.setDuration(100);
				fadeIn.start();

			}
		}
	}
	/**
	 * The isMoving guard keeps repeated alignments from restarting the 250 ms fade-out; the lanes
	 * stay transparent until fadeInLanes runs.
	 */
	private void fadeOutLanes(){

		if(isMoving == false && mainAdapter.getAdapter().getSourceHelper().isSupportingTimeAlignment()){
			isMoving = true;

			for(int i = 0; i < children.size(); i++) {
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(children.get(i), "alpha", 1f, 0f);
				fadeOut.setDuration(250);
				fadeOut.start();
			}
		}
	}

	/**
	 * Only records the direction used by the next snap; resetting isFirstUpdated lets the next
	 * update(…, true) scroll the lanes to the base time again.
	 */
	private void movePage(Direction direction) {
		flingDirection = direction;
		isFirstUpdated = true;
	}

	public MultiLaneView(Context context) {
		this(context, null);
	}

	public MultiLaneView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);


	}

	/**
	 * Reloads the no-image placeholder bitmap in each lane's decoration; null lanes are skipped
	 * and each lane's adapter is expected to be a LaneAdapter.
	 */
	public void resetDecoration() {
		for(RecyclerView child : children.values()){
			if(child == null) continue;
			((MultiLaneAdapter.LaneAdapter)child.getAdapter()).getNoImageDecoration().reloadBitmap(getContext());
		}
	}

	/** A device's state, as its space, changed: the lane headers are drawn again. */
	public void redrawHeaders() {
		mainHeaderDecoration.setChanged(true);
		mRecyclerView.invalidate();
	}

	/**
	 * Rebuilds the sizes after display metrics change: it re-reads the window size, re-applies the
	 * lane count (setLaneSize ignores an unchanged value), resets column counts and scale through
	 * checkLaneSize, replaces the header decoration and then jumps back to the saved leftmost
	 * lane.
	 */
	public void resetLane(){

		// Must come first, since the lane width and the header decoration below use the new window
		// width.
		initConstants(context);

		setLaneSize(mLanes);

		checkLaneSize();




		// The old header decoration is removed before a new one is added, so only one header is
		// drawn.
		mRecyclerView.removeItemDecoration(mainHeaderDecoration);
		mainHeaderDecoration = new MainHeaderDecoration(context);
		mainHeaderDecoration.setLanewidth(mLaneWidth);
		mainHeaderDecoration.setLaneMode(mLanes);

		mRecyclerView.addItemDecoration(mainHeaderDecoration);


		// In cloud sign mode the first child is the sign view; removing it forces it to be rebuilt
		// with the new size. Before the first layout (the first resume) there is none to remove.
		if(mSpecialMode) {
			try {
				mRecyclerView.removeView(mRecyclerView.getChildAt(0));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		try {

			// Each lane's first child that is not an item view is resized to the header height
			// plus the top margin. A lane without children makes getChildAt return null; the
			// exception is caught and the method returns without re-aligning.
			for (Map.Entry<Integer, RecyclerView> elec : children.entrySet()) {
				View c = elec.getValue().getChildAt(0);
				if(!(c instanceof BasicResultItemView)) {
					ViewGroup.LayoutParams params = c.getLayoutParams();
					params.height = MainHeaderDecoration.getHeaderHeight() + context.getResources().getDimensionPixelOffset(R.dimen.multilane_storage_margin_top);
					c.setLayoutParams(params);
				}

			}
		}catch(Exception e){
			e.printStackTrace();

			return;
		}
		// Jumps back to the saved leftmost lane through the explicit-index path.
		alignHorizontalScroll(mLeftMostDevice);


	}

	/**
	 * MonthChangeNotificationView_ is the generated builder; the popup is centred over the lanes
	 * and update() binds it to the nearest time.
	 */
	private void initMonthPopupView(Context context) {
		mMonthChangeNotificationView = MonthChangeNotificationView_.build(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		mMonthChangeNotificationView.setLayoutParams(params);
		addView(mMonthChangeNotificationView);
	}

	/**
	 * Decorations are added in the order select, header, lane edit, so the lane-edit overlay is
	 * drawn last and sits on top.
	 */
	private void initDecorations(){

		mainHeaderDecoration = new MainHeaderDecoration(context);
		laneEditDecoration = new LaneEditDecoration(context);

		mRecyclerView.addItemDecoration(selectDecoration);
		mRecyclerView.addItemDecoration(mainHeaderDecoration);
		mRecyclerView.addItemDecoration(laneEditDecoration);
	}

	/**
	 * Stores the time only when it changed; the value is passed to onForceLaneChanged.
	 */
	private void setBaseTime(long time) {
		if(baseTime != time) {
			baseTime = time;

		}
	}

	/**
	 * Order matters here: padding and the three-lane count must exist before initRecyclerView and
	 * initConstants, because lane width is windowWidth / mLanes and mLanes is -1 until setLaneSize
	 * runs.
	 */
	public MultiLaneView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ITEM_COUNT_NORMAL = 3;
			ITEM_COUNT_SINGLELANE = 4;
		}else{
			ITEM_COUNT_NORMAL = 4;
			ITEM_COUNT_SINGLELANE = 7;

		}


		padding = context.getResources().getDimensionPixelSize(R.dimen.multilane_padding_between_lane);

		setLaneSize(3);

		initRecyclerView(context);
		initMonthPopupView(context);
		initConstants(context);
		initDecorations();

	}

	/**
	 * Acts only on a change: for sizes 1 to 3 it tells the BitmapIssuer singleton the lane count
	 * and logs it, and for any size it logs an analytics event. It does not resize anything;
	 * callers follow it with setScale or checkLaneSize.
	 */
	private void setLaneSize(int size) {
		if(mLanes != size) {
			mLanes = size;

			if (size == 1) {
				BitmapIssuer_.getInstance_(getContext()).setSize(1);
				RemoteLogger.addGsimLog("0818", "Single lane", -1);
			} else if (size == 2) {
				BitmapIssuer_.getInstance_(getContext()).setSize(2);
				RemoteLogger.addGsimLog("0818", "2 lane", -1);
			} else if (size == 3) {
				BitmapIssuer_.getInstance_(getContext()).setSize(3);
				RemoteLogger.addGsimLog("0818", "3 lane", -1);
			}

			AnalyticsManager.logEvent(getContext(), "Content view type", "Type : Photo, Lane size : " + size);
		}


	}
    /**
     * Armed when the user starts dragging the outer list and consumed on idle. The smooth scroll
     * started by the snap ends in idle without passing through dragging, so it does not trigger
     * another snap.
     */
    private boolean mNeedAlignOnIdle = true;
    /**
     * True while lanes are faded out between fadeOutLanes and fadeInLanes.
     */
    private boolean isMoving = false;
	/**
	 * Builds the outer horizontal list and installs its click, attach, scroll, pinch and touch
	 * handlers.
	 */
	private void initRecyclerView(Context context) {
		mRecyclerView = new LowSensitiveRecyclerView(context);


		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mRecyclerView.setLayoutParams(params);
        this.addView(mRecyclerView);
		setLinearLayoutManager(context);
		mRecyclerView.setAdapter(mainAdapter);


		// One click listener is shared by every lane (createDefaultViewHolder adds it), so it has
		// to exist before the adapter creates any lane.
		recyclerItemClickListener = new RecyclerItemClickListener(getContext(), new OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// Only item views react; headers and the sign view are ignored.
				if(view instanceof BasicResultItemView) {
					Source source = ((BasicResultItemView) view).getSource();

					// The first selected item decides whether this selection lives in the lock
					// lane; later taps must match through source.isLocked, so a selection never
					// mixes locked and unlocked items. With no locked photos the side is always
					// unlocked.
					if(mSelectedSources.size() == 0)
					{
						bStartedFromSafeLockLane = DataModel.sExistLockedPhoto ? isLockLaneItem((BasicResultItemView) view) : false;
					}

					if (bEditMode == true) {
						// Sources of type 3 and sources still loading cannot be selected.
						if (source != null && source.type != 3 && source.isLocked == bStartedFromSafeLockLane
                                && source.is_loading == 0) {
							if (mSelectedSources.contains(source)) {
								mSelectedSources.remove(source);
							} else {
								mSelectedSources.add(source);
							}

							((BasicResultItemView) view).selectToggle();

							for (int i = 0; i < sourceChangeListeners.size(); i++) {
								sourceChangeListeners.get(i).onSelectedWhenEditMode(source);
							}
						}

					} else {
						// Outside edit mode a tap opens the single source through the listeners.
						for (int i = 0; i < sourceChangeListeners.size(); i++) {
							sourceChangeListeners.get(i).onSelectedSingleSource(source);
						}
					}

				}
			}
		}, new OnItemLongClickListener() {
            // x arrives in outer-list coordinates (the click listener adds the lane's x) and y in
            // lane coordinates.
            @Override
            public void onItemLongClick(View view, final float x, final float y) {

                if (view != null) {

                    // A long press inside the header band starts lane editing, except in
                    // duplication mode and only when neither edit mode is active.
                    if (0 < y && y < MainHeaderDecoration.getHeaderHeight() && !mIsDuplicationMode) {
                        Log.d("LaneEdit", "header long click ~~");
                        if ((bEditMode == false) && (bLaneEditMode == false)) {
                            Log.d("LaneEdit", "*** start Lane Edit Mode");

                            // disable(not visible) in one lane and all lane(merged view).
                            if (mLanes == 1) {
                                Log.d("LaneEdit", "no header long click in singleview");
                                return;
                            }

                            // Finds the lane that directly contains the pressed view.
                            RecyclerView laneToMove = null;
                            for (int i = 0; i < children.size(); ++ i) {
                                RecyclerView lane = children.get(i);
                                if (lane != null) {
                                    if (lane.indexOfChild(view) >= 0) {
                                        laneToMove = lane;
                                        break;
                                    }
                                }
                            }
                            if (laneToMove != null) {
                                int deviceIdOfLane = (int)laneToMove.getTag();
                                // The tag is the device id set in onBindViewHolder; the lock lane,
                                // tagged -9999, cannot be moved.
                                if (deviceIdOfLane != -9999) {
                                    bLaneEditMode = true;
                                    mMovingLane = laneToMove;
                                    laneEditDecoration.setMovingPosition(new PointF(x, y));
                                    laneEditDecoration.enable(laneToMove, true);
                                    mainHeaderDecoration.enableLaneEdit(laneToMove);
                                    mRecyclerView.invalidate();
                                }
                            }
                            // A header long press always returns here, even when no lane was
                            // found, so it never starts a selection.
                            return;
                        }
                    }
                    //
                    // ignore time header and cloud sign view for long click event.
                    else if ((view instanceof TimeHeaderView) == false && (view instanceof BasicResultItemView)) {
                        // Only selectable sources (not type 3, not loading) start a drag; both
                        // drag flags are cleared first and the mode is then chosen from the edit
                        // state.
                        Source source = ((BasicResultItemView) view).getSource();
                        if (source != null && source.type != 3
                                && source.is_loading == 0) {
                            bDragAndMoveMode = false;
                            bDragAndSelectionMode = false;

                            if (bEditMode) {
                                // EditMode && DragAndMoveMode
                                if (mSelectedSources.contains(source)) {
                                    // Pressing an item that is already selected starts
                                    // drag-and-move, but only outside duplication mode, outside
                                    // the merged view and with more than one lane visible;
                                    // otherwise neither drag mode starts.
                                    if (mIsDuplicationMode == false && mainAdapter.mAdapter.getIsAllLane() == false && mLanes > 1) {
                                        bDragAndMoveMode = true;
                                    }
                                } else {
                                    // EditMode && DragAndSelectionMode
                                    boolean bLockLane = DataModel.sExistLockedPhoto ? isLockLaneItem((BasicResultItemView) view) : false;
                                    // An unselected item extends the selection with a rubber band
                                    // only on the same locked or unlocked side as the selection.
                                    if (bLockLane == bStartedFromSafeLockLane) {
                                        bDragAndSelectionMode = true;
                                    }
                                }
                            } else {
                                // not EditMode. start drag & selection
                                ((Vibrator) context.getSystemService(context.VIBRATOR_SERVICE)).vibrate(20);
                                // Outside edit mode a long press enters edit mode, notifies
                                // onStartedSelection and starts a rubber band, taking the lock
                                // side from the pressed item.
                                enterEditMode();

                                for (int i = 0; i < sourceChangeListeners.size(); i++) {
                                    sourceChangeListeners.get(i).onStartedSelection();
                                }

                                bDragAndSelectionMode = true;
                                bStartedFromSafeLockLane = DataModel.sExistLockedPhoto ? isLockLaneItem((BasicResultItemView) view) : false;
                                Log.d("debug", "is lock lane : " + bStartedFromSafeLockLane);

                            }
                            // The rubber band starts as a single point at the press; mDragSources
                            // is cleared so only this drag's additions are removed when the
                            // rectangle shrinks.
                            if (bDragAndSelectionMode) {
                                selectDecoration.setEnabled(true);
                                selectDecoration.setStartPoint(x, y);
                                selectDecoration.setEndPoint(x, y);
                                mRecyclerView.invalidate();

                                mDragSources.clear();
                                if (source != null && source.type != 3 && source.is_loading == 0) {
                                    mDragSources.add(source);
                                    mSelectedSources.add(source);
                                    ((BasicResultItemView) view).select();

                                    for (int i = 0; i < sourceChangeListeners.size(); i++) {
                                        sourceChangeListeners.get(i).onChangedSelection(new ArrayList<Source>(mSelectedSources));
                                    }
                                }
                            } else if (bDragAndMoveMode) {
                                // Drag-and-move: the lane under the finger is marked as the source
                                // lane in the lane-edit decoration.
                                RecyclerView lane = (RecyclerView) mRecyclerView.findChildViewUnder(x, y);
                                laneEditDecoration.enable(lane, false);
								mRecyclerView.invalidate();
                                try {
                                    // Converts outer x into lane-local x, which relies on lanes
                                    // being snapped to multiples of the lane width: 500 % 360 =
                                    // 140.
                                    int nTranslatedX = (int) x%mLaneWidth;
									BasicResultItemView selectedItem = (BasicResultItemView) lane.findChildViewUnder(nTranslatedX, y);
                                    Source selectedSource = selectedItem.getSource();


                                    // Up to three thumbnails, the pressed item first and then up
                                    // to two other selected sources in the HashSet's iteration
                                    // order. Any failure (no item under the finger, no cached
                                    // bitmap) is logged and the shadow is not shown, while
                                    // bDragAndMoveMode stays set.
                                    Bitmap bitmap[] = new Bitmap[3];
                                    bitmap[0] = DrawableCache.get(selectedSource.id, 3).bitmap;
                                    mDragItem[0].setImageBitmap(bitmap[0]);
                                    int i = 1;
                                    Iterator<Source> it = mSelectedSources.iterator();
									while (it.hasNext()) {
                                        Source tempSource = it.next();
                                        if (tempSource.id == selectedSource.id)
                                            continue;
                                        bitmap[i] = DrawableCache.get(tempSource.id, 3).bitmap;
                                        mDragItem[i].setImageBitmap(bitmap[i]);
                                        if (++ i > 2)
                                            break;
                                    }
                                    // The shadow's top-left is placed mDragImageSize up and to the
                                    // left of the finger.
                                    mDragLayout.setVisibility(VISIBLE);
                                    mDragLayout.setTranslationX(x - mDragImageSize);
                                    mDragLayout.setTranslationY(y - mDragImageSize);
                                    if (getContext() instanceof ContentsActivity) {
                                        ((ContentsActivity) getContext()).hideEditToolbar();
                                    }
                                } catch (Exception e) {
                                    Log.e("MultiLaneView::Drag&Move", e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        });



		// Each lane that attaches takes the shared vertical position from the scroller, so it
		// lines up with the lanes already on screen.
		mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				if (view instanceof RecyclerView) {
					Log.i("MLV", "add view "+children.size());
					mMultiLaneScroller.syncVerticalScroll((RecyclerView)view);
                    if (mbNeedToPostSingleLane) {
                        postDelayed(new Runnable() {
							@Override
							public void run() {
								// The flag is checked again inside the runnable: when several
								// lanes attach, each posts one, but only the first to run
								// re-aligns and it clears the flag for the rest.
								if(mbNeedToPostSingleLane ) {
									alignHorizontalScroll(-1);
								}
								mbNeedToPostSingleLane = false;
							}
						}, 200);
                    }
					// Lanes that attach later also get their large icons refreshed.
					checkLargeIcon();
				}


			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
				Log.i("MLV", "remove view "+view);


			}
		});

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				// Dragging arms a snap and idle performs it once; see mNeedAlignOnIdle.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mNeedAlignOnIdle = true;
				} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mNeedAlignOnIdle) {
                        mNeedAlignOnIdle = false;
                        alignHorizontalScroll();
                    }

					// Any idle state ends the fast-scroll flags.
					mInFastScroll = false;
					mInVeryFastScroll = false;

					// checkLargeIcon does nothing with three lanes, so it is skipped here too.
					if(mLanes != 3){
						checkLargeIcon();

					}

				}


			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Each horizontal step is forwarded to the listeners; the header decoration is
				// marked changed inside the loop, so only when at least one listener is
				// registered.
				for(int i = 0; i < sourceChangeListeners.size(); i++){
					sourceChangeListeners.get(i).onHScrollChange(dx);
					mainHeaderDecoration.setChanged(true);
				}
			}
		});

		// Pinch handling: the summed scale change decides at the end whether the lane or column
		// count steps, and during the gesture it drives a fractional lane width as the animation.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			// A summed scale change beyond ±0.3 commits a lane step; the sum restarts at 0 in each
			// onScaleBegin.
			final float Threshold = 0.3f;
			float sumOfScaleFator = 0;
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				inZoom = true;
				// Returning false refuses the gesture when pinch is disabled, in edit mode or
				// before an adapter is set.
				if(!isPinchZoomEnabled()) return false;

				if (bEditMode) {
					return false;
				} else {
					if (mainAdapter.getAdapter() == null) {
						return false;
					}
					// Chooses the zoom anchor: by default lanes grow from the left. When the pinch
					// centre is over the rightmost lane, setScale keeps mRightSideLane, the lane
					// under five sixths of the width, at the right edge instead.
					mIsLeftToRightZoom = true;
					View v = mRecyclerView.findChildViewUnder(windowWidth*5.0f/6, windowHeight/2.0f);
					if (v instanceof RecyclerView) {
						mRightSideLane = (RecyclerView) v;
					}

					if (mLanes == 1) {
						mRightSideLane = null;
					} else if (mLanes == 2) {
						int selectedLane;
						// Two lanes: the pinch centre's half decides, for example a centre at 700
						// on a 1080 screen is lane 2, anchored right.
						if (mCenterXOfZoom < windowWidth/2.0f) {	// left lane
							selectedLane = 1;
						} else {									// right lane
							selectedLane = 2;
						}
						// In cloud sign mode, a pinch focused on the sign view also counts as lane
						// 2.
						if (mSpecialMode) {
							View targetView = mRecyclerView.findChildViewUnder(detector.getFocusX(), detector.getFocusY());
							if (targetView instanceof CloudSignLayout) {	// left lane in Cloud space mode
								selectedLane = 2;
							}
						}
						if (selectedLane == 2) {
							mIsLeftToRightZoom = false;
						}
					} else if (mLanes == 3) {
						// Three lanes: lane = centre / (width / 3) + 1, so 800 / 360 = 2 gives
						// lane 3, anchored right.
						int selectedLane = (int)(mCenterXOfZoom / (windowWidth/3)) + 1;
						if (selectedLane == 3) {
							mIsLeftToRightZoom = false;
						}
					}

					// Merged view: the current list is drawn into the fake zoom image, shown fully
					// opaque, and the live lanes are scaled to the base "lanes" value so the
					// snapshot can cross-fade into them.
					if (mainAdapter.getAdapter().getIsAllLane()) {
						View v1 = mRecyclerView;
						v1.invalidate();
						v1.buildDrawingCache();
						Bitmap bt = v1.getDrawingCache();
						setFakeZoomBitmap(bt);
						setFakeZoomVisible(true);
						bDidZoom = false;
						mZooomAlpha = 1.0f;
						setFakeZoomAlpha(mZooomAlpha);
						setScale(mZooomBaseLane, 0, 0);
					}
					// While bDuringScale is set, the outer intercept listener consumes events so
					// the lanes do not scroll under the pinch.
					bDuringScale = true;
					sumOfScaleFator = 0;
					scaling = true;
					return super.onScaleBegin(detector);
				}
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// inZoom is cleared even when there is no adapter; the rest runs only with one.
				inZoom = false;
				if(mainAdapter.getAdapter() != null){


					// Starts from the helper's current column count, which onScale may already
					// have stepped.
					savedItemsPerList = mainAdapter.getAdapter().getSourceHelper().getColumnSize();

					//setup for snap to increase and decrease the number of items(origin : all lane)
					if (mLanes == 1) {
                        // Single non-merged lane: pinching in past the threshold goes to two lanes
                        // with normal columns.
                        if (mainAdapter.mAdapter.getIsAllLane() == false) {
                            if (savedItemsPerList == ITEM_COUNT_NORMAL) {
                                if (sumOfScaleFator < -Threshold) {
                                    savedItemsPerList = ITEM_COUNT_NORMAL;
                                    setLaneSize(2);
                                } else if (sumOfScaleFator > Threshold) {
                                    savedItemsPerList = ITEM_COUNT_NORMAL;
                                }
                            } else if (savedItemsPerList == ITEM_COUNT_NORMAL) {
                                if (sumOfScaleFator < -Threshold) {
                                    savedItemsPerList = ITEM_COUNT_NORMAL;
                                }
                            }
                        }else {
                            // pinch out & zoom in operation of single lane.
                            if (bDidZoom && (mZooomAlpha > 0.7)) {
                                // A merged-view gesture that stepped columns but ended small
                                // (summed change within ±0.2 and snapshot still above 0.7 opacity)
                                // is undone: ZOOMED_IN moved 6 to NORMAL or 9 to 6 in onScale, and
                                // this moves it back; ZOOMED_OUT is reversed the same way.
                                if ((sumOfScaleFator > 0 && sumOfScaleFator < 0.2)
                                        || (sumOfScaleFator < 0 && sumOfScaleFator > -0.2)) {
                                    if (mZoomType == ZOOMED_IN) {
                                        if (savedItemsPerList == ITEM_COUNT_NORMAL) {
                                            savedItemsPerList = ITEM_COUNT_SINGLELANE_SIX;
                                        } else if (savedItemsPerList == ITEM_COUNT_SINGLELANE_SIX) {
                                            savedItemsPerList = ITEM_COUNT_SINGLELANE_NINE;
                                        }
                                    } else {
                                        if (savedItemsPerList == ITEM_COUNT_NORMAL) {
                                            // nothing to do.
                                        } else if (savedItemsPerList == ITEM_COUNT_SINGLELANE_SIX) {
                                            savedItemsPerList = ITEM_COUNT_NORMAL;
                                        } else if (savedItemsPerList == ITEM_COUNT_SINGLELANE_NINE) {
                                            savedItemsPerList = ITEM_COUNT_SINGLELANE_SIX;
                                        }
                                    }
                                    mainAdapter.getAdapter().setAllLeneColumnSize(savedItemsPerList);
                                }
                            }
                            // The snapshot is hidden after every merged-view gesture.
                            setFakeZoomVisible(false);
                            bDidZoom = false;
                        }
					} else if (mLanes == 2) {
						// Two lanes: pinching out past 0.3 goes to one lane with normal columns,
						// pinching in past -0.3 goes to three.
						if (sumOfScaleFator > Threshold) {
							savedItemsPerList = ITEM_COUNT_NORMAL;
							setLaneSize(1);
						} else if (sumOfScaleFator < -Threshold) {
							setLaneSize(3);
						}
					} else if (mLanes == 3) {
						// Three lanes: pinching out goes to two.
						if (sumOfScaleFator > Threshold) {
							setLaneSize(2);
						}
					}
					// The header is told the final lane count before the realignment below.
					mainHeaderDecoration.setLaneMode(mLanes);
					bDuringScale = false;
					// The snap runs 50 ms later, after the setScale call below has applied the
					// final lane widths.
					postDelayed(new Runnable() {
                        @Override
                        public void run() {
							alignHorizontalScroll();
                        }
                    }, 50);
					super.onScaleEnd(detector);
					scaling = false;
					// Replaces the fractional animation width with the final whole lane count.
					setScale(mLanes, 0, 0);

				}
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Returns false without an adapter so the gesture is not treated as handled.
				if(mainAdapter.getAdapter() != null){
					float scale = detector.getScaleFactor();

					// In cloud sign mode two lanes cannot be pinched in any further. Returning
					// false makes the detector keep measuring from the earlier span instead of
					// restarting from this step.
					if (mSpecialMode && mLanes == 2 && scale <= 1.0f) {
						Log.d("lane_test", "scale end >> specilamode1");

						return false;
					}
					else if (mainAdapter.mAdapter.getIsAllLane() == false && !mSpecialMode && scale <= 1.0f && (mDeviceSize == 2 && mLanes == 2  || mDeviceSize == 1)) {
						// Outside merged and cloud sign modes, pinch-in is refused when there is
						// one device, or two devices already shown as two lanes.
						Log.d("lane_test", "scale end >> specilamode2");

						return false;
					}

					// The previous sum tells whether this step grew or shrank, which the snapshot
					// fade uses.
					mBeforeFator = sumOfScaleFator;

					// Sums the per-step changes: steps of 1.1 and 1.1 give 0.2, and a following
					// 0.9 brings it to 0.1.
					if (scale > 1) {
						sumOfScaleFator += (scale-1);
					} else {
						sumOfScaleFator -= (1-scale);
					}

					// normal & small icon's anim
					float lanes = mLanes;
					// Per-lane view: the lane count is animated fractionally toward the neighbour,
					// for example two lanes with a sum of 0.15 give 2 - 0.5 = 1.5, so lanes are
					// windowWidth / 1.5 wide.
					if(!mainAdapter.mAdapter.getIsAllLane()) {

						// for anim
						if (mLanes == 1) {
							// One lane only animates toward two, and only at normal columns while
							// pinching in: a sum of -0.15 gives 1.5.
							if (mainAdapter.getAdapter().getSourceHelper().getColumnSize() == ITEM_COUNT_NORMAL) {
								if (sumOfScaleFator < 0) {
									lanes = 1 + Math.min(-sumOfScaleFator, Threshold) / Threshold;

								}
							}
						} else if (mLanes == 2) {
							if (sumOfScaleFator > 0) {
								lanes = 2 - Math.min(sumOfScaleFator, Threshold) / Threshold;
							} else {
								lanes = 2 + Math.min(-sumOfScaleFator, Threshold) / Threshold;
							}
						} else if (mLanes == 3) {
							if (sumOfScaleFator > 0) {
								lanes = 3 - Math.min(sumOfScaleFator, Threshold) / Threshold;
							}
						}
						// In per-lane view the fractional width is applied on every step.
						setScale(lanes, 0, 0);
					}
					// all lanes merged into a single lane
					else {

						// Merged view, pinching out: the first step of the gesture changes the
						// column count immediately (9 to 6, 6 to NORMAL). At NORMAL nothing
						// changes and bDidZoom is cleared again, so every later step tries again.
						if (sumOfScaleFator > 0) {
							if (!bDidZoom) {
								bDidZoom = true;
								Log.d("rtan_zoom", " bigger");

								if (savedItemsPerList == ITEM_COUNT_NORMAL) {
									savedItemsPerList = ITEM_COUNT_NORMAL;		// not change.
									bDidZoom = false;
								} else if (savedItemsPerList == ITEM_COUNT_SINGLELANE_SIX) {
									savedItemsPerList = ITEM_COUNT_NORMAL;
									mZooomBigLane = 1.7f;
								} else if (savedItemsPerList == ITEM_COUNT_SINGLELANE_NINE) {
									savedItemsPerList = ITEM_COUNT_SINGLELANE_SIX;
									mZooomBigLane = 1.5f;
								}
								Log.d("rtan_zoom", "set item size : " + savedItemsPerList);
								mainAdapter.getAdapter().setAllLeneColumnSize(savedItemsPerList);


								mZoomType = ZOOMED_IN;
                                alignHorizontalScroll2();
							}
							// The width grows from mZooomBigLane toward full width: with 1.7 and a
							// sum of 0.15, lanes = 1.7 - 0.5 = 1.2; it is floored at 1.
							lanes = mZooomBigLane - Math.min(sumOfScaleFator, Threshold) / Threshold;
							if (lanes < 1) lanes = 1;

							// Steps smaller than 0.001 are ignored; otherwise the snapshot loses
							// 0.03 opacity per growing step and gains it back per shrinking step.
							if (Math.abs(mBeforeFator - sumOfScaleFator) > 0.001f) {
								if (mBeforeFator < sumOfScaleFator) // getting bigger
								{
									mZooomAlpha -= mDividAlpha;
									Log.d("rtan_zoom", "Alpha ----");
								} else {
									mZooomAlpha += mDividAlpha;
									Log.d("rtan_zoom", "Alpha ++++");
								}
								Log.d("rtan_zoom", "mZooomAlpha : " + mZooomAlpha);
								setFakeZoomAlpha(mZooomAlpha);

								setScale(lanes, 0, 0);
							}

						} else {
							// Merged view, pinching in: NORMAL goes to 6 starting from 0.5, and 6
							// goes to 9 starting from 0.7; at 9 nothing changes and bDidZoom is
							// cleared again.
							if (!bDidZoom) {
								bDidZoom = true;
								Log.d("rtan_zoom", " smaller");
								if (savedItemsPerList == ITEM_COUNT_NORMAL) {
								savedItemsPerList = ITEM_COUNT_SINGLELANE_SIX;
									mZooomBaseLane = 0.5f;
								} else if (savedItemsPerList == ITEM_COUNT_SINGLELANE_SIX) {
									mZooomBaseLane = 0.7f;
								savedItemsPerList = ITEM_COUNT_SINGLELANE_NINE;
								} else if (savedItemsPerList == ITEM_COUNT_SINGLELANE_NINE) {
									bDidZoom = false;
								}
								Log.d("rtan_zoom", "set item size : " + savedItemsPerList);
								mainAdapter.getAdapter().setAllLeneColumnSize(savedItemsPerList);

								mZoomType = ZOOMED_OUT;
                                alignHorizontalScroll2();
							}
							// The width shrinks from wider than the screen back toward full width:
							// with 0.7 and a sum of -0.15, lanes = 1.2, capped to 1.
							lanes = mZooomBaseLane + Math.min(-sumOfScaleFator, Threshold) / Threshold;
							if (lanes > 1) lanes = 1;

							// Here the snapshot fades while the sum keeps falling, that is, while
							// the pinch-in continues.
							if (Math.abs(mBeforeFator - sumOfScaleFator) > 0.001f) {
								if (mBeforeFator > sumOfScaleFator) {// getting big
									mZooomAlpha -= mDividAlpha;
									Log.d("rtan_zoom", "Alpha ----");
								} else {
									mZooomAlpha += mDividAlpha;
									Log.d("rtan_zoom", "Alpha ++++");
								}
								Log.d("rtan_zoom", "mZooomAlpha : " + mZooomAlpha);
								setFakeZoomAlpha(mZooomAlpha);

								setScale(lanes, 0, 0);
							}

						}
						Log.d("rtan_zoom", "sumOfScaleFator : " + sumOfScaleFator + " Threshold : " + Threshold + " Math.min(): " + Math.min(sumOfScaleFator, Threshold));
					}
					// Returning true makes each later factor relative to this step, which the
					// running sum relies on.
					return true;
				}
				return false;
			}
		});


		// Outer-list touch routing: lane editing, fling paging, pinch and header taps are handled
		// here before the lanes see the events.
		mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

				// Updates bSwipeOk from every event before anything else reads it.
				LowSensitiveRecyclerView.calcSensitivity(e);
                // During lane editing every event is consumed: moves drag the floating header and
                // up or cancel ends the edit.
                if (bLaneEditMode) {
                    if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        laneEditDecoration.setMovingPosition(new PointF(e.getX(), e.getY()));
                        mRecyclerView.invalidate();
                    } else if ((e.getAction() == MotionEvent.ACTION_UP) ||
                            (e.getAction() == MotionEvent.ACTION_CANCEL)) {
                        endLaneEditMode(e);
                    }
                    return true;
                }

				// Records the pinch centre before the scale detector can call onScaleBegin.
				setCenterPositionOfFingers(e);

				Log.d("drag", ""+e.getAction());

				if (mGestureDetector.onTouchEvent(e)) {
					return true;
				}

				boolean bNeedToOffer = true;
				// While a drag mode is active, move, up and cancel skip scale detection and are
				// intercepted, so onTouchEvent receives them instead of the lanes.
				if (bEditMode && (bDragAndMoveMode || bDragAndSelectionMode)
						&& ((e.getAction() == MotionEvent.ACTION_MOVE) || (e.getAction() == MotionEvent.ACTION_UP)
						|| (e.getAction() == MotionEvent.ACTION_CANCEL))) {

					bNeedToOffer = false;

				}
				if (bNeedToOffer) {


					// During a pinch the events are intercepted so the lanes stop scrolling.
					if(mScaleDetector != null) {
						mScaleDetector.onTouchEvent(e);
						if (bDuringScale) {
							return true;
						}
					}

					// A tap released inside the header band (outside edit and duplication modes)
					// changes lanes instead of reaching the lane.
					if(!mIsDuplicationMode && !bEditMode && e.getAction() ==MotionEvent.ACTION_UP) {
						int y = (int) e.getY();

						if(y > 0 && y < MainHeaderDecoration.getHeaderHeight()){
							int x = (int)e.getX();
							// In single-lane view a tap left or right of the header's bounds
							// scrolls to the neighbouring device id the header reports; -1 means
							// there is no neighbour on that side.
							if(mLanes == 1 && (x < mainHeaderDecoration.getLeftBound() || x > mainHeaderDecoration.getRightBound())){
								if(x < mainHeaderDecoration.getLeftBound() && mainHeaderDecoration.getHasLeft() != -1){
									scrollToLane(mainHeaderDecoration.getHasLeft());
									return true;
								}else if(x > mainHeaderDecoration.getRightBound() && mainHeaderDecoration.getHasRight() != -1){
									scrollToLane(mainHeaderDecoration.getHasRight());
									return true;
								}
							}

							// With several lanes, a header tap zooms into the tapped lane.
							if(mLanes > 1){
								changeToSingleLaneView(x, y);
								return true;
							}

						}
					}
					// Anything else is left for the lanes to scroll or click.
					return  false;
				}else{
					return true;
				}


			}

			@Override
			public void onTouchEvent(RecyclerView rv, MotionEvent e) {

				// Receives only what the intercept above claimed: drag-selection, drag-and-move
				// and lane-edit events.
				if (bEditMode) {

					if (bDragAndSelectionMode) {
						if (e.getAction() == MotionEvent.ACTION_MOVE) {
							// A move over empty space leaves the rectangle as it was.
							View v = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
							if (v == null) {
								return;
							}

							// prevent crossing the mode (locked lane & normals )
                            float xx;
                            // In cloud sign mode, a point over the sign view is clamped to the
                            // sign view's right edge.
                            if (mSpecialMode == true && v instanceof RecyclerView == false) {
                                xx = v.getX() + v.getWidth();
                            } else {
                                RecyclerView lane = (RecyclerView) v;
                                boolean bLockLane = false;

                                if (DataModel.sExistLockedPhoto) {
                                    bLockLane = isLockLane(lane);
                                }

                                // Moving into a lane on the other lock side freezes x at the
                                // previous end point, so the rectangle never reaches that side.
                                if (bLockLane == bStartedFromSafeLockLane) {
                                    xx = e.getX();
                                } else {
                                    xx = selectDecoration.getEndPoint().x;
                                }
                            }
							selectDecoration.setEndPoint(xx, e.getY());

							// Listeners get a copy of the selection so later changes do not alter
							// what they hold.
							boolean bSelectionChanged = calculateSelectedSources();
							if (bSelectionChanged) {
								for (int k = 0; k < sourceChangeListeners.size(); k++) {
									sourceChangeListeners.get(k).onChangedSelection(new ArrayList<Source>(mSelectedSources));
								}
							}

							// The top and bottom tenths start auto-scrolling: with a height of
							// 2000, y below 200 scrolls up and y above 1800 scrolls down; anywhere
							// in between stops it.
							final float UpScrollThreshold = mRecyclerView.getHeight() * 0.1f;
							final float DownScrollThreshold = mRecyclerView.getHeight() * 0.9f;
							if (e.getY() < UpScrollThreshold) {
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
							}
							stopScroll();
							return;

						} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
							// Releasing ends the rubber band but keeps the selection; auto-scroll
							// stops as well.
							Log.d("multiselection", "action_up OR action_cancel.. mDragSources.size() : " + mDragSources.size());
							if (mDragSources.size() > 1) {
								Log.d("multiselection", "multi selection event occured!!");
							}
							bDragAndSelectionMode = false;
							mDragSources.clear();
							selectDecoration.setEnabled(false);
							mRecyclerView.invalidate();
							stopScroll();
							return;
						} else {
							mRecyclerView.invalidate();
						}
					} else if (bDragAndMoveMode) {
						Log.d("drag&drop", "onTouchEvent :: Enter DragAndMoveMode");
						View underView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
						// Releasing outside any lane cancels the move; the -100 target tells
						// listeners the drop failed.
						if (underView == null || (underView instanceof RecyclerView) == false) {
							if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP) {
								bDragAndMoveMode = false;
								mDragItem[1].setImageBitmap(null);
								mDragItem[2].setImageBitmap(null);
								mDragLayout.setVisibility(INVISIBLE);
                                laneEditDecoration.disable();
								mRecyclerView.invalidate();
                                // fail Drop !
                                for (int i = 0; i < sourceChangeListeners.size(); i++) {
                                    // wrong arguments
                                    sourceChangeListeners.get(i).onMovedSelectedSources(null, -100, null);
                                }
							}
						} else {
							RecyclerView laneDropped = (RecyclerView)underView;
							try {
								if (e.getAction() == MotionEvent.ACTION_UP) {
									// The target is the device of the lane under the finger; the
									// sources are the distinct devices of the selection (or the
									// lock lane id).
									int targetDeviceId = ((MultiLaneAdapter.LaneAdapter)laneDropped.getAdapter()).getDevice();

									Log.d("drag&drop", "onTouchEvent :: dropped to "+targetDeviceId);

									// Copied so listeners hold a list that later selection changes
									// do not affect.
									ArrayList<Source> list = new ArrayList<Source>(mSelectedSources);
									ArrayList<Integer> sourceDeviceIds = getSourceDeviceId();

									for (int i = 0; i < sourceChangeListeners.size(); i++) {
										sourceChangeListeners.get(i).onMovedSelectedSources(sourceDeviceIds, targetDeviceId, list);
									}

									bDragAndMoveMode = false;
									mDragItem[1].setImageBitmap(null);
									mDragItem[2].setImageBitmap(null);
									mDragLayout.setVisibility(INVISIBLE);
								    laneEditDecoration.disable();
									mRecyclerView.invalidate();
								} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
									// The shadow follows the finger and the lane under it is
									// highlighted as the drop target.
									mDragLayout.setTranslationX(e.getX() - mDragImageSize);
									mDragLayout.setTranslationY(e.getY() - mDragImageSize);


								    laneEditDecoration.setDroppedLane(laneDropped, false);
									mRecyclerView.invalidate();
								} else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
									bDragAndMoveMode = false;
									mDragItem[1].setImageBitmap(null);
									mDragItem[2].setImageBitmap(null);
									mDragLayout.setVisibility(INVISIBLE);
									laneEditDecoration.disable();
									mRecyclerView.invalidate();
								}
							} catch (NullPointerException npe) {
								npe.printStackTrace();
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
					}
				} else {
                    // Lane editing outside edit mode: the floating header follows the finger and
                    // the lane under it is highlighted as the swap target.
                    if (bLaneEditMode) {
                        if ((e.getAction() == MotionEvent.ACTION_UP) ||
                                (e.getAction() == MotionEvent.ACTION_CANCEL)) {
                            endLaneEditMode(e);
                            return;
                        }
                        else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            laneEditDecoration.setMovingPosition(new PointF(e.getX(), e.getY()));
                            View underView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                            if (underView != null && (underView instanceof RecyclerView)) {
                                RecyclerView laneDropped = (RecyclerView)underView;
                                if (laneDropped != null) {
                                    laneEditDecoration.setDroppedLane(laneDropped, true);
                                    mainHeaderDecoration.enableLaneEdit(laneDropped);
                                }
                                mRecyclerView.invalidate();
                            }
                            return;
                        }
                    }
                }
				// Once intercepted, events are also fed to the scale detector so a pinch that
				// starts later is still seen.
				if(mScaleDetector != null) {
                    mScaleDetector.onTouchEvent(e);
                }
			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			}

            // Ends lane editing; when released over a different lane that is not the lock lane,
            // the two devices swap places in the saved order and in the children map, and a local
            // broadcast asks for the device list to reload.
            private void endLaneEditMode(MotionEvent e) {
                Log.d("LaneEdit", "*** end Lane Edit Mode");
                bLaneEditMode = false;
                if (mMovingLane != null) {
                    laneEditDecoration.disable();
                    mainHeaderDecoration.disableLaneEdit();
                    mRecyclerView.invalidate();
                }
                // The target is the lane under the release point, read from its tag.
                View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && (child instanceof RecyclerView)) {
                    RecyclerView targetLane = (RecyclerView)child;
                    int deviceIdOfTargetLane = (int)targetLane.getTag();
                    if ((mMovingLane != null) && (targetLane != mMovingLane) &&
                            (deviceIdOfTargetLane != -9999)) {
                        // These indices come from the saved device-name order, not from adapter
                        // positions.
                        int movingIdx = getIndexOfLane(mMovingLane);
                        int targetIdx = getIndexOfLane(targetLane);

                        // update. sharedPreferences of MultiLaneView
                        ArrayList<String> deviceOrder = DeviceSorter.getMultiLaneViewDeviceListOrder(
                                "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE",
                                "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX");
                        // Swaps the two names in the saved order and writes the whole list back.
                        String tempName = deviceOrder.get(movingIdx);
                        deviceOrder.set(movingIdx, deviceOrder.get(targetIdx));
                        deviceOrder.set(targetIdx, tempName);

                        DeviceSorter.setMultiLaneViewDeviceListOrder(deviceOrder,
                                "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE",
                                "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX");

                        // Swaps the two lanes in the map; a lane that is not found leaves its
                        // index at 0.
                        int mi = 0, ti = 0;
                        for (int i = 0; i < children.size(); ++ i) {
                            if (children.get(i) == mMovingLane) mi = i;
                            if (children.get(i) == targetLane) ti = i;
                        }
                        RecyclerView tempLane = mMovingLane;
                        children.put(mi, targetLane);
                        children.put(ti, tempLane);

                        Intent intent = new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE_CLOUDS");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                        // The moving lane is cleared only after a swap; otherwise it stays until
                        // the next header long press replaces it.
                        mMovingLane = null;
                    }
                }
            }

            // Finds a lane's place in the saved device order by name: the local device uses the
            // "my device" string and other devices their alias, compared ignoring case; a lane
            // whose name is not found returns 0.
            int getIndexOfLane(RecyclerView lane) {
                int deviceId = (int)lane.getTag();
                String name = "";
                IDevice device = DataModel.getInstance().getDeviceById(deviceId);
                if (device != null) {
                    if (device.isLocalDevice()) {
                        ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
                        name = aspApplication.getResources().getString(R.string.settings_my_device_name);
                    } else {
                        name = device.getAliasName();
                    }
                }
                ArrayList<String> deviceOrder = DeviceSorter.getMultiLaneViewDeviceListOrder(
                        "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE",
                        "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX");

                int idx = 0;
                for (int i = 0; i < deviceOrder.size(); ++ i) {
                    if (name != null && name.equalsIgnoreCase(deviceOrder.get(i))) {
                        idx = i;
                        break;
                    }
                }
                return idx;
            }
		});
	}

	/**
	 * Recomputes the rubber-band selection over visible item views in visible lanes. Each item's
	 * hit rectangle is shifted by its lane's x into outer coordinates and tested against the drag
	 * rectangle; items inside are added to both sets, and items this drag added that are now
	 * outside are removed. The result is true on any change, including re-adding items already
	 * inside.
	 */
	private boolean calculateSelectedSources() {
		boolean bSelectionChanged = false;
		Rect rtDragging = selectDecoration.getDraggingRect();

		for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
			View aChild = mRecyclerView.getChildAt(i);
			if (!(aChild instanceof RecyclerView)) continue;

			RecyclerView lane = (RecyclerView) mRecyclerView.getChildAt(i);
			if (lane == null) continue;
			if (lane.getVisibility() != VISIBLE) continue;

			for (int j = 0; j < lane.getChildCount(); j++) {

				if((lane.getChildAt(j) instanceof BasicResultItemView) == false) continue;

				BasicResultItemView v = (BasicResultItemView) lane.getChildAt(j);
				if (v == null) continue;
				if (v.getVisibility() != VISIBLE) continue;
				if (v.getSource() == null) continue;
				if (v.getSource().type == 3) continue;

				// Item rectangles are lane-local horizontally, so the lane's x is added;
				// vertically both share the same origin.
				Rect rtImage = new Rect();
				v.getHitRect(rtImage);
				rtImage.offset((int) lane.getX(), 0);
				boolean bIntersect = rtDragging.intersects(rtImage.left, rtImage.top,
						rtImage.right, rtImage.bottom);
				if (bIntersect)  {
					mDragSources.add(v.getSource());
					mSelectedSources.add(v.getSource());
					v.select();
					bSelectionChanged = true;
				} else {
					if (mDragSources.contains(v.getSource())) {
						mDragSources.remove(v.getSource());
						mSelectedSources.remove(v.getSource());
						v.deselect();
						bSelectionChanged = true;
					}
				}
			}
		}

		if (bSelectionChanged) {
			Log.d("items", "selected item size: " + mSelectedSources.size());
		}

		// Callers notify listeners only when this is true.
		return bSelectionChanged;
	}

    private RecyclerItemClickListener recyclerItemClickListener;
    /**
     * Stores the mean x of all pointers when two or more are down: fingers at 200 and 600 give
     * 400. A single-finger event keeps the previous value.
     */
    void setCenterPositionOfFingers(MotionEvent e) {

		int pointerCnt = e.getPointerCount();

		if (pointerCnt > 1) {
			MotionEvent.PointerCoords posSum = new MotionEvent.PointerCoords();
			posSum.y = 0;
			posSum.x = 0;
			for(int i = 0; i < pointerCnt; i++)
			{
				MotionEvent.PointerCoords pos = new MotionEvent.PointerCoords();
				
				e.getPointerCoords(i, pos);
				posSum.x += pos.x;
				posSum.y += pos.y;
			}
			mCenterXOfZoom = posSum.x / pointerCnt;
		}

		
	}
	
    float mCenterXOfZoom;
    

	/**
	 * Reads the full display size and recomputes the lane width and the orientation-based column
	 * counts; mLanes must already be non-zero.
	 */
	private void initConstants(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		windowWidth = metrics.widthPixels;
		windowHeight = metrics.heightPixels;

		// For example 1080 / 2 = 540.
		mLaneWidth = windowWidth / mLanes;

		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ITEM_COUNT_NORMAL = 3;
			ITEM_COUNT_SINGLELANE = 4;
		}else{
			ITEM_COUNT_NORMAL = 4;
			ITEM_COUNT_SINGLELANE = 7;

		}
	}
	/**
	 * Applies a possibly fractional lane count: lane width = windowWidth / lanes (1080 / 1.5 =
	 * 720). It re-lays out the visible lanes, reports the width to listeners and, for
	 * right-anchored zooms, keeps the remembered right lane at the screen's right edge.
	 */
	public void setScale(float lanes, int baseX, int baseY){


		if(mainAdapter == null || mainAdapter.getAdapter() == null || mainAdapter.getAdapter().getSourceHelper() == null)
			return;

		// The cast truncates, so 1080 / 1.7 gives 635.
		mLaneWidth = (int) (windowWidth / lanes);

		Log.d("rtan_zoom", "lanes: " + lanes + " windowWidth: " + windowWidth + " mLaneWidth : "+mLaneWidth);


		Log.d("lane_test", "windowWidth : " + windowWidth + ", mLaneWidth : " + mLaneWidth);

		computeLaneLayout();

		for(int i = 0; i < sourceChangeListeners.size(); i++){
			sourceChangeListeners.get(i).onSizeChange(mLaneWidth);
		}
		if (!mIsLeftToRightZoom && mRightSideLane != null) {
			LinearLayoutManager layoutManager = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
			int pos = mRecyclerView.getChildAdapterPosition(mRightSideLane);
			// The right lane's left edge goes to windowWidth - laneWidth, for example 1080 - 720 =
			// 360, so its right edge stays at the screen edge.
			int offset = windowWidth - mLaneWidth;
			layoutManager.scrollToPositionWithOffset(pos, offset);
		}

		if(mainHeaderDecoration != null) {
			// Only exactly 1.0 counts as single-lane; fractional values during a pinch do not.
			if (lanes == 1){
				mainHeaderDecoration.setSingleLane(true);
			}
			else{
				mainHeaderDecoration.setSingleLane(false);
			}

			mainHeaderDecoration.setChanged(true);
			mainHeaderDecoration.setLanewidth(mLaneWidth);

        }
	}
    
    

	private boolean mIsLeftToRightZoom = true;
	private RecyclerView mRightSideLane;
	private VerticalRecyclerViewScroller mMultiLaneScroller;
	private Handler mScrollHideHandler;
	private Runnable mScrollHideRunnable;
	boolean bDuringScale = false;
	private RecyclerView mScrollingLane;


	/**
	 * Applies the current lane width and the shared cell height to one lane, and changes its span
	 * count only when it differs from the helper's column size.
	 */
	private void computeLaneLayoutPerItem(RecyclerView child) {
        ViewGroup.LayoutParams params = fillCurrentLayoutParams(child.getLayoutParams());
        child.setLayoutParams(params);

		GridLayoutManager layoutManager = ((GridLayoutManager) child.getLayoutManager());
		int count = layoutManager.getSpanCount();
		int newcnt = mainAdapter.getAdapter().getSourceHelper().getColumnSize();
		Log.i("MLV", "cmptLayout count="+count+", ncnt="+newcnt);
		if(count != newcnt){
			layoutManager.setSpanCount(newcnt);
		}
	}

	/**
	 * Only lanes currently laid out are updated; lanes bound later get the same values in
	 * onBindViewHolder.
	 */
	private void computeLaneLayout(){
		int nSize = mRecyclerView.getLayoutManager().getChildCount();

		for(int i = 0; i < nSize; i++)
        {
        	View childView = mRecyclerView.getLayoutManager().getChildAt(i);
			if(childView instanceof RecyclerView) {
				computeLaneLayoutPerItem((RecyclerView)childView);
			}



        }
	}
    int padding;
    /**
     * Changes and returns the given params. SquareLayout.height is static, so one cell height is
     * shared by every lane: (360 - 2 × 8) / 3 = 114 with integer division.
     */
    public ViewGroup.LayoutParams fillCurrentLayoutParams(ViewGroup.LayoutParams params){
		params.width = mLaneWidth;
		SquareLayout.height = (mLaneWidth - padding*2) / mainAdapter.getAdapter().getSourceHelper().getColumnSize();

        return params;
    }

	/**
	 * The outer list scrolls horizontally, one lane per item.
	 */
	private void setLinearLayoutManager(Context context) {
		layoutManager = new LinearLayoutManager(context);

		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setVerticalScrollBarEnabled(true);
	}

	/**
	 * Loading is asynchronous; only on completion is the adapter observed and installed and the
	 * lane count checked. The first load after attach re-applies the saved leftmost lane, and
	 * later loads perform any scroll-to-device request stored while the adapter was empty.
	 */
	public void setAdapter(final MultiLaneAdapter multiLaneAdapter) {

		multiLaneAdapter.load(new MultiLaneAdapter.LoadListener() {
			@Override
			public void onLoad() {

				// The lane count must be read before checkLaneSize, which compares it with mLanes.
				mDeviceSize = multiLaneAdapter.getSourceHelper().getLaneSize();

				multiLaneAdapter.addObserver(MultiLaneView.this);
				mainAdapter.setAdapter(multiLaneAdapter);
				checkLaneSize();
				// Restores the saved leftmost lane once after attach, outside the merged view.
				if (!mainAdapter.getAdapter().getIsAllLane() && bFirst && mLeftMostDevice != -1){
					Log.d("lane_test", "savedItemsPerList in onLoad setAdapter : " + mainAdapter.getAdapter().getSourceHelper().getColumnSize());
					multiLaneAdapter.getSourceHelper().setColumnSize(mainAdapter.getAdapter().getSourceHelper().getColumnSize());
					setScale(mLanes, 0, 0);
					alignHorizontalScroll(mLeftMostDevice);
					bFirst = false;

					mainAdapter.notifyDataSetChanged();
				}
				else{

					mainAdapter.notifyDataSetChanged();
					checkLaneSize();
					// Performs a scroll-to-device request that arrived before any lanes existed.
					if (mAutoScrollByDeviceId != -1) {
						scrollToPositionByDeviceId(mAutoScrollByDeviceId);
						mAutoScrollByDeviceId = -1;
					}
				}
			}
		});
	}

	/**
	 * Static and shared by all instances: a pending scroll-to-device id (-1 for none), and whether
	 * the next positioning update should scroll to the base time.
	 */
	private static int mAutoScrollByDeviceId = -1;
	private static boolean isFirstUpdated = true;
	/**
	 * Set by the lane scroll listener from its averaged speed and cleared when scrolling goes
	 * idle; checkLargeIcon skips its work while mInFastScroll is set.
	 */
	public static boolean mInFastScroll = false;
	public static boolean mInVeryFastScroll = false;

	/**
	 * Called when the MultiLaneAdapter notifies its observers. A non-null data is cast to a
	 * Boolean meaning "adjust position"; any other type would throw ClassCastException.
	 */
	@Override
    public void update(Observable observable, Object data) {

		// Lanes are re-checked only when the device count changed.
		int prevDeviceSize = mDeviceSize;

		mDeviceSize = mainAdapter.getAdapter().getSourceHelper().getLaneSize();

		if (prevDeviceSize != mDeviceSize) {
			checkLaneSize();
		}

		mainAdapter.notifyDataSetChanged();
		Log.d("rtan_head","update~~!!!");
		mainHeaderDecoration.setChanged(true);

		if (data != null) {
			boolean adjustPosition = (boolean) data;

			// The first positioning update scrolls every lane 100 ms later so the item at the base
			// time sits just below the header, binds the month popup to the nearest time and
			// snaps; a base time of 0 is looked up as Long.MAX_VALUE.
			if (isFirstUpdated && adjustPosition) {
				isFirstUpdated = false;
				mRecyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {

						if(mainAdapter.getAdapter().getSourceHelper().isSupportingTimeAlignment()) {

							long basetime = mainAdapter.getAdapter().getCurrentBaseTime();

							if (basetime == 0) basetime = Long.MAX_VALUE;
							int position = mainAdapter.getAdapter().getSourceHelper().getPositionOf(basetime);




							long time = mainAdapter.getAdapter().getSourceHelper().getNearestTimeOf(basetime);

							mMonthChangeNotificationView.bind(time);

							// Position 0 is not scrolled to; only later positions are.
							if (position > 0) {
								for (int i = 0; i < children.size(); i++) {
									if(children.get(i) != null && children.get(i).getParent() != null){
										GridLayoutManager gridLayoutManager = (GridLayoutManager) children.get(i).getLayoutManager();
										gridLayoutManager.scrollToPositionWithOffset(position, MainHeaderDecoration.getHeaderHeight());
									}
								}
							}

							alignHorizontalScroll();
						}
					}
				}, 100);
			} else if (mainAdapter.getAdapter().isNeedRefresh()) {
				// A refresh scrolls every attached lane to the top, re-applies the current lane
				// and lane count, and resynchronises vertical scrolling 100 ms later.
				mRecyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < children.size(); i++) {
						        if(children.get(i) != null && children.get(i).getParent() != null) {
								GridLayoutManager gridLayoutManager = (GridLayoutManager) children.get(i).getLayoutManager();
								gridLayoutManager.scrollToPosition(0);
								}
						}

						mainAdapter.getAdapter().onForceLaneChanged(mainAdapter.getAdapter().getCurrentIndex(),
								mainAdapter.getAdapter().currentLaneCount,baseTime);
						moveScroll(mainAdapter.getAdapter().getCurrentIndex());
						mMultiLaneScroller.resetVerticalSync();
					}
				}, 100);
			}
		}


		// Lanes faded out by an alignment fade back in 50 ms after each update.
		mRecyclerView.postDelayed(new Runnable() {
			@Override
			public void run() {

				fadeInLanes();
			}
		}, 50);


        // The first time the last lane is the lock lane, the view switches to that lane alone: a
        // preference flag is written with a synchronous commit so this happens once, then after
        // 500 ms it goes to single-lane view and 200 ms later scrolls to the lock lane and
        // repositions.
        if (mDeviceSize > 1) {
			MultiLaneAdapter.LaneAdapter adapter = mainAdapter.getAdapter().getLaneAdapterOf(mDeviceSize - 1);
            if (adapter != null) {
                if (adapter.deviceId == -9999) {
					SharedPreferences pref = getContext().getSharedPreferences("SafeLockPrefs", Context.MODE_PRIVATE);
					boolean first = pref.getBoolean("lockInitKey", false);
					if (!first) {
						pref.edit().putBoolean("lockInitKey", true).commit();
						mRecyclerView.postDelayed(new Runnable() {
							@Override
							public void run() {
								savedItemsPerList = ITEM_COUNT_NORMAL;
								setLaneSize(1);
								setScale(mLanes, 0, 0);

								postDelayed(new Runnable() {
									@Override
									public void run() {
										scrollToLane(-9999);
										update(null, true);
									}
								}, 200);

							}
						}, 500);

					}
                }
            }
        }
    }

	/**
	 * Shows the lane holding the given image and scrolls to it: after 500 ms it finds the source,
	 * switches to single-lane view, 300 ms later scrolls to its lane (the lock lane for locked
	 * sources) and repositions, and 1000 ms later scrolls every lane to the source's position.
	 * mAutoScrolling blocks overlapping requests and is cleared on every exit path.
	 */
	public void scrollToPositionByImageid(final int imageid){
		// An id of 0 and requests made while one is running are ignored.
		if(mAutoScrolling == true || imageid == 0) return;
		mAutoScrolling = true;
		postDelayed(new Runnable() {
			@Override
			public void run() {

				if (mainAdapter == null || mainAdapter.getAdapter() == null) {
					mAutoScrolling = false;
					return;
				}

				final ISourceHelper sourceHelper = mainAdapter.getAdapter().getSourceHelper();

				if(sourceHelper == null) {
					mAutoScrolling = false;
					return;
				}
				final Source source;
				// Top-aligned helpers look the source up themselves; other helpers use the static
				// source map of ISourceGetter.
				if (sourceHelper instanceof TopAlignSourceHelper) {
					source = ((TopAlignSourceHelper)sourceHelper).getSourceOf(imageid);
				}
				else {
							sourceHelper.getOurGetter();
							source = ISourceGetter.sourceHashMap.get(imageid);

				}

						Log.d("MultiLaneView", "::scrollToPositionByImageId() - imageId: " + imageid);
						if (source != null) {

							Log.d("MultiLaneView", "set ITEM_COUNT_NORMAL in scrollToPositionByImageid");
							savedItemsPerList = ITEM_COUNT_NORMAL;
							setLaneSize(1);
							setScale(mLanes, 0, 0);

							// Locked sources live in the lock lane, whose tag is -9999.
							int deviceId = source.isLocked ? -9999 : source.deviceId;
							final int did = deviceId;
							postDelayed(new Runnable() {
								@Override
								public void run() {
									scrollToLane(did);
									update(null, true);
								}
							}, 300);

							final Source source1 = source;
							postDelayed(new Runnable() {
								@Override
								public void run() {
									int position = sourceHelper.getRealPosition(source1);
									Log.d("MultiLaneView", "::scrollToPositionByImageId() - real position: " + position);
									// Position 0 leaves the lanes where they are.
									if (position > 0) {
										for (int i = 0; i < children.size(); i++) {
											if(children.get(i) != null) {
											GridLayoutManager gridLayoutManager = (GridLayoutManager) children.get(i).getLayoutManager();

											gridLayoutManager.scrollToPositionWithOffset(position, MainHeaderDecoration.getHeaderHeight());
											}
										}
									}
									mAutoScrolling = false;
								}
							}, 1000);
						}
						else {
							mAutoScrolling = false;
						}
					}

		}, 500);
	}
	private boolean mAutoScrolling = false;
    /**
     * With lanes loaded, switches to single-lane view after 500 ms and scrolls to the device 200
     * ms later; otherwise the id is kept in the static pending field and handled by the next
     * adapter load.
     */
    public void scrollToPositionByDeviceId(final int deviceId) {
		if (mainAdapter.getAdapter() != null && mainAdapter.getAdapter().getCount() > 0) {

			mRecyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d("lane_test", "set ITEM_COUNT_NORMAL in scrollToPositionByDeviceId ");
					savedItemsPerList = ITEM_COUNT_NORMAL;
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
	 * Restores the saved lane count (default 3, negative values give 3) and the leftmost lane
	 * (default 0, negative values give 0); cloud sign mode always starts with two lanes.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.d("mkane", "MultiLaneView::onAttachedToWindow called");
		bFirst = true;

		SharedPreferences pref = getContext().getSharedPreferences("slpf_pref_20",Context.MODE_PRIVATE);

		// The same preference file and keys are written in onDetachedFromWindow.
		int visibleLaneCount = pref.getInt(VISIBLE_LANE_COUNT, 3);

		if(visibleLaneCount < 0){
			setLaneSize(3);
			savedItemsPerList = ITEM_COUNT_NORMAL;
		}
		else {
			setLaneSize(visibleLaneCount);
			// A single lane always starts with normal columns.
			if(mLanes == 1) {
				savedItemsPerList = ITEM_COUNT_NORMAL;
			}
		}

		if(mSpecialMode)
		{
			setLaneSize(2);
			savedItemsPerList = ITEM_COUNT_NORMAL;
		}

		int leftMostDevice = pref.getInt(LEFTMOST_DEVICE_INDEX, 0);
		mLeftMostDevice = leftMostDevice;
		if(mLeftMostDevice < 0) {
			Log.d("mkane", "MultiLaneView::onAttachedToWindow leftMostDevice : " + leftMostDevice);
			mLeftMostDevice = 0;
		}

		// Sets column counts and scale for the restored lane count before any alignment.
		checkLaneSize();
		// Lanes that loaded before the view was attached get the saved leftmost lane now, as the
		// first load after attach would give it.
		if (mainAdapter.getAdapter() != null) {
			// The explicit-index path jumps to the saved lane after the delayed re-layout.
			alignHorizontalScroll(mLeftMostDevice);
			bFirst = false;
		}

		Log.d("mkane","MultiLaneView::onAttachedToWindow" + " visibleLaneCount/leftmostDevice: " + visibleLaneCount + "/" + leftMostDevice);
	}

	/**
	 * Saves the lane count and the first visible adapter position with a synchronous commit, so
	 * onAttachedToWindow can restore them.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.d("mkane","MultiLaneView::onDetachedFromWindow called");
		SharedPreferences pref = getContext().getSharedPreferences("slpf_pref_20",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
		int leftMostDevice = linearLayoutManager.findFirstVisibleItemPosition();
		// Cloud sign mode with two lanes is saved as a single lane.
		if(mLanes == 2 && mSpecialMode) {
			Log.d("mkane", "MultiLaneView::onDetachedFromWindow there is no web storages");
			editor.putInt(VISIBLE_LANE_COUNT, 1);
		}else {
						Log.d("mkane", "MultiLaneView::onDetachedFromWindow" + " visibleLaneCount/leftMostDevice: " + mLanes + "/" + leftMostDevice);
			editor.putInt(VISIBLE_LANE_COUNT, mLanes);
		}
		editor.putInt(LEFTMOST_DEVICE_INDEX, leftMostDevice);
		editor.commit();
	}

	/**
	 * Outer adapter: one item per lane from the wrapped MultiLaneAdapter, plus the sign or
	 * placeholder view at position 0 in cloud sign mode.
	 */
	private class MainAdapter extends RecyclerView.Adapter{
		MultiLaneAdapter mAdapter;
		public void setAdapter(MultiLaneAdapter adapter){
			mAdapter = adapter;
		}

		public MultiLaneAdapter getAdapter(){
			return mAdapter;
		}



		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder viewHolder = null;


			if(viewType == VIEWTYPE_RECYCLER)
				viewHolder = MainAdapter.this.createDefaultViewHolder();
			else if(viewType == VIEWTYPE_CLOUDSIGN)
				viewHolder = MainAdapter.this.createCloudSignViewHolder();
			else if(viewType == VIEWTYPE_HIDE){
				viewHolder = MainAdapter.this.createEmptyViewHolder();
			}
			// A view type other than the three constants gives a null holder.
			return viewHolder;

		}




		@Override
		public int getItemViewType(int position) {
			// Position 0 in cloud sign mode is an empty placeholder in single-lane view and the
			// sign view otherwise.
			if(position == 0 && mSpecialMode == true)
			{

				return mLanes == 1 ? VIEWTYPE_HIDE : VIEWTYPE_CLOUDSIGN;

			}
			else{

				return VIEWTYPE_RECYCLER;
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
		 * Binds a lane: sets its width, tags it with its device id, installs the lane adapter only
		 * when it changed (otherwise rebinds it), records it in the children map, applies column
		 * count and span lookup, and picks the lock or normal background.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,  int position) {
			if(holder instanceof  LaneViewHolder) {
				final LaneViewHolder laneViewHolder = (LaneViewHolder) holder;



				final RecyclerView recyclerView = laneViewHolder.recyclerView;
				final ViewGroup.LayoutParams params = fillCurrentLayoutParams(recyclerView.getLayoutParams());
				laneViewHolder.recyclerView.setLayoutParams(params);
				// The tag is the device id that lane editing, isLockLane and getIndexOfLane read
				// back.
				recyclerView.setTag(mainAdapter.getAdapter().getSourceHelper().getDeviceId(position));
				MultiLaneAdapter.LaneAdapter adapter = mAdapter.getLaneAdapterOf(position);

				if (adapter != null) {
					if (recyclerView.getAdapter() != adapter) {

						recyclerView.setAdapter(adapter);
						adapter.setRecyclerView(recyclerView);
					} else {

						adapter.notifyDataSetChanged();
					}
				}

				// The map is written only when this position holds a different lane.
				boolean bFlag = true;
				if (children.size() > 0) {
					RecyclerView tmp = children.get(position);
					if (tmp == recyclerView) {
						bFlag = false;
					}
				}
				if (bFlag) {
					children.put(position, recyclerView);
				}


				computeLaneLayoutPerItem(recyclerView);
				((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(mainAdapter.getAdapter().getSourceHelper().getSpanSizeLookup(position));

                // isLockLane reads the tag set above, so the tag has to be set first.
                if(isLockLane(recyclerView))
					recyclerView.setBackgroundResource(R.color.multilane_lock_background);
				else
					recyclerView.setBackgroundResource(R.color.multilane_basic_background);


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
		/**
		 * Creates a lane grid. All lanes share the click listener and the MainAdapter's scroll and
		 * touch listeners, and the span count comes from the helper's current column size, so an
		 * adapter must already be set.
		 */
		public RecyclerView.ViewHolder createDefaultViewHolder() {
			RecyclerView recyclerView = new SpeedLimitRecyclerView(getContext());
                recyclerView.setBackgroundResource(R.color.multilane_basic_background);


            recyclerView.setPadding(padding, 0, padding, 0);

            recyclerView.addOnItemTouchListener(recyclerItemClickListener);

			// Starts at the current lane width; onBindViewHolder sets it again on every bind.
			recyclerView.setLayoutParams(new ViewGroup.LayoutParams(mLaneWidth, ViewGroup.LayoutParams.MATCH_PARENT));

						MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(getContext(),
							mainAdapter.getAdapter().getSourceHelper().getColumnSize());

			 recyclerView.setHasFixedSize(true);
			 recyclerView.setItemViewCacheSize(20);
			recyclerView.addOnScrollListener(mOnScrollListener);
			recyclerView.setOnTouchListener(mOnTouchListener);
			recyclerView.setLayoutManager(gridLayoutManager);

			LaneViewHolder viewHolder = new LaneViewHolder(recyclerView);
			return viewHolder;
		}

		/**
		 * The sign view is tagged -1 so code that reads tags as ints works and never takes it for
		 * the lock lane; it is also registered to receive source events.
		 */
		public RecyclerView.ViewHolder createCloudSignViewHolder() {

			CloudSignLayout cloudLayout = CloudSignLayout_.build(context);
			cloudLayout.setTag(-1);
			addSourceChangeListener(cloudLayout);

			return new SigningViewHolder(cloudLayout);
		}

        /**
         * Inflated without attaching; the outer list attaches it.
         */
        public RecyclerView.ViewHolder createEmptyViewHolder()
        {
			View view = LayoutInflater.from(context).inflate(R.layout.empty_item, mRecyclerView, false);

            return new EmptyViewHolder(view);
        }


		/**
		 * One listener shared by every lane, so mSpeed is a single running value across all lanes.
		 */
		public RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
			private long mSpeed = 0;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// On idle the fast-scroll flags are cleared and the scroll handle's hide timer
				// restarts.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					mInFastScroll = false;
					mInVeryFastScroll = false;

					checkFastScrollVisibilityCondition();
				}

				// Large icons are refreshed only with fewer than three lanes and outside fast
				// scrolling.
				if(mLanes != 3){
					if (!mInFastScroll) {
						checkLargeIcon();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

				if (isVerticalScrollSyncMode()) {
					long nT = dy;
					if (nT < 0) {
						nT = -nT;
					}
					// Halving moving average of |dy|: from 100 with dy 20 it becomes 50 + 10 = 60,
					// which is above 50 and so counts as fast; above 120 counts as very fast.
					mSpeed = (mSpeed >> 1) + (nT >> 1);
					if (mSpeed > 50) {
						mInFastScroll = true;
					}

					if (mSpeed > 120) {
						mInVeryFastScroll = true;
					}

					// The scrolled lane's position is recorded, and every other lane stops its own
					// scroll and is moved to match.
					if (dy != 0) {
						mMultiLaneScroller.updateVerticalSyncValues(recyclerView);

						if (mLanes > 1) {

							for (Integer key : children.keySet()) {
								RecyclerView child = children.get(key);
								if (child != null && child != recyclerView) {
									child.stopScroll();
									mMultiLaneScroller.syncVerticalScroll(child);
								}
							}

						}

						// The rectangle's start point moves opposite to the content, so it stays
						// on the same item: scrolling 30 pixels down moves it 30 pixels up.
						if (bDragAndSelectionMode) {
							selectDecoration.setStartPoint(selectDecoration.getStartPoint().x, selectDecoration.getStartPoint().y - dy);
							boolean bSelectionChanged = calculateSelectedSources();
							if (bSelectionChanged) {
								for (int k = 0; k < sourceChangeListeners.size(); k++) {
									sourceChangeListeners.get(k).onChangedSelection(new ArrayList<Source>
											(mSelectedSources));
								}
							}
						}
						// Timeline mode samples evenly spaced points along the header line: 3
						// lanes × 3 columns = 9 points spaced 1080 / 9 = 120 apart, starting at
						// 60. The first item or header with a time becomes the base time.
						if (mIsTimelineViewMode) {
							int count = mLanes * mainAdapter.getAdapter().getSourceHelper().getColumnSize();
							int distance = windowWidth / count;
							int start = distance/2;
							for (int i = 0; i < count; i++) {
								View view = recyclerView.findChildViewUnder(distance * i + start, mainHeaderDecoration.getHeaderHeight());
								if (view != null) {
									long tmpTime = Long.MAX_VALUE;
									if (view instanceof ParentResultItemView) {
										ParentResultItemView item = (ParentResultItemView) view;
										Source source = item.getSource();
										if (source != null && source.time != -1) {
											tmpTime = source.time;
										}
									} else {
										if (view.getTag() instanceof ISourceHelper.HeaderInfo) {
											ISourceHelper.HeaderInfo info = (ISourceHelper.HeaderInfo)view.getTag();
											if (info != null) {
												tmpTime = info.time;
											}
										}
									}
									// Long.MAX_VALUE marks "no time found" for this sample point.
									if (tmpTime != Long.MAX_VALUE) {
										setBaseTime(tmpTime);
										break;
									}
								}
							}
						}

						// Shows the fast-scroll handle and moves it to the new position.
						mMultiLaneScroller.setVisible();
						mMultiLaneScroller.moveScroll();
					}

				}
			}

		};

		/**
		 * Lets one lane scroll at a time: the first lane touched claims scrolling, while it holds
		 * it other lanes' down, move and scroll events are consumed, and its own up or cancel
		 * releases it.
		 */
		public View.OnTouchListener mOnTouchListener = new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				switch(motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN :
						// The claim is taken only when free; a down on another lane while it is
						// held is swallowed.
						if(mScrollingLane == null && view instanceof RecyclerView)
						{
							mScrollingLane = (RecyclerView) view;
						}
						else if(mScrollingLane != view)
						{
							return true;
						}

						break;

					case MotionEvent.ACTION_UP :
					case MotionEvent.ACTION_CANCEL:
						// Up or cancel from the lane that holds the claim releases it; from any
						// other lane the event is consumed.
						if(mScrollingLane == view)
						{
							mScrollingLane = null;
						}
						else
						{
							return true;
						}
						break;

					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_SCROLL:

						if(mScrollingLane != view)
						{
							return true;
						}
						break;
				}

				return false;
			}
		};
	}


	/**
	 * Tap callback used by the shared lane click listener.
	 */
	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	/**
	 * Long-press callback; x is in outer-list coordinates and y in lane coordinates.
	 */
	public interface OnItemLongClickListener {
		public void onItemLongClick(View view, float x, float y);
	}

	/**
	 * Per-lane intercept that turns taps into item clicks and long presses into onItemLongClick.
	 * On every event it records the child under the finger and the position, which the long-press
	 * callback then uses.
	 */
	public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener{

		private OnItemClickListener mListener;
        private RecyclerView recyclerView;
        private View selectedChildView = null;
        private float mDragStartX;
        private float mDragStartY;
        GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener,
											final OnItemLongClickListener onItemLongClickListener) {
			mListener = listener;


			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				// Returning true on tap-up makes the intercept below report the tap as a click.
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {

                    // some controls (time header, storage icon) are not detected on long press,
                    // so the view and points saved in onInterceptTouchEvent are used.
                    onItemLongClickListener.onItemLongClick(selectedChildView, mDragStartX, mDragStartY);
                    super.onLongPress(e);
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
			// Lanes also feed the pinch centre, because their events reach this listener first.
			setCenterPositionOfFingers(e);
            selectedChildView = view.findChildViewUnder(e.getX(), e.getY());
            // Adding the lane's x converts to outer-list coordinates; y needs no change because
            // lanes start at the top of the outer list.
            mDragStartX = e.getX() + view.getX();
            mDragStartY = e.getY();
            recyclerView = view;
			// Only a completed tap on a child is consumed; other events continue to the lane.
			if (selectedChildView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
					mListener.onItemClick(selectedChildView, view.getChildAdapterPosition(selectedChildView));
				return true;
			}

			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean b) {

		}
	}

	/**
	 * Refreshes large icons 200 ms after the first request, dropping the requests that arrive
	 * meanwhile. It acts only outside fast scrolling and with fewer than three lanes, and the busy
	 * flag is cleared even when an exception is caught.
	 */
	public void checkLargeIcon() {
		if (!mIsLargeIconCheckBusy) {
			mIsLargeIconCheckBusy = true;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (!mInFastScroll && mLanes < 3) {
							for (int i = 0; i < children.size(); i++) {
								RecyclerView child = children.get(i);
								if (child != null && child.getVisibility() == VISIBLE) {
									View childView;
									ParentResultItemView item;
									int nCount = child.getLayoutManager().getChildCount();
									Log.i("MLV", "let's check large icon for " + nCount + " clouds");
									for (int x = 0; x < nCount; x++) {
										childView = child.getLayoutManager().getChildAt(x);
										if (childView instanceof ParentResultItemView) {
											item = (ParentResultItemView) childView;
											if (item.isSmallIconView) {
												item.refreshLargeIcon();
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					mIsLargeIconCheckBusy = false;
				}
			}, 200);
		}
	}
	/**
	 * Volatile so the posted runnable's clearing of the flag is seen by later calls.
	 */
	volatile boolean mIsLargeIconCheckBusy = false;
	
	
	/**
	 * Shared between the background auto-scroll loop and the UI thread that clears it in
	 * stopScroll.
	 */
	boolean scroll = false;

    /**
     * Null until the first fling; null matches neither Left nor Right, so the snap falls through
     * to the other cases.
     */
    Direction flingDirection;

	public void setLaneView(MultiLaneView mView) {
		mAllLaneView = mView;
	}

	/**
	 * Runs on an AndroidAnnotations background thread with id "scroll". The flag keeps a second
	 * loop from starting; the loop posts one UI-thread scroll step every 100 ms until stopScroll
	 * or the end of the rubber band.
	 */
	@Background(id = "scroll")
	public void startScrollTo(Direction direction) {
		if (scroll || !bDragAndSelectionMode) {
			return;
		}
		scroll = true;
		try {
			while (scroll && bDragAndSelectionMode) {
				updateScroll(direction);
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void stopScroll() {
		scroll = false;
	}

	/**
	 * Runs on the UI thread. Only the first child of the outer list is scrolled; the other lanes
	 * follow through the shared lane scroll listener.
	 */
	@UiThread
	public void updateScroll(Direction direction) {
		View aChild = mRecyclerView.getChildAt(0);

		if (!(aChild instanceof RecyclerView))
			return;

		RecyclerView recyclerView = (RecyclerView)aChild;

		// Down scrolls 700 plus the lane's scrollY and Up 70 minus it; Left and Right do nothing.
		if (children.size() > 0) {
			switch (direction) {
				case Down:
					recyclerView.smoothScrollBy(0, recyclerView.getScrollY() + 700);
					break;
				case Up:
					recyclerView.smoothScrollBy(0, recyclerView.getScrollY() - 70);
					break;
				case Left:
					break;
				case Right:
					break;
			}
		}
	}
	
	private ScaleGestureDetector mScaleDetector;
	

    /**
     * Changing the mode re-snaps, since position 0 and lane numbering change with it.
     */
    public void setCloudSignSpecialMode(boolean bFlag) {
        if (mSpecialMode != bFlag) {
            mSpecialMode = bFlag;

            alignHorizontalScroll();
        }
    }


	/**
	 * Must be called before any drag-and-move; the layout has to contain the three shadow image
	 * ids.
	 */
	public void setDragImageView(FrameLayout view){

		mDragLayout = view;
		mDragItem[0] = (ImageView)view.findViewById(R.id.shadowing_item1);
		mDragItem[1] = (ImageView)view.findViewById(R.id.shadowing_item2);
		mDragItem[2] = (ImageView)view.findViewById(R.id.shadowing_item3);
	}

	public void setFakeZoomView(FrameLayout view){
		mFakeZoomLayout = view;
	}

	/**
	 * The fake zoom layout must be set through setFakeZoomView before a merged-view pinch, which
	 * uses this and the methods below.
	 */
	public void setFakeZoomBitmap(Bitmap image) {
		ImageView fakeview = (ImageView)mFakeZoomLayout.findViewById(R.id.fake_zoom_image);
		fakeview.setImageBitmap(image);
	}

	public void setFakeZoomAlpha(float alpha) {
		ImageView fakeview = (ImageView)mFakeZoomLayout.findViewById(R.id.fake_zoom_image);
		// Clamps to 0..1, so repeated steps of 0.03 can take it to 1.06 or below 0 without error.
		if (alpha < 0.0f) alpha = 0.0f;
		else if (alpha > 1.0f) alpha = 1.0f;

		Log.d("rtan_zoom", "zoom alpha : " + alpha);
		fakeview.setAlpha(alpha);
	}

	public void setFakeZoomVisible(boolean isvisible) {
		if (isvisible) {
			mFakeZoomLayout.setVisibility(VISIBLE);
		} else {
			mFakeZoomLayout.setVisibility(GONE);
		}
	}

	/**
	 * Outside duplication mode, a lane is the lock lane when its tag is -9999; the tag must be an
	 * Integer.
	 */
	private boolean isLockLane(RecyclerView lane) {
		if (mIsDuplicationMode){
			return false;
		}else {
			return (int) lane.getTag() == -9999;
		}
	}

	/**
	 * Duplication mode never treats anything as locked.
	 */
	private boolean isLockLaneItem(BasicResultItemView item) {
		if (mIsDuplicationMode){
			return false;
		}
		else {
			return item.isLocked();
		}
	}
	
	public boolean isEditMode() {
		return bEditMode;
	}

	/**
	 * Enters edit mode and, with several lanes (and in cloud sign mode only with at least three
	 * devices), shows tutorial 3 unless the user skipped it.
	 */
	public void enterEditMode() {
		bEditMode = true;
		if(mLanes > 1 && ( !mSpecialMode || mDeviceSize >=3)) {
			SharedPreferences pref = context.getSharedPreferences("introduction_pref", Context.MODE_PRIVATE);
			if (pref != null) {
				boolean isSkip = pref.getBoolean("skip_tutorial_drag_and_drop", false);
				boolean isShown = pref.getBoolean("have_transferred_action_before", false);
				 if(!isSkip && getContext() instanceof ContentsActivity){
					ContentsActivity parent = (ContentsActivity)getContext();
					parent.showTutorial(3);
				}
			}

		}
	}
    
	/**
	 * Leaves edit mode: clears each source's isSelected flag, rebinds every lane, deselects
	 * visible items, then clears the selection, both drag modes and the rubber band.
	 */
	public void exitEditMode() {

		for (Source s : mSelectedSources) {
			s.isSelected = false;
		}


		if(mainAdapter.getAdapter() != null) {
			mainAdapter.getAdapter().updateLayout();
		}

		// Every lane is rebound and its visible result items deselected; a null lane in the map
		// would throw here.
		Iterator<Map.Entry<Integer, RecyclerView>> iterator = children.entrySet().iterator();
		while(iterator.hasNext()){
			RecyclerView child = iterator.next().getValue();
			child.getAdapter().notifyDataSetChanged();
			for (int i = 0; i < child.getChildCount(); i++) {
				View c = child.getChildAt(i);
				if (c instanceof ParentResultItemView) {
					((BasicResultItemView) c).deselect();
					c.invalidate();
				}
			}
		}




		mSelectedSources.clear();
		bEditMode = false;
		bDragAndSelectionMode = false;
		bDragAndMoveMode = false;
		selectDecoration.setEnabled(false);
		mRecyclerView.invalidate();

	}

	/**
	 * Enters the merged view: two lanes become 6 columns and three become 9, one lane keeps its
	 * current count, and the view becomes a single lane.
	 */
	public void setupForAllLane(){
		if(mLanes != 1){
			if (mLanes == 2){
				savedItemsPerList = ITEM_COUNT_SINGLELANE_SIX;
			} else if(mLanes == 3){
				savedItemsPerList = ITEM_COUNT_SINGLELANE_NINE;
			}
		}

		setLaneSize(1);
		Log.d("lane_test", "savedItemsPerList in setupForAllLane : " + savedItemsPerList);
		mainAdapter.getAdapter().setAllLeneColumnSize(savedItemsPerList);
	}

	/**
	 * Inverse of setupForAllLane: NORMAL or SINGLELANE columns give 1 lane, 6 give 2 and 9 give 3;
	 * any other count leaves mLanes as it is. It sets mLanes directly, so no BitmapIssuer update
	 * or log happens.
	 */
	public void setupForEachLane(){
		if(savedItemsPerList == ITEM_COUNT_NORMAL || savedItemsPerList == ITEM_COUNT_SINGLELANE){
			mLanes = 1;
		}else if(savedItemsPerList == ITEM_COUNT_SINGLELANE_SIX){
			mLanes = 2;
		} else if(savedItemsPerList == ITEM_COUNT_SINGLELANE_NINE){
			mLanes = 3;
		}

	}

	/**
	 * Re-lays out the visible lanes after leaving the merged view.
	 */
	public void setupFinishAllLane(){
		computeLaneLayout();
	}

	/**
	 * Keeps lane count and columns consistent with the device count, then reapplies the scale and
	 * tells the adapter the leftmost lane, lane count and base time.
	 */
	public void checkLaneSize() {
		Log.d("bugfix", "mDeviceSize : " + mDeviceSize +", mLanes : " +  mLanes + ", isSpecialMode : " + mSpecialMode + ", savedItemsPerList : " + savedItemsPerList);
		
		// 0 means the device count has not been read yet.
		if (mDeviceSize == 0) { // not updated
			return;
		}

		boolean isAll = false;
		if(mainAdapter == null || mainAdapter.mAdapter == null)
		{
			isAll = false;
		}
		else {
			isAll = mainAdapter.mAdapter.getIsAllLane();
		}

		// Outside the merged view every branch resets columns to NORMAL; only the fewer-devices
		// branch also changes the lane count.
		if (!isAll) {
			if (mLanes == 1) {	// reset item count at single lane
					savedItemsPerList = ITEM_COUNT_NORMAL;
			} else if (mSpecialMode) {	// cloud sign mode
				savedItemsPerList = ITEM_COUNT_NORMAL;

			} else if (mDeviceSize < mLanes) {	// fewer devices than lanes
				// More lanes than devices shrinks to the device count: 2 devices with 3 lanes
				// gives 2 lanes.
				savedItemsPerList = ITEM_COUNT_NORMAL;
				setLaneSize(mDeviceSize);				
			} else {
				savedItemsPerList = ITEM_COUNT_NORMAL;
			}
		}
		// Duplication mode shows 2 lanes for fewer than 3 devices and 3 otherwise, always with
		// normal columns.
		if (mIsDuplicationMode) {
			setLaneSize(mDeviceSize < 3 ? 2 : 3);
			savedItemsPerList = ITEM_COUNT_NORMAL;
		}


		setScale(mLanes, 0, 0);
		if(mainAdapter != null && mainAdapter.getAdapter() != null) {
			mainAdapter.getAdapter().onForceLaneChanged(mLeftMostDevice, mLanes, baseTime);
		}
	}

	public void setDuplicationModeEnabled(boolean bEnabled) {
		mIsDuplicationMode = bEnabled;
	}

	private boolean mIsDuplicationMode = false;
	public int getLaneWidth() {
		return mLaneWidth;
	}

	/**
	 * Works only in single-lane view: it jumps the outer list to the lane showing the device. If
	 * the id appears more than once the last match wins, and an id that is not found does nothing.
	 */
	public void scrollToLane(int deviceId){
		if(mLanes == 1){

			int index = -1;
			// The device count is refreshed because this can run before update() has read it.
			mDeviceSize = mainAdapter.getAdapter().getSourceHelper().getLaneSize();

			for(int i = 0; i < mDeviceSize; i++){
				if(deviceId == mainAdapter.getAdapter().getSourceHelper().getDeviceId(i)){
					index = i;
				}

			}

			if(index != -1){
				LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
				linearLayoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Grid manager that logs exceptions from layout and vertical scrolling instead of letting them
	 * propagate.
	 */
	private static class MyGridLayoutManager  extends GridLayoutManager{
		public MyGridLayoutManager(Context context, int spanCount) {
			super(context, spanCount);
		}

		public MyGridLayoutManager( Context context, int spanCount, int orientation, boolean reverseLayout )
		{
			super(context, spanCount, orientation, reverseLayout);
		}

		public MyGridLayoutManager ( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
		{
			super(context, attrs, defStyleAttr, defStyleRes);
		}

		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			try{
				super.onLayoutChildren(recycler, state);
			}catch(Exception e){
				e.printStackTrace();
			}


		}

		/**
		 * A failed scroll reports 0 pixels, so the lane treats it as no movement.
		 */
		@Override
		public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
			int scrollVerticallyBy = 0;
			try{
				scrollVerticallyBy = super.scrollVerticallyBy(dy, recycler, state);
			}catch(Exception e){
				e.printStackTrace();
			}
			return scrollVerticallyBy;
		}
	}

	public void setTimelineViewMode(boolean flag) {
		mIsTimelineViewMode = flag;
	}

	/**
	 * Must be called before any lane scrolls or attaches, since both use the scroller. The Handler
	 * is bound to the calling thread's looper.
	 */
	public void settingFastScroll(VerticalRecyclerViewScroller fastScroller) {
		mMultiLaneScroller = fastScroller;
		mScrollHideHandler = new Handler();
		mScrollHideRunnable = mMultiLaneScroller.getDisappearHandleRunnable();
		mMultiLaneScroller.setMargin();
	}

	private void checkFastScrollVisibilityCondition() {
		// restart the delayed disappear of the scroll handle
		mScrollHideHandler.removeCallbacks(mScrollHideRunnable);
		// The handle hides 1000 ms after scrolling stops, unless scrolling resumes first.
		mScrollHideHandler.postDelayed(mScrollHideRunnable, 1000);
	}

	/**
	 * 500 ms later, syncs the fast scroller to the lane at the given adapter position, reading it
	 * from the children map.
	 */
	public void moveScroll(final int finalIndex) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mMultiLaneScroller.updateVerticalSyncValues(children.get(finalIndex));
				mMultiLaneScroller.moveScroll();
			}
		}, 500);
	}

	/**
	 * Returns the distinct device ids of the selection, taking the first source in the HashSet's
	 * iteration order first. If that source is locked the result is only -9999; an empty selection
	 * gives an empty list. For example, sources on devices 5, 7 and 5 give [5, 7].
	 */
	public ArrayList<Integer> getSourceDeviceId() {
		ArrayList<Source> list = new ArrayList<Source>(mSelectedSources);

		if (list.isEmpty()) {
			return new ArrayList<Integer>(1);
		}
		Source firstItem = list.get(0);

		ArrayList<Integer> result = new ArrayList<Integer>(1);
		if (firstItem.isLocked) {
			result.add(-9999);
		} else {
			result.add(firstItem.deviceId);

			for (Source listItem : list) {
				if (!result.contains(listItem.deviceId)) {
					result.add(listItem.deviceId);
				}
			}
		}
		return result;
	}

	/**
	 * Counts selected sources whose device id equals the argument.
	 */
	public int getNumberOfContents(int sourceId) {
		int result = 0;
		for (Source content : mSelectedSources) {
			if (content.deviceId == sourceId) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Zooms into the lane under the point: it finds that lane's index, switches to one lane with
	 * normal columns and jumps there. A point in the right half anchors the zoom on the right-side
	 * lane, and an index of -1 leaves the view unchanged.
	 */
	void changeToSingleLaneView(int sourceLaneX, int sourceLaneY) {
		View underView = mRecyclerView.findChildViewUnder(sourceLaneX, sourceLaneY);
		if (underView instanceof RecyclerView) {
			RecyclerView laneSelected = (RecyclerView) underView;
			if (laneSelected != null) {
				int deviceId = ((MultiLaneAdapter.LaneAdapter) laneSelected.getAdapter()).getDevice();
				Log.d("mkane","MultiLaneView::changeToSingleLaneView selected device id: "+deviceId);
				int index = mainAdapter.getAdapter().getSelectedIndex(deviceId);
				if(index == -1) {
					Log.d("mkane","MultiLaneView::changeToSingleLaneView selected lane index : "+index);
				}else{
					Log.d("mkane","MultiLaneView::changeToSingleLaneView selected lane index : "+index);
					savedItemsPerList = ITEM_COUNT_NORMAL;

					if(sourceLaneX > windowWidth /2) {
						mIsLeftToRightZoom = false;
						View v = mRecyclerView.findChildViewUnder(windowWidth*5/6, windowHeight/2);
						if (v instanceof RecyclerView) {
							mRightSideLane = (RecyclerView) v;
						}
					}

					setLaneSize(1);
					// The next lane to attach posts a follow-up alignment once the new layout
					// exists.
					mbNeedToPostSingleLane = true;
					setScale(mLanes, 0, 0);
					// The explicit-index path jumps to the lane after the delayed re-layout and
					// clears the header "changing" flag set just below.
					alignHorizontalScroll(index);
					mainHeaderDecoration.setIsChanging(true);
					mainHeaderDecoration.setSingleLane(true);
				}

			}
		}
	}
}
