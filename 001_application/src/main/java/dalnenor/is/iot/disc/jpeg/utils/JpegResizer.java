package dalnenor.is.iot.disc.jpeg.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.android.camera.exif.ExifData;
import com.android.camera.exif.ExifInterface;
import com.android.camera.exif.ExifOutputStream;
import com.android.camera.exif.ExifTag;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dalnenor.is.iot.disc.IOUtils.Closer;

/**
 * Class providing methods for resizing (downscaling) JPEG images.
 * Currently it tries to decode image and resize it which requires lot of memory.
 * The source InputStream and destination OutputStream are expected to contain uncorrpted and valid JPEG data.
 */
public class JpegResizer {

    private static final String TAG = JpegResizer.class.getCanonicalName();
    public static final int RESULT_OK = 0;
    public static final int ERROR_NOT_JPEG = -1;
    public static final int ERROR_NOT_COMPRESSED = -2;
    public static final int ERROR_COMPRESSION_IO_EXCEPTION = -3;


    /**
     * Resize JPEG image and put downscaled image in output stream tagged with additional JPEG EXIF information.
     * The resulted image is of width x height.
     * The image is first scaled to possibly overlap one side of the rectangle.
     * Final image cut out is done from the center of scaled image.
     * @param input input image
     * @param output resized output image
     * @param width width of output image
     * @param height height of output image
     * @param quality JPEG quality
     * @return RESULT_OK - if resize was fine or error code
     * @throws IOException if problems with read/write streams
     */
    public static int downscaleToSizeCropped(String input, String output, int width, int height, int quality) throws IOException {
        int result = RESULT_OK;
        Closer closer = Closer.create();
        try {
            FileInputStream inputJpeg = new FileInputStream(input);
            closer.register(inputJpeg);
            FileOutputStream outputJpeg = new FileOutputStream(output);
            closer.register(outputJpeg);
            result = downscaleToSizeCropped(inputJpeg, outputJpeg, width, height, quality);
        } finally {
            closer.close();
        }
        return result;
    }


    /**
     * Downscales JPEG given by path. Output image does not contain the app markers
     * listed in AppMarkerDropOutputStream.DEFAULT_REMOVED_MARKERS.
     * @see #downscaleToSizeCropped(String, String, int, int, int)
     * @param input input image path
     * @param output output image path of thumbnail
     * @param width width of output thumbnail
     * @param height height of output thumbnail
     * @param quality JPEG compression ratio
     * @return RESULT_OK if resize was fine or error code
     * @throws IOException if problems with read/write streams
     */
    public static int downscaleToSizeCroppedWithoutAppMarkers(String input, String output, int width, int height, int quality) throws IOException {
        int result = RESULT_OK;
        Closer closer = Closer.create();
        try {
            FileInputStream inputJpeg = new FileInputStream(input);
            closer.register(inputJpeg);
            FileOutputStream outputJpeg = new FileOutputStream(output);
            closer.register(outputJpeg);
            result = downscaleToSizeCroppedWithoutAppMarkers(inputJpeg, outputJpeg, width, height, quality);
        } finally {
            closer.close();
        }
        return result;
    }

    /**
     * Downscales JPEG given by path. Output image does not contain the app markers
     * listed in AppMarkerDropOutputStream.DEFAULT_REMOVED_MARKERS.
     * @see #downscale(InputStream, OutputStream, int, int, int)
     * @param input input image path
     * @param output output image path
     * @param maxWidth max width of output image
     * @param maxHeight max height of output image
     * @param quality JPEG compression ratio
     * @return RESULT_OK if resize was fine or error code
     * @throws IOException if problems with read/write streams
     */
    public static int downscaleWithoutAppMarkers(String input, String output, int maxWidth, int maxHeight, int quality) throws IOException {
        int result = RESULT_OK;
        Closer closer = Closer.create();
        try {
            FileInputStream inputJpeg = new FileInputStream(input);
            closer.register(inputJpeg);
            FileOutputStream outputJpeg = new FileOutputStream(output);
            closer.register(outputJpeg);
            result = downscaleWithoutAppMarkers(inputJpeg, outputJpeg, maxWidth, maxHeight, quality);
        } finally {
            closer.close();
        }
        return result;
    }


