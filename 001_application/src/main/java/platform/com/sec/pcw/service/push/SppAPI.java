/*
 * Wraps requests to the SPP push client: registration, deregistration and notification acks. When
 * the static mService is set, each request goes through that IPushClientService. Otherwise
 * registration and deregistration fall back to a broadcast with a reqType extra, and
 * ackNotification sends nothing. The constructor's thread never calls bindService, so within this
 * code mPushClientConnection is never bound and requests take the broadcast path. close waits on
 * mCondition, which the connection callbacks open and close, before unbinding on a background
 * thread.
 */
package platform.com.sec.pcw.service.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.spp.push.IPushClientService;

import java.io.Closeable;

import uicommon.com.bridatix.asp.util.Log;

public class SppAPI implements Closeable {
    private static final String TAG                  = "mfl_SppAPI";
    private static AspLogLevels.LogLevel LOG_LEVEL   = AspLogLevels.LOGLEVEL_GENERAL;

    private static final String SPP_SERVICE_ACTION   = "com.sec.spp.push.PUSH_CLIENT_SERVICE_ACTION";

    private Context             mContext             = null;
    /**
     * Static, so one connected service is shared by every SppAPI instance, and any instance's
     * connection callbacks can set or clear it.
     */
    private static IPushClientService mService       = null;

    /**
     * How long, in milliseconds, close's worker thread waits for the connection: 60000 ms is one
     * minute.
     */
    private static final int    BLOCK_TIMEOUT        = 60000;

    /**
     * Opened when the service connects and closed when it disconnects. close blocks on it, so
     * unbinding happens only after a connection.
     */
    private final ConditionVariable mCondition;

