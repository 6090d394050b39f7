/*
 * Builds a 4x4 two-frame animated GIF byte by byte, writes it to a temporary file and plays it in
 * PhotoView, collecting each frame the view hands to its frame callback. animatedGif assembles the
 * header, palette, two frame blocks and trailer, and lzw encodes each frame's pixel indices. The
 * test checks that frame one is all red, that frame two adds a blue diagonal through transparency
 * and interlacing, and that the third frame, back at the start, is red again.
 */
package player.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewGifTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Palette indices used as pixel values; they must match the order of the colour table written
     * below.
     */
    private static final int RED = 0, BLUE = 2, CLEAR = 3;

    /**
     * A 4x4 animated GIF: a red frame, then an interlaced frame with a transparent colour that
     * puts a blue diagonal over the red.
     */
    private static byte[] animatedGif() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes("US-ASCII"));
        out.write(new byte[] {4, 0, 4, 0, (byte) 0x81, 0, 0});
        out.write(new byte[] {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0});
        // All zeros, so every pixel is index RED.
        byte[] red = new byte[16];
        // frame 1: disposal "leave in place", 20 ms
        out.write(new byte[] {0x21, (byte) 0xF9, 4, 1 << 2, 2, 0, 0, 0});
        out.write(new byte[] {0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0});
        out.write(lzw(red));
        // frame 2: transparent index 3, interlaced, so its rows are stored in the order 0, 2, 1, 3
        byte[] diagonal = new byte[16];
        // Stored row i is display row storedRows[i]; for 4 rows the interlace passes give row 0,
        // then row 2, then rows 1 and 3.
        int[] storedRows = {0, 2, 1, 3};
        for (int i = 0; i < 4; i++) {
            for (int c = 0; c < 4; c++) {
                // Blue where the column equals the display row. Stored row 1 is display row 2, so
                // its blue goes in column 2, giving the x == y diagonal once deinterlaced. Every
                // other pixel is CLEAR and shows the red frame beneath.
                diagonal[i * 4 + c] = (byte) (c == storedRows[i] ? BLUE : CLEAR);
            }
        }
        out.write(new byte[] {0x21, (byte) 0xF9, 4, (1 << 2) | 1, 2, 0, CLEAR, 0});
        out.write(new byte[] {0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0x40});
        out.write(lzw(diagonal));
        out.write(0x3B);
        return out.toByteArray();
    }

    /** LZW data with minimum code size 2: a clear code before every second index keeps the codes 3 bits wide. */
    private static byte[] lzw(byte[] indices) {
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        int buffer = 0, count = 0;
        // Runs one step past the last index to emit the end code 5.
        for (int i = 0; i <= indices.length; i++) {
            // Even positions get the clear code 4 before the index. After a clear, the first code
            // adds no table entry and the second adds entry 6, so the table never reaches 8 and
            // every code stays 3 bits wide.
            int[] codes = i == indices.length ? new int[] {5} : i % 2 == 0 ? new int[] {4, indices[i]} : new int[] {indices[i]};
            for (int code : codes) {
                // Codes are packed least significant bit first. For the pair 4, 0 the buffer holds
                // 4 in bits 0-2 and 0 in bits 3-5, so count is 6; the next code pushes count to 9
                // and the low byte is written.
                buffer |= code << count;
                count += 3;
                while (count >= 8) {
                    bits.write(buffer & 0xFF);
                    buffer >>= 8;
                    count -= 8;
                }
            }
        }
        if (count > 0) {
            // Flushes the last partial byte. With 16 indices there are 25 codes, which is 75 bits,
            // so 10 bytes.
            bits.write(buffer);
        }
        byte[] data = bits.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Minimum code size, then the whole data as one sub-block: its length byte (10 here), the
        // data, and the zero block terminator.
        out.write(2);
        out.write(data.length);
        out.write(data, 0, data.length);
        out.write(0);
        return out.toByteArray();
    }

    @Test
    public void playsTheFramesOfAnAnimatedGifInTurnAndLoops() throws Exception {
        File file = tmp.newFile("anim.gif");
        Files.write(file.toPath(), animatedGif());
        final BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<Bitmap>();
        PhotoView view = new PhotoView(RuntimeEnvironment.getApplication());
        view.setOnFrameAvailable(new PhotoView.OnFrameAvailable() {
            @Override
            public Bitmap onFrameAvailable(Bitmap bitmap) {
                frames.add(bitmap);
                return bitmap;
            }
        });

        // The bitmap is only a placeholder; the path is what makes the view decode the GIF and
        // start playing it.
        view.setOriginalImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), file.getPath());
        // Frames come from the playback, so each poll waits up to five seconds and gives null on
        // timeout.
        Bitmap first = frames.poll(5, TimeUnit.SECONDS);
        Bitmap second = frames.poll(5, TimeUnit.SECONDS);
        Bitmap third = frames.poll(5, TimeUnit.SECONDS);
        view.stopGifPlay();

        // Since frames arrive in order, a third frame implies the first two arrived as well.
        assertNotNull(third);
        assertEquals(4, view.getGifWidth());
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                assertEquals(Color.RED, first.getPixel(x, y));
                assertEquals("second frame at " + x + "," + y, x == y ? Color.BLUE : Color.RED, second.getPixel(x, y));
                // Playback loops back to frame one, which covers every pixel with red again.
                assertEquals(Color.RED, third.getPixel(x, y));
            }
        }
    }
}
