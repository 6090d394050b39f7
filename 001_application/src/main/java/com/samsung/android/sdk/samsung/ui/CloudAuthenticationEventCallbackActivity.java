package com.samsung.android.sdk.samsung.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * The screen that CloudGatewayStorageUtils.createCloudAuthenticationEventHandlerIntent names: a cloud
 * storage's sign-in failed (the authentication event, its broadcast as EXTRA_ORIGINAL_INTENT), so the
 * user signs in to that storage again on its sign-in screen. A storage whose sign-in screen is up (its device
 * pending setup) gets no second one: its plug-in fails until that sign-in hands it the account.
 */
public class CloudAuthenticationEventCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent event = getIntent().getParcelableExtra(CloudGatewayStorageUtils.EXTRA_ORIGINAL_INTENT);
		// When the event or its device id is missing, -1 is used as the device id for the lookup
		// below.
		final int deviceId = event == null ? -1 : event.getIntExtra("DEVICE_ID_EXTRA_KEY", -1);
		final Cursor cursor = getContentResolver().query(CloudGatewayMediaStore.Device.CONTENT_URI, new String[] {CloudGatewayMediaStore.Device.WEB_STORAGE_TYPE},
				"_id = ?", new String[] {String.valueOf(deviceId)}, null);
		final DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(deviceId);
		if (cursor != null) {
			// Only a device row that has a storage type gets a sign-in screen. A device that
			// DataModelSLPF does not know is still sent to sign in again.
			if (cursor.moveToFirst() && cursor.getString(0) != null && (device == null || !device.getPendingSetup())) {
				startActivity(CloudGatewayStorageUtils.getInstance(this).createStorageSignInIntent(cursor.getString(0)));
			}
			cursor.close();
		}
		// The activity finishes in every case. It sets no content of its own and only hands off to
		// the sign-in screen.
		finish();
	}
}
