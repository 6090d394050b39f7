/*
 * Shows the cloud sign-in guide card only while no prepared device uses the web-storage transport,
 * and never asks to be removed. Its layout is inflated detached and then given both the activity
 * and the application context. The activity is what later lets the view start the sign-in screen.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import application.com.bridatix.asp.datamodel.DataModel;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;

import uicommon.com.bridatix.asp.datamodel.IDevice;

public class DashItemCloudSignGuide extends DashItem {

	private static final String TAG = DashItemCloudSignGuide.class.getSimpleName();

	public DashItemCloudSignGuide(Context context, String className) {
		super(context, className);
	}

	@Override
	public boolean checkItem() {
		// Counting stops at the first web-storage device, so the count only reaches 0 or 1.
		// checkItem returns true just for 0; for example, a list with two web-storage devices
		// stops at 1 and hides the card.
		int registeredStorageCount = 0;

		ArrayList<IDevice> preparedDevices = DataModel.getAppInstance().getPreparedDeviceList();
		for (IDevice device : preparedDevices) {
			if (device.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
				registeredStorageCount++;
				if (registeredStorageCount >= 1) {
					break;
				}
			}
		}

		Log.d(TAG, "Registered storage count :: " + registeredStorageCount);
		return registeredStorageCount < 1;
	}

	@Override
	public boolean checkRemove() {
		Log.d(TAG, "DashItemCloudSignGuide check will be not removed.");
		return false;
	}

	@Override
	public DashItemViewLayout createDashItemViewLayout(Activity activity, View parent) {
		// With a null root and attach false, layout params are left to the caller. The cast
		// succeeds only if the inflated root is a DashItemViewLayout subclass.
		mDashItemViewLayout = (DashItemViewLayout) LayoutInflater.from(mContext).inflate(R.layout.dashboard_item_cloudsigning, null, false);
		mDashItemViewLayout.mActivity = activity;
		mDashItemViewLayout.mContext = activity.getApplicationContext();

		return mDashItemViewLayout;
	}

}
