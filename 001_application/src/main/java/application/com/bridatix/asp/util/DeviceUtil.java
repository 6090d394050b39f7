package application.com.bridatix.asp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import application.com.bridatix.asp.ASPApplication;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;

public class DeviceUtil {
	public static class LocalBusinessException{
		private static String mProductmodel = Build.MODEL;

		public static boolean isKorLgtModel(){
			boolean bRet = false;
			bRet = mProductmodel.equals("SHV-E120L")|| mProductmodel.equals("E120L") ||
					mProductmodel.equals("SHV-E140L") || mProductmodel.equals("E140L") ||
					mProductmodel.equals("SHV-E160L") || mProductmodel.equals("E160L") ||
					mProductmodel.equals("EK-KC120L") || mProductmodel.equals("KC120L") ||
					mProductmodel.equals("SHV-E270L") || mProductmodel.equals("E270L");
			return bRet;
		}

		public static boolean isKDDIModel(){
			boolean bRet = false;
			String phoneBrand;
			phoneBrand = SystemProperties.get("ro.csc.sales_code");

			if(phoneBrand.equals("KDI")){
				bRet = true;
			}
			return bRet;
		}

		public static boolean isCheckVZW(){
			boolean bRet = false;
			String phoneBrand;
			phoneBrand = SystemProperties.get("ro.csc.sales_code");

			if(phoneBrand.equals("VZW")){
				bRet = true;
			}
			return bRet;
		}

		public static boolean isDualSimModel(){
			return isDualSimVikalModel() || isDualSimCS02Model();
		}

		public static boolean isDualSimVikalModel(){
			boolean bRet = false;
			bRet = mProductmodel.equals("GT-N7102") || mProductmodel.equals("GT-I9502")
					|| mProductmodel.equals("SM-N9002") || mProductmodel.equals("SM-G9052");
			return bRet;
		}

		public static boolean isDualSimCS02Model(){
			boolean bRet = false;
			bRet = ( mProductmodel.equals("SM-G3812") || mProductmodel.equals("SM-G3502U") || mProductmodel.equals("SM-G3502"));
			return bRet;
		}

		public static boolean isMSimExcpetedModel(){
			boolean bRet = false;
			bRet = (mProductmodel.equals("SM-G3819D") || mProductmodel.equals("SM-G3819") ||
					mProductmodel.equals("SM-N9009") || mProductmodel.equals("SM-G3556D"));
			return bRet;
		}
		
	}

	private static final String TAG = "mfl_DeviceUtil";
	private static final String REG = "0+";
	// ---------------------- For Your Information ------------------------------------//
	// format is below
	// Device ID for GSM devices (IMEI)
	// EX) IMEI:111111111111111
	// Device ID for CDMA devices (MEID)
	// EX) MEID:11111111111111
	// Device ID for TWID devices (Serial Number)
	// EX) TWID:ST20000113
	// ---------------------------------------------------------------------------------//
	private static final String DEFAULT = "unknown";

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	public static String getDeviceID() {
		return getDeviceID(ServiceLocator.get(ASPApplication.class));
	}

