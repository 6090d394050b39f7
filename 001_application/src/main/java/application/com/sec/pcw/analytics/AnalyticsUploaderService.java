/*
 * Runs as an IntentService that keeps a repeating alarm aimed at AnalyticsAlarmReceiver and, for
 * each intent it handles, uploads the analytics log directory through RemoteLogger. onCreate
 * prepares the upload address, the AlarmManager and the PendingIntent that onStartCommand later
 * arms or cancels, so onCreate has to run first. Every entry point fetches
 * AnalyticsUploaderSetting from the ServiceLocator again, so settings changed elsewhere take
 * effect on the next start or upload.
 */
package application.com.sec.pcw.analytics;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import application.com.bridatix.asp.util.RemoteLogger;

import platform.com.bridatix.asp.util.UtilityPluginSLPF;

import uicommon.com.bridatix.asp.util.Log;

/**
 *  Class for Analytics Alarm processing
 *
 */
public class AnalyticsUploaderService extends IntentService {

    public static long LAST_UPLOAD_TIME = -1;

    /**
     * default 6 hours(360 min) in minutes for Analytics Upload
     */
    public static final int DEFAULT_PERIOD = 6 * 60;

    /**
     * Debugging tag
     */
    private static final String TAG = "mfl_AnalyticsUploaderService";

    /**
     * Filled in by getServerUrl with the bss host, which gives an https address whose path is
     * /upload.
     */
    private final String SERVER_ADDRESS_FORMAT = "https://%s/upload";
    private String analyticsServerURL;

	private Context context = null;

	private PendingIntent alarmIntent;
	private AlarmManager alarmManager;
	
	AnalyticsUploaderSetting settings = null;

    /**
     * Default constructor to use when creating this service
     */
    public AnalyticsUploaderService() {
        super("AnalyticsUploaderService");
    }

    /**
     * Constructor that accepts a name
     * @param name
     */
    public AnalyticsUploaderService(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        uploadAnalyticsLogs();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		settings = AnalyticsUploaderSetting.getInstance();
		if (settings != null) {
			// Settings hold minutes. For example, the default 720 becomes 720 * 60 * 1000 =
			// 43,200,000 ms, which serves both as the delay to the first alarm and as the repeat
			// interval.
			int interval = settings.getAutoUploadPeriod() * 60 * 1000; // msec
			if (settings.isUploadSettingEnabled()) {
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, alarmIntent);
			} else {
				// Cancelling with the same PendingIntent removes the alarm armed above once auto
				// upload is switched off.
				alarmManager.cancel(alarmIntent);
			}
		}
		// The super call queues the intent for the worker thread, and that is where onHandleIntent
		// runs the upload.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		settings = AnalyticsUploaderSetting.getInstance();
		Log.i("INFO","settings from ServiceLocator is "+settings);

		// Set Analytics Server URL
		this.analyticsServerURL = getServerUrl();
		Log.i(TAG, "Server URL : " + analyticsServerURL);
		
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent(getApplicationContext(), AnalyticsAlarmReceiver.class);
		// Request code 0 and no flags give the same PendingIntent on every call, which lets the
		// cancel in onStartCommand match the armed alarm.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
	}

    /**
     * Upload Log file
     */
    public void uploadAnalyticsLogs() {
		settings = AnalyticsUploaderSetting.getInstance();
		if (settings != null) {
			RemoteLogger remoteLogger = new RemoteLogger(context, this.analyticsServerURL, AnalyticsUploaderSetting.getInstance().getLogPath(),
					AnalyticsUploaderSetting.LOG_NAME);
			// The logger is built either way, but logs are sent only when auto upload is on and
			// the current connection meets the wifi-only rule.
			if (settings.isUploadEnabled()) {
				remoteLogger.uploadLogs();
			}
		}
    }
    
	private String getServerUrl() {
		String accessRegion = UtilityPluginSLPF.getAccessRegion(context);
		String bssUrl = UtilityPluginSLPF.getAccessUrl("bss", accessRegion);

		return String.format(SERVER_ADDRESS_FORMAT, bssUrl);
	}
}
