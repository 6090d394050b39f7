package com.bridatix.cloud.googledrive.exception;

/**
 * Indicates the file transfer was not sent completely; the reference quantity indicates
 * how many bytes were transferred
 */
public class CloudPartialFileException extends CloudException {
	private static final long serialVersionUID = 2578370881282174818L;

	/**
	 * May be less than the expected size, including zero when nothing was sent.
	 */
	public final long bytesTransferred;

	public CloudPartialFileException(final long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}
}
