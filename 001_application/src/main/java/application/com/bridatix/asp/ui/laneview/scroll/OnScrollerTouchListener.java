/*
 * Touch listener for a fast scroller. It turns each event into scroll progress, moves the handle,
 * scrolls, and sets static flags on VerticalRecyclerViewScroller. The flags are set as handled on
 * down and move, and as slow when vertical speed is under 0.3 px/ms. Up clears both flags after
 * the final scroll and the up notification.
 */
package application.com.bridatix.asp.ui.laneview.scroll;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import application.com.bridatix.asp.ui.laneview.scroll.vertical.VerticalRecyclerViewScroller;

class OnScrollerTouchListener implements View.OnTouchListener {

    private final AbsRecyclerViewScroller mFastScroller;
    private VelocityTracker mVelocityTracker = null;

    public OnScrollerTouchListener(AbsRecyclerViewScroller fastScroller) {
        mFastScroller = fastScroller;
        // One tracker is kept per listener and cleared on each down, so velocity covers only the
        // current gesture.
        mVelocityTracker = VelocityTracker.obtain();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Progress is computed for every action, before the action is known.
        float position = mFastScroller.getScrollProgress(event);

        final int action = event.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                mVelocityTracker.clear();
                mVelocityTracker.addMovement(event);
                VerticalRecyclerViewScroller.setIsScrollHandled(true);
                mFastScroller.moveHandleToPosition(position);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                mVelocityTracker.addMovement(event);
                // Units of 1 give pixels per millisecond, so a drag of 200 px in one second gives
                // 0.2 and counts as slow.
                mVelocityTracker.computeCurrentVelocity(1);
                VerticalRecyclerViewScroller.setIsScrollHandled(true);
                float velocity = mVelocityTracker.getYVelocity();
                if (velocity < 0.0f) velocity = -velocity;
                // pixels per millisecond
                if (velocity < 0.3f) {
                    VerticalRecyclerViewScroller.setIsScrollHandledSlowly(true);
                } else {
                    VerticalRecyclerViewScroller.setIsScrollHandledSlowly(false);
                }
                mFastScroller.scrollTo(position);
                mFastScroller.moveHandleToPosition(position);
            }
            break;
            // Scrolls to the final position and notifies the listener before the flags are
            // cleared.
            case MotionEvent.ACTION_UP:
                mFastScroller.scrollTo(position);
                mFastScroller.fastScrollTouchedUp(position);
                mFastScroller.moveHandleToPosition(position);
                VerticalRecyclerViewScroller.setIsScrollHandled(false);
                VerticalRecyclerViewScroller.setIsScrollHandledSlowly(false);
                        break;

            default:
                break;
        }

        // Consuming every event keeps move and up events coming to this listener after a down.
        return true;
    }
}
