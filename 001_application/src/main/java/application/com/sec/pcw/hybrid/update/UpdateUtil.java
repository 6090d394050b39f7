package application.com.sec.pcw.hybrid.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import platform.com.bridatix.asp.util.UtilityPluginSLPF;

/**
 * The device facts and store calls of the update check: sales code, installed versions and stores,
 * the store's update-check URL and its product page. The check's host is the setting
 * cloudmanager.accessUrl.samsungapps[.REGION], else the store's own.
 */
public class UpdateUtil {
	private static final String SAMSUNG_APPS_PACKAGE = "com.sec.android.app.samsungapps";
	private static final String PLAY_STORE_PACKAGE = "com.android.vending";
	private static final String DEFAULT_UPDATE_CHECK_HOST = "vas.samsungapps.com";

	/**
	 * The device's sales code (CSC), "" when the system has none.
	 */
	public static String getCSC() {
		try {
			// SystemProperties is not public SDK API, so it is reached by reflection. Any failure,
			// such as a missing class or method or refused access, gives "".
			return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class).invoke(null, "ro.csc.sales_code", "");
		} catch (Exception e) {
			return "";
		}
	}

	public static String urlEscape(String value) {
		try {
			// A null value is sent as an empty parameter.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this fallback to the
			// unescaped value is not expected to run.
			return value;
		}
	}

	/**
	 * The installed version code of the package, -1 when it isn't installed.
	 */
	public static int getAppVersionCode(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra package data, since only versionCode is needed.
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * The store's update check for the package at its installed version on this device and network;
	 * preDeploy asks the store's pre-release list.
	 */
	public static URL getUpdateCheckUrl(Context context, String packageName, boolean preDeploy) throws MalformedURLException {
		// The configured host for the device's region wins. Without one, the store's own host is
		// used.
		String host = UtilityPluginSLPF.getAccessUrl("samsungapps", UtilityPluginSLPF.getAccessRegion(context));
		if (host == null) {
			host = DEFAULT_UPDATE_CHECK_HOST;
		}
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
		// The SIM operator is MCC plus MNC: "45005" gives mcc "450" and mnc "05". Without a SIM it
		// is empty, and both parameters are then sent empty.
		String mcc = operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
		String mnc = operator != null && operator.length() > 3 ? operator.substring(3) : "";
		// mcc and mnc are digits and are not escaped. versionCode is -1 when the package isn't
		// installed. pd is empty unless preDeploy is set.
		return new URL("https://" + host + "/stub/stubUpdateCheck.as?appId=" + urlEscape(packageName)
				+ "&versionCode=" + getAppVersionCode(context, packageName)
				+ "&deviceId=" + urlEscape(Build.MODEL)
				+ "&mcc=" + mcc + "&mnc=" + mnc
				+ "&csc=" + urlEscape(getCSC())
				+ "&sdkVer=" + Build.VERSION.SDK_INT
				+ "&pd=" + (preDeploy ? "1" : ""));
	}

	public static boolean hasAppStore(Context context) {
		// A store counts as present when its package is installed at any version.
		return getAppVersionCode(context, SAMSUNG_APPS_PACKAGE) != -1;
	}

	public static boolean hasPlayStore(Context context) {
		return getAppVersionCode(context, PLAY_STORE_PACKAGE) != -1;
	}

	/**
	 * Opens the package's page in the Samsung store; false when the store can't be started.
	 */
	public static boolean sendIntentToAppStore(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + packageName));
		// NEW_TASK is needed when the context is not an Activity, for example an application or
		// service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
