/*
 * Shows the swipe guide card until it has been removed once. checkItem reads a boolean from the
 * private preferences file "swipe_guide_pref" and defaults to true. checkRemove writes false to
 * the same key, so later checks hide the card. createDashItemViewLayout inflates the card and
 * gives it the activity and the application context.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.samsung.android.slinkcloud.R;

public class DashItemSwipeGuide extends DashItem  {

    private static final String TAG = DashItemSwipeGuide.class.getSimpleName();
    private static final String PREFERENCES_NAME = "swipe_guide_pref";
    private static final String PREFERENCES_KEY = "swipe_guide_show";

    public DashItemSwipeGuide(Context context, String fragmentName) {
        super(context, fragmentName);
    }

    @Override
    public boolean checkItem() {
        boolean isShow = true;

        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
        if(pref != null) {
            // A missing file or key reads as true, so the card shows until checkRemove has run.
            isShow = pref.getBoolean(PREFERENCES_KEY, true);

            Log.d(TAG,"SwipeGuide :: isShow "+isShow);
        }

        return isShow;
    }

    @Override
    public boolean checkRemove() {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean(PREFERENCES_KEY, false);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // checkItem right after already reads false.
        prefEditor.apply();

        return true;
    }

    @Override
    public DashItemViewLayout createDashItemViewLayout(Activity activity, View itemView) {
        mDashItemViewLayout = (DashItemViewLayout) LayoutInflater.from(mContext).
            inflate(R.layout.dashboard_item_swipe_guide, null, false);
        mDashItemViewLayout.mActivity = activity;
        mDashItemViewLayout.mContext = activity.getApplicationContext();

        return mDashItemViewLayout;
    }
}
