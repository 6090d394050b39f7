/*
 * Runs the modal download screen end to end with fields and helpers inherited from
 * DeviceWithDropbox: it finds a cloud file's id in the media provider, builds the SDK intent with
 * a target folder, opens it through the host, and steps the host until DownloadActivity is gone.
 * It then checks the file's bytes, the activity's result, the completed session and the source
 * name in the session info. A second round adds a photo on the server side and makes it listed by
 * running an upload. It then downloads both photos into a fresh folder, passing no downloading
 * text.
 */
package application.com.bridatix.asp.oldslpfui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import app.DeviceWithDropbox;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;

/**
 * Another app downloads a cloud file into a folder of its choice through the SDK's modal download screen; the
 * transfer ends, the file lands there, and the SDK's session info names the cloud it came from.
 */
public class DownloadActivityTest extends DeviceWithDropbox {

	@Test
	public void theModalDownloadLeavesTheCloudFileInTheFolderAndAnswersItsPath() throws Exception {
		// The _id comes back as text and is parsed, because the SDK intent takes file ids as
		// longs.
		final long sea = Long.parseLong(row(CloudGatewayMediaStore.Files.CONTENT_URI, "_display_name='sea.jpg'", "_id")[0]);
		final CloudGatewayFileTransferUtils sdk = CloudGatewayFileTransferUtils.getInstance((Context) app);
		final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
		options.targetDirectoryPath = temporaryFolder.newFolder("Download").getPath();
		final Intent intent = sdk.createModalDownloadActivityIntent(new long[] {sea}, "Open", "Downloading", false, options);
		// A non-null result shows that some activity of the app resolves the intent before
		// anything is opened.
		assertNotNull(((Context) app).getPackageManager().resolveActivity(intent, 0));

		// another app opens it; the device runs the transfer service that it starts, and its media scanner lists the file
		host.open(intent);
		// The activity is captured before the host runs, because it must still be inspected after
		// it has left the running set.
		final Activity activity = host.top();
		// The host is stepped at most 60 times; if DownloadActivity is still running after that,
		// the isFinishing check below fails.
		for (int i = 0; i < 60 && host.running().contains(DownloadActivity.class); i++) {
			host.run(1);
		}
		assertTrue(activity.isFinishing());

		final File downloaded = new File(options.targetDirectoryPath, "sea.jpg");
		// The downloaded bytes must equal the file behind the cloud's backing folder exactly.
		assertArrayEquals(Files.readAllBytes(new File(cloud, "Photos/sea.jpg").toPath()), Files.readAllBytes(downloaded.toPath()));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent must list exactly one path, the downloaded file's.
		assertEquals(Arrays.asList(downloaded.getPath()), sdk.getLocalPathsFromSuccessfulModalDownloadResult(shadowOf(activity).getResultIntent()));
		assertCompleteSession(DataModelSLPF.getInstance().getLocalDevice().getId(), downloaded.length());
		// the SDK's session info names the cloud the file came from
		final String session = row(ASPMediaStore.FileTransferSessions.CONTENT_URI, "state='COMPLETE'", "uuid")[0];
		assertEquals(dropbox.getDisplayName(), sdk.getSessionInfo(session).getSourceDeviceName());

		// a second photo in the cloud, which the sync after an upload lists; both are downloaded without a
		// downloading text of the caller's, so the screen shows its own
		Files.copy(new File(cloud, "Photos/sea.jpg").toPath(), new File(cloud, "Photos/wave.jpg").toPath());
		// Telling the server that the file changed is not enough on its own to list it; the
		// transfer below triggers the sync, and await polls until the row appears.
		server.changed("/Photos/wave.jpg");
		sdk.transferFiles(new long[] {photoId}, dropbox.getId(), new CloudGatewayFileTransferUtils.TransferOptions());
		final long wave = Long.parseLong(await(() -> row(CloudGatewayMediaStore.Files.CONTENT_URI, "_display_name='wave.jpg'", "_id"))[0]);
		// A fresh folder keeps the second round's files apart from the first download.
		options.targetDirectoryPath = temporaryFolder.newFolder("Download2").getPath();
		host.open(sdk.createModalDownloadActivityIntent(new long[] {sea, wave}, "Open", null, false, options));
		final Activity two = host.top();
		for (int i = 0; i < 60 && host.running().contains(DownloadActivity.class); i++) {
			host.run(1);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(two).getResultCode());
		// Both sides are turned into TreeSets, so the check does not depend on the order in which
		// the two files finish.
		assertEquals(new TreeSet<String>(Arrays.asList(new File(options.targetDirectoryPath, "sea.jpg").getPath(), new File(options.targetDirectoryPath, "wave.jpg").getPath())),
				new TreeSet<String>(sdk.getLocalPathsFromSuccessfulModalDownloadResult(shadowOf(two).getResultIntent())));
	}
}
