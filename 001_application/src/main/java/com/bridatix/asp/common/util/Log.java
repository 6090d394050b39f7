package com.bridatix.asp.common.util;

/**
 * The project's log calls, passed on to android.util.Log.
 */
public class Log {

	/**
	 * Each call goes straight to android.util.Log with the same tag and message. Nothing here
	 * checks isLoggable, so callers that want the level applied must test it themselves.
	 */
	public static void v(final String tag, final String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void v(final String tag, final String msg, final Throwable tr) {
		android.util.Log.v(tag, msg, tr);
	}

	public static void d(final String tag, final String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void d(final String tag, final String msg, final Throwable tr) {
		android.util.Log.d(tag, msg, tr);
	}

	public static void i(final String tag, final String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(final String tag, final String msg) {
		android.util.Log.e(tag, msg);
	}

	/** Whether debug output is on, by the general level that AspLogLevels loads. */
	public static boolean isLoggable() {
		return AspLogLevels.LOGLEVEL_GENERAL.canLog(android.util.Log.DEBUG);
	}
}
