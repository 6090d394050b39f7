package com.samsung.android.sdk.slinkcloud;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Singleton that sends remote folder commands to the platform provider.
 */
public class CloudGatewayFileBrowserUtils {
    private static final String TAG = "mfl_ApiLib_" + CloudGatewayFileBrowserUtils.class.getSimpleName();

    /**
     * Command codes passed as INTENT_ARG_CMD; the provider interprets these numbers, so they must
     * not change.
     */
    public static final int REMOTE_FOLDER_MKDIR       = 1;
    public static final int REMOTE_FOLDER_RMDIR       = 2;
    public static final int REMOTE_FOLDER_RENAME      = 3;
    public static final int REMOTE_FOLDER_MOVE        = 4;
    public static final int REMOTE_FOLDER_COPY        = 5;

    private static CloudGatewayFileBrowserUtils sInstance;
    
    private final Context context;

    public static synchronized CloudGatewayFileBrowserUtils getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (sInstance == null) {
            sInstance = new CloudGatewayFileBrowserUtils(context);
        }
        return sInstance;
    }

    private CloudGatewayFileBrowserUtils(final Context context) {
        this.context = context.getApplicationContext();
    }
    
    /**
     * Get current error code for file browser.
     */
    public int getErrorCode() {
    	// There is no try/catch and no null check, so a missing provider or a null result throws.
    	Bundle res = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
    			"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetASP10FileBrowserErrorCode.NAME",
																							null, null);
        int errorCode =  res.getInt("method_result");
        return errorCode;
    }
    
    /**
     * Sends a remote folder control command.
     *  
     * @param msID device id
     * @param nCmd command, one of the REMOTE_FOLDER_* values
     * @param parentDirectoryId
     * @param sourceId
     * @param newItem
     * @return the boolean result, or false if the call gave no result
     */
    public boolean mrrControlCommand(int msID, int nCmd, String parentDirectoryId, String sourceId,String newItem) {
    	Bundle ext = new Bundle();
    	// The int device id is widened to a long, as the provider expects.
    	ext.putLong("INTENT_ARG_DEVICEID", msID);
    	ext.putInt("INTENT_ARG_CMD", nCmd);
    	ext.putString("INTENT_ARG_PARENTDIRECTORYID", parentDirectoryId);
    	ext.putString("INTENT_ARG_SOURCEID", sourceId);
    	ext.putString("INTENT_ARG_NEWITEM", newItem);
    	Bundle result = null;
    	try{
    		result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
    				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.MRRControl.NAME", null, ext);
    	}catch(Exception e){
    		Log.e(TAG, "Exception ::maybe platform disabled ");
    		e.printStackTrace();
    	}
        
    	// False covers both a failed call and a command the provider reports as failed.
    	boolean bResult = false;
    	if(result == null){
    		Log.e(TAG, "::mrrControlCommand result is null");
    	}else{
    		bResult = result.getBoolean("method_result");
    	}
    	return bResult;
    }

    /**
     * Sends a remote folder control command and returns its string result.
     * @param msID device id
     * @param nCmd command, one of the REMOTE_FOLDER_* values
     * @param parentDirectoryId
     * @param sourceId
     * @param newItem
     * @return the result string, "OK" if the result has none, or null if the call gave no result
     */
    public String mrrControlCommandWithStringReturn(int msID, int nCmd, String parentDirectoryId, String sourceId,String newItem) {
    	Bundle ext = new Bundle();
    	ext.putLong("INTENT_ARG_DEVICEID", msID);
    	ext.putInt("INTENT_ARG_CMD", nCmd);
    	ext.putString("INTENT_ARG_PARENTDIRECTORYID", parentDirectoryId);
    	ext.putString("INTENT_ARG_SOURCEID", sourceId);
    	ext.putString("INTENT_ARG_NEWITEM", newItem);
    	Bundle result = null;
    	try{
    		result = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
    				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.MRRControl.NAME", null, ext);
    	}catch(Exception e){
    		Log.e(TAG, "Exception ::maybe platform disabled ");
    		e.printStackTrace();
    	}
        
    	// Null means the call itself failed; "OK" means it succeeded with no string result.
    	String strDefaultRet = "OK";
    	if(result == null){
    		Log.e(TAG, "::mrrControlCommand result is null");
    		strDefaultRet = null;
    	}else{
    		String strResult = result.getString("method_result_str");
    		if(strResult != null){
    			strDefaultRet = strResult;
    		}
    	}
    	return strDefaultRet;
    }


}
