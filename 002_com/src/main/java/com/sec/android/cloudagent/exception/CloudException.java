package com.sec.android.cloudagent.exception;

/**
 * An error the cloud agent reports from a provider call; it travels inside a
 * CloudStore.CloudSerializable in the result Bundle.
 */
public class CloudException extends Exception {
    /**
     * Fixed so a serialized copy in the result Bundle still reads back.
     */
    private static final long serialVersionUID = 1L;

    public CloudException(String message) {
        super(message);
    }
}
