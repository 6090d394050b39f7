/*
 * Checked CloudException for file size problems that carries only a message.
 */
package com.bridatix.cloud.alibaba.exception;

public class CloudFileSizeException extends CloudException {

	private static final long serialVersionUID = -4975258413079915769L;

	public CloudFileSizeException(String detailMessage) {
		super(detailMessage);
	}

}
