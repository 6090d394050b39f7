package platform.com.bridatix.asp.util;

import java.io.ByteArrayOutputStream;

/**
 * This subclass of {@link ByteArrayOutputStream} provides access to the
 * internal buffer. Thus, temporary buffers are not needed.
 * 
 */
public class DirectByteArrayOutputStream extends ByteArrayOutputStream {
	/**
	 * Creates a new byte array output stream, with a buffer capacity of the
	 * specified size, in bytes.
	 * 
	 * @param size
	 *            the initial size.
	 */
	public DirectByteArrayOutputStream(final int size) {
		super(size);
	}

	public DirectByteArrayOutputStream() {
		super();
	}

	/**
	 * Returns the live internal array, not a copy; it may be longer than size(), so only the first
	 * size() bytes hold written data, and later writes can replace it with a new array.
	 */
	public byte[] getBuffer() {
		return this.buf;
	}
}
