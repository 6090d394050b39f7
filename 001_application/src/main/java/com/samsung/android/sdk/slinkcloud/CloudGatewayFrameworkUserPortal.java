/*
 * Sends device-related requests to the media store's call endpoint: renaming a device, turning one
 * on, deregistering one, a background wake-up push, setting device info and reporting usage. Each
 * request uses ContentResolver.call with a fixed method name. A single process-wide instance keeps
 * the application context. The three boolean methods read "method_result" from the reply and
 * return false when the call failed or returned no bundle. The three void methods discard the
 * reply. Only updateuserDeviceName also catches NullPointerException; the others catch only
 * IllegalArgumentException.
 */
package com.samsung.android.sdk.slinkcloud;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Device related requests sent through the call methods of
 * {@link com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore}.
 */
public class CloudGatewayFrameworkUserPortal {
	/* constants */
	private static final String TAG = "mfl_ApiLib_" + CloudGatewayFrameworkUserPortal.class.getSimpleName();

	private static CloudGatewayFrameworkUserPortal sInstance;
	
	private final Context context;
	
	public static synchronized CloudGatewayFrameworkUserPortal getInstance(Context context) {
		if (context == null) throw new NullPointerException("context is null");
		if (sInstance == null) sInstance = new CloudGatewayFrameworkUserPortal(context);
		return sInstance;
	}
	
	private CloudGatewayFrameworkUserPortal(Context context) {
		this.context = context.getApplicationContext();
	}


	/////////////////////////////////////////////////////////////////////////////
	// UserPortalStore
	public boolean updateuserDeviceName(String newName, String imeino) {

		Bundle extra = new Bundle();
		// The name and IMEI travel in the extras bundle, not in the call's string argument.
		extra.putString("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_NAME", newName);
		extra.putString("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_IMEI", imeino);

		Bundle ret = null;
		try {
			ret = this.context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.UpdateUserDeviceName.NAME", null, extra);
		} catch (NullPointerException e) {
			Log.e(TAG, "::updateuserDeviceName this.context.getContentResolver().call null");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "::updateuserDeviceName maybe platform is disabled");
		}

		boolean result = false;
		if (ret == null) {
			Log.e(TAG, "::updateuserDeviceName result is null");
		} else {
			// Bundle.getBoolean gives false when the key is missing, so a reply without a result
			// also counts as failure.
			result = ret.getBoolean("method_result");
		}

		return result;
	}

	public boolean turnOnDevice(String imei) {
		Bundle ret = null;
		try {
			ret = this.context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.TurnOnDevice.NAME", imei, null);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "::turnOnDevice maybe platform is disabled");
		}

		boolean result = false;
		if (ret == null) {
			Log.e(TAG, "::turnOnDevice result is null");
		} else {
			result = ret.getBoolean("method_result");
		}

		return result;
	}

	public boolean deregisterDevice(final long cloudDeviceId) {
		Bundle ret = null;
		try {
			// The numeric id is sent as its decimal string; for example, 42L becomes "42".
			ret = this.context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
					"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.DeregisterDevice.NAME", String.valueOf(cloudDeviceId), null);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "::deregisterDevice maybe platform is disabled");
		}

		boolean result = false;
		if (ret == null) {
			Log.e(TAG, "::deregisterDevice result is null");
		} else {
			result = ret.getBoolean("method_result");
		}

		return result;
	}

	public void sendWakeupPushInBackground() {
		try {
			// The reply is ignored, so the caller cannot tell whether the push was queued.
			this.context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
					"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SendWakeupPushInBackground.NAME", null, null);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "::sendWakeupPushInBackground maybe platform is disabled");
		}
	}

	public void setDeviceInfo() {
		try {
			this.context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
					"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetDeviceInfo.NAME", null, null);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "::setDeviceInfo maybe platform is disabled");
		}
	}

	public void reportUsageStat(final int appsId) {
		try {
			this.context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
					"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SendUsageStat.NAME", String.valueOf(appsId), null);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "::reportUsageStat maybe platform is disabled");
		}
	}
}
