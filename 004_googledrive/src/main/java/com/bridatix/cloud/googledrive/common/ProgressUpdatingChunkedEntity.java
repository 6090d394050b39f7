package com.bridatix.cloud.googledrive.common;

import com.bridatix.asp.common.io.util.InterruptibleOutputStream;
import com.bridatix.asp.common.io.util.ProgressUpdatingOutputStream;
import com.bridatix.asp.common.io.util.StreamProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A subclass of ChunkedUploadEntity that reports the bytes written to a progress listener. The amount that is written is
 * added to totalBytesTransferred, which is rolled back each time the entity is written to a new output stream.
 */
public class ProgressUpdatingChunkedEntity extends ChunkedUploadEntity
        implements StreamProgressListener {
	private final StreamProgressListener streamProgressListener;
	/**
	 * Running count of bytes written by the current writeTo; removed from the listener before each
	 * retry so progress is not counted twice.
	 */
	private long totalBytesTransferred = 0;

	public ProgressUpdatingChunkedEntity(File file, long offset, StreamProgressListener streamProgressListener) {
		super(file, offset);
		this.streamProgressListener = streamProgressListener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// every time we write the stream to a new output stream, reset everything back to normal
		if (totalBytesTransferred != 0) {
			if (streamProgressListener != null) {
				streamProgressListener.bytesTransferred(-totalBytesTransferred);
			}
			totalBytesTransferred = 0;
		}

		// This entity is the progress listener for the wrapped stream, so each write passes
		// through bytesTransferred.
		super.writeTo(new InterruptibleOutputStream(new ProgressUpdatingOutputStream(out, this)));
	}

	@Override
	public void bytesTransferred(long numberOfBytes) {
		totalBytesTransferred += numberOfBytes;
		if (streamProgressListener != null) {
			streamProgressListener.bytesTransferred(numberOfBytes);
		}
	}

	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}
}
