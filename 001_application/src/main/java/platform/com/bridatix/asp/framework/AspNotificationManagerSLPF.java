/*
 * Fetches system notices from a server, stores them as a JSON array in the app's private
 * preferences, and shows as dialogs the notices meant for this device, country and time.
 * doNotificationCheck compares a server version number with the stored one and downloads the full
 * list only when the server's is newer, then sends BROADCAST_ACTION locally. displayNotifications
 * later reads the stored list and builds a SystemNotification for each entry, which decides
 * whether the entry is shown and whether it is kept. It then writes back only the kept entries. A
 * do-not-show checkbox in a choice dialog removes that notice by id. All stored state lives in the
 * "slpf_pref_20" preferences under the version, text, country code and base URL keys.
 */
package platform.com.bridatix.asp.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.slinkcloud.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import uicommon.com.bridatix.asp.datamodel.UIContext;
import platform.com.bridatix.asp.util.UiUtilsSLPF;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class AspNotificationManagerSLPF {

	/**
	 * Broadcast locally when a notification check has finished or failed, so listeners
	 * can refresh their banner/dialog state.
	 */
	public static final String BROADCAST_ACTION = "com.bridatix.asp.framework.AspNotificationManager.BROADCAST_ACTION";

	private static final String TAG = "mfl_AspNotificationManager";
	/**
	 * Holds the last server version whose list was saved; the default 0 means no list has been
	 * saved yet.
	 */
	private static final String PREF_NOTIFY_VERSION = "notifyVersion";
	// raw JSON string of notifications that should be saved.
	private static final String PREF_NOTIFY_TEXT = "notifyText";

	/**
	 * Threshold for this class's log calls: a message is written only when this level's value is
	 * at or below the message's priority.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Debug-level helper; callers build the message string even when it is not written.
	 */
	private static void ASPLOG(String s) {
	    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, s);
	}

	private static void ASPLOGV(String s) {
	    if (LOG_LEVEL.value() <= Log.VERBOSE) Log.v(TAG, s);
	}

	/**
	 * Runs the whole check synchronously, with blocking network calls. It broadcasts
	 * BROADCAST_ACTION when the version request fails and after any full download attempt. It
	 * returns without a broadcast when there is no auth info, when the stored list is current, or
	 * when no country code can be found.
	 */
	public static void doNotificationCheck(Context context) {
		SharedPreferences pref = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		long prevVersion = pref.getLong(PREF_NOTIFY_VERSION, 0);

		AccessManager am = AccessManager.getInstance(context);
		if (am.hasAuthInfo() == null) {
			return; // don't check if the user is not logged in
		}

		long serverVersion = fetchNotificationVersion();
		if (serverVersion < 0) { // error
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_ACTION));
			return;
		}

		// Skips the download when the server version is not newer: with 5 stored, a server 5
		// returns here and a server 6 continues. A stored 0 always continues, so the first check
		// downloads the list.
		if (prevVersion > 0 && serverVersion <= prevVersion) {
			ASPLOG("doNotificationCheck: got: " + serverVersion + " - prev: " + prevVersion);
			return;
		}

		// ensure we have valid country code
		String country = pref.getString("countryCode", null);
		// The country code is read from auth info only when it is missing. Without one the check
		// stops before downloading and leaves the stored version unchanged, so the next call tries
		// again.
		if (StringUtils.isEmpty(country)) {
			fetchCountryCode(context); // try to fetch
			country = pref.getString("countryCode", null);
			if (StringUtils.isEmpty(country)) {
				return;
			}
		}

		JSONArray json = fetchNotifications();
		// Passing null leaves the previously saved notifications in place.
		saveJsonToPreferences(json);
		// The version is recorded only after a list was parsed, so a failed download keeps the old
		// version and the next call retries.
		if (json != null) { // save version number on success
			SharedPreferences.Editor edit = pref.edit();
			edit.putLong(PREF_NOTIFY_VERSION, serverVersion);
			edit.commit();
		}

		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_ACTION));
	}

	/**
	 * Writes the array's text with a synchronous commit. This method and getSavedNotifications are
	 * both synchronized on the class, so a write and a read of the stored text do not overlap.
	 */
	private static synchronized void saveJsonToPreferences(JSONArray json) {
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// An empty array is written too, so removing the last remaining notification clears the
		// stored text.
		if (json != null) { // only overwrite when there is a list to save; otherwise the old text stays
			ASPLOG("saveJsonToPreferences: #notices: " + json.length());
			edit.putString(PREF_NOTIFY_TEXT, json.toString());
		}
		edit.commit();
	}

	/**
	 * Rebuilds the stored list without the entries whose ID equals id, then saves it. A null id
	 * removes nothing, and entries that are not JSON objects are dropped from the rewritten list.
	 * Does nothing when there is no stored list or it is empty.
	 */
	private static void removeJsonFromPreferences(String id) {
		JSONArray json = getSavedNotifications();
		if (json == null || json.length() == 0) {
			return;
		}

		JSONArray jsonLater = new JSONArray();
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject note = json.getJSONObject(i);
				SystemNotification notification = new SystemNotification(note);
				if (id != null && id.equals(notification.id)) {
					ASPLOG("removing notification: id: " + id);
				} else {
					jsonLater.put(note);
				}
			} catch (JSONException jse) {
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "removeJsonFromPreferences: JSONException: " + jse.getMessage());
			}
		}

		saveJsonToPreferences(jsonLater);
	}

	/**
	 * Opens a dialog for each stored notice that passes its checks, but only while UIContext
	 * reports that no notice was shown yet. Returns true when at least one dialog was opened.
	 * Returns false without changing storage when nothing is stored or notices were already shown.
	 */
	public static boolean displayNotifications(Activity activity) {
		boolean ret = false;

		JSONArray json = getSavedNotifications();

		if (json == null) {
			ASPLOGV("displayNotification: nothing to show");
			return false;
		}

		final boolean wasDisplayed = UIContext.getInstance().didShowNotification();
		if (wasDisplayed) {
			ASPLOGV("displayNotification: already displayed!");
			return false;
		}

		JSONArray jsonLater = new JSONArray();
		int numDisplayed = 0;
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject note = json.getJSONObject(i);
				ASPLOGV("displayNotifications: #" + i + ", " + note);
				SystemNotification notification = new SystemNotification(note);

				ASPLOG("displayNotification: wasDisplayed: " + wasDisplayed + ", " + notification);
				if (notification.canDisplay) {
					if (!wasDisplayed || !notification.isDisplayed) {
						numDisplayed++;
						showNotification(activity, notification);
						// The displayed mark is written into the same JSON object that may be
						// saved for later below, so the kept entry carries it.
						note.put("displayed", true);
					}
				}
				// Only saveForLater entries survive: repeat and choice notices that passed all
				// checks, and notices whose window has not started. Expired, mistargeted and
				// text-less notices and other popup types are dropped after this pass.
				if (notification.saveForLater) {
					jsonLater.put(note);
				}
			} catch (JSONException jse) {
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "displayNotification: bad notification text: " + json, jse);
			}
		}

		// Sets the session flag so the next call returns early at the wasDisplayed check.
		if (numDisplayed > 0 && !wasDisplayed) {
			UIContext.getInstance().setDisplayedNotification(true);
		}
		// Saved before the user answers any dialog, because show() returns without waiting. A
		// later do-not-show click then removes its id from this saved list.
		saveJsonToPreferences(jsonLater);
		ret = numDisplayed > 0;

		return ret;
	}

	/**
	 * Builds one dialog from dialog_notification with the message rendered from HTML. The
	 * maintenance line appears only when both times are set, and the do-not-show checkbox is
	 * visible only for choice notices. Each call opens a separate dialog.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void showNotification(Activity activity, final SystemNotification notification) {

		LayoutInflater inflater = activity.getLayoutInflater();
		View notifyView = inflater.inflate(R.layout.dialog_notification, null);

		TextView textView = (TextView) notifyView.findViewById(R.id.textview);
		textView.setText(Html.fromHtml(notification.message));

		// display maintenance time if provided
		if (notification.maintenanceStart != null && notification.maintenanceEnd != null) {
			TextView maintenanceView = (TextView) notifyView.findViewById(R.id.maintenance_time);
			maintenanceView.setText(activity.getString(R.string.operate_mainenance_time) + "\n" + notification.maintenanceStart + " ~ " + notification.maintenanceEnd);
		}

		final CheckBox doNotShowCheckbox = (CheckBox) notifyView.findViewById(R.id.do_not_show_checkbox_id);
		// Starts unchecked, so a notice is removed only when the user ticks the box in this
		// dialog.
		doNotShowCheckbox.setChecked(false);
		doNotShowCheckbox.setVisibility(notification.isDoNotDisplay ? View.VISIBLE : View.GONE);
		UiUtilsSLPF.addClickListener(doNotShowCheckbox);

		AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
		builder1.setTitle(R.string.system_notification_title);
		builder1.setView(notifyView);
		builder1.setCancelable(true);
		builder1.setNegativeButton(R.string.common_popup_confirm,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Ticking removes this notice by id from storage so later calls no longer show
					// it; unticked, a choice notice stays for the next display.
					if (doNotShowCheckbox.isChecked()) {
						removeJsonFromPreferences(notification.id);
					}
					dialog.cancel();
				}
			});
		builder1.show();
	}

	/**
	 * Returns the stored array, or null when nothing is stored or the text does not parse as a
	 * JSON array.
	 */
	private static synchronized JSONArray getSavedNotifications() {
		JSONArray json = null;
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		String text = pref.getString(PREF_NOTIFY_TEXT, null);
		if (text != null) {
			try {
				json = new JSONArray(text);
			} catch (JSONException jse) {
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "getSavedNotifications: bad notification text: " + text, jse);
			}
		}
		return json;
	}

	/**
	 * Requests the notification version via HTTP and parses the result. This will either be a whole number,
	 * or it will be -1 if an error occurred.
	 * @return The notification version, or -1 if an error occurred.
	 */
	private static long fetchNotificationVersion() {
		long version = -1;

		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		// A base URL stored under "baseUrl" overrides the resource default; the version path and
		// the list path are appended to the same base.
		String baseUrl = pref.getString("baseUrl", app.getString(R.string.base_url));
		String versionUrl = baseUrl + app.getString(R.string.notify_version_url);

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(versionUrl);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			if (responseCode != HttpStatus.SC_OK ) {
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "fetchNotificationVersion: http error - " + responseCode + ", url: " + versionUrl);
				return -1;
			}
			InputStream inputStream = httpResponse.getEntity().getContent();
			BufferedReader is = new BufferedReader(new InputStreamReader(inputStream));
			String verStr = null;
			try {
				// Only the first line is used, trimmed: a body "42\n" yields 42, while an empty
				// body or non-numeric text leaves -1.
				String line = is.readLine();
				if (line != null) {
					verStr = line.trim();
				}
			} catch (IOException e) {
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "fetchNotificationVersion: IOException: ", e);
			} finally {
				inputStream.close();
			}

			if (verStr != null) {
				try {
					version = Long.parseLong(verStr);
					if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::fetchNotificationVersion: response:" + version);
				} catch (NumberFormatException nfe) {
					if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "fetchNotificationVersion: NumberFormatException: " + verStr, nfe);
				}
			}
		} catch (Exception e) {
			// Connection failures and an exception while closing the stream also end here and
			// yield -1 unless a version was already parsed.
			if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "fetchNotificationVersion: Exception: url: " + versionUrl, e);
		}
		return version;
	}

	/**
	 * Downloads the full notice list and parses it as a JSON array. Returns null on a non-200
	 * response or on any exception, including text that is not a JSON array. The connection is
	 * disconnected in every case.
	 */
	private static JSONArray fetchNotifications() {
		JSONArray json = null;

		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		String baseUrl = pref.getString("baseUrl", app.getString(R.string.base_url));
		String notifyUrl = baseUrl + app.getString(R.string.notify_url);

		ASPLOG("fetchNotifications: requesting: " + notifyUrl);
		try {
			URL url = new URL(notifyUrl);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
			try {
				int responseCode = urlConn.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "fetchNotifications: bad response: " + responseCode);
					return null;
				}

				String jsonString = IOUtils.toString(urlConn.getInputStream(), "UTF-8");
				if (LOG_LEVEL.value() <= Log.VERBOSE) Log.v(TAG, "fetchNotifications: response: " + jsonString);
				Context context = app.getApplicationContext();
				File dir1 = context.getFilesDir();
				// a local test file, if present, overrides the server response
				File tempFile1 = new File(dir1.getAbsolutePath() + "/testNotifications.json");
				// The override is checked only after the server answered 200, and it replaces the
				// server text entirely.
				if (tempFile1.exists()) {
					jsonString = getContentFromFile(tempFile1);
					ASPLOG("fetchNotifications: OVERRIDE: " + jsonString);
					json = new JSONArray(jsonString);
					return json;
				}

				json = new JSONArray(jsonString);
			} finally {
				urlConn.disconnect();
			}
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "fetchNotifications: Exception: " + e.getMessage());
			return null;
		}
		return json;
	}

	/**
	 * Copies the country code from the stored auth info into the "countryCode" preference. Leaves
	 * the preference untouched when there is no auth info or no code, and swallows any exception.
	 */
	private static void fetchCountryCode(Context context) {
		String country = null;
		try {
			AccessManager accessManager = AccessManager.getInstance(context);
			AuthInfoSLPF authInfo = accessManager.getAuthInfo();
			if (authInfo != null) {
				country = authInfo.getCc();
			}
			if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "fetchCountryCode: " + country);

			if (country != null) {
				IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
				SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();

				edit.putString("countryCode", country);
				edit.commit();
			}

		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "fetchCountryCode: Exception: " + e.getMessage());
			return;
		}
		return;
	}

	// returns the content from a file as a string.
	private static String getContentFromFile(File overrideStorageListFile) {
		// Lines are joined without separators, which JSON parsing does not need. On a read error
		// the text read so far is returned, possibly empty.
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(overrideStorageListFile));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
		} catch (IOException e) {
			//Ignore exception
		}finally{
			IOUtils.closeQuietly(br);
		}
		return text.toString();
	}

	/**
	 * Replaces the stored notice text with two sample notices: a choice notice with ID 1 and a
	 * repeat notice with ID 2. displayNotifications then reads them like a downloaded list. If the
	 * text does not parse, nothing is stored.
	 */
	public static void addTestDialogs() {
		final int repeatId = 2;
		final int choiceId = 1;
		try {
			JSONArray arr = new JSONArray(
				"        [{\n" +
				"          \"ID\": \"" + choiceId + "\", \n" +
				"          \"popupType\": \"choice\", \n" +
				"          \"workTime\": [ \"1354636273\", \"2354636273\" ], \n" +
				"          \"noticeTime\": [ \"1354636273\", \"2354636273\" ], \n" +
				"          \"targetCountry\": [\"KOR\", \"USA\"], \n" +
				"          \"targetDevice\": [ \"PCWEB\", \"HHP\", \"Tab\" ],\n" +
				"          \"detail\": [{ \"kr_KO\": \"시스템 점검 작업 공지 입니다.\", \"en_US\": \"System Notice #" + choiceId + " - choice<br/>--line 2--<br/><b>BOLD text</b>\" }]\n" +
				"        },\n" +
				"        { \n" +
				"          \"ID\": \"" + repeatId + "\",\n" +
				"          \"popupType\": \"repeat\", \n" +
				"          \"workTime\": [ \"1354636273\", \"2354636273\" ], \n" +
				"          \"noticeTime\": [ \"1354636273\", \"2354636273\" ], \n" +
				"          \"targetCountry\": [\"KOR\", \"USA\"], \n" +
				"          \"targetDevice\": [ \"PCWEB\", , \"HHP\", \"Tab\" ],\n" +
				"          \"detail\": [{ \"kr_KO\": \"시스템 두번째 작업 공지\", \"en_US\": \"System Notice #" + repeatId + " - repeat\" }]\n" +
				"        }]\n");
			saveJsonToPreferences(arr);
		} catch (JSONException je) {
			ASPLOG("addTestDialogs: JSONException: " + je.getMessage());
		}
	}

	/**
	 * Evaluates one stored notice against this device, country, the current time and the UI
	 * language. The constructor stops at the first failed check, so later fields keep their
	 * defaults. canDisplay says whether to show the notice and saveForLater whether
	 * displayNotifications keeps it.
	 */
	public static class SystemNotification {
		public String popupType;
		private static final String DEFAULT_LANGUAGE = "en_US";
		public String message = null; // HTML string to display
		public String maintenanceStart = null;
		public String maintenanceEnd = null;
		public boolean canDisplay = true;
		public boolean saveForLater = false;
		public boolean isDoNotDisplay = false;
		public boolean isDisplayed = false;
		public String id = null;

		public SystemNotification(JSONObject note) {
			popupType = note.optString("popupType");
			// ID is read as a string, defaulting to null; removeJsonFromPreferences matches
			// against this value.
			id = note.optString("ID", null);
			isDisplayed = note.optBoolean("displayed");

			// Checks run in the order device, country, notice time, message. For example, a notice
			// targeting only "Tab" on a phone stops here with saveForLater still false, so it is
			// dropped.
			JSONArray targetDevice = note.optJSONArray("targetDevice");
			if (!checkTargetDevice(targetDevice)) {
				canDisplay = false;
				return;
			}
			JSONArray targetCountry = note.optJSONArray("targetCountry");
			if (!checkTargetCountry(targetCountry)) {
				canDisplay = false;
				return;
			}
			JSONArray noticeTime = note.optJSONArray("noticeTime");
			if (!checkNoticeTime(noticeTime)) {
				canDisplay = false;
				return;
			}

			JSONArray detail = note.optJSONArray("detail");
			message = parseDetail(detail);
			if (message == null || message.trim().isEmpty()) {
				canDisplay = false;
				return;
			}

			JSONArray workTime = note.optJSONArray("workTime");
			// A missing workTime makes optJSONArray return null, in which case no maintenance
			// time is shown.
			if (workTime != null && workTime.length() > 0) {
				parseMaintenanceTime(workTime, noticeTime);
			}

			// optString gives an empty string for a missing popupType, so such a notice is shown
			// but not kept, like any other unnamed type.
			if (popupType.equalsIgnoreCase("repeat")) {
				saveForLater = true;
			}
			else if (popupType.equalsIgnoreCase("choice")) {
				isDoNotDisplay = true;
				saveForLater = true;
			}

		}

		@Override
		public String toString() {
			return "SystemNotification: show: " +canDisplay + ", id: " + id + ", type: " + popupType + ", was displayed: " + isDisplayed + ", msg: " + message;
		}

		/**
		 * Converts the two second values to milliseconds and compares them with now, with both
		 * bounds inclusive; [1354636273, 2354636273] gives 1354636273000 to 2354636273000 ms. A
		 * missing entry counts as 0, so a notice without an end is treated as old. A notice not
		 * yet due is kept but not shown.
		 */
		private boolean checkNoticeTime(JSONArray noticeTime) {
			boolean ret = true;

			long start = noticeTime.optLong(0) * 1000;
			long end = noticeTime.optLong(1) * 1000;
			long current = System.currentTimeMillis();
			if (current >= start && current <= end) {
				ASPLOG("checkNoticeTime: VALID: start: " + start + ", end: " + end + ", current: " + current);
				// ok
			} else if (current > end) {
				ASPLOG("checkNoticeTime: OLD: start: " + start + ", end: " + end + ", current: " + current);
				saveForLater = false;
				ret = false;
			} else {
				ASPLOG("checkNoticeTime: FUTURE: start: " + start + ", end: " + end + ", current: " + current);
				saveForLater = true;
				ret = false;
			}
			return ret;
		}

		/**
		 * Uses the workTime seconds, but falls back to both noticeTime values when either workTime
		 * entry is missing or 0. A time still 0 after that becomes an empty string.
		 */
		private void parseMaintenanceTime(JSONArray workTime, JSONArray noticeTime) {
			long start = workTime.optLong(0) * 1000;
			long end = workTime.optLong(1) * 1000;
			if (start == 0 || end == 0) { // we got bad data from workTime.  try noticeTime
				ASPLOG("parseMaintenanceTime: invalid workTime: " + workTime.toString());
				start = noticeTime.optLong(0) * 1000;
				end = noticeTime.optLong(1) * 1000;
			}
			this.maintenanceStart = timeToString(start);
			this.maintenanceEnd = timeToString(end);
		}

		/**
		 * Converts the given time (in milliseconds) to a locale-friendly time string.
		 * @param milliseconds milliseconds
		 * @return time to display (ex: 1/2/2013 12:00).
		 */
		private String timeToString(long milliseconds) {
			String ret;
			// 0 stands for a missing time and becomes an empty string rather than the epoch date.
			if (milliseconds == 0) {
				ret = "";
			} else {
				IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
				Context context = app.getApplicationContext();
				Date d = new Date(milliseconds);
				String dateString = DateFormat.getDateFormat(context).format(d);
				String timeString = DateFormat.getTimeFormat(context).format(d);
				ret = dateString + " " + timeString;
			}
			return ret;
		}

		private boolean checkTargetCountry(JSONArray targetCountry) {
			String myCountry = getCountry();
			return checkJsonArray("checkTargetCountry", targetCountry, myCountry);
		}

		private boolean checkTargetDevice(JSONArray targetDevice) {
			String myDevice = getDevice();
			return checkJsonArray("checkTargetDevice", targetDevice, myDevice);
		}

		/**
		 * Given a list of strings, checks to see if the given text (or "all") is in the list.
		 * @param tag a tag to use in logging
		 * @param array the list of strings to search
		 * @param needle the text to search for
		 * @return true if the text or "all" is in the list
		 */
		private boolean checkJsonArray(String tag, JSONArray array, String needle) {
			// Matching ignores case, and an "all" entry matches any needle; for example,
			// ["PCWEB","hhp"] matches "HHP". An empty array matches nothing.
			for (int i = 0; i < array.length(); i++) {
				String found = array.optString(i);
				if (found != null && (found.equalsIgnoreCase(needle) || found.equalsIgnoreCase("all"))) {
					if (LOG_LEVEL.canLog(Log.VERBOSE)) Log.v(TAG, tag + ": found: " + found + " in: " + array.toString());
					return true;
				}
			}
			ASPLOG(tag + ": NOT found: " + needle + " in: " + array.toString());
			return false;
		}


		/**
		 * Reads only the first object, trying the current language code first and then en_US. When
		 * en_US is missing too, optString returns an empty string, which the constructor treats as
		 * no message.
		 */
		private String parseDetail(JSONArray detail) { // in the form of: [{ "kr_KO":"...", "en_US":"..." }]
			String ret = null;
			String wanted = UiUtilsSLPF.getLanguageCode();
			JSONObject langObj = detail.optJSONObject(0);
			if (langObj != null) {
				ret = langObj.optString(wanted, null);
				if (ret == null) { // didn't find wanted language; look for default
					ret = langObj.optString(DEFAULT_LANGUAGE);
				}
			}
			return ret;
		}

		/**
		 * Returns the device type of this device (ex: Tab, HHP).
		 * @return the device type of this device
		 */
		private String getDevice() {
			// Any physical type other than DEVICE_TAB reports "HHP"; these are the names compared
			// against targetDevice.
			DeviceSLPF localDevice = DataModelSLPF.getInstance().getLocalDevice();
			CloudGatewayDevicePhysicalType deviceType = localDevice.getDevicePhysicalType();
			if (deviceType == CloudGatewayDevicePhysicalType.DEVICE_TAB) {
				return "Tab";
			}
			return "HHP";
		}

		/**
		 * Uses the stored code when it has exactly three characters, otherwise the default
		 * locale's ISO3 country. Failing both, it picks KOR for a language code starting with "ko"
		 * and USA otherwise; a stored "KR" is rejected for its length.
		 */
		private String getCountry() {
			IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
			SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
			String country = pref.getString("countryCode", null);
			// verify the country code
			if (country == null || country.length() != 3) { // use location as the default country
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "getCountry: PREF_COUNTRY_CODE not valid: " + country);
				Locale loc = Locale.getDefault();
				country = loc.getISO3Country();
				if (country == null || country.length() != 3) { // if country is invalid
					if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "getCountry: getISO3Country() not valid: " + country);
					// set based on language
					String lang = UiUtilsSLPF.getLanguageCode();
					if (lang.startsWith("ko")) {
						country = "KOR";
					} else {
						country = "USA";
					}
				}
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "getCountry: defaulting to: " + country);
			}
			return country;
		}

	}

}
