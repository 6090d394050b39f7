/*
 * read() only indexes the file: it keeps the raw bytes and records, for each image, its placement,
 * options, colour table and the offset of its compressed data. Pixels are LZW-decoded only when
 * getNextFrame draws a frame into the shared pixels canvas. The saved and rendered fields carry
 * what has been drawn from one call to the next. read() must come first, and advance() must be
 * called at least once before getNextFrame returns a bitmap.
 */
package player.bridatix.asp.gif;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decoder for animated GIF (87a/89a) files. read() parses the file into frames; advance() steps
 * to the next frame, looping at the end; getNextFrame() draws the frame the decoder is at, over
 * the frames before it as their disposal methods leave them.
 */
public class GifDecoder {

    /**
     * GIF codes are at most 12 bits wide, so the code table never holds more than 2^12 entries.
     */
    private static final int MAX_CODES = 4096;

    /**
     * One image block; dataStart is the offset in data of the byte holding its LZW minimum code
     * size.
     */
    private static class Frame {
        int x, y, w, h;
        boolean interlaced;
        boolean transparent;
        int transIndex;
        int dispose;
        int delay;
        int[] colors;
        int dataStart;
    }

    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private final List<Frame> frames = new ArrayList<Frame>();
    /**
     * -1 until the first advance().
     */
    private int framePointer = -1;

    /**
     * The ARGB canvas, width * height, reused across calls; saved is its copy from before a frame
     * with disposal 3.
     */
    private int[] pixels;
    private int[] saved;
    /**
     * Index of the last frame drawn into pixels; -1 when the canvas holds nothing.
     */
    private int rendered = -1;

    public void read(byte[] bytes) {
        data = bytes;
        pos = 0;
        frames.clear();
        framePointer = -1;
        rendered = -1;
        // 13 bytes is the 6-byte signature plus the 7-byte screen descriptor; when the check
        // fails, frames stay empty, so getNextFrame returns null.
        if (bytes == null || bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F') {
            return;
        }
        // Skips "GIF87a" or "GIF89a".
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        // Skips the background colour index and the aspect ratio.
        pos += 2;
        // The low 3 bits n give 2 << n entries: n = 7 gives 256, n = 0 gives 2.
        int[] globalColors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : null;

        Frame next = new Frame();
        while (pos < data.length) {
            int block = readByte();
            if (block == 0x21) {
                int label = readByte();
                // Graphic control extension: it skips the size byte; disposal sits in bits 2-4 and
                // the transparency flag in bit 0; the delay is in hundredths, so 5 becomes 50 ms.
                if (label == 0xF9) {
                    pos++;
                    int gce = readByte();
                    next.dispose = (gce >> 2) & 7;
                    next.transparent = (gce & 1) != 0;
                    next.delay = readShort() * 10;
                    next.transIndex = readByte();
                }
                // Skips the rest of this extension's sub-blocks up to the zero-length terminator.
                skipBlocks();
            } else if (block == 0x2C) {
                next.x = readShort();
                next.y = readShort();
                next.w = readShort();
                next.h = readShort();
                int imagePacked = readByte();
                next.interlaced = (imagePacked & 0x40) != 0;
                // A local table (bit 7) takes the place of the global one for this image only.
                next.colors = (imagePacked & 0x80) != 0 ? readColors(2 << (imagePacked & 7)) : globalColors;
                if (next.delay < 20) {
                    // as browsers do: a delay under 20 ms stands for the usual 100 ms
                    next.delay = 100;
                }
                next.dataStart = pos;
                // Skips the minimum code size byte so that skipBlocks walks the data sub-blocks.
                pos++;
                skipBlocks();
                // An image with no colour table at all is dropped, along with its control
                // settings.
                if (next.colors != null) {
                    frames.add(next);
                }
                // A fresh Frame, so a control extension applies only to the image after it.
                next = new Frame();
            } else {
                // 0x3B trailer, or bytes that aren't a block
                break;
            }
        }
        pixels = new int[width * height];
    }

