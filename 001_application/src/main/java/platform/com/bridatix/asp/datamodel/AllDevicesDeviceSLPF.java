/*
 * A pseudo device that stands for every device at once. It reports the fixed id -1, always reports
 * itself present and flags itself as the all-devices device. On each call it reads its display
 * name and transfer name from string resources, through the application object fetched from
 * ServiceLocatorSLPF.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.Context;

import com.samsung.android.slinkcloud.R;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

public class AllDevicesDeviceSLPF extends DeviceSLPF {
	public static final int ALL_DEVICES_DEVICE_ID = -1;


	public AllDevicesDeviceSLPF(Context context) {
		super(context);
	}
	
	@Override
	public int getId() {
		return ALL_DEVICES_DEVICE_ID;
	}
	
	@Override
	public String getDisplayName() {
		return ServiceLocatorSLPF.get(IASPApplication2.class).getResources().getString(R.string.all_devices);
	}
	
	@Override
	public String getTransferDisplayName() {
		return ServiceLocatorSLPF.get(IASPApplication2.class).getResources().getString(R.string.all_devices_transfer);
	}
	
	@Override
	public boolean isPresence() {
		return true;
	}

	@Override
	public boolean isAllDevicesDevice() {
		return true;
	}
}
