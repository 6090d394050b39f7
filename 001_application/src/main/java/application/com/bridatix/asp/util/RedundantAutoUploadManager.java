/*
 * Decides whether to show a prompt about cloud storage apps that already sync on their own, and
 * rations that prompt through a dismissal backoff kept in shared preferences. One instance is
 * built from the application context and fills static fields: the account manager, the preferences
 * and the list of matching storages. isCloudStoragesSyncAutomatically first asks getShowOrNot,
 * then walks the data model's signed-in web storage devices and rebuilds the list that
 * getSyncStorageList hands out, so callers should run the check before reading the list. dismiss
 * moves the backoff forward, and startCloudClient opens the app for a chosen storage constant.
 */
package application.com.bridatix.asp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import application.com.bridatix.asp.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;

public class RedundantAutoUploadManager {

	private static final String TAG = RedundantAutoUploadManager.class.getSimpleName();

	// Cloud Storage Provider
	public static final String DROPBOX = "application.com.bridatix.asp.Dashboard.RedundantAutoUploadManager.DROPBOX";
	public static final String GOOGLE_DRIVE = "application.com.bridatix.asp.Dashboard.RedundantAutoUploadManager.GOOGLE_DRIVE";
	public static final String ONEDRIVE = "application.com.bridatix.asp.Dashboard.RedundantAutoUploadManager.ONEDRIVE";

	private static AccountManager mAccountManager;
	private static Context mContext;
	/**
	 * Ten minutes in milliseconds (1000 * 60 * 10 = 600000), added to the stored interval on each
	 * dismiss.
	 */
	private final static int DEFAULT_INTERVAL_TIME = 1000 * 60 * 10;

	private static ArrayList<String> mSyncStorageList;

	private static SharedPreferences mSharedPreferences;

	private static final String LAST_INTERVAL_TIME = "LastIntervalTime";
	private static final String LAST_DISMISS_COUNT = "LastDismissCount";
	private static final String LAST_DISMISS_TIME = "LastDismissTime";

	private static RedundantAutoUploadManager sInstance = null;

