/*
 * Checks at runtime whether the AllShare framework is present by loading two platform classes
 * reflectively and logging whichever one is missing. A second accessor returns a fixed provider
 * value.
 */
package platform.com.sec.pcw.service;

import android.annotation.SuppressLint;

import platform.com.bridatix.asp.util.DLNAUtilsSLPF;

@SuppressLint("WorldReadableFiles")
public class DeviceManager {
    private static final String PREFERENCE = "AllShareMediaServer";
    private static final String KEY_UDN = "udn";

    private static final Object TAG = "mfl_DeviceManager";

    public static String getMyDMSLocalProvider() {
        return "";
    }

    // True only when both the Samsung log utility and the AllShare service connector classes are present
    public static boolean checkRunningASFService() {
        Class<?> logClass = null;
        boolean ASFinstalled = false;
        try {
            logClass = Class.forName("android.util.secutil.Log");
        } catch (ClassNotFoundException e) {
            DLNAUtilsSLPF.log(TAG, "ClassNotFoundException [util.secutil.Log]");
            // Returns false straight away, so the service connector class is never looked up when
            // the log class is missing.
            return ASFinstalled;
        }
        Class<?> serviceClass = null;
        try {
            serviceClass = Class.forName("com.sec.android.allshare.ServiceConnector");
            if (logClass != null && serviceClass != null) {
                ASFinstalled = true;
            }
        } catch (ClassNotFoundException e) {
            // If the connector class is missing, the flag stays false and the exception is logged
            // and swallowed, so callers only ever see a boolean.
            DLNAUtilsSLPF.log(TAG, "ClassNotFoundException [com.sec.android.allshare.ServiceConnector]");
        }
        return ASFinstalled;
    }
}
