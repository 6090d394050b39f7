/*
 * RecyclerView subclass whose static calcSensitivity method sorts a drag into horizontal or
 * vertical and stores the result in static fields for other code to read, so every instance shares
 * a single state.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LowSensitiveRecyclerView extends RecyclerView {

    public static long nXDirection = 0;
    /**
     * Stays true unless the latest sampled move was more vertical than horizontal, and is reset to
     * true on each ACTION_DOWN.
     */
    public static boolean bSwipeOk = true;


    static int nSlowerCnt = 0; // counts move events; direction is evaluated every third one
    static long oldx = 0;
    static long oldy = 0;

    public LowSensitiveRecyclerView(Context context) {
        super(context);
    }

    public LowSensitiveRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * Decides whether a drag is a horizontal swipe.
     * Applies only when not zoomed and the span size is 2 or less.
     */
    public static void calcSensitivity(MotionEvent ev) {

        if (BitmapIssuer.commonSize <= 2 && ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (MultiLaneView.inZoom == false) {
                nSlowerCnt++;
                if (nSlowerCnt > 2) {
                    nSlowerCnt = 0;
                    long newx = (long) ev.getX();
                    long newy = (long) ev.getY();
                    long dfx = 0, dfy = 0;
                    // Measured from the ACTION_DOWN point rather than the previous sample, because
                    // oldx and oldy are set only on down. For example, a press at (100,200) moved
                    // to (160,220) gives nXDirection 60 and bSwipeOk true.
                    LowSensitiveRecyclerView.nXDirection = newx - oldx;
                    dfx = Math.abs(newx - oldx);
                    dfy = Math.abs(oldy - newy);
                    if (dfx < dfy)
                        LowSensitiveRecyclerView.bSwipeOk = false;
                    else
                        LowSensitiveRecyclerView.bSwipeOk = true;
                }
            }
        } else if(ev.getAction() == MotionEvent.ACTION_DOWN){
            LowSensitiveRecyclerView.bSwipeOk = true;
            oldx = (long) ev.getX();
            oldy = (long) ev.getY();
        }

    }
}
