/*
 * Writes messages to the Android log under the fixed tag "CM_OneDrive", filtered by a numeric
 * threshold. A message passes when the threshold is at most the message's priority. The default
 * ASSERT threshold therefore lets only assert-level messages through until loadLogLevels lowers
 * it, either from preferences or from marker files on external storage. Callers usually test a
 * level method such as error() before building a message, then call the matching writer.
 */
package com.bridatix.cloud.onedrive.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

public class Logger implements LoggerIF {

	public final String tag;
	/**
	 * Reloads the level from the preferences whenever any key changes.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			loadLogLevels(sharedPreferences);
		}
	};
	/**
	 * Compared with the android.util.Log priorities (VERBOSE 2 up to ASSERT 7); -1 lets every
	 * priority through.
	 */
	public int level;

	private static final int DEFAULT_LEVEL = Log.ASSERT;
	private static final String LEVEL_KEY_SUFFIX = "_LogLevel.LOGLEVEL";
	private static final String LOG_TAG_PREFIX = "CM_";

	private static final String SL_DEBUG_PATH = "/mnt/sdcard/SL_DEBUG";
	private static final String CM_LOCAL_PATH = "/mnt/sdcard/CM_LOCAL";

	public Logger(final String tag1) {
		this.level = DEFAULT_LEVEL;
		this.tag = LOG_TAG_PREFIX + "OneDrive";
	}
	
	public void overrideLevel(Context ctx) {
		loadLogLevels();
	}

	public void loadLogLevels(final SharedPreferences prefs) {
		// The key drops the tag prefix: tag "CM_OneDrive" reads "OneDrive_LogLevel.LOGLEVEL", and
		// the level defaults to ASSERT when the key is unset.
		final String levelKey = tag.substring(LOG_TAG_PREFIX.length()) + LEVEL_KEY_SUFFIX;
		this.level = prefs.getInt(levelKey, DEFAULT_LEVEL);
	}

	public void loadLogLevels() {
		try {
			File sldebug = new File(SL_DEBUG_PATH);
			boolean isDebugMode = sldebug.exists();
			
			File cmlocal = new File(CM_LOCAL_PATH);
			boolean isLocalPlugin = cmlocal.exists();
			Log.i(tag, "Logger::loadLogLevels(), Debug Mode ON? = " + isDebugMode);
			Log.i(tag, "Logger::loadLogLevels(), Using Local Plugin? = " + isLocalPlugin);
			// Either marker file existing switches to full logging; when neither exists the
			// current level is left unchanged.
			if (isDebugMode || isLocalPlugin) {
				// log everything
				this.level = -1; 
			}
		} catch (Exception e) {
			Log.w(tag, "Logger::loadLogLevels(), Exception occurred = " + e.getMessage() );
		}
	}

	public boolean azzert() {
		return log(Log.ASSERT);
	}

	public boolean error() {
		return log(Log.ERROR);
	}

	public boolean warn() {
		return log(Log.WARN);
	}

	public boolean info() {
		return log(Log.INFO);
	}

	public boolean debug() {
		return log(Log.DEBUG);
	}

	public boolean verbose() {
		return log(Log.VERBOSE);
	}

	public boolean log(final int minLevel) {
		// Example: with level 3 (DEBUG), info() checks 3 <= 4 and passes, while verbose() checks 3
		// <= 2 and fails.
		return this.level <= minLevel;
	}

	public void azzert(final String msg) {
		log(Log.ASSERT, msg);
	}

	public void error(final String msg) {
		log(Log.ERROR, msg);
	}

	public void warn(final String msg) {
		log(Log.WARN, msg);
	}

	public void info(final String msg) {
		log(Log.INFO, msg);
	}

	public void debug(final String msg) {
		log(Log.DEBUG, msg);
	}

	public void verbose(final String msg) {
		log(Log.VERBOSE, msg);
	}

	/**
	 * Priorities outside the six Log constants match no case and write nothing even when the
	 * threshold passes.
	 */
	public void log(final int level, final String msg) {
		if (log(level)) {
			switch (level) {
			case Log.ASSERT:
				Log.wtf(tag, msg);
				break;
			case Log.ERROR:
				Log.e(tag, msg);
				break;
			case Log.WARN:
				Log.w(tag, msg);
				break;
			case Log.INFO:
				Log.i(tag, msg);
				break;
			case Log.DEBUG:
				Log.d(tag, msg);
				break;
			case Log.VERBOSE:
				Log.v(tag, msg);
				break;
			}
		}
	}

	@Override
	public void azzert(String msg, Throwable t) {
		log(Log.ASSERT, msg, t);
	}

	@Override
	public void error(String msg, Throwable t) {
		log(Log.ERROR, msg, t);
	}

	@Override
	public void warn(String msg, Throwable t) {
		log( Log.WARN, msg, t);
	}

	@Override
	public void info(String msg, Throwable t) {
		log(Log.INFO, msg, t);
	}

	@Override
	public void debug(String msg, Throwable t) {
		log(Log.DEBUG, msg, t);
	}

	@Override
	public void verbose(String msg, Throwable t) {
		log(Log.VERBOSE, msg, t);
	}

	@Override
	public void log(int level, String msg, Throwable t) {
		// Unlike the two-argument form, this does no threshold check; the filtering is done by the
		// varargs path and by callers that test error() or a similar method first.
		switch (level) {
		case Log.ASSERT:
			Log.wtf(tag, msg, t);
			break;
		case Log.ERROR:
			Log.e(tag, msg, t);
			break;
		case Log.WARN:
			Log.w(tag, msg, t);
			break;
		case Log.INFO:
			Log.i(tag, msg, t);
			break;
		case Log.DEBUG:
			Log.d(tag, msg, t);
			break;
		case Log.VERBOSE:
			Log.v(tag, msg, t);
			break;
		}
	}

	@Override
	public void log(int level, Object... objs) {
		log(level, null, objs);
	}

	@Override
	public void log(int level, Throwable t, Object... objs) {
		if (log(level)) {
			final StringBuilder sb = new StringBuilder();
			// Concatenates the objects with no separator, writing "[null]" for null elements.
			for (int i = 0; i < objs.length; i++) {
				Object o = objs[i];
				if (o != null) {
					sb.append(o);
				} else {
					sb.append("[null]");
				}
			}
			final String msg = sb.toString();
			if (t != null) {
				log(level, msg, t);
			} else {
				log(level, msg);
			}
		}
	}
}
