package com.bridatix.cloud.googledrive.common;

import com.bridatix.asp.common.io.util.InterruptibleOutputStream;
import com.bridatix.asp.common.io.util.ProgressUpdatingOutputStream;
import com.bridatix.asp.common.io.util.StreamProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

/**
 * A subclass of FileBody that reports the bytes written to a progress
 * listener. The amount that is written is added to totalBytesTransferred,
 * which is rolled back each time the body is written to a new output stream.
 */
public class ProgressUpdatingFileBody extends FileBody
		implements StreamProgressListener {
	private final StreamProgressListener streamProgressListener;
	/**
	 * Running count of bytes written by the current writeTo; undone on the listener before each
	 * new write.
	 */
	private long totalBytesTransferred = 0;

	public ProgressUpdatingFileBody(File file, String mimeType, StreamProgressListener streamProgressListener) {
		super(file, mimeType);
		this.streamProgressListener = streamProgressListener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// every time we write the stream to a new output stream, reset everything
		// back to normal
		if (totalBytesTransferred != 0) {
			if (streamProgressListener != null) {
				streamProgressListener.bytesTransferred(-totalBytesTransferred);
			}
			totalBytesTransferred = 0;
		}

		// Writes are counted through bytesTransferred on this object before reaching the listener.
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
