/*
 * Static network queries for the application, each answering a yes/no question about Wi-Fi, the
 * active network, roaming, phone type or a remote host. Most methods fetch a system service
 * through the application context that ServiceLocatorSLPF provides. isLocalAddress converts the
 * Wi-Fi address and DHCP netmask from packed ints with getIpFromInt and tests subnet membership
 * with SubnetUtils; isDeviceOnLocalNetwork builds on it. No state is kept between calls, so the
 * methods can be called in any order.
 */
package platform.com.bridatix.asp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bridatix.asp.common.util.ReflectionUtils;

import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class NetworkUtilSLPF {
	private static final String TAG = "mfl_NetworkUtil";

	/**
	 * Timeout in milliseconds passed to InetAddress.isReachable, so isReachable can block about 3
	 * s after any name lookup.
	 */
	private static final int PING_TIMEOUT = 3000;

	/**
	 * Returns true only when address is in the same subnet as this device's current Wi-Fi address;
	 * blank input and missing Wi-Fi info give false.
	 */
	public static boolean isLocalAddress(String address) {
		boolean isLocal = false;

		Log.d(TAG, "isLocalAddress. Checking address:" + address);
		if (StringUtils.isNotBlank(address)) {
			Context applicationContext = ServiceLocatorSLPF.get(IASPApplication2.class);
			// SubnetUtils throws IllegalArgumentException for a malformed address or mask, which
			// is caught so the result stays false.
			try {
				WifiManager myWifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
				if (myWifiInfo != null) {
					DhcpInfo dhcp = myWifiManager.getDhcpInfo();
					// Android packs the IPv4 address and netmask as ints with the first octet in
					// the lowest byte, hence the conversion through getIpFromInt.
					int intLocalAddress = myWifiInfo.getIpAddress();
					String localAddress = getIpFromInt(intLocalAddress);
					String subnetMask = getIpFromInt(dhcp.netmask);
					SubnetUtils subnetUtils = new SubnetUtils(localAddress, subnetMask);
					if (subnetUtils.getInfo().isInRange(address)) {
						Log.d(TAG, "isLocalAddress: local address: " + localAddress + ", check address: " + address + " are on the same subnet.");
						isLocal = true;
					} else {
						Log.d(TAG, "isLocalAddress: local address: " + localAddress + ", check address: are not on the same subnet.");
					}
				} else {
					Log.d(TAG, "isLocalAddress: WifiInfo null!");
				}
			} catch (IllegalArgumentException e) {
				// 'address' not a valid addr.
			}
		}
		return isLocal;
	}

	/**
	 * True only when Wi-Fi is enabled and associated; getNetworkId returns -1 when the device has
	 * not joined a network.
	 */
	public static boolean isWiFiConnected() {
		Context applicationContext = ServiceLocatorSLPF.get(IASPApplication2.class);
		WifiManager myWifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
		if (myWifiManager.isWifiEnabled()) {
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
			Log.d(TAG, "isWiFiConnected: myWifiInfo: " + myWifiInfo + ", isWifiEnabled:" + myWifiManager.isWifiEnabled());
			if (myWifiInfo == null || myWifiInfo.getNetworkId() < 0) {
				Log.d(TAG, "isWiFiConnected: no network id, wifi not connected.");
			} else {
				return true;
			}
		} else {
			Log.d(TAG, "isWiFiConnected: wifi is not enabled.");
		}
		return false;
	}

	/**
	 * A network that is still connecting counts as available, so a request made right after can
	 * still fail.
	 */
	public static boolean isNetworkAvailable() {
		Context applicationContext = ServiceLocatorSLPF.get(IASPApplication2.class);
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Returns true if the active network is an available mobile data network.
	 */
	public static boolean isDataNetworkAvailable() {
		Context applicationContext = ServiceLocatorSLPF.get(IASPApplication2.class);
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		// Only the active network is checked, so while Wi-Fi is active this returns false even if
		// mobile data could be used.
		return netInfo != null && netInfo.isAvailable() && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * A host name triggers a DNS lookup before the probe; any exception, including an unknown
	 * host, yields false rather than propagating.
	 */
	public static boolean isReachable(String address) {
		Log.d(TAG, "isReachable: checking address: " + address);
		boolean ret = false;
		try {
			InetAddress inet = InetAddress.getByName(address);
			ret = inet.isReachable(PING_TIMEOUT);
			return ret;
		} catch (Exception e) {
			Log.w(TAG, "isReachable: Exception caught:", e);
			ret = false;
		}
		return ret;
	}

	public static boolean isRoaming() {
		Context applicationContext = ServiceLocatorSLPF.get(IASPApplication2.class);
		TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		// False when the telephony service is unavailable.
		return telephonyManager != null && telephonyManager.isNetworkRoaming();
	}

	/**
	 * Formats a packed IPv4 int with the lowest byte first: 0x0101A8C0 gives 192.168.1.1.
	 */
	private static String getIpFromInt(int input) {
		String result = "";
		result += (input & 0xFF);
		result += ".";
		result += (input >> 8) & 0xFF;
		result += ".";
		result += (input >> 16) & 0xFF;
		result += ".";
		result += (input >> 24) & 0xFF;
		return result;
	}

	/**
	 * True only if the reflective call yields Boolean.FALSE; null or any other result reports no
	 * limit.
	 */
	public static boolean isDataLimitReached() {
		Context applicationContext = ServiceLocatorSLPF.get(IASPApplication2.class);
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// isMobilePolicyDataEnable is not part of the public ConnectivityManager API and only
		// exists on platform builds that provide it; elsewhere no limit is reported.
		return Boolean.FALSE.equals(ReflectionUtils.invoke(connectivityManager, "isMobilePolicyDataEnable"));
	}

	public static boolean isDeviceOnLocalNetwork(DeviceSLPF device) {
		// A null device gives false, and isWebServerReachable runs only after the local IP passes
		// the subnet test.
		return device != null && isLocalAddress(device.getLocalIp()) && device.isWebServerReachable();
	}

	/**
	 * A phone type of NONE means Wi-Fi only; any exception, such as from a null telephony manager,
	 * leaves the answer false.
	 */
	public static boolean isWifiOnlyModel(Context context) {
		boolean isWifiOnly = false;
		try {
			TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isWifiOnly = true;
			} else {
				isWifiOnly = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isWifiOnly;
	}
}
