package uicommon.com.bridatix.asp.util;

/**
 * The app's log calls: those of common.util.Log, with android.util.Log's level constants and the
 * warn and Throwable forms that the app and platform use.
 */
public class Log extends com.bridatix.asp.common.util.Log {

	/**
	 * These match android.util.Log's values, so levels compare with the platform's.
	 */
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;

	/**
	 * These forms go straight to android.util.Log.
	 */
	public static void i(final String tag, final String msg, final Throwable tr) {
		android.util.Log.i(tag, msg, tr);
	}

	public static void w(final String tag, final String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(final String tag, final String msg, final Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}

	public static void w(final String tag, final Throwable tr) {
		android.util.Log.w(tag, tr);
	}

	public static void e(final String tag, final String msg, final Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
