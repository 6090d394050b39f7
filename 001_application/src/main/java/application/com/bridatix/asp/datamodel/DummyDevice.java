/*
 * A Device entry with the fixed id 9999 whose display name and transfer name both come from the
 * cloud_sign_column string resource. It always reports itself as present and returns true from
 * isAllDevicesDevice, so callers that check that flag treat it like the all-devices entry.
 */
package application.com.bridatix.asp.datamodel;

import android.content.Context;

import application.com.bridatix.asp.ASPApplication;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.ServiceLocator;

public class DummyDevice extends Device {

	public DummyDevice(Context context) {
		super(context, DUMMYDEVICE_ID);
	}

	/**
	 * The constructor and getId both use this value; a real device that also had id 9999 would be
	 * indistinguishable by id alone.
	 */
	public static final int DUMMYDEVICE_ID = 9999;

	@Override
	public int getId() {
		return DUMMYDEVICE_ID;
	}

	@Override
	public String getDisplayName() {
		return ServiceLocator.get(ASPApplication.class)
				.getResources()
				.getString(R.string.cloud_sign_column);
	}

	@Override
	public String getTransferDisplayName() {
		return ServiceLocator.get(ASPApplication.class)
				.getResources()
				.getString(R.string.cloud_sign_column);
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
