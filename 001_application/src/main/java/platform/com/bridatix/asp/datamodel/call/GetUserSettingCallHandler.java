/*
 * Maps the arg to one of two getters on the settings manager and reports the boolean under three
 * keys: the setting-specific VALUE key, method_result, and method_result_str, which names the type
 * as BOOLEAN.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import platform.com.samsung.android.slinkcloud.UserSettingsManager;

/**
 * Reads a boolean user setting named by the call's arg; the counterpart of
 * SetUserSettingCallHandler. An unknown setting gives no result.
 */
public class GetUserSettingCallHandler implements CallHandler {

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        final UserSettingsManager settingsManager = UserSettingsManager.getInstance(context);
        final boolean value;
        // Setting names are matched exactly; a null arg matches neither and gets the null answer.
        if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.VIDEO_OPTIMIZATION".equals(arg)) {
            value = settingsManager.getVideoOptimizationEnabled();
        } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.MARKETING_PUSH".equals(arg)) {
            value = settingsManager.getMarketingPushEnabled();
        } else {
            return null;
        }

        final Bundle result = new Bundle();
        // The same value goes under two keys, so callers get it whether they read the setting key
        // or the generic method_result.
        result.putBoolean("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSetting.VALUE", value);
        result.putBoolean("method_result", value);
        result.putString("method_result_str", "BOOLEAN");
        return result;
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
