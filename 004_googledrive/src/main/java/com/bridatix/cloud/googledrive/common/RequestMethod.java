package com.bridatix.cloud.googledrive.common;

/**
 * The HTTP methods that RESTCloudContext builds requests for.
 */
public enum RequestMethod {
	/**
	 * Each constant stands for the HTTP method of the same name.
	 */
	GET, POST, PUT, DELETE
}
