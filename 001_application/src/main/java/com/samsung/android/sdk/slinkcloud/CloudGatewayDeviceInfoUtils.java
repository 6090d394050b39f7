/*
 * Queries device details from the Samsung Link platform's content provider through
 * ContentResolver.call, and checks the file system for a native library. Both query methods pack
 * their arguments into a Bundle and call a named provider method. A failed or empty call is logged
 * and becomes a null result. A lazily created singleton holds the application context.
 */
package com.samsung.android.sdk.slinkcloud;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class CloudGatewayDeviceInfoUtils {
    private static final String TAG = "mfl_ApiLib_" + CloudGatewayDeviceInfoUtils.class.getSimpleName();

    private static CloudGatewayDeviceInfoUtils sInstance;
    
    private final Context context;
    
    public static synchronized CloudGatewayDeviceInfoUtils getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (sInstance == null) {
            sInstance = new CloudGatewayDeviceInfoUtils(context);
        }
        return sInstance;
    }

    private CloudGatewayDeviceInfoUtils(final Context context) {
        this.context = context.getApplicationContext();
    }
    
    /**
     * Get device information using the "info" command.
     * 
     * @param deviceId
     * @return the result string, or null if the call gave no result
     */
    public String getDeviceInfo(int deviceId) {
        return getDeviceInfo(deviceId, "info");
    }
    public String getDeviceInfo(int deviceId, String strCmd) {
    	Bundle ext = new Bundle();
    	// The int id is stored with putLong, so it travels as a long value.
    	ext.putLong("INTENT_ARG_DEVICE_ID", deviceId);
    	ext.putString("INTENT_ARG_DEVICE_CMD", strCmd);
    	Bundle result = null;
    	// Only IllegalArgumentException is caught, which ContentResolver.call throws for an
    	// unknown provider URI; any other exception reaches the caller.
    	try{
    		result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
    				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetDeviceInfo.NAME", null, ext);
    	}catch(IllegalArgumentException e){
    		Log.e(TAG, "IllegalArgumentException ::maybe platform disabled ");
    	}
        
    	String strResult = null;
    	if(result == null){
    		Log.e(TAG, "::getDeviceInfo result is null");
    	}else{
    		// Reads method_result_str; if the reply lacks that key, the result is null as well.
    		strResult = result.getString("method_result_str");
    	}
    	return strResult;
    }

    public boolean doesLocalMultimediaFrameworkSupportSCS() {
    	// Returns true only when this fixed library path exists; nothing is loaded.
    	return new File("/system/lib/libSLinkNTSMngr_jni.so").exists();
    }

    /**
     * Request information of the given type for a device.
     * 
     * @param strCMD information type
     * @param msID device id
     * @return the result bundle, or null if the call gave no result
     */
    public Bundle getVersatileInformation(String strCMD, int msID) {
    	Bundle ext = new Bundle();
    	ext.putString("INTENT_ARG_INFO_TYPE", strCMD);
    	ext.putLong("INTENT_ARG_DEVICEID", msID);
    	Bundle result = null;
    	// Unlike getDeviceInfo, every exception is caught here, so a failed call yields null
    	// instead of throwing.
    	try{
    		result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
    				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVersatileInformation.NAME", null, ext);
    	}catch(Exception e){
    		Log.e(TAG, "Exception ::maybe platform disabled ");
    	}
        
    	if(result == null){
    		Log.e(TAG, "::getDeviceInfo result is null");
    		result = null;
    	}
    	// Returns the provider's whole reply Bundle and leaves reading its keys to the caller.
    	return result;
    }
}
