/*
 * Logging contract: six named levels (azzert, debug, error, info, verbose, warn) each take a
 * message, optionally with a Throwable, or no argument to return a boolean; generic log methods
 * take an int level instead. MetadataSynchronizer checks the boolean form before building each
 * message.
 */
package com.bridatix.cloud.onedrive.common;

public interface LoggerIF {
	public void azzert(String msg);
	public void azzert(String msg, Throwable t);
	public boolean azzert();
	public void debug(String msg);
	public void debug(String msg, Throwable t);
	public boolean debug();
	public void error(String msg);
	public void error(String msg, Throwable t);
	public boolean error();
	public void info(String msg);
	public void info(String msg, Throwable t);
    public boolean info();
    public void log(int level, String msg);
    public void log(int level, String msg, Throwable t);
    public void log(int level, Throwable t, Object ...messages);
    public void log(int level, Object ...messages);
    public boolean log(int level);
    public void verbose(String msg);
    public void verbose(String msg, Throwable t);
    boolean verbose();
    public void warn(String msg);
    public void warn(String msg, Throwable t);
    public boolean warn();
}
