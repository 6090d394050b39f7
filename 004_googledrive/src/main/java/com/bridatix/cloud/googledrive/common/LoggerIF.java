/*
 * Declares a level-gated logging contract built on the android.util.Log level constants. Boolean
 * probes report whether a level is enabled so callers can skip building messages, and write
 * methods accept a plain message, a message with a throwable, or varargs pieces joined into one
 * message. Each level has a named shortcut beside a generic log(int, ...) form.
 */
package com.bridatix.cloud.googledrive.common;

/** Simple Logger interface.
  *
  * Log levels follow android.util.Log (VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT).
  */
public interface LoggerIF {
	
	public boolean azzert();
	public boolean error();
	public boolean warn();
	public boolean info();
	public boolean debug();
	public boolean verbose();
	
	public boolean log(int levelVal);
	
	public void azzert(String msg);
	public void error(String msg);
	public void warn(String msg);
	public void info(String msg);
	public void debug(String msg);
	public void verbose(String msg);

	public void log(int levelVal, String msg);
	
	public void azzert(String msg, Throwable exc);
	public void error(String msg, Throwable exc);
	public void warn(String msg, Throwable exc);
	public void info(String msg, Throwable exc);
	public void debug(String msg, Throwable exc);
	public void verbose(String msg, Throwable exc);

	public void log(int levelVal, String msg, Throwable exc);
	
	public void log(int levelVal, Object... messages);

	public void log(int levelVal, Throwable exc, Object... messages);

}
