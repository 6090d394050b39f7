package com.bridatix.cloud.dropbox.common;

/**
 * httpmime's multipart body, taking this module's HttpMultipartMode.
 */
@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity(HttpMultipartMode mode) {
		super(org.apache.http.entity.mime.HttpMultipartMode.valueOf(mode.name()));
	}
}
