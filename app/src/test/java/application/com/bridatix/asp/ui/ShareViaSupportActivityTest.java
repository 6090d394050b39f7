package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.DeviceWithDropbox;

/**
 * The gallery shares the device's photo with the app, which opens its "send to" screen, where the user picks Dropbox.
 */
public class ShareViaSupportActivityTest extends DeviceWithDropbox {

	@Test
	public void aSharedPhotoIsSentToTheCloud() throws Exception {
		final Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
		// The share reaches the app only if the manifest offers an activity for it;
		// resolveActivity returns null when none matches.
		assertNotNull(((Context) app).getPackageManager().resolveActivity(share, 0));
		final ShareViaSupportActivity shareVia = Robolectric.buildActivity(ShareViaSupportActivity.class, share).setup().get();
		// The screen starts the next activity itself, so the test polls for it before picking
		// Dropbox.
		sendToDropbox(await(() -> shadowOf(shareVia).getNextStartedActivity()), "sendto_shared");
	}
}
