/*
 * Dashboard item for the redundant auto upload guide. It qualifies whenever
 * RedundantAutoUploadManager reports cloud storages syncing automatically, and checkRemove always
 * returns false. It inflates the guide layout with the activity and its application context.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import application.com.bridatix.asp.util.RedundantAutoUploadManager;

import com.samsung.android.slinkcloud.R;

public class DashItemRedundantAutoUploadGuide extends DashItem {
	@SuppressWarnings("UnusedDeclaration")
    private final static String TAG = DashItemRedundantAutoUploadGuide.class.getSimpleName();
	
    public DashItemRedundantAutoUploadGuide(Context context, String title) {
        super(context, title);
    }

    public boolean checkItem() {
    	return RedundantAutoUploadManager.getInstance(mContext).isCloudStoragesSyncAutomatically();
    }

    public boolean checkRemove() {
    	return false;
    }
    
    /**
     * Inflated with no parent, so the layout root must be a DashItemViewLayout or the cast throws.
     */
    @Override
    public DashItemViewLayout createDashItemViewLayout(Activity activity, View parent) {
    	mDashItemViewLayout = (DashItemViewLayout) LayoutInflater.from(mContext).inflate(R.layout.dashboard_item_redundant_auto_upload, null, false);
    	mDashItemViewLayout.mActivity = activity;
    	mDashItemViewLayout.mContext = activity.getApplicationContext();
    	
    	return mDashItemViewLayout;
    }
}
