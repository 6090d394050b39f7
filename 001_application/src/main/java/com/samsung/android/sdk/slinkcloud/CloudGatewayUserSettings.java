/*
 * Reads and writes two boolean user settings held by the platform's content provider. It also
 * builds the intent that opens the platform's registered-devices screen. Each accessor passes a
 * fixed key string to CloudGatewayMediaStore.Settings through the application context's content
 * resolver, so no value is cached here.
 */
package com.samsung.android.sdk.slinkcloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CloudGatewayUserSettings {
	/**
	 * Action of the intent that opens the list of registered devices*/
	public static final String ACTION_REGISTERED_DEVICES_LIST = "com.samsung.android.sdk.slinkcloud.register.RegisteredDevicesList";	

	private static CloudGatewayUserSettings sInstance;

    /**
     * Creates one shared instance lazily. Only the first caller's context is used, reduced to its
     * application context.
     */
    public static synchronized CloudGatewayUserSettings getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new CloudGatewayUserSettings(context);
        }

        return sInstance;
    }

    private final Context context;

    private CloudGatewayUserSettings(Context context) {
        this.context = context.getApplicationContext();
    }    
    
    /*Video optimization*/
	public  boolean getVideoOptimizationEnabled(){
		return CloudGatewayMediaStore.Settings.getBooleanSetting(context.getContentResolver(), "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.VIDEO_OPTIMIZATION");
	}

	public void setVideoOptimizationEnabled(boolean enabled){
		CloudGatewayMediaStore.Settings.setSetting(context.getContentResolver(), "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.VIDEO_OPTIMIZATION", enabled);
	}
	
	/*Marketing alarm*/
	public boolean getMarketingPushEnabled(){
		return CloudGatewayMediaStore.Settings.getBooleanSetting(context.getContentResolver(), "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.MARKETING_PUSH");
	}
		
	/**
	 * Writes the same key that getMarketingPushEnabled reads.
	 */
	public void setMargetingPushEnabled(boolean enabled){
		CloudGatewayMediaStore.Settings.setSetting(context.getContentResolver(), "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.MARKETING_PUSH", enabled);
	}	
	
	/** 
	 * Gets an intent to show the activity via which the list of devices cloud storages can be customized
	 * @return an intent to launch the OS's CloudLocation activity
	 * */
    public Intent createRegisteredDevicesListActivityIntent() {
        Intent intent = new Intent(ACTION_REGISTERED_DEVICES_LIST);
        // The explicit component points at the activity inside the platform package, and the app
        // id extra is added before the intent is returned.
        intent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.ui.RegisteredDevicesActivity"));
        CloudGatewayCommonUtils.getInstance(context).addAppIdToIntent(intent);

        return intent;
    }	

}