	/**
	 * The result is a type prefix, a colon and an ID, for example "IMEI:" followed by the
	 * telephony ID. Null is returned only when the context is null; when no telephony ID was read,
	 * the system-property fallback is used.
	 */
	public static String getDeviceID(Context c) {
		if (c == null)
			return null;

		StringBuilder tempID = null;
		String separator = "NONE" ;

		try {
			TelephonyManager tm = getTelephonyManagerWithException(c);

			// If this throws, tempID stays null and the method falls through to
			// getSystemPropertyDeviceID(), which adds its own prefix.
			tempID = new StringBuilder(getDeviceIdWithException(c));
			switch (getPhoneTypeWithException(c)) {
				case TelephonyManager.PHONE_TYPE_CDMA:
					separator = "MEID";
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					separator = "IMEI";
					break;
				// A phone type of NONE is resolved by reflectively asking for the current phone
				// type; if that method is missing, the catch below keeps the separator at "NONE".
				case TelephonyManager.PHONE_TYPE_NONE:
					if (tempID != null) {
						if ((Integer) (TelephonyManager.class.getMethod("getCurrentPhoneType").invoke(tm)) == TelephonyManager.PHONE_TYPE_CDMA)
							separator = "MEID";
						else
							separator = "IMEI";
					}

					break;
				default:
					separator = "NONE";
					break;
			}
			// Model overrides run after the phone-type switch, so they replace whatever separator
			// it chose.
			if (LocalBusinessException.isKorLgtModel()) {
				separator = "IMEI";
				tempID.delete(0, tempID.length());
				// For these models the ril.IMEI property is preferred over the telephony ID, and
				// the reflective lookup runs only when that property is absent.
				tempID.append(SystemProperties.get("ril.IMEI", DEFAULT));
				if( DEFAULT.equals(tempID.toString()) ){
					tempID.delete(0, tempID.length());
					tempID.append((String) (TelephonyManager.class.getMethod("getImeiInCDMAGSMPhone").invoke(tm)));
				}
			}
			// Checked last, so KDI and VZW sales codes always get "MEID", even over the model
			// override above.
			if (LocalBusinessException.isKDDIModel() || LocalBusinessException.isCheckVZW()) {
				separator = "MEID";
			}
		}
		catch (NoSuchMethodException e) {
			Log.d(TAG, "Call method handled from getDeviceID() : " + e.getMessage());
		}
		catch (Exception e) {
			Log.d(TAG, "Call method handled from getDeviceID() : " + e.getMessage());
		}

		if (tempID == null) {
			tempID = new StringBuilder(getSystemPropertyDeviceID());
		}
		else {
			// Only IDs read through telephony get a prefix here; the fallback string already has
			// one.
			tempID.insert(0, separator + ":");
		}

		return tempID.toString();
	}

	/**
	 * Returns an ID prefixed with IMEI, MEID or TWID. The radio properties are read only below API
	 * 14, and values made only of zeros are rejected by REG.
	 */
	private static  String getSystemPropertyDeviceID(){
		String id = null;

		if(android.os.Build.VERSION.SDK_INT < 14){
			id = SystemProperties.get("ril.IMEI", DEFAULT);
			if (!DEFAULT.equals(id) && !id.matches(REG)) {
				id = "IMEI:" + id;
			}
			else {
				id = null;
			}

			if (id == null) {
				id = SystemProperties.get("ril.MEID", DEFAULT);
				if (!DEFAULT.equals(id) && !id.matches(REG)) {
					id = "MEID:" + id;
				}
				else {
					id = null;
				}
			}
		}

		// Reached on API 14 and later, or when both radio properties are unset or all zeros.
		if (id == null) {
			// Fall back to the last 30 characters of the serial number
			id = SystemProperties.get("ro.serialno", DEFAULT);

			// For example, a 40-character serial keeps characters 10 to 39.
			if (id != null && id.length() > 30) {
				id = id.substring(id.length() - 30);
			}

			if (id != null) {
				id = "TWID:" + id;
			}
		}
		return id;
	}

	/**
	 * The MSIM branch reads the device ID for slot index 1. Any reflective failure keeps the plain
	 * telephony ID read above.
	 */
	public static String getDeviceIdWithException(Context c) {
		TelephonyManager tm = getTelephonyManagerWithException(c);
		String deviceId = tm.getDeviceId();

		try { // handling MSIM
	        if (LocalBusinessException.isMSimExcpetedModel()) {
	        	Class<?> sImplClass = Class.forName("android.telephony.MSimTelephonyManager");
	            Method sgetDeviceId = sImplClass.getMethod("getDeviceId",int.class);
	            Object sReceiver = c.getSystemService("phone_msim");
	            deviceId = (String) sgetDeviceId.invoke(sReceiver, 1);
	        } else if (LocalBusinessException.isDualSimModel() && Build.VERSION.SDK_INT >= 19) {
	        	deviceId = (String) (TelephonyManager.class.getMethod("getImeiInCDMAGSMPhone").invoke(tm));
	        } else if (LocalBusinessException.isDualSimCS02Model() && Build.VERSION.SDK_INT < 19) {
	        	deviceId = (String) (TelephonyManager.class.getMethod("getDeviceIdDs",int.class).invoke(tm, 0));
	        }
		}
		catch (Exception e1) {
         	Log.d(TAG, "Call method handled from getDeviceIdWithException() : " + e1.getMessage());
		}

		return deviceId;
	}

