/*
 * A multipart file part that reports upload progress to an optional listener and keeps its own
 * count of bytes written, so the caller can compare that count with the file length. writeTo wraps
 * the output in an interruptible, progress-updating stream whose updates come back through
 * bytesTransferred.
 */
package com.bridatix.cloud.onedrive.common;

import com.bridatix.asp.common.io.util.InterruptibleOutputStream;
import com.bridatix.asp.common.io.util.ProgressUpdatingOutputStream;
import com.bridatix.asp.common.io.util.StreamProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class ProgressUpdatingFileBody extends FileBody implements StreamProgressListener {

    private final StreamProgressListener streamProgressListener;
    private long totalBytesTransferred = 0;

    public ProgressUpdatingFileBody(File file, String mimeType, StreamProgressListener streamProgressListener) {
        super(file, mimeType);
        this.streamProgressListener = streamProgressListener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // When the body is written again, as on a retried request, the bytes already reported are
        // withdrawn with a negative count. The total then restarts at zero.
        if (totalBytesTransferred != 0) {
            if (streamProgressListener != null) {
                streamProgressListener.bytesTransferred(-totalBytesTransferred);
            }
            totalBytesTransferred = 0;
        }
        super.writeTo(new InterruptibleOutputStream(new ProgressUpdatingOutputStream(out, this)));
    }

    @Override
    public void bytesTransferred(long numberOfBytes) {
        // The count is kept locally before it is forwarded, so the total stays correct even
        // without a listener.
        totalBytesTransferred += numberOfBytes;
               if (streamProgressListener != null) {
                   streamProgressListener.bytesTransferred(numberOfBytes);
               }
    }

    public long getTotalBytesTransferred() {
        return totalBytesTransferred;
    }
}
