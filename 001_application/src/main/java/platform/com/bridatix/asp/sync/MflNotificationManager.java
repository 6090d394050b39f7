/*
 * Tells other present peers that local media content or the device list has changed, and batches
 * bursts of changes with delayed Handler callbacks. recordChange sends a content-changed poke at
 * once for the first change. Later changes that arrive within a 60 second quiet period are folded
 * into one follow-up poke when the timer fires. deviceListChange restarts a 20 second timer on
 * every call, so only the last call's device and sign-in flag reach pokePeersToSyncDeviceList.
 * Both poke paths walk the data model's devices, skip the local one, and hand each remote device
 * to a single background thread that checks its flags again before building the request.
 */
package platform.com.bridatix.asp.sync;

import android.os.Handler;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.util.AspCommonUtils;

import uicommon.com.bridatix.asp.util.Log;

public class MflNotificationManager {
    private static final String TAG = "mfl_MflNotificationManager";
    /**
     * Gates the debug and verbose error logs in the poke methods; each message is logged only when
     * this level's value is at or below Log.DEBUG or Log.VERBOSE.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * How long to wait after any new media items are added before we send out a
     * notification. The purpose of this delay is to allow multiple change
     * events to occur and yet still only send out one notification.
     */
    private static final int NOTIFICATION_QUIET_PERIOD = 60 * 1000;
    /**
     * Quiet period for device-list changes in ms; each deviceListChange call restarts it, so calls
     * 5 s apart yield one poke 20 s after the last call.
     */
    private static final int NOTIFICATION_DEVICE_LIST_QUIET_PERIOD = 20 * 1000;

    /**
     * The content-changed request is posted to this path, with the local peer id under the PeerId
     * key.
     */
    public static final String ASP15SYNC_ENDPOINT = "/v1/media/notification/contentChanged";
    public static final String ASP15SYNC_PEER_ID = "PeerId";

    /**
     * Handler() binds to the Looper of the thread that constructs this manager, so the delayed
     * runnables run on that thread; that thread must have a Looper or construction throws.
     */
    private final Handler mHandler = new Handler();
    /**
     * Non-null while a content quiet period is running; recordChange uses it to tell a first
     * change from a follow-up one, and sendNotification resets it.
     */
    private Runnable mPendingNotificationChecker = null;

    /**
     * Set when a change arrives during a running quiet period, so the timer knows a follow-up poke
     * is owed.
     */
    private boolean mNotificationPending = false;

    /**
     * One worker thread runs all per-device pokes in submission order, keeping the network calls
     * off the Handler thread.
     */
    private final ExecutorService mPokeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Latest scheduled device-list runnable, kept so the next deviceListChange can cancel it; it
     * is never reset to null.
     */
    private Runnable mPendingDeviceListNotificationChecker = null;

    /**
     * Call this method when a change has occurred (file added, deleted, etc).
     * This will trigger a sync message to be sent out to registered clients.
     */
    public void recordChange() {
        // Example: a change at t=0 pokes immediately and arms a 60 s timer; changes at 10 s and 30
        // s cancel that timer, set the pending flag and rearm it, so the second poke goes out at
        // 90 s. A lone change produces no second poke.
        if (mPendingNotificationChecker == null) {
            pokePeersToInitiateSync();
        } else {
            mHandler.removeCallbacks(mPendingNotificationChecker);
            mNotificationPending = true;
        }

        // A fresh runnable each call, because removeCallbacks matches the exact instance that is
        // being cancelled.
        mPendingNotificationChecker = new Runnable() {
            @Override
            public void run() {
                sendNotification();
            }
        };
        mHandler.postDelayed(mPendingNotificationChecker, NOTIFICATION_QUIET_PERIOD);
    }

    /**
     * Runs on the Handler thread when a quiet period ends with no newer change; clearing the
     * checker makes the next recordChange poke immediately again.
     */
    private void sendNotification() {
        if (mNotificationPending) {
            pokePeersToInitiateSync();
            mNotificationPending = false;
        }
        mPendingNotificationChecker = null;
    }

