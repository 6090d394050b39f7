/*
 * Runs synchronization for one cloud-storage device through a plugin object that is loaded at
 * runtime and attached to the device. shouldSync loads the plugin on first use and, while loading
 * fails, schedules a delayed requestSync broadcast. sync queues the work through syncDelayed.
 * doSyncInner then runs the plugin's sync on the calling thread, starts follow-up services and
 * announces completion. One local broadcast receiver, registered in doStart and again for the
 * plugin's own filters, passes intents for this device to the plugin and triggers a new sync;
 * doStop removes it. The static fields are shared by every instance, so their values reflect all
 * cloud devices together.
 */
package platform.com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.android.securejpeg.SecureMedia;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.samsung.android.sdk.slinkcloud.CloudGatewayConstants;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DBFilterForFileTransferItem;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.filebrowser.CachedFileCheckService;
import platform.com.bridatix.asp.framework.DynamicCloudStorageLoader;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.framework.StorageGatewayManager;
import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.StorageProviderInfo;
import platform.com.bridatix.asp.ui.StorageSignInOutHelper;
import platform.com.bridatix.asp.util.CrashLoggerSLPF;
import platform.com.samsung.android.slinkcloud.ExternalAutoUploadDetectService;

import uicommon.com.bridatix.asp.util.Log;

public class CloudStorageSyncManager extends DeviceMetadataSyncManager implements CloudStorageAppDelegate {

	private final static Logger logger = LoggerFactory.getLogger(CloudStorageSyncManager.class);
	private static final String TAG = "mfl_CloudStorageSyncManager";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_CLOUD;

	public static boolean bNeedPoCToken = false;
	/**
	 * Set by doSyncInner after each sync that completes without an exception, for any cloud
	 * device.
	 */
	public static long mLastSyncDoneTime = 0;

	/**
	 * Raised just before the plugin's sync() and lowered just after it, never below zero, so it
	 * counts plugin syncs in progress across instances.
	 */
	public static volatile int sSyncDevCount = 0;

	/**
	 * Created on the first failed plugin load in shouldSync and reused for later retries.
	 */
	private ScheduledExecutorService scheduledExecutorService = null;
	/**
	 * Holds the pending retry; shouldSync cancels it on each call, so at most one retry is
	 * waiting.
	 */
	private ScheduledFuture<?> futureRetry = null;
	/**
	 * Delay in milliseconds before requestSync is fired again after the plugin could not be
	 * loaded.
	 */
	private static final int PLUGIN_NOT_FOUND_RETRY_TIMEOUT = 10000;

	/**
	 * A single receiver instance serves both the doStart filters and the plugin's filters, so the
	 * one unregister call in doStop drops all of its registrations.
	 */
	private final BroadcastReceiver deviceUpdatedBroadcastReceiver = new CloudStorageSyncBroadcastReceiver();

	public static final String strCloudRefreshEvent = "com.samsung.android.slinkcloud.OnlyCloudsDeviceRefresh";

	/**
	 * Cloud sync is never held back by the Wi-Fi-only setting.
	 */
	@Override
	public boolean isSyncBlockedByWifiOnlyOption() {
		return false;
	}

	/**
	 * Built once by getSyncIntent and reused for every requestSync.
	 */
	private Intent syncIntent = null;

	public CloudStorageSyncManager(Context context, DeviceSLPF device) {
		super(context, device);
	}

	private long mOldSyncTimer = 0;

	private boolean bFirstSync = true;

	@Override
	public String getThreadName() {
		// Appends the device display name so each cloud device's sync thread can be told apart.
		String threadName = super.getThreadName() + " (" + device.getDisplayName() + ")";
		return threadName;
	}

	@Override
	protected void doStart(Intent intent) {
		super.doStart(intent);

		// The state-change action is the one requestSync sends, so a sync request from the plugin
		// comes back to this manager's receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.SLPF_CLOUD");
		intentFilter.addAction("cloudmanager.com.bridatix.asp.sync.CLOUD_STORAGE_CAPACITY_CHANGED");

		LocalBroadcastManager.getInstance(mContext).registerReceiver(deviceUpdatedBroadcastReceiver, intentFilter);
	}

