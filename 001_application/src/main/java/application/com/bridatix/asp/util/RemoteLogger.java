package application.com.bridatix.asp.util;

import android.content.Context;

import application.com.sec.pcw.analytics.AnalyticsLogger;

import platform.com.bridatix.asp.util.RemoteLoggerSLPF;

/**
 * The app's usage log: events are written to the statistics log, which the uploader zips and sends
 * (RemoteLoggerSLPF does that part).
 */
public class RemoteLogger extends RemoteLoggerSLPF {

	public RemoteLogger(Context context, String serverURL, String logPath, String logFileName) {
		super(context, serverURL, logPath, logFileName);
	}

	/**
	 * Records an event by its code, with an optional text and a value (-1 when there is none).
	 */
	public static void addGsimLog(String code, String extra, long value) {
		// A null extra is written as an empty string and the value as decimal text, e.g. -1 as
		// "-1".
		AnalyticsLogger.write(code, extra == null ? "" : extra, Long.toString(value));
	}
}
