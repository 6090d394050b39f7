/*
 * Applies one user setting named by the string argument, with its boolean value read from the
 * extras. The video optimization setting is stored directly. The marketing push setting is stored
 * only when it differs from the current value. In that case a notification-changed flag is also
 * set, and device info is pushed to the user portal on a new background thread. Unrecognised
 * setting names return null; handled ones return a bundle with "method_result" 0.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import platform.com.bridatix.asp.framework.UserPortalManager;
import platform.com.samsung.android.slinkcloud.UserSettingsManager;

public class SetUserSettingCallHandler implements CallHandler {

    @Override
    public Bundle call(final Context context, String method, String arg, Bundle extras) {

        UserSettingsManager settingsManager = UserSettingsManager.getInstance(context);
        final UserPortalManager userPortalManager = UserPortalManager.getInstance(context);

        String settingName = arg;

        // This check runs before the name is examined, so even an unknown setting throws when
        // extras is null.
        if (extras == null) {
            throw new NullPointerException("Value for setting must be provided in the extras");
        }

        if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.VIDEO_OPTIMIZATION".equals(settingName)) {
            // getBoolean gives false when the value key is absent from the bundle.
            boolean boolValue = extras.getBoolean("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSetting.VALUE");
            settingsManager.setVideoOptimizationEnabled(boolValue);
        } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.MARKETING_PUSH".equals(settingName)) {
            boolean newValue = extras.getBoolean("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSetting.VALUE");
            boolean oldValue = settingsManager.getMarketingPushEnabled();

            // If the value hasnt changed, then don't sync to server
            if (newValue != oldValue) {
                settingsManager.setMarketingPushEnabled(newValue);
                settingsManager.setNotificationChanged(true);
                // setDeviceInfo runs off the calling thread and its exceptions are swallowed. The
                // caller therefore gets 0 whether or not the server sync succeeds.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            userPortalManager.setDeviceInfo();
                        } catch (Exception e) {
                        }
                    }
                }).start();
            }
        } else {
            return null;
        }

        Bundle result = new Bundle();
        result.putInt("method_result", 0);
        return result;
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }

}
