/*
 * Dashboard item for one photo wall group. checkItem compares the group count from
 * PhotoWallManager with the number of DashItemPhotoWall entries that DashboardManager holds, so
 * another item qualifies while groups outnumber items.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import application.com.bridatix.asp.util.DashboardManager;
import application.com.bridatix.asp.util.PhotoWallManager;

import com.samsung.android.slinkcloud.R;

public class DashItemPhotoWall extends DashItem {
    private final static String TAG = DashItemPhotoWall.class.getSimpleName();

    public DashItemPhotoWall(Context context, String title) {
        super(context, title);
    }

    /**
     * Example: 3 groups and 2 existing items give true, while 3 and 3 give false.
     */
    public boolean checkItem() {
        int nPhotoWallGroupCount = PhotoWallManager.getInstance(mContext).getPhotoWallGroupCount();
        Log.d(TAG, "PhotoWall group count :: " + nPhotoWallGroupCount);

        int count = DashboardManager.getInstance(mContext).getDashItemCount(DashItemPhotoWall.class.getSimpleName());
        Log.d(TAG, "DashItemPhotoWall count :: " + count);

        return nPhotoWallGroupCount > count;
    }

    /**
     * Asks PhotoWallManager to drop the group tied to this item, then returns false regardless of
     * the outcome.
     */
    public boolean checkRemove() {
        PhotoWallManager.getInstance(mContext).removePhotoWallGroup(this);
        return false;
    }

    public DashItemViewLayout createDashItemViewLayout(Activity activity, View parent) {
        mDashItemViewLayout = (DashItemViewLayout) LayoutInflater.from(mContext).inflate(R.layout.dashboard_item_photowall, null, false);
        mDashItemViewLayout.mActivity = activity;
        mDashItemViewLayout.mContext = activity.getApplicationContext();

        return mDashItemViewLayout;
    }

}
