package com.bridatix.asp.common.io.util;

import java.io.OutputStream;

import org.apache.commons.io.output.ProxyOutputStream;

/**
 * Reports the number of bytes of each write to a listener, which may be null.
 */
public class ProgressUpdatingOutputStream extends ProxyOutputStream {
    private final StreamProgressListener streamProgressListener;

    public ProgressUpdatingOutputStream(final OutputStream out, final StreamProgressListener streamProgressListener) {
        super(out);
        this.streamProgressListener = streamProgressListener;
    }

    @Override
    protected void afterWrite(final int n) {
        if (streamProgressListener != null) {
            // n is this write's byte count, not a running total. A failed write throws before this
            // call and reports nothing.
            streamProgressListener.bytesTransferred(n);
        }
    }
}
