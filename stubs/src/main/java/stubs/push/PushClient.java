/*
 * Stand-in for the push clients on the device (the Samsung push client com.sec.spp.push, and
 * Google's for GCM), messaging services: each hands a message from its server to the app, as
 * the broadcast that the client sends when a message is delivered.
 */
package stubs.push;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushClient {

    /** The Samsung push client's delivery: the app id is the action. */
    public static void deliverSpp(Context context, String appId, String message) {
        Intent intent = new Intent(appId);
        intent.setPackage(context.getPackageName());
        intent.putExtra("appId", appId);
        intent.putExtra("notificationId", UUID.randomUUID().toString());
        intent.putExtra("msg", message);
        intent.putExtra("ack", true);
        intent.putExtra("sender", "spp");
        intent.putExtra("timeStamp", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /** The Samsung push client's answer to a registration: status 0 registered (with an id), 1 failed (with an error). */
    public static void answerSppRegistration(Context context, String appId, int status, int error, String registrationId) {
        Intent intent = new Intent("com.sec.spp.RegistrationChangedAction");
        intent.setPackage(context.getPackageName());
        intent.putExtra("appId", appId);
        intent.putExtra("com.sec.spp.Status", status);
        intent.putExtra("Error", error);
        intent.putExtra("RegistrationID", registrationId);
        context.sendBroadcast(intent);
    }

    /** GCM's delivery to the app's package. */
    public static void deliverGcm(Context context, String message) {
        // Real GCM deliveries also carry a "from" extra naming the sender; this stub sends only
        // "message".
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
