/*
 * Writes messages to the Android log under one fixed tag, with a numeric threshold held in level.
 * The check log(int) passes priority l when level <= l, so the default Log.ASSERT passes only
 * assert-level messages, while -1 passes every priority. loadLogLevels() lowers the threshold to
 * -1 when either marker file exists, and loadLogLevels(prefs) and the change listener read it from
 * SharedPreferences instead. The named methods all forward to the numeric log overloads, which map
 * a priority to the matching Log call.
 */
package com.bridatix.cloud.alibaba.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

public class Logger implements LoggerIF
{
	private final static String LOG_TAG_PREFIX = "CM_";
	public final String tag;
	private static final String LEVEL_KEY_SUFFIX = "_LogLevel.LOGLEVEL";
	private static final int DEFAULT_LEVEL = Log.ASSERT;

	private static final String SL_DEBUG_PATH = "/mnt/sdcard/SL_DEBUG";
	private static final String CM_LOCAL_PATH = "/mnt/sdcard/CM_LOCAL";
	/**
	 * Public and mutable; the load methods and any caller overwrite it directly.
	 */
	public int level = DEFAULT_LEVEL;

	public Logger(String tag)
	{
		this.tag = LOG_TAG_PREFIX + "Alibaba";
	}

	public void overrideLevel(Context context)
	{
		loadLogLevels();
	}

    /**
     * Re-reads the level from the changed preferences on every change, whichever key changed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            loadLogLevels(prefs);
        }
    };

    public void loadLogLevels(SharedPreferences prefs) {
        // For the tag "CM_Alibaba" the key is "Alibaba_LogLevel.LOGLEVEL"; a missing key restores
        // DEFAULT_LEVEL.
        String key = tag.substring(LOG_TAG_PREFIX.length()) + LEVEL_KEY_SUFFIX;
        level = prefs.getInt(key, DEFAULT_LEVEL);
    }

    public void loadLogLevels() {
        try {
            // Either marker file switches on full logging; with neither, level keeps its current
            // value rather than being reset. An exception here is logged as a warning and also
            // leaves level unchanged.
            boolean debugMode = (new File(SL_DEBUG_PATH)).exists();
            boolean usingLocalPlugin = (new File(CM_LOCAL_PATH)).exists();

            Log.i(tag, "Logger::loadLogLevels(), Debug Mode ON? = " + debugMode);
            Log.i(tag, "Logger::loadLogLevels(), Using Local Plugin? = " + usingLocalPlugin);

            if (debugMode || usingLocalPlugin) {
                // log every level
                level = -1;
            }
        } catch(Exception e) {
            Log.w(tag, "Logger::loadLogLevels(), Exception occurred = " + e.getMessage());
        }
    }

	@Override
	public boolean azzert()
	{
		return log(Log.ASSERT);
	}

	public boolean error()
	{
		return log(Log.ERROR);
	}

	public boolean warn()
	{
		return log(Log.WARN);
	}

	public boolean info()
	{
		return log(Log.INFO);
	}

	public boolean debug()
	{
		return log(Log.DEBUG);
	}

	public boolean verbose()
	{
		return log(Log.VERBOSE);
	}

	@Override
	public boolean log(int l)
	{
		// Android priorities rise from VERBOSE to ASSERT, so a lower threshold admits more: with
		// level at Log.INFO, info, warn, error and assert pass while debug and verbose do not.
		return level <= l;
	}

	@Override
	public void azzert(String msg)
	{
		log(Log.ASSERT, msg);
	}

	public void error(String msg)
	{
		log(Log.ERROR, msg);
	}

	public void warn(String msg)
	{
		log(Log.WARN, msg);
	}

	public void info(String msg)
	{
		log(Log.INFO, msg);
	}

	public void debug(String msg)
	{
		log(Log.DEBUG, msg);
	}

	public void verbose(String msg)
	{
		log(Log.VERBOSE, msg);
	}

	@Override
	public void log(int l, String msg)
	{
		if (log(l))
		{
			// A priority that passes the check but is none of the six Android constants matches no
			// case, so nothing is written.
			switch (l)
			{
				case Log.VERBOSE:
					Log.v(tag, msg);
					break;
				case Log.DEBUG:
					Log.d(tag, msg);
					break;
				case Log.INFO:
					Log.i(tag, msg);
					break;
				case Log.WARN:
					Log.w(tag, msg);
					break;
				case Log.ERROR:
					Log.e(tag, msg);
					break;
				case Log.ASSERT:
					Log.wtf(tag, msg);
					break;
			}
		}
	}

	@Override
	public void azzert(String msg, Throwable t)
	{
		log(Log.ASSERT, msg, t);
	}

	public void error(String msg, Throwable t)
	{
		log(Log.ERROR, msg, t);
	}

	public void warn(String msg, Throwable t)
	{
		log(Log.WARN, msg, t);
	}

	public void info(String msg, Throwable t)
	{
		log(Log.INFO, msg, t);
	}

	public void debug(String msg, Throwable t)
	{
		log(Log.DEBUG, msg, t);
	}

	public void verbose(String msg, Throwable t)
	{
		log(Log.VERBOSE, msg, t);
	}

	@Override
	public void log(int l, String msg, Throwable t)
	{
		// Maps the priority to the Log call that takes a throwable; a priority outside the six
		// constants writes nothing.
		switch (l)
		{
			case Log.VERBOSE:
				Log.v(tag, msg, t);
				break;
			case Log.DEBUG:
				Log.d(tag, msg, t);
				break;
			case Log.INFO:
				Log.i(tag, msg, t);
				break;
			case Log.WARN:
				Log.w(tag, msg, t);
				break;
			case Log.ERROR:
				Log.e(tag, msg, t);
				break;
			case Log.ASSERT:
				Log.wtf(tag, msg, t);
				break;
		}
	}

	@Override
	public void log(int l, Object... objs)
	{
		// A null throwable sends the built message out without a stack trace.
		log(l, null, objs);
	}

	@Override
	public void log(int l, Throwable t, Object... objs)
	{
		// The check comes first, so the string is built only when it will be written; for objs
		// "a", null, 3 the message is "a[null]3", and a null t routes it to the two-argument log.
		if (log(l))
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < objs.length; i++)
			{
				Object obj = objs[i];
				if (obj != null)
				{
					sb.append(obj);
				}
				else
				{
					sb.append("[null]");
				}
			}
			String msg = sb.toString();
			if (t != null)
			{
				log(l, msg, t);
			}
			else
			{
				log(l, msg);
			}
		}
	}
}
