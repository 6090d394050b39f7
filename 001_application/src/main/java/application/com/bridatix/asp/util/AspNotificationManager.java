/*
 * Pulls system notices from a web server, keeps them as a JSON array in the "asp_pref_15"
 * preferences, and later shows them as dialogs. doNotificationCheck compares a server version
 * number with the stored one. When the server's is newer, or none is stored, it downloads the
 * array, saves it and sends a local broadcast. displayNotifications later reads the saved array
 * and builds a SystemNotification for each entry to decide whether it may show now. It shows those
 * dialogs and writes back only the entries meant to be kept. The saved text is the shared state,
 * always rewritten through the synchronized saveJsonToPreferences, and a dialog's confirm button
 * can remove one entry again by its ID.
 */
package application.com.bridatix.asp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uicommon.com.bridatix.asp.AuthInfoHelper;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.datamodel.UIContext;
import uicommon.com.bridatix.asp.util.Common;
import uicommon.com.bridatix.asp.util.Log;

public class AspNotificationManager {

	/**
	 * Action of the local broadcast sent after every version check that gets past the GUID test,
	 * whether it failed or fetched new notices, so listeners can react to the saved set.
	 */
	public final static String BROADCAST_ACTION = "application.com.mfluent.asp.framework.AspNotificationManager.BROADCAST_ACTION";
	/**
	 * Preference key of one global do-not-show flag; the dialog checkbox sets it, and it is reset
	 * to false whenever a newer notice version is saved.
	 */
	public final static String PREF_ASP_NOTIFICATION = "asp_notification_dialog";
	private final static String TAG = "mfl_AspNotificationManager";
	/**
	 * Last server version whose notices were saved; it reads as 0 when absent, which forces a
	 * download on the next check.
	 */
	private final static String PREF_NOTIFY_VERSION = "notifyVersion";
	/**
	 * Preference key holding the saved notices as a JSON array string; the key is removed rather
	 * than storing an empty array.
	 */
	private final static String PREF_NOTIFY_TEXT = "notifyText";

	public final static String UI_PREF_COUNTRY_CODE = "countryCode";
	public final static String UI_PREF_CHINESE_CSC_FLAG = "chinaCSC";
	public final static String UI_PREF_FWK_DEVICE_USER_LOG_FLAG = "logFlag";

