package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import application.com.bridatix.asp.oldslpfui.DeleteActivity;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;

import org.junit.Test;

import app.HomeWithDropbox;

/**
 * The device's third photo stands on Dropbox too, under another name: from the home screen's menu the
 * user opens the duplicates, the pair in lanes, holds a finger on the cloud's copy and deletes it.
 */
public class DuplicateCopyDeleteTest extends HomeWithDropbox {

	@Test
	public void theCloudsCopyIsDeletedFromThePairLanesAndTheDevicesPhotoStays() throws Exception {
		// Waits until the cloud's IMG_0003.jpg shares its dup_id with the device's photo3.jpg,
		// that is, until the pair is found.
		until(() -> id("_display_name = 'IMG_0003.jpg' AND dup_id = (SELECT dup_id FROM FILES WHERE _display_name = 'photo3.jpg')") > 0);
		final long copy = id("_display_name = 'IMG_0003.jpg'");
		// The device's file count before the delete, compared after it.
		final int files = deviceFiles();
		host.pick(R.id.option_duplicate_file_view);
		assertNotNull(host.settle(DuplicateImageActivity.class, 30));
		// one pair is listed, its card showing the photo as the cloud's copy serves it
		final ListView list = (ListView) host.top().findViewById(R.id.duplicationList);
		assertEquals(1, list.getCount());
		assertNotNull(((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.img1)).getDrawable()).getBitmap());
		host.touch(host.top().findViewById(R.id.img1), 0);
		assertNotNull(host.settle(DuplicateImageMultilaneActivity.class, 30));
		// A 1000 ms touch is a hold on the cloud's copy.
		host.touch(item(copy), 1000);
		host.touch(host.top().getWindow().getDecorView().findViewById(R.id.actionbutton_delete), 0);
		assertNotNull(host.settle(DeleteActivity.class, 10));
		host.press(DialogInterface.BUTTON_POSITIVE);
		// The file leaves the cloud's folder, its row leaves the provider, and the pair screen is
		// on top again.
		until(() -> !new File(cloud, "Photos/IMG_0003.jpg").exists() && id("_id = " + copy) < 0 && host.top() instanceof DuplicateImageMultilaneActivity);
		// the device keeps its photo, and its other files
		assertTrue(photo(3).exists());
		assertEquals(files, deviceFiles());
	}

	/** The number of the device's files in the app's provider. */
	private int deviceFiles() {
		// The cursor is not checked for null here.
		try (Cursor cursor = host.app.getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI, new String[] {"_id"}, "device_id = 1", null, null)) {
			return cursor.getCount();
		}
	}
}
