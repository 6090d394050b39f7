package platform.com.bridatix.asp.util;

import android.util.Log;

/**
 * Logging manager which delegates to Android {@link Log} class. Application can enable / disable SVA logging by changing loggable value.
 */
public class SVALog {
	/**
	 * Should turn this OFF for release.
	 */
	final static boolean loggable = true;

	/**
	 * Every level except error is gated by loggable; e() always logs. When gated, 0 is returned in
	 * place of the byte count Log reports.
	 */
	public static int v(String tag, String msg) {
		return (SVALog.loggable) ? Log.v(tag, msg) : 0;
	}

	public static int d(String tag, String msg) {
		return (SVALog.loggable) ? Log.d(tag, msg) : 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return (SVALog.loggable) ? Log.d(tag, msg, tr) : 0;
	}

	public static int i(String tag, String msg) {
		return (SVALog.loggable) ? Log.i(tag, msg) : 0;
	}

	public static int e(String tag, String msg) {
		return Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr) {
		return Log.e(tag, msg, tr);
	}

	public static int w(String tag, String msg) {
		return (SVALog.loggable) ? Log.w(tag, msg) : 0;
	}

	public static int w(String tag, Throwable tr) {
		return (SVALog.loggable) ? Log.w(tag, tr) : 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		return (SVALog.loggable) ? Log.w(tag, msg, tr) : 0;
	}

}
