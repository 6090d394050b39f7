/*
 * File upload body that counts the bytes sent and passes each count to an optional listener.
 * writeTo wraps the target stream in an InterruptibleOutputStream over a
 * ProgressUpdatingOutputStream, which is given this entity as its listener. bytesTransferred adds
 * each count to a running total and forwards it.
 */
package com.bridatix.asp.common.io.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class ProgressUpdatingFileEntity extends FileEntity implements StreamProgressListener {
    private long totalBytesTransferred = 0;
    private final StreamProgressListener streamProgressListener;
    /**
     * Holds the wrapper from the latest writeTo call; it is replaced on each call.
     */
    private OutputStream outstream;

    public ProgressUpdatingFileEntity(final File file, final String contentType, final StreamProgressListener streamProgressListener) {
        super(file, contentType);
        this.streamProgressListener = streamProgressListener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // writeTo can run again for a retried request, so the previous attempt's total is sent as
        // a negative count to restart the listener's sum; e.g. a failed 4096-byte attempt yields
        // -4096 before the new bytes.
        if (totalBytesTransferred != 0) {
            if (streamProgressListener != null) {
                streamProgressListener.bytesTransferred(-totalBytesTransferred);
            }
            totalBytesTransferred = 0;
        }
        this.outstream = new InterruptibleOutputStream(new ProgressUpdatingOutputStream(outstream, this));
        super.writeTo(this.outstream);
    }

    @Override
    public void bytesTransferred(final long numberOfBytes) {
        // The total is kept even when the listener is null.
        totalBytesTransferred += numberOfBytes;
        if (streamProgressListener != null) {
            streamProgressListener.bytesTransferred(numberOfBytes);
        }
    }

    public long getTotalBytesTransferred() {
        return totalBytesTransferred;
    }
}
