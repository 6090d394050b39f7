/*
 * Schedules retry broadcasts through AlarmManager with a backoff that doubles on each round, and
 * records per intent action whether a retry is pending in a shared map. retryHttpsRequest and
 * retryTokenRequest read the last backoff from PreferencesUtil, pass it to retryBackoff, and store
 * the doubled value it returns for the next round. retryCancel marks the action idle and cancels
 * its alarm. The other methods build server URLs from the access region, filter the default push
 * type list by installed client and sales region, map a push type to a client type and check the
 * platform version.
 */
package platform.com.sec.pcw.service.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import platform.com.bridatix.asp.util.UtilityPluginSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class PushUtil {
	public static final int REGISTRAION_TIME_EXCEED = 2 * 60 * 1000;
	
	public static final String RETRY_URI = "uri";
	public static final String RETRY_PUSH_TYPE = "pushType";
	
	private static final String TAG = "mfl_PushUtil";
	private static final String USER_ID = "user_id";
	private static final String REGIST_DS_USERID = "android.intent.action.SETTING_DS_USERID_RECEIVED";
	private static final String UNREGIST_DS_USERID = "android.intent.action.SETTING_DS_USERID_SIGNOUT";

	/**
	 * Maps an intent action to true while a retry alarm for it is scheduled and to false after
	 * retryCancel. An action that was never scheduled has no entry, which isInProgressRegistration
	 * also reads as false. Every access here synchronizes on the map itself, and other code
	 * touching it needs to do the same.
	 */
	public static final HashMap<String, Boolean> pushRegistrationLock = new HashMap<String, Boolean>();

	/**
	 * The uri and pushType extras travel in the alarm's intent, so RetryReceiver can repeat the
	 * same request when the alarm fires.
	 */
	public static void retryHttpsRequest(Context context, String uri, String pushType){
		Log.d(TAG, "retryHttpsRequest - uri: " + uri);
		
		Intent intent = new Intent(RetryReceiver.ACTION_HTTP_REQUEST_RETRY);
		intent.putExtra(RETRY_URI, uri);
        intent.putExtra(RETRY_PUSH_TYPE, pushType);

		// The value read here is the delay for this attempt, and the value stored afterwards is
		// twice as large. Starting from 30,000 ms, successive calls wait 30 s, 60 s, then 120 s.
		int backoffTime = PreferencesUtil.getHttpBackoff(context);
		backoffTime = retryBackoff(context, intent, backoffTime);

		PreferencesUtil.setHttpBackoff(context, backoffTime);
	}
	
	/**
	 * Uses the same scheme as retryHttpsRequest, but with its own backoff value in PreferencesUtil
	 * and no extras.
	 */
	public static void retryTokenRequest(Context context){
		Log.d(TAG, "retryTokenRequest");
		
		Intent intent = new Intent(RetryReceiver.ACTION_TOKEN_RETRY);
		int backoffTime = PreferencesUtil.getTokenBackoff(context);
		backoffTime = retryBackoff(context, intent, backoffTime);

		PreferencesUtil.setTokenBackoff(context, backoffTime);
	}

	/**
	 * Returns true only when the map holds true for the action; a missing entry gives false.
	 */
	public static boolean isInProgressRegistration(final String action) {
        boolean isProgreesing = false;
        synchronized (pushRegistrationLock) {
            final Boolean result = pushRegistrationLock.get(action);
            if (result != null && result) {
                isProgreesing = true;
            }
        }
        Log.d(TAG, "::isInProgressRegistration: action : " + action + " : " + isProgreesing);
        return isProgreesing;
    }
	/**
	 * Marks the action as pending, then sets a one-shot alarm that broadcasts the intent after
	 * backoffTimeMs on the elapsed-realtime clock. That clock keeps counting during sleep, but the
	 * alarm does not wake the device. The method returns the next delay instead of storing it.
	 */
	public static int retryBackoff(Context context, Intent intent, int backoffTimeMs) {
        Log.d(TAG, "Scheduling retry, backoff = " + backoffTimeMs + "(" + intent.getAction() + ")");

        synchronized (pushRegistrationLock) {
            pushRegistrationLock.put(intent.getAction(), true);
        }

		// With request code 0 and FLAG_UPDATE_CURRENT, a PendingIntent for the same action is
		// reused with its extras replaced. Scheduling the same action again therefore replaces the
		// earlier alarm instead of adding a second one.
		PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoffTimeMs, retryPIntent);

		// doubled backoff, capped at 12 hours
		int nextBackoff = backoffTimeMs * 2;
		// Worked case: 20,000,000 ms doubles to 40,000,000 and is returned as is. 30,000,000
		// doubles to 60,000,000, which is at or above 43,200,000, so 43,200,000 is returned.
		if (43200000 <= nextBackoff) {
			return 43200000;
		}
		
		return nextBackoff;
	}

	/**
	 * An intent with the same action and no data is enough for the cancel to match. It builds a
	 * PendingIntent equal to the one retryBackoff set and cancels that alarm, after setting the
	 * map entry to false.
	 */
	public static void retryCancel(Context context, Intent intent) {
	    Log.w(TAG, "action canceled (" + intent.getAction() + ")");
	    
	    synchronized (pushRegistrationLock) {
            pushRegistrationLock.put(intent.getAction(), false);
        }
	    
	    PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(retryPIntent);
	}

	/**
	 * Sends the user id in the user_id extra with an implicit broadcast; unregistDSClient does the
	 * same with the sign-out action.
	 */
	@Deprecated
	public static void registDSClient(Context context, String userID) {
		Log.d(TAG, "sendRegistrationDSClient.");
		Intent intent = new Intent(REGIST_DS_USERID);
		intent.putExtra(USER_ID, userID);
		context.sendBroadcast(intent);
	}

	@Deprecated
	public static void unregistDSClient(Context context, String userID) {
		Log.d(TAG, "sendUnregistrationDSClient.");
		Intent intent = new Intent(UNREGIST_DS_USERID);
		intent.putExtra(USER_ID, userID);
		context.sendBroadcast(intent);
	}

	public static String getRegisterURL(Context context) {
		return String.format("https://%s/smg/messaging/push/register", getFwkDomain(context));
	}

	public static String getUnRegisterURL(Context context) {
		return String.format("https://%s/smg/messaging/push/unregister", getFwkDomain(context));
	}

	public static String getDeliveryURL(Context context) {
		return String.format("https://%s/smg/messaging/push/deliveryreport", getFwkDomain(context));
	}

	/**
	 * Falls back to the "global" region when none is set, and to a fixed domain when the lookup
	 * returns nothing. The domain is trimmed before the URL builders above insert it.
	 */
	public static String getFwkDomain(Context context) {
		String region = UtilityPluginSLPF.getAccessRegion(context);
		if (TextUtils.isEmpty(region)) {
			region = "global";
		}
		Log.i(TAG, region);
		String domain = UtilityPluginSLPF.getAccessUrl("fwk", region);
		if (TextUtils.isEmpty(domain)) {
			domain = "fwk.service.example";
		}
		return domain.trim();
	}

	/**
	 * Keeps the order of the default list. The first branch keeps its entry only if an SPP request
	 * receiver is installed, GCM and C2DM are dropped when the sales code region is "cn", and any
	 * other type is kept.
	 */
	public static String[] getPushTypeList(Context context) {
        String[] pushTypeList = PushConst.PushInfo.DEFAULT_PUSH_TYPE_LIST;

        ArrayList<String> aPushTypeList = new ArrayList<String>();
        int len = pushTypeList.length;
        for (int i = 0; i < len; i++) {
            if ("SPP" == pushTypeList[i]) {
                if (true == isSPPClientInstalled(context)) {
                    aPushTypeList.add(pushTypeList[i]);
                }
            } else if ("GCM".equals(pushTypeList[i]) || "C2DM".equals(pushTypeList[i])) {
                String region = UtilityPluginSLPF.getSalesCodeRegion();
                Log.i(TAG, "sales region : " + region);
                if (!"cn".equals(region)) {
                    aPushTypeList.add(pushTypeList[i]);
                }
            } else {
                aPushTypeList.add(pushTypeList[i]);
            }
        }

        String[] result = new String[aPushTypeList.size()];
        result = aPushTypeList.toArray(result);

        Log.i(TAG, "getPushTypeList : " + Arrays.toString(result));
        return result;
    }

    /**
     * Treats the SPP client as present when at least one broadcast receiver answers the SPP
     * request action. A null context, or a RuntimeException from the package manager, gives false.
     */
    private static boolean isSPPClientInstalled(Context context) {
        boolean isSPPClientInstalled = false;

        Intent intent = new Intent();
        intent.setAction("com.sec.spp.action.SPP_REQUEST");

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> receivers = null;

            try {
                receivers = pm.queryBroadcastReceivers(intent, 0);
            } catch (final RuntimeException e) {
                Log.e(TAG, "isSPPClientInstalled: queryBroadcastReceivers failed with intent=" + intent + " Exception=" + e);
                e.printStackTrace();
            }

            if (receivers != null && receivers.size() > 0) {
                isSPPClientInstalled = true;
            }
        }

        Log.i(TAG, "SPPPushClient is installed : " + isSPPClientInstalled);
        return isSPPClientInstalled;
    }

    /**
     * GCM maps to "WSD"; SPP, C2DM, null, empty and any other value map to "WS".
     */
    public static String getClientType(String push_type) {
        String clientType = "WS";
        if (!TextUtils.isEmpty(push_type)) {
            if ("SPP".equals(push_type)) {
                clientType = "WS";
            } else if ("GCM".equals(push_type)) {
                clientType = "WSD";
            } else if ("C2DM".equals(push_type)) {
                clientType = "WS";
            }
        }
        return clientType;
    }
	
	public static boolean saveConnectionDataForCAU(Context context, String jsonRequestPayload) {
		return false;
	}
	
	/**
	 * Above API 15 the result is true and below it false. At API 15 RELEASE is parsed: "4.0.4"
	 * splits into 4, 0, 4 and passes, "4.0.3" fails on the last part, and "4.0" fails the
	 * three-part check. A parse error leaves the result false.
	 */
	public static boolean isHigherThanOrEqualsAndroid4_0_4() {
		boolean result = false;
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			result = true;
		} else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				String[] version = android.os.Build.VERSION.RELEASE.split("\\.");
				if (3 == version.length && "4".equals(version[0])
						&& "0".equals(version[1])
						&& 4 <= Integer.parseInt(version[2])) {
					result = true;
				}
			} catch (Exception e) { // no ops
			}
		}
		
		Log.d(TAG, "[isHigherThanAndroid4_4_4] result : " + result);
		return result;
	}
}
