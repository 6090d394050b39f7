/*
 * Times a task and logs the elapsed milliseconds at debug level, through an SLF4J Logger if one
 * was given, else under a tag. start must precede debug, which may be called repeatedly, each time
 * measuring from the same start.
 */
package platform.com.bridatix.asp.util;

import org.slf4j.Logger;

import uicommon.com.bridatix.asp.util.Log;

public class DebuggingTaskTimerSLPF {

	private final Logger mLogger;
	private final String mTag;
	private String mDescription;
	private long mStartTime;
	
	public DebuggingTaskTimerSLPF(Logger logger) {
		mLogger = logger;
		mTag = null;
	}

	public DebuggingTaskTimerSLPF(String tag) {
		mLogger = null;
		mTag = tag;
	}
	
	public DebuggingTaskTimerSLPF start (String description) {
		if (mLogger != null) {
			// debug passes the elapsed time, which SLF4J puts in place of the {} placeholder.
			mDescription = description+" {} ms";
		} else {
			mDescription = description;
		}
		mStartTime = System.currentTimeMillis();
		return this;
	}

	public DebuggingTaskTimerSLPF debug () {
		long took = System.currentTimeMillis() - mStartTime;
		if (mLogger != null) {
			mLogger.debug(mDescription, took);
		} else {
			Log.d(mTag, mDescription+" "+took+" ms");
		}
		return this;
	}
}
