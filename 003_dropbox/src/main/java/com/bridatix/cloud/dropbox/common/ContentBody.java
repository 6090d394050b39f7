/*
 * Adds a filename and a way to write the content to an output stream to ContentDescriptor.
 */
package com.bridatix.cloud.dropbox.common;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.ContentDescriptor;

public interface ContentBody extends ContentDescriptor {

	String getFilename();

	void writeTo(OutputStream out) throws IOException;
}
