/*
 * Keeps the analytics upload options in a multi-process SharedPreferences file and mirrors them in
 * fields, so the getters read the fields without touching the file again. Setters write through to
 * the file. The setters for period, auto-upload status and wifi-only then start
 * AnalyticsUploaderService with a setting-changed command, so it re-arms or cancels its alarm.
 * isUploadEnabled combines the stored status with live connectivity from ConnectivityManager, and
 * getLogPath names the directory the uploader reads.
 */
package application.com.sec.pcw.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

public class AnalyticsUploaderSetting  {

	public static final int INTENT_COMMAND_SETTING_CHANGED = 1;
	public static final String INTENT_KEY_COMMAND = "command";

	private static final String TAG = "mfl_AnalyticsUploaderSetting";
	private static final String KEY_WIFIONLY = "wifionly";
	private static final String KEY_UPLOAD = "upload";
	private static final String KEY_LOGALLOW = "logallow";
	public static final String UPDATE_PERIOD = "period";
	public static final String PREF_NAME = "AnalyticsUploaderSetting";
	public static final String LOG_NAME = "statistics";
	public static final String LOG_DIR = "/Analytics/";
	public static final String LOG_EXTENTION = ".log";

	/**
	 * These are the auto-upload status values. Only AUTOUPLOAD_ON counts as enabled, so any other
	 * stored integer behaves as off.
	 */
	public static final int AUTOUPLOAD_ON = 0;
	public static final int AUTOUPLOAD_OFF = -1;
	public static final int AUTOUPLOAD_DEFAULT_PERIOD = 720; // in minutes

	private boolean mWifiOnly;
	private boolean mLogAllow;
	private int mAutoUploadStatus;
	private int mAutoUploadPeriod;
	private SharedPreferences mPref;
	private final Context mContext;

	ConnectivityManager mConnectivity;

	public static AnalyticsUploaderSetting getInstance() {
		return ServiceLocator.get(AnalyticsUploaderSetting.class);
	}
	/**
	 * Building the object already starts the service once, so its alarm is scheduled from the
	 * freshly loaded values.
	 */
	public AnalyticsUploaderSetting(Context context) {
		mContext = context;
		init(context);
		sendSettingsChangedIntent();
	}

	/**
	 * Re-reads every value from the file, which picks up writes made by another process. It does
	 * not notify the service.
	 */
	public void reloadSetting(Context context) {
		init(context);
	}

	private void init(Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);

		mWifiOnly = mPref.getBoolean(KEY_WIFIONLY, true);
		mLogAllow = mPref.getBoolean(KEY_LOGALLOW, true);
		mAutoUploadStatus = mPref.getInt(KEY_UPLOAD, AUTOUPLOAD_ON);
		// The period is kept as a string, so it is parsed here. A stored value that is not a whole
		// number makes parseInt throw NumberFormatException.
		mAutoUploadPeriod = Integer.parseInt(mPref.getString(UPDATE_PERIOD, Integer.toString(AUTOUPLOAD_DEFAULT_PERIOD)));
		
		mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	/**
	 * Unlike the other setters, this one writes and notifies even when the value is unchanged, and
	 * it accepts any integer as minutes.
	 */
	public void setAutoUploadPeriod(int period) {
		mAutoUploadPeriod = period;
		SharedPreferences.Editor edit = mPref.edit();
		// stored as a string, the way init() reads it
		edit.putString(UPDATE_PERIOD, Integer.toString(mAutoUploadPeriod));
		edit.commit();
		sendSettingsChangedIntent();
	}

	/**
	 * Returns true only when the status actually changed. An equal value writes nothing and sends
	 * no intent.
	 */
	public boolean setAutoUploadStatus(int status) {
		boolean bChanged = false;

		if (mAutoUploadStatus != status) {
			mAutoUploadStatus = status;

			SharedPreferences.Editor edit = mPref.edit();
			edit.putInt(KEY_UPLOAD, mAutoUploadStatus);
			edit.commit();

			sendSettingsChangedIntent();

			bChanged = true;
		}

		return bChanged;
	}

	public boolean setWifiOnly(boolean isON) {
		boolean bChanged = false;
		if (mWifiOnly != isON) {
			mWifiOnly = isON;

			SharedPreferences.Editor edit = mPref.edit();
			edit.putBoolean(KEY_WIFIONLY, isON);
			edit.commit();

			sendSettingsChangedIntent();

			bChanged = true;
		}
		return bChanged;
	}

	/**
	 * Log permission does not affect the alarm, so no intent is sent here.
	 */
	public boolean setLogAllow(boolean isAllow) {
		boolean bChanged = false;
		if (mLogAllow != isAllow) {
			mLogAllow = isAllow;
			SharedPreferences.Editor edit = mPref.edit();
			edit.putBoolean(KEY_LOGALLOW, isAllow);
			edit.commit();

			bChanged = true;
		}
		return bChanged;
	}
	
	/**
	 * Any exception from the connectivity lookup is logged and reported as not connected.
	 */
	public boolean isWifiDataConnectionOn() {
		try {
			NetworkInfo networkInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if ((networkInfo == null) || !networkInfo.isConnected()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "::isWifiDataConnectionOn:", e);
			return false;
		}
	}

	public boolean isMobileDataConnectionOn() {
		boolean isConnect = false;
		try {
			NetworkInfo networkInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if ((networkInfo != null) && networkInfo.isConnected()) {
				isConnect = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "::isMobileDataConnectionOn:", e);
		}
		return isConnect;
	}

	public int getAutoUploadSetting() {
		return mAutoUploadStatus;
	}

	public boolean isUploadSettingEnabled() {
		return (mAutoUploadStatus == AUTOUPLOAD_ON);
	}

	/**
	 * Both network checks run live on each call. For example, with wifi-only set and only mobile
	 * data up, the result is false. With wifi-only cleared, the same connection gives true,
	 * provided the status is AUTOUPLOAD_ON.
	 */
	public boolean isUploadEnabled() {
		boolean isAutoUploadOn = (mAutoUploadStatus == AUTOUPLOAD_ON);
		boolean isWifiOnlyCondition =  (mWifiOnly && isWifiDataConnectionOn());
		boolean isNonWifiOnlyCondition = (!mWifiOnly && (isMobileDataConnectionOn() || isWifiDataConnectionOn()));

		return (isAutoUploadOn && (isWifiOnlyCondition || isNonWifiOnlyCondition));
	}

	public boolean isWifiOnly() {
		return mWifiOnly;
	}

	public boolean isLogAllowed() {
		return mLogAllow;
	}

	public int getAutoUploadPeriod() {
		return mAutoUploadPeriod; // in minutes
	}
	
	/**
	 * Returns the app's internal files directory followed by /Analytics/, ending in a slash.
	 */
	public String getLogPath() {
		String path = mContext.getFilesDir().getAbsolutePath();
		return new StringBuilder().append(path).append(LOG_DIR).toString();
	}

	/**
	 * Targets the service by explicit package and class name. Delivery goes through
	 * onStartCommand, which reschedules or cancels the alarm from the current settings.
	 */
	private void sendSettingsChangedIntent() {
		Log.d(TAG, "::sendSettingsChangedIntent Starting AnalyticsUploaderService");
		Intent intent = new Intent();
		intent.setClassName("com.samsung.android.cloudmanager",	"application.com.sec.pcw.analytics.AnalyticsUploaderService");
		intent.putExtra(INTENT_KEY_COMMAND, INTENT_COMMAND_SETTING_CHANGED);
		mContext.startService(intent);
	}
}
