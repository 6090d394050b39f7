/*
 * Receives GCM broadcasts and skips them in cloud-gateway mode or for non-owner users.
 * Registration results cancel any pending registration retry and are passed to GCMHandler.
 * Received messages clear the HTTP backoff and are passed to GCMHandler tagged as GCM.
 */
package platform.com.sec.pcw.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import platform.com.bridatix.asp.framework.IASPApplication2;

import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.MUMUtils;

public class GCMReceiver extends BroadcastReceiver {
	private static final String TAG = "mfl_GCMReceiver";
	private static final String ACTION_GCM_RECIEVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String ACTION_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (IASPApplication2.IS_CLOUD_GATEWAY) {
			return;

		} else if (!MUMUtils.isOwnner(context)) {
			Log.e(TAG, "Because the user is a guest, and then exit the Samsung link.");
			return;
		}

		
		String action = intent.getAction();
		Log.d(TAG, "onReceive - action: " + action);
		if (ACTION_GCM_REGISTRATION.equals(action)) {
			try {
				Intent retryIntent = new Intent("com.samsung.android.sdk.slinkcloud.GCM_REGISTRATION_RETRY");
				// The pending retry is cancelled before the result is handled, so a retry that
				// handleRegistration schedules is not cancelled by this call.
				PushUtil.retryCancel(context, retryIntent);
				GCMHandler.handleRegistration(context, intent);
			} catch (Exception e) {
				// Exceptions are caught in each branch, so a failing handler never escapes
				// onReceive.
				Log.e(TAG, "GCMHandler.handleRegistration: " + e.getMessage());
			}

		} else if (ACTION_GCM_RECIEVE.equals(action)) {
			PreferencesUtil.clearHttpBackoff(context);

			try {
				GCMHandler.handlePushMsg(context, intent, "GCM");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
