/*
 * Card entry for the storage-full card. checkItem always reports it as showable and checkRemove
 * always keeps it, so whether it is shown depends only on whoever adds it. Its layout is inflated
 * detached and given the activity and the application context.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.samsung.android.slinkcloud.R;

public class DashItemCloudStorageFull extends DashItem {

	private static final String TAG = DashItemCloudStorageFull.class.getSimpleName();

	public DashItemCloudStorageFull(Context context, String className) {
		super(context, className);
	}

	@Override
	public boolean checkItem() {
		return true;
	}

	@Override
	public boolean checkRemove() {
		//If true, remove item
		//If the value is false, keep the item in dashboard manager
		return false;
	}

	@Override
	public DashItemViewLayout createDashItemViewLayout(Activity activity, View parent) {
		// The cast requires the inflated root to be a DashItemViewLayout subclass. The view is
		// kept in mDashItemViewLayout so that getDashItemViewLayout can return it later.
		mDashItemViewLayout = (DashItemViewLayout) LayoutInflater.from(mContext)
		                                                         .inflate(R.layout.dashboard_item_cloud_storage_full, null, false);

		mDashItemViewLayout.mActivity = activity;
		mDashItemViewLayout.mContext = activity.getApplicationContext();

		return mDashItemViewLayout;
	}
}
