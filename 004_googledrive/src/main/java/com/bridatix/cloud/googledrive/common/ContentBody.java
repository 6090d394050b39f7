package com.bridatix.cloud.googledrive.common;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.ContentDescriptor;

/**
 * File content body.
 */
public interface ContentBody extends ContentDescriptor {

    /**
     * Returns the file name of this content body or <code>null</code>
     * if the file name is not specified.
     */
    String getFilename();

    /**
     * Writes the body bytes to out; closing out is left to the caller.
     */
    void writeTo(OutputStream out) throws IOException;

}
