/*
 * Turns SPP push-service broadcasts into app actions. handleRegistration reads the status and
 * error code from a registration result intent, then does one of three things: passes a new
 * registration ID to PushMsgHandler, schedules a backoff retry, or clears stored state.
 * handlePushMsg passes a non-empty message payload to PushMsgHandler. The static helpers each open
 * an SppAPI, issue one request and close it in a finally block, so the instance is released even
 * when the request throws. The SPP backoff count in PreferencesUtil is the shared state: retryable
 * failures read it, advance it and write it back, and successful registration or deregistration
 * clears it.
 */
package platform.com.sec.pcw.service.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bridatix.asp.common.util.AspLogLevels;

import uicommon.com.bridatix.asp.util.Log;

public class SPPHandler {

    private static final String TAG = "mfl_SPPHandler";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    /**
     * Application context rather than the caller's, so a handler built from a receiver's
     * short-lived context does not keep that context alive.
     */
    private final Context   context;

    public SPPHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void handleRegistration(Intent intent) {
        Log.i(TAG, "[handleRegistration]");

        // A missing status defaults to -1, which falls to the default branch of the switch below
        // and is ignored.
        int status = intent.getIntExtra("com.sec.spp.Status", -1);
        // A missing error code falls back to UNDEFINED's value, and UNDEFINED is listed with the
        // failures that schedule no retry.
        int errorCode = intent.getIntExtra("Error", PushConst.SPPErrorCode.UNDEFINED.getValue());
        String appId = intent.getStringExtra("appId");
        String regId = intent.getStringExtra("RegistrationID");

        Log.d(TAG, "status = " + status);
        Log.d(TAG, "errorCode = " + errorCode + " ("
                + PushConst.SPPErrorCode.valueOf(errorCode).name() + ")");

        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::handleRegistration:appId = " + appId);
            Log.v(TAG, "::handleRegistration:regId = " + regId);
        }

        switch (status) {
        case 0:
            Log.d(TAG, "Config.PUSH_REGISTRATION_SUCCESS");

            // A success status with no ID is only logged: nothing is stored and the backoff count
            // is left as it was.
            if (!TextUtils.isEmpty(regId)) {
                Log.d(TAG, "Registration Completed.");
                // The backoff is reset before the ID is handed off, so a later failure starts
                // counting from scratch.
                PreferencesUtil.clearSPPBackoff(context);
                new PushMsgHandler(context).handleRegistrationID(regId, "SPP");
            } else {
                Log.e(TAG, "spp Registration ID is null!!");
            }
            break;

        case 1:
            Log.e(TAG, "Config.PUSH_REGISTRATION_FAIL");

            switch (PushConst.SPPErrorCode.valueOf(errorCode)) {
            // These codes, together with UNDEFINED, schedule no retry and leave the stored backoff
            // count untouched.
            case BAD_REQUEST_FOR_PROVISION:
            case FAIL_TO_AUTHENTICATE:
            case INVALID_APP_ID:
            case INVALID_REG_ID:
            case WRONG_APP_ID:
            case WRONG_REG_ID:
            case UNDEFINED:
                Log.e(TAG, "ignored!!");
                break;

            default:
                // Any other failure code schedules the retry broadcast. The stored count goes into
                // PushUtil.retryBackoff and the count it returns is saved, so each further failure
                // advances the backoff until a success clears it.
                Intent retryIntent = new Intent("com.samsung.android.sdk.slinkcloud.SPP_REGISTRATION_RETRY");
                int retryCount = PreferencesUtil.getSPPBackoff(context);
                retryCount = PushUtil.retryBackoff(context, retryIntent, retryCount);
                PreferencesUtil.setSPPBackoff(context, retryCount);
                break;
            }
            break;

        case 2:
            Log.d(TAG, "Config.PUSH_DEREGISTRATION_SUCCESS");
            // A successful deregistration removes both the stored SPP ID and the backoff count, so
            // the next registration starts clean.
            PreferencesUtil.clearRegistrationID(context, "SPP");
            PreferencesUtil.clearSPPBackoff(context);
            break;

        // A failed deregistration is only logged; nothing is retried or cleared.
        case 3:
            Log.e(TAG, "Config.PUSH_DEREGISTRATION_FAIL");
            // falls through

        default:
            Log.w(TAG, "ignored!!");
            break;
        }
    }

    public void handlePushMsg(Intent intent) {
        Log.i(TAG, "[handlePushMsg]");

        String appId = intent.getStringExtra("appId");
        String notiId = intent.getStringExtra("notificationId");
        String msg = intent.getStringExtra("msg");
        boolean bAck = intent.getBooleanExtra("ack", false);
        String sender = intent.getStringExtra("sender");
        String appData = intent.getStringExtra("appData");
        Long timestamp = intent.getLongExtra("timeStamp", 0L);
        String sessionInfo = intent.getStringExtra("sessionInfo");
        int connectionTerm = intent.getIntExtra("connectionTerm", 0);

        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::handlePushMsg:appId = " + appId);
            Log.v(TAG, "::handlePushMsg:notiId = " + notiId);
            Log.v(TAG, "::handlePushMsg:msg = " + msg);
            Log.v(TAG, "::handlePushMsg:ack = " + bAck);
            Log.v(TAG, "::handlePushMsg:sender = " + sender);
            Log.v(TAG, "::handlePushMsg:appData = " + appData);
            Log.v(TAG, "::handlePushMsg:timestamp = " + timestamp);
            Log.v(TAG, "::handlePushMsg:sessionInfo = " + sessionInfo);
            Log.v(TAG, "::handlePushMsg:connectionTerm = " + connectionTerm);
        }

        // An empty or missing payload is dropped. Any exception from PushMsgHandler is caught and
        // logged, so it never propagates back into the receiver that called this method.
        if (!TextUtils.isEmpty(msg)) {
            try {
                new PushMsgHandler(context).handlePushMsg(msg, "SPP");
            } catch (Exception e) {
                Log.e(TAG, "Exception is occured in PushMsgHandler.handleMsg : " + e.getMessage());
            }
        } else {
            Log.e(TAG, "message is null");
        }
    }

    public static void registerAtSPP(Context context) {
        SppAPI api = null;

        // The SppAPI instance lives only for this one request, and close runs even if registration
        // throws.
        try {
            api = new SppAPI(context);
            api.registration("YOUR_SPP_APP_ID");
        } finally {
            if (null != api) {
                api.close();
            }
        }
    }

    public static void deregisterFromSPP(Context context) {
        SppAPI api = null;

        try {
            api = new SppAPI(context);
            api.deregistration("YOUR_SPP_APP_ID");
        } finally {
            if (null != api) {
                api.close();
            }
        }
    }

    public static void ackNotification(Context context, String appId, String notiId) {
        SppAPI api = null;

        try {
            api = new SppAPI(context);
            api.ackNotification(appId, notiId);
        } finally {
            if (null != api) {
                api.close();
            }
        }
    }
}
