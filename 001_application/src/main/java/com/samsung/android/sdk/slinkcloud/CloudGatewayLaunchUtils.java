package com.samsung.android.sdk.slinkcloud;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

/**
 * <p>
 * Utilities which assist in launching to a particular UI that is provided by
 * Samsung Link Platform.
 * </p>
 */
public class CloudGatewayLaunchUtils {
	/////////////////////////////////////////////////////////////////////////////
	// Constants

	private static final String TAG = "mfl_ApiLib_"
			+ CloudGatewayLaunchUtils.class.getSimpleName();

	public static final String EXTRA_LAUNCH_TO_DEVICE_ID = "com.samsung.android.sdk.slinkcloud.CloudGatewayLaunchUtils.EXTRA_LAUNCH_TO_DEVICE_ID";

	public static final String EXTRA_LAUNCH_TO_CONTENT_TYPE = "com.samsung.android.sdk.slinkcloud.CloudGatewayLaunchUtils.EXTRA_LAUNCH_TO_CONTENT_TYPE";

	public static final String BROADCAST_SAMSUNG_LINK_STARTED = "com.samsung.android.sdk.slinkcloud.CloudGatewayLaunchUtils.BROADCAST_SAMSUNG_LINK_STARTED";

	public static final String BROADCAST_SAMSUNG_LINK_EXITED = "com.samsung.android.sdk.slinkcloud.CloudGatewayLaunchUtils.BROADCAST_SAMSUNG_LINK_EXITED";

	/**
	 * The fixed ids to that can be used to launch to a particular content type
	 */
	public static class LaunchToContentTypes {

		public static final long DEFAULT = -1L;
		public static final long PHOTO = 1L;
		public static final long MUSIC = 2L;
		public static final long VIDEO = 3L;
		public static final long DOCUMENT = 4L;
		public static final long FILES = 5L;
	}

	private CloudGatewayLaunchUtils() {
	}

	/**
	 * Create an intent that can be used to start an activity to launch to a
	 * particular device
	 * 
	 * @param deviceId
	 * @param initialContentType
	 */
	public static Intent createLaunchToDeviceIntent(long deviceId, long initialContentType) {
		// The action and the component class name are the same string; the explicit component
		// picks the target package regardless of the action.
		Log.v(TAG, "::createLaunchToDeviceIntent() - deviceId:" + deviceId);

		Intent ret = new Intent("platform.com.bridatix.asp.ui.MobileChargesNotificationActivity");
		ret.setComponent(new ComponentName("com.samsung.android.cloudmanager",
				"platform.com.bridatix.asp.ui.MobileChargesNotificationActivity"));
		// Both values are written as long extras, so a receiver must read them with getLongExtra.
		ret.putExtra(EXTRA_LAUNCH_TO_DEVICE_ID, deviceId);
		ret.putExtra(EXTRA_LAUNCH_TO_CONTENT_TYPE, initialContentType);
		return ret;
	}

}
