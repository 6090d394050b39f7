package com.bridatix.cloud.onedrive.exception;

/**
 * Only a message constructor exists, so no cause, request or response is ever recorded.
 */
public class CloudFileSizeException extends CloudException {
    
    private static final long serialVersionUID = -4975258413079915769L;

    /**
     * Creates a new CloudFileSizeException with the given error message.
     *
     * @param message   An error message describing why this exception
     *                  was thrown.
     */
    public CloudFileSizeException(String message) {
        super(message);
    }
    
}
