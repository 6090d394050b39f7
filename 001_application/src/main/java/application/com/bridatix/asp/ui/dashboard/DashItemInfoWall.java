/*
 * Decides whether the transfer-error card should appear. checkItem asks the file-transfer manager
 * singleton and returns true only when its retry cache has entries, and false when no manager is
 * available. The card never asks to be removed, and its layout is inflated detached and given the
 * activity and the application context.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.samsung.android.slinkcloud.R;

import platform.com.bridatix.asp.filetransfer.FileTransferManager;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;

public class DashItemInfoWall extends DashItem {

	private static final String TAG = DashItemInfoWall.class.getSimpleName();

	public DashItemInfoWall(Context context, String className) {
		super(context, className);
	}

	@Override
	public boolean checkItem() {
		FileTransferManager fileTransferManager = FileTransferManagerSingleton.getInstance(mContext);
		if (fileTransferManager == null) {
			return false;
		}
		// The size test counts every cache entry. The narrower filter, which keeps only errored
		// tasks not in automatic retry, is applied later in DashItemInfoWallView.setViews.
		boolean hasError = fileTransferManager.getRetryCache().size() > 0;
		return hasError;

	}

	@Override
	public boolean checkRemove() {
		return false;
	}

	@Override
	public DashItemViewLayout createDashItemViewLayout(Activity activity, View parent) {
		mDashItemViewLayout = (DashItemViewLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.dashboard_item_info_wall, null, false);

		mDashItemViewLayout.mActivity = activity;
		mDashItemViewLayout.mContext = activity.getApplicationContext();

		return mDashItemViewLayout;
	}
}
