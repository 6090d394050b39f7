/*
 * Card view with no content logic: binding only records the position for getPosition, and
 * checkDismiss always allows swiping the card away.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

public class DashItemSwipeGuideView extends DashItemViewLayout {

    private static final String TAG = DashItemSwipeGuideView.class.getSimpleName();

    public DashItemSwipeGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void onBindViewHolder(int position) {
        mPosition = position;
        Log.d(TAG, "Position : " + mPosition);
    }

    @Override
    public boolean checkDismiss() {
        return true;
    }
}
