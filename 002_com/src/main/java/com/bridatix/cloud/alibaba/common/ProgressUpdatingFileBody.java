/*
 * Wraps a multipart file part so each byte written is counted and passed on to an optional
 * progress listener, and the running total can be read once the write is done. Each call to
 * writeTo first cancels any progress already reported by an earlier write, so the total only
 * covers the latest write.
 */
package com.bridatix.cloud.alibaba.common;

import com.bridatix.asp.common.io.util.InterruptibleOutputStream;
import com.bridatix.asp.common.io.util.ProgressUpdatingOutputStream;
import com.bridatix.asp.common.io.util.StreamProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressUpdatingFileBody extends FileBody implements StreamProgressListener {
    private long totalBytesTransferred = 0;
    private final StreamProgressListener streamProgressListener;

    public ProgressUpdatingFileBody(final File file, final String mimeType,
                                    StreamProgressListener streamProgressListener) {
        super(file, mimeType);
        this.streamProgressListener = streamProgressListener;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // If the body is written a second time, the listener is first sent the negative of the
        // earlier total, so its overall count drops back. For example, 400 bytes sent earlier
        // gives a call with -400, and counting then restarts from zero.
        if (totalBytesTransferred != 0) {
            if (streamProgressListener != null) {
                streamProgressListener.bytesTransferred(-totalBytesTransferred);
            }
            totalBytesTransferred = 0;
        }
        // The output is wrapped so that the progress stream reports written bytes back to this
        // object's bytesTransferred.
        super.writeTo(new InterruptibleOutputStream(new ProgressUpdatingOutputStream(out, this)));
    }

    @Override
    public void bytesTransferred(long numberOfBytes) {
        // The total is added up here, and the listener gets each step as it comes rather than the
        // sum.
        totalBytesTransferred += numberOfBytes;
        if (streamProgressListener != null) {
            streamProgressListener.bytesTransferred(numberOfBytes);
        }
    }

    public long getTotalBytesTransferred() {
        return totalBytesTransferred;
    }
}
