/*
 * Serves the bytes of a file from a fixed offset to its end as a repeatable request body. Every
 * getContent opens a new stream and skips to the offset, so writeTo can send the chunk again; the
 * length is computed from the file's current size.
 */
package com.bridatix.cloud.googledrive.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * The part of a file from an offset to its end, sent as one chunk of a chunked upload.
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
		// For example, a 1000-byte file with offset 600 gives 400.
		return file.length() - offset;
	}

	@Override
	public InputStream getContent() throws IOException {
		InputStream in = new FileInputStream(file);
		long skipped = 0;
		while (skipped < offset) {
			long n = in.skip(offset - skipped);
			// A skip of zero or less is taken as the file ending before the offset.
			if (n <= 0) {
				in.close();
				throw new IOException("file is shorter than the offset " + offset);
			}
			skipped += n;
		}
		return in;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		InputStream in = getContent();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
