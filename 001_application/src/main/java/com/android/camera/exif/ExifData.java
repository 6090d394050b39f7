package com.android.camera.exif;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bytes of an EXIF segment ("Exif\0\0" and the TIFF structure) with the tags found in its
 * IFDs: IFD0 with its Exif, GPS and interoperability IFDs, and IFD1, the thumbnail's.
 */
public class ExifData {
    /**
     * The TIFF structure starts after the 6 bytes of "Exif\0\0". Every TIFF offset in the data
     * counts from here.
     */
    private static final int TIFF_START = 6;
    /** Bytes per value of each TIFF field type, by type number. */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private final List<ExifTag> mTags = new ArrayList<ExifTag>();
    private ByteBuffer mBuffer;
    /** Where IFD0's link to IFD1 lies. */
    private int mIfd1LinkPos;
    /** The end of all that IFD0 and its sub-IFDs use; only IFD1 and its thumbnail lie beyond. */
    private int mMainEnd;

    ExifData(byte[] segment) throws IOException {
        mBuffer = ByteBuffer.wrap(segment);
        try {
            // "II" is little-endian and "MM" big-endian, which is ByteBuffer's default order;
            // anything else is rejected.
            if (segment[TIFF_START] == 'I' && segment[TIFF_START + 1] == 'I') {
                mBuffer.order(ByteOrder.LITTLE_ENDIAN);
            } else if (segment[TIFF_START] != 'M' || segment[TIFF_START + 1] != 'M') {
                throw new IOException("Unknown TIFF byte order");
            }
            // The main data spans at least the 8-byte TIFF header.
            mMainEnd = TIFF_START + 8;
            // Bytes 4 to 7 of the TIFF header hold IFD0's offset.
            int ifd1 = readIfd(ExifInterface.IFD_0, mBuffer.getInt(TIFF_START + 4));
            if (ifd1 != 0) {
                readIfd(ExifInterface.IFD_1, ifd1);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Corrupt EXIF data", e);
        }
    }

    /** Drops IFD1 and what lies after the rest of the data: the embedded thumbnail. */
    public void removeThumbnailData() {
        // A link of 0 means there is no IFD1 and nothing to drop.
        if (mBuffer.getInt(mIfd1LinkPos) == 0) {
            return;
        }
        // The link is cleared before truncation so the kept data no longer points past its end.
        mBuffer.putInt(mIfd1LinkPos, 0);
        // The tags of the other IFDs lie below mMainEnd, so their value positions stay valid in
        // the shorter buffer.
        mBuffer = ByteBuffer.wrap(Arrays.copyOf(mBuffer.array(), mMainEnd)).order(mBuffer.order());
        // The list is walked backwards so removals don't shift the indexes still to visit.
        for (int i = mTags.size() - 1; i >= 0; i--) {
            if (mTags.get(i).getIfd() == ExifInterface.IFD_1) {
                mTags.remove(i);
            }
        }
    }

    List<ExifTag> getTags() {
        return mTags;
    }

    ByteBuffer getBuffer() {
        return mBuffer;
    }

    /** The whole APP1 segment: marker, length and these bytes. */
    byte[] toSegment() {
        byte[] bytes = mBuffer.array();
        ByteBuffer segment = ByteBuffer.allocate(bytes.length + 4);
        // The length field counts itself but not the marker: 100 data bytes give length 102 and a
        // 104-byte segment.
        segment.putShort((short) 0xFFE1).putShort((short) (bytes.length + 2)).put(bytes);
        return segment.array();
    }

    /** Reads the IFD at the TIFF offset and its sub-IFDs; returns its link to the next IFD. */
    private int readIfd(int ifd, int offset) throws IOException {
        int pos = TIFF_START + offset;
        // The entry count is an unsigned 16-bit value.
        int count = mBuffer.getShort(pos) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            // Each entry is 12 bytes: tag id 2, type 2, value count 4, then the value itself or
            // its offset 4.
            int entry = pos + 2 + 12 * i;
            int id = mBuffer.getShort(entry) & 0xFFFF;
            int type = mBuffer.getShort(entry + 2) & 0xFFFF;
            int valueCount = mBuffer.getInt(entry + 4);
            // Unknown types get size 0 and are read in place. The long product keeps a huge count
            // from overflowing: a SHORT with count 3 is 6 bytes.
            long size = type < TYPE_SIZES.length ? (long) TYPE_SIZES[type] * valueCount : 0;
            // Values of up to 4 bytes sit in the entry itself; larger ones are at a TIFF offset.
            int valuePos = size <= 4 ? entry + 8 : TIFF_START + mBuffer.getInt(entry + 8);
            if (valuePos < 0 || valuePos + size > mBuffer.capacity()) {
                throw new IOException("EXIF value outside the segment");
            }
            if (ifd != ExifInterface.IFD_1) {
                // IFD1 values are left out, so only IFD1 and its thumbnail lie beyond mMainEnd.
                mMainEnd = (int) Math.max(mMainEnd, valuePos + size);
            }
            mTags.add(new ExifTag(this, ifd, id, type, valueCount, valuePos));
            // 0x8769, 0x8825 and 0xA005 are the EXIF standard's pointers to the Exif, GPS and
            // interoperability IFDs.
            if (ifd == ExifInterface.IFD_0 && id == 0x8769) {
                readIfd(ExifInterface.IFD_EXIF, mBuffer.getInt(valuePos));
            } else if (ifd == ExifInterface.IFD_0 && id == 0x8825) {
                readIfd(ExifInterface.IFD_GPS, mBuffer.getInt(valuePos));
            } else if (ifd == ExifInterface.IFD_EXIF && id == 0xA005) {
                readIfd(ExifInterface.IFD_INTEROP, mBuffer.getInt(valuePos));
            }
        }
        // The 4-byte link to the next IFD follows the last entry.
        int link = pos + 2 + 12 * count;
        if (ifd != ExifInterface.IFD_1) {
            mMainEnd = Math.max(mMainEnd, link + 4);
        }
        if (ifd == ExifInterface.IFD_0) {
            mIfd1LinkPos = link;
        }
        return mBuffer.getInt(link);
    }
}
