package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.slinkcloud.R;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import app.DeviceWithDropbox;

/**
 * Another app asks for a photo (ACTION_GET_CONTENT): the user picks the device, then the photo in its lanes, and the
 * app hands the photo back; again with the app's home screen open.
 */
public class AttachmentActivityTest extends DeviceWithDropbox {

	@Test
	public void aPhotoPickedThroughGetContentIsHandedBack() throws Exception {
		host.ranBefore(true);
		attachThePhoto();
		// with the home screen open, the pick's contents screen, started for a result, is a new one that hands the photo back
		host.home();
		attachThePhoto();
	}

	/**
	 * Picks the photo through ACTION_GET_CONTENT and checks that the result hands back exactly its
	 * bytes.
	 */
	private void attachThePhoto() throws Exception {
		final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		// Fails here, rather than at the open, when no screen resolves a GET_CONTENT for images.
		assertNotNull(((Context) app).getPackageManager().resolveActivity(pick, 0));
		host.open(pick);
		final Activity attach = host.settle(AttachmentActivity.class, 10);
		shot(attach, "attach");

		// the device's panel opens its contents for the pick, where the user taps the photo in the photo lanes
		host.tap(attach.findViewById(R.id.device1_layout).findViewById(R.id.device_layout));
		assertNotNull(host.settle(ContentsActivity.class, 30));
		host.touchPhoto(photoId, 0);
		host.run(2);

		// The pick must finish the attachment screen with RESULT_OK and a URI that reads back the
		// photo byte for byte.
		assertTrue(attach.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(attach).getResultCode());
		final Uri uri = shadowOf(attach).getResultIntent().getData();
		try (InputStream in = ((Context) app).getContentResolver().openInputStream(uri)) {
			assertArrayEquals(photoBytes, IOUtils.toByteArray(in));
		}
	}
}
