package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import application.com.bridatix.asp.oldslpfui.SendToActivity;

import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import app.HomeWithDropbox;

/**
 * The gallery shares one of the device's photos with the app (ACTION_SEND of its media store row), and
 * the user sends it to Dropbox on the send-to screen, which hides the home screen under it; then it shares two more
 * (ACTION_SEND_MULTIPLE), which go to the same folder.
 */
public class SharedPhotoTest extends HomeWithDropbox {

	@Test
	public void photosSharedFromAnotherAppLandOnTheCloud() throws Exception {
		// Media store row 2 is photo(2), which the upload is compared with byte for byte below.
		host.open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")));
		assertNotNull(host.settle(SendToActivity.class, 30));
		// the screen has a background of its own, which the home screen doesn't show through
		assertEquals(PixelFormat.OPAQUE, ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0).getBackground().getOpacity());
		host.touch(host.top().findViewById(R.id.storage1_layout), 0);
		// A shared photo with no folder of its own lands in "Cloud Together" at the cloud's root.
		final File sent = new File(cloud, "Cloud Together/photo2.jpg");
		// The upload runs apart from the test, so it polls for the file rather than checking once.
		until(sent::exists);
		assertArrayEquals(Files.readAllBytes(photo(2).toPath()), Files.readAllBytes(sent.toPath()));

		// a second share, of two photos, lands in the folder that the first one made
		host.open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "4")))));
		assertNotNull(host.settle(SendToActivity.class, 30));
		host.touch(host.top().findViewById(R.id.storage1_layout), 0);
		// Both photos must arrive; the check doesn't pass when only one of them has.
		until(() -> new File(cloud, "Cloud Together/photo1.jpg").exists() && new File(cloud, "Cloud Together/photo4.jpg").exists());
	}
}
