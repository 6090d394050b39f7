/*
 * CloudException that stores a count of transferred bytes in a public final field, while its
 * message and cause stay null.
 */
package com.bridatix.cloud.alibaba.exception;

public class CloudPartialFileException extends CloudException {
	
	private static final long serialVersionUID = 2578370881282174818L;
	
	public final long bytesTransferred;
	
	public CloudPartialFileException(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}

}
