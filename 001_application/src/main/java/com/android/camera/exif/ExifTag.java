package com.android.camera.exif;

import java.nio.ByteBuffer;

/**
 * One IFD entry of an ExifData. Its value is read from, and written to, the EXIF bytes.
 */
public class ExifTag {
    private static final int TYPE_BYTE = 1;
    private static final int TYPE_SHORT = 3;
    private static final int TYPE_LONG = 4;
    private static final int TYPE_UNDEFINED = 7;
    private static final int TYPE_SSHORT = 8;
    private static final int TYPE_SLONG = 9;

    private final ExifData mData;
    private final int mIfd;
    private final int mId;
    private final int mType;
    private final int mCount;
    private final int mValuePos;

    ExifTag(ExifData data, int ifd, int id, int type, int count, int valuePos) {
        mData = data;
        mIfd = ifd;
        mId = id;
        mType = type;
        mCount = count;
        mValuePos = valuePos;
    }

    int getIfd() {
        return mIfd;
    }

    int getId() {
        return mId;
    }

    /** The first value of an integer tag, else defaultValue. */
    public int getValueAsInt(int defaultValue) {
        ByteBuffer buffer = mData.getBuffer();
        // A count of 0 has no value to read.
        if (mCount < 1) {
            return defaultValue;
        }
        switch (mType) {
            case TYPE_BYTE:
            case TYPE_UNDEFINED:
                return buffer.get(mValuePos) & 0xFF;
            case TYPE_SHORT:
                return buffer.getShort(mValuePos) & 0xFFFF;
            case TYPE_SSHORT:
                // SSHORT is signed, unlike SHORT above.
                return buffer.getShort(mValuePos);
            case TYPE_LONG:
            case TYPE_SLONG:
                // A LONG above 2^31-1 comes out negative.
                return buffer.getInt(mValuePos);
            default:
                return defaultValue;
        }
    }

    /** Writes the first value of a SHORT or LONG tag; returns false for other types. */
    boolean setValue(int value) {
        // Only the first value is written; other values of the tag keep theirs.
        if (mCount < 1) {
            return false;
        } else if (mType == TYPE_SHORT) {
            // The value is cut to 16 bits: 70000 is stored as 4464.
            mData.getBuffer().putShort(mValuePos, (short) value);
        } else if (mType == TYPE_LONG) {
            mData.getBuffer().putInt(mValuePos, value);
        } else {
            return false;
        }
        return true;
    }
}
