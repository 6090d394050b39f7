package com.bridatix.cloud.onedrive.common;

/**
 * The HTTP methods that RESTCloudContext builds requests for.
 */
public enum RequestMethod {
    /**
     * Each constant is spelled exactly as its HTTP method token.
     */
    GET,
    POST,
    PUT,
    DELETE,
    PATCH
}
