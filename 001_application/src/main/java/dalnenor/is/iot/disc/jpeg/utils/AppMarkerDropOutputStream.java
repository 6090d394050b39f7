/*
 * Filters a JPEG byte stream on its way to another OutputStream. It drops each length-prefixed
 * marker section whose second marker byte is in a sorted drop set, and passes all other bytes
 * through. The bulk write scans marker by marker until it meets SOS. From then on mIsWritingImage
 * stays set, so the rest of that call and every later call is copied unchanged. A marker and its
 * whole section must arrive inside a single write call, or an IOException is thrown.
 */
package dalnenor.is.iot.disc.jpeg.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Utility class for removing "ignorable" JPEG markers in a stream, before
 * they have to be parsed by the decoder.
 */
public class AppMarkerDropOutputStream extends OutputStream {


    private static final int SOS = 0xda;
    /**
     * Marker codes 0xE0 through 0xEF, the JPEG APP0 to APP15 segments; used when the constructor
     * is given null.
     */
    public static final byte[] DEFAULT_REMOVED_MARKERS = {
            (byte)0xE0, (byte)0xE1, (byte)0xE2, (byte)0xE3, (byte)0xE4,
            (byte)0xE5, (byte)0xE6, (byte)0xE7, (byte)0xE8, (byte)0xE9,
            (byte)0xEA, (byte)0xEB, (byte)0xEC, (byte)0xED, (byte)0xEE,
            (byte)0xEF
    };

    private final OutputStream mOutputStream;
    private final byte[] mDroppedMarkers;
    private final byte[] mMarkerBytes = new byte[2];
    private int mCurMarkerSize;
    private boolean mIsWritingImage;
    private boolean mIsDroppedMarker;
    private int mSize;

    public AppMarkerDropOutputStream(OutputStream outputStream, byte[] omittedMarkers) {
        mOutputStream = outputStream;
        // The set is copied before sorting so the caller's array is not reordered; sorting is
        // needed for the binary search in isMarkerDropped.
        mDroppedMarkers = (omittedMarkers != null ? omittedMarkers : DEFAULT_REMOVED_MARKERS).clone();
        Arrays.sort(mDroppedMarkers);
        mCurMarkerSize = 0;
        mIsWritingImage = false;
        resetMarker();
    }

    @Override
    public void write(byte[] imageBytes, int nOffset, int rLength) throws IOException {

    	int nCurPos = nOffset;
        int nEnd = nOffset + rLength;

        while( nCurPos < nEnd) {

            if( !mIsWritingImage ) {

                mMarkerBytes[0] = imageBytes[nCurPos];
                if( mMarkerBytes[0] == (byte) 0xFF ) { // all markers start like this

                    if( nCurPos + 1 >= nEnd ) {
                        throw new IOException("Truncated JPEG marker");
                    }
                    mMarkerBytes[1] = imageBytes[nCurPos+1];

                    // Masked to 0..255 so it compares correctly with the int SOS and is passed as
                    // an unsigned code.
                    int markerByte = mMarkerBytes[1] & 0xFF;
                    boolean keepSection = JpegStreamUtils.markerIsFollowedBySectionSize(markerByte);
                    mIsDroppedMarker = isMarkerDropped(mMarkerBytes[1]);

                    // Markers without a length field are always written, even when their code is
                    // in the drop set.
                    if( !keepSection ) {

                        // if we're next writing the image section, pass along
                        // everything else and stop checking markers.
                        if( markerByte == SOS) {
                            mIsWritingImage = true;
                        }

                        // this marker didn't have any data associated with it,
                        //     we just need to write both bytes.
                        mOutputStream.write(imageBytes, nCurPos, 2);
                        nCurPos = nCurPos + 2;
                        resetMarker();
                    } else {
                        if( nCurPos + 3 >= nEnd ) {
                            throw new IOException("Truncated JPEG section size");
                        }
                        // The big-endian length counts its own two bytes but not the marker. For
                        // example, FF E1 00 10 gives mSize 16, so mSize + 2 = 18 bytes are skipped
                        // or written.
                        mSize = (((imageBytes[nCurPos+2] & 0xFF) << 8) | (imageBytes[nCurPos+3] & 0xFF));
                        // Rejects a section that would run past the end of this buffer, because no
                        // partial section is carried over to the next call.
                        if( mSize + 2 > nEnd - nCurPos ) {
                            throw new IOException("JPEG section size exceeds available data");
                        }
                        if( !mIsDroppedMarker ) {
                            // this marker has a size parameter mSize bytes long
                            //    and we're not dropping it
                            mOutputStream.write(imageBytes, nCurPos, mSize + 2);
                        }
                            nCurPos = nCurPos + (mSize + 2 );
                            resetMarker();
                    }
                } else {
                    // Bytes before SOS that do not start a marker are copied one at a time.
                    mOutputStream.write(imageBytes, nCurPos, 1);
                    nCurPos = nCurPos + 1;
                }
            } else {
                // The amount written equals nEnd - nCurPos, which is the rest of the buffer.
                mOutputStream.write(imageBytes, nCurPos, rLength - (nCurPos - nOffset) );
                nCurPos = nOffset + rLength;
            }

        } // end while
    }

    private boolean isMarkerDropped(byte marker) {
        // Searching with a signed byte works because the array was sorted in the same signed
        // order.
        return (Arrays.binarySearch(mDroppedMarkers, marker) >= 0);
    }

    private void resetMarker() {
        mMarkerBytes[0] = 0x00;
        mMarkerBytes[1] = 0x00;
        mSize = 0;
        mCurMarkerSize = 0;
    }

    @Override
    public void close() throws IOException { mOutputStream.close(); }

    /**
     * Writes a single byte to the underlying stream.
     */
    @Override
    public void write(int singleByte) throws IOException {
        // A single byte goes straight to the underlying stream without any marker filtering.
        mOutputStream.write(new byte[]{(byte)singleByte}, 0 , 1 );
    }
}