    /**
     * Reduce image to maxWidth x maxHeight. The resulted image will not be always aligned to max size.
     * @see #downscale(InputStream, OutputStream, int, int, int)
     * @param input input image
     * @param output output thumbnail
     * @param maxWidth max width of output image
     * @param maxHeight max height of output image
     * @param quality JPEG compression ratio
     * @return RESULT_OK if resize was fine or error code
     * @throws IOException if problems with read/write streams
     */
    public static int downscale(String input, String output, int maxWidth, int maxHeight, int quality) throws IOException {
        int result = RESULT_OK;
        Closer closer = Closer.create();
        try {
            FileInputStream inputJpeg = new FileInputStream(input);
            closer.register(inputJpeg);
            FileOutputStream outputJpeg = new FileOutputStream(output);
            closer.register(outputJpeg);
            result = downscale(inputJpeg, outputJpeg, maxWidth, maxHeight, quality);
        } finally {
            closer.close();
        }

        return result;
    }


    /**
     * Resize image from given path so the size of image is width x height
     * @see #downscaleToSize(InputStream, OutputStream, int, int, int)
     * @param input input image
     * @param output output thumbnail
     * @param width width of output image
     * @param height height of output image
     * @param quality JPEG compression ratio
     * @return RESULT_OK is resize was fine or error code
     * @throws IOException if problems with read/write streams
     */
    public static int downscaleToSize(String input, String output, int width, int height, int quality) throws IOException {
        int result = RESULT_OK;
        Closer closer = Closer.create();
        try {
            FileInputStream inputJpeg = new FileInputStream(input);
            closer.register(inputJpeg);
            FileOutputStream outputJpeg = new FileOutputStream(output);
            closer.register(outputJpeg);
            result = downscaleToSize(inputJpeg, outputJpeg, width, height, quality);
        } finally {
            closer.close();
        }
        return result;
    }


    /**
     * Downscales image given by path to thumbnail of size width x height; output does not contain the app markers
     * listed in AppMarkerDropOutputStream.DEFAULT_REMOVED_MARKERS.
     *
     * @param input       input image path
     * @param output      output image path of thumbnail
     * @param width       width of expected thumbnail
     * @param height      height of expected thumbnail
     * @param quality     JPEG compression ratio
     * @return RESULT_OK if it's alright or error code
     * @throws IOException in case of IO problems with streams
     */
    public static int downscaleToSizeWithoutAppMarkers(String input, String output, int width, int height, int quality) throws IOException {
        int result = RESULT_OK;
        Closer closer = Closer.create();
        try {
            FileInputStream inputJpeg = new FileInputStream(input);
            closer.register(inputJpeg);
            FileOutputStream outputJpeg = new FileOutputStream(output);
            closer.register(outputJpeg);
            result = downscaleToSizeWithoutAppMarkers(inputJpeg, outputJpeg, width, height, quality);
        } finally {
            closer.close();
        }
        return result;
    }


    /**
     * Resize JPEG image and put downscaled image in output stream tagged with additional JPEG EXIF information.
     * The resulted image is of width x height.
     * The image is first scaled to possibly overlap one side of the rectangle.
     * Final image cut out is done from the center of scaled image.
     * @param inputJpeg input image
     * @param outputJpeg resized output image
     * @param width post-downscale JPEG image width
     * @param height post-downscale JPEG image height
     * @param quality JPEG quality
     * @return RESULT_OK - if resize was fine or error code
     * @throws IOException if problems with read/write streams
     */
    public static int downscaleToSizeCropped(InputStream inputJpeg, OutputStream outputJpeg, int width, int height, int quality)
            throws IOException {
        // Results: ERROR_NOT_JPEG if the header check fails, and ERROR_COMPRESSION_IO_EXCEPTION if
        // decoding or compressing throws IOException. IOExceptions from reading EXIF still
        // propagate to the caller.
        try {
            ExifInterface exifInterface = readEXIFHeaderFromStream(inputJpeg);

            try {
                Bitmap image = BitmapUtils.decodeScaledCroppedStream(inputJpeg, width, height);
                return compressWithEXIF(outputJpeg, quality, exifInterface, image);
            } catch (IOException ioe) {
                return ERROR_COMPRESSION_IO_EXCEPTION;
            }
        } catch (NotJpegException jpegException) {
            return ERROR_NOT_JPEG;
        } finally {
            // The output stream is closed on every path, including errors. The path-based wrappers
            // also close it through Closer, so it is closed twice there.
            outputJpeg.close();
        }
    }


