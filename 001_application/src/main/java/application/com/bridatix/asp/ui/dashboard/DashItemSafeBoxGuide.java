/*
 * Decides whether the safe-box guide card is shown and builds its view. checkItem shows the card
 * when SafeLockManager.isShowDcm is true and hides it when that check throws.
 * createDashItemViewLayout inflates the card layout, and checkRemove calls storeDcmExceedCount.
 * checkItem also clears the view class's static bInit flag, so the next bind refills thumbnails
 * and counts.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import application.com.bridatix.asp.ASPApplication;

import com.samsung.android.slinkcloud.R;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import uicommon.com.bridatix.asp.ServiceLocator;

public class DashItemSafeBoxGuide extends DashItem {

    private static final String TAG = DashItemSafeBoxGuide.class.getSimpleName();

    public DashItemSafeBoxGuide(Context context, String fragmentName) {
        super(context, fragmentName);
    }

    @Override
    public DashItemViewLayout createDashItemViewLayout(Activity activity, View itemView) {
        // The layout root must be a DashItemViewLayout subclass or the cast throws; it is inflated
        // without a parent so DashItemViewHolder can attach it to a card later.
        mDashItemViewLayout = (DashItemViewLayout) LayoutInflater.from(mContext).
            inflate(R.layout.dashboard_item_safeboxguide, null, false);
        mDashItemViewLayout.mActivity = activity;
        // The view keeps the activity for starting screens and the application context for
        // resources and local broadcasts.
        mDashItemViewLayout.mContext = activity.getApplicationContext();

        return mDashItemViewLayout;
    }

    @Override
    public boolean checkItem() {
        boolean bRet = false;

        try {
            // Cleared before the check so a card shown again refills its data on the next bind
            // instead of keeping its last state.
            DashItemSafeBoxGuideView.setbInit(false);
            SafeLockManager manager = SafeLockManager.getInstance(mContext);
            if (manager.isShowDcm() == true) {
                bRet = true;
                Log.d(TAG, "safebox true");
            } else {
                bRet = false;
                Log.d(TAG, "safebox false");
            }
        } catch(Exception e) {
            bRet = false;
            Log.d(TAG,"safebox error+" + e.getMessage());
        }

        return bRet;
    }

    @Override
    public boolean checkRemove() {
        SafeLockManager manager = SafeLockManager.getInstance(ServiceLocator.get(ASPApplication.class).getApplicationContext());
        manager.storeDcmExceedCount();

        return false;
    }
}
