package player.bridatix.asp.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Maintains information about if the app is currently in the foreground
 *
 */
public class ForegroundManager {
    private static final String TAG = "mfl_ForegroundManager";

    public static final String BROADCAST_TRANSITION_TO_FOREGROUND = ForegroundManager.class.getName() + ".TRANSITION_TO_FOREGROUND";

    /**
     * A weak reference, so tracking the current activity never keeps a finished activity alive.
     */
    private WeakReference<Activity> currentActivityRef;

    private final PowerManager powerManager;
    private final LocalBroadcastManager localBroadcastManager;

    /**
     * Starts at 0, so the grace window below is counted from boot until some activity stops for
     * the first time.
     */
    private long lastActivityStoppedTime;

    // Wait five seconds before we assume we've transitioned to the background; it's easy to jump back and forth between
    // our own activities
    private static final int MINIMUM_BACKGROUD_TIME_IN_MILLIS = 5 * 1000;

    public ForegroundManager(Application application, LocalBroadcastManager localBroadcastManager, PowerManager powerManager) {
        this.localBroadcastManager = localBroadcastManager;
        this.powerManager = powerManager;

        application.registerActivityLifecycleCallbacks(new LifecycleCallbackListener());
    }

    public boolean isInForeground() {
        // Because && binds tighter than ||, this reads as (activity resumed and screen on) or (an
        // activity stopped less than 5000 ms ago). For example, stopped at t=10000 and checked at
        // t=13000 gives 3000 < 5000, so the app still counts as foreground.
        return currentActivityRef != null && powerManager.isScreenOn() || SystemClock.elapsedRealtime() - lastActivityStoppedTime <
                MINIMUM_BACKGROUD_TIME_IN_MILLIS;
    }

    /**
     * Tracks the current activity through the activity lifecycle callbacks.
     */
    private class LifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Checked before the reference is set; otherwise the app would always read as already
            // in the foreground and the broadcast would never be sent.
            boolean wasBackground = !isInForeground();

            // As soon as an activity is resumed, we know the app is in the foreground
            currentActivityRef = new WeakReference<Activity>(activity);

            if (wasBackground && isInForeground()) {
                Log.i(TAG, "Transitioned to foreground");
                localBroadcastManager.sendBroadcast(new Intent(BROADCAST_TRANSITION_TO_FOREGROUND));
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Activity currentActivity = null;

            if (currentActivityRef != null) {
                currentActivity = currentActivityRef.get();
            }

            // As soon as an activity is stopped, it's possible we are now in the background; the stop time is recorded so
            // that switching between our own activities within the minimum background time doesn't count as leaving the foreground
            if (currentActivity != null && activity.equals(currentActivity)) {
                currentActivityRef = null;
            }

            lastActivityStoppedTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
