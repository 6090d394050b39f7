/*
 * Implements LoggerIF on Android's Log class, writing every message under one tag and filtering by
 * a numeric threshold. A call passes when the threshold is at or below the call's Android
 * priority, so the default of ASSERT lets only assert-level calls through. The threshold can be
 * replaced from SharedPreferences under a key derived from the tag, or dropped so everything
 * passes when either of two marker files exists. Message overloads check the threshold themselves;
 * the throwable overloads are gated by their named wrappers, and the varargs overloads build one
 * string first.
 */
package com.bridatix.cloud.dropbox.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.util.Log;

import java.io.File;

/**
 * This is the standard Logger class that implements our use of the built in 
 * Android logging system. The "tag" variable is what appears when using logcat 
 * filters.
 */
public class Logger implements LoggerIF
{
    /**
     * Public and mutable, so any caller can change the threshold; it starts at ASSERT.
     */
    public int level = DEFAULT_LEVEL;
    private static final int DEFAULT_LEVEL = Log.ASSERT;

    /**
     * Marker files whose existence turns on full logging in loadLogLevels().
     */
    private static final String SL_DEBUG_PATH = "/mnt/sdcard/SL_DEBUG";
    private static final String CM_LOCAL_PATH = "/mnt/sdcard/CM_LOCAL";
    
    public final String tag;
    private static final String LOG_TAG_PREFIX = "CM_";
    private static final String LEVEL_KEY_SUFFIX = "_LogLevel.LOGLEVEL";
    