	/**
	 * For the models listed in isMSimExcpetedModel, the phone type is read for the same slot index
	 * 1 that getDeviceIdWithException uses, so the ID and its prefix stay consistent.
	 */
	public static int getPhoneTypeWithException(Context c) {
		TelephonyManager tm = getTelephonyManagerWithException(c);
		int phoneType = tm.getPhoneType();
		try { // handling MSIM
	        if (LocalBusinessException.isMSimExcpetedModel()) {
	        	Class<?> sImplClass = Class.forName("android.telephony.MSimTelephonyManager");
	            Method sgetPhoneType = sImplClass.getMethod("getCurrentPhoneType",int.class);
	            Object sReceiver = c.getSystemService("phone_msim");
	            phoneType = (Integer) sgetPhoneType.invoke(sReceiver, 1);
	        }
		}catch (Exception e) {
        	Log.d(TAG, "Call method handled from getPhoneTypeWithException() : " + e.getMessage());
		}
		return phoneType;
	}

	/**
	 * On these dual-SIM models below API 19, the manager is replaced with the one returned by
	 * getFirst. If that call fails, the default manager is returned.
	 */
	public static TelephonyManager getTelephonyManagerWithException(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		try{
			if (LocalBusinessException.isDualSimVikalModel() && Build.VERSION.SDK_INT < 19) {
					tm = (TelephonyManager) (TelephonyManager.class.getMethod("getFirst").invoke(tm));
			}
		}
		catch (NoSuchMethodException e) {
			Log.d(TAG, "Call method handled from getTelephonyManagerWithException() : " + e.getMessage());
		}
		catch (Exception e) {
			Log.d(TAG, "Call method handled from getTelephonyManagerWithException() : " + e.getMessage());
		}
		return tm;
	}

	public static String getTelephonyDeviceID(Context c) {
		String telephony_id = null;

		try {
			TelephonyManager tm = getTelephonyManagerWithException(c);
			telephony_id = tm.getDeviceId();
		} catch (Exception e) {
			Log.d(TAG, "Call method handled from getTelephonyDeviceID() : " + e.getMessage());
		}

		return telephony_id;
	}

	/**
	 * Returns null when every lookup fails. Errors are logged rather than thrown.
	 */
	public static String getExceptionalID(Context c) {
		String id = null;
		try {
			TelephonyManager tm = getTelephonyManagerWithException(c);
			String productmodel = Build.MODEL;
			if (productmodel.equals("SM-G3812") || productmodel.equals("SM-G3502U") || productmodel.equals("SM-G3502")) {
				id = (String) (TelephonyManager.class.getMethod("getDeviceIdDs",int.class).invoke(tm, 0));
			}
			else {
				id = SystemProperties.get("ril.IMEI", DEFAULT);
				if( DEFAULT.equals(id) ){
					id = (String) (TelephonyManager.class.getMethod("getImeiInCDMAGSMPhone").invoke(tm));
				}
			}
		}
		catch (NoSuchMethodException e) {
			Log.d(TAG, "Call method handled from getExceptionalID() : " + e.getMessage());
		}
		catch (Exception e) {
			Log.d(TAG, "Call method handled from getExceptionalID() : " + e.getMessage());
		}
		return id;
	}

	/**
	 * Wi-Fi is checked first, so it is the one logged when both are up.
	 */
	public static boolean isNetworkAvailable(Context c) {
		boolean isConnect = false;
		if (isNetworkAvailable(c, ConnectivityManager.TYPE_WIFI)) {
			isConnect = true;
			Log.d(TAG, "Wifi is available");
		} else if (isNetworkAvailable(c, ConnectivityManager.TYPE_MOBILE)) {
			isConnect = true;
			Log.d(TAG, "3G is available");
		} else {
			Log.w(TAG, "Network(wifi & 3G) access is not available");
		}
		return isConnect;
	}

