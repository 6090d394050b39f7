/*
 * Tracks a device heat level delivered by a system broadcast and turns it, together with CPU load
 * and free memory, into throttling hints. A single HeatManager, created lazily by getInstance,
 * registers a static receiver and seeds the stored level from the sticky broadcast. After that,
 * each broadcast overwrites the level. isDeviceOverheated and getWaitTimeForCPU both relax their
 * rules when LocalDeviceMetadataSyncManager.m_nImageSize is between 1 and 999. getWaitTimeForCPU
 * keeps the previous /proc/stat sample in static fields, so each call measures load since the call
 * before it.
 */
package platform.com.samsung.android.slinkcloud;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.sync.LocalDeviceMetadataSyncManager;

import uicommon.com.bridatix.asp.util.Log;

public class HeatManager {
    private final static Logger logger = LoggerFactory.getLogger(HeatManager.class);

    private static HeatManager sInstance = null;

    /**
     * The context passed on later calls is ignored; only the first caller's application context is
     * used to register the receiver.
     */
    public static synchronized HeatManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new HeatManager(context);
        }
        return sInstance;
    }

    private static final String ACTION_SIOP_LEVEL = "android.intent.action.CHECK_SIOP_LEVEL";
    private static final String EXTRA_SIOP_LEVEL = "siop_level_broadcast";

    private static final int SIOP_LEVEL_DEFAULT = 0;
    private static final int SIOP_LEVEL_OVERHEAT_THRESHOLD = 2;

    /**
     * Stays 0 until the sticky broadcast or a later broadcast supplies a level.
     */
    private int mSIOPLevel = SIOP_LEVEL_DEFAULT;

    private HeatManager(final Context context) {
        final Context appContext = context.getApplicationContext();

        // registerReceiver returns the last sticky broadcast for this action, or null if there is
        // none. That gives the current level without waiting for the next change.
        final Intent stickyIntent = appContext.registerReceiver(siopReceiver, new IntentFilter(
                ACTION_SIOP_LEVEL));

        logger.debug("::HeatManager: registered SIOP receiver - stickyIntent: {}", stickyIntent);

        if (stickyIntent != null) {
            if (stickyIntent.hasExtra(EXTRA_SIOP_LEVEL)) {
                mSIOPLevel = stickyIntent.getIntExtra(EXTRA_SIOP_LEVEL, SIOP_LEVEL_DEFAULT);
            }
        }
    }

    public int getSIOPLevel() {
        return mSIOPLevel;
    }

    public void setSIOPLevel(final int sIOPLevel) {
        mSIOPLevel = sIOPLevel;
    }

    public boolean isDeviceOverheated() {
        // Example: with m_nImageSize 500 and level 3 the result is false. With m_nImageSize 0 and
        // level 2 it is true, since only levels below 2 clear it.
        boolean isOverheated = true;
        // small image sizes tolerate a higher SIOP level before counting as overheated
        if (LocalDeviceMetadataSyncManager.m_nImageSize > 0 && LocalDeviceMetadataSyncManager.m_nImageSize < 1000) {
            if (mSIOPLevel < 4) {
                isOverheated = false;
            }
        } else if (mSIOPLevel < SIOP_LEVEL_OVERHEAT_THRESHOLD) {
            isOverheated = false;
        }

        return isOverheated;
    }

    public int getWaitTimeForCPU() {
        int nWaitTime = 0;

        long cpu_val = 0;
        long diffTotal = 0;
        long diffIdle = 0;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            // The first line of /proc/stat is the aggregate "cpu" line.
            String load = reader.readLine();

            // Two spaces follow "cpu", so toks[1] is empty and the counters start at toks[2]:
            // user, nice, system, idle, iowait, irq, softirq.
            String[] toks = load.split(" ");
            reader.close();
            reader = null;

            long idle_val = Long.parseLong(toks[5]);
            // Total sums those seven counters, and toks[5] is the idle time. A short or malformed
            // line throws before any state changes, and the catch then yields a wait of 0.
            long total_val = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // CPU load is measured against the previous sample; the first call only records it
            if (prev_total >= 0 && prev_idle >= 0) {
                diffTotal = total_val - prev_total;
                diffIdle = idle_val - prev_idle;
                prev_total = total_val;
                prev_idle = idle_val;
            } else {
                prev_total = total_val;
                prev_idle = idle_val;
                // A first call returns 15 because diffTotal stays 0, which gives 0 percent.
                nWaitTime = 15;
            }
            cpu_val = diffTotal > diffIdle ? (diffTotal - diffIdle) : 0;

            long cpu_percent = 0;
            if (diffTotal > 0) {
                // Example: diffTotal 1000 and diffIdle 200 give cpu_val 800 and 80 percent, so the
                // wait becomes 20. The diffTotal > 0 guard avoids division by zero when no ticks
                // have passed.
                cpu_percent = 100 * cpu_val / diffTotal;
            }
            Log.i("INFO", "cpu=" + (cpu_percent) + "%, " + "idle_val=" + diffIdle + ",total_val=" + diffTotal);
            if (cpu_percent > 70) {
                nWaitTime = 20;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                }
        }

        // This runs after measuring, so small image sizes return 0 while the sample is still
        // recorded for the next call.
        if (LocalDeviceMetadataSyncManager.m_nImageSize > 0 && LocalDeviceMetadataSyncManager.m_nImageSize < 1000) {
            nWaitTime = 0;
        }

        return nWaitTime;
    }

    public static int getRemainRAM() {
        // 1000 is returned when the service lookup or the memory query throws.
        int nRam = 1000;
        try {
            final IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
            Context context = app.getApplicationContext();
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // Integer division truncates, so 3221225472 bytes give 3072.
            long availableMegs = mi.availMem / 1048576L; // 1048576 bytes in one megabyte

            Log.i("INFO", "uvailable mem=" + availableMegs + "");
            nRam = (int) availableMegs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRam;
    }

    /**
     * Shared by every caller; -1 marks that no sample has been taken yet.
     */
    static long prev_total = -1, prev_idle = -1;

    /**
     * Static so the constructor can register it before the instance is assigned.
     */
    private static BroadcastReceiver siopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts that arrive before sInstance is set, including during construction, are
            // dropped. Otherwise getInstance simply returns the existing instance.
            if (sInstance != null) {
                final HeatManager observer = HeatManager.getInstance(context);
                if (intent.hasExtra(EXTRA_SIOP_LEVEL)) {
                    // Falling back to the current level leaves it unchanged if the extra cannot be
                    // read as an int.
                    final int siopLevel = intent.getIntExtra(EXTRA_SIOP_LEVEL,
                            observer.getSIOPLevel());
                    observer.setSIOPLevel(siopLevel);
                    logger.debug("::onReceive: set SIOP level {}", siopLevel);
                } else {
                    logger.debug("::onReceive: SIOP level not found");
                }
            }
        }
    };
}
