package platform.com.bridatix.asp.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * A streamed entity that copies no more than its length, and the whole stream when the length is
 * unknown (negative).
 */
public class InputStreamEntityFixed extends InputStreamEntity {

	private static final int BUFFER_SIZE = 8192;

	public InputStreamEntityFixed(InputStream inputStream, long length) {
		super(inputStream, length);
	}

	@Override
	public void writeTo(OutputStream outStream) throws IOException {
		InputStream inStream = getContent();
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			long remaining = getContentLength();
			int l;
			if (remaining < 0) {
				while ((l = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, l);
				}
			} else {
				// Each read asks for no more than what is left, so a longer stream is cut at the
				// declared length. A stream that ends early just ends the copy, with no error.
				while (remaining > 0 && (l = inStream.read(buffer, 0, (int) Math.min(BUFFER_SIZE, remaining))) != -1) {
					outStream.write(buffer, 0, l);
					remaining -= l;
				}
			}
			outStream.flush();
		} finally {
			// The content stream is closed even when the write fails.
			inStream.close();
		}
	}
}
