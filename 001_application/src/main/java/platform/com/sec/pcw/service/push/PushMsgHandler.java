/*
 * Turns push-service events into app actions. Registration IDs for the SPP, GCM or C2DM push types
 * are stored per type and, when the account check passes and a token is saved, sent to the
 * registration server on a background thread. Incoming push strings are split on '|' into a
 * 30-character message ID, a 2 to 3 character client type and type-specific fields. They are then
 * routed to DM or DS broadcasts, or to WS actions such as device-list sync and cloud refresh.
 * Unless the WS action code is AUL, NTF or DLR, every message ends with a presence login on a
 * worker thread held awake by the shared wake lock; delivery reports follow the same threaded,
 * wake-locked pattern.
 */
package platform.com.sec.pcw.service.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.util.XMLUtil;
import platform.com.samsung.android.slinkcloud.UserSettingsManager;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;

import uicommon.com.bridatix.asp.util.AccountUtil;
import uicommon.com.bridatix.asp.util.Log;

/**
 * One instance owns a single partial wake lock that every background task started here acquires
 * before its thread starts and releases in a finally block, so acquire and release calls always
 * come in pairs.
 */
public class PushMsgHandler {

	/**
	 * Holds the application context taken in the constructor, so background threads and the
	 * delayed runnable never keep a caller's Activity alive.
	 */
	private final Context context;
	private final PowerManager.WakeLock mWakeLock;

	private final static String TAG = "mfl_PushMsgHandler";

	/**
	 * Expected token counts after splitting on '|': DM is id|DM|message, DS is
	 * id|DS|x|action|message, and WS is id|WS|action.
	 */
	private static final int DM_PROTOCOL_COUNT = 3;
	private static final int DS_PROTOCOL_COUNT = 5;
	private static final int WS_PROTOCOL_COUNT = 3;
	private static final int DS_ACTION_CODE_LENGTH = 3;
	private static final int MESSAGE_ID_LENGTH = 30;
	private static final int CLIENT_TYPE_LENGTH_MIN = 2;
	/**
	 * Tied to the DS action-code length, so client types of 2 or 3 characters pass, for example
	 * "DM" or "DSX", and any type that starts with DM, DS or WS is routed.
	 */
	private static final int CLIENT_TYPE_LENGTH_MAX = DS_ACTION_CODE_LENGTH;

	/**
	 * Not final, and compared against Log levels throughout to decide whether debug and verbose
	 * lines, which include full messages and registration IDs, are written.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	private static final String ACTION_DM_CLIENT = "android.intent.action.IP_PUSH_DM_NOTI_RECEIVED";
	private static final String ACTION_DS_CLIENT = "android.intent.action.IP_PUSH_DS_NOTI_RECEIVED";

	public static final String CONNECTION = "Connection";

	private static final String EXTRA_PUSH_MESSAGE = "push_message";
	private static final String EXTRA_PDUS = "pdus";

	public PushMsgHandler(Context context) {
		this.context = context.getApplicationContext();
		mWakeLock = createWakeLock();
	}

	/**
	 * Saves the new ID whenever it differs from the stored one, logging both values only at
	 * verbose level. Server registration is dispatched only when the account check passes and
	 * AccessManager returns auth info with a non-null token. Without a token it sets state flag 1
	 * instead, and the log says registration waits for a token.
	 */
	public void handleRegistrationID(String newRegistrationID, String pushType) {
		Log.i(TAG, "[" + pushType + "][handleRegistrationID]");
		String oldRegistrationID = PreferencesUtil.getRegistraionID(context, pushType);

		AccessManager accessManager = AccessManager.getInstance(context);
		AuthInfoSLPF accessTokenInfo = accessManager.hasAuthInfo();

		boolean hasSavedToken = false;

		if (accessTokenInfo != null && accessTokenInfo.getToken() != null) {
			hasSavedToken = true;
		}

		boolean hasSamungAccount = AccountUtil.hasSamungAccount(context);

		// When the stored ID equals the empty string, the new ID is saved without the reissue
		// warning; an identical ID leaves the preference untouched.
		if ("".equals(oldRegistrationID)) {
			PreferencesUtil.setRegistraionID(context, newRegistrationID, pushType);
		} else if (!newRegistrationID.equals(oldRegistrationID)) {
			Log.w(TAG, "[" + pushType + "]Registration ID has been reissued");
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::handleRegistrationID:[" + pushType + "]old Registration ID: " + oldRegistrationID);
				Log.v(TAG, "::handleRegistrationID:[" + pushType + "]new Registration ID: " + newRegistrationID);
			}
			PreferencesUtil.setRegistraionID(context, newRegistrationID, pushType);
		}

