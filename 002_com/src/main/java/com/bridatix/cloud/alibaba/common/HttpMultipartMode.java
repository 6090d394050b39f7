package com.bridatix.cloud.alibaba.common;

/**
 * Selects how multipart output is formatted.
 */
public enum HttpMultipartMode {
    /**
     * Chooses the most strict mode available.
     */
    STRICT, 
    /**
     * Generates output that looks like from a Web browser.
     */
    BROWSER_COMPATIBLE
}
