package player.bridatix.asp.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that lets a zoomed photo take horizontal drags for panning. It only hands swipes to
 * the pager when the photo is not zoomed or the drag pushes past an edge the photo was already at
 * when the touch began.
 */
public class PlayerViewPager extends ViewPagerEx {

    public PlayerViewPager(Context context) {
        super(context);
    }

    public PlayerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The last saved state is kept so setAdapter can replay it when an adapter arrives after
        // the state was restored.
        mLastSaveState = (ViewPagerEx.SavedState)super.onSaveInstanceState();
        return mLastSaveState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        mLastSaveState = null;
    }

    // Only restore state if we are going from no adapter to some adapter.
    @Override
    public void setAdapter(PagerAdapterEx adapter) {
        PagerAdapterEx oldAdapter = getAdapter();

        if(mLastSaveState != null) {
            if(oldAdapter == null && adapter != null) {
                onRestoreInstanceState(mLastSaveState);
            }
        }
        super.setAdapter(adapter);
    }


    private int mPrevMoveX = 0;
    private ViewPagerEx.SavedState mLastSaveState = null;
    private boolean downRight = false;
    private boolean downLeft = false;


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /**
         * Ensure that you can pinch to zoom in a PhotoView without having to
         * worry about ViewPager trying to scroll/change pages. Sometimes we want
         * ViewPager to intercept touch and handle scroll swipe to change images.
         */
        PlayerActivity.PlayerInterface curItem = null;
        if (this.getAdapter() != null) {
            // The cast assumes the adapter is always a PlayerFragmentAdapter.
            curItem = ((PlayerFragmentAdapter)this.getAdapter()).getCurrentItem();
        }
        if (!(curItem instanceof PhotoPlayerFragment)) {
            return super.onInterceptTouchEvent(ev);
        }

        PhotoView pv = ((PhotoPlayerFragment)curItem).getPageView();
        if (pv == null) {
            return super.onInterceptTouchEvent(ev);
        }

        /*
            check if the user is trying to pan a viewed picture, or if they are trying to
            swipe to go to the next picture. Don't pass the ev to the viewPager if they
            are panning
         */
        int xEv=0;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: //only executed once at beginning of touch
                mPrevMoveX = (int)ev.getX(); //mPrevMoveX is set so move has ref point
                downRight = pv.isRightEdge();
                downLeft = pv.isLeftEdge();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPrevMoveX = -1;
                downRight = false;
                downLeft = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive xEv means the finger moved left since the last event. For example, a
                // move from 300 to 280 gives 20, which the pager accepts if the photo was at its
                // right edge on touch down.
                xEv = mPrevMoveX - (int)ev.getX();
                mPrevMoveX = (int)ev.getX();
                if(!viewPagerShouldHandle(pv, xEv)) {
                    // The pager declines to intercept, so the photo view keeps the gesture for
                    // panning.
                    return false;
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        /**
         * Ensure that you can pinch to zoom in a PhotoView without having to
         * worry about ViewPager trying to scroll/change pages.
         */
        boolean returnVal = false;
        PlayerActivity.PlayerInterface curItem = null;
        if (this.getAdapter() != null) {
            curItem = ((PlayerFragmentAdapter)this.getAdapter()).getCurrentItem();
        }
        if (!(curItem instanceof PhotoPlayerFragment)) {
            return super.onTouchEvent(ev);
        }

        PhotoView pv = ((PhotoPlayerFragment)curItem).getPageView();
        if (pv != null) {
            int xEv=0;
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: //only executed once at beginning of touch
                mPrevMoveX = (int)ev.getX(); //mPrevMoveX is set so move has ref point
                downRight = pv.isRightEdge();
                downLeft = pv.isLeftEdge();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPrevMoveX = -1;
                downRight = false;
                downLeft = false;
                break;
            case MotionEvent.ACTION_MOVE:
                xEv = mPrevMoveX - (int)ev.getX();
                mPrevMoveX = (int)ev.getX();
                if(!viewPagerShouldHandle(pv, xEv)) {
                    return false;
                }
                break;
            }
        }
        returnVal = super.onTouchEvent(ev);

        /**
         * There is no notification when the user is done zooming the photo,
         * so the action icons are refreshed after every handled touch.
         */
        if (curItem instanceof PhotoPlayerFragment) {
            PlayerActivity playerActivity = (PlayerActivity) ((PhotoPlayerFragment) curItem).getActivity();
            playerActivity.setDetailViewerActionIcons();
          }

        return returnVal;
    }

    /**
     * Both edges visible means the photo fits the screen, so any drag pages. Otherwise the pager
     * only takes a drag toward the edge that was recorded on touch down.
     */
    private boolean viewPagerShouldHandle(PhotoView pv, int xEv) {
        return (pv.isLeftEdge() && pv.isRightEdge()) //fully zoomed in/out
               || (downRight && xEv > 0) //at right edge
               || (downLeft && xEv < 0); //at left edge
    }

    public void forceToCurrentItem(){
        setCurrentItemInternal(getCurrentItem(),false,true);
    }
}
