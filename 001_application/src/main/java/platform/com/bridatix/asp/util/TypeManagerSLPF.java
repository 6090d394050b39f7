/*
 * Maps a TelephonyManager network type to a CloudGatewayNetworkMode and records a static flag that
 * is set for HSPAP, HSDPA, HSPA and UMTS. LTE maps to MOBILE_LTE and clears the flag. EVDO, EHRPD
 * and HSUPA map to 3G but leave the flag unchanged. Any other type maps to 2G and clears the flag.
 */
package platform.com.bridatix.asp.util;

import android.telephony.TelephonyManager;

import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import uicommon.com.bridatix.asp.util.Log;

public class TypeManagerSLPF {
	/**
	 * Shared static state with no synchronisation, so its value depends on call order. For
	 * example, HSPA then EVDO_A leaves it true, while HSPA then LTE clears it.
	 */
	private static boolean fourGDevice = false;
	
	public static CloudGatewayNetworkMode checkMobileType(int type) {
		Log.i("NetworkType", "mobile type: " + type);
		CloudGatewayNetworkMode networkType;
		switch(type) {
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			networkType = CloudGatewayNetworkMode.MOBILE_3G;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			networkType = CloudGatewayNetworkMode.MOBILE_3G;
			fourGDevice = true;
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			networkType = CloudGatewayNetworkMode.MOBILE_3G;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			networkType = CloudGatewayNetworkMode.MOBILE_LTE;
			fourGDevice = false;
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkType = CloudGatewayNetworkMode.MOBILE_3G;
			fourGDevice = true;
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkType = CloudGatewayNetworkMode.MOBILE_3G;
			break;
		default:
			networkType = CloudGatewayNetworkMode.MOBILE_2G;
			fourGDevice = false;
			break;
		}
		return networkType;
	}
	
	public static boolean is4GDevice() {
		return fourGDevice;
	}
	
	public static void clearIs4GDevice() {
		fourGDevice = false;
	}
}
