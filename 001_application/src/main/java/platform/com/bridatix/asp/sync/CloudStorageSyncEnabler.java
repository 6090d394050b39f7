/*
 * Tracks, in a process-wide singleton, whether cloud storage sync is enabled, meaning whether a
 * fixed package holds a fixed permission. The value is computed once on creation without notifying
 * anyone; refresh recomputes it and sends a local broadcast only when the value flips.
 */
package platform.com.bridatix.asp.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStorageSyncEnabler {
	private static CloudStorageSyncEnabler sInstance;
	private static final Logger logger = LoggerFactory.getLogger(CloudStorageSyncEnabler.class);
	public static final String ACTION_CLOUD_ENABLED_STATE_CHANGED = CloudStorageSyncEnabler.class.getName() + "_ACTION_CLOUD_ENABLED_STATE_CHANGED";
	
	private final Context mContext;
	private boolean mEnabled;

	public static synchronized CloudStorageSyncEnabler getInstance(final Context context) {
		if (sInstance == null) {
			sInstance = new CloudStorageSyncEnabler(context);
		}
		return sInstance;
	}

	private CloudStorageSyncEnabler(final Context context) {
		// Keeps the application context, so the singleton holds no reference to the caller's
		// component.
		mContext = context.getApplicationContext();
		refreshInner(false);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void refresh() {
		refreshInner(true);
	}

	/**
	 * Synchronized so that two concurrent refreshes cannot both see the old value and both
	 * broadcast.
	 */
	private synchronized void refreshInner(boolean sendBroadcast) {
		final int checkPermissionResult = mContext.getPackageManager().checkPermission("com.samsung.android.sdk.slinkcloud.permission.PRIVATE_ACCESS", "com.samsung.android.cloudmanager");
		if (checkPermissionResult == PackageManager.PERMISSION_GRANTED) {
			if (!isEnabled()) {
				logger.info("Enabling cloud storage sync");
				mEnabled = true;
				if (sendBroadcast) {
					sendBroadcast();					
				}
			}
		} else {
			if (isEnabled()) {
				logger.info("Disabling cloud storage sync");
				mEnabled = false;
				if (sendBroadcast) {
					sendBroadcast();
				}
			}
		}
	}

	private void sendBroadcast() {
		// Local broadcast: only receivers inside this app that are registered for this action get
		// it.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_CLOUD_ENABLED_STATE_CHANGED));		
	}
}