	@Override
	protected void doStop(Intent intent) {
		super.doStop(intent);
		if (intent != null) {
			String action = intent.getAction();
			// On master reset the plugin is told to reset before the receiver is removed; other
			// stop reasons leave plugin state as it is.
			if (StringUtils.equals(action, IASPApplication2.BROADCAST_MASTER_RESET) &&
					getDevice().getCloudStorageSync() != null) {
				getDevice().getCloudStorageSync().reset();
			}
		}
		LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(mContext);
		broadcastMgr.unregisterReceiver(deviceUpdatedBroadcastReceiver);
	}

	@Override
	protected boolean syncOnServiceCreate() {
		return true;
	}

	@Override
	protected Collection<IntentFilter> getSyncIntentFilters() {
		// The device-refresh filter is bound to this device, while the other three actions trigger
		// a sync on every cloud manager.
		final Collection<IntentFilter> syncIntentFilters = new HashSet<>();
		syncIntentFilters.add(new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL.SLPF_CLOUD"));
		syncIntentFilters.add(device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK"));
		syncIntentFilters.add(new IntentFilter(CloudStorageSyncEnabler.ACTION_CLOUD_ENABLED_STATE_CHANGED));
		syncIntentFilters.add(new IntentFilter(strCloudRefreshEvent));
		return syncIntentFilters;
	}

	@Override
	protected boolean shouldSync(Intent intent) {
		boolean result = false;
		// While the new plugin is still being copied locally, no load is attempted and the sync is
		// refused.
		if (IASPApplication2.NEED_TO_GET_PLUGIN_FROM_LOCAL) {
			Log.d(TAG, "::shouldSync(), need to wait until new plugin is copied to the cloudplugins folder");
		} else {
			if (getDevice().getCloudStorageSync() == null) {
				// The plugin is loaded lazily here, so a device whose plugin failed earlier gets
				// another attempt on each shouldSync.
				loadCloudStoragePlugin();
				if (getDevice().getCloudStorageSync() != null && LOG_LEVEL.value() <= Log.INFO) {
					Log.i(TAG, "::doSync:Loaded: " + device.getWebStorageType() + ", version: "
							+ getDevice().getCloudStorageSync().getVersion());
				}
			}

			if (futureRetry != null) {
				futureRetry.cancel(true);
				futureRetry = null;
			}

			// Still no plugin: refuse this sync and fire requestSync again after
			// PLUGIN_NOT_FOUND_RETRY_TIMEOUT ms.
			if (getDevice().getCloudStorageSync() == null) {
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::doSync:Could not load web storage types from server.");
				}

				// plugin could not be loaded yet, request another sync later
				if (scheduledExecutorService == null) {
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
				}
				futureRetry = scheduledExecutorService.schedule(new Runnable() {
					@Override
					public void run() {
						requestSync();
					}
				}, PLUGIN_NOT_FOUND_RETRY_TIMEOUT, TimeUnit.MILLISECONDS);

			} else {
				result = true;
			}
		}

		return result;
	}

	@Override
	public synchronized void sync(Intent intent) {
		// A change of the cloud enabled state syncs without delay; every other trigger, including
		// a null intent, waits 500 ms.
		if (intent != null && intent.getAction().equals(CloudStorageSyncEnabler.ACTION_CLOUD_ENABLED_STATE_CHANGED)) {
			syncDelayed(intent, 0L);
		} else {
			syncDelayed(intent, 500L);
		}
	}

	@Override
	protected void doSyncInner(final Intent syncReason) {
		if (this.device != null) {
			// The first-update flag is cleared even when sync is disabled, so the device is not
			// treated as awaiting its first update again.
			this.device.setCloudNeedFirstUpdate(false);
		}

		if (this.device == null || !this.device.isWebStorageEnableSync()) {
			Log.i("INFO", "cloud storage sync is not enabled device=" + this.device);
		} else {
			boolean bBlocked = false;
			try {
				// If the block check throws, bBlocked stays false and the sync proceeds.
				bBlocked = DBFilterForFileTransferItem.getInstance().isDeviceSyncBlocked(this.device.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (bBlocked) {
				Log.i("SYNC", "skip cloud sync cause during transfer");
				// While a file transfer holds the device, the sync is pushed back 5 seconds, and
				// again each time it is still blocked.
				syncDelayed(syncReason, TimeUnit.SECONDS.toMillis(5));
			} else {
				try {
					Log.v("testtest", this + "testtest:: doSyncInner called");
					long start = System.currentTimeMillis();

					this.device.setIsSyncing(true);

					this.device.setIsSynchronized(false);
					// Tells the plugin whether a UI receiver is currently registered through
					// registerForOAuthLaunch and can open the OAuth browser.
					Intent uiState = new Intent("cloudmanager.com.fluent.asp.syn.UI_STATE");
					uiState.putExtra("cloudmanager.com.fluent.asp.syn.CAN_LAUNCH_OAUTH", uiCanLaunchOauth);

					IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);

					getDevice().getCloudStorageSync().onReceive(app, uiState);

					sSyncDevCount++;
					// Runs synchronously on this thread; the elapsed time is logged afterwards.
					getDevice().getCloudStorageSync().sync();
					if (sSyncDevCount>0) sSyncDevCount--;

					if (LOG_LEVEL.value() <= Log.INFO) {
						Log.i(TAG, "::onReceive:" + this.device.getWebStorageType() + " sync took " + (System.currentTimeMillis() - start) + "ms");
					}

					// Transfers are enabled only when the plugin sync returned normally; an
					// exception skips this.
					getDevice().setWebStorageReadyForTransfers(true);

					// Only logs when the provider table says logged in while the device is neither
					// signed in nor pending setup; the sign-in state is not changed.
					if (!this.device.getPendingSetup() && this.device.checkPendingDelay() && !this.device.isWebStorageSignedIn()) {
						StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(app.getApplicationContext());
						StorageProviderInfo spInfo = null;
						if (providerDB != null) spInfo = providerDB.get(this.device.getWebStorageType());
						if (spInfo != null && spInfo.isLoginStatus()) {
							Log.e("ERROR", "atesttest:: device/provider table mismatch bug fix -> sign out: " + spInfo.getSpName());
						}
					}

					// The duplication service starts only outside the cloud-gateway build and when
					// it reports it is not already running.
					if (!IASPApplication2.IS_CLOUD_GATEWAY && DuplicationDetectService.bInUse == false) {
						Intent dtIntent = new Intent("platform.com.bridatix.asp.sync.DuplicationDetectService.ACTION1");
						Log.i(TAG, "start DuplicationDetectService.ACTION");
						dtIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.sync.DuplicationDetectService"));
						mContext.startService(dtIntent);
					}

					CachedFileCheckService.triggerScan(20);

					// The auto-upload detection service is started only for a provider whose table
					// row is marked as logged in, and it receives that provider's name.
					if (!IASPApplication2.IS_CLOUD_GATEWAY && ExternalAutoUploadDetectService.bInUse == false) {
						StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(app.getApplicationContext());
						StorageProviderInfo spInfo = null;
						if (providerDB != null) spInfo = providerDB.get(this.device.getWebStorageType());
						if (spInfo != null && spInfo.isLoginStatus()) {
							Intent ckintent = new Intent("platform.com.samsung.android.slinkcloud.ExternalAutoUploadDetectService.ACTION");
							Log.i(TAG, "start ExternalAutoUploadDetectService");
							ckintent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.samsung.android.slinkcloud.ExternalAutoUploadDetectService"));
							ckintent.putExtra("ExternalAutoUploadDetectService.TARGET_CLOUD_NAME", spInfo.getName());
							mContext.startService(ckintent);
						}
					}

					broadcastSyncDoneToExternalApp(getDevice().getAliasName());
					mLastSyncDoneTime = System.currentTimeMillis();
				} catch (Exception e) {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::doSync: Last change exception caught for cloud storage. Sync failed for device: [" + this.device + "]", e);
					}
					if (AspLogLevels.SAVE_LOG_ON_CRASH) {
						try {
							new CrashLoggerSLPF().log(e);
						} catch (Throwable ignore) {
						}
					}
				}

				// Prefetch starts whether the sync above succeeded or failed.
				startPrefetchService();
			}
		}
	}

	@Override
	public void sendBroadcastMessage(Intent intent) {
		LocalBroadcastManager localBraodcastManager = LocalBroadcastManager.getInstance(mContext);
		if (localBraodcastManager != null) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::sendBroadcastMessage:CloudStorage SendBroadcast: [" + intent.getAction() + "] for device id=[" + getDevice().getId() + "]");
			}
			localBraodcastManager.sendBroadcast(intent);
		}

	}

	@Override
	public void requestSync() {
		Intent intent = getSyncIntent();
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	@Override
	public void requestLogEvent(String eventType, Bundle bundle) {
	}

	@Override
	public String requestReadDate(InputStream ins) {
		Log.i(TAG, "::requestReadDate()");
		String retVal = null;
		SecureMedia secureMedia = new SecureMedia();

		try {
			retVal = secureMedia.readDate(ins);
			Log.i(TAG, "::requestReadDate(), will close inputStream");
			ins.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.i(TAG, "::requestReadDate() returns " + retVal);
		return retVal;
	}

	private Intent getSyncIntent() {
		// The device id extra is what CloudStorageSyncBroadcastReceiver compares against
		// device.getId().
		if (syncIntent == null) {
			syncIntent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.SLPF_CLOUD");
			syncIntent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
		}
		return syncIntent;
	}

	/**
	 * When no web-storage device exists in the data model, asks the gateway network manager to
	 * refresh everything; any exception is only printed.
	 */
	public static void checkNoDeviceStatus() {
		try {
			List<DeviceSLPF> arr = DataModelSLPF.getInstance().getDevicesByType(CloudGatewayDeviceTransportType.WEB_STORAGE);
			if (arr == null || arr.isEmpty()) {
				Log.i("INFO", "zero device list, check and refresh all");
				IASPApplication2 asp = ServiceLocatorSLPF.get(IASPApplication2.class);
				CloudGatewayNetworkManager.getInstance(asp.getApplicationContext()).requestRefresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the state-change, capacity-change and plugin-defined actions and acts only when the
	 * plugin is loaded and the intent's device id equals this device's id; getInt yields 0 when
	 * the extra is absent.
	 */
	private class CloudStorageSyncBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String intentAction = intent.getAction();
			int cloudDeviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");

			Log.v(TAG, "onReceive of CloudStorageSyncBroadcastReceiver, intent : " + intentAction + ", deviceID = " + cloudDeviceId);

			if (intentAction != null) {
				if (LOG_LEVEL.value() <= Log.INFO) {
					Log.i(TAG, "testtest::deviceUpdatedBroadcastReceiver:onReceive:" + IntentHelper.intentToString(intent));
				}
				if (getDevice().getCloudStorageSync() == null) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "testtest::deviceUpdatedBroadcastReceiver:onReceive: cloudStorage is null!");
					}
				} else if (device.getId() == cloudDeviceId) {

					if (LOG_LEVEL.value() <= Log.INFO) {
						Log.i(TAG, "testtest::Notify Device(" + device.getId() + ") action=" + intent.getAction());
					}
					String message = intent.getStringExtra("message");

					// An auth IO error reported by the plugin signs the device out on an AsyncTask
					// thread, and the intent is neither passed on nor followed by a sync.
					if (message != null && message.equalsIgnoreCase("GoogleAuthIOException")) {
						Log.i("testtest", "CloudStorageSyncManager::CloudStorageSyncBroadcastReceiver, need to logout GoogleDrive");
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								StorageSignInOutHelper signOutHelper = new StorageSignInOutHelper(context);
								signOutHelper.signOutOfStorageService(device);
							}
						});

					} else {
						// A new quota, which the plugin set on the device, goes to the device's row.
						if ("cloudmanager.com.bridatix.asp.sync.CLOUD_STORAGE_CAPACITY_CHANGED".equals(intentAction)) {
							DataModelSLPF.getInstance().updateDevice(device);
						}
						// The plugin sees the intent before the sync is queued, so the sync runs
						// with the plugin's updated state.
						getDevice().getCloudStorageSync().onReceive(context, intent);
						sync(intent);
					}
				}
			}
		}
	}

	/**
	 * Finds the provider row for the device's web-storage type, builds the plugin from it and
	 * configures it before first use.
	 */
	private void loadCloudStoragePlugin() {
		Log.d(TAG, "testtest::loadCloudStoragePlugin() called");
		if (getDevice().getCloudStorageSync() == null) {

			try {
				StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(mContext);
				StorageProviderInfo cloudStorageType = providerDB.get(device.getWebStorageType());

				// With no provider row the device keeps no plugin, so shouldSync will schedule a
				// retry.
				if (cloudStorageType == null) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "::loadCloudStoragePlugin: No storage type defined for " + device.getWebStorageType());
					}
				} else {
					CloudStorageSync cloudStorageSync = DynamicCloudStorageLoader.newInstanceOf(cloudStorageType, mContext);

					// The plugin is attached before init, so an exception from init or the later
					// steps leaves it attached and shouldSync will not try to load it again.
					getDevice().setCloudStorageSync(cloudStorageSync);

					IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
					// The country code is given to the plugin before its other dependencies are
					// set and before init.
					Intent providerConfig = new Intent("cloudmanager.com.bridatix.asp.syn.PROVIDER_CONFIGURATION");
					String country = cloudStorageType.getCountry();
					providerConfig.putExtra("countryCode", country);

					cloudStorageSync.onReceive(app, providerConfig);
					cloudStorageSync.setContentProvider(app.getContentResolver());
					cloudStorageSync.setCloudDevice(device);
					cloudStorageSync.setDataModel(DataModelSLPF.getInstance());
					cloudStorageSync.setStorageAppDelegate(this);
					cloudStorageSync.setStorageGatewayHelper(StorageGatewayManager.getInstance(mContext));

					cloudStorageSync.init();

					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "Loaded: " + cloudStorageSync.getClass().toString() + " version: " + cloudStorageSync.getVersion());
					}

					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
					IntentFilter[] intentFilters = getDevice().getCloudStorageSync().getIntentFilters();

					// The shared receiver is added for each filter the plugin declares, so
					// plugin-specific actions for this device also trigger a sync.
					for (IntentFilter filter : intentFilters) {
						localBroadcastManager.registerReceiver(deviceUpdatedBroadcastReceiver, filter);
					}
				}
			} catch (Exception e) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::loadCloudStoragePlugin:failed to load web storage plugin for [" + device.getWebStorageType() + "]", e);
				}
			}
		}
	}

	/**
	 * Static flag read by doSyncInner for every device; it reflects only the latest register or
	 * unregister call.
	 */
	private static boolean uiCanLaunchOauth = false;

	/**
	 * Sets the flag and registers the UI receiver for OAuth browser launch requests.
	 */
	public static void registerForOAuthLaunch(Context context, BroadcastReceiver receiver) {
		Log.i(TAG, "registerForOAuthLaunch() called");

		uiCanLaunchOauth = true;

		LocalBroadcastManager.getInstance(context).registerReceiver(
				receiver,
				new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER"));
	}

	public static void unregisterForOAuthLaunch(Context context, BroadcastReceiver receiver) {
		Log.i(TAG, "unregisterForOAuthLaunch() called");

		// Clears the flag for all callers, even if another receiver is still registered.
		uiCanLaunchOauth = false;

		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * Sent as a global broadcast through the Context rather than locally; doSyncInner passes the
	 * device alias name as the cloud name.
	 */
	public void broadcastSyncDoneToExternalApp(String strDevId) {
		final String EXT_BROADCAST_CLOUD_SYNC_DONE = "com.android.samsung.slinkcloud.EXT_BROADCAST_CLOUD_SYNC_DONE";
		Intent intent = new Intent(EXT_BROADCAST_CLOUD_SYNC_DONE);
		final String CLOUD_NAME = "CLOUD_NAME";
		intent.putExtra(CLOUD_NAME, strDevId);
		mContext.sendBroadcast(intent);
	}

	private void showStorageFullNotification(final String whichCloud) {
		Log.i(TAG, "::showStorageFullNotification() called");
		// Sends a local command to the application with the usage percentage and the name of the
		// cloud.
		Intent keyIntent = new Intent("TO_APPLICATION_FROM_PLATFORM_API");
		keyIntent.putExtra("COMMAND", "showStorageFullNotification");
		keyIntent.putExtra("usagerate", getCloudStorageUsageRate());
		keyIntent.putExtra("storage", whichCloud);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(keyIntent);
	}

	private long getCloudStorageUsageRate() {
		// Whole-number percentage from long arithmetic, e.g. 750 bytes used of 1000 gives 75000 /
		// 1000 = 75; a capacity of zero or less yields 0 instead of dividing.
		return (device.getCapacityInBytes() > 0) ? (device.getUsedCapacityInBytes() * 100 / device.getCapacityInBytes()) : 0;
	}

}
