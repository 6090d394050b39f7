/*
 * A service that, when created, restores saved Safe Lock state from preferences through
 * SafeLockManager. It merges the active lock and unlock task ids into one int array and
 * re-registers them, then joins the locked media ids with commas and passes them on. It cannot be
 * bound, and returns START_NOT_STICKY so the system does not restart it after killing it.
 */
package platform.com.samsung.android.slinkcloud.safelock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;

import uicommon.com.bridatix.asp.util.Log;

public class SafeLockRecoverService extends Service {

    private static final String TAG = SafeLockRecoverService.class.getSimpleName();

    private SafeLockManager safeLockManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "service create");

        // The result is discarded. The call is made for its side effect of creating the key
        // manager and running its one-time native initialization.
        SafeLockKeyManager.getInstance(this);
        safeLockManager = SafeLockManager.getInstance(this);
        if (safeLockManager != null) {
            recover();
        }
    }

    private void recover() {
        // Ids found in both the lock set and the unlock set are added twice, because this list
        // does not remove duplicates.
        ArrayList<String> activeTaskIds = new ArrayList<String>();

        HashSet<String> activeLockTaskSet = safeLockManager.getHashSetFromPrefs("activeLockTaskKey");
        if (activeLockTaskSet != null) {
            Log.d(TAG, "activeLockTaskSet size : " + activeLockTaskSet.size());
            for (String id : activeLockTaskSet) {
                activeTaskIds.add(id);
            }
        }

        HashSet<String> activeUnlockTaskSet = safeLockManager.getHashSetFromPrefs("activeUnlockTaskKey");
        if (activeUnlockTaskSet != null) {
            Log.d(TAG, "activeUnlockTaskSet size : " + activeUnlockTaskSet.size());
            for (String id : activeUnlockTaskSet) {
                activeTaskIds.add(id);
            }
        }

        if (activeTaskIds.size() > 0) {
            int[] activeIds = new int[activeTaskIds.size()];
            int i = 0;
            for (String id : activeTaskIds) {
                // Integer.parseInt throws NumberFormatException on a non-numeric id, which would
                // propagate out of onCreate.
                activeIds[i] = Integer.parseInt(id);
                i++;
            }
            safeLockManager.addMediaStoreIds(activeIds);
        }

        HashSet<String> isLockSet = safeLockManager.getHashSetFromPrefs("isLockKey");
        if (isLockSet != null) {
            // HashSet iteration order is undefined, so the joined ids come out in no fixed order.
            // For {"5","9"} the buffer becomes "5,9," and "5,9" is passed on.
            StringBuffer mediaIdsStr = new StringBuffer();
            for (String id : isLockSet) {
                mediaIdsStr.append(id).append(",");
            }

            // drop the trailing comma
            if (mediaIdsStr.length() > 0) {
                safeLockManager.addIsLock(mediaIdsStr.substring(0, mediaIdsStr.length() - 1));
            } else {
                // An empty saved set still calls addIsLock, with an empty string.
                safeLockManager.addIsLock(mediaIdsStr.toString());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate has already done all the work, so starting the service again does nothing
        // further.
        return Service.START_NOT_STICKY;
    }

}
