/*
 * Forwards an app's network requests to a content provider by calling ContentResolver.call on
 * CloudGatewayMediaStore.CallMethods.CONTENT_URI, one method name per request: refresh, config
 * fetch, initialization check, sync priority, and network lock acquire or release. A single shared
 * instance holds the application context and creates wake lock objects. Each wake lock keeps a
 * local held flag that decides which extras acquire sends and whether release calls the provider
 * at all. An IllegalArgumentException from a provider call is logged and swallowed, so callers get
 * null, false or no effect instead of an exception.
 */
package com.samsung.android.sdk.slinkcloud;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 특정 app 용 Network, Wakelock manager class
 * @hide
 */
public final class CloudGatewayNetworkManager {
    private static final String TAG = "mfl_ApiLib_"+CloudGatewayNetworkManager.class.getSimpleName();

    private static final String NETWORK_LOCK_SERVICE = "com.samsung.android.sdk.samsunglink.CloudGatewayNetworkManager.NETWORK_LOCK_SERVICE";
    
    /**
     * send wakelock revoked broadcast. caller must close wakelock
     */
    public static final String BROADCAST_WAKE_LOCKS_REVOKED = "com.samsung.android.sdk.samsunglink.CloudGatewayNetworkManager.BROADCAST_WAKE_LOCKS_REVOKED";

    /**
     * intent for cloud gw initializing state change
     * extra bundle must include EXTRA_INITIALIZING_STATE_CONNECTED
     */
    public static final String BROADCAST_INITIALIZING_STATE_CHANGED = "com.samsung.android.sdk.samsunglink.CloudGatewayNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED";

    /**
     * This extra key is its own string and does not equal BROADCAST_INITIALIZING_STATE_CHANGED, so
     * senders and receivers must both use this constant.
     */
    public static final String EXTRA_INITIALIZING_STATE_CONNECTED = "CloudGatewayNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED";

    /*
     * must call getInstance only
     */

    private static CloudGatewayNetworkManager sInstance;
    /**
     * Holds the application context rather than the caller's, so the shared instance does not keep
     * a short-lived component such as an Activity alive.
     */
    private final Context mContext;

    private CloudGatewayNetworkManager(Context context) {
        mContext = context.getApplicationContext();
    }
    /**
     * 
     * @param context
     * @return CloudGatewayNetworkManager instance
     * @throws NullPointerException
     */
    public static synchronized CloudGatewayNetworkManager getInstance(Context context) {
        // The null check runs even when an instance already exists, so a null context always
        // throws.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // Only the first caller's context is used; later calls return the same object and ignore
        // their argument. The synchronized method prevents two threads from both creating an
        // instance.
        if (sInstance == null) {
            sInstance = new CloudGatewayNetworkManager(context);
        }
        return sInstance;
    }

    /**
     * send noti to the cloud gw that there were refresh event from app
     */
    public void requestRefresh() {
        try {
            // Only IllegalArgumentException is caught here; any other exception from the provider
            // reaches the caller.
            mContext.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.NAME", null,null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,"::requestRefresh maybe platform is disabled");
        }
    }

