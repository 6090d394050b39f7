/*
 * Checks that SecureMedia.readDate returns the original-date EXIF tag exactly as stored, even when
 * that value holds a date and no time.
 */
package com.android.securejpeg;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecureMediaTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aPhotoWhoseDateTakenHasNoTimeGivesItsDate() throws Exception {
		final File photo = tmp.newFile("photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 16x16 bitmap compressed as JPEG at quality 90 makes a real JPEG file, so
			// ExifInterface can open it and rewrite its tags in place.
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		final ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
		// The value "2014:05:06" has no time part, and readDate must return it unchanged.
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2014:05:06");
		exif.saveAttributes();

		try (FileInputStream in = new FileInputStream(photo)) {
			assertEquals("2014:05:06", SecureMedia.readDate(in));
		}
	}
}
