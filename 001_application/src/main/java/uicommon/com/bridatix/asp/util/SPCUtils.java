package uicommon.com.bridatix.asp.util;

import android.content.Context;

import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.util.SPCUtilsSLPF;
import uicommon.com.bridatix.asp.datamodel.IDevice;

/**
 * The app's name for the platform's N-Screen (SPC, HomeSync) helpers, SPCUtilsSLPF, taking the
 * app's devices.
 */
public class SPCUtils extends SPCUtilsSLPF {

	private static final String TAG = "mfl_SPCUtils";

	public static boolean startMiniControllerForNScreen(Context context, IDevice device) {
		// The app's device is mapped to the platform's device by id. A null device is passed on as
		// null.
		return startMiniControllerForNScreen(context, device == null ? null : DataModelSLPF.getInstance().getDeviceById(device.getId()));
	}

	/**
	 * Stand-in for the SPC (HomeSync) device's native player, a device that this build does not
	 * include: no SPC answers, so the start is refused and the caller shows that it cannot play.
	 */
	public static boolean startSPCNativePlayer(Context context, IDevice device, JSONObject payload) {
		// device may be null; the log then names null.
		Log.w(TAG, "::startSPCNativePlayer: no SPC player is reachable for " + (device == null ? null : device.getDisplayName()));
		return false;
	}
}
