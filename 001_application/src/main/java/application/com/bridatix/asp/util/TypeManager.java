/*
 * Maps a TelephonyManager network type code to a CloudGatewayNetworkMode and keeps a static flag,
 * read by is4GDevice, for whether the last mapped type was UMTS, HSDPA, HSPA or HSPAP. The flag
 * changes only through checkMobileType and clearIs4GDevice.
 */
package application.com.bridatix.asp.util;

import android.telephony.TelephonyManager;

import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import uicommon.com.bridatix.asp.util.Log;

public class TypeManager {

    private static boolean fourGDevice = false;

	public static CloudGatewayNetworkMode checkMobileType(int mobiletype) {
		CloudGatewayNetworkMode networkMode;
		Log.i("NetworkType", "mobile type: " + mobiletype);
		switch (mobiletype) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				fourGDevice = false;
				networkMode = CloudGatewayNetworkMode.MOBILE_2G;
				break;

			case TelephonyManager.NETWORK_TYPE_LTE:
				fourGDevice = false;
				networkMode = CloudGatewayNetworkMode.MOBILE_LTE;
				break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
				// These four set the flag and then fall through to the 3G mode; the EVDO, HSUPA
				// and EHRPD cases below reach 3G without touching the flag, so it keeps its
				// previous value.
				fourGDevice = true;
				//fall thru intentional
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
            	networkMode = CloudGatewayNetworkMode.MOBILE_3G;
                break;

			default:
				fourGDevice = false;
				// Codes not listed above, including an unknown network type, are treated as 2G and
				// clear the flag.
				networkMode = CloudGatewayNetworkMode.MOBILE_2G;
				break;
		}
		return networkMode;
	}

    /*
     * Returns true if the last mobile that was observed was 
     * 4G. 
     */
    public static boolean is4GDevice() {
        return fourGDevice;
    }
    
    public static void clearIs4GDevice() {
        fourGDevice = false;
    }
}
