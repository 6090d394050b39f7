/*
 * Two multipart formatting modes: strict or browser-compatible.
 */
package com.bridatix.cloud.dropbox.common;

public enum HttpMultipartMode {
	STRICT, BROWSER_COMPATIBLE
}
