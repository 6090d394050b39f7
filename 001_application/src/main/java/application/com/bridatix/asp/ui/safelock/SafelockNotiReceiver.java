/*
 * Handles the two safe-lock notification actions. A jump action opens either the settings flow,
 * through the sign-in check activity, or the contents screen for one image. A cancel action
 * forwards its isLocking extra to SafeLockManager.doCancel.
 */
package application.com.bridatix.asp.ui.safelock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import application.com.bridatix.asp.ui.ContentsActivity;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

public class SafelockNotiReceiver extends BroadcastReceiver {

    private static final String TAG = SafelockNotiReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to empty, so a null intent or a null action matches neither branch and the
        // receiver does nothing.
        String action = "";
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
        }

        if (action.equals("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_JUMP")) {
            int imageid = 0;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing key also reads as 0, which takes the settings path below.
                imageid = bundle.getInt("imageid");
            }
            if (imageid == 0) {
                Intent objIntent = new Intent(context, SamsungAccountSignInCheckActivity.class);
                // A receiver's context is not an activity, so each start here needs
                // FLAG_ACTIVITY_NEW_TASK.
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                objIntent.putExtra("requestCode", SafeLockKeyManager.ACTIVITY_SETTING);
                context.startActivity(objIntent);
            } else {
                Intent objIntent = new Intent(context, ContentsActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                objIntent.putExtra("action",
                        "platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_JUMP");
                objIntent.putExtra("imageid", imageid);

                context.startActivity(objIntent);
            }
        } else if (action.equals("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_CANCEL")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // An absent key reads as false. With no extras at all, nothing is cancelled.
                boolean isLocking = bundle.getBoolean("isLocking");
                SafeLockManager.getInstance(context).doCancel(isLocking);
            }
        }
    }
}
