/*
 * Wraps one private SharedPreferences file with typed getters, setters and clearers, and commits
 * every write synchronously before returning. Registration id and messaging-server keys take the
 * push type as a suffix, so each type keeps its own pair. Backoffs read back as the default wait
 * when unset or cleared, so clearing one restarts its retry wait from the beginning. The state
 * flags are bits in one int, and are added or removed without touching the other bits.
 */
package platform.com.sec.pcw.service.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push state kept in the "asp_push_pref_15" preferences: the registration id of each push type
 * and whether the messaging server has it, the retry backoffs, the accounts the push registration
 * was made for, and the push state flags (1 registration wanted, 2 delivery report pending).
 */
public class PreferencesUtil {
	/**
	 * Every value lives under this file name, so renaming it leaves all earlier push state unread.
	 */
	private static final String PREFERENCE = "asp_push_pref_15";

	/** The first wait before a retry, in milliseconds; each retry doubles it (PushUtil.retryBackoff). */
	private static final int DEFAULT_BACKOFF = 30 * 1000;

	/**
	 * The push type is appended to this prefix and to the next one, so type "X" uses
	 * "registrationId_X" and "mgRegistered_X".
	 */
	private static final String REGISTRATION_ID = "registrationId_";
	private static final String MG_REGISTERED = "mgRegistered_";
	private static final String C2DM_BACKOFF = "c2dmBackoff";
	private static final String GCM_BACKOFF = "gcmBackoff";
	private static final String SPP_BACKOFF = "sppBackoff";
	private static final String HTTP_BACKOFF = "httpBackoff";
	private static final String TOKEN_BACKOFF = "tokenBackoff";
	private static final String PUSH_STATE_FLAG = "pushStateFlag";
	private static final String DELIVERY_REPORT_DATA = "deliveryReportData";
	private static final String GOOGLE_ACCOUNT = "googleAccount";
	private static final String SAMSUNG_ACCOUNT = "samsungAccount";
	private static final String VALID_USER = "validUser";

	/**
	 * Android hands out one instance per preference name in a process, so fetching it on each call
	 * shares one cache.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}

	private static void remove(Context context, String key) {
		// commit blocks until the change is written, so a later read from this or another
		// component sees it.
		prefs(context).edit().remove(key).commit();
	}

	public static String getRegistraionID(Context context, String pushType) {
		// A missing id reads as an empty string, never null, which is what hasRegistrationID and
		// its callers rely on.
		return prefs(context).getString(REGISTRATION_ID + pushType, "");
	}

	public static void setRegistraionID(Context context, String registrationId, String pushType) {
		prefs(context).edit().putString(REGISTRATION_ID + pushType, registrationId).commit();
	}

	public static boolean hasRegistrationID(Context context, String pushType) {
		// An empty stored id counts as no registration, the same as a cleared one.
		return getRegistraionID(context, pushType).length() > 0;
	}

	public static void clearRegistrationID(Context context, String pushType) {
		remove(context, REGISTRATION_ID + pushType);
	}

	public static boolean isMGRegistered(Context context, String pushType) {
		// A push type that was never marked, or was unmarked, reads as not registered with the
		// messaging server.
		return prefs(context).getBoolean(MG_REGISTERED + pushType, false);
	}

	public static void markMGRegistered(Context context, String pushType) {
		prefs(context).edit().putBoolean(MG_REGISTERED + pushType, true).commit();
	}

	public static void unmarkMGRegistered(Context context, String pushType) {
		remove(context, MG_REGISTERED + pushType);
	}

	public static int getGCMBackoff(Context context) {
		// When unset this returns DEFAULT_BACKOFF, 30000 ms, and the SPP, HTTP and token getters
		// below do the same.
		return prefs(context).getInt(GCM_BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setGCMBackoff(Context context, int backoff) {
		prefs(context).edit().putInt(GCM_BACKOFF, backoff).commit();
	}

	public static void clearGCMBackoff(Context context) {
		remove(context, GCM_BACKOFF);
	}

	public static void clearC2DMBackoff(Context context) {
		remove(context, C2DM_BACKOFF);
	}

	public static int getSPPBackoff(Context context) {
		return prefs(context).getInt(SPP_BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setSPPBackoff(Context context, int backoff) {
		prefs(context).edit().putInt(SPP_BACKOFF, backoff).commit();
	}

	public static void clearSPPBackoff(Context context) {
		remove(context, SPP_BACKOFF);
	}

	public static int getHttpBackoff(Context context) {
		return prefs(context).getInt(HTTP_BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setHttpBackoff(Context context, int backoff) {
		prefs(context).edit().putInt(HTTP_BACKOFF, backoff).commit();
	}

	public static void clearHttpBackoff(Context context) {
		remove(context, HTTP_BACKOFF);
	}

	public static int getTokenBackoff(Context context) {
		return prefs(context).getInt(TOKEN_BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setTokenBackoff(Context context, int backoff) {
		prefs(context).edit().putInt(TOKEN_BACKOFF, backoff).commit();
	}

	public static void clearTokenBackoff(Context context) {
		remove(context, TOKEN_BACKOFF);
	}

	public static int getPushStateFlag(Context context) {
		// No stored flags reads as 0, meaning no registration is wanted and no delivery report is
		// pending.
		return prefs(context).getInt(PUSH_STATE_FLAG, 0);
	}

	public static void addPushStateFlag(Context context, int flag) {
		// OR sets only the given bits: a state of 1 with flag 2 added becomes 3.
		prefs(context).edit().putInt(PUSH_STATE_FLAG, getPushStateFlag(context) | flag).commit();
	}

	public static void removePushStateFlag(Context context, int flag) {
		// AND with the complement clears only the given bits: 3 with flag 1 removed becomes 2.
		prefs(context).edit().putInt(PUSH_STATE_FLAG, getPushStateFlag(context) & ~flag).commit();
	}

	public static void clearDeliveryReportData(Context context) {
		remove(context, DELIVERY_REPORT_DATA);
	}

	public static String getSavedGoogleAccount(Context context) {
		// An empty string means no account is saved.
		return prefs(context).getString(GOOGLE_ACCOUNT, "");
	}

	public static void setGoogleAccount(Context context, String account) {
		prefs(context).edit().putString(GOOGLE_ACCOUNT, account).commit();
	}

	public static void clearGoogleAccount(Context context) {
		remove(context, GOOGLE_ACCOUNT);
	}

	public static String getSavedSamsungAccount(Context context) {
		return prefs(context).getString(SAMSUNG_ACCOUNT, "");
	}

	public static void setSamsungAccount(Context context, String account) {
		prefs(context).edit().putString(SAMSUNG_ACCOUNT, account).commit();
	}

	public static void clearSamsungAccount(Context context) {
		remove(context, SAMSUNG_ACCOUNT);
	}

	/** Set once the user has started the app, which makes push registration worth doing. */
	public static boolean isValidUser(Context context) {
		// This stays false until setValidUser stores true.
		return prefs(context).getBoolean(VALID_USER, false);
	}

	public static void setValidUser(Context context, boolean valid) {
		prefs(context).edit().putBoolean(VALID_USER, valid).commit();
	}
}