    /**
     * When registered with a SharedPreferences instance, reloads the threshold on any key change.
     */
    private final OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			loadLogLevels(sharedPreferences);
		}
    };

    public Logger(final String tag)
    {
    	// The tag keeps the CM_ prefix that loadLogLevels(SharedPreferences) strips to build its
    	// key.
    	this.tag = "CM_DropBox";
    }

    /**
     * Applies only the marker-file check; no preference lookup happens here.
     */
    public void overrideLevel(final Context context)
    {
    	loadLogLevels();
    }
    
    public void loadLogLevels(final SharedPreferences sharedPreferences) {
    	// Example: tag CM_DropBox drops its three-character prefix, giving the key
    	// DropBox_LogLevel.LOGLEVEL; a missing key resets the threshold to ASSERT.
    	final String levelKey = this.tag.substring(LOG_TAG_PREFIX.length()) + LEVEL_KEY_SUFFIX;
		this.level = sharedPreferences.getInt(levelKey, DEFAULT_LEVEL);
    }
    
    /**
     * Leaves the threshold unchanged when neither marker file exists.
     */
    public void loadLogLevels() {
    	try {
	    	final File f = new File(SL_DEBUG_PATH);    	
	    	final boolean debugMode = f.exists();
	    	
	    	final File f1 = new File(CM_LOCAL_PATH);
	    	final boolean usingLocalPlugin = f1.exists();
	    	
	    	android.util.Log.i(this.tag, "Logger::loadLogLevels(), Debug Mode ON? = " + debugMode);
	    	android.util.Log.i(this.tag, "Logger::loadLogLevels(), Using Local Plugin? = " + usingLocalPlugin);
	    	
	    	//Turn on logging if we are in debug mode or if we are using the local plugin
	    	if(debugMode || usingLocalPlugin)
	    	{
				// -1 is below every Android priority, so every level check returns true.
				this.level = -1;
			}	
    	}
    	catch(Exception e) {
    		// A failure while checking the files, such as a SecurityException, is only logged as a
    		// warning and the threshold is kept.
    		android.util.Log.w(this.tag, "Logger::loadLogLevels(), Exception occurred = " + e.getMessage());
    	}
    }

    /*======================= level checks ======================= */
    @Override
    public boolean azzert()
    {
        return this.log(android.util.Log.ASSERT);
    }

    @Override
    public boolean error()
    {
        return this.log(android.util.Log.ERROR);
    }

    @Override
    public boolean warn()
    {
        return this.log(android.util.Log.WARN);
    }

    @Override
    public boolean info()
    {
        return this.log(android.util.Log.INFO);
    }

    @Override
    public boolean debug()
    {
        return this.log(android.util.Log.DEBUG);
    }

    @Override
    public boolean verbose()
    {
        return this.log(android.util.Log.VERBOSE);
    }

    @Override
    public boolean log(final int pointLevel)
    {
        // Example: with level 6 (ERROR), error() and azzert() return true, warn() returns false.
        return this.level <= pointLevel;
    }

    /*======================= methods with a message ====== */
    @Override
    public void azzert(final String message)
    {
        this.log(android.util.Log.ASSERT, message);
    }

    @Override
    public void error(final String message)
    {
        this.log(android.util.Log.ERROR, message);

    }

    @Override
    public void warn(final String message)
    {
        this.log(android.util.Log.WARN, message);

    }

    @Override
    public void info(final String message)
    {
        this.log(android.util.Log.INFO, message);

    }

    @Override
    public void debug(final String message)
    {
        this.log(android.util.Log.DEBUG, message);

    }

    @Override
    public void verbose(final String message)
    {
        this.log(android.util.Log.VERBOSE, message);

    }

    @Override
    public void log(final int pointLevel, final String message)
    {
        // Values other than the six Android priorities are dropped by the default branch even if
        // they pass the check.
        if (this.log(pointLevel)) {
            switch (pointLevel) {
            case android.util.Log.VERBOSE:
                android.util.Log.v(this.tag, message);
                break;
            case android.util.Log.DEBUG:
                android.util.Log.d(this.tag, message);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(this.tag, message);
                break;
            case android.util.Log.WARN:
                android.util.Log.w(this.tag, message);
                break;
            case android.util.Log.ERROR:
                android.util.Log.e(this.tag, message);
                break;
            case android.util.Log.ASSERT:
                android.util.Log.wtf(this.tag, message);
                break;
            default:
                break;
            }
        }
    }

    /*======================= methods with throwables ====== */
    @Override
    public void azzert(final String message, final Throwable throwable)
    {
        // The threshold is checked here because the three-argument log below writes without
        // checking it.
        if (this.azzert()) this.log(android.util.Log.ASSERT, message, throwable);
    }

    @Override
    public void error(final String message, final Throwable throwable)
    {
        if (this.error()) this.log(android.util.Log.ERROR, message, throwable);

    }

    @Override
    public void warn(final String message, final Throwable throwable)
    {
        if (this.warn()) this.log(android.util.Log.WARN, message, throwable);

    }

    @Override
    public void info(final String message, final Throwable throwable)
    {
        if (this.info()) this.log(android.util.Log.INFO, message, throwable);

    }

    @Override
    public void debug(final String message, final Throwable throwable)
    {
        if (this.debug()) this.log(android.util.Log.DEBUG, message, throwable);

    }

    @Override
    public void verbose(final String message, final Throwable throwable)
    {
        if (this.verbose()) this.log(android.util.Log.VERBOSE, message, throwable);

    }

    @Override
    public void log(final int pointLevel, final String message, final Throwable throwable)
    {
        // Writes without a threshold check; callers reaching it directly bypass filtering.
        switch (pointLevel) {
            case android.util.Log.VERBOSE:
                android.util.Log.v(this.tag, message, throwable);
                break;
            case android.util.Log.DEBUG:
                android.util.Log.d(this.tag, message, throwable);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(this.tag, message, throwable);
                break;
            case android.util.Log.WARN:
                android.util.Log.w(this.tag, message, throwable);
                break;
            case android.util.Log.ERROR:
                android.util.Log.e(this.tag, message, throwable);
                break;
            case android.util.Log.ASSERT:
                android.util.Log.wtf(this.tag, message, throwable);
                break;
            default:
                break;
        }
    }

    /*================= methods which take object varargs ======================*/
    @Override
    public void log(final int pointLevel, final Object... objects) {
        // Forwards with a null throwable, which selects the plain-message path below.
        this.log(pointLevel, null, objects);
    }
    
    @Override
    public void log(final int pointLevel, final Throwable throwable, final Object... objects)
    {
        if(this.log(pointLevel))
        {
            final StringBuilder sb = new StringBuilder();
            // Objects are concatenated with no separator and nulls shown as [null]: objects "a",
            // null and 3 give "a[null]3", and no objects give an empty message.
            for (int i = 0; i < objects.length; i++) {
                final Object object = objects[i];
                if (object != null) {
                    sb.append(object);
                } else {
                    sb.append("[null]");
                }
            }
            final String msg = sb.toString();
            if (throwable != null) {
                this.log(pointLevel, msg, throwable);
            } else {
                this.log(pointLevel, msg);
            }
        }
    }
}
