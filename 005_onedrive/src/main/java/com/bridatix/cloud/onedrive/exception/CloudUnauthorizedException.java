package com.bridatix.cloud.onedrive.exception;

/**
 * Message constructor keeps request and response null.
 */
public class CloudUnauthorizedException extends CloudException {

    private static final long serialVersionUID = -3088429379526691394L;

    /**
     * Creates a new CloudUnauthorizedException with the given error message.
     * @param string   An error message describing why this exception
     *                  was thrown.
     */
    public CloudUnauthorizedException(String string) {
        super(string);
    }

    /**
     * Leaves message, cause, request and response all null.
     */
    public CloudUnauthorizedException() {
    }

}
