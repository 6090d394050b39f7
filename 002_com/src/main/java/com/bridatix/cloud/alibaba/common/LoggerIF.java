/*
 * Declares the logging calls: boolean checks for whether a priority is enabled, and output methods
 * that take a message, a message with a throwable, or objects to concatenate, each per named level
 * and for a numeric priority. Callers such as CloudStream test a check before building and sending
 * a message.
 */
package com.bridatix.cloud.alibaba.common;

public interface LoggerIF
{
	/*
	 * Check log level.
	 */
	public boolean error();
	public boolean warn();
	public boolean info();
	public boolean debug();
	public boolean verbose();
	public boolean log(int l);
	
	/*
	 * Log w/ message.
	 */
	public void error(String msg);
	public void warn(String msg);
	public void info(String msg);
	public void debug(String msg);
	public void verbose(String msg);
	public void log(int l, String msg);
	
	/*
	 * Log w/ message and throwable.
	 */
	public void error(String msg, Throwable t);
	public void warn(String msg, Throwable t);
	public void info(String msg, Throwable t);
	public void debug(String msg, Throwable t);
	public void verbose(String msg, Throwable t);
	public void log(int l, String msg, Throwable t);
	
	/*
	 * Log objects
	 */
	public void log(int l, Object... objs);
	public void log(int l, Throwable t, Object... objs);
	
	public boolean azzert();
	public void azzert(String msg);
	public void azzert(String msg, Throwable t);
		
}