    public int getFrameCount() {
        return frames.size();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * With 3 frames the pointer goes -1, 0, 1, 2, 0, ...
     */
    public void advance() {
        if (!frames.isEmpty()) {
            framePointer = (framePointer + 1) % frames.size();
        }
    }

    /** Display time of the frame the decoder is at, in milliseconds; -1 before advance(). */
    public int getNextDelay() {
        return framePointer < 0 || frames.isEmpty() ? -1 : frames.get(framePointer).delay;
    }

    public Bitmap getNextFrame() {
        if (framePointer < 0 || frames.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        // Disposal depends on every earlier frame, so after a wrap, or when the same frame is
        // asked for again, the canvas is cleared and rebuilt from frame 0.
        if (rendered >= framePointer) {
            Arrays.fill(pixels, 0);
            rendered = -1;
        }
        // Each earlier frame is disposed just before the next one is drawn; the current frame
        // stays as drawn.
        while (rendered < framePointer) {
            if (rendered >= 0) {
                dispose(frames.get(rendered));
            }
            rendered++;
            draw(frames.get(rendered));
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private void dispose(Frame frame) {
        if (frame.dispose == 2) {
            for (int row = frame.y; row < Math.min(frame.y + frame.h, height); row++) {
                // Clamping x to width makes the fill range empty for a frame lying past the right
                // edge.
                int from = row * width + Math.min(frame.x, width);
                Arrays.fill(pixels, from, row * width + Math.min(frame.x + frame.w, width), 0);
            }
        } else if (frame.dispose == 3 && saved != null) {
            System.arraycopy(saved, 0, pixels, 0, pixels.length);
        }
    }

    private void draw(Frame frame) {
        // The snapshot is taken before drawing, so disposing this frame brings back what lay
        // beneath it.
        if (frame.dispose == 3) {
            saved = pixels.clone();
        }
        byte[] indices = decodeIndices(frame);
        int pass = 0;
        int step = frame.interlaced ? 8 : 1;
        int line = 0;
        // i counts rows in stored order; line is the row within the frame that they land on.
        for (int i = 0; i < frame.h; i++) {
            int row = frame.y + line;
            if (row < height) {
                for (int j = 0; j < frame.w && frame.x + j < width; j++) {
                    int index = indices[i * frame.w + j] & 0xff;
                    // A transparent or out-of-table index leaves the pixel beneath it.
                    if (!(frame.transparent && index == frame.transIndex) && index < frame.colors.length) {
                        pixels[row * width + frame.x + j] = frame.colors[index];
                    }
                }
            }
            line += step;
            // interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2, every 2nd from 1
            while (frame.interlaced && line >= frame.h && pass < 3) {
                pass++;
                line = 8 >> pass;
                step = line * 2;
            }
        }
    }

    /** LZW-decodes the frame's colour indices, row by row as they are stored. */
    private byte[] decodeIndices(Frame frame) {
        // Zero-filled, so indices that truncated data never reaches stay 0.
        byte[] out = new byte[frame.w * frame.h];
        int p = frame.dataStart;
        int minCodeSize = data[p++] & 0xff;
        // E.g. minimum size 2: clear 4, end 5, first free code 6, codes start 3 bits wide.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        // Each code at or above clear is an earlier code (prefix) plus one byte (suffix); stack
        // collects a code's string in reverse.
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int c = 0; c < clear && c < MAX_CODES; c++) {
            suffix[c] = (byte) c;
        }
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int available = clear + 2;
        int old = -1;
        byte first = 0;
        int bits = 0;
        int datum = 0;
        int blockLeft = 0;
        int n = 0;
        while (n < out.length) {
            // Codes are packed LSB-first across sub-blocks; a zero-length block or the end of the
            // data ends decoding.
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    blockLeft = p < data.length ? data[p++] & 0xff : 0;
                    if (blockLeft == 0) {
                        return out;
                    }
                }
                if (p >= data.length) {
                    return out;
                }
                datum |= (data[p++] & 0xff) << bits;
                bits += 8;
                blockLeft--;
            }
            int code = datum & codeMask;
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // The end code, or a code past the next free one, stops decoding.
            if (code == end || code > available) {
                break;
            }
            // The first code after a clear is a single index and adds no table entry.
            if (old == -1) {
                first = suffix[code];
                out[n++] = first;
                old = code;
                continue;
            }
            int in = code;
            int sp = 0;
            // A code not yet in the table stands for old's string plus its own first byte.
            if (code == available) {
                stack[sp++] = first;
                code = old;
            }
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[sp++] = first;
            // At 4096 entries the table stops growing and codes stay 12 bits wide.
            if (available < MAX_CODES) {
                prefix[available] = (short) old;
                suffix[available] = first;
                available++;
                // E.g. at codeSize 3 (mask 7), available reaching 8 gives 8 & 7 == 0, so codes
                // widen to 4 bits and the mask becomes 15.
                if ((available & codeMask) == 0 && available < MAX_CODES) {
                    codeSize++;
                    codeMask += available;
                }
            }
            old = in;
            while (sp > 0 && n < out.length) {
                out[n++] = stack[--sp];
            }
        }
        return out;
    }

    private int[] readColors(int count) {
        int[] colors = new int[count];
        // Stops early on truncated data, leaving the remaining entries 0 (fully transparent).
        for (int i = 0; i < count && pos + 2 < data.length; i++) {
            colors[i] = 0xFF000000 | readByte() << 16 | readByte() << 8 | readByte();
        }
        return colors;
    }

    /**
     * Sub-blocks are each a length byte followed by that many bytes; a zero length ends the chain.
     */
    private void skipBlocks() {
        int size;
        while (pos < data.length && (size = readByte()) > 0) {
            pos += size;
        }
    }

    private int readByte() {
        // Past the end it reads 0, so truncated input ends the parsing loops instead of throwing.
        return pos < data.length ? data[pos++] & 0xff : 0;
    }

    private int readShort() {
        // Little-endian.
        return readByte() | readByte() << 8;
    }
}
