package platform.com.bridatix.asp.ui;

import android.content.Context;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.util.Set;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Icons and labels of devices that are not cloud storages.
 */
public class DeviceHelperSLPF {

	/**
	 * The icon that other apps get for a device: a bitmap resource, one for every size, theme and
	 * state.
	 */
	public static int getExternalIcon(DeviceSLPF device, CloudGatewayMediaStore.Device.IconSize size, CloudGatewayMediaStore.Device.IconTheme theme,
			Set<Integer> states) {
		// Every device gets the same icon. Size, theme and states are not used.
		return R.drawable.default_icon_device;
	}

	/**
	 * How the device is connected (its network mode), or "" when it is off.
	 */
	public static String getDeviceNetworkModeString(Context context, DeviceSLPF device) {
		final CloudGatewayNetworkMode mode = device.getDeviceNetworkMode();
		// A null mode also gives "". Otherwise the label is the enum constant's name, not a
		// localized string.
		return mode == null || mode == CloudGatewayNetworkMode.OFF ? "" : mode.name();
	}
}