    /**
     * send noti to the cloud gw that there were refresh event from app
     * @param id target deviceid
     */
    public void requestRefresh(long id) {
        // The capacity of 1 fits the single device id extra that the refresh method reads.
        Bundle extras = new Bundle(1);
        extras.putLong("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID",
                       id);
        try {
            mContext.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                                               "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.NAME", null,
                                               extras);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,"::requestRefresh(long) maybe platform is disabled");
        }
    }

    public CloudGatewayWakeLock createWakeLock(String tag) {
        return new CloudGatewayWakeLock(mContext, tag);
    }

    public CloudGatewayScsCoreConfig getScsCoreConfig() {
        Bundle result=null;
        try {
            result = mContext.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetScsCoreConfig.NAME", null, null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,"::getScsCoreConfig maybe platform is disabled");
        }
        
        // The result is null either when the call threw or when the provider returned no bundle.
        if (result != null) {
            // The class loader must be set before getParcelable, because the bundle cannot rebuild
            // CloudGatewayScsCoreConfig without it.
            result.setClassLoader(CloudGatewayScsCoreConfig.class.getClassLoader());
            return (CloudGatewayScsCoreConfig) result.getParcelable("method_result");
        }
        
        return null;
    }
   
    public boolean isInitialized() {
        Bundle result=null;
        try {
            result = mContext.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                                   "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsInitialized.NAME", null, null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,"::isInitialized maybe platform is disabled");
        }
        
        // A failed call and a provider that says not initialized both give false, so callers
        // cannot tell the two cases apart.
        if (result == null) {
            Log.e(TAG, "::isInitialized result is null");
            return false;
        }
        else {
            // If the provider's bundle lacks the "method_result" key, getBoolean returns its
            // default of false.
            return result.getBoolean("method_result");
        }
    }

    /**
     * The media type is passed through unchecked; the provider decides what each value means.
     */
    public void setSyncMediaPriority(int type) {
        Bundle extras = new Bundle();
        extras.putInt("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSyncMediaTypePriority.INTENT_ARG_MEDIA_TYPE",
                      type);
        try {
            mContext.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                                               "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSyncMediaTypePriority.NAME", null,
                                               extras);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,"::setSyncMediaPriority maybe platform is disabled");
        }
    }

    public static final class CloudGatewayWakeLock {

        private static final String TAG = "mfl_ApiLib_CloudGatewayWakeLock";
        private final Context context;
        private final String tag;
        /**
         * Records only this object's own view of the lock. It becomes true on the first acquire
         * and false again on release.
         */
        private boolean held;

        private CloudGatewayWakeLock(Context context, String tag) {
            this.held = false;

            // A null or empty tag is rejected before any field is set, so no wake lock exists
            // without a tag.
            if (TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("tag must be non-empty");
            }

            this.tag = tag;
            this.context = context.getApplicationContext();
        }

        public void acquire() {
            Log.v(TAG,"Enter ::acquire()");
            Bundle extras = new Bundle(1);
            // Only the acquire that moves held from false to true sends the push wakeup flag. For
            // example, acquire then acquire makes two provider calls: the first carries the flag
            // and the second carries an empty bundle.
            if (!held) {
                // push wakeup 요청은 lock 을 처음 잡을 때만 보낸다
                extras.putBoolean("INTENT_ARG_NEED_PUSH_WAKEUP", true);
                // The flag is set before the provider call, so it stays true even if that call
                // throws and is swallowed.
                held = true;
            }

            try {
                context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                        "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.NetworkLockRequested.NAME", null, extras);
            } catch (IllegalArgumentException e) {
                Log.e(TAG,"::acquire maybe platform is disabled");
            }

            if (CloudGatewayMediaStore.ENABLE_LOGGING) {
                Log.d(TAG, "::acquire success = " + held + " tag = " + tag);
            }
        }

        public void release() {
            // Release does nothing unless held is true, so a second release makes no call. Each
            // acquire-to-release cycle sends exactly one release request.
            if (held) {
                held = false;
                Bundle extras = new Bundle(1);
                extras.putBoolean("INTENT_ARG_IS_RELEASE", true);

                try {
                    context.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                            "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.NetworkLockRequested.NAME", null, extras);
                } catch (Exception e) {
                    Log.e(TAG,"::acquire maybe platform is disabled");
                }

                if (CloudGatewayMediaStore.ENABLE_LOGGING) {
                    Log.d(TAG, "::release tag = " + tag);
                }
            }
        }

        /**
         * Reports the local flag only; the provider is not asked.
         */
        public boolean isHeld() {
            return held;
        }

        private final static class WakeLockRevokedReceiver extends BroadcastReceiver {

            /**
             * A weak reference lets the wake lock be garbage-collected while this receiver is
             * still registered.
             */
            WeakReference<CloudGatewayWakeLock> mOwner;

            private WakeLockRevokedReceiver(CloudGatewayWakeLock owner) {
                mOwner = new WeakReference<CloudGatewayWakeLock>(owner);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                CloudGatewayWakeLock owner = mOwner.get();
                // The owner has already been collected, so there is nothing to release.
                if (owner == null) {
                    return;
                }

                // Other actions delivered to this receiver are ignored.
                if (TextUtils.equals(intent.getAction(), BROADCAST_WAKE_LOCKS_REVOKED)) {
                    if (CloudGatewayMediaStore.ENABLE_LOGGING) {
                        Log.d(TAG,
                                "::mWakeLockRevokedListener.onReceive: Releasing wake lock tag= "
                                        + owner.tag + ". Received BROADCAST_WAKE_LOCKS_REVOKED");
                    }
                    // Releasing clears held and sends the release request, so a later acquire
                    // sends the push wakeup flag again.
                    owner.release();
                }
            }
        }

        private final static class MyServiceConnection implements ServiceConnection {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }
        }

    }

}
