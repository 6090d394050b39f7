/*
 * Gathers identity and environment facts about the handset: a device identifier, network type and
 * status, screen size, radio addresses and whether a gallery viewer exists. Most lookups read
 * Android system services through a Context, and the no-argument methods fetch that Context from
 * ServiceLocatorSLPF. The device-ID path runs from getDeviceID through
 * getTelephonyManagerWithException, getDeviceIdWithException and getPhoneTypeWithException. In
 * those methods the nested LocalBusinessException model and sales-code checks choose hidden
 * telephony calls made by reflection. Failures there are logged, and the code falls back to system
 * properties. A static WiFi P2P flag is set from outside and read by getIsDMRPlayEnabled.
 */
package platform.com.bridatix.asp.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;

import uicommon.com.bridatix.asp.util.Log;

/**
 * This class is used to get Device Info.
 * DeviceID, networkType, networkStatus, screenResolution
 */
public class DeviceUtilSLPF {
    /**
     * Fallback passed to SystemProperties.get; a result equal to it means the property was absent.
     */
    private static final String DEFAULT = "unknown";
    /**
     * Regex for a value made only of zeros, e.g. "000000000000000", which
     * getSystemPropertyDeviceID rejects as an IMEI or MEID.
     */
    private static final String REG = "0+";
    private static final String TAG = "mfl_DeviceUtil";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    /**
     * Process-wide flag with no synchronization; it is false until setConnectedWIFIP2P is called,
     * and only that method changes it.
     */
    private static boolean isConnectedWIFIP2P = false;

    /**
     * This is LocalBusinessException class that contains the methods of the local businesses.
     * Typically, it is written based on if statement of device model name
     * or CSC(Country SalesCode) name to use proper value or effective method
     * according to device or CSC.
     */
    public static class LocalBusinessException {
        /**
         * Read once when the nested class loads; every model check below compares against this
         * exact, case-sensitive string.
         */
        private static String mProductmodel = android.os.Build.MODEL;
        /**
         * Checks whether the device is one of the listed Korean LGT models.
         */
        public static boolean isKorLgtModel() {
            return mProductmodel.equals("SHV-E120L") || mProductmodel.equals("E120L")
                    || mProductmodel.equals("SHV-E140L") || mProductmodel.equals("E140L")
                    || mProductmodel.equals("SHV-E160L") || mProductmodel.equals("E160L")
                    || mProductmodel.equals("EK-KC120L") || mProductmodel.equals("KC120L")
                    || mProductmodel.equals("SHV-E270L") || mProductmodel.equals("E270L");
        }
        /**
         * This is used for CSC = KDI
         */
        public static boolean isKDDIModel() {
            // Compares the sales code property exactly; getDeviceID uses this and isCheckVZW to
            // force the MEID prefix.
            return SystemProperties.get("ro.csc.sales_code").equals("KDI");
        }
        /**
         * This is used for CSC = VZW
         */
        public static boolean isCheckVZW() {
            return SystemProperties.get("ro.csc.sales_code").equals("VZW");
        }
        /**
         * This will check if the model is Dual Sim Model or not.
         * Including both Dual Sim model and Slim model(CS02)
         */
        public static boolean isDualSimModel() {
            // Covers both model lists below; getDeviceIdWithException pairs it with an SDK check
            // to choose the reflective IMEI call on KitKat and later.
            return (isDualSimVikalModel() || isDualSimCS02Model());
        }
        /**
         * This will check if the model is Dual Sim model or not.
         */
        public static boolean isDualSimVikalModel() {
            return mProductmodel.equals("GT-N7102") || mProductmodel.equals("GT-I9502")
                    || mProductmodel.equals("SM-N9002") || mProductmodel.equals("SM-G9052");
        }
        /**
         * This will check if the model is Slim Model with Dual Sim.
         * It requires using a different way from other Dual Sim models.
         */
        public static boolean isDualSimCS02Model() {
            return mProductmodel.equals("SM-G3812") || mProductmodel.equals("SM-G3502U")
                    || mProductmodel.equals("SM-G3502");
        }
        /**
         * Checks for models whose device ID and phone type are read through MSimTelephonyManager.
         */
        public static boolean isMSimExcpetedModel() {
            return mProductmodel.equals("SM-G3819D") || mProductmodel.equals("SM-G3819")
                    || mProductmodel.equals("SM-N9009") || mProductmodel.equals("SM-G3556D");
        }
    }