		if ( hasSamungAccount ){
			if(hasSavedToken) {
				Log.d(TAG, "[" + pushType + "]hasSamungAccount & hasSavedToken");
				dispatchMGRegistration(pushType);
			} else {
				Log.d(TAG, "[" + pushType + "]Need to have token. will be registered when we get token");
				PreferencesUtil.addPushStateFlag(context, 1);
			}
		}
	}

	/**
	 * Null, empty or unknown push types do nothing. For SPP and GCM a two-minute retry (120000 ms)
	 * is scheduled before the registration call itself, and a repeat call returns early while
	 * isInProgressRegistration reports the matching retry action as in progress.
	 */
	public static void requestPushRegistrationID(Context context, String pushType) {
		Log.i(TAG, "[requestPushRegistrationID] - " + pushType);

		if (!TextUtils.isEmpty(pushType)) {
			if ("SPP".equals(pushType)) {
				if (PushUtil.isInProgressRegistration("com.samsung.android.sdk.slinkcloud.SPP_REGISTRATION_RETRY")) {
					Log.w(TAG, "[requestPushRegistrationID] - spp registration is in progress, so ignore action!!");
					return;
				}

				PushUtil.retryBackoff(context, new Intent("com.samsung.android.sdk.slinkcloud.SPP_REGISTRATION_RETRY"), 120000); // 2min
				SPPHandler.registerAtSPP(context);
			} else if ("GCM".equals(pushType)) {
				// Without a Google account, GCM registration goes ahead only when
				// isHigherThanOrEqualsAndroid4_0_4 returns true; C2DM below always requires the
				// account.
				if (!AccountUtil.hasGoogleAccount(context)) {
					if (!PushUtil.isHigherThanOrEqualsAndroid4_0_4()) {
						return;
					}
				}

				if (PushUtil.isInProgressRegistration("com.samsung.android.sdk.slinkcloud.GCM_REGISTRATION_RETRY")) {
					Log.w(TAG, "[requestPushRegistrationID] - gcm registration is in progress, so ignore action!!");
					return;
				}

				PushUtil.retryBackoff(context, new Intent("com.samsung.android.sdk.slinkcloud.GCM_REGISTRATION_RETRY"), 120000); // 2min
				GCMHandler.certifyGCM(context);
			} else if ("C2DM".equals(pushType)) {
				if (!AccountUtil.hasGoogleAccount(context)) {
					return;
				}

				if (PushUtil.isInProgressRegistration("com.samsung.android.sdk.slinkcloud.GCM_REGISTRATION_RETRY")) {
					Log.w(TAG, "[requestPushRegistrationID] - c2dm registration is in progress, so ignore action!!");
					return;
				}

				PushUtil.retryBackoff(context, new Intent("com.samsung.android.sdk.slinkcloud.C2DM_REGISTRATION_RETRY"), 120000); // 2min
			}
		}
	}

	/**
	 * Only SPP and GCM have a deregistration path; other types, including C2DM, are logged and
	 * ignored.
	 */
	public static void deregisterPushRegistrationID(Context context, String pushType) {
		Log.i(TAG, "[deregisterPushRegistrationID] - " + pushType);

		if (!TextUtils.isEmpty(pushType)) {
			if ("SPP".equals(pushType)) {
				SPPHandler.deregisterFromSPP(context);
			} else if ("GCM".equals(pushType)) {
				GCMHandler.decertifyGCM(context);
			}
		}
	}

	/**
	 * Parsing failures are only logged. Because actionCode starts as "CON" and is replaced only by
	 * a WS message's third token, every DM, DS, malformed or undelimited message still leads to a
	 * presence login.
	 */
	public void handlePushMsg(String pushMessage, String pushType) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "[handlePushMsg] - Push Message.");
		}
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "[handlePushMsg] - Push Message " + pushMessage);
		}
		Log.d(TAG, "Push type " + pushType);
		String actionCode = "CON";

		if (pushMessage.contains("|")) {
			// String.split drops trailing empty tokens, so "id|WS|" yields two tokens and then
			// fails the WS count check with RCV-0203 instead of the empty-action branch.
			String tokens[] = pushMessage.split("\\|");
			String messageID = tokens[0];

			if ("".equals(messageID)) {
				Log.e(TAG, "[" + pushType + "]Message ID is empty.");

			} else if (MESSAGE_ID_LENGTH == messageID.length()) {
				// Example: a 30-character ID followed by "|WS|DLR" gives tokens [id, "WS", "DLR"].
				// The device-list sync runs, actionCode becomes "DLR", and no presence login
				// follows.
				String clientType = tokens.length > 1 ? tokens[1] : "";
				Log.d(TAG, "Push: clientType = " + clientType);
				if ("".equals(clientType)) {
					Log.e(TAG, "[" + pushType + "]Client Type is empty.");
				} else if (CLIENT_TYPE_LENGTH_MIN <= clientType.length()
						&& CLIENT_TYPE_LENGTH_MAX >= clientType.length()) {
					if (clientType.startsWith("DM")) {
						Log.d(TAG, "Handling DM Msg");
						handleDMMsg(tokens);
					} else if (clientType.startsWith("DS")) {
						Log.d(TAG, "Handling DS Msg");
						handleDSMsg(tokens);
					} else if (clientType.startsWith("WS")) {
						Log.d(TAG, "Handling WS Msg");
						handleWSMsg(tokens);
						// The WS action is read here regardless of whether handleWSMsg accepted
						// it, so an unknown code such as "XYZ" still reaches shouldLoginToPresence
						// and returns true.
						if (tokens.length > 2) {
							actionCode = tokens[2];
						}
					} else {
						Log.e(TAG, "[" + pushType + "]Client Type is incorrect. Client Type: " + clientType);
					}
				} else {
					Log.e(TAG, "[" + pushType + "]Client Type length is incorrect. Length: " + clientType.length());
				}
			} else {
				Log.e(TAG, "[" + pushType + "]Message ID length is incorrect. Length: " + messageID.length());
			}
		} else {
			Log.e(TAG, "[" + pushType + "]There is no delimiter.");
		}

		if (shouldLoginToPresence(actionCode)) {
			// The wake lock is acquired before the thread starts, so the CPU cannot sleep between
			// scheduling and running the login; the finally block releases it even if
			// loginToPresence throws.
			acquireWakeLock();

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loginToPresence();
					} finally {
						releaseWakeLock();
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Returns false only for AUL, NTF and DLR; every other code, including "CON", "SCR" and the
	 * empty string, returns true.
	 */
	boolean shouldLoginToPresence(String actionCode) {
		Log.v(TAG, "Enter ::shouldLoginToPresence() : actionCode:" + actionCode);

		boolean result;

		if (("AUL".equals(actionCode)) || ("NTF".equals(actionCode))
				|| ("DLR".equals(actionCode))) {
			result = false;
		} else {
			Log.d(TAG, "::shouldLoginToPresence() : actionCode:" + actionCode + " return true");
			result = true;
		}

		return result;
	}

	/**
	 * The result codes are RCV-0000 for success, RCV-0200 for an empty field, RCV-0201 for an
	 * unknown action, RCV-0202 for a wrong action length and RCV-0203 for a wrong token count;
	 * handlePushMsg ignores the returned value.
	 */
	private String handleDMMsg(String[] tokens) {
		Log.d(TAG, "[handleDMMsg]");
		String errorCode;

		if (DM_PROTOCOL_COUNT == tokens.length) {
			String pushMessage = tokens[2];
			if ("".equals(pushMessage)) {
				errorCode = "RCV-0200";
				Log.e(TAG, "DM Message is empty");
			} else {
				errorCode = "RCV-0000";
				callDMClient(pushMessage);
			}
		} else {
			errorCode = "RCV-0203";
			Log.e(TAG, "DM Protocol length is incorrect. Length: " + tokens.length);
		}
		return errorCode;
	}

	private String handleDSMsg(String[] tokens) {
		Log.d(TAG, "[handleDSMsg]");
		String errorCode;

		if (DS_PROTOCOL_COUNT == tokens.length) {
			// Token 2 of a DS message is not read; the action code is token 3 and the payload is
			// token 4.
			String actionCode = tokens[3];
			if ("".equals(actionCode)) {
				errorCode = "RCV-0200";
				Log.e(TAG, "DS Action Code is empty.l");
			} else if (DS_ACTION_CODE_LENGTH == actionCode.length()) {
				// Only PAY, P01, M01 and C01 are forwarded. Any other three-character code returns
				// RCV-0201 without a broadcast.
				if ("PAY".equals(actionCode) || "P01".equals(actionCode)
						|| "M01".equals(actionCode) || "C01".equals(actionCode)) {
					String pushMessage = tokens[4];
					if ("".equals(pushMessage)) {
						errorCode = "RCV-0200";
						Log.e(TAG, "DS Message is empty.");
					} else {
						errorCode = "RCV-0000";
						callDSClient(actionCode, pushMessage);
					}
				} else {
					errorCode = "RCV-0201";
					Log.e(TAG, "Action code is incorrect. Action code: " + actionCode);
				}
			} else {
				errorCode = "RCV-0202";
				Log.e(TAG, "DS ActionCode length is incorrect. Length: " + actionCode.length());
			}
		} else {
			errorCode = "RCV-0203";
			Log.e(TAG, "DS Protocol length is incorrect. Length: " + tokens.length);
		}
		return errorCode;
	}

	private String handleWSMsg(String[] tokens) {
		Log.d(TAG, "[handleWSMsg]");
		String errorCode;
		if (WS_PROTOCOL_COUNT == tokens.length) {
			String actionCode = tokens[2];
			Log.d(TAG, "handleWSMsg: actionCode = " + actionCode);
			if ("".equals(actionCode)) {
				errorCode = "RCV-0200";
				Log.e(TAG, "SV Action Code is empty");
			} else if ("CON".equals(actionCode)) {
				Log.d(TAG, "WS|CON");
				errorCode = "RCV-0000";
			} else if ("DLR".equals(actionCode)) {
				Log.d(TAG, "WS|DLR");
				errorCode = "RCV-0000";
				handleDeviceListRequest(null);
			} else if ("SMS".equals(actionCode)) {
				errorCode = "RCV-0000";
			} else if ("AUL".equals(actionCode)) {
				Log.d(TAG, "WS|AUL");
				errorCode = "RCV-0000";
				startAutoUpload();
			} else if ("NTF".equals(actionCode)) {
				Log.d(TAG, "WS|NTF");
				errorCode = "RCV-0000";
			} else if ("SCR".equals(actionCode)) {
				Log.d(TAG, "WS|SCR");
				errorCode = "RCV-0000";
				handleCloudListChangeRequest(null);
			} else {
				errorCode = "RCV-0201";
				Log.e(TAG, "Action code is incorrect. Action code: " + actionCode);
			}
		} else {
			errorCode = "RCV-0203";
			Log.e(TAG, "SV Protocol length is incorrect. Length: " + tokens.length);
		}
		return errorCode;
	}

	/**
	 * Must run on a thread with a Looper, because new Handler() binds to the current thread's
	 * Looper. It requests a refresh of all clouds, posts a notification and, 10 seconds later,
	 * asks for a media scan through the application found by ServiceLocatorSLPF.
	 */
	private void handleCloudListChangeRequest(Object passData) {
		Log.d(TAG, "handleCloudListChangeRequest: need to sync all clouds again");
		if (context != null) {
			Log.d(TAG, "handleCloudListChangeRequest: start sync now!");

			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bridatix.asp.DataModel.REFRESH_ALL.SLPF_CLOUD"));

			// Send notification for cloud sync
			String ns = Context.NOTIFICATION_SERVICE;

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

			Notification builder = new Notification.Builder(context)
					.setSmallIcon(R.drawable.trans_player_refresh)
					.setTicker(context.getResources().getString(R.string.cloud_sync_by_push))
					.setContentTitle(context.getResources().getString(R.string.cloud_sync_by_push))
					.setContentText(context.getResources().getString(R.string.prev_cloud_sync_by_push))
					.setAutoCancel(true)
					.build();

			// Using the fixed tag "cloudSync" and id 17 means a repeated push replaces the
			// existing notification instead of stacking a new one.
			mNotificationManager.notify("cloudSync", 17, builder);

			// Send powerfull mediascan message
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					IASPApplication2 mainApp = ServiceLocatorSLPF.get(IASPApplication2.class);
					// The scan broadcast is skipped if no IASPApplication2 is registered by the
					// time the delay expires.
					if (mainApp != null) {
						Log.i("INFO","Send powerfull mediascan broadcast message!");
						Intent i = new Intent("com.samsung.intent.action.MTP_FILE_SCAN");
						Context applicationContext = mainApp.getApplicationContext();
						applicationContext.sendBroadcast( i );
					}
				}
			}, 10000 /* 10 sec */);
		}
	}

	/**
	 * The argument is never read; the device-list sync request is sent through IASPApplication2
	 * the same way for every caller.
	 */
	private void handleDeviceListRequest(Object passData) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "Need to send device list sync request");
			Log.d(TAG, "Checking the context : " + context);
		}
		if (context != null) {
			Intent objIntent = IASPApplication2.makeIntentFromPlatformToApplication("startDeviceSyncManager");
			objIntent.putExtra("syncaction",
					"com.bridatix.asp.sync.DeviceListSyncManager.DEVICE_LIST_REQUEST_VIA_PUSH");
			IASPApplication2.sendIntentFromPlatformToApplication(objIntent);
		}
	}

	private boolean startAutoUpload() {
		return false;
	}

	/**
	 * The payload travels as UTF-8 bytes under the "pdus" extra. If encoding fails, the broadcast
	 * is still sent without that extra.
	 */
	private void callDMClient(String pushMessage) {
		Log.d(TAG, "[callDMClient]");
		Intent intent = new Intent(ACTION_DM_CLIENT);
		try {
			byte[] data = pushMessage.getBytes("UTF8");
			intent.putExtra(EXTRA_PDUS, data);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "[callDMClient] " + e.toString());
		}
		context.sendBroadcast(intent);
	}

	/**
	 * PAY payloads go as UTF-8 bytes, while the other codes must be decimal integers. A
	 * non-numeric payload makes Integer.parseInt throw NumberFormatException out of this method
	 * and through handlePushMsg, before the broadcast is sent.
	 */
	private void callDSClient(String actionCode, String pushMessage) {
		Log.d(TAG, "[callDSClient]");
		Intent intent = new Intent(ACTION_DS_CLIENT);

		// In case of action code "PAY", convert the message into a byte stream.
		if (actionCode.equals("PAY")) {
			try {
				byte[] data = pushMessage.getBytes("UTF8");
				intent.putExtra(EXTRA_PUSH_MESSAGE, data);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "[callDSClient] " + e.toString());
			}
		} else {
			intent.putExtra(EXTRA_PUSH_MESSAGE, Integer.parseInt(pushMessage));
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Unescapes the response, parses it into ActionData and, if marketing push is enabled and the
	 * data is valid, shows a notification that opens the built intent. Any exception, including a
	 * null title reaching URLDecoder, is caught and logged only when LOG_LEVEL allows errors.
	 */
	public void handleAction(String responseBody) {
		try {
			String xml = XMLUtil.unescape(responseBody);
			ActionData actionData = XMLUtil.getActionData(xml);

			Log.d(TAG, "[handleAction] actionData = " + (actionData != null ? actionData.toString() : "<null>"));

			UserSettingsManager userSettingsManager = UserSettingsManager.getInstance(context);
			if (userSettingsManager.getMarketingPushEnabled() == false) {
				Log.w(TAG, "[handleAction] marketing push is disabled. ignore action.n");
			} else if (actionData != null && actionData.isValid()) {
				Log.d(TAG, "[ok] valid action data!!");

				Intent intentToStart = new Intent();

				switch (actionData.getType()) {
					case 1:
						intentToStart.setAction("com.bridatix.asp.ui.MobileChargesNotificationActivity");
						intentToStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						break;
					case 2:
						intentToStart.setAction("android.intent.action.VIEW");
						intentToStart.setData(Uri.parse(actionData.getUrl()));
						if (actionData.getUrl().startsWith("allshareplay://")) {
							intentToStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						}
						break;
					default:
						break;
				}

				String title = URLDecoder.decode(actionData.getTitle(), "UTF-8");
				String subText = actionData.getSubText();

				if (subText != null) {
					subText = URLDecoder.decode(subText, "UTF-8");
				}

				// Request code 0 with FLAG_UPDATE_CURRENT means a later action whose intent is
				// equal, in the Intent.filterEquals sense, updates the existing PendingIntent's
				// extras instead of creating a new one.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
						intentToStart, PendingIntent.FLAG_UPDATE_CURRENT);

				// Passing -1 as the id makes showSVUErrorNotification use the notification's hash
				// code, so each marketing action normally gets its own entry.
				showSVUErrorNotification(context, title, subText,
						R.drawable.quickpanel_transfer_start,
						pendingIntent, -1);

			} else {
				Log.w(TAG, "[ignored] invalid action data!!");
			}
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::handleAction:", e);
			}
		}
	}

	/**
	 * Sets state flag 1 first, then posts the registration body on a new thread. The registered
	 * mark is set only on a handled success; it is cleared on a parse exception or a failed
	 * response, and left unchanged when the request returns null.
	 */
	public void dispatchMGRegistration(final String pushType) {
		PreferencesUtil.addPushStateFlag(context, 1);
		Log.d(TAG, "[" + pushType + "][dispatchMGRegistration]");
		final HTTPSHandler handler = new HTTPSHandler(context);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String body = handler.getRegistrationBody(pushType);
				String response = handler.requestHttpOnSecurity(body, PushUtil.getRegisterURL(context), pushType);

				if (response != null) {
					ResponseItem item = XMLUtil.parseXml(response);

					if (item.isException()) {
						Log.e(TAG, "[" + pushType + "]XML Parse Exception: " + item.getExceptionMessage());
						PreferencesUtil.unmarkMGRegistered(context, pushType);
					} else {
						boolean isSuccess = handler.handleRegistrationResponse(item, pushType);
						Log.d(TAG, "[" + pushType + "]Https Request - isSuccess: " + isSuccess);
						if (isSuccess) {
							PreferencesUtil.markMGRegistered(context, pushType);
						}  else {
							PreferencesUtil.unmarkMGRegistered(context, pushType);
						}
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Acquires the wake lock on the caller's thread and releases it in the worker's finally block.
	 * Without a token nothing is sent; a null response stores the report and schedules a retry to
	 * the delivery URL.
	 */
	public void requestDeliveryReport(final PushDBAdapter.DeliveryReportData report, final String pushType) {

		acquireWakeLock();

		final HTTPSHandler handler = new HTTPSHandler(context);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "[requestDeliveryReport] - report.");
					}

					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "[requestDeliveryReport] - report: "
								+ report.toString());
					}

					AccessManager accessManager = AccessManager.getInstance(context);
					AuthInfoSLPF accessTokenInfo = accessManager.getAuthInfo();

					if (accessTokenInfo == null || accessTokenInfo.getToken() == null) {
						Log.w(TAG,"[requestDeliveryReport] AccessTokenInfo is empty");
					} else {
						String body = report.getBody();
						String response = handler.requestHttpOnSecurity(body, PushUtil.getDeliveryURL(context), pushType);

						if (LOG_LEVEL.value() <= Log.VERBOSE) {
							Log.v(TAG, "[requestDeliveryReport] msg: " + response);
						}

						if (response != null) {
							ResponseItem metaData = XMLUtil.parseXml(response);

							if (metaData.isException()) {
								Log.e(TAG, "[requestDeliveryReport - XML Parse Exception] " + metaData.getExceptionMessage());
							} else {
								boolean isSuccess = handler.handleDeliveryResponse(metaData, report, pushType);
								Log.d(TAG, "Https Request: " + isSuccess);

								// After-data is used only on success, and is chosen by the
								// report's action code: AUL saves connection data, NTF shows the
								// marketing notification through handleAction, and DLR starts a
								// device-list sync. Any other code ignores it.
								if (isSuccess && metaData.hasAfterData()) {
									if ("AUL".equals(report.getActionCode())) {
										PushUtil.saveConnectionDataForCAU(context, response);
									} else if("NTF".equals(report.getActionCode())) {
										handleAction(response);
									} else if("DLR".equals(report.getActionCode())) {
										handleDeviceListRequest(response);
									}
								}
							}
						} else {
							Log.e(TAG, "[requestDeliveryReport] - error in requestHttpOnSecurity");

							handler.insertDeliveryReport(report);
							PushUtil.retryHttpsRequest(context, PushUtil.getDeliveryURL(context), pushType);
						}
					}
				} finally {
					releaseWakeLock();
				}
			}

			// Shadows the outer method of the same name inside this runnable; the response
			// argument is not read, and the request sent is identical.
			private void handleDeviceListRequest(String response) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "Need to send device list sync request");
					Log.d(TAG, "Checking the context : " + context);
				}
				if (context != null) {
					Intent objIntent = IASPApplication2.makeIntentFromPlatformToApplication("startDeviceSyncManager");
					objIntent.putExtra("syncaction",
							"com.bridatix.asp.sync.DeviceListSyncManager.DEVICE_LIST_REQUEST_VIA_PUSH");
					IASPApplication2.sendIntentFromPlatformToApplication(objIntent);
				}
			}
		});
		t.start();
	}

	/**
	 * Runs on the worker thread started by handlePushMsg. When no SLINK devices are known, it
	 * broadcasts a device-list refresh first, and it always goes on to ensure PCloud registration.
	 */
	public void loginToPresence() {
		logVerbose("Enter ::loginToPresence()");
		DataModelSLPF dataModel = DataModelSLPF.getInstance();
		List<DeviceSLPF> lstDevice = dataModel.getDevicesByType(CloudGatewayDeviceTransportType.SLINK);
		if ((lstDevice == null) || (lstDevice.size() == 0)) {
			// Request the device list if needed
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "Need to get the latest device list since there must be new device in this Samsung account who sent me push");
			}
			Intent intent = new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_REFRESH.SLPF_CLOUD");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		PCloudHandler pcloudHandler = new PCloudHandler(context);
		pcloudHandler.ensureRegistration(context);
	}


	/**
	 * Builds the notification with the legacy public fields and a custom RemoteViews layout. On
	 * API 16 and later it also sets an expanded layout, into which subMsg is written even when
	 * null.
	 */
	@SuppressLint("NewApi")
	private void showSVUErrorNotification(Context context, String mainMsg, String subMsg,
										  int icon, PendingIntent intent, int NID) {

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = new Notification();
		noti.icon = icon;
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		noti.tickerText = mainMsg;
		noti.contentIntent = intent;

		noti.contentView = new RemoteViews(context.getPackageName(), R.layout.svu_uploader_error_notification);
		noti.contentView.setImageViewResource(R.id.svu_uploader_error_icon, icon);
		noti.contentView.setTextViewText(R.id.svu_uploader_error_title, mainMsg);

		if (subMsg != null) {
			noti.contentView.setTextViewText(R.id.svu_uploader_error_text, subMsg);
		}

		// for android 4.1 jelly bean
		if (Build.VERSION.SDK_INT >= 16) {
			final RemoteViews bcv = new RemoteViews(context.getPackageName(), R.layout.svu_uploader_error_notification_jb);
			bcv.setTextViewText(R.id.svu_uploader_error_title, mainMsg);

			bcv.setTextViewText(R.id.svu_uploader_error_text, subMsg);
			bcv.setImageViewResource(R.id.svu_uploader_error_icon, icon);
			noti.bigContentView = bcv;
		}

		// An NID of -1 means "pick an id" and uses the notification's hash code; any other value
		// reuses that id and replaces the earlier notification with it.
		mNotificationManager.notify((-1 == NID) ? noti.hashCode() : NID, noti);
	}

	/**
	 * A partial wake lock keeps the CPU running while the screen may turn off. It is created once
	 * per handler and shared by every background task.
	 */
	PowerManager.WakeLock createWakeLock() {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"com.sec.pcw.push.PushMsgHandler");

		return wakeLock;
	}

	/**
	 * Each acquire must be matched by one releaseWakeLock. The threaded callers here keep that
	 * pairing with try/finally around the worker's body.
	 */
	void acquireWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}

	void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}

	/**
	 * Writes msg only when LOG_LEVEL is at verbose or lower.
	 */
	private void logVerbose(String logMsg) {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, logMsg);
		}
	}
}
