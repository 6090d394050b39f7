/*
 * Declares no constructors, so instances carry no message, cause, request or response.
 */
package com.bridatix.cloud.onedrive.exception;

public class CloudLocalStorageFullException extends CloudException {

    private static final long serialVersionUID = -3706850120628075850L;

}