    /**
     * Downscales provided image stream to thumbnail of size width x height.
     * The resulted image is of of width x height.
     * The image is first scaled to possibly overlap one side of the rectangle.
     * Final image cut out is done from the center of scaled image.
     *
     * Output does not contain the app markers listed in AppMarkerDropOutputStream.DEFAULT_REMOVED_MARKERS.
     * @param inputJpeg input stream with image data
     * @param outputJpeg output stream with thumbnail image data
     * @param width width of expected thumbnail
     * @param height height of expected thumbnail
     * @param quality JPEG compression ratio
     * @return RESULT_OK if it's alright or error code
     * @throws IOException in case of IO problems with streams
     */
    public static int downscaleToSizeCroppedWithoutAppMarkers(InputStream inputJpeg, OutputStream outputJpeg,
                                                              int width, int height, int quality)
            throws IOException {
        // The wrapper filters the listed app markers as bytes pass through. downscaleToSizeCropped
        // closes this wrapper in its finally block.
        OutputStream outputStream = new AppMarkerDropOutputStream(outputJpeg, AppMarkerDropOutputStream.DEFAULT_REMOVED_MARKERS);
        return downscaleToSizeCropped(inputJpeg, outputStream, width, height, quality);
    }


    public static int downscaleWithoutAppMarkers(InputStream inputJpeg, OutputStream outputJpeg, int maxWidth, int maxHeight, int quality)
            throws IOException {
        OutputStream outputStream = new AppMarkerDropOutputStream(outputJpeg, AppMarkerDropOutputStream.DEFAULT_REMOVED_MARKERS);
        return downscale(inputJpeg, outputStream, maxWidth, maxHeight, quality);
    }


    /**
     * Resizes image so the size of image is width x height and put resized image to output stream tagged with additional JPEG EXIF information.
     * @param inputJpeg input stream with source image data
     * @param outputJpeg output stream with resized image data
     * @param width output width
     * @param height output height
     * @param quality JPEG compression ratio
     * @return RESULT_OK is resize was fine or error code
     * @throws IOException if problems with read/write streams
     */
    public static int downscaleToSize(InputStream inputJpeg, OutputStream outputJpeg, int width, int height, int quality) throws IOException {
        try {
            ExifInterface exifInterface = readEXIFHeaderFromStream(inputJpeg);

            try {
                Bitmap image = BitmapUtils.decodeScaledStream(inputJpeg, width, height);
                return compressWithEXIF(outputJpeg, quality, exifInterface, image);
            } catch (IOException ioe) {
                return ERROR_COMPRESSION_IO_EXCEPTION;
            }
        } catch (NotJpegException jpegException) {
            return ERROR_NOT_JPEG;
        } finally {
            outputJpeg.close();
        }

    }


    /**
     * Compresses given bitmap. Additionally merges exifInterface with resulted stream from JPEG compression.
     * @return RESULT_OK - if compress occurred or ERROR_NOT_COMPRESSED
     */
    private static int compressWithEXIF(OutputStream output, int quality, ExifInterface exifInterface, Bitmap image){
        assert exifInterface != null;

        // The EXIF segment is written only when the source had tags. Otherwise the bitmap is
        // compressed straight to the caller's stream with no EXIF.
        if (exifInterface.getAllTags() != null) {
            ExifOutputStream exifOutputStream = new ExifOutputStream(output, new ExifInterface());
            ExifData exifData = exifInterface.getExifData();
            // The embedded thumbnail is dropped so the old one is not copied into the resized
            // output.
            exifData.removeThumbnailData();
            exifOutputStream.setExifData(exifData);
            // The pixels are rotated before compressing. The orientation tag is reset to 1 inside
            // rotateToProperOrientation, so viewers do not rotate the image a second time.
            image = rotateToProperOrientation(exifInterface, image);
            output = exifOutputStream;
        }

        return image.compress(Bitmap.CompressFormat.JPEG, quality, output) ? RESULT_OK : ERROR_NOT_COMPRESSED;
    }



