package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * A photo that another app deletes from the device, its file and its row in the media store, leaves the app (its
 * provider), the home screen's lane and the safe box card's count: the media store tells the app's sync of the change.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoDeletedElsewhereTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aPhotoThatAnotherAppDeletesLeavesTheAppAndItsLane() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			final View home = SignedInLaunchTest.home(host).getWindow().getDecorView();
			final File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/photo1.jpg");
			final int id;
			// The id is looked up by path before the delete, because afterwards no row is left to
			// find.
			try (Cursor row = host.app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_id"}, "_data = ?", new String[] {photo.getPath()}, null)) {
				assertTrue(row.moveToFirst());
				id = row.getInt(0);
			}
			// the syncs that the start brings are over
			host.run(30);
			// The photo must be in the lane first, or its absence below would prove nothing.
			assertNotNull(Host.laneItem(home, id));
			SafeBoxCardTest.awaitText(host, R.id.img_count_text, "4 images");
			// another app deletes the photo's file and its row in the media store
			assertTrue(photo.delete());
			// The row goes from the platform's media store; the app's own provider must follow
			// through its sync, and that is checked below.
			assertEquals(1, host.app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[] {photo.getPath()}));
			// Waits up to 30 runs and stops as soon as the item is gone.
			for (int i = 0; i < 30 && Host.laneItem(home, id) != null; i++) {
				host.run(1);
			}
			assertNull(Host.laneItem(home, id));
			try (Cursor row = host.app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_id"}, "_data = ?", new String[] {photo.getPath()}, null)) {
				assertEquals(0, row.getCount());
			}
			// the safe box card counts the camera photos left
			SafeBoxCardTest.awaitText(host, R.id.img_count_text, "3 images");
		} finally {
			host.stop();
		}
	}
}
