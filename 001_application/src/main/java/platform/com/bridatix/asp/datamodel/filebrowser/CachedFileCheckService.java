package platform.com.bridatix.asp.datamodel.filebrowser;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks the kept directory listings of the file browser: a scan drops them, so the next browse
 * reads each directory again. The scheduler scans every hour; a metadata sync triggers a scan
 * after a delay.
 */
public class CachedFileCheckService {
    /**
     * 60 * 60 = 3600 seconds, one hour.
     */
    private static final long SCAN_INTERVAL_SECONDS = 60 * 60;

    private static ScheduledExecutorService sScheduler;

    private static final Runnable SCAN = new Runnable() {
        @Override
        public void run() {
            CachedFileBrowser.clearListings();
        }
    };

    private CachedFileCheckService() {
    }

    public static synchronized void startScheduler() {
        if (sScheduler == null) {
            sScheduler = Executors.newSingleThreadScheduledExecutor();
            // Fixed delay: the first scan runs an hour after start, and each later one an hour
            // after the previous scan ends.
            sScheduler.scheduleWithFixedDelay(SCAN, SCAN_INTERVAL_SECONDS, SCAN_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public static synchronized void triggerScan(long delaySeconds) {
        // Starts the hourly scheduler if needed, then adds a one-off scan on top of the hourly
        // ones.
        startScheduler();
        sScheduler.schedule(SCAN, delaySeconds, TimeUnit.SECONDS);
    }
}
