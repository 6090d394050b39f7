/*
 * Content that can write its bytes to an output stream and report a file name.
 */
package com.bridatix.cloud.alibaba.common;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody extends ContentDescriptor {

    void writeTo(OutputStream out) throws IOException;
    String getFilename();

}
