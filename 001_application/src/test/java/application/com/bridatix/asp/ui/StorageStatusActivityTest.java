/*
 * Sets up a signed-in state with one web storage device of 10 GiB capacity, inserts three media
 * rows for it into the provider, and waits until the data model knows the device. It then opens
 * the storage status screen and reads the header and size texts of the pager's first page. It also
 * asks the SDK's device info for the same device's media summary as JSON. Both must agree on the
 * sums: 5 MiB of photos in two files, 7 MiB of music and no videos.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceInfoUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import device.Device;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import stubs.device.DeviceRunner;
import stubs.portal.PortalServer;

/**
 * The storage status screen shows a page for each signed-in cloud and the device, with the sizes of
 * its photos, videos, documents and music; the provider tells the same through the SDK.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageStatusActivityTest {

	@Test
	public void theFileInformationScreenShowsItsDeviceInformation() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// signed out, the app resets itself as its screen resumes
		final PortalServer portal = Device.signIn(context);
		final DeviceSLPF dropbox = new DeviceSLPF(context);
		dropbox.setDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE);
		dropbox.setWebStorageType("dropbox");
		dropbox.setAliasName("Dropbox");
		dropbox.setWebStorageSignedIn(true);
		// 10L << 30 is 10 GiB and 3L << 30 is 3 GiB; the long literal matters, because 10 << 30 in
		// int arithmetic would overflow.
		dropbox.setCapacityInBytes(10L << 30);
		dropbox.setUsedCapacityInBytes(3L << 30);
		dropbox.commitChanges();
		// 3 << 20 and 2 << 20 are 3 MiB and 2 MiB, so the photo total checked below is 5 << 20;
		// the audio row adds 7 MiB of music, and no video rows are added.
		add(context, CloudGatewayMediaStore.Images.Media.CONTENT_URI, dropbox.getId(), "beach.jpg", 3 << 20);
		add(context, CloudGatewayMediaStore.Images.Media.CONTENT_URI, dropbox.getId(), "dunes.jpg", 2 << 20);
		add(context, CloudGatewayMediaStore.Audio.Media.CONTENT_URI, dropbox.getId(), "song.mp3", 7 << 20);
		// Polls up to 100 rounds, each advancing the main looper's clock by a second and sleeping
		// briefly so other threads run, until the data model has picked up the committed device.
		for (int i = 0; i < 100 && DataModel.getInstance().getDeviceById(dropbox.getId()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			Thread.sleep(20);
		}

		final Activity activity = Robolectric.buildActivity(StorageStatusActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final View page = activity.findViewById(R.id.fileinfo_viewpager);
		// The pager's first child is read as the storage's page, so this relies on the web storage
		// being laid out first.
		final View first = ((android.view.ViewGroup) page).getChildAt(0);
		assertEquals(context.getString(R.string.dropbox), text(first, R.id.header_text));
		// The size is split over a number view and a unit view; joined, they must equal the short
		// format of 5 MiB.
		assertEquals(UiUtils.formatShortFileSize(activity, 5 << 20), text(first, R.id.storage_image_size) + text(first, R.id.storage_image_byte_size));
		assertEquals(UiUtils.formatShortFileSize(activity, 7 << 20), text(first, R.id.storage_music_size) + text(first, R.id.storage_music_byte_size));

		// The info is requested under the key media and comes back as a JSON string with one
		// object per media kind.
		final JSONObject media = new JSONObject(CloudGatewayDeviceInfoUtils.getInstance(context).getDeviceInfo(dropbox.getId(), "media"));
		assertEquals(5 << 20, media.getJSONObject("photo").getLong("size"));
		assertEquals(2, media.getJSONObject("photo").getLong("count"));
		assertEquals(7 << 20, media.getJSONObject("music").getLong("size"));
		// No video rows were inserted, so the video count must be zero.
		assertEquals(0, media.getJSONObject("video").getLong("count"));
		portal.stop();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Inserts a bare media row: device_id ties it to the storage, and the file name also serves as
	 * source_media_id, so rows with different names get distinct source ids.
	 */
	private static void add(Context context, android.net.Uri uri, int deviceId, String name, long size) {
		final ContentValues values = new ContentValues();
		values.put("device_id", deviceId);
		values.put("source_media_id", name);
		values.put("_display_name", name);
		values.put("_size", size);
		context.getContentResolver().insert(uri, values);
	}
}
