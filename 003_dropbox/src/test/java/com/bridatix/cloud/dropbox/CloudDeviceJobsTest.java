package com.bridatix.cloud.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.dws.MediaStreamingProxyServer;
import platform.com.bridatix.asp.filetransfer.FileTransferStarterService;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.sync.CloudStorageSyncManager;
import platform.com.bridatix.asp.ui.OAuthWebView;

import stubs.device.DeviceRunner;
import stubs.dropbox.DropboxServer;

/**
 * The app with this plug-in on its class path, against the stand-in Dropbox server: going home syncs
 * the provider list from the app's catalog, which names the plug-in; the loader finds it, the user
 * signs in through the OAuth page, and the cloud's folders and files reach the provider; another
 * client's change reaches it with the next sync. The app's file browser lists a folder. Then a file
 * is downloaded from the cloud and one uploaded to it through FileTransferStarterService, each
 * leaving a completed transfer session in the provider.
 */
@RunWith(DeviceRunner.class)
public class CloudDeviceJobsTest {

	private static final String[] SESSION = {"uuid", "state", "currentTransferSize", "transferSize"};

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private File folder;
	private DropboxServer server;
	private IASPApplication2 app;

	@Before
	public void setUp() throws Exception {
		folder = temporaryFolder.newFolder();
		new File(folder, "Photos").mkdir();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "Photos/red.png"));
		Files.write(new File(folder, "notes.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
		server = new DropboxServer(folder, "app-key", "app-secret");
		final String base = server.start();
		for (String host : new String[] {"api", "web", "content"}) {
			System.setProperty("dropbox." + host + ".host", base);
		}
		System.setProperty("dropbox.consumer.key", "app-key");
		System.setProperty("dropbox.consumer.secret", "app-secret");
		app = (IASPApplication2) RuntimeEnvironment.getApplication();
		// the device is on Wi-Fi, so transfers aren't held for it
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void dropboxIsSyncedAndBrowsedThenAFileDownloadedAndOneUploaded() throws Exception {
		// the sign-in screen lets plug-ins open their OAuth page, and opens it when asked
		final Intent[] launch = new Intent[1];
		CloudStorageSyncManager.registerForOAuthLaunch(app, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				launch[0] = intent;
			}
		});
		app.goHome();
		final DeviceSLPF dropbox = await(() -> DataModelSLPF.getInstance().getDeviceByStorageType("dropbox"));

		// the sign-in screen: the user picks Dropbox
		dropbox.setWebStorageEnableSync(true);
		dropbox.setPendingSetup(true);
		dropbox.commitChanges();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN").putExtra("DEVICE_ID_EXTRA_KEY", dropbox.getId()));
		await(() -> launch[0]);

		// the page's authorize step ends at the plug-in's callback, which the web view hands back
		final HttpURLConnection page = (HttpURLConnection) new URL(launch[0].getStringExtra("OAUTH1_URI")).openConnection();
		page.setInstanceFollowRedirects(false);
		final String callback = page.getHeaderField("Location");
		final WebView webView = findWebView(Robolectric.buildActivity(OAuthWebView.class, OAuthWebView.createOAuthWebViewIntent(app, launch[0])).setup().get());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));

		// the server's folders and files: parent folder, type and size
		final String[] red = await(() -> row(CloudGatewayMediaStore.Files.CONTENT_URI, "device_id=" + dropbox.getId() + " AND _display_name='red.png'", "_id"));
		assertTrue(dropbox.isWebStorageSignedIn());
		final long size = new File(folder, "Photos/red.png").length();
		assertEquals("/Photos image/png " + size, entry(dropbox, "red.png"));
		assertEquals("/ text/plain 10", entry(dropbox, "notes.txt"));
		assertEquals("/ vnd.asp.dir/dir 0", entry(dropbox, "Photos"));

		// another client renames notes.txt; the next sync brings the change
		Files.move(new File(folder, "notes.txt").toPath(), new File(folder, "memo.txt").toPath());
		server.changed("/notes.txt");
		server.changed("/memo.txt");
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CloudStorageSyncManager.strCloudRefreshEvent));
		assertEquals("/ text/plain 10", await(() -> entry(dropbox, "memo.txt")));
		assertNull(entry(dropbox, "notes.txt"));

		// the app's file browser lists the top folder, folders first, then Photos by its id there
		assertEquals(Arrays.asList("Photos vnd.android.document/directory /Photos", "memo.txt text/plain /memo.txt 10"),
				browse(CloudGatewayMediaStore.FileBrowser.FileList2.getDefaultFileListUri(dropbox.getId())));
		assertEquals(Arrays.asList("red.png image/png /Photos/red.png " + size),
				browse(CloudGatewayMediaStore.FileBrowser.FileList2.getFileListUri(dropbox.getId(), "/Photos")));

		// the provider opens the cloud photo through the plug-in
		try (InputStream in = app.getContentResolver().openInputStream(CloudGatewayMediaStore.Images.Media.getEntryUri(Long.parseLong(red[0])))) {
			assertArrayEquals(Files.readAllBytes(new File(folder, "Photos/red.png").toPath()), IOUtils.toByteArray(in));
		}

		// and the streaming proxy, which the app started on going home, serves it at the URL it signed, and no other
		final MediaStreamingProxyServer proxy = ServiceLocatorSLPF.get(MediaStreamingProxyServer.class);
		await(() -> proxy.isServerUp() ? Boolean.TRUE : null);
		final String[] source = sourceOf(red[0]);
		final String signed = proxy.buildCloudStreamUrl(Integer.toString(dropbox.getId()), 1, source[0], source[1], "png");
		final HttpURLConnection stream = (HttpURLConnection) new URL(signed).openConnection();
		assertEquals(200, stream.getResponseCode());
		assertArrayEquals(Files.readAllBytes(new File(folder, "Photos/red.png").toPath()), IOUtils.toByteArray(stream.getInputStream()));
		final String forged = signed.replace("mediaType=1", "mediaType=3");
		assertNotEquals(200, ((HttpURLConnection) new URL(forged).openConnection()).getResponseCode());

		// download red.png to a folder of the device, which the Cloud Manager's screens name (without one
		// it goes to the phone's fixed /storage/emulated/0/Cloud Together)
		final CloudGatewayFileTransferUtils.TransferOptions toFolder = new CloudGatewayFileTransferUtils.TransferOptions();
		toFolder.targetDirectoryPath = temporaryFolder.newFolder("Download").getPath();
		CloudGatewayFileTransferUtils.getInstance(app).downloadFiles(new long[] {Long.parseLong(red[0])}, toFolder);
		startTheServiceAsAndroidWould();
		final File downloaded = new File(toFolder.targetDirectoryPath, "red.png");
		final String[] download = await(() -> row(ASPMediaStore.FileTransferSessions.CONTENT_URI, "targetDeviceId=" + DataModelSLPF.getInstance().getLocalDevice().getId(), SESSION));
		assertArrayEquals(Files.readAllBytes(new File(folder, "Photos/red.png").toPath()), Files.readAllBytes(downloaded.toPath()));
		assertSession(download, size);

		// upload a file of the device to the cloud
		final File local = temporaryFolder.newFile("trip.txt");
		Files.write(local.toPath(), "a file of the device".getBytes(StandardCharsets.UTF_8));
		CloudGatewayFileTransferUtils.getInstance(app).transferFiles(CloudGatewayMediaSet.createFromLocalFilePaths(new String[] {local.getPath()}), dropbox.getId(),
				new CloudGatewayFileTransferUtils.TransferOptions());
		startTheServiceAsAndroidWould();
		final String[] upload = await(() -> row(ASPMediaStore.FileTransferSessions.CONTENT_URI, "targetDeviceId=" + dropbox.getId(), SESSION));
		assertSession(upload, local.length());
		final File uploaded = await(() -> {
			final File[] found = {null};
			Files.walk(folder.toPath()).filter(p -> p.getFileName().toString().equals("trip.txt")).findFirst().ifPresent(p -> found[0] = p.toFile());
			return found[0];
		});
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(uploaded.toPath()));

		// signing out of the cloud, as the SDK asks for it, drops its files and its sign-in
		// (the manifest asks for the platform's private access, which the call takes)
		shadowOf((Application) app).grantPermissions("com.samsung.android.sdk.slinkcloud.permission.PRIVATE_ACCESS");
		CloudGatewayStorageUtils.getInstance(app).signOutOfStorageService(dropbox.getId());
		await(() -> row(CloudGatewayMediaStore.Files.CONTENT_URI, "device_id=" + dropbox.getId()) == null ? Boolean.TRUE : null);
		assertFalse(dropbox.isWebStorageSignedIn());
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

	private static WebView findWebView(OAuthWebView activity) {
		return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The session row: state, and the bytes moved against the bytes to move.
	 */
	private static void assertSession(String[] row, long size) {
		assertEquals("COMPLETE", row[1]);
		assertEquals(Long.toString(size), row[2]);
		assertEquals(Long.toString(size), row[3]);
	}

	/**
	 * Delivers the intent that the SDK sent to FileTransferStarterService.
	 */
	private void startTheServiceAsAndroidWould() {
		Intent sent;
		do {
			sent = shadowOf((Application) app).getNextStartedService();
		} while (!FileTransferStarterService.class.getName().equals(sent.getComponent().getClassName()));
		Robolectric.buildService(FileTransferStarterService.class, sent).create().startCommand(0, 1);
	}

	/**
	 * parent_cloud_id, mime_type and _size of the Dropbox entry with the name; null when there is none.
	 */
	private String entry(DeviceSLPF dropbox, String name) {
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
				rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2)
						+ (cursor.getString(1).endsWith("directory") ? "" : " " + cursor.getString(3)));
			}
		}
		return rows;
	}

	/**
	 * The columns of the first row that matches; null when none does.
	 */
	private String[] row(android.net.Uri uri, String selection, String... projection) {
		try (Cursor cursor = app.getContentResolver().query(uri, projection, selection, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			final String[] values = new String[projection.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = cursor.getString(i);
			}
			return values;
		}
	}

	/**
	 * Lets the app's threads and the clock run until the value is there.
	 */
	private static <T> T await(Callable<T> value) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			final T result = value.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
