package uicommon.com.bridatix.asp.util;

import android.app.Activity;
import android.app.Fragment;

import com.samsung.android.slinkcloud.R;

import platform.com.bridatix.asp.util.DLNAUtilsSLPF;
import uicommon.com.bridatix.asp.datamodel.IDLNADevice;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;

/**
 * The app's name for the platform's DLNA helpers, DLNAUtilsSLPF, with the check that the screens
 * make before they show content on another display.
 */
public class DLNAUtils extends DLNAUtilsSLPF {

	public static boolean handleInvalidChangeDisplayConditions(IDLNADevice.DeviceType deviceType, IDevice sourceDevice, Fragment fragment) {
		// The fragment must be attached, since its activity shows the dialog; the source device is
		// always checked.
		return handleInvalidChangeDisplayConditions(deviceType, sourceDevice, fragment.getActivity(), true);
	}

	/**
	 * Tells the user why the content can't go to a display (no Wi-Fi, the source device is not
	 * reachable, no display found) and returns whether it may. This build finds no DLNA displays
	 * (refreshChangeDisplayDevices finds none), so it always tells why and returns false.
	 */
	public static boolean handleInvalidChangeDisplayConditions(IDLNADevice.DeviceType deviceType, IDevice sourceDevice, Activity activity,
			boolean checkSourceDevice) {
		final int messageId;
		// Wi-Fi is checked first, so with no Wi-Fi the source device is not asked. The source is
		// skipped when it is null or when checkSourceDevice is false.
		if (!NetworkUtil.isWiFiConnected()) {
			messageId = R.string.dlna_device_list_no_wifi;
		} else if (checkSourceDevice && sourceDevice != null && !sourceDevice.isPresence()) {
			messageId = R.string.failed_to_connect;
		} else {
			messageId = R.string.dlna_device_list_no_devices;
		}
		log("DLNAUtils", "::handleInvalidChangeDisplayConditions: " + deviceType + " message " + messageId);
		// activity must not be null; the dialog needs its fragment manager.
		ErrorDialogBuilder.showSimpleErrorDialog(activity.getFragmentManager(), messageId);
		return false;
	}
}
