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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.DeviceWithDropbox;

/**
 * Another app asks for a photo (ACTION_GET_CONTENT): the user picks the device, then the photo in its lanes, and the
 * app hands the photo back.
 */
public class AttachmentActivityTest extends DeviceWithDropbox {

	@Test
	public void aPhotoPickedThroughGetContentIsHandedBack() throws Exception {
		final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		assertNotNull(((Context) app).getPackageManager().resolveActivity(pick, 0));
		final AttachmentActivity attach = Robolectric.buildActivity(AttachmentActivity.class, pick).setup().get();
		shot(attach, "attach");

		// the device's panel opens its contents for the pick
		attach.findViewById(R.id.device1_layout).findViewById(R.id.device_layout).performClick();
		final ShadowActivity.IntentForResult contents = shadowOf(attach).getNextStartedActivityForResult();
		assertNotNull(((Context) app).getPackageManager().resolveActivity(contents.intent, 0));
		final ContentsActivity contentsActivity = Robolectric.buildActivity(ContentsActivity.class, contents.intent).setup().get();

		// a tap on the photo in the photo lanes
		touch(contentsActivity, laneItem(contentsActivity, photoId), 0);
		assertTrue(contentsActivity.isFinishing());
		shadowOf(attach).receiveResult(contents.intent, shadowOf(contentsActivity).getResultCode(), shadowOf(contentsActivity).getResultIntent());

		assertTrue(attach.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(attach).getResultCode());
		final Uri uri = shadowOf(attach).getResultIntent().getData();
		try (InputStream in = ((Context) app).getContentResolver().openInputStream(uri)) {
			assertArrayEquals(photoBytes, IOUtils.toByteArray(in));
		}
	}
}
