package com.bridatix.cloud.googledrive.exception;

/**
 * Indicates a problem with the size of a file
 */
public class CloudFileSizeException extends CloudException {
	/**
	 * Carries only a message; there is no cause or size field.
	 */
	private static final long serialVersionUID = -4975258413079915769L;

	public CloudFileSizeException(final String detailMessage) {
		super(detailMessage);
	}
}
