/*
 * Thrown when an upload sends fewer bytes than its entity's length. bytesTransferred records how
 * many were actually sent.
 */
package com.bridatix.cloud.dropbox.exception;

public class CloudPartialFileException extends CloudException {
	private static final long serialVersionUID = 2578370881282174818L;
	
	public final long bytesTransferred;
	public CloudPartialFileException(final long transferred) {
		this.bytesTransferred = transferred;
	}
	
}