	/**
	 * The null check runs on every call, so a null context throws even after the instance exists;
	 * later contexts are otherwise ignored.
	 */
	public synchronized static RedundantAutoUploadManager getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		if (sInstance == null) {
			sInstance = new RedundantAutoUploadManager(context);
		}
		return sInstance;
	}

	private RedundantAutoUploadManager(Context context) {
		mContext = context.getApplicationContext();
		mAccountManager = AccountManager.get(mContext);
		mSharedPreferences = mContext.getSharedPreferences("RedundantAutoUploadManager", Context.MODE_PRIVATE);

		mSyncStorageList = new ArrayList<String>();
	}

	public boolean isCloudStoragesSyncAutomatically() {
		int sameCount = 0;
		// Clearing before the show check means the list is empty whenever the method returns false
		// early.
		mSyncStorageList.clear();

		if (!getShowOrNot())
			return false;

		IDataModel dataModel = DataModel.getInstance();
		Collection<IDevice> deviceList = dataModel.getDevices();

		for (IDevice device : deviceList) {
			if (device.isWebStorageSignedIn()) {
				String alias = device.getAliasName();

				// Dropbox devices are skipped, so DROPBOX is never added to the list even though
				// startCloudClient accepts it.
				if (StringUtils.equals(alias, "Dropbox")) {
					continue;
				} else if (StringUtils.equals(alias, "Google Drive")) {
					// Only the first account of the type is checked; with no accounts nothing is
					// added for this device.
					Account[] accounts = mAccountManager.getAccountsByType("com.google");
					try {
						if (accounts.length > 0) {
							// getSyncAutomatically reports the per-account, per-authority
							// auto-sync setting, and any exception from the lookup is logged and
							// treated as not syncing.
							if (ContentResolver.getSyncAutomatically(accounts[0], "com.google.android.apps.docs")) {
								mSyncStorageList.add(GOOGLE_DRIVE);
								sameCount++;
							}
						}
					} catch (Exception e) {
						Log.d(TAG, e.getMessage());
					}

				} else if (StringUtils.equals(alias, "OneDrive")) {
					Account[] accounts = mAccountManager.getAccountsByType("com.microsoft.skydrive");
					try {
						if (accounts.length > 0) {
							if (ContentResolver.getSyncAutomatically(accounts[0], "media")) {
								mSyncStorageList.add(ONEDRIVE);
								sameCount++;
							}
						}
					} catch (Exception e) {
						Log.d(TAG, e.getMessage());
					}
				}
			}
		}
		// True once at least one storage was added, in which case the list is non-empty.
		return sameCount >= 1? true : false;
	}

	/**
	 * Returns the live list, not a copy, so its contents change on the next
	 * isCloudStoragesSyncAutomatically call.
	 */
	public ArrayList<String> getSyncStorageList() {
		return mSyncStorageList;
	}


	public void startCloudClient(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		Intent intent = null;

		// Unmatched names leave the intent null, and nothing is started if the target app is not
		// installed.
		if (packageName.equals(DROPBOX)) {
			intent = packageManager.getLaunchIntentForPackage("com.dropbox.android");
		}
		if (packageName.equals(GOOGLE_DRIVE)) {
			intent = packageManager.getLaunchIntentForPackage("com.google.android.apps.docs");
		}
		if (packageName.equals(ONEDRIVE)) {
			intent = packageManager.getLaunchIntentForPackage("com.microsoft.skydrive");
		}
		if (intent != null) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Example: the first dismiss at time T stores count 1, time T and interval 600000, so the
	 * prompt can return after T plus ten minutes; the second dismiss makes the count 2, and
	 * getShowOrNot then always returns false.
	 */
	public void dismiss() {
		int dismissCount = getLastDismissCount();
		setLastDismissCount(dismissCount + 1);
		long nowTime = System.currentTimeMillis();
		setLastDismissTime(nowTime);
		long time = getLastIntervalTime();
		setLastIntervalTime(time + DEFAULT_INTERVAL_TIME);
	}

	/**
	 * With fresh preferences the count, time and interval all default to 0, so the prompt shows as
	 * soon as the clock is past 0; it also needs fewer than two dismissals and an interval under
	 * 30 minutes (1800000 ms).
	 */
	public boolean getShowOrNot() {
		if (getLastDismissCount() < 2) {
			long nowTime = System.currentTimeMillis();
			long lastTime = getLastDismissTime();
			long interval = getLastIntervalTime();

			if (interval < 30 * 60 * 1000) {
				if (nowTime > lastTime + interval) {
					return true;
				}
			}
		}
		return false;
	}

	private int getLastDismissCount() {
		int count = mSharedPreferences.getInt(LAST_DISMISS_COUNT, 0);
		Log.d(TAG, "getLastDismissCount:" + count);
		return count;
	}

	private void setLastDismissCount(int count) {
		// commit writes synchronously, so the value is on disk before the method returns.
		mSharedPreferences.edit().putInt(LAST_DISMISS_COUNT, count).commit();
		Log.d(TAG, "setLastDismissCount:" + count);
	}

	private Long getLastDismissTime() {
		Long time = mSharedPreferences.getLong(LAST_DISMISS_TIME, 0);
		Log.d(TAG, "getLastDismissTime:" + time);
		return time;
	}

	private void setLastDismissTime(Long time) {
		mSharedPreferences.edit().putLong(LAST_DISMISS_TIME, time).commit();
		Log.d(TAG, "setLastDismissTime:" + time);
	}

	private Long getLastIntervalTime() {
		Long interval = mSharedPreferences.getLong(LAST_INTERVAL_TIME, 0);
		Log.d(TAG, "getLastIntervalTime:" + interval);
		return interval;
	}

	private void setLastIntervalTime(Long interval) {
		mSharedPreferences.edit().putLong(LAST_INTERVAL_TIME, interval).commit();
		Log.d(TAG, "setLastIntervalTime:" + interval);
	}
}
