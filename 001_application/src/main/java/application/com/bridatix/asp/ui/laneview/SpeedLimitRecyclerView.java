package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * Lane list whose fling velocity is scaled by a coefficient shared by all lanes, so the lane views
 * can slow flinging down where items are small.
 */
public class SpeedLimitRecyclerView extends RecyclerView {

    /**
     * Static, so one value applies to every lane.
     */
    public static float fling_coefficient = 1.0f;

    public SpeedLimitRecyclerView(Context context) {
        super(context);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // For example, 0.5 turns 4000 px/s into 2000; the cast truncates toward zero.
        return super.fling((int) (velocityX * fling_coefficient), (int) (velocityY * fling_coefficient));
    }
}
