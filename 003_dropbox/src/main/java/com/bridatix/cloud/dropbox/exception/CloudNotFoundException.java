/*
 * CloudException with only a default constructor, so it carries no message or cause.
 */
package com.bridatix.cloud.dropbox.exception;

public class CloudNotFoundException extends CloudException {
	private static final long serialVersionUID = 7405709288809932097L;
}
