package com.samsung.android.sdk.slinkcloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

/**
 * An enum for the different types of transports used to access a Device.
 */
public enum CloudGatewayDeviceTransportType {
	/**
	 * The device can be accessed over a local network.
	 */
	LOCAL,

	/**
	 * The device can be accessed through Samsung Link.
	 */
	SLINK,

	/**
	 * The device is a web storage service.
	 */
	WEB_STORAGE,

	/**
	 * The device is unregistered.
	 */
	UNREGISTERED,

	/**
	 * The transport type is unknown or unrecognized.
	 */
	UNKNOWN,
	
	/**
	 * The device is a wearable device.
	 */
	WEARABLE;

	private static final String TAG = CloudGatewayDeviceTransportType.class.getSimpleName();

	/**
	 * Unknown stored names map to UNKNOWN; a null value or a bad cursor position throws instead.
	 */
	public static CloudGatewayDeviceTransportType getDeviceTransportType(final Cursor cursor) {
		final int columnIndex = cursor.getColumnIndexOrThrow("transport_type");
		final String value = cursor.getString(columnIndex);
		try {
			return CloudGatewayDeviceTransportType.valueOf(value);
		} catch (final IllegalArgumentException e) {
			Log.w(TAG, "Unrecognized value for deviceTransportType: " + value, e);
			return UNKNOWN;
		}
	}

	public void toContentValues(final ContentValues cv) {
		// Writes the name that getDeviceTransportType parses back.
		cv.put("transport_type", name());
	}
}
