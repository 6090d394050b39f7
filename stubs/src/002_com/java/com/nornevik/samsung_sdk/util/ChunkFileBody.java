// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes call. It takes the shipped callback type, so it builds with 002_com
// (a source folder of that module), not in the stubs module.
package com.nornevik.samsung_sdk.util;

import com.nornevik.samsung_sdk.callback.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

/** One chunk of a file as a multipart body: chunk sequence (from 1) of chunkSize bytes. */
public class ChunkFileBody extends FileBody {
    private final long offset;
    private final long length;
    private final long progressBase;
    private final ProgressListener listener;

    public ChunkFileBody(File file, int sequence, long chunkSize, long progressBase, ProgressListener listener) {
        super(file, ContentType.APPLICATION_OCTET_STREAM);
        this.offset = (sequence - 1) * chunkSize;
        this.length = Math.max(0, Math.min(chunkSize, file.length() - offset));
        this.progressBase = progressBase;
        this.listener = listener;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        final RandomAccessFile in = new RandomAccessFile(getFile(), "r");
        try {
            in.seek(offset);
            final byte[] buf = new byte[65536];
            long written = 0;
            while (written < length) {
                final int n = in.read(buf, 0, (int) Math.min(buf.length, length - written));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                written += n;
                if (listener != null) {
                    listener.progress(progressBase + written, getFile().length());
                }
            }
        } finally {
            in.close();
        }
    }
}
