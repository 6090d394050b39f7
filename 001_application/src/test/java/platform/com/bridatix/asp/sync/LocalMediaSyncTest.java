package platform.com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import platform.com.bridatix.asp.FakeMediaStore;
import platform.com.bridatix.asp.TestApplication;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;

/**
 * The app goes home, its SyncManager starts the local device's sync, and the photo that the test
 * put in the device's storage (and its media store) reaches the app's media provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LocalMediaSyncTest {

	@Test
	public void photoInTheDevicesStorageIsSyncedIntoTheProvider() throws Exception {
		final IASPApplication2 app = (IASPApplication2) RuntimeEnvironment.getApplication();
		final FakeMediaStore mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		final File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4});
		final ContentValues row = new ContentValues();
		row.put("_data", photo.getPath());
		row.put("_display_name", "beach.jpg");
		row.put("title", "beach");
		row.put("mime_type", "image/jpeg");
		row.put("_size", photo.length());
		row.put("date_modified", 1700000000L);
		row.put("datetaken", 1700000000000L);
		row.put("width", 640);
		row.put("height", 480);
		row.put("latitude", 48.85);
		row.put("longitude", 2.35);
		mediaStore.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		// the Cloud Manager build syncs the local device (its marker class, UpdateUtil, comes with the screens)
		IASPApplication2.IS_CLOUD_GATEWAY = false;
		app.goHome();

		final int localId = DataModelSLPF.getInstance().getLocalDevice().getId();
		String synced = null;
		for (int i = 0; i < 100 && synced == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			try (Cursor cursor = app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_data", "_display_name"},
					"device_id=?", new String[] {Integer.toString(localId)}, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					synced = cursor.getString(0);
					assertEquals("beach.jpg", cursor.getString(1));
				}
			}
			Thread.sleep(100);
		}
		assertEquals(photo.getPath(), synced);
		assertTrue(SyncManager.getInstance(app).isStarted());
	}
}
