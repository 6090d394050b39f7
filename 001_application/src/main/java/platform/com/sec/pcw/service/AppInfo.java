/*
 * Holds the client app ID, app secret, app name and a preference file name as constants.
 */
package platform.com.sec.pcw.service;

import android.content.Context;

public class AppInfo {
    public static final String PREFERENCE = "asp_device_pref_15";
    /**
     * Client app ID and app secret
     */
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    protected static final String APP_NAME = "nodejs";

    public AppInfo(Context mContext) {
    }

    /**
     * Protected, so only this package and subclasses can read the ID; AccountAppManager.getAppID
     * republishes it publicly.
     */
    protected static String getAppID() {
        return APP_ID;
    }

    protected static String getAppSecret() {
        return APP_SECRET;
    }
}
