package com.bridatix.cloud.dropbox.common;

/**
 * HTTP methods that RESTCloudContext knows how to send.
 */
public enum RequestMethod {
	/**
	 * Only these four methods exist here. HEAD, PATCH and OPTIONS have no constant.
	 */
	GET, POST, PUT, DELETE
}
