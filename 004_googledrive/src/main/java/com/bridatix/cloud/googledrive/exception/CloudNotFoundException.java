package com.bridatix.cloud.googledrive.exception;

/**
 * Indicates that a requested resource was not found
 */
public class CloudNotFoundException extends CloudException {
	/**
	 * Default constructor only; holds no message, request or response.
	 */
	private static final long serialVersionUID = 7405709288809932097L;
}
