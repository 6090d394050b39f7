/*
 * Locks, unlocks and inspects JPEG and PNG images through static entry points that delegate to
 * Sjpeg calls. Each public operation first runs a bounds-only BitmapFactory decode to read the
 * MIME type, then dispatches to a JPEG or PNG helper. Locking builds two thumbnails from the
 * source before one Sjpeg call writes the target: one is fitted into 640x640, and the other is
 * cropped and placed on a background bitmap. The lock, unlock, thumbnail, metadata and lock-check
 * methods return 0 on success (isLocked may also return 1), or a negative code made from an
 * operation base such as ERR_LOCK plus a smaller offset. When source and target paths are equal,
 * lock and unlock write to a temporary file and move it over the source only after success.
 */
package com.android.securejpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import dalnenor.is.iot.disc.jpeg.utils.BitmapUtils;
import dalnenor.is.iot.disc.jpeg.utils.JpegResizer;
import dalnenor.is.iot.disc.jpeg.utils.JpegStreamUtils;

public class SecureMedia {
	

	private static final String LOGTAG = "SecureMedia";
	
	/**
	 * Offsets that callers add to an operation base below. For example, ERROR_UnsupportedType +
	 * ERR_LOCK gives -1142, and ERROR_OutOfMemory + ERR_ISLOCK gives -1580.
	 */
	public static final int ERROR_REP_TEMPORARY_FILE = -1 ;
    public static final int ERROR_DEL_TEMPORARY_FILE = -2 ;
    public static final int ERROR_Failed_to_ReadFile = -10;
    public static final int ERROR_Failed_to_WriteFile = -20;
    public static final int ERROR_Failed_to_MakeThumb = -30;
    public static final int ERROR_UnsupportedSize  = -40;
    public static final int ERROR_UnsupportedRatio  = -41;
    public static final int ERROR_UnsupportedType = -42;
    public static final int ERROR_OutOfMemory = -80;
    public static final int ERROR_IOException = -90;
	
    //lock error check
    public static final int ERR_LOCK = -1100;
    
    //unlock error check
    public static final int ERR_UNLOCK = -1200;
    /**
     * Operation bases. A nonzero Sjpeg result is shifted by the matching base, so a Sjpeg result
     * of -3 during unlock is returned as -1203.
     */
    public static final int ERR_GETCLEANTHUMB = -1300;
    public static final int ERR_GETMETA = -1400;
    public static final int ERR_ISLOCK = -1500;
    public static final int ERR_GETTHUMB = -1600;
    public static final int ERR_GETCLEANTHUMB_GETSIZE = -1700;

    // Parameter for thumbnail
    static final int MAX_THUMB_FILESIZE = 200*1024;
    /**
     * Width and Height form the box for the longest-side thumbnail. A source larger than 640 in
     * either dimension is fitted into it with its aspect ratio kept.
     */
    static final int	Width = 640;
    static final int	Height = 640;
    static final int    bg_color = 0xff3b98da;
    static final int MARGIN_THUMB = 1024; // 1024 byte
    static final int MAX_ASPECT_RATIO = 40;
    /**
     * lock refuses sources narrower or shorter than this with ERROR_UnsupportedSize + ERR_LOCK,
     * which is -1140.
     */
    static final int MIN_SIZE = 16;
    /**
     * JPEG quality for every thumbnail compressed here, except the quality-60 re-encode done by
     * the isLocked helpers.
     */
    static final int 	Quality	= 50;
	

	/**
	 * Scans at most the first MAX_THUMB_FILESIZE (200 KB) bytes for a 0xFF 0xD9 pair. It jumps
	 * over each 0xFF 0xEx segment using that segment's two-byte big-endian length, so bytes inside
	 * those segments are never matched.
	 */
	private static int find_EOI(byte[] buffer) {
		int ret = -1;
		int limit = Math.min(MAX_THUMB_FILESIZE, buffer.length);
		// The bound is limit - 1 so that buffer[i + 1] is always inside the array.
		for (int i = 0; i < limit - 1; i++) {
			if (buffer[i] == (byte) 0xFF) {
				if ((byte) (buffer[i + 1] & 0xF0) == (byte) (0xE0)) {
					// A segment header too close to the end to hold its two length bytes stops the
					// scan, and the method returns -1.
					if (i + 3 >= buffer.length) {
						break;
					}
					// The 0xff00 mask cancels the sign extension of a negative byte, so a high
					// length byte of 0x80 contributes 32768 rather than a negative value.
					int size = ((buffer[i + 2] * 256) & 0xff00)
							+ (buffer[i + 3] & 0xff);
					// Adding size + 1, plus the loop's own i++, moves i by size + 2. A header at
					// offset 2 with length 16 resumes the scan at 20, just past the marker and its
					// segment.
					i += (size + 1);
				} else if (buffer[i + 1] == (byte) 0xD9) {
					// Returns the offset just after the pair, so bytes [0, result) hold everything
					// up to and including it.
					return i + 2;
				}
			}
		}
		// Reached when no pair lies in the scanned range. unlock_getSize subtracts this value
		// directly.
		return ret;
	}

	/**
	 * Output-size bound for locking: the input length plus the 200 KB thumbnail allowance. A
	 * 1,000,000-byte input gives 1,204,800.
	 */
	public static int lock_getSize(byte[] buffer) {
		int size = 0;
		size = MAX_THUMB_FILESIZE + buffer.length;
		return size;
	}

	/**
	 * Counts the bytes after the first end pair, minus 32. A 500,000-byte buffer whose pair ends
	 * at 150,000 gives 349,968; when find_EOI returns -1 the result is length - 31.
	 */
	public static int unlock_getSize(byte[] buffer) {
		int size = 0;
		size = buffer.length - find_EOI(buffer) - 32;
		return size;
	}

	/**
	 * Sizes a clean thumbnail from the header type. JPEG always gives the fixed 200 KB allowance,
	 * PNG reads a size stored in the buffer, and any other decodable type leaves the result at 0.
	 */
	public static int getCleanThumb_getSize(byte[] buffer) {
		int ret = 0;

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(buffer, 0, buffer.length, option);

		Log.d(LOGTAG, "Thumb Buf Size : " + buffer.length);

		if (option.outMimeType !=  null) {
			if (option.outMimeType.equals("image/jpeg")) {
				ret = getCleanThumb_jpg_getSize(buffer);
			} else if (option.outMimeType.equals("image/png")) {
				ret = getCleanThumb_png_getSize(buffer);
			}

			Log.d(LOGTAG, "Thumb Size  : " + ret);

		} else {
			// An undecodable buffer yields -1710.
			ret = ERR_GETCLEANTHUMB_GETSIZE - 10;
		}

		return ret;
	}

