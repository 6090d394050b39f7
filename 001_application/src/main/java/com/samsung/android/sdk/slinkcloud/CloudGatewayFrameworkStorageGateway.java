/*
 * Asks the media store's call endpoint for the account details of one cloud storage provider and
 * returns them as a string. A single process-wide instance keeps the application context. Failures
 * of the call are logged and turned into a null result rather than thrown, so callers must treat
 * null as meaning either no data or no provider.
 */
package com.samsung.android.sdk.slinkcloud;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Queries cloud storage account information through the call methods of
 * {@link com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore}.
 */
public class CloudGatewayFrameworkStorageGateway {
	/* constants */
	private static final String TAG = "mfl_ApiLib_" + CloudGatewayFrameworkStorageGateway.class.getSimpleName();

	private static CloudGatewayFrameworkStorageGateway sInstance;
	
	private final Context context;

	
	public static synchronized CloudGatewayFrameworkStorageGateway getInstance(Context context) {
		if (context == null) throw new NullPointerException("context is null");
		if (sInstance == null) sInstance = new CloudGatewayFrameworkStorageGateway(context);
		return sInstance;
	}
	
	private CloudGatewayFrameworkStorageGateway(Context context) {
		this.context = context.getApplicationContext();
	}


	/////////////////////////////////////////////////////////////////////////////
	// storage

	public String accountInfo(String providerName) {

		Bundle arg  = new Bundle();
		// The provider name goes in the extras bundle under a fixed key; the call's string
		// argument stays null.
		arg.putString("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetCloudStorageAccountInfo.INTENT_ARG_PROVIDER_TYPE", providerName);

		Bundle ret = null;
		try {
			ret = this.context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetCloudStorageAccountInfo.NAME", null, arg);
		}
		catch (NullPointerException e) {
			Log.e(TAG, "::accountInfo this.context.getContentResolver().call null");
		}
		catch (IllegalArgumentException e) {
			// ContentResolver.call throws IllegalArgumentException when the URI's provider cannot
			// be resolved, so this is the path taken when the platform is absent or disabled.
			Log.e(TAG, "::accountInfo maybe platform is disabled");
		}

		String result = null;
		// ret stays null after either caught exception or when the provider returns no bundle.
		// getString also yields null if the reply lacks the key.
		if (ret != null) {
			result = ret.getString("method_result_str");
		}

		return result;
	}
	
}