	/**
	 * Threshold for all logging in this class; a message prints only when this value is at or
	 * below the level of the call.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Debug log gated by LOG_LEVEL; callers below often test the level first as well, so the
	 * message string is not even built when it would be dropped.
	 */
	private static void ASPLOG(String logMessage) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, logMessage);
		}
	}

	private static void ASPLOGV(String logMessage) {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, logMessage);
		}
	}

	/**
	 * Check for ASP notifications on the webserver.
	 * <p/>
	 * If a newer version is found, the notifications are saved to the preferences and a broadcast is sent to the UI.
	 */
	public static void doNotificationCheck() {
		// Every step reads the same "asp_pref_15" preferences, so without the application object
		// nothing can run.
		ASPApplication app = ServiceLocator.get(ASPApplication.class);
		if (app == null) {
			Log.e("TAG", "NullPointer Detected: no ASPApplication yet");
			return;
		}

		SharedPreferences pref = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		long prevVersion = pref.getLong(PREF_NOTIFY_VERSION, 0);

		AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
		if (authInfoHelper == null) {
			return;
		}

		// Auth info is requested before the GUID is read; with an empty GUID the check ends before
		// any network request.
		authInfoHelper.getAuthInfo();
		if (StringUtils.isEmpty(authInfoHelper.getGuid())) {
			Log.e(TAG, "GUID isEmpty");
			return;
		}

		long version = fetchNotificationVersion();

		// A failed version fetch (-1) still broadcasts, so the UI can go on with whatever was
		// saved earlier, while nothing stored changes.
		if (version < 0) {
			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BROADCAST_ACTION));
			return;
		}

		// Downloads only when no version is stored or the server's is strictly greater: with a
		// stored 5, a server 6 triggers a fetch, while 5 or 3 only logs.
		if (prevVersion <= 0 || version > prevVersion) {
			// check if you already have a country code. If not, kick one off.
			String countryCode = pref.getString(UI_PREF_COUNTRY_CODE, null);
			if (StringUtils.isEmpty(countryCode)) {
				fetchCountryCode();
			}

			JSONArray savedNotifications = fetchNotifications();
			// Runs even when the download failed: a null array removes the saved text, and since
			// the version is then not stored, the next check retries the download.
			saveJsonToPreferences(savedNotifications);

			if (savedNotifications != null) {
				SharedPreferences.Editor edit = pref.edit();

				edit.putLong(PREF_NOTIFY_VERSION, version);

				// A new notice set clears the never-show flag so its dialogs can appear again.
				edit.putBoolean(PREF_ASP_NOTIFICATION, false);
				edit.commit();
			}

			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BROADCAST_ACTION));

		} else {
			ASPLOG("doNotificationCheck: got: " + version + " - prev: " + prevVersion);
		}
	}

	/**
	 * Synchronized on the class together with getSavedNotifications; a null or empty array removes
	 * the key, so later reads get null.
	 */
	private static synchronized void saveJsonToPreferences(JSONArray savedNotifications) {
		ASPApplication app = ServiceLocator.get(ASPApplication.class);
		SharedPreferences pref = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		boolean savedPref = false;

		if (savedNotifications != null && savedNotifications.length() > 0) {
			// you have a non-zero # of notifications to show! Just save what's
			// been passed in.
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				ASPLOG("saveJsonToPreferences: #notices: " + savedNotifications.length());
			}
			edit.putString(PREF_NOTIFY_TEXT, savedNotifications.toString());
			savedPref = true;
		}

		if (!savedPref) {
			edit.remove(PREF_NOTIFY_TEXT);
		}
		edit.commit();
	}

	/**
	 * Remove a particular notification (based on id) from the saved notifications list.
	 *
	 * @param id
	 */
	private static void removeJsonFromPreferences(String id) {
		// Rebuilds the list without the entry whose ID matches; a null id matches nothing, so
		// every readable entry is kept, while entries that are not JSON objects drop out of the
		// rewritten list.
		JSONArray savedNotifications = getSavedNotifications();
		if (savedNotifications == null || savedNotifications.length() == 0) {
			return;
		}

		JSONArray jsonLater = new JSONArray();

		for (int i = 0; i < savedNotifications.length(); ++i) {
			try {
				JSONObject oneNote = savedNotifications.getJSONObject(i);
				SystemNotification notification = new SystemNotification(oneNote);

				if (id != null && id.equals(notification.id)) {
					ASPLOG("removing notification: id: " + id);
				} else {
					jsonLater.put(oneNote);
				}

			} catch (JSONException jse) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "removeJsonFromPreferences: JSONException: " + jse.getMessage());
				}
			}
		}

		saveJsonToPreferences(jsonLater);
	}

	/**
	 * Display any saved notifications in dialogs.
	 *
	 * @return Returns TRUE if any notification was shown.
	 */
	public static boolean displayNotifications(Activity activity) {
		boolean shownOne = false;
		JSONArray savedNotifications = getSavedNotifications();
		// Null means the key is absent or its text is not a valid JSON array; in both cases
		// nothing is shown and storage is left alone.
		if (savedNotifications == null) {
			ASPLOGV("displayNotification: nothing to show");
			return false;
		}

		// The UIContext flag limits showing to one pass: once a pass has shown something, later
		// calls return false without touching the saved list.
		boolean wasDisplayed = UIContext.getInstance().didShowNotification();
		if (wasDisplayed) {
			ASPLOGV("displayNotification: already displayed!");
			return false;
		}

		// Collects only the entries to keep; anything not added here is gone from storage after
		// this pass.
		JSONArray jsonLater = new JSONArray();
		int numDisplayed = 0;

		// process each saved notifications
		for (int i = 0; i < savedNotifications.length(); ++i) {
			try {
				JSONObject oneNote = savedNotifications.getJSONObject(i);

				ASPLOGV("displayNotifications: #" + i + ", " + oneNote);
				SystemNotification notification = new SystemNotification(oneNote);

				if (LOG_LEVEL.value() <= Log.DEBUG) {
					ASPLOG("displayNotification: wasDisplayed: " + wasDisplayed + ", " + notification);
				}

				// Counted and marked "displayed" even when showNotification skips the dialog
				// because the never-show flag is set.
				if (notification.canDisplay && !(wasDisplayed && notification.isDisplayed)) {
					++numDisplayed;
					showNotification(activity, notification);
					oneNote.put("displayed", true);
				}

				// Kept entries are "repeat" and "choice" notices plus those whose noticeTime has
				// not started yet. For example, an active one-shot notice is shown once and then
				// dropped, while a future one stays unshown until its window opens.
				if (notification.saveForLater) {
					jsonLater.put(oneNote);
				}
			} catch (JSONException jse) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "displayNotification: bad notification text: " + savedNotifications, jse);
				}
			}
		}

		if (numDisplayed > 0) {
			shownOne = true;
			if (!wasDisplayed) {
				UIContext.getInstance().setDisplayedNotification(true);
			}
		}

		// Overwrites the saved list with the kept entries, now carrying "displayed": true where
		// shown; an empty result removes the key.
		saveJsonToPreferences(jsonLater);

		return shownOne;
	}

	/**
	 * Show an individual notification.
	 * <p/>
	 * <code>message</code> is shown as HTML.
	 *
	 * @param activity
	 * @param notification
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void showNotification(Activity activity, final SystemNotification notification) {
		// One flag covers all notices, not each ID: once set, no dialog appears until
		// doNotificationCheck saves a newer version.
		boolean neverShow = ServiceLocator.get(ASPApplication.class).getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).getBoolean(PREF_ASP_NOTIFICATION, false);

		if (neverShow) {
			Log.d(TAG, "showNotification: neverShow : " + neverShow);
		} else {

			// show notification in a dialog!
			LayoutInflater notifyLayoutInflater = activity.getLayoutInflater();
			View notifyView = notifyLayoutInflater.inflate(R.layout.dialog_notification, null);
			TextView textView = (TextView) notifyView.findViewById(R.id.textview);
			// The message is rendered as HTML, so tags such as <br/> and <b> in the server text
			// take effect.
			textView.setText(Html.fromHtml(notification.message));

			// Both strings are set only when the notice had a non-empty workTime; a zero time
			// becomes an empty string, not null, so the line still shows.
			if (notification.maintenanceStart != null && notification.maintenanceEnd != null) {
				TextView maintenanceView = (TextView) notifyView.findViewById(R.id.maintenance_time);
				String maintenanceTime = activity.getString(R.string.operate_mainenance_time) + "\n" + notification.maintenanceStart + " ~ "
						+ notification.maintenanceEnd;
				maintenanceView.setText(maintenanceTime);
			}

			final CheckBox doNotShowCheckbox =
					(CheckBox) notifyView.findViewById(R.id.do_not_show_checkbox_id);
			// The checkbox starts unchecked and is visible only for "choice" notices; when hidden
			// it stays unchecked, so confirming writes false to the flag.
			doNotShowCheckbox.setChecked(false);
			doNotShowCheckbox.setVisibility(notification.isDoNotDisplay ? View.VISIBLE : View.GONE);
			UiUtils.addClickListener(doNotShowCheckbox);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.system_notification_title);
			builder.setView(notifyView);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences pref = ServiceLocator.get(ASPApplication.class).getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					// Stores the checkbox state as the global flag; only when it is checked is
					// this notice also removed from the saved list by its ID.
					edit.putBoolean(PREF_ASP_NOTIFICATION, doNotShowCheckbox.isChecked());
					edit.commit();

					if (doNotShowCheckbox.isChecked()) {
						removeJsonFromPreferences(notification.id);
					}

					dialog.cancel();
				}
			});

			Dialog dialog = builder.create();
			Resources r = activity.getResources();
			UiUtils.setDialogButtonTextColor(dialog, r);
			// The dialog is handed to the application object to show, rather than shown here.
			ServiceLocator.get(ASPApplication.class).showDialog(dialog);
		}
	}


	/**
	 * Retrieves any saved notifications.
	 *
	 * @return Returns NULL (if there are none) or a JSONArray with the saved notifications.
	 */
	private static synchronized JSONArray getSavedNotifications() {
		ASPApplication app = ServiceLocator.get(ASPApplication.class);
		SharedPreferences pref = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		// Returns null both when nothing is saved and when the stored text fails to parse as a
		// JSON array.
		JSONArray jsonNoticesArr = null;
		String jsonNotices = pref.getString(PREF_NOTIFY_TEXT, null);

		if (jsonNotices != null) {
			try {
				jsonNoticesArr = new JSONArray(jsonNotices);
			} catch (JSONException jse) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "getSavedNotifications: bad notification text: " + jsonNotices, jse);
				}
			}
		}
		return jsonNoticesArr;
	}

	/**
	 * Fetches the version of the notifications file on the webserver. This is just a single
	 * number that increases as you change the notifications file.
	 *
	 * @return Returns the version or -1 if you had an error.
	 */
	private static long fetchNotificationVersion() {
		ASPApplication app = ServiceLocator.get(ASPApplication.class);
		SharedPreferences pref = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		String baseUrl = null;
		// A "baseUrl" preference overrides the staging or production default chosen by
		// Common.IS_STAGING; fetchNotifications picks its base the same way.
		if (Common.IS_STAGING) {
			baseUrl = pref.getString("baseUrl", app.getString(R.string.base_url_stg));
		} else {
			baseUrl = pref.getString("baseUrl", app.getString(R.string.base_url));
		}
		String versionUrl = baseUrl + app.getString(R.string.notify_version_url);

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(versionUrl);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Only the first line of a 200 reply counts, trimmed and parsed as a long: a body
			// "12\n" gives 12, while "v12", an empty body or a non-200 status all end at -1.
			if (statusCode == 200) {

				InputStream in = httpResponse.getEntity().getContent();
				String version = null;
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				try {
					String line = r.readLine();
					if (line != null) {
						version = line.trim();
					}
				} catch (IOException e) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "fetchNotificationVersion: IOException: ", e);
					}
				} finally {
					in.close();
				}

				if (version != null) {
					try {
						long versionLong = Long.parseLong(version);
						if (LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "::fetchNotificationVersion: response:" + versionLong);
						}
						return versionLong;
					} catch (NumberFormatException nfe) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "fetchNotificationVersion: NumberFormatException: " + version, nfe);
						}
					}
				}

			} else {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "fetchNotificationVersion: http error - " + statusCode + ", url: " + versionUrl);
				}
			}
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "fetchNotificationVersion: Exception: url: " + versionUrl, e);
			}
		}

		return -1;
	}

	/**
	 * Retrieves a JSONArray containing any notifications.
	 *
	 * @return Returns NULL or a JSONArray containing notifications.
	 */
	private static JSONArray fetchNotifications() {
		ASPApplication app = ServiceLocator.get(ASPApplication.class);

		SharedPreferences pref = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		String baseUrl = null;
		if (Common.IS_STAGING) {
			baseUrl = pref.getString("baseUrl", app.getString(R.string.base_url_stg));
		} else {
			baseUrl = pref.getString("baseUrl", app.getString(R.string.base_url));
		}
		Log.i("SL_STAGING","fetchNotifications : "+Base64.encodeToString(baseUrl.getBytes(), Base64.DEFAULT));
		String mainUrl = baseUrl + app.getString(R.string.notify_url);
		ASPLOG("fetchNotifications: requesting: " + mainUrl);

		try {
			URL url = new URL(mainUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			try {
				int responseCode = urlConnection.getResponseCode();
				// A non-200 reply returns null, which makes doNotificationCheck clear the saved
				// notices and leave the stored version unchanged.
				if (responseCode != 200) {
					Log.e(TAG, "fetchNotifications: bad response: " + responseCode);
					return null;
				}

				String response = IOUtils.toString(urlConnection.getInputStream(), "UTF-8");

				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "fetchNotifications: response: " + response);
				}

				// For testing - a file in the app's files folder overrides the server reply
				File fileOverride = new File(app.getApplicationContext().getFilesDir().getAbsolutePath() + "/testNotifications.json");
				if (fileOverride.exists()) {
					response = getContentFromFile(fileOverride);
					ASPLOG("fetchNotifications: OVERRIDE: " + response);
				}

				// A body that is not a JSON array throws here and is caught below, so the method
				// returns null rather than a partial list.
				return new JSONArray(response);
			} finally {
				// Disconnects on every path, including the early null return.
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "fetchNotifications: Exception: " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Gets the user's country code from the AuthInfoHelper and saves it to UI_PREF_COUNTRY_CODE.
	 */
	private static void fetchCountryCode() {
		try {
			AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
			// Any failure, including a missing AuthInfoHelper, is caught and logged; a null code
			// may be stored, which getCountry treats as invalid and replaces.
			String countryCode = authInfoHelper.getCountryCode();

			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "fetchCountryCode: " + countryCode);
			}

			// save to prefs
			SharedPreferences pref = ServiceLocator.get(ASPApplication.class).getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(UI_PREF_COUNTRY_CODE, countryCode);
			edit.commit();

		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "fetchCountryCode: Exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Parsed view of one saved entry; the constructor decides whether it may be shown now
	 * (canDisplay) and whether it stays in storage (saveForLater).
	 */
	static public class SystemNotification {
		private final static String DEFAULT_LANGUAGE = "en_US";

		public String popupType;
		public String message = null;

		public String id;

		public String maintenanceStart = null;
		public String maintenanceEnd = null;

		public boolean canDisplay = true;
		public boolean saveForLater = false;
		public boolean isDoNotDisplay = false;
		public boolean isDisplayed = false;

		public SystemNotification(JSONObject oneNote) {

			// Uses opt getters, so missing keys give defaults: popupType "" and id null; an empty
			// popupType matches neither branch below and makes a one-shot notice.
			popupType = oneNote.optString("popupType");
			id = oneNote.optString("ID", null);
			isDisplayed = oneNote.optBoolean("displayed");

			// Checks run in a fixed order, device then country then notice time then message, and
			// the first failure stops the rest. Only checkNoticeTime changes saveForLater, so an
			// unmatched device or country leaves it false and the entry is dropped.
			JSONArray targetDevice = oneNote.optJSONArray("targetDevice");
			if (!checkTargetDevice(targetDevice)) {
				canDisplay = false;
			} else {
				JSONArray targetCountry = oneNote.optJSONArray("targetCountry");
				if (!checkTargetCountry(targetCountry)) {
					canDisplay = false;
				} else {
					JSONArray noticeTime = oneNote.optJSONArray("noticeTime");
					if (!checkNoticeTime(noticeTime)) {
						canDisplay = false;
					} else {
						JSONArray detail = oneNote.optJSONArray("detail");
						message = parseDetail(detail);
						// An empty or missing message hides the notice, including when neither the
						// user's language nor en_US is present.
						if (message == null || message.trim().isEmpty()) {
							canDisplay = false;
						} else {
							JSONArray workTime = oneNote.optJSONArray("workTime");
							if (workTime != null && workTime.length() > 0) {
								parseMaintenanceTime(workTime, noticeTime);
							}

							// "repeat" keeps the notice for every later pass; "choice" also keeps
							// it but shows the do-not-show checkbox; any other type is shown once.
							if (popupType.equalsIgnoreCase("repeat")) {
								saveForLater = true;
							} else if (popupType.equalsIgnoreCase("choice")) {
								isDoNotDisplay = true;
								saveForLater = true;
							}
						}
					}
				}
			}
		}

		@Override
		public String toString() {
			return "SystemNotification: show: " + canDisplay + ", id: " + id + ", type: " + popupType + ", was displayed: " + isDisplayed + ", msg: " + message;
		}

		/**
		 * Check the relevant noticeTime says we should proceed.
		 *
		 * @param noticeTime
		 * @return
		 */
		private boolean checkNoticeTime(JSONArray noticeTime) {
			// Without a noticeTime array the notice is hidden and saveForLater stays false, so it
			// is dropped.
			if (noticeTime == null) {
				return false;
			}
			boolean result = true;
			long start = noticeTime.optLong(0);
			long end = noticeTime.optLong(1);

			// Times are compared in seconds with both ends inclusive, and missing entries read as
			// 0. With start 100 and end 200, now 150 shows, now 250 is expired and dropped, and
			// now 50 is kept hidden for later.
			long now = System.currentTimeMillis() / 1000;
			if (now >= start && now <= end) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					ASPLOG("checkNoticeTime: VALID: start: " + start + ", end: " + end + ", current: " + now);
				}
			} else if (now > end) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					ASPLOG("checkNoticeTime: OLD: start: " + start + ", end: " + end + ", current: " + now);
				}
				result = false;
				saveForLater = false;
			} else {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					ASPLOG("checkNoticeTime: FUTURE: start: " + start + ", end: " + end + ", current: " + now);
				}
				result = false;
				saveForLater = true;
			}
			return result;
		}

		/**
		 * Look at workTime data and calculate start and end times.
		 *
		 * @param workTime
		 * @param noticeTime
		 */
		private void parseMaintenanceTime(JSONArray workTime, JSONArray noticeTime) {
			// workTime is in seconds and is converted to milliseconds; if either end is 0 or
			// missing, both ends come from noticeTime instead, so workTime [0, 500] yields the
			// noticeTime window.
			long start = workTime.optLong(0) * 1000;
			long end = workTime.optLong(1) * 1000;

			if (start == 0 || end == 0) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					ASPLOG("parseMaintenanceTime: invalid workTime: " + workTime.toString());
				}

				start = noticeTime.optLong(0) * 1000;
				end = noticeTime.optLong(1) * 1000;
			}

			maintenanceStart = timeToString(start);
			maintenanceEnd = timeToString(end);
		}

		private String timeToString(long ms) {
			String time;

			// Zero maps to an empty string rather than the epoch date.
			if (ms == 0) {
				time = "";

			} else {
				Context context = ServiceLocator.get(ASPApplication.class).getApplicationContext();

				Date date = new Date(ms);
				// Date and time follow the device's locale and 12/24-hour setting and are joined
				// by a space.
				String dateFormat = DateFormat.getDateFormat(context).format(date);
				String timeFormat = DateFormat.getTimeFormat(context).format(date);
				time = dateFormat + " " + timeFormat;
			}

			return time;
		}

		/**
		 * Check for the country code in the targetCountry element of the notification.
		 *
		 * @param targetCountry
		 * @return
		 */
		private boolean checkTargetCountry(JSONArray targetCountry) {
			String myCountry = getCountry();
			return checkJsonArray("checkTargetCountry", targetCountry, myCountry);
		}

		/**
		 * Check for the device code in the targetDevice element of the notification.
		 *
		 * @param targetDevice
		 * @return
		 */
		private boolean checkTargetDevice(JSONArray targetDevice) {
			String myDevice = getDevice();
			return checkJsonArray("checkTargetDevice", targetDevice, myDevice);
		}

		/**
		 * Case-insensitive match on the wanted value or the wildcard "all"; a null or empty array
		 * never matches. For example, ["PCWEB", "hhp"] matches device HHP, and ["all"] matches
		 * anything.
		 */
		private boolean checkJsonArray(String tag, JSONArray array, String searchFor) {
			boolean found = false;

			for (int i = 0; array != null && i < array.length(); ++i) {
				String inner = array.optString(i);
				if (inner != null && (inner.equalsIgnoreCase(searchFor) || inner.equalsIgnoreCase("all"))) {
					found = true;

					if (LOG_LEVEL.canLog(Log.VERBOSE)) {
						Log.v(TAG, tag + ": found: " + inner + " in: " + array.toString());
					}
					break;
				}
			}

			if (!found) {
				ASPLOG(tag + ": NOT found: " + searchFor + " in: " + array);
			}

			return found;
		}

		/**
		 * Look at {"detail": [{"kr_KO": "...", "en_US": "..."}] and return the correct language notification.
		 *
		 * @param detail
		 * @return
		 */
		private String parseDetail(JSONArray detail) {
			String message = null;
			// Only the first object in detail is read. The user's language code is tried first,
			// then en_US; optString returns "" when en_US is also missing, which the constructor
			// treats as no message.
			String desiredLanguage = UiUtils.getLanguageCode();

			JSONObject oneLang = detail == null ? null : detail.optJSONObject(0);
			if (oneLang != null) {
				message = oneLang.optString(desiredLanguage, null);
				if (message == null) {
					message = oneLang.optString(DEFAULT_LANGUAGE);
				}
			}
			return message;
		}

		/**
		 * @return Returns the device name: HHP or Tab
		 */
		private String getDevice() {
			IDevice localDevice = DataModel.getInstance().getLocalDevice();
			CloudGatewayDevicePhysicalType gatewayDevicePhysicalType = localDevice.getDevicePhysicalType();
			// Any physical type other than DEVICE_TAB counts as a handset, "HHP".
			String device = gatewayDevicePhysicalType == CloudGatewayDevicePhysicalType.DEVICE_TAB ? "Tab" : "HHP";
			return device;
		}

		private String getCountry() {
			String country;

			// [1] try the country code saved in the preferences
			ASPApplication app = ServiceLocator.get(ASPApplication.class);
			SharedPreferences pref = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			country = pref.getString(UI_PREF_COUNTRY_CODE, null);
			// Falls back in three steps and accepts only three-letter codes: the saved country
			// code, then the default locale's ISO3 country, then KOR for a language starting with
			// "ko" and USA otherwise. A saved two-letter code such as KR is rejected here.
			if (country == null || country.length() != 3) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "getCountry: PREF_COUNTRY_CODE not valid: " + country);
				}

				// [2] Try locale.getISO3Country
				Locale locale = Locale.getDefault();
				country = locale.getISO3Country();
				if (country == null || country.length() != 3) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "getCountry: getISO3Country() not valid: " + country);
					}
					// [3] Try to guess from language
					String lang = UiUtils.getLanguageCode();
					if (lang.startsWith("ko")) {
						country = "KOR";
					} else {
						// default to English
						country = "USA";
					}
				}

				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "getCountry: defaulting to: " + country);
				}
			}

			return country;
		}
	}


	private static String getContentFromFile(File fileOverride) {
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fileOverride));

			String line;
			// Line breaks are dropped, so a multi-line file is joined into one string; the reader
			// is closed quietly on every path.
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
		} catch (IOException e) {
			// return whatever was read so far
		} finally {
			IOUtils.closeQuietly(br);
		}
		return text.toString();
	}

	/**
	 * Writes a fixed two-entry array straight into the saved notices, replacing any saved ones,
	 * without touching the stored version; displayNotifications then treats it like server data.
	 */
	public static void addTestDialogs() {
		try {
			JSONArray array = new JSONArray("" +
					"        [{\n" +
					"          \"ID\": \"1\", \n" +
					"          \"popupType\": \"choice\", \n" +
					"          \"workTime\": [ \"1354636273\", \"2354636273\" ], \n" +
					"          \"noticeTime\": [ \"1354636273\", \"2354636273\" ], \n" +
					"          \"targetCountry\": [\"KOR\", \"USA\"], \n" +
					"          \"targetDevice\": [ \"PCWEB\", \"HHP\", \"Tab\" ],\n" +
					"          \"detail\": [{ \"kr_KO\": \"시스템 점검 작업 공지 입니다.\", \"en_US\": \"System Notice #1 - choice<br/>--line 2--<br/><b>BOLD text</b>\" }]\n" +
					"        },\n" +
					"        { \n" +
					"          \"ID\": \"2\",\n" +
					"          \"popupType\": \"repeat\", \n" +
					"          \"workTime\": [ \"1354636273\", \"2354636273\" ], \n" +
					"          \"noticeTime\": [ \"1354636273\", \"2354636273\" ], \n" +
					"          \"targetCountry\": [\"KOR\", \"USA\"], \n" +
					"          \"targetDevice\": [ \"PCWEB\", , \"HHP\", \"Tab\" ],\n" +
					"          \"detail\": [{ \"kr_KO\": \"시스템 두번째 작업 공지\", \"en_US\": \"System Notice #2 - repeat\" }]\n" +
					"        }]\n" +
					"");
			saveJsonToPreferences(array);
		} catch (JSONException je) {
			// A parse failure only logs, leaving the saved notices unchanged.
			ASPLOG("addTestDialogs: JSONException: " + je.getMessage());
		}
	}
}
