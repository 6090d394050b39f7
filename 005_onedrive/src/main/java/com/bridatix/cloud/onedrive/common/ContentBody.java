package com.bridatix.cloud.onedrive.common;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.ContentDescriptor;

public interface ContentBody extends ContentDescriptor {

    /**
     * Name of the file sent with this body.
     */
    String getFilename();

    /**
     * Writes the data to the given output stream.
     */
    void writeTo(OutputStream out) throws IOException;
}