    public static Bitmap rotateBitmap(Bitmap source, float angle, boolean isFlip)
    {
        Matrix matrix = new Matrix();
        Log.d("Orient", "initial   "+matrix.toString());
        if(isFlip)
        {
            // postScale then preRotate makes points rotate first and flip second, because
            // preRotate is applied before existing transforms.
            matrix.postScale(-1,1);
            Log.d("Orient", "flip   "+matrix.toString());
        }
        matrix.preRotate(angle);
        Log.d("Orient", "rotation   "+angle+"    "+matrix.toString());
        // filter=true gives bilinear sampling. The returned bitmap is a new one, and source is not
        // recycled here.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static int downscale(InputStream inputJpeg, OutputStream outputJpeg, int maxWidth, int maxHeight, int quality)
            throws IOException {
        try {
            ExifInterface exifInterface = readEXIFHeaderFromStream(inputJpeg);

            try {
                BitmapFactory.Options bitmapBounds = new BitmapFactory.Options();
                bitmapBounds.inJustDecodeBounds = true;
                // The bounds pass needs the stream at its start. readEXIFHeaderFromStream leaves
                // it rewound, and this rewind keeps the order safe if that changes.
                JpegStreamUtils.rewindStream(inputJpeg);
                BitmapFactory.decodeStream(inputJpeg, null, bitmapBounds);

                int srcWidth = bitmapBounds.outWidth;
                int srcHeight = bitmapBounds.outHeight;

                BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
                // Integer division rounds up, so a side not larger than its limit gives 1. Example:
                // 4000x3000 into 1000x1000 gives 4 and 3. A maxWidth or maxHeight of 0 throws
                // ArithmeticException, which is not caught here.
                int widthSubscale = (srcWidth + maxWidth - 1) / maxWidth;
                int heightSubscale = (srcHeight + maxHeight - 1) / maxHeight;
                int downscale = Math.max(widthSubscale, heightSubscale);
                // The larger ratio is rounded up to a power of two, so sampling can shrink more
                // than the ratio asks. Example: 4000x3000 with ratio 4 decodes to 1000x750. The
                // result stays within the limits: 2500x1000 into 1000x1000 gives ratios 3
                // and 1, so 625x250.
                resizeOptions.inSampleSize = roundUpToPowOf2(downscale);

                // The bounds-only decode consumed the stream, so it must be rewound before the
                // real decode.
                JpegStreamUtils.rewindStream(inputJpeg);
                Bitmap image = BitmapFactory.decodeStream(inputJpeg, null, resizeOptions);
                return compressWithEXIF(outputJpeg, quality, exifInterface, image);
            } catch (IOException io) {
                return ERROR_COMPRESSION_IO_EXCEPTION;
            }
        } catch (NotJpegException jpegException) {
            return ERROR_NOT_JPEG;
        } finally {
            outputJpeg.close();
        }
    }

    /**
     *
     * Resize image so the size of image is width x height.
     * Output does not contain the app markers listed in AppMarkerDropOutputStream.DEFAULT_REMOVED_MARKERS.
     * @param inputJpeg input image data stream
     * @param outputJpeg output stream with resized image data
     * @param width post-downscale JPEG image width
     * @param height post-downscale JPEG image height
     * @param quality JPEG compression ratio
     * @return RESULT_OK is resize was fine or error code
     * @throws IOException if problems with read/write streams
     */
    private static int downscaleToSizeWithoutAppMarkers(InputStream inputJpeg, OutputStream outputJpeg, int width, int height, int quality)
            throws IOException {
        OutputStream outputStream = new AppMarkerDropOutputStream(outputJpeg, AppMarkerDropOutputStream.DEFAULT_REMOVED_MARKERS);
        return downscaleToSize(inputJpeg, outputStream, width, height, quality);
    }


    /**
     * Round up given 32-bit number to the power of 2
     * @param v input number to round
     * @return rounded power of 2
     */
    static int roundUpToPowOf2(int v) {
        // 0 maps to 1, meaning no subsampling.
        if (v == 0) {
            v = 1;
        } else {
            // Decrementing first keeps exact powers of two unchanged. Example: 8 becomes 7, the
            // shifts give 7, and 8 comes back. 5 becomes 4, the shifts give 7, and the result is
            // 8.
            v--;
            // Each shift ORs the highest set bit into every lower bit. After the 16-bit shift all
            // bits below the top one are set.
            v |= v >> 1;
            v |= v >> 2;
            v |= v >> 4;
            v |= v >> 8;
            v |= v >> 16;
            v++;
        }

        return v;
    }

    private static Bitmap embedImage(Bitmap bg, Bitmap bmp,
                                     Matrix matrix, boolean isModeratePlus) {
        //  EMBEDDING to background
        final int max_t = 208,
                min_t = 8;
        int BMP_W,
                BMP_H,
                img_X,
                img_Y;

        // rotation by 90 or 270 degrees swaps the sides
        if(isModeratePlus) {
            // For orientations 5 to 8 the bitmap is drawn rotated, so its width and height swap on
            // the canvas and the offsets use the swapped values.
            BMP_W = bmp.getHeight();
            BMP_H = bmp.getWidth();
        }
        else {
            BMP_W = bmp.getWidth();
            BMP_H = bmp.getHeight();
        }

        // center inside the 208x208 canvas, aligned to a multiple of 16
        img_X = ((max_t - min_t - (BMP_W - min_t)) / 2) + min_t;
        // Shifting right then left by 4 clears the low 4 bits, so the offset snaps down to a
        // multiple of 16. A side of 240 gives -8, which the arithmetic shift turns into -16.
        img_X = (img_X >> 4) << 4;
        img_Y = ((max_t - min_t - (BMP_H - min_t)) / 2) + min_t;
        img_Y = (img_Y >> 4) << 4;

        Bitmap mBitmap = null;
        Canvas mCanvas = null;

        if (img_X == 0){

            img_Y = 0;
            mBitmap = Bitmap.createBitmap( 208, 208, Bitmap.Config.ARGB_8888 );
        } else {
            mBitmap = Bitmap.createBitmap( 208, 208, Bitmap.Config.ARGB_8888 );
        }

        // The translation is post-applied, so it moves the already rotated image into canvas
        // coordinates.
        matrix.postTranslate(img_X, img_Y);

        mCanvas = new Canvas( mBitmap );
        mCanvas.drawBitmap( bg, 0, 0, null );
        mCanvas.drawBitmap( bmp, matrix, null );

        // Only logged. The image is still drawn, and anything outside the 208x208 canvas is
        // clipped.
        if( (img_X < 0) ||
                (img_Y < 0) || (img_X + BMP_W > mBitmap.getWidth()) ||
                (img_Y + BMP_H > mBitmap.getHeight()) ){
            Log.e( "SecureMedia", "[mkThumb_longest] error to locating image" );
        }

        if( (img_X%16 != 0) || (img_Y%16 != 0) ){
            Log.e( "SecureMedia", "[mkThumb_longest] error to locating position (which is not mutiple of 16)" );
        }

        // bmp is always a different object from the new canvas bitmap, so it is always recycled.
        // Callers must not use it after this call.
        if(mBitmap != bmp)
            bmp.recycle();

        return mBitmap;
    }


    private static int compressWithEXIF_CloudManager(OutputStream output, int quality, ExifInterface exifInterface,
                                                     Bitmap img_s_crop, Bitmap bg, int[] imgSizeRotated)
    {
        assert exifInterface != null;

        Matrix matrix = new Matrix();
        int[] srcImgSize = {img_s_crop.getWidth(), img_s_crop.getHeight()};
        // Fills imgSizeRotated with the post-rotation size, even when there are no tags. The true
        // return value drives the side swap in embedImage.
        boolean isModerateRotation = updateRotatedImageSize(exifInterface, srcImgSize, imgSizeRotated);

        if (exifInterface.getAllTags() != null) {
            // The matrix is built from the ORIENTATION tag before that tag is reset to 1 below.
            // Reversing the order would build an identity matrix.
            matrix = getRotationMatrix(exifInterface, img_s_crop.getWidth(), img_s_crop.getHeight());
            ExifOutputStream exifOutputStream = new ExifOutputStream(output, new ExifInterface());
            ExifData exifData = exifInterface.getExifData();
            exifData.removeThumbnailData();
            exifOutputStream.setExifData(exifData);

            // rotation is applied to the pixels, so the orientation becomes normal (1)
            exifInterface.setTagValue(ExifInterface.TAG_ORIENTATION, 0, (short) 1);

            output = exifOutputStream;
        }

        // The image is embedded at the same size it was decoded at. A different crop size changes
        // the centering offsets.
        Bitmap rotatedBitmap = embedImage(bg, img_s_crop, matrix, isModerateRotation);

        return rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output) ? RESULT_OK : ERROR_NOT_COMPRESSED;
    }

