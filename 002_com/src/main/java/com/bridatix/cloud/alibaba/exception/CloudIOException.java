/*
 * CloudException that either wraps an IOException as its cause or carries only a message.
 */
package com.bridatix.cloud.alibaba.exception;

import java.io.IOException;

public class CloudIOException extends CloudException {
	
	private static final long serialVersionUID = 5683663163587786926L;

	public CloudIOException(IOException cause) {
		super(cause);
	}
	
	public CloudIOException(String detailMessage) {
		super(detailMessage);
	}
	
}
