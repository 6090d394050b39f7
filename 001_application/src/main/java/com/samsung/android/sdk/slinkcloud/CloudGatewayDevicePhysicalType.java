/*
 * Lists the physical kinds of device and converts them to and from the physical_type column, which
 * stores the constant's name. Reading maps unrecognized text or an unreadable row to UNKNOWN.
 */
package com.samsung.android.sdk.slinkcloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

public enum CloudGatewayDevicePhysicalType {
    DEVICE_PHONE, 
    DEVICE_TAB, 
    PC, 
    BLURAY, 
    CAMERA, 
    SPC, 
    TV,
    DEVICE_PHONE_WINDOWS, 
    UNKNOWN, 
    WEARABLE_DEVICE;
    
    private static final String TAG = CloudGatewayDevicePhysicalType.class.getSimpleName();

	public static CloudGatewayDevicePhysicalType getDevicePhysicalType(final Cursor cursor) {
        // A missing column throws IllegalArgumentException here, outside the try blocks, so it
        // reaches the caller.
        final int columnIndex = cursor.getColumnIndexOrThrow("physical_type");
        final CloudGatewayDevicePhysicalType devicePhysicalType;
        try {
            // Throws CursorIndexOutOfBoundsException when the cursor is not on a row, for example
            // before moveToFirst; that case is mapped to UNKNOWN.
            final String value = cursor.getString(columnIndex);
            try {
                devicePhysicalType = CloudGatewayDevicePhysicalType.valueOf(value);
            } catch (final IllegalArgumentException e) {
                Log.w(TAG, "Unrecognized value for devicePhysicalType: " + value, e);
                return UNKNOWN;
            }
        } catch (CursorIndexOutOfBoundsException ce) {
            Log.w(TAG, "Column index: " + columnIndex, ce);
            return UNKNOWN;
        }

        return devicePhysicalType;
    }

    public void toContentValues(final ContentValues cv) {
        // Writes name(), so TV is stored as "TV" and read back by valueOf as TV.
        cv.put("physical_type", name());
    }
}