	/**
	 * Ignores the buffer and always returns MAX_THUMB_FILESIZE.
	 */
	private static int getCleanThumb_jpg_getSize(byte[] buffer) {
		return MAX_THUMB_FILESIZE;
	}

	private static int getCleanThumb_png_getSize(byte[] buf) {
		int size = 0;
		// Finds the first occurrence of the four-byte pattern. The bound keeps the pattern bytes
		// inside the array.
		for (int i = 0; i < buf.length - 4; i++) {
			if (buf[i] == (byte) 0xae && buf[i + 1] == (byte) 0x42
					&& buf[i + 2] == (byte) 0x60 && buf[i + 3] == (byte) 0x82) {
				// Together with the loop variable's position, this makes the size field start 303
				// bytes after the pattern. A pattern at offset 1000 is read from bytes 1303 to
				// 1306.
				i += (3 + 300);

				// If fewer than four bytes remain, the scan stops and 0 is returned. It also
				// returns 0 when the pattern is absent.
				if (i + 4 <= (buf.length)) {
					// Little-endian assembly: the bytes 0x10 0x27 0x00 0x00 give 10000.
					size += ((int) (buf[i + 0]) & 0x000000FF);
					size += ((int) (buf[i + 1]) & 0x000000FF) << 8;
					size += ((int) (buf[i + 2]) & 0x000000FF) << 16;
					size += ((int) (buf[i + 3]) & 0x000000FF) << 24;
				}

				break;
			}
		}
		return size;
	}

	/**
	 * Decodes the background image from a file and delegates to the Bitmap overload. A background
	 * that fails to decode returns -1110 without touching any file.
	 */
	public static int lock(String sourceImagePath, String targetImagePath,
			String backImagePath) {
		Bitmap bmp_background = BitmapFactory.decodeFile(backImagePath);
		int ret;
		if(bmp_background == null)
		{
			 ret = ERR_LOCK - 10;
		}else{
			ret = lock(sourceImagePath, targetImagePath, bmp_background);
		}
		return ret;
	}

	public static int lock(String sourceImagePath, String targetImagePath,
			Bitmap backImage) {
		Log.d(LOGTAG, "[lock] start");

		// An in-place lock writes to a side file first, so the source is left unchanged unless
		// locking succeeds.
		boolean b_overwrite = sourceImagePath.equals(targetImagePath);

		if (b_overwrite) {
			Log.d(LOGTAG, "[lock] create temporary file");
			targetImagePath += ".temp";
			// Appends a random digit from 0 to 8 until the name is free, for example "a.jpg.temp"
			// then "a.jpg.temp4".
			while (new File(targetImagePath).exists()) {
				targetImagePath += new Random().nextInt(9);
			}
		}

		int ret;
		BitmapFactory.Options option = new BitmapFactory.Options();

		option.inJustDecodeBounds = true;
		// A bounds-only decode fills outMimeType, outWidth and outHeight without allocating
		// pixels.
		BitmapFactory.decodeFile(sourceImagePath, option);
		if (option.outMimeType != null) {
			if((option.outWidth < MIN_SIZE ) || (option.outHeight < MIN_SIZE))
			{
				ret = ERROR_UnsupportedSize + ERR_LOCK;
			}
			else{
				if (option.outMimeType.equals("image/jpeg")) {
					ret = lock_jpg(sourceImagePath, targetImagePath, backImage);
				} else if (option.outMimeType.equals("image/png")) {
					ret = lock_png(sourceImagePath, targetImagePath, backImage);
				} else {
					ret = ERROR_UnsupportedType + ERR_LOCK;
				}
			}
		} else {
			// A file BitmapFactory cannot identify returns -1110.
			ret = ERR_LOCK - 10;
		}
		
		// Finishes the result file. On success with overwrite it replaces the source; on success
		// without overwrite the target stays as written.
		File from = new File(targetImagePath);
		if (from.exists()) {
			if (ret == 0) {
				if (b_overwrite) {
					File to = new File(sourceImagePath);
					// If rename fails (for example across filesystems), the temp file is copied
					// byte by byte onto the source and then deleted if the copy succeeded.
					if (!from.renameTo(to)) {
						Log.d(LOGTAG, "[lock] Replace file manually");
						byte[] buf = new byte[1024];
						FileInputStream ffrom;
						try {
							ffrom = new FileInputStream(from);
							FileOutputStream fto = new FileOutputStream(to);
							int read = 0;
							while (-1 != (read = ffrom.read(buf, 0, buf.length))) {
								fto.write(buf, 0, read);
							}
							ffrom.close();
							fto.close();
						} catch (IOException e) {
							Log.e(LOGTAG,
									"[lock] Failed to replace file (IOException error)!");
							// A copy failure overrides ret = 0 with -1101. A delete failure after
							// a successful copy overrides it with -1102.
							ret = ERR_LOCK - 1;
						}
						if (ret == 0 && !from.delete()) {
							Log.e(LOGTAG,
									"[lock] Failed to delete temporary file!");
							ret = ERR_LOCK- 2;
						}
					}
				}
			} else {
				// On any failure, whatever exists at the target path is deleted. This also happens
				// when the caller gave a distinct target path.
				if (!from.delete()) {
					Log.e(LOGTAG, "[lock] Failed to delete temporary file!");
				} else {
					Log.d(LOGTAG, "[lock] Delete failed file");
				}
			}
		} else {
			Log.d(LOGTAG, "[lock] Result file was not created");
		}
		return ret;
	}
			
