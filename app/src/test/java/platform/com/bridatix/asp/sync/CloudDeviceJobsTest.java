package platform.com.bridatix.asp.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

import org.junit.Before;
import org.junit.Test;

import app.DeviceWithDropbox;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.dws.MediaStreamingProxyServer;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

/**
 * The app with the Dropbox plug-in on its class path, against the stand-in Dropbox server: going home syncs
 * the provider list from the app's catalog, which names the plug-in; the loader finds it, the user
 * signs in through the OAuth page, and the cloud's folders and files reach the provider; another
 * client's change reaches it with the next sync. The app's file browser lists a folder. Then a file
 * is downloaded from the cloud and one uploaded to it through FileTransferStarterService, each
 * leaving a completed transfer session in the provider.
 */
public class CloudDeviceJobsTest extends DeviceWithDropbox {

	/**
	 * The server's folder holds Photos/red.png and notes.txt; the app is not signed in to Dropbox yet.
	 */
	@Before
	@Override
	public void setUp() throws Exception {
		// Replaces the parent's cloud folder with one holding only these two files.
		cloud = temporaryFolder.newFolder("dropbox");
		new File(cloud, "Photos").mkdir();
		// A 30×20 PNG; its byte length depends on the encoder, so the test reads the size from the
		// file rather than fixing it.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "Photos/red.png"));
		// Ten bytes, which is the 10 expected in the provider rows below.
		Files.write(new File(cloud, "notes.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
		// The server starts after the files are written, so it serves them from the start.
		startDropbox();
	}

	@Test
	public void dropboxIsSyncedAndBrowsedThenAFileDownloadedAndOneUploaded() throws Exception {
		// the sign-in screen opens the plug-in's OAuth page; the page's authorize step ends at the plug-in's callback,
		// which the web view hands back
		assertTrue(signInToDropbox());

		// the server's folders and files: parent folder, type and size
		final String[] red = await(() -> row(CloudGatewayMediaStore.Files.CONTENT_URI, "device_id=" + dropbox.getId() + " AND _display_name='red.png'", "_id"));
		assertTrue(dropbox.isWebStorageSignedIn());
		// Read from the file because the PNG's encoded length is not fixed.
		final long size = new File(cloud, "Photos/red.png").length();
		assertEquals("/Photos image/png " + size, entry("red.png"));
		assertEquals("/ text/plain 10", entry("notes.txt"));
		// Folders sit in the provider with size 0.
		assertEquals("/ vnd.asp.dir/dir 0", entry("Photos"));

		// another client renames notes.txt; the next sync brings the change
		Files.move(new File(cloud, "notes.txt").toPath(), new File(cloud, "memo.txt").toPath());
		// Both the old and the new path are marked changed; the sync must drop notes.txt and add
		// memo.txt.
		server.changed("/notes.txt");
		server.changed("/memo.txt");
		// The broadcast starts the sync now instead of waiting for one.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CloudStorageSyncManager.strCloudRefreshEvent));
		assertEquals("/ text/plain 10", await(() -> entry("memo.txt")));
		// Checked only after memo.txt has arrived, so the same sync has already run.
		assertNull(entry("notes.txt"));

		// the app's file browser lists the top folder, folders first, then Photos by its id there
		assertEquals(Arrays.asList("Photos vnd.android.document/directory /Photos", "memo.txt text/plain /memo.txt 10"),
				browse(CloudGatewayMediaStore.FileBrowser.FileList2.getDefaultFileListUri(dropbox.getId())));
		assertEquals(Arrays.asList("red.png image/png /Photos/red.png " + size),
				browse(CloudGatewayMediaStore.FileBrowser.FileList2.getFileListUri(dropbox.getId(), "/Photos")));

		// the provider opens the cloud photo through the plug-in
		try (InputStream in = app.getContentResolver().openInputStream(CloudGatewayMediaStore.Images.Media.getEntryUri(Long.parseLong(red[0])))) {
			assertArrayEquals(Files.readAllBytes(new File(cloud, "Photos/red.png").toPath()), IOUtils.toByteArray(in));
		}

		// and the streaming proxy, which the app started on going home, serves it at the URL it signed, and no other
		final MediaStreamingProxyServer proxy = ServiceLocatorSLPF.get(MediaStreamingProxyServer.class);
		// await keeps polling while it gets null, so a false is turned into null here.
		await(() -> proxy.isServerUp() ? Boolean.TRUE : null);
		final String[] source = sourceOf(red[0]);
		final String signed = proxy.buildCloudStreamUrl(Integer.toString(dropbox.getId()), 1, source[0], source[1], "png");
		final HttpURLConnection stream = (HttpURLConnection) new URL(signed).openConnection();
		assertEquals(200, stream.getResponseCode());
		assertArrayEquals(Files.readAllBytes(new File(cloud, "Photos/red.png").toPath()), IOUtils.toByteArray(stream.getInputStream()));
		// Only mediaType is changed; the signed URL must then be refused, so the signature covers
		// that parameter.
		final String forged = signed.replace("mediaType=1", "mediaType=3");
		assertNotEquals(200, ((HttpURLConnection) new URL(forged).openConnection()).getResponseCode());

		// download red.png to a folder of the device, which the Cloud Manager's screens name (without one
		// it goes to the phone's fixed /storage/emulated/0/Cloud Together)
		final CloudGatewayFileTransferUtils.TransferOptions toFolder = new CloudGatewayFileTransferUtils.TransferOptions();
		toFolder.targetDirectoryPath = temporaryFolder.newFolder("Download").getPath();
		CloudGatewayFileTransferUtils.getInstance(app).downloadFiles(new long[] {Long.parseLong(red[0])}, toFolder);
		// A download's session is recorded under the local device's id, with the file's size.
		assertCompleteSession(DataModelSLPF.getInstance().getLocalDevice().getId(), size);
		assertArrayEquals(Files.readAllBytes(new File(cloud, "Photos/red.png").toPath()), Files.readAllBytes(new File(toFolder.targetDirectoryPath, "red.png").toPath()));

		// upload a file of the device to the cloud
		final File local = temporaryFolder.newFile("trip.txt");
		Files.write(local.toPath(), "a file of the device".getBytes(StandardCharsets.UTF_8));
		CloudGatewayFileTransferUtils.getInstance(app).transferFiles(CloudGatewayMediaSet.createFromLocalFilePaths(new String[] {local.getPath()}), dropbox.getId(),
				new CloudGatewayFileTransferUtils.TransferOptions());
		assertCompleteSession(dropbox.getId(), local.length());
		// The upload's folder is not given, so the cloud's tree is walked for the first file named
		// trip.txt; the one-element array lets the lambda hand the path out.
		final File uploaded = await(() -> {
			final File[] found = {null};
			Files.walk(cloud.toPath()).filter(p -> p.getFileName().toString().equals("trip.txt")).findFirst().ifPresent(p -> found[0] = p.toFile());
			return found[0];
		});
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(uploaded.toPath()));

		// signing out of the cloud, as the SDK asks for it, drops its files and its sign-in
		// (the manifest asks for the platform's private access, which the call takes)
		shadowOf((Application) app).grantPermissions("com.samsung.android.sdk.slinkcloud.permission.PRIVATE_ACCESS");
		CloudGatewayStorageUtils.getInstance(app).signOutOfStorageService(dropbox.getId());
		// row gives null once no row for the device is left, which ends the wait.
		await(() -> row(CloudGatewayMediaStore.Files.CONTENT_URI, "device_id=" + dropbox.getId()) == null ? Boolean.TRUE : null);
		assertFalse(dropbox.isWebStorageSignedIn());
		// The access token must be gone from the "dropbox" preferences too, not only the sign-in
		// flag.
		assertFalse(app.getSharedPreferences("dropbox", 0).contains("accessToken"));
	}

	/**
	 * full_uri and source_media_id of a provider row.
	 */
	private String[] sourceOf(String id) {
		try (Cursor cursor = app.getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI, new String[] {"full_uri", "source_media_id"}, "_id=" + id, null,
				null)) {
			cursor.moveToFirst();
			return new String[] {cursor.getString(0), cursor.getString(1)};
		}
	}

	/**
	 * parent_cloud_id, mime_type and _size of the Dropbox entry with the name; null when there is none.
	 */
	private String entry(String name) {
		// Joins the three columns with spaces, e.g. "/Photos image/png 93" for a 93-byte file.
		final String[] row = row(CloudGatewayMediaStore.Files.CONTENT_URI, "device_id=" + dropbox.getId() + " AND _display_name='" + name + "'",
				"parent_cloud_id", "mime_type", "_size");
		return row == null ? null : String.join(" ", row);
	}

	/**
	 * Name, type, id and (for files) size of each row that the file browser lists, as its adapter queries them.
	 */
	private List<String> browse(android.net.Uri folder) {
		final List<String> rows = new ArrayList<>();
		try (Cursor cursor = app.getContentResolver().query(folder, new String[] {"_display_name", "mime_type", "document_id", "_size"}, "bgcheck=1", null, null)) {
			while (cursor.moveToNext()) {
				// Directories, whose type ends in "directory", are listed without a size.
				rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2)
						+ (cursor.getString(1).endsWith("directory") ? "" : " " + cursor.getString(3)));
			}
		}
		return rows;
	}
}
