/*
 * Wraps string encryption and decryption done in a native library that the static initializer
 * loads once. If loading fails the error is only logged, so the class still initializes and each
 * native call later throws UnsatisfiedLinkError. The two Url wrappers catch that error and return
 * "ERROR", and they return null for null input. They also serialize their native calls on MONITOR,
 * while the public native methods can be called directly outside that lock.
 */
package com.sec.pcw.server;

import uicommon.com.bridatix.asp.util.Log;

public class NativeCall {
    public static final String TAG = "mfl_NativeCall";

    private static final Object MONITOR;

    static {
        try {
            System.loadLibrary("SLPF_security");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "::could not load Security library: " + e.getMessage(), e);
        }
        MONITOR = new Object();
    }

    public static native String encryptAES(String value);

    public static native String decryptAES(String value);

    public static native String encryptAESUrl(String value);

    public static native String decryptAESUrl(String value);

    public static String encryptNativeAESUrl(String value) {
        String outString = null;
        try {
            synchronized (MONITOR) {
                if (value != null) outString = encryptAESUrl(value);
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            outString = "ERROR";
        }
        return outString;
    }

    public static String decryptNativeAESUrl(String value) {
        String outString = null;
        try {
            synchronized (MONITOR) {
                if (value != null) outString = decryptAESUrl(value);
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            outString = "ERROR";
        }
        return outString;
    }
}