    public void pokePeersToInitiateSync() {
        // The device set and the local device are read once on the calling thread, but each
        // device's flags are checked later on the worker, so a device that has left presence by
        // then is skipped.
        final Set<DeviceSLPF> peersToPoke = DataModelSLPF.getInstance().getDevices();
        final DeviceSLPF localDevice = DataModelSLPF.getInstance().getLocalDevice();

        for (final DeviceSLPF device : peersToPoke) {
            // Reference comparison: only the exact local device object is skipped.
            if (device != localDevice) {
                mPokeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (device.isSyncServer() && device.isPresence()) {
                            doNTSPoke(device, localDevice.getPeerId());
                        }
                    }
                });
            }
        }
    }

    private void doNTSPoke(final DeviceSLPF device , final String localDevicePeerId) {
    	// Runs on the worker thread; presence is checked again here, and cloud gateway builds
    	// never post.
    	if (device.isPresence() && ! IASPApplication2.IS_CLOUD_GATEWAY) {
            try {
                final JSONObject requestObject = new JSONObject();
                requestObject.put(ASP15SYNC_PEER_ID, localDevicePeerId);
                // The body carries only the local peer id; any exception, including one from
                // building the JSON, is caught and only logged, so the worker goes on to the next
                // queued poke.
                AspCommonUtils.executeJSONPostRequest(device, ASP15SYNC_ENDPOINT, requestObject);
            } catch (Exception e) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "::doNTSPoke: Error sending NTS content changed notification to device: " + device.getDisplayName(), e);
                }
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v(TAG, "::doNTSPoke: Error sending NTS content changed notification to device peerId: " + device.getPeerId(), e);
                }
            }
        }
    }

    /**
     * Each call cancels the previously scheduled runnable and schedules a new one that captures
     * this call's arguments, so values from earlier calls in the same burst are dropped.
     */
    public void deviceListChange(final DeviceSLPF changedDevice, final boolean isWebStorageSignedIn) {
        Log.i(TAG, "deviceListChange : " + changedDevice.getAliasName());
        Log.i(TAG, "isWebStorageSignedIn : " + isWebStorageSignedIn);

        // Drop the previously scheduled poke so only the latest change is sent
        if (mPendingDeviceListNotificationChecker != null) {
            mHandler.removeCallbacks(mPendingDeviceListNotificationChecker);
        }
        mPendingDeviceListNotificationChecker = new Runnable() {
            @Override
            public void run() {
                pokePeersToSyncDeviceList(changedDevice, isWebStorageSignedIn);
            }
        };
        mHandler.postDelayed(mPendingDeviceListNotificationChecker, NOTIFICATION_DEVICE_LIST_QUIET_PERIOD);
    }


    /**
     * Same fan-out as pokePeersToInitiateSync, but the worker filters on SLINK transport and
     * presence instead of sync-server status.
     */
    public void pokePeersToSyncDeviceList(final DeviceSLPF changedDevice, final boolean isWebStorageSignedIn) {
        final Set<DeviceSLPF> peersToPoke = DataModelSLPF.getInstance().getDevices();
        final DeviceSLPF localDevice = DataModelSLPF.getInstance().getLocalDevice();

        for (final DeviceSLPF device : peersToPoke) {
            if (device != localDevice) {
                mPokeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (device.isDeviceTransportType(CloudGatewayDeviceTransportType.SLINK) &&
                            device.isPresence()) {
                            doNTSDeviceListPoke(device, changedDevice, isWebStorageSignedIn);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds a JSON object with the changed device's web storage type under SPName and the sign-in
     * flag under IsSignin; any failure is only logged.
     */
    private void doNTSDeviceListPoke(final DeviceSLPF device , final DeviceSLPF changedDevice, final boolean isWebStorageSignedIn) {
        if (device.isPresence()) {
            try {
                Log.i(TAG, "doNTSDeviceListPoke");

                final JSONObject requestObject = new JSONObject();
                requestObject.put("SPName", changedDevice.getWebStorageType());
                requestObject.put("IsSignin", isWebStorageSignedIn);
            } catch (Exception e) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "::doNTSDeviceListPoke: Error sending NTS content changed notification to device: " + device.getDisplayName(), e);
                }
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v(TAG, "::doNTSDeviceListPoke: Error sending NTS content changed notification to device peerId: " + device.getPeerId(), e);
                }
            }
        }
    }
}
