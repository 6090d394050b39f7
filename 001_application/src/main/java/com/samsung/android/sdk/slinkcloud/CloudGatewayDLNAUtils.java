/*
 * Sends DLNA renderer IP settings to the Samsung Link platform's content provider. Each method
 * packs its arguments into a Bundle and invokes a named provider method with ContentResolver.call
 * on CloudGatewayMediaStore.CallMethods.CONTENT_URI, discarding any returned Bundle. A lazily
 * created singleton holds the application context.
 */
package com.samsung.android.sdk.slinkcloud;

import android.content.Context;
import android.os.Bundle;

public class CloudGatewayDLNAUtils {
    public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CloudGatewayDLNAUtils.NAME";
    public static final String EXTRA_DEVICE_ID ="com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CloudGatewayDLNAUtils.EXTRA_DEVICE_ID";
    public static final String EXTRA_IP = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CloudGatewayDLNAUtils.EXTRA_IP";
    private static CloudGatewayDLNAUtils sInstance;
    private final Context context;


    /**
     * Rejects a null context up front; after the first call the argument is only null-checked and
     * otherwise ignored.
     */
    public static synchronized CloudGatewayDLNAUtils getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (sInstance == null) {
            sInstance = new CloudGatewayDLNAUtils(context);
        }
        return sInstance;
    }

    private CloudGatewayDLNAUtils(final Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Set the allowed DMR IP of a specific device ID.
     * @param deviceID DLNA DMR ID
     * @param strIP DMR IP
     */
    public void setAllowedDMRIP(int deviceID, String strIP){
		// The device id goes in as an int and the IP as a string under SetAllowedDMRIP keys. No
		// exception from call is caught, so a missing or disabled provider surfaces to the caller.
		Bundle valueArg = new Bundle();
		valueArg.putInt("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_DEVICE_ID", deviceID);
		valueArg.putString("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_IP", strIP);

		context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetAllowedDMRIP.NAME", null, valueArg);
    }
    
    /**
     * Clear the DMR IP setting of a specific device ID.
     * @param deviceID DLNA DMR ID
     */
    public void clearDMRIP(int deviceID){
		// Sends only the device id under its ClearDMRIP key; as in setAllowedDMRIP, the reply is
		// discarded and exceptions propagate.
		Bundle valueArg = new Bundle();
		valueArg.putInt("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.ClearDMRIP.EXTRA_DEVICE_ID", deviceID);

		context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.ClearDMRIP.NAME", null, valueArg);
    }
}