	/**
	 * Builds the longest-side and cropped JPEG thumbnails in memory, then passes both with the
	 * source path to Sjpeg.jpeg_to_sjpeg, which writes the target. Both thumbnail steps must
	 * return 0 before Sjpeg is called.
	 */
	private static int lock_jpg(String sourceImagePath, String targetImagePath,
			Bitmap backImage) {
		Log.d(LOGTAG, "[lock::lock_jpg] start");

		// This default is only returned if ret is never reassigned. Both branches below reassign
		// it.
		int ret = ERR_LOCK - 80;
		
		try {
			ByteArrayOutputStream crop_thumbs_outs = new ByteArrayOutputStream();
			ByteArrayOutputStream longest_thumbs_outs = new ByteArrayOutputStream();
			int[] return_value_mkThumb;

			int[] return_value_mkThumb4getcleanthumb = mkThumb_longest_CloudManager(
					sourceImagePath, longest_thumbs_outs);

			Log.d(LOGTAG, "[lock::lock_jpg::mkThumb] " + sourceImagePath
					+ " : longest_thumbs_outs size : "
					+ longest_thumbs_outs.size());

			return_value_mkThumb = mkThumb_crop_CloudManager(sourceImagePath,
					crop_thumbs_outs, backImage);

			// merge return_values
			ret = return_value_mkThumb[0]
					+ return_value_mkThumb4getcleanthumb[0];
			// The dimensions passed to Sjpeg come from the cropped thumbnail's result, not from
			// the longest-side one.
			int targetWidth = return_value_mkThumb[1];
			int targetHeight = return_value_mkThumb[2];

			Log.d(LOGTAG, "[lock::lock_jpg::mkThumb] ret: " + ret + " w:"
					+ targetWidth + " h:" + targetHeight);

			// If either thumbnail step failed (for example with -10 when the file cannot be
			// opened), the sum logged above is discarded and -1130 is returned instead.
			if (return_value_mkThumb[0] == 0
					&& return_value_mkThumb4getcleanthumb[0] == 0) {
				Log.d(LOGTAG, "[lock::lock_jpg::native] input  : " + sourceImagePath);
				Log.d(LOGTAG, "[lock::lock_jpg::native] output : " + targetImagePath);
				ret = Sjpeg.jpeg_to_sjpeg(sourceImagePath,
							crop_thumbs_outs.toByteArray(), targetImagePath,
							crop_thumbs_outs.size(),
							longest_thumbs_outs.toByteArray(),
							longest_thumbs_outs.size(), targetWidth,
							targetHeight);
				Log.d(LOGTAG, "[lock::lock_jpg::native] ret: " + ret);
				crop_thumbs_outs.close();
				longest_thumbs_outs.close();

				// A Sjpeg failure of -7 becomes -1107, and success stays 0.
				if (ret != 0) {
					ret = ret - 1100;
				}

			} else {
				ret = ERR_LOCK - 30;
			}

		} catch (OutOfMemoryError E) {
			// Running out of memory anywhere in this method returns -1180.
			return ERROR_OutOfMemory + ERR_LOCK;
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException from the thumbnail steps returns -1190.
			ret = ERR_LOCK - 90;
		}
		return ret;
	}
	
	
	/**
	 * PNG lock path. It builds a longest-side JPEG and a cropped thumbnail embedded in the
	 * background, converts the framed image with Sjpeg.png_to_spng_v2, then re-encodes it as PNG.
	 * It repeats this, growing a size reservation, until the PNG frame plus the JPEG thumbnail
	 * fit. Sjpeg.unifying_encrypted_image_v2 then writes the target.
	 */
	private static int lock_png(String sourceImagePath, String targetImagePath, Bitmap backImage)
	{
		Log.d(LOGTAG, "[lock::lock_png] start");
		
		int ret = -1;
		ByteArrayOutputStream jpg_frame_thumbs_outs = null;
		ByteArrayOutputStream png_frame_thumb_outs = null;
		byte[] dst_buf = null; 
		try
		{
			int[] return_value_mkThumb = new int[3];
			ByteArrayOutputStream jpg_thumbs_outs;
			try{
				jpg_thumbs_outs = new ByteArrayOutputStream();
			}catch(OutOfMemoryError e)
			{
				return ERR_LOCK - 80;
			}
			
			// Both thumbnail helpers share return_value_mkThumb, so the call order matters. The
			// crop helper overwrites slots 1 and 2 with 144, and it sets slot 0 to 0 only when the
			// source opens, so a failure from the longest-side helper can survive into the check
			// below.
			Bitmap jpg_thumb_bmp2 = mkThumb_longest_CloudManager_png(sourceImagePath, return_value_mkThumb);
			Bitmap jpg_thumb_bmp = mkThumb_crop_CloudManager_png(sourceImagePath, return_value_mkThumb);
			
			Log.d(LOGTAG, "[lock::lock_png::mkThumb] ret: " + return_value_mkThumb[0] + " w:"
					+ return_value_mkThumb[1] + " h:" + return_value_mkThumb[2]);
			
			// A nonzero status or either missing bitmap returns -1130.
			if ((return_value_mkThumb[0] != 0) || (jpg_thumb_bmp == null) || (jpg_thumb_bmp2 == null)) {
				Log.e(LOGTAG, "[lock::lock_png::mkThumb] ret: " + return_value_mkThumb[0] + " null? :"
						+ (jpg_thumb_bmp == null));
				jpg_thumbs_outs.close();
				ret = ERR_LOCK - 30;
				return ret;
			}
			
			final int num_sample = jpg_thumb_bmp.getWidth() * jpg_thumb_bmp.getHeight();
			
			// The ratio falls linearly with the cropped thumbnail's pixel count. A 144x144 bitmap
			// gives 20736 samples and a ratio of about 2.63.
			final double png_jpeg_ratio = 2.700875547217 - 3.420106316e-06 * num_sample;
			
			// save the longest-side thumb (jpeg)
			jpg_thumb_bmp2.compress(Bitmap.CompressFormat.JPEG,
					Quality,
					jpg_thumbs_outs);
			
			// embed the cropped thumb into the background
			Bitmap png_thumb_bmp = JpegResizer.Image_embedding(jpg_thumb_bmp, backImage);
			
			// If embedding into the background yields no bitmap, this returns -1130.
			if(png_thumb_bmp == null)
			{
				Log.d(LOGTAG, "[lock::lock_png] Embedding image(failed)");
				ret = ERR_LOCK -30;
				return ret;
			}

			
			Log.d(LOGTAG, "[lock::lock_png] Embedding image(success)");
			
			try{
				jpg_frame_thumbs_outs = new ByteArrayOutputStream();
			}catch(OutOfMemoryError e)
			{
				jpg_thumbs_outs.close();
				return ERR_LOCK - 80;
			}
			
			png_thumb_bmp.compress(Bitmap.CompressFormat.JPEG,
					Quality,
					jpg_frame_thumbs_outs);

			int[] ret_size = new int[1];
			// Seeds the length passed to Sjpeg with the framed JPEG's size plus 51200 bytes, which
			// matches the dst_buf capacity allocated below.
			ret_size[0] = jpg_frame_thumbs_outs.size() + 51200;
			
			// The first reservation estimate is the framed JPEG size scaled by the ratio, plus the
			// longest-side JPEG size.
			int reserved_size_for_less = (int) (png_jpeg_ratio * jpg_frame_thumbs_outs.size()) + (jpg_thumbs_outs.size());
			// Starts one byte over the reservation so the loop body always runs at least once.
			int temp_size = reserved_size_for_less + 1;
			int diff = 0;
			
			int loop_cnt = 1;
			
			Log.d(LOGTAG, "[lock::lock_png::native] make blurred image");
			
			// enlarge the reserved size until the PNG frame and the JPEG thumb fit into it
			while(temp_size > reserved_size_for_less)
			{
				try{
					// Each pass allocates a fresh output buffer of the framed JPEG size plus 51200
					// bytes. An allocation failure returns -1580.
					dst_buf = new byte[jpg_frame_thumbs_outs.size() + 51200];
				}catch(OutOfMemoryError e)
				{
					return -1580;
				}
				
				// The reservation grows by the previous overshoot plus 2048. With a reservation of
				// 50000, the first pass makes it 52048; a combined size of 55000 sets diff to
				// 2952, and the next pass reserves 52048 + 2952 + 2048 = 57048.
				reserved_size_for_less += diff + ( 1024 * 2);
				
				// After this call, ret_size[0] is used as the number of bytes to decode from
				// dst_buf, so it must count the valid bytes written there.
				ret = Sjpeg.png_to_spng_v2(jpg_frame_thumbs_outs.toByteArray(), dst_buf, jpg_frame_thumbs_outs.size(), ret_size, reserved_size_for_less, return_value_mkThumb[1], return_value_mkThumb[2]);
				
				try{
					png_frame_thumb_outs = new ByteArrayOutputStream();
				}catch(OutOfMemoryError e)
				{
					jpg_thumbs_outs.close();
					return ERR_LOCK - 80;
				}
				
				// Decodes the Sjpeg output and re-encodes it as PNG. PNG ignores the quality
				// argument, so 0 has no effect.
				BitmapFactory.decodeByteArray(dst_buf, 0, ret_size[0])
						.compress(Bitmap.CompressFormat.PNG, 0,
								png_frame_thumb_outs);
				
				// The loop ends once the PNG frame plus the longest-side JPEG is no larger than
				// the reservation.
				temp_size = png_frame_thumb_outs.size() + jpg_thumbs_outs.size();
				
				if(temp_size > reserved_size_for_less)
				{
					diff = temp_size - reserved_size_for_less;
				}
				loop_cnt++;
			}

			Log.d(LOGTAG, "[lock::lock_png::native] make blurred image ret: " + ret);
			// Only the Sjpeg result of the last pass is checked. A nonzero result returns that
			// value minus 1100.
			if(ret != 0)
			{
				return ret - 1100;
			}
			
			jpg_frame_thumbs_outs.close();
			
			Log.d(LOGTAG, "[lock::lock_png::native] input : " + sourceImagePath);
			Log.d(LOGTAG, "[lock::lock_png::native] output: " + targetImagePath);

			// Writes the target from the source path, the PNG frame and the longest-side JPEG. A
			// nonzero result is shifted by -1100 below.
			ret = Sjpeg.unifying_encrypted_image_v2(sourceImagePath, targetImagePath,
						png_frame_thumb_outs.toByteArray(), jpg_thumbs_outs.toByteArray(),
						png_frame_thumb_outs.size(), jpg_thumbs_outs.size());
			
			Log.d(LOGTAG, "[lock::lock_png::native] ret: " + ret );
			
			
			if( ret != 0)
			{
				ret = ret - 1100;
			}
		}catch (OutOfMemoryError e)
		{
			// Any other memory failure inside the method returns -1580.
			ret = -1580;
		} catch (IOException e) {
			e.printStackTrace();
			ret = ERR_LOCK -90;
		}
		
		return ret;
	}
	
	
	
