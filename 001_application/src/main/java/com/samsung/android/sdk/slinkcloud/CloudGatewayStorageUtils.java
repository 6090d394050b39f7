package com.samsung.android.sdk.slinkcloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class CloudGatewayStorageUtils {
	/**The storage id from the Dropbox*/
	public static final int STORAGE_ID_DROPBOX = 100;
	/**The storage id from the GoogleDrive*/
	public static final int STORAGE_ID_GOOGLEDRIVE = 101;
	/**The storage id from the Skydrive*/
	public static final int STORAGE_ID_ONEDRIVE = 102;
	
	/**The storage id from the Alibaba*/	
	public static final int STORAGE_ID_ALIBABA = 103;
	/**The storage id from the Baidu*/	
	public static final int STORAGE_ID_BAIDU = 104;
	/**The storage id from the Ndrive*/	
	public static final int STORAGE_ID_NDRIVE = 105;
	/**The storage id from the Vdisk*/	
	public static final int STORAGE_ID_VDISK = 106;
	/**The storage id from the Boxnet*/	
	public static final int STORAGE_ID_BOXNET = 107;
	/**The storage id from the Amazone*/	
	public static final int STORAGE_ID_AMAZONE = 108;
	/**The storage id from the SKT*/	
	public static final int STORAGE_ID_SKT = 109;
	/**The storage id from the KT*/	
	public static final int STORAGE_ID_KT = 110;
	/**The storage id from the U+*/	
	public static final int STORAGE_ID_UPLUS = 111;
	/**The storage id from the TANCENT*/	
	public static final int STORAGE_ID_TANCENT = 112;
	/**The storage id from the IBM*/	
	public static final int STORAGE_ID_IBM = 113;
	/**The storage id from the CHINAUNICOM*/	
	public static final int STORAGE_ID_CHINAUNICOM = 114;
	/** The storage id from the Vendor Custom1 **/
	public static final int STORAGE_ID_EDGE1 = 115;
	/** The storage id from the Vendor Custom2 **/
	public static final int STORAGE_ID_EDGE2 = 116;
	/** The storage id from the Vendor Custom3 **/
	public static final int STORAGE_ID_EDGE3 = 117;
	/** The storage id from the Vendor Custom4 **/
	public static final int STORAGE_ID_EDGE4 = 118;
	/** The storage id from the Vendor Custom5 **/
	public static final int STORAGE_ID_EDGE5 = 119;
	
	/** 
	 * This is an optional extra that specifies the cloud-service type of a new cloud-service 
	 * for which an account is to be added.
	 * Some non-blank strings for the cloud-service type are provided to you as the
	 * constants <code>#WELLKNOWN_STORAGE_TYPE_GOOGLEDRIVE</code>, 
	 * <code>#WELLKNOWN_STORAGE_TYPE_ONEDRIVE, #WELLKNOWN_STORAGE_TYPE_DROPBOX, </code>. */
	public static final String EXTRA_STORAGE_TYPE = "com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils.EXTRA_STORAGE_TYPE";
	
	/** These are the well-known types that are available for Device Clouds*/
	/**The storage type name for Dropbox */
	public static final String WELLKNOWN_STORAGE_TYPE_DROPBOX = "dropbox";
	/**The storage type name for GoogleDrive*/
	public static final String WELLKNOWN_STORAGE_TYPE_GOOGLEDRIVE = "google";
	/**The storage type name for Skydrive*/
	public static final String WELLKNOWN_STORAGE_TYPE_ONEDRIVE = "onedrive";	
	
	/**The storage type name for Alibaba*/
	public static final String WELLKNOWN_STORAGE_TYPE_ALIBABA = "alibaba";
	/**The storage type name for Baidu*/
	public static final String WELLKNOWN_STORAGE_TYPE_BAIDU = "baidu";
	/**The storage type name for Ndrive*/
	public static final String WELLKNOWN_STORAGE_TYPE_NDRIVE = "ndrive";
	/**The storage type name for Vdisk*/
	public static final String WELLKNOWN_STORAGE_TYPE_VDISK = "vdisk";
	/**The storage type name for Boxnet*/
	public static final String WELLKNOWN_STORAGE_TYPE_BOXNET = "box";
	/**The storage type name for SKT*/
	public static final String WELLKNOWN_STORAGE_TYPE_SKT = "tcloud";
	/**The storage type name for KT*/
	public static final String WELLKNOWN_STORAGE_TYPE_KT = "alle";
	/**The storage type name for U+*/
	public static final String WELLKNOWN_STORAGE_TYPE_UPLUS = "uplus";
	/**The storage type name for TANCENT*/
	public static final String WELLKNOWN_STORAGE_TYPE_TANCENT = "tancent";
	/**The storage type name for IBM*/
	public static final String WELLKNOWN_STORAGE_TYPE_IBM = "ibm";
	/**The storage type name for CHINAUNICOM*/
	public static final String WELLKNOWN_STORAGE_TYPE_CHINAUNICOM = "chinaunicom";
	/**The storage type name for Edge*/
	public static final String WELLKNOWN_STORAGE_TYPE_EDGE1 = "edge1";
	public static final String WELLKNOWN_STORAGE_TYPE_EDGE2 = "edge2";
	public static final String WELLKNOWN_STORAGE_TYPE_EDGE3 = "edge3";
	public static final String WELLKNOWN_STORAGE_TYPE_EDGE4 = "edge4";
	public static final String WELLKNOWN_STORAGE_TYPE_EDGE5 = "edge5";	

	/**
	 * Action of the intent that opens the activity for adding a new Device Cloud.
	 */
	public static final String ACTION_ADD_WEB_STORAGE = "com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils.ACTION_ADD_WEB_STORAGE";	
	
	/**
	 * Extra of the authentication callback intent that holds the caller's original intent*/	
	public static final String EXTRA_ORIGINAL_INTENT = "com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils.EXTRA_ORIGINAL_INTENT";
	/**
	 * Action of the intent that opens the cloud authentication event callback activity*/
	public static final String ACTION_CLOUD_AUTHENTICATION_EVENT_CALLBACK = "com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils.ACTION_CLOUD_AUTHENTICATION_EVENT_CALLBACK";
	/**
	 * The Extra key to get the flag whether the caller of the cloud  selection is  Auto upload or not*/
	public static final String IS_AUTOUPLOAD_EXTRA_KEY="com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils.IS_AUTOUPLOAD_EXTRA_KEY";
	
	/**
	 * Log tag for this class. Every log line here is prefixed with "mfl_ApiLib_" and the simple
	 * class name.
	 */
	private static final String TAG = "mfl_ApiLib_" + CloudGatewayStorageUtils.class.getSimpleName();
	private static CloudGatewayStorageUtils sInstance;

    private final Context context;

    
    /**
     * Returns the process-wide singleton. The context passed on the first call decides the
     * instance, and later contexts are ignored. A null context always throws, even when the
     * instance already exists.
     */
    public static synchronized CloudGatewayStorageUtils getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        
        if (sInstance == null) {            
            sInstance = new CloudGatewayStorageUtils(context);
        }

        return sInstance;
    }

    private CloudGatewayStorageUtils(Context context) {

        // Holds the application context rather than the caller's context, so the singleton does
        // not pin an Activity in memory.
        this.context = context.getApplicationContext();
    }    
    
    /**
     * Performs the specific storage(DeviceCloud) logout out functions
     * @param storage_id The storage_id of the DeviceCloud to be signed out from this OS
     **/
    public void signOutOfStorageService(int storage_id)
    {
    	// An IllegalArgumentException from the provider call is only logged, so the sign-out
    	// request can be lost without the caller noticing. Other exception types still propagate.
    	try {
    		context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SignOutOfStorageService.NAME", String.valueOf(storage_id), null);
    	} catch (IllegalArgumentException e) {
    		Log.e(TAG, "::signOutOfStorageService maybe platform is disabled");
    	}
    }
    
    /**
     * Get an intent to show the activity need to add a new storage(DeviceCloud) 
     * @param storage_type that represents the type of the storage(DeviceCloud) 
     * @return an intent to launch the OS's storage creation activity
     */
    public Intent createStorageSignInIntent(String storage_type) {
        Intent intent = new Intent(ACTION_ADD_WEB_STORAGE);
        // Pins the intent to an explicit activity inside the target package, so only that package
        // can receive it.
        intent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.ui.AddWebStorageActivity"));
        // With a null storage_type the extra is left out entirely, and the activity gets no type
        // to start from.
        if (null != storage_type)
        	intent.putExtra(EXTRA_STORAGE_TYPE,storage_type);
        
        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(intent);
        
        return intent;
    }    

    /**
     * Get an intent to show the activity to observe AUTHENTICATION_CALLBACK_ACTION event
     * @param intent From the APP. Handling the reply activity definition and the extras
     * @return an intent to launch the OS's AUTHENTICATION_CALLBACK_ACTION  activity
     */
    public Intent createCloudAuthenticationEventHandlerIntent(Intent intent) {
    	// The returned intent carries the caller's intent, left as it is, as an extra. The component
    	// and app id below are set on retIntent.
    	Intent retIntent = new Intent(ACTION_CLOUD_AUTHENTICATION_EVENT_CALLBACK);
    	retIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "com.samsung.android.sdk.samsung.ui.CloudAuthenticationEventCallbackActivity"));
    	retIntent.putExtra(EXTRA_ORIGINAL_INTENT, intent);

        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(retIntent);
    	
    	return retIntent;
    }

    /**
     * Asks the platform to refresh the network locations */
    public void requestRefresh() {
		// Any exception is caught and logged here, so a failed refresh is never reported to the
		// caller.
		try {
			context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.NAME", null, null); 
		} catch(Exception e) {
			Log.e(TAG, "Exception ::in requestRefresh e="+e);
		}
    }

    
    @Override
    protected void finalize() throws Throwable {
    	// The observer exists only after initStorageList has run. It is unregistered only when
    	// this object is finalized, and because the instance is a static singleton that normally
    	// never happens.
    	if (null != contentObserver)
			context.getContentResolver().unregisterContentObserver(contentObserver );
    }    
    
	private ContentObserver contentObserver = null;
	
	/**
	 * Maps a device row id (nId) to one of the STORAGE_ID_* values (nStgId). A value of 0 means
	 * the web storage type did not match any known type.
	 */
	private class StorageDevice {
		public int nId;
		public int nStgId;

		public StorageDevice(int nParamDevId, int nParamStgId) {
			nId = nParamDevId;
			nStgId = nParamStgId;
		}
	}
	private HashMap <Integer, StorageDevice> storageDeviceMap=null;
	/**
	 * Runs lazily on the first getStorageTypeFromDeviceId call. Once the map exists, every change
	 * under the device URI, descendants included, rebuilds the map.
	 */
	private void initStorageList() {
		storageDeviceMap = new HashMap<Integer, StorageDevice>();
		loadDeviceList();
		
		// reload the device map whenever the device table changes
		contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				loadDeviceList();
			}
		};		
		context.getContentResolver().registerContentObserver(CloudGatewayMediaStore.Device.CONTENT_URI, true, contentObserver);
	}
	
	/**
	 * Rebuilds the whole map while holding its lock, so readers never see it half cleared. The
	 * query runs before the lock is taken, and the cursor is closed in every case.
	 */
	private void loadDeviceList() {
		int nDevId=0, nStgId=0;
		String wsType;
		StorageDevice newDev;
		
		Cursor cursorDevice = context.getContentResolver().query(CloudGatewayMediaStore.Device.CONTENT_URI, null, null, null, null);
		synchronized(storageDeviceMap) {
			try {
				storageDeviceMap.clear();
				
				while (null != cursorDevice && cursorDevice.moveToNext()) {
					nDevId = cursorDevice.getInt(0);
					// Rows with an id of 1 or less are skipped, so looking up those ids always
					// returns 0.
					if (nDevId <= 1)
						continue;

					nStgId = 0;
					// A row with a null web_storage_type throws here, which ends the loop for all
					// remaining rows. The exception is only printed, and the map keeps just the
					// rows read so far.
					wsType = cursorDevice.getString(cursorDevice.getColumnIndex("web_storage_type"));
					// Matching is by substring and in this order, so a type containing both
					// "google" and "dropbox" maps to Google Drive. Only six providers are
					// recognised here, and every other type is stored as 0.
					if (wsType.indexOf("google") >= 0)
						nStgId = STORAGE_ID_GOOGLEDRIVE;
					else if ((wsType.indexOf("skydrive") >= 0) || (wsType.indexOf("onedrive") >= 0))
						nStgId = STORAGE_ID_ONEDRIVE;
					else if (wsType.indexOf("dropbox") >= 0)
						nStgId = STORAGE_ID_DROPBOX;
					
					else if (wsType.indexOf("alibaba") >= 0)
						nStgId = STORAGE_ID_ALIBABA;
					else if (wsType.indexOf("baidu") >= 0)
						nStgId = STORAGE_ID_BAIDU;
					else if (wsType.indexOf("ndrive") >= 0)
						nStgId = STORAGE_ID_NDRIVE;
					
					newDev = new StorageDevice(nDevId, nStgId);
					storageDeviceMap.put(nDevId, newDev);
				}		
			} catch(Exception e) {
				e.printStackTrace();
				
			} finally {			
				if (null != cursorDevice)
					cursorDevice.close();
			}
		}
	}
	
	/**
	 * Returns the STORAGE_ID_* value for a device id, or 0 if the id is unknown or its type was
	 * not recognised. nInfoLv is not used.
	 */
	public int getStorageTypeFromDeviceId(int nDevId, int nInfoLv) {
		int nRet=0;
		StorageDevice dev;

		// The null check is not synchronized, so two threads calling this first at the same time
		// can each build a map and register an observer.
		if (null == storageDeviceMap)
			initStorageList();
		
		synchronized (storageDeviceMap) {
			dev = storageDeviceMap.get(nDevId);
			
			if (null != dev)
				nRet = dev.nStgId;
		}
		return nRet;
	} 	
	
	/**Provides the list of the registered device clouds as a string.
	 * @param needDetailWithJson <code>TRUE</code> if you need the detailed information for each storage(DeviceCloud), 
	 * <code>FALSE</code> if you need the brief information for each storage(DeviceCloud)
	 * @return the string which contains the information of the storages(DeviceClouds), or null if none was returned
	 * **/
	public String getCloudList(boolean needDetailWithJson) {
		String strRet = null;
		Bundle ret = null;
		try {
    		// Sends the flag to the provider as the string "true" or "false".
    		ret = context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CloudStorageListInfo.NAME", String.valueOf(needDetailWithJson), null);
    	} catch (Exception e) {
    		Log.e(TAG, "::getCloudList maybe platform is disabled");
    	}

		if (null != ret)
			strRet = ret.getString("result");
		return strRet;
	}	
}
