/*
 * Wraps android.util.Log so that output appears only when the DEBUG_PATH folder exists on external
 * storage, checked once when the class loads. The short methods map to a level and call log, while
 * info, debug and the other formatting methods first expand {} placeholders through getString.
 */
package platform.com.samsung.android.slinkcloud.safelock;

import android.os.Environment;

import java.io.File;

public class Log {
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;

	public static final String DEBUG_PATH = Environment.getExternalStorageDirectory().getPath() + "/CT_LOCK";
	private static boolean LOGGABLE = true;
	private static int LOGLEVEL = VERBOSE;

	/**
	 * Any exception while checking the folder is logged as a warning and treated as not loggable.
	 */
	public static boolean isLoggable() {
		boolean isLoggable = false;
		try {
			File debugPath = new File(DEBUG_PATH);
			if (debugPath.exists()) {
				isLoggable = true;
			}
		} catch (Exception e) {
			android.util.Log.w("CT", "isLoggable:: Exception occurred : " + e.getMessage());
		}

		return isLoggable;
	}

	static {
		// Runs after DEBUG_PATH is set, since static initializers run in textual order, so the
		// check sees the path. Creating the folder later has no effect until the class is loaded
		// again.
		LOGGABLE = isLoggable();
	}

	public static boolean getLoggable() {
		return LOGGABLE;
	}

	public static void log(String tag, String msg, int type) {

		if (LOGGABLE == true) {
			// ASSERT and any unknown type fall to the default branch and log at info.
			switch (type) {
			case VERBOSE:
				android.util.Log.v(tag, msg);
				break;
			case DEBUG:
				android.util.Log.d(tag, msg);
				break;
			case INFO:
				android.util.Log.i(tag, msg);
				break;
			case WARN:
				android.util.Log.w(tag, msg);
				break;
			case ERROR:
				android.util.Log.e(tag, msg);
				break;
			default:
				android.util.Log.i(tag, msg);
				break;
			}
		}
	}

	public static void v(String tag, String msg) {
		log(tag, msg, VERBOSE);
	}
	
	public static void d(String tag, String msg) {
		log(tag, msg, DEBUG);
	}

	public static void i(String tag, String msg) {
		log(tag, msg, INFO);
	}

	public static void w(String tag, String msg) {
		log(tag, msg, WARN);
	}
	
	public static void w(String tag, Throwable tr) {
		if (LOGGABLE == true) {
			android.util.Log.w(tag, tr);
		}
	}

	public static void e(String tag, String msg) {
		log(tag, msg, ERROR);
	}

	public static void info(String TAG, String msg, Object... args) {
		msg = getString(msg, args);
		log(TAG, msg, INFO);
	}

	public static void debug(String TAG, String msg, Object... args) {
		msg = getString(msg, args);
		log(TAG, msg, DEBUG);
	}

	public static void warn(String TAG, String msg, Object... args) {
		msg = getString(msg, args);
		log(TAG, msg, WARN);
	}

	public static void error(String TAG, String msg, Object... args) {
		msg = getString(msg, args);
		log(TAG, msg, ERROR);
	}

	public static void trace(String TAG, String msg, Object... args) {
		msg = getString(msg, args);
		log(TAG, msg, VERBOSE);
	}

	/**
	 * Rewrites each {} in order to %d, %s or %f according to the type of the matching argument,
	 * then formats. For example, "id={} name={}" with 5 and "a" becomes "id=5 name=a". Arguments
	 * of other types, or null, leave their {} in place, and on any exception the partly rewritten
	 * pattern is returned.
	 */
	private static String getString(String msg, Object... args) {
		String result = msg;
		try {
			for (Object object : args) {
				if (object instanceof Integer || object instanceof Long) {
					result = result.replaceFirst("\\{\\}", "%d");
				} else if (object instanceof String) {
					result = result.replaceFirst("\\{\\}", "%s");
				} else if (object instanceof Float || object instanceof Double) {
					result = result.replaceFirst("\\{\\}", "%f");
				}
			}
			result = String.format(result, args);
		} catch (Exception e) {
			System.out.println("Log::getString::Exception : " + e.getMessage());
		}

		return result;
	}
}
