/*
 * Renders one tile per stored provider whose name matches one of three fixed names, showing either
 * a sign-in or a registered state and counting the registered ones. onBindViewHolder reloads all
 * providers from the database, resets the count and updates each tile. checkDismiss reads that
 * count, so its answer reflects the last bind. Tapping a tile that is not signed in asks the
 * gateway whether the device is ready to log in, then starts the sign-in screen through the stored
 * activity.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceInfoUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils;
import com.samsung.android.slinkcloud.R;

import java.util.List;

import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.StorageProviderInfo;

import uicommon.com.bridatix.asp.datamodel.IDevice;

public class DashItemCloudSignGuideView extends DashItemViewLayout {

	private static final String TAG = DashItemCloudSignGuideView.class.getSimpleName();

	private static final String DROPBOX_NAME = "dropbox";
	private static final String GOOGLEDRIVE_NAME = "googledrive";
	private static final String ONEDRIVE_NAME = "onedrive";

	// the number of registered item.
	private int registeredStorageCount = 0;

	public DashItemCloudSignGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindViewHolder(int position) {
		mPosition = position;
		Log.d(TAG, "Position : " + mPosition);

		StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(mContext);
		List<StorageProviderInfo> cloudStorageTypesSet = providerDB.findAllStorageProviders();
		// When the database gives null or no providers, the count is not reset and no tile
		// changes, so checkDismiss keeps the result of the previous bind.
		if (cloudStorageTypesSet != null && cloudStorageTypesSet.size() > 0) {
			registeredStorageCount = 0;
			for (StorageProviderInfo spi : cloudStorageTypesSet) {
				UpdateStorageItemView(spi);
			}
		}
	}

	@Override
	public boolean checkDismiss() {
		boolean dismiss = true;
		// Dismissal is allowed once at least one provider is logged in, and the remote log entry
		// is written on every call that returns true.
		if (registeredStorageCount < 1) {
			dismiss = false;
		} else {
			Log.i(TAG, "GSIM ::Cloud registration card is dismissed");
			RemoteLogger.addGsimLog("0831", null, -1);
		}

		return dismiss;
	}

	/**
	 * Maps the provider name to a tile id; any name outside the three constants leaves rid at 0
	 * and that provider is skipped. Each logged-in provider adds one to registeredStorageCount, so
	 * two logged-in providers out of three give 2.
	 */
	private void UpdateStorageItemView(StorageProviderInfo storageProviderInfo) {

		String spName = storageProviderInfo.getSpName();

		int rid = 0;
		switch (spName) {

			case DROPBOX_NAME:
				rid = R.id.signing_dropbox;
				break;
			case GOOGLEDRIVE_NAME:
				rid = R.id.signing_googledrive;
				break;
			case ONEDRIVE_NAME:
				rid = R.id.signing_onedrive;
				break;
		}

		if (rid != 0) {
			boolean isLogin = storageProviderInfo.isLoginStatus();

			View cloud = findViewById(rid);

			TextView cloudName = (TextView) cloud.findViewById(R.id.signing_cloud_name);
			cloudName.setText(storageProviderInfo.getName());

			ImageView cloudImage = (ImageView) cloud.findViewById(R.id.signing_cloud_image);
			// The second switch picks the icon pair for the tile: the sign-in icon when logged out
			// and the registered icon when logged in.
			switch (rid) {

				case R.id.signing_dropbox:
					if (!isLogin) {
						cloudImage.setImageResource(R.drawable.sign_icon_dropbox);
					} else {
						cloudImage.setImageResource(R.drawable.registered_icon_dropbox);
					}
					break;
				case R.id.signing_googledrive:
					if (!isLogin) {
						cloudImage.setImageResource(R.drawable.sign_icon_gdrive);
					} else {
						cloudImage.setImageResource(R.drawable.registered_icon_gdrive);
					}
					break;
				case R.id.signing_onedrive:
					if (!isLogin) {
						cloudImage.setImageResource(R.drawable.sign_icon_cloud);
					} else {
						cloudImage.setImageResource(R.drawable.registered_icon_onedrive);
					}
					break;
			}

			TextView guideText = (TextView) cloud.findViewById(R.id.signing_guide_text);
			ImageView signingIcon = (ImageView) cloud.findViewById(R.id.signing_icon);

			// Logged-out tiles get the sign-in listener and a selectable background. Logged-in
			// tiles have the listener cleared, so a tile that was bound earlier while logged out
			// no longer starts sign-in.
			if (!isLogin) {
				cloud.setOnClickListener(onClickListenerForSigning);
				cloud.setBackground(getResources().getDrawable(R.drawable.dash_sign_item_bg_selector));
				guideText.setText(R.string.short_signin_with);
				signingIcon.setVisibility(VISIBLE);
			} else {
				cloud.setOnClickListener(null);
				cloud.setBackgroundColor(Color.parseColor("#fafafa"));
				guideText.setText(R.string.dashboard_cloud_registered);
				signingIcon.setVisibility(GONE);
				registeredStorageCount++;
			}
		}
	}

	/**
	 * Maps the tapped tile id back to a provider name, so it responds only to the three tile
	 * views. If a device exists for that storage type, a READY_TO_LOGIN query must come back with
	 * result true; otherwise a toast asks the user to wait and nothing starts. Logging runs before
	 * the null-activity check, so events are recorded even when no activity was attached.
	 */
	private View.OnClickListener onClickListenerForSigning = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			String selectedCloud = null;
			switch (view.getId()) {
				case R.id.signing_dropbox:
					selectedCloud = DROPBOX_NAME;
					break;
				case R.id.signing_googledrive:
					selectedCloud = GOOGLEDRIVE_NAME;
					break;
				case R.id.signing_onedrive:
					selectedCloud = ONEDRIVE_NAME;
					break;
			}

			if (selectedCloud != null) {

				Log.i(TAG, "::onClick(), selectedCloud = " + selectedCloud);

				IDevice tmpDev = DataModel.getInstance().getFirstDeviceForStorageType(selectedCloud);
				if (tmpDev != null) {
					Bundle tmpRet = CloudGatewayDeviceInfoUtils.getInstance(mContext).getVersatileInformation("READY_TO_LOGIN", tmpDev.getId());
					if (tmpRet == null || !tmpRet.getBoolean("result")) {
						Toast.makeText(mContext, R.string.wait_samsunglink_db_toast_msg, Toast.LENGTH_LONG).show();
						return;
					}

					Log.i(TAG, "GSIM ::onClick(), selectedCloud = " + selectedCloud);
					RemoteLogger.addGsimLog("0821", selectedCloud, 1000);
					RemoteLogger.addGsimLog("0830", null, -1);
					AnalyticsManager.logEvent(mContext, "Cloud registration", "Dashboard - " + selectedCloud);

					if (mActivity == null) {
						return;
					}
					Intent intent = CloudGatewayStorageUtils.getInstance(mContext).createStorageSignInIntent(selectedCloud);
					intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
					// The activity starts the intent rather than mContext, which holds the
					// application context and would need FLAG_ACTIVITY_NEW_TASK.
					mActivity.startActivity(intent);
				}

			}
		}
	};
}
