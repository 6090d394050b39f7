package com.bridatix.cloud.onedrive.common;

/**
 * Selects how the multipart body is encoded.
 */
public enum HttpMultipartMode {

    /** Strict multipart encoding mode. */
	STRICT,

    /** Browser-compatible multipart encoding mode. */
	BROWSER_COMPATIBLE
}
