/*
 * Measures wall-clock time from start and logs it at debug level through the given slf4j logger.
 */
package application.com.bridatix.asp.util;

import org.slf4j.Logger;

/**
 * 특정 기능의 수행시간을 디버깅하기 위한 타이머.
 */
public class DebuggingTaskTimer {

	private final Logger mLogger;
	private String mDescription;
	private long mStartTime;

	public DebuggingTaskTimer(final Logger logger) {
		mLogger = logger;
	}

	public DebuggingTaskTimer start(final String description) {
		// The appended {} placeholder takes the duration passed by debug; each debug call logs the
		// time since the same start.
		mDescription = description + " {} ms";
		mStartTime = System.currentTimeMillis();
		return this;
	}

	public DebuggingTaskTimer debug() {
		long duration = System.currentTimeMillis() - mStartTime;
		mLogger.debug(mDescription, duration);
		return this;
	}
}
