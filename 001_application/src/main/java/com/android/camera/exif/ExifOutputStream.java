package com.android.camera.exif;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes a JPEG through and inserts the EXIF segment set by setExifData right after its start
 * marker (SOI). The segment is taken when the JPEG is written, so later tag changes are kept.
 */
public class ExifOutputStream extends FilterOutputStream {
    private final byte[] mSoi = new byte[2];
    private int mSoiBytes;
    private ExifData mExifData;

    public ExifOutputStream(OutputStream out, ExifInterface exifInterface) {
        super(out);
    }

    public void setExifData(ExifData exifData) {
        mExifData = exifData;
    }

    @Override
    public void write(int b) throws IOException {
        // Single bytes take the array path, so SOI counting works the same for both.
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The SOI may arrive split across writes, so its two bytes are held back until both are
        // seen.
        while (mSoiBytes < mSoi.length && len > 0) {
            mSoi[mSoiBytes++] = b[off++];
            len--;
            if (mSoiBytes == mSoi.length) {
                // The segment is built when the SOI completes. setExifData has to come before the
                // first two bytes, or it has no effect.
                out.write(mSoi);
                if (mExifData != null) {
                    out.write(mExifData.toSegment());
                }
            }
        }
        if (len > 0) {
            out.write(b, off, len);
        }
    }
}
