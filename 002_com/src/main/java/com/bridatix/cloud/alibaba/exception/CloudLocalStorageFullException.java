/*
 * CloudException with no message, cause, request or response; only the implicit constructor
 * exists.
 */
package com.bridatix.cloud.alibaba.exception;

public class CloudLocalStorageFullException extends CloudException {

    private static final long serialVersionUID = -3706850120628075850L;
	
}