    /*
     * Caution : This method handles reflection( encapsulates Java Reflection) with try-catch statement.
     */
    public static String getDeviceID() {
        // Uses the application object from the service locator as the Context; if the locator
        // yields null, the overload returns null.
        return getDeviceID(ServiceLocatorSLPF.get(IASPApplication2.class));
    }

    /*
     * Caution : This method handles reflection( encapsulates Java Reflection) with try-catch statement.
     */
    public static String getDeviceID(Context context) {
        if (context == null) {
            return null;
        }
        AuthInfoSLPF authInfo = null;
        // Auth info is checked first because, when it carries an OSP 2.0 physical address, no
        // telephony lookup is done at all.
        AccessManager accessManager = AccessManager.getInstance(context);
        if (accessManager != null) {
            authInfo = accessManager.hasAuthInfo();
        }
        // with OSP 2.0 the device physical address from the auth info is used
        if (authInfo != null && authInfo.isOSP20() && !StringUtils.isEmpty(authInfo.getDevicePhysicalAddress())) {
            return authInfo.getDevicePhysicalAddress();
        }

        String aspPeerId;
        StringBuffer buf = null;
        // Prefix used when the phone type matches no case; it also remains if an exception is
        // thrown before the switch sets it.
        String addr = "NONE";

        try {
            // Any exception from here on, including a reflective method missing on this firmware,
            // jumps to the catch; what follows depends on whether buf was built yet.
            TelephonyManager telephony = getTelephonyManagerWithException(context);
            // If getDeviceIdWithException returns null, the StringBuffer constructor throws, buf
            // stays null and the system-property fallback supplies the whole ID.
            buf = new StringBuffer(getDeviceIdWithException(context));
            switch (getPhoneTypeWithException(context)) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    addr = "IMEI";
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    addr = "MEID";
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:
                    // When getPhoneType reports no radio, a hidden getCurrentPhoneType is invoked
                    // reflectively; CDMA gives MEID, anything else IMEI.
                    if (buf != null) {
                        int type = ((Integer) TelephonyManager.class.getMethod("getCurrentPhoneType").invoke(telephony))
                                .intValue();
                        if (type == TelephonyManager.PHONE_TYPE_CDMA) {
                            addr = "MEID";
                        } else {
                            addr = "IMEI";
                        }
                    }
                    break;
                default:
                    addr = "NONE";
                    break;
            }

            // For these models both prefix and digits are replaced. The ril.IMEI property is used,
            // and only when it is absent is the hidden getImeiInCDMAGSMPhone called.
            if (LocalBusinessException.isKorLgtModel()) {
                addr = "IMEI";
                buf.delete(0, buf.length());
                buf.append(SystemProperties.get("ril.IMEI", DEFAULT));

                if (DEFAULT.equals(buf.toString())) {
                    buf.delete(0, buf.length());
                    buf.append((String) TelephonyManager.class.getMethod("getImeiInCDMAGSMPhone").invoke(telephony));
                }
            }

            // Checked last, so it overrides any prefix chosen above, including the IMEI forced for
            // the listed models.
            if (LocalBusinessException.isKDDIModel() || LocalBusinessException.isCheckVZW()) {
                addr = "MEID";
            }

        } catch (Exception x) {
            Log.d(TAG, "Call method handled from getDeviceID() : " + x.getMessage());
        }

        // buf is null only when the exception came before or during its construction; then the
        // whole ID, prefix included, comes from system properties.
        if (buf == null) {
            buf = new StringBuffer(getSystemPropertyDeviceID());
        } else {
            // Example: a GSM device reporting 123456789012345 yields "IMEI:123456789012345", and
            // an unmatched phone type yields "NONE:123456789012345".
            buf.insert(0, addr + ":");
        }

