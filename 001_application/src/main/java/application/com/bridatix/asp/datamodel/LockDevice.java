/*
 * A Device entry with the fixed id -9999 whose display and transfer names both come from the
 * lock_device string resource. Like the all-devices entry it always reports itself as present and
 * returns true from isAllDevicesDevice.
 */
package application.com.bridatix.asp.datamodel;

import android.content.Context;

import application.com.bridatix.asp.ASPApplication;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.ServiceLocator;

public class LockDevice extends Device {

	public LockDevice(Context context) {
		super(context, LOCKDEVICE_ID);
	}

    /**
     * A negative id, distinct from the -1 used by AllDevicesDevice.
     */
    public static final int LOCKDEVICE_ID = -9999;
	
	@Override
	public int getId() { return LOCKDEVICE_ID; }

	@Override
	public String getDisplayName() {
		return ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.lock_device);
	}

	@Override
	public String getTransferDisplayName() {
		return ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.lock_device);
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
