/*
 * Builds a test JPEG by hand with an EXIF block carrying a camera make, orientation 6 and an
 * embedded thumbnail, then feeds it to JpegResizer's two downscale entry points. The plain call
 * must return a 100x200 image, the 200x100 target turned a quarter turn, with the red half on top.
 * The crop call must embed the centre crop in a 208x208 background. Both outputs must keep the
 * make, reset orientation to 1 and drop the thumbnail. A non-JPEG input must give the not-JPEG
 * error and write nothing.
 */
package dalnenor.is.iot.disc.jpeg.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JpegResizerTest {
    /**
     * Each test's files go into a fresh folder that is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 400x200 JPEG, left half red and right half blue, with EXIF: Make, orientation 6 (rotate 90 clockwise) and a thumbnail. */
    private File sourceJpeg() throws Exception {
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // Blue fills the whole image first; the clip below then limits the red fill to the left
        // 200 columns.
        image.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(image);
        canvas.clipRect(0, 0, 200, 200);
        canvas.drawColor(Color.RED);
        byte[] jpeg = compress(image);
        // A 40x20 scaled copy becomes the EXIF thumbnail, so the source has one for the output to
        // drop.
        byte[] thumb = compress(Bitmap.createScaledBitmap(image, 40, 20, true));

        // The block is 76 bytes before the thumbnail. The 8-byte header is followed by IFD0 at 8:
        // a 2-byte count, two 12-byte entries and a 4-byte next pointer, ending at 38. The 8-byte
        // make string runs to 46, and IFD1 at 46 has the same 30-byte shape, ending at 76 where
        // the thumbnail starts. ByteBuffer writes big-endian by default, matching the MM header.
        ByteBuffer tiff = ByteBuffer.allocate(76 + thumb.length); // big-endian
        tiff.put(new byte[] {'M', 'M', 0, 42}).putInt(8);
        tiff.putShort((short) 2).putShort((short) 0x010F).putShort((short) 2).putInt(8).putInt(38) // Make, ASCII at 38
                .putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0) // Orientation
                .putInt(46); // IFD1
        tiff.put("TestCam\0".getBytes("US-ASCII"));
        // IFD1's two entries give the thumbnail's offset, 76, and its length; the 0 after them
        // ends the IFD chain.
        tiff.putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(76)
                .putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0).put(thumb);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The compressed JPEG's first two bytes, its start-of-image marker, go first, then the
        // APP1 segment. Its length field counts its own two bytes, the six-byte Exif header and
        // the TIFF block, hence capacity + 8.
        out.write(jpeg, 0, 2);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((tiff.capacity() + 8) >> 8), (byte) (tiff.capacity() + 8)});
        out.write("Exif\0\0".getBytes("US-ASCII"));
        out.write(tiff.array());
        // The rest of the compressed image follows the inserted segment unchanged.
        out.write(jpeg, 2, jpeg.length - 2);
        File file = tmp.newFile("source.jpg");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static byte[] compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // Each channel may be off by up to 39, which leaves room for JPEG compression and for
        // scaling near the colour edge.
        assertTrue("pixel " + x + "," + y, Math.abs(Color.red(pixel) - Color.red(expected)) < 40
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40);
    }

    /** The EXIF of the output: the source's kept, orientation reset to 1, thumbnail dropped. */
    private static void assertExif(byte[] jpeg) throws Exception {
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
        assertEquals(1, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("TestCam", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertFalse(exif.hasThumbnail());
    }

    @Test
    public void downscalesRotatesAndKeepsExifAsSecureMediaCallsIt() throws Exception {
        File source = sourceJpeg();
        // Confirms the hand-built EXIF is readable and has a thumbnail, so a later hasThumbnail of
        // false shows the resizer dropped it.
        assertTrue(new ExifInterface(source.getAbsolutePath()).hasThumbnail());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] rotatedSize = new int[2];
        assertEquals(JpegResizer.RESULT_OK, JpegResizer.downscaleToSize_CloudManager(
                new FileInputStream(source), out, 200, 100, 90, rotatedSize));
        // rotatedSize receives the output size after rotation: the 200x100 target becomes 100 wide
        // and 200 tall.
        assertArrayEquals(new int[] {100, 200}, rotatedSize);
        Bitmap result = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        assertEquals(100, result.getWidth());
        assertEquals(200, result.getHeight());
        // The quarter turn moves the left half to the top, so red sits at y 40 and blue at y 160
        // in the 200-tall result.
        assertColor(Color.RED, result, 50, 40);
        assertColor(Color.BLUE, result, 50, 160);
        assertExif(out.toByteArray());

        // the 144x144 center crop, rotated and embedded at 32,32 into the 208x208 background
        Bitmap background = Bitmap.createBitmap(208, 208, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.GREEN);
        out = new ByteArrayOutputStream();
        assertEquals(JpegResizer.RESULT_OK, JpegResizer.downscaleToSize_CloudManager_crop(
                new FileInputStream(source), out, 200, 100, 90, background, rotatedSize));
        result = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        assertEquals(208, result.getWidth());
        assertEquals(208, result.getHeight());
        // Worked check: 208 - 144 = 64, so the crop spans 32 to 176 on each axis. 10,10 lies
        // outside it and shows the green background. Inside the crop, the top half (y 32 to 104)
        // is red and the lower half (104 to 176) is blue, so 104,60 and 104,150 fall one in each.
        assertColor(Color.GREEN, result, 10, 10);
        assertColor(Color.RED, result, 104, 60);
        assertColor(Color.BLUE, result, 104, 150);
        assertExif(out.toByteArray());
    }

    @Test
    public void rejectsInputThatIsNotJpeg() throws Exception {
        File png = tmp.newFile("image.png");
        // Eight bytes in another image format's header; the resizer must reject them.
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(JpegResizer.ERROR_NOT_JPEG, JpegResizer.downscaleToSize_CloudManager(
                new FileInputStream(png), out, 200, 100, 90, new int[2]));
        // The stream stays empty, showing nothing was written on the error path.
        assertEquals(0, out.size());
    }
}
