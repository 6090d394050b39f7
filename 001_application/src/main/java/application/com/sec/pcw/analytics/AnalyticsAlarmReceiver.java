/*
 * Handles each broadcast it receives by logging entry and starting AnalyticsUploaderService with a
 * new explicit intent. The incoming intent's action and extras are not passed on.
 */
package application.com.sec.pcw.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uicommon.com.bridatix.asp.util.Log;

public class AnalyticsAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "mfl_AnalyticsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Enter onReceive()");
        Intent i = new Intent(context, AnalyticsUploaderService.class);
        context.startService(i);
    }
}