	private static boolean isNetworkAvailable(Context c, int nNetworkinfo) {
		boolean isConnect = false;
		ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			if (connMgr != null) {
				NetworkInfo activeNetInfo = connMgr.getNetworkInfo(nNetworkinfo);
				if (activeNetInfo != null) {
					if (activeNetInfo.isAvailable() && activeNetInfo.isConnectedOrConnecting()) {
						isConnect = true;
					} else {
						isConnect = false;
					}
				} else {
					Log.e(TAG, "ConnectivityManager is Null");
				}
			} else {
				Log.e(TAG, "ConnectivityManager is Null");
			}

		} catch (Exception e) {
			Log.e(TAG, "[isNetworkAvailable] " + e.toString());
		}
		return isConnect;
	}

	public static String getSDKVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getPhoneNumber() {
		Context context = ServiceLocator.get(ASPApplication.class);
		String number;

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			number = tm.getLine1Number();
			if (number == null) {
				number = "Unknown";
			}
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getPhoneNumber:", e);
			}

			number = "Unknown";
		}
		return number;
	}
	
	public static CloudGatewayNetworkMode getNetworkType(Context context){
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo currentNetInfo = manager.getActiveNetworkInfo();	
		
		CloudGatewayNetworkMode netType = CloudGatewayNetworkMode.OFF;
		
		// Only a fully CONNECTED state counts; connecting is reported as OFF.
		if(currentNetInfo != null && currentNetInfo.getState() == NetworkInfo.State.CONNECTED){
			switch(currentNetInfo.getType()){
				case ConnectivityManager.TYPE_MOBILE:
					Log.d(TAG,"Network - MOBILE connected");
					TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);				
					netType = TypeManager.checkMobileType(tm.getNetworkType());
					break;
				case ConnectivityManager.TYPE_WIFI:
					Log.d(TAG,"Network - wifi connected");
					netType = CloudGatewayNetworkMode.WIFI;
					break;
				// Bluetooth and unknown types are reported as the slowest mobile mode.
				case ConnectivityManager.TYPE_BLUETOOTH:
					Log.d(TAG,"Network - bluetooth connected");
					netType = CloudGatewayNetworkMode.MOBILE_2G;
					break;
				default:
					Log.e(TAG, "Unknown Network Type! type-"+ currentNetInfo.getTypeName());
					netType = CloudGatewayNetworkMode.MOBILE_2G;
					break;			
				}
			}
			return netType;
	}

	public static String getNetworkStatus() {
		Context context = ServiceLocator.get(ASPApplication.class);
		String status;

		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Mobile is checked before Wi-Fi, so if both report connected, a mobile status is
			// returned.
			if (mobileNetwork != null && mobileNetwork.isConnected()) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				CloudGatewayNetworkMode nowNetworkStatus = TypeManager.checkMobileType(tm.getNetworkType());

				if (nowNetworkStatus == CloudGatewayNetworkMode.MOBILE_LTE) {
					status = "MOBILE_LTE";
				} else if (nowNetworkStatus == CloudGatewayNetworkMode.MOBILE_3G) {
					status = "3G";
				} else {
					status = "2G";
				}
			} else if (wifiNetwork != null && wifiNetwork.isConnected()) {
				status = "WiFi";
			} else {
				status = "OFF";
			}

		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getNetworkStatus:", e);
			}

			status = "ERROR";
		}

		return status;
	}

	public static String getDeviceResoltion() {
		Context context = ServiceLocator.get(ASPApplication.class);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Point p = new Point();
		wm.getDefaultDisplay().getSize(p);
		// The result is height first, for example "1920x1080" for a 1080-wide portrait screen.
		return String.valueOf(p.y) + "x" + String.valueOf(p.x);
	}

	public static boolean getIsDMRPlayEnabled(){
		String nStatus = getNetworkStatus();
		return nStatus.equals("WiFi")|| isConnectedWIFIP2P();
	}

	/**
	 * This flag is only set from outside through setConnectedWIFIP2P. It is never derived here.
	 */
	private static boolean isConnectedWIFIP2P = false;
	public static boolean isConnectedWIFIP2P(){
		return isConnectedWIFIP2P;
	}

	public static void setConnectedWIFIP2P(boolean p2p){
		isConnectedWIFIP2P = p2p;
	}

	public static boolean isNativeGalleryEnabled(){
		boolean nNativeEnalbled = false;
		Intent intent = new Intent();
		intent.setAction("com.android.gallery.NATIVE_VIEWER");
		intent.setType("application/gallery");

		Log.e(TAG, "Intent action " + intent.getAction());
		Context context = null;

		context = ServiceLocator.get(ASPApplication.class);
		if(context != null){
			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
			if( list == null || list.isEmpty() ){
				nNativeEnalbled = false;
			}
			else
			{
				nNativeEnalbled = true;
			}
		}

		return nNativeEnalbled;
	}

	/**
	 * Generates a peerId with 36 characters.
	 * Colons are removed and, if the result has less than 36 characters, zeros (0s) are appended to fill size.
	 */
	public static String generatePeerId(String peerId) {
		if (!StringUtils.isEmpty(peerId)) {
			StringBuffer buf = new StringBuffer(peerId.replaceAll(":", ""));
			while(buf.length() < 36) {
				buf.append('0');
			}
			return buf.toString();
		} else {
			return peerId;
		}
	}
}
