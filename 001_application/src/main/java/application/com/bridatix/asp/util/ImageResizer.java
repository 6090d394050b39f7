package application.com.bridatix.asp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.bitmap.Utils;

/**
 * Helper class for resizing bitmap images.
 */
public class ImageResizer {
    private static final String TAG = "mfl_ImageResizer";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_CACHE;

    /**
     * Decodes an image from disk
     *
     * @param filePath
     * @param imageInfo
     * @param options
     * @param desiredStorageDimension
     * @return Bitmap of desired size, or null if decoding failed
     *
     * @throws OutOfMemoryError
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, ImageInfo imageInfo, BitmapFactory.Options options, Point desiredStorageDimension) throws OutOfMemoryError {
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::decodeSampledBitmapFromFile:decoding bitmap from file " + filePath + " for imageInfo " + imageInfo);
        }

        int reqHeight = imageInfo.getDesiredBitmapHeight();
        int reqWidth = imageInfo.getDesiredBitmapWidth();

        int desiredStorageHeight = 0;
        int desiredStorageWidth = 0;
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            stream = new FileInputStream(filePath);
            // Bounds-only pass fills outWidth and outHeight without allocating pixels; the stream
            // is spent, so it is reopened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            if (desiredStorageDimension != null) {
                desiredStorageWidth = desiredStorageDimension.x;
                desiredStorageHeight = desiredStorageDimension.y;
            }

            // calculate and set inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, desiredStorageWidth, desiredStorageHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            stream = new FileInputStream(filePath);
            try {
                // try for the higher resolution bitmap.
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (OutOfMemoryError oome) {
                // try again with a larger sample size (lower resolution bitmap)
                try {
                    Log.e(TAG, "OutOfMemoryError: " +
                            "file: "                + filePath +
                            "; reqWidth: "          + reqWidth +
                            "; reqHeight: "         + reqHeight +
                            ", sample: "            + options.inSampleSize +
                            ", "                    + ServiceLocator.get(ImageCache.class));

                    // The failed decode has consumed the stream, so it must be reopened before
                    // retrying.
                    stream.close();
                    stream = new FileInputStream(filePath);
                    // Doubling halves each dimension, cutting memory to a quarter for the retry.
                    int newSampleSize = options.inSampleSize * 2;
                    Log.i(TAG, "OutOfMemoryError: retry sample: " +
                                options.inSampleSize +  "->" + newSampleSize +
                                ", file: " + filePath);
                    options.inSampleSize = newSampleSize;
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                } catch (OutOfMemoryError oome2) {
                    Log.e(TAG, "OutOfMemoryError: "   +
                                "file2: "             + filePath +
                                "; reqWidth: "        + reqWidth +
                                "; reqHeight: "       + reqHeight +
                                ", sample: "          + options.inSampleSize +
                                ", "                  + ServiceLocator.get(ImageCache.class));
                    // A second failure leaves the nested handlers and reaches the outer catch,
                    // which turns it into a null result.
                    throw oome2;
                }
            }
        } catch (OutOfMemoryError oome) {
            Log.e(TAG, "OutOfMemoryError Error when decoding bitmap", oome);
            // Errors are swallowed here, so despite the throws clause callers see null rather than
            // an exception.
            return null;
        } catch (IOException ioe) {
            Log.e(TAG, "IOException Error when decoding bitmap", ioe);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // belt and suspenders:  let's make sure the bitmap is NEVER bigger than necessary for the current device.
        if (imageInfo.getThumbnailSize() == ImageInfo.ThumbnailSize.FULL_SCREEN && bitmap != null &&
                desiredStorageWidth > 0 && desiredStorageHeight > 0 &&
                (bitmap.getWidth() > desiredStorageWidth || bitmap.getHeight() > desiredStorageHeight)) {
            if (LOG_LEVEL.canLog(Log.DEBUG)) {
                Log.d(TAG, "bitmap too large! img: " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", max: " + desiredStorageWidth + "x" + desiredStorageHeight);
            }

            // resample to save us some memory.
            ImageInfo resampledImageInfo = new ImageInfo(imageInfo);
            resampledImageInfo.setDesiredBitmapWidth(desiredStorageWidth);
            resampledImageInfo.setDesiredBitmapHeight(desiredStorageHeight);

            // resampleBitmap matches the longer side only, so the result may still exceed one of
            // the two limits if their ratio differs from the image's.
            bitmap = resampleBitmap(bitmap, resampledImageInfo);
        }

        return bitmap;
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Calculates the sufficient in sample size as to not upscale the image after bitmap is decoded.
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return int of how much we should sample by
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int maxWidth, int maxHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size are decoded at full resolution with sample 1.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            if (width > height) {
                // Ratio of the shorter side: landscape uses height, portrait or square uses width,
                // e.g. 4000x3000 against 400x300 rounds to 10.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. Keep shrinking until
            // everything works out.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Grows one step at a time until the sampled pixel count is at most twice the
            // requested area; panoramas can need many steps.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }

            // A storage limit overrides the quality estimate: the sample becomes the smallest
            // power of two reaching ceil(source/limit), e.g. limits needing 3 give 4.
            if (maxWidth > 0 && maxHeight > 0) {
                int widthSampleMax = (int) Math.ceil((double) width / maxWidth);
                int heightSampleMax = (int) Math.ceil((double) height / maxHeight);
                int maxSampleSize = Math.max(widthSampleMax, heightSampleMax);
                if (maxSampleSize > inSampleSize) {
                    int differenceSize = 1;
                    while (differenceSize < maxSampleSize) {
                        differenceSize = differenceSize * 2;
                    }
                    inSampleSize = differenceSize;
                }
            }
        }

        return inSampleSize;
    }


    //--------------------------------------------------------------------------------------------

    /**
     * Rotates the image
     *
     * @param bitmap
     * @param rotate
     * @return a new rotated bitmap if rotate > 0, else returns the given bitmap
     */
    static public Bitmap rotateImage(Bitmap bitmap, int rotate) {
        if (bitmap != null) {
            // Zero and negative angles return the input unchanged.
            if (rotate > 0) {
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v(TAG, "rotateImage: " + rotate + ", size: " + Utils.getBitmapSize(bitmap));
                }

                Matrix mat = new Matrix();
                mat.postRotate(rotate);

                Bitmap rotated = bitmap;
                try {
                    rotated = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), mat, true);
                } catch (OutOfMemoryError oome) {
                    Log.e(TAG, "rotateImage: OutOfMemoryError: " +
                               "rotate: " + rotate +
                               ", size: " + Utils.getBitmapSize(bitmap));
                }
                // The input is recycled only when a new bitmap was made; on OutOfMemoryError the
                // unrotated original is returned intact.
                if (bitmap != rotated) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
        }
        return bitmap;
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Uses exif orientation to tell how much we need to rotate to show it properly
     *
     * @param path
     * @return rotation in degrees
     */
    public static int getExifOrientation(String path) throws IOException {
        ExifInterface exifi = new ExifInterface(path);
        int orientation = 0;
        int exifRotate = exifi.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Values at or below normal, including a missing tag, give 0; flips and transposes reach
        // the default branch and also give 0.
        if (exifRotate > ExifInterface.ORIENTATION_NORMAL) {
            Log.d(ImageResizer.TAG, "EXIF DATA: " + exifRotate + ", name: " + path);
            switch (exifRotate) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    Log.e(ImageResizer.TAG, "unknown EXIF rotation: " + exifRotate + ", name: " + path);
                    break;
            }
        }
        return orientation;
    }


    //--------------------------------------------------------------------------------------------

    /**
     * Resample the bitmap if the source size is bigger than the request size.
     */

    public static Bitmap resampleBitmap(Bitmap src, ImageInfo desiredImageInfo) {
        Bitmap resultBitmap = src;
        // Fits the longer source side to the longer requested side, keeping aspect ratio, e.g.
        // 3000x2000 to 1500 gives 1500x1000.
        int reqMaxDimension = Math.max(desiredImageInfo.getDesiredBitmapWidth(), desiredImageInfo.getDesiredBitmapHeight());
        int srcMaxDimension = Math.max(src.getWidth(), src.getHeight());
        if (reqMaxDimension < srcMaxDimension) {
            float scale = (float) reqMaxDimension / srcMaxDimension;
            int newWidth, newHeight;
            if (srcMaxDimension == src.getWidth()) {
                newWidth = reqMaxDimension;
                newHeight = (int) (src.getHeight() * scale);
            } else {
                newWidth = (int) (src.getWidth() * scale);
                newHeight = reqMaxDimension;
            }

            // Unset desired sizes give zero dimensions; the source is then returned unscaled.
            if (newWidth <= 0 || newHeight <= 0) {
                if (LOG_LEVEL.canLog(Log.DEBUG)) {
                    Log.d(TAG, "::resampleBitmap: desired height/width not set! " + desiredImageInfo.getDesiredBitmapWidth() + "x" + desiredImageInfo.getDesiredBitmapHeight());
                }
            } else {
                try {
                    resultBitmap = Bitmap.createScaledBitmap(src, newWidth, newHeight, false);
                    if (resultBitmap != null) {
                        // The source is recycled only after a scaled copy exists, so callers must
                        // use the returned bitmap, never the one passed in.
                        src.recycle();
                    }
                } catch (OutOfMemoryError oome) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "::resampleBitmap OutOfMemoryError request:" + desiredImageInfo, oome);
                    }
                }

                if (resultBitmap == null) {
                    resultBitmap = src;
                }
            }
        }
        return resultBitmap;
    }

}
