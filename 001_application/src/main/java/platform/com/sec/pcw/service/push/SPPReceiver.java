/*
 * Receives package-change and SPP push-service broadcasts and routes them by action. Installing or
 * removing the push client package resets the stored SPP registration. Push messages arriving on
 * the app-id action go to SPPHandler.handlePushMsg. Registration results go to
 * SPPHandler.handleRegistration, after any pending retry has been cancelled. Every broadcast is
 * dropped unless MUMUtils reports the owner user. Registration state lives in PreferencesUtil and
 * is shared with SPPHandler, so the clear and unmark calls here determine what ensureRegistration
 * and later results see.
 */
package platform.com.sec.pcw.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.util.AspLogLevels;

import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.MUMUtils;

public class SPPReceiver extends BroadcastReceiver {
    private static final String TAG = "mfl_SPPReceiver";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    @Override
    public void onReceive(Context context, Intent intent) {

        // This check comes before anything else, so for non-owner users no registration state
        // changes and no message is forwarded.
        if (!MUMUtils.isOwnner(context)) {
            Log.e(TAG, "Because the user is a guest, and then exit the Samsung link.");
            return;
        }

        String action = intent.getAction();
        Log.i(TAG, "[onReceive] - " + action);

        String mPkgName;

        /*
         * Handling Package state.
         */
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {

            // When SPPClient is installed, clear the stored registration and register again
            mPkgName = intent.getData().getSchemeSpecificPart();

            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "::onReceive:mPkgName:" + mPkgName);
            }

            // Only the push client package matters here. The package name is read from the
            // scheme-specific part of the broadcast's data URI.
            if ("com.sec.spp.push".equals(mPkgName)) {
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

                // A fresh install drops the stored ID and an update keeps it. In both cases
                // ensureRegistration runs next and works from that state.
                if (!replacing) {
                    Log.d(TAG, "installed SPP. Request register");
                    PreferencesUtil.clearRegistrationID(context, "SPP");
                } else {
                    Log.d(TAG, "SPPClient updated. The registraion for spp is ignored.");
                }

                // Both the handler and the argument get the application context, and this call is
                // made whether or not the ID was just cleared.
                new PCloudHandler(context.getApplicationContext()).ensureRegistration(context.getApplicationContext());
            }
        }

        /*
         * uninstall
         */
        else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {            
            
            Log.i("INFO", "Start SPP msg recv");

            mPkgName = intent.getData().getSchemeSpecificPart();

            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "::onReceive: mPkgName:" + mPkgName);
            }

            if ("com.sec.spp.push".equals(mPkgName)) {
                boolean dataRemoved = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

                // An uninstall that is part of an update and keeps its data leaves registration
                // alone. Anything else unmarks and clears the stored SPP registration, for example
                // replacing=true with dataRemoved=true.
                if (replacing && true != dataRemoved) {
                    Log.d(TAG, "SPPClient uninstalled for updating. the deregistraion for spp is ignored.");
                } else {
                    
                    if (dataRemoved) {
                        Log.d(TAG, "SPPClient] replacing : " + replacing + ", dataRemoved : " + dataRemoved);
                    }
                    
                    PreferencesUtil.unmarkMGRegistered(context, "SPP");
                    PreferencesUtil.clearRegistrationID(context, "SPP");
                }
            }
            
            Log.i("INFO", "End SPP msg recv end");
        }

        /*
         * Handling message received from SPP Server.
         */
        else if ("YOUR_SPP_APP_ID".equals(action)) {
            Log.d(TAG, "received push msg from server");


            // The HTTP backoff is reset before the message is handled, on every push message that
            // arrives on this action.
            SPPHandler handler = new SPPHandler(context);
            PreferencesUtil.clearHttpBackoff(context);
            
            handler.handlePushMsg(intent);
        }

        /*
         * Handling result of NotificationAck
         */
        else if ("com.sec.spp.NotificationAckResultAction".equals(action)) {
            Log.d(TAG, "received NotificationAck result");

            String appId = intent.getStringExtra("appId");
            boolean bSuccess = intent.getBooleanExtra("ackResult", false);
            String notiId = intent.getStringExtra("notificationId");

            // Ack results for other app IDs are skipped, and a failed ack is only logged, never
            // resent.
            if ("YOUR_SPP_APP_ID".equals(appId)) {

                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v(TAG, "::onReceive: appid = " + appId);
                    Log.v(TAG, "::onReceive: notiId = " + notiId);
                }

                Log.d(TAG, "bSuccess = " + bSuccess);
                if (!bSuccess) {
                    Log.e(TAG, "NotificationAck failed.");
                }
            }
        }

        /*
         * Handling result of SPP Registration/Deregistration
         */
        else if ("com.sec.spp.RegistrationChangedAction".equals(action)) {
            Log.d(TAG, "received Registration or Deregistration result");

            String appId = intent.getStringExtra("appId");
            // The pending registration retry is cancelled first, because handleRegistration may
            // schedule a fresh one on a retryable failure.
            if ("YOUR_SPP_APP_ID".equals(appId)) {
                PushUtil.retryCancel(context, new Intent("com.samsung.android.sdk.slinkcloud.SPP_REGISTRATION_RETRY"));
                SPPHandler handler = new SPPHandler(context);
                handler.handleRegistration(intent);
            }
        }

        /*
         * Handling abnormally stop of SPP service
         */
        else if ("com.sec.spp.ServiceAbnormallyStoppedAction".equals(action)) {
            // Only logged; no re-registration is attempted here.
            Log.e(TAG, "SPP Push Service is stopped abnormally!!");
        }
    }
}
