package com.bridatix.cloud.dropbox.common;

import java.io.File;

/**
 * httpmime's file part, as this module's ContentBody.
 */
public class FileBody extends org.apache.http.entity.mime.content.FileBody implements ContentBody {

	/**
	 * The superclass constructor taking a plain MIME type string is deprecated.
	 */
	@SuppressWarnings("deprecation")
	public FileBody(File file, String mimeType) {
		super(file, mimeType);
	}
}
