/*
 * Wraps dealings with the external account app through AccountManager lookups, broadcasts and
 * activity intents. The constructor rejects an AppInfo that has any null field.
 * sendAuthInfoUpdateBroadcast uses the app id and secret to request a fresh access token by
 * broadcast, and this class does not read the reply. Account lookups match on the sign-in package
 * name used as the account type, and getSecAccountSignIntent chooses between opening the existing
 * account view and adding a new account. Activities are launched with FLAG_ACTIVITY_NEW_TASK
 * because mContext need not be an Activity.
 */
package platform.com.sec.pcw.hybrid.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.util.AspLogLevels;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

/*
 * Collects Samsung Account handling logic in one class.
 */
public class ASPSignInFacade
{
    private static final String TAG = "mfl_ASPSignInFacade";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private final Context mContext;
    private final AppInfo mAppInfo;
    private static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";

    protected static final String PREF_KEY_USERID = "userid";
    protected static final String PREF_KEY_SECRET = "secret";
    protected static final String PREF_KEY_TOKEN = "token";

    protected static final String EXTRA_APP_ID = "APPID";
    protected static final String EXTRA_APP_SECRET = "APPSECRET";
    protected static final String EXTRA_EMAIL_VALID = "is_show_email_validation";

    /**
     * Writes the message only when the configured level is at or below debug.
     */
    public void aspLog(String aTraceMessage)
    {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, aTraceMessage);
        }
    }

    public ASPSignInFacade(Context context, AppInfo appInfo)
    {
        // Validity is checked only here; the setters on AppInfo can later change the values this
        // facade sends.
        if (appInfo == null || appInfo.isValid() == false) {
            throw new IllegalArgumentException("app info is invalid.");
        }
        mContext = context;
        mAppInfo = appInfo;
    }

    /*
     * Broadcast intent to request token update.
     */
    public void sendAuthInfoUpdateBroadcast(AuthInfoSLPF expiredAuthInfo)
    {
        String packageName = mContext.getPackageName();
        // Names the extra account fields requested along with the token.
        String[] additional = new String[]{
                "user_id",
                "birthday",
                "email_id",
                "mcc",
                "server_url",
                "api_server_url",
                "auth_server_url",
                "cc",
                "device_physical_address_text"
        };

        Intent intent = new Intent("com.msc.action.ACCESSTOKEN_V02_REQUEST");
        // setPackage limits delivery of the broadcast to receivers in the account package.
        intent.setPackage(SAMSUNG_ACCOUNT_TYPE);
        intent.putExtra("client_id", mAppInfo.getId());
        intent.putExtra("client_secret", mAppInfo.getSecret());
        intent.putExtra("mypackage", packageName);
        intent.putExtra("OSP_VER", "OSP_02");
        intent.putExtra("MODE", "SHOW_NOTIFICATION_WITH_POPUP");

        if (additional != null && additional.length > 0) {
            intent.putExtra("additional", additional);
        }

        // When there is no expired info, the expired_access_token extra is left out.
        if (expiredAuthInfo != null) {
            intent.putExtra("expired_access_token", expiredAuthInfo.getToken());
        }

        mContext.sendBroadcast(intent);
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "#### Sent SA token request : " + intent);
        }
    }

    public boolean hasRegisteredSamungAccount()
    {
        return (getRegisteredSamungAccount() != null);
    }

    /**
     * Returns the first account of the sign-in type, or null when none is registered.
     */
    public Account getRegisteredSamungAccount()
    {
        AccountManager mgr = AccountManager.get(mContext);
        Account[] samsungAccount = mgr.getAccountsByType(SAMSUNG_ACCOUNT_TYPE);
        if (samsungAccount != null) {
            for (Account acc : samsungAccount) {
                if (SAMSUNG_ACCOUNT_TYPE.equals(acc.type)) {
                    return acc;
                }
            }
        }

        return null;
    }

    /**
     * Throws ActivityNotFoundException when no activity handles the chosen intent.
     */
    public void requestSecAccountSign()
            throws ActivityNotFoundException
    {
        Intent intent = getSecAccountSignIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public Intent getSecAccountSignIntent()
    {
        Intent intent;
        // Looks up accounts through the application obtained from ServiceLocatorSLPF rather than
        // through mContext.
        Account[] samsungAccnts = AccountManager.get(ServiceLocatorSLPF.get(IASPApplication2.class)).getAccountsByType(SAMSUNG_ACCOUNT_TYPE);

        // With an account present, the account view opens with this app's name as the mode; with
        // none, an add-account request is built instead.
        if (samsungAccnts.length > 0) {
            intent = new Intent();
            intent.setClassName(SAMSUNG_ACCOUNT_TYPE, "com.osp.app.signin.AccountView");
            intent.putExtra("MODE", mAppInfo.getName());
        } else {
            intent = new Intent("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
            intent.putExtra("client_id", "YOUR_CLIENT_ID");
            intent.putExtra("client_secret", "YOUR_CLIENT_SECRET");
            intent.putExtra("mypackage", "com.samsung.android.cloudmanager");
            intent.putExtra("OSP_VER", "OSP_02");
            intent.putExtra("MODE", "ADD_ACCOUNT");
        }

        return intent;
    }

    public void requestSecAccountAdd()
            throws ActivityNotFoundException
    {
    }

    public void startSecAccountSetting()
            throws ActivityNotFoundException
    {
        Intent intent = new Intent("com.msc.action.samsungaccount.accountsetting");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // No activity is started when mContext is null, since the constructor does not check it.
        if (mContext != null) {
            mContext.startActivity(intent);
        }
    }

    /**
     * True only when the installed account app maps to protocol version 2, as decided by
     * AuthInfoSLPF.detectOSPVersion.
     */
    public boolean doesSupportOSP20()
    {
        return (AuthInfoSLPF.detectOSPVersion() == AuthInfoSLPF.OSP_VESRION_2);
    }
}
