// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.log;

import android.util.Log;

public class Logger {
    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
