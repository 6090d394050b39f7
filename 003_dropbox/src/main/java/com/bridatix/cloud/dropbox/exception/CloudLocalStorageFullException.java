package com.bridatix.cloud.dropbox.exception;

/**
 * <p>Represents a disk-full (no disk space) error.
 *
 */
public class CloudLocalStorageFullException extends CloudException {
	private static final long serialVersionUID = -3706850120628075850L;
}
