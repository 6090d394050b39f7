/*
 * Defines the logging contract used across the package: boolean level checks that callers such as
 * CloudStream test before building a message, plus message, message-with-throwable and varargs
 * overloads for each level.
 */
package com.bridatix.cloud.dropbox.common;

/**
 * Interface file for logger class 
 */
public interface LoggerIF
{

    /*======================= level checks ======================= */
    public boolean azzert();

    public boolean error();

    public boolean warn();

    public boolean info();

    public boolean debug();

    public boolean verbose();

    /**
     * In Logger, pointLevel is an Android Log priority and the result is true when the threshold
     * is at or below it.
     */
    public boolean log(int pointLevel);

    /*======================= methods with a message ====== */
    public void azzert(String message);

    public void error(String message);

    public void warn(String message);

    public void info(String message);

    public void debug(String message);

    public void verbose(String message);

    public void log(int pointLevel, String message);

    /*======================= methods with throwables ====== */
    public void azzert(String message, Throwable throwable);

    public void error(String message, Throwable throwable);

    public void warn(String message, Throwable throwable);

    public void info(String message, Throwable throwable);

    public void debug(String message, Throwable throwable);

    public void verbose(String message, Throwable throwable);

    public void log(int pointLevel, String message, Throwable throwable);

    /*================= methods which take object varargs ======================*/
    public void log(int pointLevel, Object... objects);

    /**
     * Concatenates the objects into one message; Logger builds it only after the level check
     * passes.
     */
    public void log(int pointLevel, Throwable throwable, Object... objects);

}
