package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import platform.com.bridatix.asp.framework.StorageGatewayManager;

/**
 * Answers GetCloudStorageAccountInfo: the storage gateway's account info for the cloud storage
 * named by the extra INTENT_ARG_PROVIDER_TYPE, in method_result_str (null when not signed in).
 */
public class GetCloudStorageAccountInfoHandler implements CallHandler {

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        // A null extras Bundle throws NullPointerException before the check below.
        final String provider = extras.getString(
                "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetCloudStorageAccountInfo.INTENT_ARG_PROVIDER_TYPE");
        if (provider == null) {
            throw new IllegalArgumentException(method + " requires the provider type");
        }
        final Bundle result = new Bundle();
        // The key is always present, even when the account info is null.
        result.putString("method_result_str", StorageGatewayManager.getInstance(context).accountInfo(provider));
        return result;
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
