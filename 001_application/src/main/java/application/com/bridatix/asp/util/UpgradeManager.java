/*
 * Holds a single instance wrapping two market update managers, one in UI mode and one in SLPF
 * mode, and every public method logs and then delegates to one of them. updateUICheck returns
 * nothing, while updatePlatformCheck passes the availability result straight back to the caller.
 */
package application.com.bridatix.asp.util;

import android.content.Context;

import application.com.sec.pcw.hybrid.update.UpdateFromMarketManager;

import uicommon.com.bridatix.asp.util.Log;

public class UpgradeManager {
	private static final String TAG = "mfl_UpgradeManager";

	public static final String BROADCAST_UPGRADE_AVAIL = "application.com.bridatix.asp.util.UpgradeManager.BROADCAST_UPGRADE_AVAIL";

	private final UpdateFromMarketManager updateUIAppFromMarketManager = new UpdateFromMarketManager(UpdateFromMarketManager.UpdateMode.UI);

	private final UpdateFromMarketManager updatePlatformFromMarketManager = new UpdateFromMarketManager(UpdateFromMarketManager.UpdateMode.SLPF);

	private static UpgradeManager sInstance = null;

	/**
	 * The instance is created lazily on first call; both update managers are built along with it.
	 */
	public static UpgradeManager getInstance() {
		if (sInstance == null) {
			sInstance = new UpgradeManager();
		}
		return sInstance;
	}

	private UpgradeManager() {
	}

	public void updateUICheck() {
		Log.i(TAG, "updateUIAppFromMarketManager::updateCheck");

		updateUIAppFromMarketManager.checkUpdate();
	}

	public void updateUIFromMarket(Context context) {
		Log.i(TAG, "updateUIAppFromMarketManager::updateFromMarket");

		updateUIAppFromMarketManager.updateApkFromMarket(context);
	}

	public boolean updatePlatformCheck() {
		Log.i(TAG, "updatePlatformFromMarketManager::updateCheck");

		return updatePlatformFromMarketManager.checkUpdateAvailable();
	}

	public void updatePlatfromFromMarket(Context context) {
		Log.i(TAG, "updatePlatformFromMarketManager::updateFromMarket");

		updatePlatformFromMarketManager.updateApkFromMarket(context);
	}

	public void tryToUpdateForWrongVersionApk(Context context) {
		Log.i(TAG, "updatePlatformFromMarketManager::tryToUpdateForWrongVersionApk");

		// Uses the UI-mode manager, even though the log line above names the platform manager.
		updateUIAppFromMarketManager.tryToUpdateFromSamsungApps(context);
	}
}
