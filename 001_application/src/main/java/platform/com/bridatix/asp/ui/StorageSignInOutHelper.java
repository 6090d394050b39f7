package platform.com.bridatix.asp.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.net.ConnectException;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.StorageGatewayManager;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Signs the user out of a cloud storage device: the provider is marked logged out, the device's
 * transfers, files, plug-in state and tokens are dropped (DeviceSLPF.delete), and the change is
 * broadcast so that the provider list syncs again.
 */
public class StorageSignInOutHelper {

	public static final String BROADCAST_SIGNOUT = "platform.com.bridatix.asp.ui.StorageSignInOutHelper.BROADCAST_SIGNOUT";

	private final Context context;

	public StorageSignInOutHelper(Context context) {
		// Holds the application context, not the caller's, so the helper keeps no activity alive.
		this.context = context.getApplicationContext();
	}

	public void signOutOfStorageService(DeviceSLPF device) {
		if (device == null) {
			return;
		}
		try {
			StorageGatewayManager.getInstance(context).logout(device.getWebStorageType());
		} catch (ConnectException e) {
			Log.w("mfl_StorageSignInOutHelper", "logout failed for " + device.getWebStorageType(), e);
		}
		device.delete();
		Intent intent = new Intent(BROADCAST_SIGNOUT);
		// The device is already deleted, so receivers get only its id to match on.
		intent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
