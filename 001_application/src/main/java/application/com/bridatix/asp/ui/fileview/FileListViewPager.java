/*
 * Extends the pager's touch dispatch to track a two-finger pinch and report selection and width
 * changes to an OnChangingPagerViewListener, then always hands the event on to the normal
 * ViewPager handling. A first touch picks the LEFT or RIGHT page by its x position. While two
 * fingers move, a working width grows or shrinks by twice the change in finger spacing. On
 * release, the total spacing change is compared with a threshold to choose OUT or IN and snap to
 * the full or half width. setWidth and setOnChangingViewListener must be called first, since the
 * widths start at -1 and each handled action calls the listener.
 */
package application.com.bridatix.asp.ui.fileview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class FileListViewPager extends ViewPager {

	static final float ZOOM_WIDTH = 10;
	/**
	 * Identifies this pager to the listener in every changeViewSize call.
	 */
	FileViewPagerTag mTag;

	public void setsViewPagerTag(FileViewPagerTag tag) {
		mTag = tag;
	}

	public FileListViewPager(Context context) {
		super(context);
	}

	public FileListViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int mMaxWidth = -1;
	private int mHalfWidth = -1;
	private int mChageViewStandard = -1;

	/**
	 * Treats the argument as the half width: 800 gives max 1600, half 800 and a pinch threshold of
	 * 200 pixels.
	 */
	public void setWidth(int maxwidth) {		
		mMaxWidth = maxwidth*2;
		mHalfWidth = maxwidth;
		 mChageViewStandard = mHalfWidth /4; 
		 Log.d("shlee","max:"+maxwidth+" half:"+mHalfWidth+" standard:"+ mChageViewStandard);
	}

	
	/**
	 * Takes both widths directly; the pinch threshold is still a quarter of the half width.
	 */
	public void setWidth(int maxwidth,int half){
		mMaxWidth = maxwidth;
		mHalfWidth = half;
		mChageViewStandard = mHalfWidth /4; 
		Log.d("shlee","max:"+maxwidth+" half:"+mHalfWidth+" standard:"+ mChageViewStandard);
	}

	int x1 = 0;
	int x2 = 0;
	int y1 = 0;
	int y2 = 0;
	float mOldMovingDist = 1.0f;
	float mNewMovingDist = 1.0f;
	/**
	 * Finger spacing when the second finger went down; the release decision compares against this,
	 * not against the last move.
	 */
	float mFristMovingDist = 1.0f;
	/**
	 * Width resized live during a pinch, seeded from the measured width on each first touch.
	 */
	private int mParamsWidth =0;
	public boolean isPinchMode = false;
	
	private OnChangingPagerViewListener.ZOOM_TYPE mZoomType = OnChangingPagerViewListener.ZOOM_TYPE.IN; 
	OnChangingPagerViewListener mChangingViewListener;
	/**
	 * Set when a pinch-in passes the threshold while the zoom type is already IN, asking the
	 * listener to switch fragments.
	 */
	public boolean mChangeView = false;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		try {
			// Masking drops the pointer index bits so secondary-pointer actions match the
			// POINTER_DOWN and POINTER_UP cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				x1 = (int) event.getX();
				y1 = (int) event.getY();
				getRootView().getWidth();
				mParamsWidth = getMeasuredWidth();
			// With a half width of 800, x below 400 selects LEFT and anything else selects RIGHT.
			if (x1 >= 0 && x1 < (mHalfWidth/2)){
				mChangingViewListener.selectPage(FileViewPagerTag.LEFT);
			}else{
				mChangingViewListener.selectPage(FileViewPagerTag.RIGHT);					
			}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				//A pressed gesture has finished, the two fingers went up; check if we are zooming in or out
				mNewMovingDist = spacing(event);
				x1 = (int) event.getX();
				y1 = (int) event.getY();

				// Example with threshold 200: start spacing 300, end 550 gives 250, so the type
				// becomes OUT; a change of 150 leaves the type unchanged.
				if (mNewMovingDist - mFristMovingDist > 0) {
					float temp = mNewMovingDist - mFristMovingDist;
					if (temp > mChageViewStandard) {
						mZoomType = OnChangingPagerViewListener.ZOOM_TYPE.OUT;
					}
				} else if (mFristMovingDist - mNewMovingDist > 0) {
					float temp = mFristMovingDist - mNewMovingDist;
					if (temp > mChageViewStandard) {
						// A second pinch-in past the threshold while already IN requests the
						// fragment change instead of only narrowing.
						if(mZoomType == OnChangingPagerViewListener.ZOOM_TYPE.IN){
							mChangeView = true;
						}
						mZoomType = OnChangingPagerViewListener.ZOOM_TYPE.IN;
					}	
				}

				isPinchMode = false;
				// After every release the width snaps to mMaxWidth for OUT or mHalfWidth for IN,
				// discarding the live width from the moves.
				if(mZoomType == OnChangingPagerViewListener.ZOOM_TYPE.OUT){
					changeMultiViewWidth(mMaxWidth);
				}else if(mZoomType == OnChangingPagerViewListener.ZOOM_TYPE.IN){
					changeMultiViewWidth(mHalfWidth);
				}
				// Cleared after notifying so one gesture triggers changeFrg at most once.
				if(mChangeView){ 
					mChangingViewListener.changeFrg(mChangeView);
					mChangeView =false;
				}

				break;
			case MotionEvent.ACTION_POINTER_DOWN: //Time pressed on 2 fingers together
				//Start checking number of pixels the fingers are apart
				isPinchMode =true;
				// Seeding all three distances with the same spacing makes the first move measure
				// its change from the pinch start.
				mNewMovingDist = mOldMovingDist = mFristMovingDist = spacing(event);

				break;
			case MotionEvent.ACTION_MOVE: //One or more fingers moving
				mNewMovingDist = spacing(event);
				x1 = (int) event.getX();
				y1 = (int) event.getY();
				Log.d("shlee_d", "FileListViewPAger::: move:: x=" + x1 + " y=" + y1);
				//CHECK when space getting bigger or smaller
				if (mNewMovingDist - mOldMovingDist > 0) { //finger are being apart => zooming out

					// Spacing 300 to 320 adds 40 pixels; the factor of two makes the view follow
					// both fingers spreading.
					mParamsWidth = (int) (mParamsWidth + ((mNewMovingDist - mOldMovingDist) * 2.0f));
				} else if (mOldMovingDist - mNewMovingDist > 0) { //move closer together => zooming in
					mParamsWidth = (int) (mParamsWidth - ((mOldMovingDist - mNewMovingDist) * 2.0f));
				}
				Log.d("shlee", "COUNT: " + getChildCount());
				changeMultiViewWidth(mParamsWidth);
				mlastViewSize = mParamsWidth;
				// Storing this spacing makes each move apply only the change since the previous
				// move.
				mOldMovingDist = mNewMovingDist;

				break;
			}
		} catch (Exception e) {

		}
		// The event reaches ViewPager even if the handling above threw, so normal paging keeps
		// working.
		return super.dispatchTouchEvent(event);
	}
	public int mlastViewSize;
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		Log.d("shlee_d","press long click");
		super.setOnLongClickListener(l);
	}

	/**
	 * Sends the new width first, then the current zoom type.
	 */
	private void changeMultiViewWidth(int with) {
		mChangingViewListener.changeViewSize(mTag,with);
		mChangingViewListener.changeViewType(mZoomType);
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		// Reads pointer indices 0 and 1, so the event must carry at least two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public void setOnChangingViewListener(
			OnChangingPagerViewListener mViewListener) {
		mChangingViewListener = mViewListener;
	}

	/**
	 * The value set here is what the next release compares against when deciding whether to raise
	 * mChangeView.
	 */
	public void setZoomType(OnChangingPagerViewListener.ZOOM_TYPE zoomType) {
		mZoomType = zoomType; 
	}
}
