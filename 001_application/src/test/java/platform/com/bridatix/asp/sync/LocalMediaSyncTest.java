package platform.com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import device.Device;
import stubs.device.DeviceRunner;
import stubs.device.ServiceRunner;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.media.DeleteImageMediaAsyncTask;
import platform.com.bridatix.asp.media.IDeleteProgress;

/**
 * The local device's media: the app goes home, its SyncManager starts the local device's sync, and
 * the photo that the test put in the device's storage (and its media store) reaches the app's media
 * provider; from there it is deleted, or sent to a device that isn't there.
 */
@RunWith(DeviceRunner.class)
public class LocalMediaSyncTest {
	private IASPApplication2 app;
	private File photo;

	@Before
	public void setUp() throws Exception {
		app = (IASPApplication2) RuntimeEnvironment.getApplication();
		Device.onWifi((Context) app);
		photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.jpg");
		photo.getParentFile().mkdirs();
		// Only the file's existence is checked below, so these few bytes serve as the photo's
		// content.
		Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4});
		// This row goes into the device's own media store, which is what the local sync reads
		// from.
		final ContentValues row = Device.scanned(photo, "image/jpeg");
		row.put("width", 640);
		row.put("height", 480);
		row.put("latitude", 48.85);
		row.put("longitude", 2.35);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		// the Cloud Manager build syncs the local device (its marker class, UpdateUtil, comes with the screens)
		IASPApplication2.IS_CLOUD_GATEWAY = false;
		app.goHome();
	}

	/**
	 * One app run, as the app's singletons last for the process: the photo is synced, a transfer of
	 * it to a device that isn't there starts nothing, and the delete task removes it everywhere.
	 */
	@Test
	public void photoIsSyncedThenNotSentToAMissingDeviceThenDeleted() throws Exception {
		// Index 0 holds the provider's id and index 1 holds the file path.
		final String[] synced = awaitSyncedPhoto();
		assertEquals(photo.getPath(), synced[1]);
		assertTrue(SyncManager.getInstance(app).isStarted());
		final long id = Long.parseLong(synced[0]);

		// Device id 999 belongs to no device, so the transfer has nowhere to go.
		CloudGatewayFileTransferUtils.getInstance(app).transferFiles(new long[] {id}, 999, new CloudGatewayFileTransferUtils.TransferOptions());
		// the device runs the service that the SDK started
		for (int i = 0; i < 10; i++) {
			ServiceRunner.run((Application) app);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		// No active task, no session row and an untouched file together show the transfer never
		// started.
		assertTrue(FileTransferManagerSingleton.getInstance(app).getActiveTasks().isEmpty());
		assertEquals(0, count(ASPMediaStore.FileTransferSessions.CONTENT_URI, null));
		assertTrue(photo.exists());

		// This is an array so the anonymous class can write to it; -1 means onComplete never ran.
		final int[] completed = {-1};
		final DeleteImageMediaAsyncTask task = new DeleteImageMediaAsyncTask();
		task.init("_id", CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(new long[] {id}), new Progress() {
			@Override
			public void onComplete(int total) {
				completed[0] = total;
			}
		});
		// This executor runs the task's work on the test thread before executeOnExecutor returns,
		// and the idle below runs what it posted to the main looper.
		task.executeOnExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		}, app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, completed[0]);
		assertFalse(photo.exists());
		// A null selection counts the whole table, which held only this photo.
		assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));
		assertEquals(0, count(CloudGatewayMediaStore.Images.Media.CONTENT_URI, "_id=" + id));
	}

	/**
	 * The provider's id and path of the photo, once the local sync has put it there.
	 */
	private String[] awaitSyncedPhoto() {
		// The provider keeps rows of every device, so the query is limited to the local device's
		// id.
		final int localId = DataModelSLPF.getInstance().getLocalDevice().getId();
		// This holder lets the lambda hand the row out.
		final String[][] synced = new String[1][];
		// The condition turns true once the sync has written a row, and only the first row is
		// kept.
		Device.await(() -> {
			try (Cursor cursor = app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_id", "_data"}, "device_id=?",
					new String[] {Integer.toString(localId)}, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					synced[0] = new String[] {cursor.getString(0), cursor.getString(1)};
				}
			}
			return synced[0] != null;
		});
		return synced[0];
	}

	/**
	 * A null cursor counts as zero rows.
	 */
	private int count(android.net.Uri uri, String selection) {
		try (Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null)) {
			return cursor == null ? 0 : cursor.getCount();
		}
	}

	/**
	 * The empty callbacks let the test override only onComplete.
	 */
	private static class Progress implements IDeleteProgress {
		@Override
		public void setFileNames(ArrayList<String> fileNames) {
		}

		@Override
		public void setFileInfo(String aFileName, int numDeletes) {
		}

		@Override
		public void onProgress(int count, int total) {
		}

		@Override
		public void onComplete(int total) {
		}

		@Override
		public void onCancelled() {
		}
	}
}
