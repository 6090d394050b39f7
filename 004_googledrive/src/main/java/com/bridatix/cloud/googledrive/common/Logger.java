/*
 * Writes messages to android.util.Log under one tag when the numeric threshold in level is at or
 * below the requested Android level constant. The threshold starts at ASSERT, so by default only
 * assert messages pass the check. loadLogLevels(SharedPreferences) reads it from a preference key,
 * and loadLogLevels() drops it to -1 when either marker file exists, enabling every level. Callers
 * test a probe such as info() before building a message.
 */
package com.bridatix.cloud.googledrive.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/** A simple log delegate.  The log level is loaded from shared preferences or enabled by debug marker files,
 * and messages are passed to the standard Android log utility for the requested level.
 */
public class Logger implements LoggerIF {
	/**
	 * Marker file whose presence enables all levels in loadLogLevels().
	 */
	private final static String CM_LOCAL_PATH = "/mnt/sdcard/CM_LOCAL";
	private final static String LOG_TAG_PREFIX = "CM_";
	private static final String LEVEL_KEY_SUFFIX = "_LogLevel.LOGLEVEL";
	private final static String SL_DEBUG_PATH = "/mnt/sdcard/SL_DEBUG";
	/**
	 * Log.ASSERT is the highest Android level, so this default lets only assert messages through.
	 */
	private final static int DEFAULT_LEVEL = Log.ASSERT;

	public final String tag;
	public int level = DEFAULT_LEVEL;

	/**
	 * The tag is built from a fixed name, so every instance logs as "CM_GoogleDrive" whatever
	 * tagName is.
	 */
	public Logger(String tagName) {
		this.tag = LOG_TAG_PREFIX + "GoogleDrive";
	}

	/**
	 * Only runs the marker-file check of loadLogLevels().
	 */
	public void overrideLevel(final Context context) {
		loadLogLevels();
	}

	public void loadLogLevels(SharedPreferences pref) {
		// The "CM_" prefix is stripped from the tag, giving the key
		// "GoogleDrive_LogLevel.LOGLEVEL".
		final String levelKey = this.tag.substring(LOG_TAG_PREFIX.length()) + LEVEL_KEY_SUFFIX;
		// A missing key yields DEFAULT_LEVEL; this also overwrites a -1 set by the marker files.
		this.level = pref.getInt(levelKey, DEFAULT_LEVEL);
	}

	// Load the log levels for ASP plugin.
	public void loadLogLevels() {
		try {
			File slFile = new File(SL_DEBUG_PATH);
			boolean isDebugModeEnabled = slFile.exists();
			
			// To enable CM_Local, create the file by typing: $> touch /mnt/sdcard/CM_LOCAL
			File file = new File(CM_LOCAL_PATH);
			boolean isUsingLocalPlugin = file.exists();
			
			Log.i(this.tag, "Logger::loadLogLevels(), Debug Mode ON? = " + isDebugModeEnabled);
			Log.i(this.tag, "Logger::loadLogLevels(), Using Local Plugin? = " + isUsingLocalPlugin);

			// Enable all log levels
			if (isDebugModeEnabled || isUsingLocalPlugin) {
				// -1 is below VERBOSE, the lowest Android level, so every check in log(int)
				// passes; nothing here raises the level again.
				this.level = -1;
			}
		} catch (Exception e) {
			// Any failure, for example from a File check, leaves the level unchanged.
			Log.w(this.tag, "Logger::loadLogLevels(), Exception occurred = " + e.getMessage());
		}
	}
	
	public boolean azzert() { return log(Log.ASSERT); }
	public boolean error() { return log(Log.ERROR); }
	public boolean warn() { return log(Log.WARN); }
	public boolean info() { return log(Log.INFO); }
	public boolean debug() { return log(Log.DEBUG); }
	public boolean verbose() { return log(Log.VERBOSE); }
	
	/**
	 * For example with level INFO, info() and error() are true while debug() and verbose() are
	 * false.
	 */
	public boolean log(int levelVal) {
		return (this.level <= levelVal);
	}
	
	public void azzert(String msg) { log(Log.ASSERT, msg); }
	public void error(String msg) { log(Log.ERROR, msg); }
	public void warn(String msg) { log(Log.WARN, msg); }
	public void info(String msg) { log(Log.INFO, msg); }
	public void debug(String msg) { log(Log.DEBUG, msg); }
	public void verbose(String msg) { log(Log.VERBOSE, msg); }

	/**
	 * Levels outside the Android constants pass the check when level is low enough but reach
	 * default and write nothing.
	 */
	public void log(int levelVal, String msg) {
		if (log(levelVal)) {
			switch (levelVal) {
			case Log.VERBOSE: Log.v(tag, msg); break;
			case Log.DEBUG: Log.d(tag, msg); break;
			case Log.INFO: Log.i(tag, msg); break;
			case Log.WARN: Log.w(tag, msg); break;
			case Log.ERROR: Log.e(tag, msg); break;
			
			case Log.ASSERT:
				// Log.wtf() will print scary stack trace to logcat.  Use only when something *REALLY* bad has occurred.
				Log.wtf(tag, msg); break; 
			default:
				break;
			}
		}
	}
	
	public void azzert(String msg, Throwable exc) { log(Log.ASSERT, msg, exc); }
	public void error(String msg, Throwable exc) { log(Log.ERROR, msg, exc); }
	public void warn(String msg, Throwable exc) { log(Log.WARN, msg, exc); }
	public void info(String msg, Throwable exc) { log(Log.INFO, msg, exc); }
	public void debug(String msg, Throwable exc) { log(Log.DEBUG, msg, exc); }
	public void verbose(String msg, Throwable exc) { log(Log.VERBOSE, msg, exc); }

	/**
	 * Unlike log(int, String), this writes without checking the threshold, so callers gate it with
	 * a probe as CloudStream does.
	 */
	public void log(int levelVal, String msg, Throwable exc) {
		switch (levelVal) {
		case Log.VERBOSE: Log.v(tag, msg, exc); break;
		case Log.DEBUG: Log.d(tag, msg, exc); break;
		case Log.INFO: Log.i(tag, msg, exc); break;
		case Log.WARN: Log.w(tag, msg, exc); break;
		case Log.ERROR: Log.e(tag, msg, exc); break;
		
		case Log.ASSERT:
			// Log.wtf() will print scary stack trace to logcat.  Use only when something *REALLY* bad has occurred.
			Log.wtf(tag, msg, exc); break; 
		default:
			break;
		}
	}
	
	public void log(int levelVal, Object... messages) {
		log(levelVal, null, messages);
	}

	/**
	 * Pieces are joined with no separator and null pieces become "[null]", e.g. ("n=", null) gives
	 * "n=[null]"; the string is built only after the threshold check.
	 */
	public void log(int levelVal, Throwable exc, Object... messages) {
		if (log(levelVal)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < messages.length; i++) {
				Object o = messages[i];
				if (o != null) { sb.append(o); } else { sb.append("[null]"); }
			}
			String fullMsg = sb.toString();
			if (exc != null) {
				log(levelVal, fullMsg, exc);
			} else {
				log(levelVal, fullMsg);
			}
		}
	}

	/**
	 * Reloads the level from the changed preferences on every change, whatever key changed.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
				String key) {
			loadLogLevels(sharedPrefs);
		}
	};

}
