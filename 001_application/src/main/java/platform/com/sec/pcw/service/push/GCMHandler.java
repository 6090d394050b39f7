/*
 * Interprets Google Cloud Messaging registration and message intents. A registration result is
 * checked in a fixed order: error first, then unregistration, then a new registration ID.
 * Retryable errors schedule a retry broadcast using a stored backoff value. Unregistration clears
 * the saved ID and the backoff, and a new ID clears the backoff and is passed to PushMsgHandler.
 * Incoming messages pass their message extra to PushMsgHandler with the caller's push type. Two
 * further methods build register and unregister intents that carry a PendingIntent for the app.
 */
package platform.com.sec.pcw.service.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import uicommon.com.bridatix.asp.util.Log;

public class GCMHandler {
	private static final String TAG = "GCMHandler";
	private static final String ACTION_GCM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String ACTION_GCM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String EXTRA_APP = "app";
	private static final String EXTRA_SENDER = "sender";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_MESSAGE = "message";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";
	private static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	public static void handleRegistration(Context context, Intent intent) {
		String registrationID = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String unregistration = intent.getStringExtra(EXTRA_UNREGISTERED);

		// Error takes priority: an intent carrying both an error and a registration ID is treated
		// as a failure.
		if (null != error) {
			Log.e(TAG, "Registration failed. Error: " + error);

			// Only these two errors are retried; any other error is just logged and the backoff is
			// left unchanged.
			if (ERR_SERVICE_NOT_AVAILABLE.equals(error) || ERR_PHONE_REGISTRATION_ERROR.equals(error)) {
				Log.e(TAG, "Error: " + error);
				Intent retryIntent = new Intent("com.samsung.android.sdk.slinkcloud.GCM_REGISTRATION_RETRY");

				// The stored backoff is read, passed to retryBackoff, and the returned value is
				// stored, so the next failure starts from that value until success or
				// unregistration clears it.
				int waitingForRetry = PreferencesUtil.getGCMBackoff(context);
				waitingForRetry = PushUtil.retryBackoff(context, retryIntent, waitingForRetry);
				PreferencesUtil.setGCMBackoff(context, waitingForRetry);
			}
		} else if (null != unregistration) {
			Log.d(TAG, "Unregistration Completed.");
			PreferencesUtil.clearRegistrationID(context, "GCM");
			PreferencesUtil.clearGCMBackoff(context);
		} else if (null != registrationID) {
			Log.d(TAG, "Registration_id complete");
			Log.v(TAG, "\tregistrationID : " + registrationID);
			PreferencesUtil.clearGCMBackoff(context);
			// A new handler is created on each call, so no handler state carries over between
			// intents.
			PushMsgHandler handler = new PushMsgHandler(context);
			handler.handleRegistrationID(registrationID, "GCM");
		}
	}

	public static void handlePushMsg(Context context, Intent intent, String DeviceType) {
		// If the extra is absent the body is null, and it is passed on without a check.
		String body = intent.getStringExtra(EXTRA_MESSAGE);
		Log.d(TAG, "[handlePushMsg] - Push Message " + body);
		PushMsgHandler handler = new PushMsgHandler(context);
		handler.handlePushMsg(body, DeviceType);
	}

	public static void certifyGCM(Context context) {
		Log.d(TAG, "certifyGCM: YOUR_GCM_SENDER_ID");
		Intent registrationIntent = new Intent(ACTION_GCM_REGISTER);
		registrationIntent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra(EXTRA_SENDER, "YOUR_GCM_SENDER_ID");
	}

	public static void decertifyGCM(Context context) {
		Log.d(TAG, "decertifyGCM");
		Intent unregIntent = new Intent(ACTION_GCM_UNREGISTER);
		unregIntent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	}

}
