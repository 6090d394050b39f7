/*
 * Receives broadcasts and routes them for the device owner only: boot resets every stored backoff,
 * a change of platform accounts goes to PCloudHandler.initGoogleAccountAndRequestC2DM, and the
 * registration completed or canceled actions only log the login id.
 */
package platform.com.sec.pcw.service.push;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.util.AspLogLevels;

import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.MUMUtils;

public class PCloudReceiver extends BroadcastReceiver {
	private static final String TAG = "mfl_NTS_" + PCloudReceiver.class.getSimpleName();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;

	private static final String ACTION_REGISTRATION_COMPLETED = "android.intent.action.REGISTRATION_COMPLETED";
	private static final String ACTION_REGISTRATION_CANCELED = "android.intent.action.REGISTRATION_CANCELED";

	private static final String LOGIN_ID = "login_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every action is ignored for any user other than the owner, as decided by
		// MUMUtils.isOwnner.
		if (!MUMUtils.isOwnner(context)) {
			Log.e(TAG, "Because the user is a guest, and then exit the Samsung link.");
		} else {
			String action = intent.getAction();
			Log.d(TAG, "onReceive - action: " + action);

			PCloudHandler handler = new PCloudHandler(context);

			// Resets the C2DM, GCM, SPP, HTTP and token backoff values kept in preferences.
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				PreferencesUtil.clearC2DMBackoff(context);
				PreferencesUtil.clearGCMBackoff(context);
				PreferencesUtil.clearSPPBackoff(context);
				PreferencesUtil.clearHttpBackoff(context);
				PreferencesUtil.clearTokenBackoff(context);
			} else if (ACTION_REGISTRATION_COMPLETED.equals(action)) {
				// The login id comes from the login_id extra and is logged only at verbose level;
				// nothing else uses it.
				String userId = intent.getExtras().getString(LOGIN_ID);
				Log.d(TAG, "ACTION_REGISTRATION_COMPLETED");
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::onReceive:userId: " + userId);
				}
			} else if (ACTION_REGISTRATION_CANCELED.equals(action)) {
				String userId = intent.getExtras().getString(LOGIN_ID);
				Log.d(TAG, "ACTION_REGISTRATION_CANCELED");
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::onReceive:userId: " + userId);
				}
			} else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
				handler.initGoogleAccountAndRequestC2DM();
			}
		}
	}
}
