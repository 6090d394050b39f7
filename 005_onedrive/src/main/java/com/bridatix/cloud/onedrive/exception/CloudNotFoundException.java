/*
 * Has only the implicit constructor, so it carries no message, cause, request or response.
 */
package com.bridatix.cloud.onedrive.exception;

public class CloudNotFoundException extends CloudException {

    private static final long serialVersionUID = 7405709288809932097L;

}
