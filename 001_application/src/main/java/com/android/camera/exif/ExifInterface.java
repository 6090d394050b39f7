package com.android.camera.exif;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import dalnenor.is.iot.disc.jpeg.utils.JpegStreamUtils;

/**
 * The EXIF segment (APP1) of a JPEG: reads its tags and changes their values in place, so that
 * ExifOutputStream can write the segment into another JPEG. A small implementation of the members
 * that JpegResizer uses.
 */
public class ExifInterface {
    static final int IFD_0 = 0;
    static final int IFD_1 = 1;
    static final int IFD_EXIF = 2;
    static final int IFD_INTEROP = 3;
    static final int IFD_GPS = 4;

    /** A tag is named by (ifd << 16) | its TIFF tag id. */
    public static final int TAG_ORIENTATION = (IFD_0 << 16) | 0x0112;

    /**
     * An APP1 segment can hold other data than EXIF, so the header tells them apart.
     */
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    private ExifData mData;

    /**
     * Reads the JPEG stream up to its EXIF segment, or to the image data when it has none.
     * @throws IOException when the stream is not a JPEG or its EXIF segment is corrupt
     */
    public void readExif(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        // Every JPEG starts with the SOI marker 0xFFD8.
        if (in.readUnsignedShort() != 0xFFD8) {
            throw new IOException("Not a JPEG stream");
        }
        while (true) {
            if (in.readUnsignedByte() != 0xFF) {
                throw new IOException("JPEG marker expected");
            }
            int marker = in.readUnsignedByte();
            // Extra 0xFF fill bytes may precede a marker code.
            while (marker == 0xFF) {
                marker = in.readUnsignedByte();
            }
            // At SOS (0xDA) or EOI (0xD9) no EXIF segment can follow, so the search ends and mData
            // stays null.
            if (marker == 0xDA || marker == 0xD9) {
                return;
            }
            // Markers without a length field carry no segment to skip.
            if (!JpegStreamUtils.markerIsFollowedBySectionSize(marker)) {
                continue;
            }
            // The length field counts its own 2 bytes.
            byte[] segment = new byte[in.readUnsignedShort() - 2];
            in.readFully(segment);
            // Only the first APP1 segment with the EXIF header is read; the stream is left just
            // after it.
            if (marker == 0xE1 && segment.length > EXIF_HEADER.length && startsWithExifHeader(segment)) {
                mData = new ExifData(segment);
                return;
            }
        }
    }

    /** Every tag read, or null when there are none. */
    public List<ExifTag> getAllTags() {
        // No data and no tags both give null, not an empty list.
        return mData == null || mData.getTags().isEmpty() ? null : mData.getTags();
    }

    public ExifData getExifData() {
        return mData;
    }

    public ExifTag getTag(int tagId) {
        if (mData != null) {
            for (ExifTag tag : mData.getTags()) {
                // For example, IFD0's orientation tag 0x0112 has the key 0x00000112.
                if (((tag.getIfd() << 16) | tag.getId()) == tagId) {
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * Sets the integer value of a tag that the EXIF data holds; it is not added when missing.
     * @return whether the value was written
     */
    public boolean setTagValue(int tagId, int ifdId, Object value) {
        // Masking with 0xFFFF lets a full key such as TAG_ORIENTATION be passed as tagId too.
        ExifTag tag = getTag((ifdId << 16) | (tagId & 0xFFFF));
        // The value is written into the EXIF bytes in place, so an ExifOutputStream writing this
        // data later sees it.
        return tag != null && value instanceof Number && tag.setValue(((Number) value).intValue());
    }

    private static boolean startsWithExifHeader(byte[] segment) {
        for (int i = 0; i < EXIF_HEADER.length; i++) {
            if (segment[i] != EXIF_HEADER[i]) {
                return false;
            }
        }
        return true;
    }
}
