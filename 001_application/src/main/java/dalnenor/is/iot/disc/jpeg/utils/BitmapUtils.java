package dalnenor.is.iot.disc.jpeg.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images at a given size from a stream at its start, subsampling while decoding so that
 * a large image is never held in full. The stream must be rewindable (see
 * JpegStreamUtils.rewindStream), as the image is read twice: bounds first, then pixels.
 */
public class BitmapUtils {

    /** Decodes the image scaled to exactly width x height; the aspect ratio is not kept. */
    public static Bitmap decodeScaledStream(InputStream inputStream, int width, int height) throws IOException {
        Bitmap sampled = decodeSampled(inputStream, width, height);
        return Bitmap.createScaledBitmap(sampled, width, height, true);
    }

    /**
     * Decodes the image scaled to cover width x height with its aspect ratio kept, then cuts the
     * width x height center out of it.
     */
    public static Bitmap decodeScaledCroppedStream(InputStream inputStream, int width, int height) throws IOException {
        Bitmap sampled = decodeSampled(inputStream, width, height);
        // Scaling by the larger ratio covers both target sides. For example, a 1000x500 decode to
        // 200x200 gives max(0.2, 0.4) = 0.4, which scales to 400x200, and the crop then starts at
        // x = 100.
        float scale = Math.max((float) width / sampled.getWidth(), (float) height / sampled.getHeight());
        // Math.max keeps rounding from leaving a side one pixel short, which would push the crop
        // below past the bitmap's edge.
        int scaledWidth = Math.max(width, Math.round(sampled.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(sampled.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }

    /**
     * Decodes with the largest power-of-two subsampling that keeps both sides at least as large
     * as the target.
     */
    private static Bitmap decodeSampled(InputStream inputStream, int width, int height) throws IOException {
        if (inputStream == null) {
            throw new IOException("No image stream");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass allocates no pixels but consumes the stream, which is why the
        // stream is rewound before the second decode.
        BitmapFactory.decodeStream(inputStream, null, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Image can't be decoded");
        }
        int sampleSize = 1;
        // For example, 4000x3000 to 500x500 gives sample size 4, decoded as 1000x750. The next
        // doubling would give 375 rows, which is below the target height.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        // Fresh options turn inJustDecodeBounds off again, so this pass decodes pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        JpegStreamUtils.rewindStream(inputStream);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        if (bitmap == null) {
            throw new IOException("Image can't be decoded");
        }
        return bitmap;
    }
}
