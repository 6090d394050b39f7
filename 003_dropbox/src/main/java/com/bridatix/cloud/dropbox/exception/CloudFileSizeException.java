/*
 * CloudException about file size, built only from a message.
 */
package com.bridatix.cloud.dropbox.exception;

public class CloudFileSizeException extends CloudException {
	
	private static final long serialVersionUID = -4975258413079915769L;
	
	public CloudFileSizeException(String detailMessage) {
		super(detailMessage);
	}

}
