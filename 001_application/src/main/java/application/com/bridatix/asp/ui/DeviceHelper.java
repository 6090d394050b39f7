package application.com.bridatix.asp.ui;

import android.content.Context;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.datamodel.IDevice;

/**
 * Icons of the devices that are not cloud storages, as the device pickers show them.
 */
public class DeviceHelper {

	/**
	 * The device's icon by its kind; a device that is not present gets the dimmed one.
	 */
	public static int getSendToIconByType(CloudGatewayDevicePhysicalType type, boolean presence) {
		// A switch on a null enum throws NullPointerException, so a missing type is handled as
		// UNKNOWN and gets the phone icon.
		if (type == null) {
			type = CloudGatewayDevicePhysicalType.UNKNOWN;
		}
		switch (type) {
			case DEVICE_TAB:
				return presence ? R.drawable.sendto_btn_tab_selector : R.drawable.info_device_tab_dim;
			case PC:
			case SPC:
			case BLURAY:
				return presence ? R.drawable.sendto_btn_pc_selector : R.drawable.info_device_pc_dim;
			case TV:
				return presence ? R.drawable.sendto_btn_tv_selector : R.drawable.info_device_tv_dim;
			// Phones, UNKNOWN and every other kind share the phone icon.
			default:
				return presence ? R.drawable.sendto_btn_phone_selector : R.drawable.info_device_phone_dim;
		}
	}

	/**
	 * The dark icon of how the device is connected, or 0 when there is none to show.
	 */
	public static int getDeviceNetworkModeBlack(Context context, IDevice device) {
		CloudGatewayNetworkMode mode = device.getDeviceNetworkMode();
		if (mode == CloudGatewayNetworkMode.WIFI) {
			return R.drawable.drawer_wlan_nor;
		} else if (mode == CloudGatewayNetworkMode.MOBILE_2G || mode == CloudGatewayNetworkMode.MOBILE_3G || mode == CloudGatewayNetworkMode.MOBILE_LTE) {
			return R.drawable.device_network_mobile_black;
		}
		// Any other mode, or none, has no icon; callers get 0, which is no drawable resource.
		return 0;
	}
}
