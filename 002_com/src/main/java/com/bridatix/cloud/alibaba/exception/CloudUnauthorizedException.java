/*
 * CloudException for unauthorized access, built empty or with a message. It is unrelated to
 * CloudAuthorizationException, which does not extend CloudException.
 */
package com.bridatix.cloud.alibaba.exception;

public class CloudUnauthorizedException extends CloudException {
	
	private static final long serialVersionUID = -3088429379526691394L;

	public CloudUnauthorizedException() {
    }
	
    public CloudUnauthorizedException(String detailedMessage) {
        super (detailedMessage);
    }

}