    private static int compressWithEXIF_CloudManager(OutputStream output, int quality, ExifInterface exifInterface,
                                                     Bitmap img_w_crop, int[] imgSizeRotated)
    {
        assert exifInterface != null;

        Matrix matrix = new Matrix();
        int[] srcImgSize = {img_w_crop.getWidth(), img_w_crop.getHeight()};
        // imgSizeRotated must have at least two elements. Index 0 receives the width and index 1
        // the height after rotation.
        updateRotatedImageSize(exifInterface, srcImgSize, imgSizeRotated);

        if (exifInterface.getAllTags() != null) {
            matrix = getRotationMatrix(exifInterface, img_w_crop.getWidth(), img_w_crop.getHeight());
            ExifOutputStream exifOutputStream = new ExifOutputStream(output, new ExifInterface());
            ExifData exifData = exifInterface.getExifData();
            exifData.removeThumbnailData();
            exifOutputStream.setExifData(exifData);

            // rotation is applied to the pixels, so the orientation becomes normal (1)
            exifInterface.setTagValue(ExifInterface.TAG_ORIENTATION, 0, (short) 1);

            output = exifOutputStream;
        }

        // With no tags the matrix stays identity, and createBitmap returns an unrotated copy.
        Bitmap rotatedBitmap = Bitmap.createBitmap(img_w_crop, 0, 0, img_w_crop.getWidth(), img_w_crop.getHeight(), matrix, true);

        return rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output) ? RESULT_OK : ERROR_NOT_COMPRESSED;
    }

    private static Bitmap rotateToProperOrientation(ExifInterface exifInterface, Bitmap image) {
        ExifTag tag = exifInterface.getTag(ExifInterface.TAG_ORIENTATION);
        if (tag != null) {
            // 1 is the normal orientation
            int orientation = tag.getValueAsInt(1);

            if (orientation != 1) {
                Matrix mtx = getRotationMatrix(exifInterface, image.getWidth(), image.getHeight());
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mtx, true);
                // Reset only after the pixels have been transformed, so the orientation is never
                // applied twice.
                exifInterface.setTagValue(ExifInterface.TAG_ORIENTATION, 0, (short) 1);
            }
        }

        return image;
    }

    private static boolean updateRotatedImageSize(ExifInterface exifInterface, int[] srcArr, int[] destArr){
        boolean isModerateRotate = false;

        ExifTag tag = exifInterface.getTag(ExifInterface.TAG_ORIENTATION);

        if (tag != null) {
            int orientation = tag.getValueAsInt(1);
            // transpose, rotate 90, transverse, rotate 270
            if (orientation == 5 ||
                    orientation == 6 ||
                    orientation == 7 ||
                    orientation == 8) {
                isModerateRotate = true;
            }
        }

        if(isModerateRotate){
            destArr[0] = srcArr[1];
            destArr[1] = srcArr[0];
        }
        else {
            destArr[0] = srcArr[0];
            destArr[1] = srcArr[1];
        }

        return isModerateRotate;
    }

    private static Matrix getRotationMatrix(ExifInterface exifInterface, int _width, int _height) {
        ExifTag tag = exifInterface.getTag(ExifInterface.TAG_ORIENTATION);
        Matrix mtx = new Matrix();
        // A missing tag, or any value outside 1 to 8, gives the identity matrix.
        if (tag != null) {
            int orientation = tag.getValueAsInt(1);

            switch (orientation) {
                case 1: // normal
                    break;
                case 2: // horizontal flip
                    mtx.postScale(-1.0f, 1.0f);
                    // The translate after the mirror brings the image, mirrored across x = 0, back
                    // into positive coordinates.
                    mtx.postTranslate(_width, 0);
                    break;
                case 3: // 180 degree rotation
                    mtx.preRotate(180f, _width/2, _height/2);
                    break;
                case 4: // vertical flip
                    mtx.postScale(-1.0f, 1.0f);
                    mtx.preRotate(180f, 0, _height/2);
                    break;
                case 5: // transpose
                    mtx.postScale(-1.f, 1.0f);
                    mtx.preRotate(90);
                    break;
                case 6: // 90 degree rotation
                    mtx.preRotate(90f, _height/2, _height/2);
                    break;
                case 7: // transverse
                    mtx.postScale(-1.f, 1.0f);
                    mtx.preRotate(270);
                    mtx.postTranslate(_height, _width);
                    break;
                case 8: // 270 degree rotation
                    mtx.preRotate(270);
                    mtx.postTranslate(0, _width);
                    break;
                default:
                    break;
            }
        }

        return mtx;
    }


    public static  int downscaleToSize_CloudManager(InputStream inputJpeg, OutputStream outputJpeg, int width,
                                                    int height, int quality, InputStream inputImg_bg, int[] imgSizeRotated) throws IOException
    {
        try {
            ExifInterface exifInterface = readEXIFHeaderFromStream(inputJpeg);

            try {
                Bitmap image = BitmapUtils.decodeScaledStream(inputJpeg, width, height);
                // decodeStream returns null when inputImg_bg cannot be decoded. That null is
                // passed on to Canvas.drawBitmap in embedImage.
                Bitmap bg = BitmapFactory.decodeStream(inputImg_bg);
                return compressWithEXIF_CloudManager(outputJpeg, quality, exifInterface, image, bg, imgSizeRotated);
            } catch (IOException ioe) {
                return ERROR_COMPRESSION_IO_EXCEPTION;
            }
        } catch (NotJpegException jpegException) {
            return ERROR_NOT_JPEG;
        } finally {
            outputJpeg.close();
        }
    }

    public static  int downscaleToSize_CloudManager(InputStream inputJpeg, OutputStream outputJpeg, int width,
                                                    int height, int quality, int[] imgSizeRotated) throws IOException
    {
        try {
            ExifInterface exifInterface = readEXIFHeaderFromStream(inputJpeg);

            try {
                Bitmap image = BitmapUtils.decodeScaledStream(inputJpeg, width, height);
                return compressWithEXIF_CloudManager(outputJpeg, quality, exifInterface, image, imgSizeRotated);
            } catch (IOException ioe) {
                return ERROR_COMPRESSION_IO_EXCEPTION;
            }
        } catch (NotJpegException jpegException) {
            return ERROR_NOT_JPEG;
        } finally {
            outputJpeg.close();
        }
    }

    public static  int downscaleToSize_CloudManager_crop(InputStream inputJpeg, OutputStream outputJpeg, int width,
                                                    int height, int quality, Bitmap inputBitmap_bg, int[] imgSizeRotated) throws IOException
    {
        try {
            ExifInterface exifInterface = readEXIFHeaderFromStream(inputJpeg);

            try {
                // The width and height parameters are ignored, and the crop is always 144x144.
                // With the 208 canvas this places the image at offset 32,32.
                Bitmap image = BitmapUtils.decodeScaledCroppedStream(inputJpeg, 144, 144); // width and height arguments are not used.
                return compressWithEXIF_CloudManager(outputJpeg, quality, exifInterface, image, inputBitmap_bg, imgSizeRotated);
            } catch (IOException ioe) {
                return ERROR_COMPRESSION_IO_EXCEPTION;
            }
        } catch (NotJpegException jpegException) {
            return ERROR_NOT_JPEG;
        } finally {
            outputJpeg.close();
        }
    }


    private static ExifInterface readEXIFHeaderFromStream(InputStream inputJpeg) throws IOException, NotJpegException {

        // The mark limit is Integer.MAX_VALUE so the rewinds below can return to the start
        // whatever the file size. Whether a stream without mark support can be rewound depends on
        // JpegStreamUtils.rewindStream.
        if( inputJpeg.markSupported() )
            inputJpeg.mark( Integer.MAX_VALUE );

        // The stream is rewound before throwing, so a caller can still read it from the start
        // after a NotJpegException.
        if ( ! JpegStreamUtils.readAndCheckIfJpegInputStream(inputJpeg) ) {
            JpegStreamUtils.rewindStream(inputJpeg);
            throw new NotJpegException();
        }
        // read exif information
        JpegStreamUtils.rewindStream(inputJpeg);
        ExifInterface exifInterface = new ExifInterface();
        try {
            // An EXIF read failure is only logged. The empty ExifInterface is returned, and the
            // image is still resized.
            exifInterface.readExif(inputJpeg);
        } catch (IOException e) {
            Log.e("JPEG_RESIZER", "In readExif(): "+ e);
        }
        // Every caller decodes the pixels next, so the stream is left at its start.
        JpegStreamUtils.rewindStream(inputJpeg);
        return exifInterface;
    }

    public static Bitmap Image_embedding(Bitmap bmp,Bitmap bg){
        //  EMBEDDING to background
        final int max_t = 208,
                min_t = 8;
        int img_X,
                img_Y;

        // center inside the 208x208 canvas, aligned to a multiple of 16
        img_X = ( max_t - min_t -( bmp.getWidth() - min_t ) ) / 2 + min_t;
        img_X = ( img_X >> 4 ) << 4;
        img_Y = ( max_t - min_t -( bmp.getHeight() - min_t ) ) / 2 + min_t;
        img_Y = ( img_Y >> 4 ) << 4;
        // When the image fills the width, the vertical offset is also forced to 0.
        if( img_X == 0 ) img_Y = 0;

        Bitmap mBitmap = null;
        Canvas mCanvas = null;

        if( img_X == 0){
            mBitmap = Bitmap.createBitmap( 208, 208, Bitmap.Config.ARGB_8888 );
        }
        else{
            mBitmap = Bitmap.createBitmap( 208, 208, Bitmap.Config.ARGB_8888 );
        }

        if ( mBitmap == null ) {
            Log.e( "SecureMedia", "Failed to make BITMAP(1)!" );
        }
        else if ( bg == null ) {
            mBitmap = null ;
            Log.e( "SecureMedia", "Failed to make BITMAP(2)!" );
        }else{
            mCanvas = new Canvas( mBitmap );
            mCanvas.drawBitmap( bg, 0, 0, null );		// base image
            mCanvas.drawBitmap( bmp, img_X, img_Y, null );

            if( (img_X < 0) ||
                    (img_Y < 0) || (img_X + bmp.getWidth() > mBitmap.getWidth()) ||
                    (img_Y + bmp.getHeight() > mBitmap.getHeight()) ){
                Log.e( "SecureMedia", "[mkThumb_longest] error to locating image" );
            }

            if( (img_X%16 != 0) || (img_Y%16 != 0) ){
                Log.e( "SecureMedia", "[mkThumb_longest] error to locating position (which is not mutiple of 16)" );
            }

            // After drawing, bmp is recycled. Callers must not use it after this call.
            if(mBitmap != bmp)
                bmp.recycle();
        }

        return mBitmap;
    }

    /**
     * Signals a failed JPEG header check. The public methods turn it into ERROR_NOT_JPEG.
     */
    public static class NotJpegException extends Exception {
    }
}
