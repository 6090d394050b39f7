package com.bridatix.cloud.googledrive.common;

/**
 * Multipart entity mode.
 */
public enum HttpMultipartMode {

    /**
     * STRICT and BROWSER_COMPATIBLE are the two ways a multipart body can be formatted.
     */
    STRICT, BROWSER_COMPATIBLE

}
