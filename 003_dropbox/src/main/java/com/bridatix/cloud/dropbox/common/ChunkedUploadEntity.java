/*
 * Streams a file from a byte offset to its end as an octet-stream request body. The length it
 * reports is the file length minus the offset. Each getContent call opens a new stream on the
 * file, so the body can be written more than once.
 */
package com.bridatix.cloud.dropbox.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Request body holding a file from a byte offset to its end, for resuming an upload.
 */
public class ChunkedUploadEntity extends AbstractHttpEntity {
	private final File file;
	private final long offset;

	public ChunkedUploadEntity(File file, long offset) {
		this.file = file;
		this.offset = offset;
		setContentType("application/octet-stream");
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		// A 10,000-byte file with an offset of 4,096 reports 5,904 bytes.
		return file.length() - offset;
	}

	@Override
	public InputStream getContent() throws IOException {
		InputStream in = new FileInputStream(file);
		in.skip(offset);
		return in;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// The input stream is closed once copying ends. The output is flushed but left open for
		// the client.
		try (InputStream in = getContent()) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
		out.flush();
	}

	@Override
	public boolean isStreaming() {
		// Reports false because the content is read again from the file on each write, not from a
		// one-shot stream.
		return false;
	}
}