        aspPeerId = buf.toString();
        return aspPeerId;
    }

    /**
     * This will return a device unique ID from SystemProperties.
     */
    private static String getSystemPropertyDeviceID() {
        String deviceID = null;
        // Telephony properties are read only below API level 14; on newer releases the serial
        // number is always used.
        if (Build.VERSION.SDK_INT < 14) {
            // check IMEI
            deviceID = SystemProperties.get("ril.IMEI", DEFAULT);
            // Absent or all-zero values count as missing, so "000000000000000" falls through to
            // the MEID check.
            if (DEFAULT.equals(deviceID) || deviceID.matches(REG)) {
                deviceID = null;
            } else {
                deviceID = "IMEI:" + deviceID;
            }

            // check MEID
            if (deviceID == null) {
                deviceID = SystemProperties.get("ril.MEID", DEFAULT);
                if (DEFAULT.equals(deviceID) || deviceID.matches(REG)) {
                    deviceID = null;
                } else {
                    deviceID = "MEID:" + deviceID;
                }
            }
        }
        // use twID
        if (deviceID == null) {
            // If ro.serialno is absent, the result is "TWID:unknown".
            deviceID = SystemProperties.get("ro.serialno", DEFAULT);
            // Longer serials keep only their last 30 characters, e.g. a 34-character value loses
            // its first 4.
            if (deviceID != null && deviceID.length() > 30) {
                deviceID = deviceID.substring(deviceID.length() - 30);
            }
            deviceID = "TWID:" + deviceID;
        }
        return deviceID;
    }

    /**
     * Starts from the standard getDeviceId and replaces it only for certain model groups. A failed
     * reflective call leaves the standard value in place, but exceptions from obtaining the
     * telephony manager reach the caller.
     */
    public static String getDeviceIdWithException(Context context) {
        TelephonyManager telephony = getTelephonyManagerWithException(context);
        String deviceID = telephony.getDeviceId();
        try {
            // For these models the ID of slot index 1 is read by reflection from the "phone_msim"
            // service, using MSimTelephonyManager loaded by name at run time.
            if (LocalBusinessException.isMSimExcpetedModel()) {
                Class<?> MSimTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
                Method getDeviceMethod = MSimTelephonyManager.getMethod("getDeviceId", int.class);
                deviceID = (String) getDeviceMethod.invoke(context.getSystemService("phone_msim"), 1);
            } else if (LocalBusinessException.isDualSimModel() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                deviceID = (String) TelephonyManager.class.getMethod("getImeiInCDMAGSMPhone").invoke(telephony);
            } else if (LocalBusinessException.isDualSimCS02Model()
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Method getDeviceIdMethod = TelephonyManager.class.getMethod("getDeviceIdDs", int.class);
                deviceID = (String) getDeviceIdMethod.invoke(telephony, 0);
            }
        } catch (Exception x) {
            Log.d(TAG, "Call method handled from getDeviceIdWithException() : " + x.getMessage());
        }
        return deviceID;
    }

    /**
     * This will return a phone type defined as TelephonyMananger constants.
     */
    public static int getPhoneTypeWithException(Context context) {
        // The standard phone type is kept unless the reflective MSim call for slot 1 succeeds, the
        // same pattern as getDeviceIdWithException.
        TelephonyManager telephony = getTelephonyManagerWithException(context);
        int phoneType = telephony.getPhoneType();
        try {
            if (LocalBusinessException.isMSimExcpetedModel()) {
                Class<?> MSimTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
                Method getPhoneTypeMethod = MSimTelephonyManager.getMethod("getCurrentPhoneType", int.class);
                phoneType = (Integer) getPhoneTypeMethod.invoke(context.getSystemService("phone_msim"), 1);
            }
        } catch (Exception x) {
            Log.d(TAG, "Call method handled from getPhoneTypeWithException() : " + x.getMessage());
        }
        return phoneType;
    }

    /*
     * This will get an instance of TelephonyManager.
     */
    public static TelephonyManager getTelephonyManagerWithException(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // For the listed dual-SIM models before KitKat, the hidden getFirst supplies the
            // manager to use; if it fails, the default service stays. A null context throws
            // NullPointerException to the caller.
            if (LocalBusinessException.isDualSimVikalModel() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                telephony = (TelephonyManager) TelephonyManager.class.getMethod("getFirst").invoke(telephony);
            }
        } catch (Exception x) {
            Log.d(TAG, "Call method handled from getTelephonyManagerWithException() : " + x.getMessage());
        }
        return telephony;
    }

    /**
     * This simply return a device unique ID from TelephonyManager
     */
    public static String getTelephonyDeviceID(Context context) {
        // Unlike getDeviceIdWithException, no model-specific path is taken, and any failure, a
        // null context included, yields null.
        String deviceID = null;
        try {
            TelephonyManager telephony = getTelephonyManagerWithException(context);
            deviceID = telephony.getDeviceId();
        } catch (Exception x) {
            Log.d(TAG, "Call method handled from getTelephonyDeviceID() : " + x.getMessage());
        }
        return deviceID;
    }

    /**
     * For the slim dual-SIM models the ID comes from slot 0. Others read ril.IMEI and make the
     * hidden IMEI call only when the property is absent. A failure returns null or the value read
     * before it.
     */
    public static String getExceptionalID(Context context) {
        String deviceID = null;
        try {
            TelephonyManager telephony = getTelephonyManagerWithException(context);
            String productmodel = android.os.Build.MODEL;
            if (productmodel.equals("SM-G3812") || productmodel.equals("SM-G3502U")
                    || productmodel.equals("SM-G3502")) {
                deviceID = (String) TelephonyManager.class.getMethod("getDeviceIdDs", int.class).invoke(telephony, 0);
            } else {
                deviceID = SystemProperties.get("ril.IMEI", DEFAULT);
                if (DEFAULT.equals(deviceID)) {
                    deviceID = (String) TelephonyManager.class.getMethod("getImeiInCDMAGSMPhone").invoke(telephony);
                }
            }
        } catch (NoSuchMethodException x) {
            Log.d(TAG, "Call method handled from getExceptionalID() : " + x.getMessage());
        } catch (Exception x) {
            Log.d(TAG, "Call method handled from getExceptionalID() : " + x.getMessage());
        }
        return deviceID;
    }

    /**
     * check whether wifi or mobile network is available
     */
    public static boolean isNetworkAvailable(Context context) {
        // Wi-Fi is tested first, so when both networks are up only the Wi-Fi message is logged.
        boolean isNetworkAvail = false;
        if (isNetworkAvailable(context, ConnectivityManager.TYPE_WIFI)) {
            isNetworkAvail = true;
            Log.d(TAG, "Wifi is available");
        } else if (isNetworkAvailable(context, ConnectivityManager.TYPE_MOBILE)) {
            isNetworkAvail = true;
            Log.d(TAG, "3G is available");
        } else {
            Log.w(TAG, "Network(wifi & 3G) access is not available");
        }

        return isNetworkAvail;
    }

    /**
     * check specific(type) network connection
     */
    private static boolean isNetworkAvailable(Context context, int type) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnect = false;
        try {
            if (conMgr == null) {
                Log.e(TAG, "ConnectivityManager is Null");
            } else {
                // A type with no NetworkInfo makes the next line throw NullPointerException, which
                // the catch turns into false.
                NetworkInfo mobile = conMgr.getNetworkInfo(type);
                // A connection that is still being set up counts here, unlike in getNetworkStatus,
                // which needs an established connection.
                isConnect = mobile.isAvailable() && mobile.isConnectedOrConnecting();
            }
        } catch (Exception e) {
            Log.e(TAG, "[isNetworkAvailable] " + e.toString());
        }

        return isConnect;
    }

    /**
     * get SDK Version
     */
    public static String getSDKVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * get Phone Number
     */
    public static String getPhoneNumber() {
        String phoneNumber;
        // If the locator yields no Context, getSystemService throws and the catch maps that to
        // "Unknown".
        Context context = ServiceLocatorSLPF.get(IASPApplication2.class);

        try {
            TelephonyManager tmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only null is replaced below; an empty number is returned as is.
            phoneNumber = tmanager.getLine1Number();
            if (phoneNumber == null) {
                phoneNumber = "Unknown";
            }
        } catch (Exception x) {
            if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "::getPhoneNumber:", x);
            phoneNumber = "Unknown";
        }

        return phoneNumber;
    }

    public static CloudGatewayNetworkMode getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network counts; a null context or a null connectivity service is not
        // checked and throws.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Stays OFF when there is no active network or it is not fully CONNECTED, for example
        // while it is still connecting.
        CloudGatewayNetworkMode netType = CloudGatewayNetworkMode.OFF;

        if ((null != activeNetInfo) && (activeNetInfo.getState() == NetworkInfo.State.CONNECTED)) {
            int type = activeNetInfo.getType();

            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    Log.d(TAG, "Network - MOBILE connected");
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // The mobile generation is handed to TypeManagerSLPF using the telephony
                    // network-type constant.
                    netType = TypeManagerSLPF.checkMobileType(tm.getNetworkType());
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    Log.d(TAG, "Network - wifi connected");
                    netType = CloudGatewayNetworkMode.WIFI;
                    break;

                case ConnectivityManager.TYPE_BLUETOOTH:
                    Log.d(TAG, "Network - bluetooth connected");
                    // Bluetooth and any unlisted type, such as Ethernet, are reported as 2G.
                    netType = CloudGatewayNetworkMode.MOBILE_2G;
                    break;

                default:
                    Log.e(TAG, "Unknown Network Type! type-" + activeNetInfo.getTypeName());
                    netType = CloudGatewayNetworkMode.MOBILE_2G;
                    break;
            }
        }

        return netType;
    }

    /**
     * getNetwork Status
     */
    public static String getNetworkStatus() {
        String status;
        // Mobile is checked before Wi-Fi, so with both connected the result is a mobile
        // generation, not "WiFi".
        Context context = ServiceLocatorSLPF.get(IASPApplication2.class);

        try {
            ConnectivityManager cManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mobile != null && mobile.isConnected()) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                CloudGatewayNetworkMode nowNetworkStatus = TypeManagerSLPF.checkMobileType(tm.getNetworkType());
                // Any mode other than LTE or 3G from TypeManagerSLPF becomes "2G".
                if (nowNetworkStatus == CloudGatewayNetworkMode.MOBILE_LTE) {
                    status = "MOBILE_LTE";
                } else if (nowNetworkStatus == CloudGatewayNetworkMode.MOBILE_3G) {
                    status = "3G";
                } else {
                    status = "2G";
                }
            } else if (wifi != null && wifi.isConnected()) {
                status = "WiFi";
            } else {
                status = "OFF";
            }
        } catch (Exception x) {
            if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "::getNetworkStatus:", x);
            // Any failure, such as a missing Context from the locator, returns "ERROR" instead of
            // throwing.
            status = "ERROR";
        }

        return status;
    }

    /**
     * get Device Resolution
     */
    public static String getDeviceResoltion() {
        WindowManager wm = (WindowManager) ((Context) ServiceLocatorSLPF.get(IASPApplication2.class)).getSystemService(Context.WINDOW_SERVICE);
        Point p = new Point();
        wm.getDefaultDisplay().getSize(p);
        // Height comes first: a portrait 1080 by 1920 display gives "1920x1080". getSize follows
        // the current rotation, so in landscape the same display gives "1080x1920".
        return String.valueOf(p.y) + "x" + String.valueOf(p.x);
    }

    /**
     * Checks if content can be played to the DMR: the device is connected on
     * wifi or over WiFi P2P.
     */
    public static boolean getIsDMRPlayEnabled() {
        // Because getNetworkStatus prefers mobile, a device with mobile and Wi-Fi both connected
        // gets false here unless the P2P flag is set.
        return getNetworkStatus().equals("WiFi") || isConnectedWIFIP2P();
    }

    public static boolean isConnectedWIFIP2P() {
        return isConnectedWIFIP2P;
    }

    public static void setConnectedWIFIP2P(boolean isConnectedWIFIP2P) {
        DeviceUtilSLPF.isConnectedWIFIP2P = isConnectedWIFIP2P;
    }

    /**
     * This will check whether the native gallery can be called.
     */
    public static boolean isNativeGalleryEnabled() {
        boolean isEnabled = false;
        Intent intenti = new Intent();
        // Only activities that accept both this action and this MIME type are matched; any match
        // makes the result true.
        intenti.setAction("com.android.gallery.NATIVE_VIEWER");
        intenti.setType("application/gallery");
        Log.e(TAG, "Intent action " + intenti.getAction());
        Context context = ServiceLocatorSLPF.get(IASPApplication2.class);
        // Without a Context from the locator, the result stays false.
        if (context != null) {
           List<ResolveInfo> list = context.getPackageManager().
                  queryIntentActivities(intenti, 0);

           if(list != null && !list.isEmpty()) {
              isEnabled = true;
           } else {
              isEnabled = false;
           }
        }

        return isEnabled;
    }

    public static String generatePeerId(String peerId) {
        String result = peerId;
        // Null or empty input is returned unchanged.
        if (!StringUtils.isEmpty(peerId)) {
            // Colons are removed, then zeros pad the value to 36 characters, e.g. "IMEI:1234"
            // becomes "IMEI1234" followed by 28 zeros; longer values are not trimmed.
            StringBuffer sb = new StringBuffer(peerId.replaceAll(":", ""));
            while (sb.length() < 36) {
                sb.append('0');
            }
            result = sb.toString();
        }
        return result;
    }

    public static String getWifiMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager)context.getSystemService(context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        // Returns null when there is no connection info.
        return wifiInf == null ? null : wifiInf.getMacAddress();
    }

    public static String getBtMacAddress() {
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        String ret = null;
        if (mBtAdapter == null) {
            Log.w("WARN", "getBtMacAddress mBtAdapter == null");
        } else {
            // Both a missing adapter and a missing address give null after a warning.
            ret = mBtAdapter.getAddress();
            if (ret == null) {
                Log.w("WARN", "getBtMacAddress mBtAdapter.getAddress() == null");
            }
        }
        return ret;
    }

    public static String getDeviceP2pMacFromWifiMac(final String macAddress) {
        if (macAddress == null) {
            return null;
        }
        String p2pMacAddr = "";
        Formatter partialMacAddr = new Formatter();
        // The address must begin with two hex digits; a string shorter than two characters throws
        // StringIndexOutOfBoundsException to the caller.
        String firstPartialMacAddr = macAddress.substring(0, 2);
        try {
            // Adds 2 to the first octet and keeps the rest lowercased, e.g. "00:11:22:33:44:55"
            // becomes "02:11:22:33:44:55".
            partialMacAddr.format("%02x", Integer.parseInt(firstPartialMacAddr,16)+2);
            p2pMacAddr = partialMacAddr.toString().toLowerCase(Locale.ENGLISH);
            p2pMacAddr += macAddress.substring(2, macAddress.length()).toLowerCase(Locale.ENGLISH);
            p2pMacAddr = p2pMacAddr.toLowerCase(Locale.ENGLISH);
        } catch(NumberFormatException e) {
            Log.e(TAG, "getDeviceP2pMacFromWifiMac NumberFormatException");
        } finally {
            // Runs in finally on every path; this Formatter writes to a StringBuilder, so closing
            // it releases no outside resource.
            partialMacAddr.close();
        }
        Log.e(TAG, "getP2pMacFromWifiMac " + macAddress + ">>"
                +" change to >>" + p2pMacAddr);
        return p2pMacAddr;
    }
}
