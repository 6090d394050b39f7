/*
 * Drives CloudGatewayImageLoader with a one-row MatrixCursor shaped like a media store image row
 * (id 7, media type 1, orientation 0), then checks which drawable resource ends up in the
 * ImageView.
 */
package com.samsung.android.sdk.slinkcloud.imageloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.MatrixCursor;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's image loader as another app calls it, on a cursor row of the media store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudGatewayImageLoaderTest {

	@Test
	public void aCacheOnlyLoadOfAnImageNotInTheCacheShowsTheErrorImage() {
		final Context context = RuntimeEnvironment.getApplication();
		final MatrixCursor photo = new MatrixCursor(new String[] {"_id", "media_type", "orientation"});
		photo.addRow(new Object[] {7, 1, 0});
		photo.moveToFirst();
		final ImageView view = new ImageView(context);

		// The final true asks for a cache-only load, and id 7 was never cached, so the view must
		// get the error resource ic_delete rather than the placeholder ic_menu_gallery.
		new CloudGatewayImageLoader(context, null).loadImageFromCursor(photo, view, 100, 100, 0,
				android.R.drawable.ic_menu_gallery, android.R.drawable.ic_delete, true);
		assertEquals(android.R.drawable.ic_delete, shadowOf(view.getDrawable()).getCreatedFromResId());
	}
}
