/*
 * Gives public access to the client app ID, which AppInfo exposes only through a protected getter;
 * the constructor ignores its Context.
 */
package platform.com.sec.pcw.service;

import android.content.Context;

public class AccountAppManager {
    public static final String EXTRA_APP_ID = "APPID";
    public static final String EXTRA_APP_SECRET = "APPSECRET";

    public AccountAppManager(Context mContext) {
    }

    public static String getAppID() {
        return AppInfo.getAppID();
    }

}
