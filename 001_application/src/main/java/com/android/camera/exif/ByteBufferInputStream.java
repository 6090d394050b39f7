/*
 * Exposes a ByteBuffer as an InputStream; every read consumes from the buffer's own position and
 * advances it.
 */
package com.android.camera.exif;

import java.io.InputStream;
import java.nio.ByteBuffer;

// Class for converting a ByteBuffer to an InputStream
class ByteBufferInputStream extends InputStream {
    private final ByteBuffer mBuf;

    public ByteBufferInputStream(ByteBuffer buf) {
        mBuf = buf;
    }

    @Override
    public int read() {
        // Masking with 0xFF turns a signed byte such as -1 into 255, so -1 comes back only when
        // the buffer is empty.
        return !mBuf.hasRemaining() ? -1 : mBuf.get() & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        if (!mBuf.hasRemaining()) {
            return -1;
        }

        len = Math.min(len, mBuf.remaining());
        mBuf.get(bytes, off, len);
        return len;
    }
}
