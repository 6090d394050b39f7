/*
 * Wraps a chunked file upload so the bytes written are reported to an optional listener and the
 * write can be interrupted. writeTo wraps the target in a ProgressUpdatingOutputStream that calls
 * back into bytesTransferred, which adds to a running total and forwards the count.
 */
package com.bridatix.cloud.dropbox.common;

import com.bridatix.asp.common.io.util.InterruptibleOutputStream;
import com.bridatix.asp.common.io.util.ProgressUpdatingOutputStream;
import com.bridatix.asp.common.io.util.StreamProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressUpdatingChunkedEntity extends ChunkedUploadEntity implements StreamProgressListener {

    private final StreamProgressListener streamProgressListener;
    private long totalBytesTransferred = 0;

	public ProgressUpdatingChunkedEntity(File file, long offset, StreamProgressListener streamProgressListener) {
		super(file, offset);
        this.streamProgressListener = streamProgressListener;
	}

	@Override
    public void writeTo(OutputStream output) throws IOException {
        // If writeTo runs again, bytes reported by the earlier attempt are taken back: after 500
        // bytes the listener receives -500 and counting restarts at zero.
        if (totalBytesTransferred != 0) {
            if (streamProgressListener != null) {
            	streamProgressListener.bytesTransferred(-totalBytesTransferred);
            }
            totalBytesTransferred = 0;
        }
		super.writeTo(new InterruptibleOutputStream(new ProgressUpdatingOutputStream(output, this)));
    }

	@Override
	public void bytesTransferred(long numberOfBytes) {
		totalBytesTransferred += numberOfBytes;
		if (streamProgressListener != null) {
			streamProgressListener.bytesTransferred(numberOfBytes);
		}
	}

	/**
	 * @return the totalBytesTransferred
	 */
	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}
}
