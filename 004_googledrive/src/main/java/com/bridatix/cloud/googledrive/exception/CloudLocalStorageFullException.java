package com.bridatix.cloud.googledrive.exception;

/**
 * Signals that local storage is full.
 */
public class CloudLocalStorageFullException extends CloudException {
	/**
	 * Has only the default constructor, so it carries no message or cause.
	 */
	private static final long serialVersionUID = -3706850120628075850L;
}
