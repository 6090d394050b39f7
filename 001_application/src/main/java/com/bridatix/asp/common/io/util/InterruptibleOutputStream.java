package com.bridatix.asp.common.io.util;

import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.commons.io.output.ProxyOutputStream;

/**
 * Ends a copy into the wrapped stream once the writing thread is interrupted: each write then
 * throws InterruptedIOException.
 */
public class InterruptibleOutputStream extends ProxyOutputStream {

    public InterruptibleOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    protected void beforeWrite(final int n) throws InterruptedIOException {
        // isInterrupted leaves the flag set for the caller. The check comes before each write, so
        // bytes already written stay written.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("thread was interrupted");
        }
    }
}
