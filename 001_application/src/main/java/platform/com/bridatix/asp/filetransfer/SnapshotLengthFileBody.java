package platform.com.bridatix.asp.filetransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.mime.content.FileBody;

/**
 * A binary body wrapper around a {@link File}, with the modification that the size of the file when this class is instantiated is used as the content length,
 * not the current size of the file.
 * <p/>
 * Using this FileBody implementation will allow the file to grow while it is in transit, but will only send the original amount of data that was in the file
 * when the body was instantiated.
 */
public class SnapshotLengthFileBody extends FileBody {

    /**
     * The file length read at construction. This value is used as both the declared content length
     * and the number of bytes sent.
     */
    private final long snapshotFileLength;

    public SnapshotLengthFileBody(final File file, final String mimeType) {
        super(file, mimeType);
        snapshotFileLength = file.length();
    }

    @Override
    public long getContentLength() {
        return snapshotFileLength;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        final InputStream in = new FileInputStream(getFile());
        try {
            // Stops at the snapshot length, so data appended later is not sent and the body
            // matches getContentLength. If the file shrinks, fewer bytes are written.
            IOUtils.copyLarge(in, out, 0L, snapshotFileLength);
            out.flush();
        } finally {
            in.close();
        }
    }
}