    public SppAPI(Context context) {

        // A null context throws an Error, not an Exception, so catch blocks for Exception will not
        // intercept it.
        if (null == context) {
            throw new ExceptionInInitializerError(new String("context is null"));
        }

        mContext = context.getApplicationContext();
        mCondition = new ConditionVariable();

        // The thread runs after the constructor returns, so requests made right after construction
        // see mService as it already was.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "startService requested");

                // binding to the push service is disabled
                if (false) {
                    Intent intent = new Intent(SPP_SERVICE_ACTION);
                    boolean bResult = mContext.bindService(intent, mPushClientConnection, Context.BIND_AUTO_CREATE);
                    Log.d(TAG, "bindService(mPushClientConnection) requested. bResult=" + bResult);
                }
            }
        });
        thread.start();
    }

    @Override
    public void finalize() {
        Log.i(TAG, "[finalize]");

        try {
            super.finalize();
        } catch (Throwable e) {
            Log.e(TAG, "finalize() failed - " + e.toString());
        }

        this.close();
    }

    @Override
    public void close() {
        Log.i(TAG, "[close]");

        // Does nothing when no service is set or when an earlier close has already cleared the
        // fields.
        if (null != mService && null != mContext) {
            // Copied to a local because the worker thread nulls mContext before unbindService uses
            // the context.
            final Context context = mContext;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Waits up to BLOCK_TIMEOUT for mCondition, then clears the fields and
                    // unbinds. If the connection does not open in time, only an error is logged
                    // and the binding is left as it is.
                    if (true == mCondition.block(BLOCK_TIMEOUT)) {

                        mService = null;
                        mContext = null;

                        Log.d(TAG, "unbindService(mPushClientConnection) requested.");
                        context.unbindService(mPushClientConnection);
                        Log.d(TAG, "unbindService(mPushClientConnection) finished.");
                    } else {
                        Log.e(TAG, "unbindService(mPushClientConnection) failed. - Service not registered");
                    }
                }
            });
            thread.start();
        }
    }

    private final ServiceConnection mPushClientConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface gives null for a null binder; the condition then stays closed and a
            // later close times out.
            mService = IPushClientService.Stub.asInterface(binder);

            if (null != mService) {
                Log.d(TAG, "[ServiceConnection] ServiceConnection - success");

                if (null != mCondition) {
                    mCondition.open();
                }
            } else {
                Log.w(TAG, "[ServiceConnection] ServiceConnection - failed");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "[ServiceConnection] onServiceDisconnected");
            mService = null;

            if (null != mCondition) {
                mCondition.close();
            }
        }
    };

    // ==================================================================================
    // Public Interface for Object.
    // ==================================================================================

    public static interface OnBooleanResultCallBack {
        public void onBooleanResult(boolean result);
    }

    public static interface OnStringResultCallBack {
        public void onStringResult(String result);
    }

    public static interface OnStringArrayResultCallBack {
        public void onStringArrayResult(String[] result);
    }

    /**
     * On API 12 and later, adds FLAG_INCLUDE_STOPPED_PACKAGES so the broadcast also reaches a push
     * client that is in the stopped state. On older versions the intent is returned unchanged, and
     * a null intent is returned as given.
     */
    private Intent addIntentFlag(Intent intent) {
        Log.i(TAG, "[addIntentFlag]");

        if (null != intent) {
            final int OS_VERSION = Build.VERSION.SDK_INT;
            if (OS_VERSION >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                Log.d(TAG, "add Intent.FLAG_INCLUDE_STOPPED_PACKAGES");
            }
        }

        return intent;
    }

    public void registration(String appId) {
        // The calling app's package name is sent as the user data on both the service path and the
        // broadcast path.
        String userData = mContext.getPackageName();

        Log.i(TAG, "[registration]");

        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::registration:appId : (" + appId + ")");
            Log.v(TAG, "::registration:userData : (" + userData + ")");
        }

        // The service path is tried first; a RemoteException is logged and does not fall back to
        // the broadcast.
        if (mService != null) {
            try {
                mService.registration(appId, userData);
                Log.d(TAG, "[Method1] mService.registration requested");
            } catch (RemoteException e) {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    Log.e(TAG, "::registration: failed - " + e.toString(), e);
                }
            }
        } else {

            // The fallback broadcast marks registration with reqType 1.
            if (mContext != null) {
                Intent regIntent = new Intent("com.sec.spp.action.SPP_REQUEST");
                regIntent.putExtra("reqType", 1);
                regIntent.putExtra("appId", appId);
                regIntent.putExtra("userdata", userData);
                addIntentFlag(regIntent);
                mContext.sendBroadcast(regIntent);
                Log.d(TAG, "[Method2] broadcast intent");
            } else {
                Log.e(TAG, "mService.registration() failed");
            }
        }
    }

    public void deregistration(String appId) {

        Log.i(TAG, "[deregistration]");

        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::deregistration:appId : (" + appId + ")");
        }

        if (mService != null) {
            try {
                mService.deregistration(appId);
                Log.d(TAG, "[Method1] mService.deregistration requested");
            } catch (RemoteException e) {
                Log.e(TAG, "mService.deregistration() failed - " + e.toString(), e);
            }
        } else {

            if (mContext != null) {
                Intent regIntent = new Intent("com.sec.spp.action.SPP_REQUEST");
                // The same broadcast as registration, but with reqType 2 and no userdata extra.
                regIntent.putExtra("reqType", 2);
                regIntent.putExtra("appId", appId);
                addIntentFlag(regIntent);
                mContext.sendBroadcast(regIntent);
                Log.d(TAG, "[Method2] broadcast intent");
            } else {
                Log.e(TAG, "mService.deregistration() failed");
            }
        }
    }

    public void ackNotification(String appId, String notiId) {
        Log.i(TAG, "[isPushAvailable]");

        // Acks go only through the service. Without it, or with an empty app ID or notification
        // ID, nothing is sent and only a warning is logged.
        if ((mService != null) && (!TextUtils.isEmpty(appId)) && (!TextUtils.isEmpty(notiId))) {
            try {
                // The service takes one combined ID: the notification ID, a semicolon, then the
                // app ID, so "n1" and "app" become "n1;app".
                String notificationId = notiId + ";" + appId;
                mService.ackNotification(notificationId);
                Log.d(TAG, "mService.ackNotification() requested.");

            } catch (RemoteException e) {
                Log.e(TAG, "mService.ackNotification() failed - " + e.toString(), e);
            }

        } else {
            Log.w(TAG, "insufficient arguments");

            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "::ackNotification:mService : " + mService);
                Log.v(TAG, "::ackNotification:appId : " + appId);
                Log.v(TAG, "::ackNotification:notiId : " + notiId);
            }
        }
    }
}
