/*
 * Vertical layout that shows a sign-in entry for each cloud storage provider found in the provider
 * database, and starts the gateway's sign-in flow when an entry is tapped. After the
 * annotation-generated code inflates the layout, init fills the entries. It also registers a
 * receiver for device-state and cloud-enabled broadcasts, whose handler reruns the same fill on
 * the main thread. Each filled entry gets its label, its icon and the shared click listener.
 * Before launching the sign-in activity, that listener checks that any existing device for the
 * provider is ready.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.laneview.ISourceChangeListener;
import application.com.bridatix.asp.ui.laneview.Source;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceInfoUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils;
import com.samsung.android.slinkcloud.R;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;

import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.StorageProviderInfo;
import platform.com.bridatix.asp.sync.CloudStorageSyncEnabler;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.WeakReferencingBroadcastReceiver;

@EViewGroup(R.layout.cloud_signin_layout)
public class CloudSignLayout extends LinearLayout implements ISourceChangeListener{

	private Context mContext;
	private int mFixedGUIWidth = 0; //computed once so the width stays fixed
	/**
	 * Built with this layout so that broadcasts can call back into it; it is registered in init.
	 */
	private final DeviceStateChangeReceiver deviceStateChangeReceiver = new DeviceStateChangeReceiver(CloudSignLayout.this);
	
	public CloudSignLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		mContext = context;
	}
	
	public CloudSignLayout(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * Runs only after the views from the annotated layout exist, which updateLayoutForCloudSigning
	 * needs because it looks entries up by id.
	 */
	@AfterViews
	public void init() {
		updateLayoutForCloudSigning();
		IntentFilter filter = new IntentFilter("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.CLOUDLINK");
		// the clouds' list synced anew (after a sign-out and sign-in, no cloud device changes with it)
		filter.addAction(CloudStorageSyncEnabler.ACTION_CLOUD_ENABLED_STATE_CHANGED);
		ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(deviceStateChangeReceiver, filter);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		// The width is half the display width taken on the first measure. For a 1080-pixel-wide
		// display it is 540, and it stays 540 on later measures even if the display metrics
		// change.
		if (mFixedGUIWidth == 0) {
			mFixedGUIWidth = mDisplayMetrics.widthPixels / 2; 
		}
		setMeasuredDimension(mFixedGUIWidth , heightMeasureSpec);
	}
	
	private void updateLayoutForCloudSigning() {
		StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(mContext);
		List<StorageProviderInfo> cloudStorageTypesSet = providerDB.findAllStorageProviders();

		// A null or empty provider list leaves every entry as the layout defines it.
		if ((cloudStorageTypesSet != null) && (cloudStorageTypesSet.size() > 0)) {
		
			for (StorageProviderInfo spi : cloudStorageTypesSet) {
				String spName =  spi.getSpName();
				
				// Only three provider names are matched and other names are skipped. This method
				// only ever makes entries visible and never hides them, so a second run after a
				// broadcast can only add entries.
				if (spName.equals("dropbox")) {
					UpdateStorageItemView(R.id.signing_dropbox, "DropBox", View.VISIBLE);
				}else if (spName.equals("googledrive")) {
					UpdateStorageItemView(R.id.signing_googledrive, "Google Drive", View.VISIBLE);
				}else if (spName.equals("onedrive")) {
					UpdateStorageItemView(R.id.signing_onedrive, "OneDrive", View.VISIBLE);
				}
			}
		} 
		
	}
		
	void UpdateStorageItemView (int nRid, String strDisplayName, int nVisibility) {
		// An id of 0 is skipped. Any other id must resolve to a child of this layout that contains
		// the name and image views, or the calls below fail.
		if (nRid != 0) {
			View cloud = findViewById(nRid);
			cloud.setVisibility(nVisibility);
			TextView cloudName = (TextView) cloud.findViewById(R.id.signing_cloud_name);
			cloudName.setText(strDisplayName);
			
			ImageView cloudImage = (ImageView) cloud.findViewById(R.id.signing_cloud_image);
			// Ids without a case keep the image that the layout already sets.
			switch(nRid) {
			case R.id.signing_dropbox:
				cloudImage.setImageResource(R.drawable.sign_icon_dropbox);
				break;
			case R.id.signing_googledrive:
				cloudImage.setImageResource(R.drawable.sign_icon_gdrive);
				break;
			case R.id.signing_onedrive:
				cloudImage.setImageResource(R.drawable.sign_icon_cloud);
				break;
			case R.id.signing_alibaba:
				cloudImage.setImageResource(R.drawable.sign_icon_cloud);
				break;
			}
				
			cloud.setClickable(true);
			cloud.setOnClickListener(onClickListenerForSigning);
		}
	}
	
	private static class DeviceStateChangeReceiver extends WeakReferencingBroadcastReceiver<CloudSignLayout> {
		public DeviceStateChangeReceiver(CloudSignLayout object) {
			super(object);
		}
		@Override
		protected void onReceive(Context context, Intent intent, final CloudSignLayout object) {
			// Posting to the main looper keeps the view updates on the UI thread, whatever thread
			// delivered the broadcast.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					object.updateLayoutForCloudSigning();
				}
			});
		}
	}
	
	/**
	 * The source-change callbacks below are empty, so this layout does not react to them.
	 */
	@Override
	public void onStartedSelection() {
	}

	@Override
	public void onHScrollChange(int nScrollX) {
	}

	@Override
	public void onChangedSelection(List<Source> paramList) {
	}

	@Override
	public void onSizeChange(int nColumnWidth) {
	}

	@Override
	public void onMovedSelectedSources(List<Integer> fromDeviceIds, int toDeviceId, List<Source> sources) {
	}

	@Override
	public void onSelectedSingleSource(Source paramSource) {
	}

	@Override
	public void onSelectedWhenEditMode(Source paramSource) {
	}
	
	private View.OnClickListener onClickListenerForSigning = new View.OnClickListener() {
		// The context must be a ContentsActivity, because the first statement casts it to that
		// type to clear the settings visit flag.
		@Override
		public void onClick(View v) {
			((ContentsActivity)getContext()).setSettingsVisitFlag(false);
			// Flashes the tapped entry to 10% opacity and animates it back to full.
			v.setAlpha(0.1f);
				v.animate().alpha(1.0f).start();

			String selectedCloud = "";

			// Maps the tapped view's id back to the provider name used by the database and by the
			// sign-in intent. An unknown id leaves the name empty, so nothing after the log call
			// runs.
			switch (v.getId()) {
			case R.id.signing_dropbox:
				selectedCloud = "dropbox";
				break;
			case R.id.signing_googledrive:
				selectedCloud = "googledrive";
				break;
			case R.id.signing_onedrive:
				selectedCloud = "onedrive";
				break;
			case R.id.signing_alibaba:
				selectedCloud = "alibaba";
				break;
			}

			RemoteLogger.addGsimLog("0821", selectedCloud, 1000L);
			if (!selectedCloud.equals("")) {
				// Readiness is checked only when a device for this provider already exists. A null
				// bundle or a false result shows a wait toast and cancels the sign-in.
				IDevice tmpDev = DataModel.getInstance().getFirstDeviceForStorageType(selectedCloud);
				if (tmpDev != null) {
					Log.i("INFO","check deleting");
					Bundle tmpRet = CloudGatewayDeviceInfoUtils.getInstance(getContext()).getVersatileInformation("READY_TO_LOGIN", tmpDev.getId());
					if (tmpRet == null || (tmpRet != null && tmpRet.getBoolean("result") == false)) {
						Toast.makeText(mContext, R.string.wait_samsunglink_db_toast_msg, Toast.LENGTH_LONG).show();
						return;
					}
					Log.i("INFO","ok ready to login");
				}
				Intent intent = CloudGatewayStorageUtils.getInstance(getContext()).createStorageSignInIntent(selectedCloud);					
				AnalyticsManager.logEvent(mContext, "Cloud registration", "Main - " + selectedCloud);
				// The extra asks the sign-in screen to use the app theme. The activity is then
				// started for a result with request code 2003.
				intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
				((Activity) v.getContext()).startActivityForResult(intent, 2003);				
			}
			
		}
	};
}
