package dalnenor.is.iot.disc.jpeg.utils;

import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading JPEG streams.
 */
public class JpegStreamUtils {

    /**
     * Whether a two-byte length follows the marker. SOI, EOI, RST0-7 and TEM stand alone; SOS is
     * followed by its header and then the entropy-coded data, which callers pass through whole.
     */
    public static boolean markerIsFollowedBySectionSize(int markerByte) {
        // markerByte is the byte after the FF prefix. Every other marker, APPn and DQT included,
        // is treated as carrying a size.
        return !(markerByte == 0xD8 || markerByte == 0xD9 || markerByte == 0xDA || markerByte == 0x01
                || (markerByte >= 0xD0 && markerByte <= 0xD7));
    }

    /**
     * Returns the stream to its start: to its mark when it supports one (callers mark it at the
     * start), else by seeking a file stream.
     */
    public static void rewindStream(InputStream inputStream) throws IOException {
        if (inputStream.markSupported()) {
            // reset only works if the caller marked the stream before the first read, with a read
            // limit that covers both decode passes.
            inputStream.reset();
        } else if (inputStream instanceof FileInputStream) {
            ((FileInputStream) inputStream).getChannel().position(0);
        } else {
            throw new IOException("Stream can't be rewound: " + inputStream.getClass().getName());
        }
    }

    /** Reads the first two bytes and checks that they are the JPEG start marker FF D8. */
    public static boolean readAndCheckIfJpegInputStream(InputStream inputStream) throws IOException {
        // The two bytes are consumed whatever the result. The second read is skipped when the
        // first byte is not FF, and end of stream (-1) gives false.
        return inputStream.read() == 0xFF && inputStream.read() == 0xD8;
    }

    /** The EXIF DateTimeOriginal value ("YYYY:MM:DD HH:MM:SS"), or null when there is none. */
    public static String readDateTimeOriginalTag(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
    }
}
