package com.samsung.android.sdk.slinkcloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

/**
 * This indicates which network to use for a reach. See
 * {@link CloudGatewayMediaStore.Reaches.ReachColumns#NETWORK_MODE}
 * 
 * @hide
 */
public enum CloudGatewayNetworkMode {
    /**
     * Network should be off
     */
    OFF,

    /**
     * Network should use Wi-Fi
     */
    WIFI,

    /**
     * Network should use mobile cellular data, 2G only
     */
    MOBILE_2G,

    /**
     * Network should use mobile cellular data, 3G only
     */
    MOBILE_3G,

    /**
     * Network should use mobile cellular data, LTE only
     */
    MOBILE_LTE,

    /**
     * Network mode is not recognized
     */
    UNKNOWN,
    
    /**
     * Network should use Bluetooth
     */
    BLUETOOTH;
    
    private static final String TAG = CloudGatewayNetworkMode.class.getSimpleName();

    /**
     * Extract the network mode from the cursor
     * 
     * @param cursor the result of a query for {@link CloudGatewayMediaStore.Reaches#CONTENT_URI}
     * @return CloudGatewayNetworkMode
     */
    public static CloudGatewayNetworkMode getNetworkMode(Cursor cursor) {
        // UNKNOWN is returned when the column is missing or the stored text names no constant.
        CloudGatewayNetworkMode result = UNKNOWN;
        try {
            int columnIndex = cursor.getColumnIndexOrThrow("network_mode");
            String str = cursor.getString(columnIndex);
            // An empty or null value is read as OFF rather than UNKNOWN; valueOf is
            // case-sensitive, so "wifi" falls back to UNKNOWN.
            result = TextUtils.isEmpty(str) ? OFF : CloudGatewayNetworkMode.valueOf(str);
        } catch(Exception e) {
            e.printStackTrace();
        	Log.w(TAG, "Unrecognized value for network mode: ", e);
        }
        return result;
    }

    public void toContentValues(ContentValues values) {
        // Stores the constant name, which getNetworkMode reads back through valueOf.
        values.put("network_mode", this.name());
    }
}