	/**
	 * Unlocks with the same MIME dispatch, temporary-file handling and cleanup as lock(String,
	 * String, Bitmap), using ERR_UNLOCK as the base. An unknown type gives -1242, and an
	 * undecodable file gives -1210.
	 */
	public static int unlock(String sourceImagePath, String targetImagePath) {
		Log.d(LOGTAG, "[unlock] start");
		
		boolean b_overwrite = sourceImagePath.equals(targetImagePath);

		if (b_overwrite) {
			Log.d(LOGTAG, "[unlock] create temporary file");
			targetImagePath += ".temp";
			while (new File(targetImagePath).exists()) {
				targetImagePath += new Random().nextInt(9);
			}
		}


		int ret;
        BitmapFactory.Options option = new BitmapFactory.Options();

        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceImagePath, option);

        if (option.outMimeType !=  null) {
            if (option.outMimeType.equals("image/jpeg")) {
                ret = unlock_jpg(sourceImagePath, targetImagePath);
            }
            else if (option.outMimeType.equals("image/png")) {
                ret = unlock_png(sourceImagePath, targetImagePath);
            }
            else {
                ret = ERROR_UnsupportedType + ERR_UNLOCK;
            }
        } else {
            ret = ERR_UNLOCK - 10;
        }


		// Same completion rules as lock. On failure the file at the target path is removed; on
		// success with overwrite the temporary file replaces the source by rename, or by copy then
		// delete.
		File from = new File(targetImagePath);
		if (from.exists()) {
			if (ret == 0) {
				if (b_overwrite) {
					File to = new File(sourceImagePath);
					if (!from.renameTo(to)) {
						Log.d(LOGTAG, "[unlock] Replace file manually");
						byte[] buf = new byte[1024];
						FileInputStream ffrom;
						try {
							ffrom = new FileInputStream(from);
							FileOutputStream fto = new FileOutputStream(to);
							int read = 0;
							while (-1 != (read = ffrom.read(buf, 0, buf.length))) {
								fto.write(buf, 0, read);
							}
							ffrom.close();
							fto.close();
						} catch (IOException e) {
							Log.e(LOGTAG,
									"[unlock] Failed to replace file (IOException error)!");
							ret = ERR_UNLOCK - 1;
						}
						if (ret == 0 && !from.delete()) {
							Log.e(LOGTAG,
									"[unlock] Failed to delete temporary file!");
							ret = ERR_UNLOCK - 2;
						}
					}
				}
			} else {
				if (!from.delete()) {
					Log.e(LOGTAG, "[unlock] Failed to delete temporary file!");
				} else {
					Log.d(LOGTAG, "[unlock] Delete failed file");
				}
			}
		} else {
			Log.d(LOGTAG, "[unlock] Result file was not created");
		}
		Log.d(LOGTAG, "[unlock] end -> ret: " + ret);
		return ret;
	}

	private static int unlock_jpg(String inputImagePath, String outputImagePath) {
		Log.d(LOGTAG, "[unlock::unlock_jpg] start");
		Log.d(LOGTAG, "[unlock::unlock_jpg::native] input : " + inputImagePath);
		Log.d(LOGTAG, "[unlock::unlock_jpg::native] output: " + outputImagePath);
		// Sjpeg.sjpeg_to_jpeg writes the restored file. A nonzero result is shifted by -1200.
		int ret = Sjpeg.sjpeg_to_jpeg(inputImagePath, outputImagePath);
		Log.d(LOGTAG, "[unlock::unlock_jpg::native] ret: " + ret);
        if (ret != 0) {
            ret = ret - 1200;
        }
		return ret;
	}

	private static int unlock_png(String inputImagePath, String outputImagePath) {
		Log.d(LOGTAG, "[unlock::unlock_png] start");
		Log.d(LOGTAG, "[unlock::unlock_png::native] input : " + inputImagePath);
		Log.d(LOGTAG, "[unlock::unlock_png::native] output: " + outputImagePath);
		// PNG counterpart of unlock_jpg, with the same -1200 shift for a nonzero result.
		int ret = Sjpeg.spng_to_png_v2(inputImagePath, outputImagePath);
		Log.d(LOGTAG, "[unlock::unlock_png::native] ret: " + ret);
        if (ret != 0) {
            ret = ret - 1200;
        }
		return ret;
	}

	/**
	 * Extracts a clean thumbnail from an in-memory image into targetImageStream and reports its
	 * length through out_size. An unknown type gives -1342, and undecodable bytes give -1310.
	 */
	public static int getCleanThumb(byte[] sourceImageStream,
			byte[] targetImageStream, int[] out_size, int real_w, int real_h) {
		Log.d(LOGTAG, "[getCleanThumb] start");

		int ret;
        BitmapFactory.Options option = new BitmapFactory.Options();

        option.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(sourceImageStream, 0, sourceImageStream.length,
				option);
        if (option.outMimeType != null) {
            if (option.outMimeType.equals("image/jpeg")) {
                ret = getCleanThumb_jpg(sourceImageStream, targetImageStream, out_size, real_w, real_h);
            }
            else if (option.outMimeType.equals("image/png")) {
                // The PNG path does not use real_w or real_h.
                ret = getCleanThumb_png(sourceImageStream, targetImageStream, out_size);
            }
            else {
                ret = ERROR_UnsupportedType + ERR_GETCLEANTHUMB;
            }
        } else {
            ret = ERR_GETCLEANTHUMB - 10;
        }

		Log.d(LOGTAG, "[getCleanThumb] end -> ret: " + ret);

		return ret;
	}

	private static int getCleanThumb_jpg(byte[] sourceImageStream,
			byte[] targetImageStream, int[] out_size, int real_w, int real_h) {
		Log.d(LOGTAG, "[getCleanThumb::getCleanThumb_jpg] start");
        // The result is 0 on success; otherwise the Sjpeg code is shifted by -1300.
        int ret = Sjpeg.get_clean_thumb_stream(sourceImageStream, targetImageStream, sourceImageStream.length, out_size, real_w, real_h);
		Log.d(LOGTAG, "[getCleanThumb::getCleanThumb_jpg::native] ret: " + ret);
        if (ret != 0) {
			ret = ret - 1300;
        }
		return ret;
	}

	private static int getCleanThumb_png(byte[] sourceImageStream,
			byte[] targetImageStream, int[] target_size) {
		Log.d(LOGTAG, "[getCleanThumb::getCleanThumb_png] start");
        // Same -1300 shift as the JPEG path.
        int ret = Sjpeg.get_clean_thumb_png_stream_v2(sourceImageStream, targetImageStream, sourceImageStream.length, target_size);
		Log.d(LOGTAG, "[getCleanThumb::getCleanThumb_png::native] ret: " + ret);
        if (ret != 0) {
			ret = ret - 1300;
        }
		return ret;
	}

	/**
	 * Crops a real_w x real_h region from the image file at an offset computed for a
	 * 208-pixel-wide frame, and writes it to targetImagePath as a quality-50 JPEG.
	 */
	public static int getThumb(String sourceImagePath, String targetImagePath, int real_w, int real_h) {
		Log.d(LOGTAG, "[getThumb] File I/O start");
		Log.d(LOGTAG, "[getThumb] input : " + sourceImagePath);
		Log.d(LOGTAG, "[getThumb] output : " + targetImagePath);
		int ret = 0;
		try {
			BitmapFactory.Options option = new BitmapFactory.Options();

			// Centres the region in 208 pixels and rounds the offset to the nearest multiple of
			// 16. For real_w = 144: (64 / 2 + 8) >> 4 << 4 = 32. For real_w = 100: 62 rounds down
			// to 48.
			int l = (((208 - real_w) / 2 + 8) >> 4) << 4;
			int t = (((208 - real_h) / 2 + 8) >> 4) << 4;

			// A region as wide as the frame, such as real_w = 208, gives l = 0 and also forces the
			// top offset to 0.
			if (l == 0) {
				t = 0;
			}

			Log.d(LOGTAG, "[getThumb] l: " + l + " t: " + t);
			Rect bounds = new Rect(l, t, l + real_w, t + real_h);

			try {
				BitmapRegionDecoder bmp_region_dec = BitmapRegionDecoder.newInstance(sourceImagePath, true);

				option.inJustDecodeBounds = false;

				FileOutputStream outs = null;
				try {
					outs = new FileOutputStream(targetImagePath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e(LOGTAG, "Failed to write file(" + targetImagePath
							+ ")");
					// An unopenable output path returns -1620.
					ret = ERROR_Failed_to_WriteFile + ERR_GETTHUMB;
					return ret;
				}

				bmp_region_dec.decodeRegion(bounds, option).compress(
						Bitmap.CompressFormat.JPEG, Quality, outs);

				bmp_region_dec.recycle();

				Log.d(LOGTAG, "[getThumb] RegionDecoder");

			} catch (IOException e) {
				e.printStackTrace();
				// An IOException from the region decoder returns -1690.
				ret = ERR_GETTHUMB - 90;
			}
		} catch (OutOfMemoryError E) {
			// Running out of memory returns -1680.
			ret = ERR_GETTHUMB - 80;
		}
		return ret;
	}

	/**
	 * Stream version of getThumb. It decodes the input, re-encodes it as a quality-50 JPEG, and
	 * then crops the same centred region from that JPEG.
	 */
	public static int getThumb(byte[] sourceImageStream,
			byte[] targetImageStream, int[] out_size, int real_w, int real_h) {
		Log.d(LOGTAG, "[getThumb] stream I/O start");
		// Stays at -1680 unless the crop completes or an IOException sets -1690.
		int ret = ERR_GETTHUMB - 80;

		try {
			int l = (((208 - real_w) / 2 + 8) >> 4) << 4;
			int t = (((208 - real_h) / 2 + 8) >> 4) << 4;

			if (l == 0) {
				t = 0;
			}

			Log.d(LOGTAG, "[getThumb] l: " + l + " t: " + t);

			ByteArrayOutputStream islock_bmp_outs = new ByteArrayOutputStream();
			Bitmap bmp = BitmapFactory.decodeByteArray(sourceImageStream, 0,
					sourceImageStream.length);

			bmp.compress(Bitmap.CompressFormat.JPEG, Quality, islock_bmp_outs);
			bmp.recycle();

			Rect bounds = new Rect(l, t, l + real_w, t + real_h);

			try {
				BitmapRegionDecoder bmp_region_dec = BitmapRegionDecoder
						.newInstance(islock_bmp_outs.toByteArray(), 0,
								islock_bmp_outs.size(), false);
				BitmapFactory.Options option = new BitmapFactory.Options();

				option.inJustDecodeBounds = true;

				ByteArrayOutputStream outs = new ByteArrayOutputStream();

				bmp_region_dec.decodeRegion(bounds, option).compress(
						Bitmap.CompressFormat.JPEG, Quality, outs);

				bmp_region_dec.recycle();
				// out_size[0] receives the cropped JPEG length. targetImageStream must hold at
				// least that many bytes, or the copy below throws.
				out_size[0] = outs.size();

				Log.d(LOGTAG, "[getThumb] RegionDecoder");

				System.arraycopy(outs.toByteArray(), 0, targetImageStream, 0,
						out_size[0]);
				ret = 0;

			} catch (IOException e) {
				e.printStackTrace();
				ret = ERR_GETTHUMB - 90;
			}
		} catch (OutOfMemoryError E) {
			ret = ERR_GETTHUMB - 80;
		}

		return ret;
	}

	/**
	 * Reads metadata from an image file into hash through the format-specific Sjpeg call. An
	 * unknown type gives -1442, and an undecodable file gives -1410.
	 */
	public static int getMetaInfo(String sourceImagePath, byte[] hash) {
		Log.d(LOGTAG, "[getMetaInfo] File I/O start");

		int ret;
        BitmapFactory.Options option = new BitmapFactory.Options();

        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceImagePath, option);

        if (option.outMimeType != null) {
            if (option.outMimeType.equals("image/jpeg")) {
                ret = getMetaInfo_jpg(sourceImagePath, hash);
            }
            else if (option.outMimeType.equals("image/png")) {
                ret = getMetaInfo_png(sourceImagePath, hash);
            }
            else {
                ret = ERROR_UnsupportedType + ERR_GETMETA;
            }
        } else {
            ret = ERR_GETMETA - 10;
        }

		Log.d(LOGTAG, "[getMetaInfo] File I/O end -> ret: " + ret);

		return ret;
	}

	private static int getMetaInfo_jpg(String sourceImagePath, byte[] hash) {
		// A nonzero Sjpeg result is shifted by -1400.
		int ret = Sjpeg.get_meta_info(sourceImagePath, hash);

		if (ret != 0) {
			ret = ret - 1400;
		}
		return ret;
	}

	private static int getMetaInfo_png(String sourceImagePath, byte[] hash) {
		int ret = Sjpeg.get_meta_info_png(sourceImagePath, hash);

		if (ret != 0) {
			ret = ret - 1400;
		}
		return ret;
	}

	/**
	 * Stream overload with the same dispatch and the same error codes as the file version.
	 */
	public static int getMetaInfo(byte[] sourceImageStream, byte[] hash) {
		Log.d(LOGTAG, "[getMetaInfo] stream I/O start");

		int ret;

        BitmapFactory.Options option = new BitmapFactory.Options();

        option.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(sourceImageStream, 0, sourceImageStream.length, option);
        if (option.outMimeType != null) {
            if (option.outMimeType.equals("image/jpeg")) {
                ret = getMetaInfo_jpg(sourceImageStream, hash);
            }
            else if (option.outMimeType.equals("image/png")) {
                ret = getMetaInfo_png(sourceImageStream, hash);
            }
            else {
                ret = ERROR_UnsupportedType + ERR_GETMETA;
            }
        } else {
            ret = ERR_GETMETA - 10;
        }

		Log.d(LOGTAG, "[getMetaInfo] stream I/O end -> ret: " + ret);

		return ret;
	}

	private static int getMetaInfo_jpg(byte[] sourceImageStream, byte[] hash) {
		// Passes the full array length as the stream length. A nonzero result is shifted by -1400.
		int ret = Sjpeg.get_meta_info_stream(sourceImageStream,
				sourceImageStream.length, hash);

		if (ret != 0) {
			ret = ret - 1400;
		}
		return ret;
	}

	private static int getMetaInfo_png(byte[] sourceImageStream, byte[] hash) {
		int ret = Sjpeg.get_meta_info_stream_png(sourceImageStream,
				sourceImageStream.length, hash);

		if (ret != 0) {
			ret = ret - 1400;
		}
		return ret;
	}

	/**
	 * Reports whether a file looks locked by dispatching on its MIME type. An unknown type gives
	 * -1542, and an undecodable file gives -1510.
	 */
	public static int isLocked(String sourceImagePath, int[] thumb_size,
			int[] real_w, int[] real_h) {
		Log.d(LOGTAG, "[isLocked] start");

		int ret;
        BitmapFactory.Options option = new BitmapFactory.Options();

        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceImagePath, option);
        if (option.outMimeType != null) {
            if (option.outMimeType.equals("image/jpeg")) {
                ret = isLocked_jpg(sourceImagePath, thumb_size, real_w, real_h);
            }
            else if (option.outMimeType.equals("image/png")) {
                ret = isLocked_png(sourceImagePath, thumb_size, real_w, real_h);
            }
            else {
                ret = ERROR_UnsupportedType + ERR_ISLOCK;
            }
        } else {
            ret = ERR_ISLOCK - 10;
        }

		Log.d(LOGTAG, "[isLocked] end -> ret: " + ret);

		return ret;
	}

	/**
	 * Only a 208x208 JPEG is checked. Any other size returns 0, meaning not locked.
	 */
	private static int isLocked_jpg(String sourceImagePath, int[] thumb_size,
			int[] real_w, int[] real_h) {
		Log.d(LOGTAG, "[isLocked::isLocked_jpg] start");
		int ret;
		try {
			ret = 0;

			BitmapFactory.Options option = new BitmapFactory.Options();

			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourceImagePath, option);

			int height = option.outHeight;
			int width = option.outWidth;

			if ((width == 208 && height == 208)
					&& (option.outMimeType.equals("image/jpeg"))) {

				if (width == 208 && height == 208) {

					ByteArrayOutputStream islock_bmp_outs = new ByteArrayOutputStream();
					Bitmap bmp = BitmapFactory.decodeFile(sourceImagePath);
					// The pixels are re-encoded at quality 60 and that JPEG, not the original file
					// bytes, goes to Sjpeg.is_lock_jpg_stream.
					bmp.compress(Bitmap.CompressFormat.JPEG, 60, islock_bmp_outs);
					bmp.recycle();

					ret = Sjpeg.is_lock_jpg_stream(
							islock_bmp_outs.toByteArray(),
							islock_bmp_outs.size(), thumb_size, real_w, real_h);

					// When Sjpeg reports 1, the real dimensions are overwritten with 144x144,
					// whatever Sjpeg wrote.
					if (ret == 1) {
						real_w[0] = 144;
						real_h[0] = 144;
					}

					// 0 and 1 pass through unchanged, and any other value is shifted by -1500.
					if ((ret == 1) || (ret == 0)) {
					} else {
						ret = ret - 1500;
					}

				}

			} else {
				Log.d(LOGTAG, "isLocked(False), h:"+height+", w:"+width+" MimeType:"+option.outMimeType);
				ret = 0;
			}
		} catch (OutOfMemoryError E) {
			// Running out of memory returns -1580.
			ret = ERROR_OutOfMemory + ERR_ISLOCK;
		}
		return ret;

	}

	/**
	 * PNG counterpart of isLocked_jpg. It requires a 208x208 PNG, but still re-encodes it to JPEG
	 * and uses the same JPEG stream check, with identical result handling.
	 */
	private static int isLocked_png(String sourceImagePath, int[] thumb_size,
			int[] real_w, int[] real_h) {
		Log.d(LOGTAG, "[isLocked::isLocked_png] start");

		int ret;
		try {
			ret = 0;

			BitmapFactory.Options option = new BitmapFactory.Options();

			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourceImagePath, option);

			int height = option.outHeight;
			int width = option.outWidth;

			if ((width == 208 && height == 208)
					&& (option.outMimeType.equals("image/png"))) {

				if (width == 208 && height == 208) {

					ByteArrayOutputStream islock_bmp_outs = new ByteArrayOutputStream();
					Bitmap bmp = BitmapFactory.decodeFile(sourceImagePath);
					bmp.compress(Bitmap.CompressFormat.JPEG, 60, islock_bmp_outs);
					bmp.recycle();

					ret = Sjpeg.is_lock_jpg_stream(
							islock_bmp_outs.toByteArray(),
							islock_bmp_outs.size(), thumb_size, real_w, real_h);

					if (ret == 1) {
						real_w[0] = 144;
						real_h[0] = 144;
					}

					if ((ret == 1) || (ret == 0)) {
					} else {
						ret = ret - 1500;
					}

				}

			} else {
				Log.d(LOGTAG, "isLocked(False), h:"+height+", w:"+width+" MimeType:"+option.outMimeType);
				ret = 0;
			}
		} catch (OutOfMemoryError E) {
			ret = ERROR_OutOfMemory + ERR_ISLOCK;
		}
		return ret;
	}


	public static int Java_memFree(byte[] buffer) // nothing to free on the Java side
	{
		return 0;
	}

	public static String readDate(InputStream ins) throws IOException {
		String date = JpegStreamUtils.readDateTimeOriginalTag(ins);
		if (date != null && date.length() > 19) {
			// Keeps the first 19 characters, the "YYYY:MM:DD HH:MM:SS" length of an EXIF date. A
			// shorter tag is returned as it is.
			date = date.substring(0, 19);
		}
		return date;
	}

	/**
	 * Read date_time_original tag from JPEG byte buffer.
	 */
	public static String readDate(byte[] byteStream) throws IOException {
		// Wraps the array in a stream so it shares the truncation rule of the InputStream
		// overload.
		InputStream inputStream = new ByteArrayInputStream(byteStream);
		return readDate(inputStream);
	}

	/**
	 * Opens the source file and delegates to the stream overload. A missing file returns {-10, 0,
	 * 0}.
	 */
	private static int[] mkThumb_longest_CloudManager(String sourceImagePath,
			OutputStream outs) throws IOException {
		FileInputStream ins = null;

		int[] return_value_mkThumb = new int[3];

		try {
			ins = new FileInputStream(sourceImagePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(LOGTAG, "Failed to read file(" + sourceImagePath + ")");
			return_value_mkThumb[0] = ERROR_Failed_to_ReadFile;
			return return_value_mkThumb;
		}

		return_value_mkThumb = mkThumb_longest_CloudManager(ins, outs);

		return return_value_mkThumb;
	}

	/**
	 * Produces the longest-side JPEG thumbnail. The result holds the resizer status in slot 0, and
	 * slots 1 and 2 hold the size read back from the array passed to it.
	 */
	private static int[] mkThumb_longest_CloudManager(InputStream ins,
			OutputStream outs) throws IOException {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The stream is rewound before each read, because the bounds decode consumes it before the
		// resize reads it again.
		JpegStreamUtils.rewindStream(ins);
		BitmapFactory.decodeStream(ins, null, opts);

		int origWidth = opts.outWidth;
		int origHeight = opts.outHeight;

		int[] ret = new int[3];
		int[] Rotated_Image_Size = new int[2];
		int targetWidth = origWidth;
		int targetHeight = origHeight;

		// Fits an oversized image into 640x640. For 4000x3000 the ratio is 0.75, giving 640x480;
		// for 3000x4000 the ratio is 1.333, giving 480x640. Smaller images keep their size.
		if (((origWidth) > Width) || ((origHeight) > Height)) {
			float ImageRatio = ((float)(origHeight))/ ((float)(origWidth));
			float BoxRatio = (float) 1;

			if (ImageRatio < BoxRatio) {
				targetWidth = Width;
				targetHeight = (int) (Width * ImageRatio);
			} else {
				targetWidth = (int) ((1 / ImageRatio) * Height);
				targetHeight = Height;
			}

		}

		JpegStreamUtils.rewindStream(ins);

		ret[0] = JpegResizer.downscaleToSize_CloudManager(ins, outs,
				targetWidth, targetHeight, Quality, Rotated_Image_Size);

		ret[1] = Rotated_Image_Size[0];
		ret[2] = Rotated_Image_Size[1];

		return ret;
	}

	private static int[] mkThumb_crop_CloudManager(String sourceImagePath,
			OutputStream outs, Bitmap Background_bitmap) throws IOException {
		FileInputStream ins = null;
		int[] return_value_mkThumb = new int[3];

		try {
			ins = new FileInputStream(sourceImagePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(LOGTAG, "Failed to read file(" + sourceImagePath + ")");
			return_value_mkThumb[0] = ERROR_Failed_to_ReadFile;
			return return_value_mkThumb;
		}

		return_value_mkThumb = mkThumb_crop_CloudManager(ins, outs,
				Background_bitmap);
		return return_value_mkThumb;
	}

	/**
	 * Same fitting as the longest-side overload, but calls the cropping resizer with the
	 * background bitmap. lock_jpg passes its returned size to Sjpeg.
	 */
	private static int[] mkThumb_crop_CloudManager(InputStream ins,
			OutputStream outs, Bitmap bmp_bg) throws IOException {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		JpegStreamUtils.rewindStream(ins);
		BitmapFactory.decodeStream(ins, null, opts);

		int origWidth = opts.outWidth;
		int origHeight = opts.outHeight;

		int[] ret = new int[3];
		int[] Rotated_Image_Size = new int[2];
		int targetWidth = origWidth;
		int targetHeight = origHeight;

		if (((origWidth) > Width) || ((origHeight) > Height)) {
			float ImageRatio = ((float)(origHeight))/ ((float)(origWidth));
			float BoxRatio = (float) 1;

			if (ImageRatio < BoxRatio) {
				targetWidth = Width;
				targetHeight = (int) (Width * ImageRatio);
			} else {
				targetWidth = (int) ((1 / ImageRatio) * Height);
				targetHeight = Height;
			}

		}

		JpegStreamUtils.rewindStream(ins);

		ret[0] = JpegResizer.downscaleToSize_CloudManager_crop(ins, outs,
				targetWidth, targetHeight, Quality, bmp_bg,
				Rotated_Image_Size);

		ret[1] = Rotated_Image_Size[0];
		ret[2] = Rotated_Image_Size[1];

		return ret;
	}

	/**
	 * Decodes the PNG at a power-of-two sample size, then scales it to exactly the fitted size.
	 * The status and size are returned through ret: {0, w, h} on success, or {-80, 0, 0} with a
	 * null bitmap when memory runs out.
	 */
	private static Bitmap mkThumb_longest_CloudManager_png(String sourceImagePath, int[] ret) throws IOException
	{
		Bitmap result = null;
		try{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourceImagePath, opts);
			int origWidth = opts.outWidth;
			int origHeight = opts.outHeight;
	
			
			Log.d(LOGTAG, "[mkThumb_longest] orig H : " + origHeight
					+ ", orig W : " + origWidth);
	
			int targetWidth = origWidth;
			int targetHeight = origHeight;
	
			if (((origWidth) > Width) || ((origHeight) > Height)) {
	
				float ImageRatio = ((float)(origHeight))/ ((float)(origWidth));
				// Height and Width are both 640, so this box ratio is 1.0, matching the JPEG
				// helpers.
				float BoxRatio = (float) Height / Width;
	
				if (ImageRatio < BoxRatio) {
					targetWidth = Width;
					targetHeight = (int) (Width * ImageRatio);
				} else {
					targetWidth = (int) ((1 / ImageRatio) * Height);
					targetHeight = Height;
				}
			}
			opts.inSampleSize = calculateInSampleSize(opts, targetWidth, targetHeight);
			opts.inJustDecodeBounds = false;
			Log.d(LOGTAG, "[mkThumb_longest] H : " + targetHeight
					+ ", W : " + targetWidth);
	
			Bitmap decodedResource = BitmapFactory.decodeFile(sourceImagePath, opts);
			
			// Produces the exact target size after sampling. For example, a 1000x750 sampled
			// decode becomes 640x480.
			result = Bitmap.createScaledBitmap(decodedResource, targetWidth, targetHeight, true);
			// The decoded bitmap is recycled only when scaling produced a new object.
			if(decodedResource != result)
			{
				decodedResource.recycle();;
			}
			
			ret[0] = 0;
			ret[1] = targetWidth;
			ret[2] = targetHeight;
		}catch(OutOfMemoryError E)
		{
			ret[0] = ERROR_OutOfMemory;
			ret[1] = 0;
			ret[2] = 0;
			if(result != null)
			{
				result.recycle();
			}
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns a 144x144 cropped bitmap from the file. It reports 144x144 in ret[1] and ret[2] in
	 * every case, but sets ret[0] to 0 only when the file opens.
	 */
	private static Bitmap mkThumb_crop_CloudManager_png(String sourceImagePath, int[] ret) throws IOException 
	{
		FileInputStream ins = null;
		try {
			ins = new FileInputStream(sourceImagePath);
			ret[0] = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(LOGTAG, "Failed to read file(" + sourceImagePath + ")");
		}

		ret[1] = 144;
		ret[2] = 144;
		
		return BitmapUtils.decodeScaledCroppedStream(ins, 144, 144);
	}
	
	/**
	 * Returns the largest power of two that keeps both halved dimensions above the target. For
	 * 4000x3000 with a 640x480 target: 2000 and 1500 pass at 1, 1000 and 750 pass at 2, and 500
	 * fails at 4, so the result is 4.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options opts, int targetWidth, int targetHeight) {
			// Raw height and width of image
			final int height = opts.outHeight;
			final int width = opts.outWidth;
			int inSampleSize = 1;

			if (height > targetHeight || width > targetWidth) {
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Calculate the largest inSampleSize value that is a power of 2 and keeps both
				// height and width larger than the requested height and width.
				while ((halfHeight / inSampleSize) > targetHeight
						&& (halfWidth / inSampleSize) > targetWidth) {
					inSampleSize *= 2;
				}
			}

			return inSampleSize;
	
	}
	
}
