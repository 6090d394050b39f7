/*
 * A stand-alone Device entry with the fixed id -1 that represents every device at once. It always
 * reports itself as present and as the all-devices entry, and it reads its two display names from
 * string resources through the application found by ServiceLocator.
 */
package application.com.bridatix.asp.datamodel;

import android.content.Context;

import application.com.bridatix.asp.ASPApplication;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.ServiceLocator;

public class AllDevicesDevice extends Device {
	
	public AllDevicesDevice(Context context) {
		super(context, ALL_DEVICES_DEVICE_ID);
	}
	
	/**
	 * Passed to the superclass constructor and also returned directly by getId, so the id is fixed
	 * whatever the superclass stores.
	 */
	public static final int ALL_DEVICES_DEVICE_ID = -1;
	
	@Override
	public int getId() { return ALL_DEVICES_DEVICE_ID; }

	@Override
	public String getDisplayName() {
		return ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.all_devices);
	}

	@Override
	public String getTransferDisplayName() {
		return ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.all_devices_transfer);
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
