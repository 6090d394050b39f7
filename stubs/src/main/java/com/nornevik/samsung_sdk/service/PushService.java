// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
// The vendor's push-message service is not rebuilt: this plain stand-in starts and stops an empty
// service with the parameters it was given.
package com.nornevik.samsung_sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    public static void actionStart(Context context, String url, String uid, String appKey, String appSecret, long keepAlive) {
        final Intent intent = new Intent(context, PushService.class);
        intent.putExtra("url", url);
        intent.putExtra("uid", uid);
        intent.putExtra("appKey", appKey);
        intent.putExtra("appSecret", appSecret);
        intent.putExtra("keepAlive", keepAlive);
        context.startService(intent);
    }

    public static void actionStop(Context context) {
        context.stopService(new Intent(context, PushService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
