/*
 * Builds a temporary folder with one PNG and one text file, serves it through DropboxServer, and
 * points the plug-in's api, web and content hosts and its consumer key and secret at that server
 * through system properties. Every test first calls signIn, which replays the OAuth1 exchange
 * using the broadcasts recorded by Delegate and the sync requests it counts on a semaphore. Each
 * test then calls one plug-in operation and checks the folder on disk, the in-memory TestDevice,
 * the "dropbox" shared preferences or the recorded broadcasts. The broadcast lookups search newest
 * first, and the server is stopped after each test.
 */
package com.bridatix.cloud.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.dropbox.DropboxServer;

/**
 * Drives the plug-in through CloudStorageSync as the app's loader hands it over, against the
 * stand-in Dropbox server holding the test's own files. Browsing and syncing read the app's media
 * provider: app/'s CloudDeviceJobsTest tests them through the whole app.
 */
@RunWith(RobolectricTestRunner.class)
public class DropBoxTest {
	/**
	 * Twenty ASCII characters, so the char count equals the UTF-8 byte count, which the quota and
	 * length checks rely on; bytes 5 through 9 read "56789".
	 */
	private static final String NOTES = "0123456789abcdefghij";

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private File folder;
	private DropboxServer server;
	private CloudStorageSync plugin;
	private Application app;
	private final TestDevice device = new TestDevice();
	/**
	 * Filled by Delegate.sendBroadcastMessage and read by the lookup helpers; a copy-on-write list
	 * allows iterating while adds come from another thread.
	 */
	private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	/**
	 * Starts with no permits: each requestSync from the plug-in releases one, and signIn waits for
	 * one.
	 */
	private final Semaphore syncRequests = new Semaphore(0);

	@Before
	public void setUp() throws Exception {
		folder = temporaryFolder.newFolder();
		new File(folder, "Photos").mkdir();
		// A 300x200 image sets the proportions the thumbnail test checks; whatever size the PNG
		// file ends up, it counts in the used-space check.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "Photos/red.png"));
		Files.write(new File(folder, "notes.txt").toPath(), NOTES.getBytes(StandardCharsets.UTF_8));
		// The server gets the same key and secret that the system properties below hand to the
		// plug-in.
		server = new DropboxServer(folder, "app-key", "app-secret");
		String base = server.start();
		// All three hosts share the one base address, and they are set before the plug-in class is
		// loaded below.
		for (String host : new String[] { "api", "web", "content" }) {
			System.setProperty("dropbox." + host + ".host", base);
		}
		System.setProperty("dropbox.consumer.key", "app-key");
		System.setProperty("dropbox.consumer.secret", "app-secret");

		// the steps and order of DynamicCloudStorageLoader and CloudStorageSyncManager
		app = RuntimeEnvironment.getApplication();
		// Loaded by name and created reflectively, so the test reaches the plug-in only through
		// the CloudStorageSync interface.
		plugin = (CloudStorageSync) Class.forName("com.bridatix.cloud.dropbox.DropBox").newInstance();
		plugin.setApplicationContext(app.getApplicationContext());
		plugin.onReceive(app, new Intent(CloudStorageSync.PROVIDER_CONFIGURATION).putExtra(CloudStorageSync.PROVIDER_CONFIGURATION_COUNTRY_CODE, "US"));
		plugin.setContentProvider(app.getContentResolver());
		plugin.setCloudDevice(device);
		// The data model callback ignores what it gets, and the gateway helper is null.
		plugin.setDataModel(d -> { });
		plugin.setStorageAppDelegate(new Delegate());
		plugin.setStorageGatewayHelper(null);
		plugin.init();
		// The returned filters are not used; the call only keeps the app's sequence of steps.
		plugin.getIntentFilters();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Plays the app: the sync manager lets the plug-in launch OAuth and syncs; the web view follows
	 * the authorize page to the callback and hands it back; the sync the plug-in asks for then
	 * finishes the sign-in.
	 */
	private void signIn() throws Exception {
		// OAuth is allowed before the sync; that sync must broadcast the launch intent, or
		// lastBroadcast throws.
		plugin.onReceive(app, new Intent(CloudStorageSync.UI_STATE).putExtra(CloudStorageSync.UI_STATE_CAN_LAUNCH_OAUTH, true));
		plugin.sync();
		Intent launch = lastBroadcast(CloudStorageSync.CLOUD_LAUNCH_OAUTH1_BROWSER);
		HttpURLConnection page = (HttpURLConnection) new URL(launch.getStringExtra(CloudStorageSync.OAUTH1_URI)).openConnection();
		// With redirects not followed, reading the header sends the request and returns the
		// callback URL from Location, which is handed back as the web view would.
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		plugin.onReceive(app, new Intent(CloudStorageSync.CLOUD_OAUTH1_RESPONSE)
				.putExtra(CloudStorageSync.OAUTH1_RESPONSE_URI, callback).putExtra(CloudDevice.DEVICE_ID_EXTRA_KEY, device.getId()));
		// The response intent makes the plug-in call requestSync, which releases a permit; with no
		// permit within 10 seconds the test fails, and the second sync then finishes the sign-in.
		assertTrue("the plug-in asks for a sync", syncRequests.tryAcquire(10, TimeUnit.SECONDS));
		plugin.sync();
	}

	@Test
	public void signInRunsTheOAuthRoundTripThroughTheApp() throws Exception {
		signIn();

		Intent launch = lastBroadcast(CloudStorageSync.CLOUD_LAUNCH_OAUTH1_BROWSER);
		assertTrue(launch.getStringExtra(CloudStorageSync.OAUTH1_URI).contains("/1/oauth/authorize?oauth_token="));
		// The device id given back in the response intent must also be the one carried by the
		// launch intent.
		assertEquals(device.getId(), launch.getIntExtra(CloudDevice.DEVICE_ID_EXTRA_KEY, -1));
		assertEquals(CloudStorageSync.CLOUD_AUTHENTICATION_SUCCESS, lastAuthenticationBroadcast());
		assertTrue(device.isWebStorageSignedIn());
		assertEquals(DropboxServer.EMAIL, device.getWebStorageUserId());
		assertTrue(app.getSharedPreferences("dropbox", 0).contains("accessToken"));
	}

	@Test
	public void quotaGivesTheDeviceItsCapacityAndUse() throws Exception {
		signIn();

		assertEquals(DropboxServer.QUOTA, device.getCapacityInBytes());
		// Used space is the two files' byte sizes added; the Photos folder itself adds nothing.
		long used = NOTES.length() + new File(folder, "Photos/red.png").length();
		assertEquals(used, device.getUsedCapacityInBytes());
		// Only checks that the broadcast exists: lastBroadcast throws when it does not.
		lastBroadcast(CloudStorageSync.CLOUD_STORAGE_CAPACITY_CHANGED);
	}

	@Test
	public void downloadsWholeAndByRange() throws Exception {
		signIn();

		CloudStreamInfo whole = plugin.getFile(0, null, "/notes.txt");
		assertEquals(NOTES, read(whole.getInputStream()));
		assertEquals(NOTES.length(), whole.getContentLength());

		// The range is inclusive: bytes 5 to 9 are five bytes, "56789", returned with 206 Partial
		// Content.
		CloudStreamInfo part = plugin.getFile(0, null, "/notes.txt", "bytes=5-9");
		assertEquals("56789", read(part.getInputStream()));
		assertEquals(206, part.getResponseCode());
		assertEquals(5, part.getContentLength());
	}

	@Test
	public void uploadsIntoAFolder() throws Exception {
		signIn();
		File local = temporaryFolder.newFile("upload.txt");
		Files.write(local.toPath(), "uploaded bytes".getBytes(StandardCharsets.UTF_8));
		AtomicLong progress = new AtomicLong();

		// The callback adds each value it gets, so the check below requires the reported values to
		// sum to the file's length.
		assertEquals(CloudStorageSync.UploadResult.OK, plugin.upload("/Photos", local, "text/plain", progress::addAndGet));

		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(folder, "Photos/upload.txt").toPath()));
		assertEquals(local.length(), progress.get());
	}

	@Test
	public void renamesAFile() throws Exception {
		signIn();

		// Arguments are the parent folder, the file's path and its new name; the file stays in the
		// root.
		assertTrue(plugin.renameFile("/", "/notes.txt", "renamed.txt"));

		assertFalse(new File(folder, "notes.txt").exists());
		assertEquals(NOTES, new String(Files.readAllBytes(new File(folder, "renamed.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void movesAFileIntoAFolder() throws Exception {
		signIn();

		assertTrue(plugin.moveFile("/", "/notes.txt", "/Photos"));

		assertFalse(new File(folder, "notes.txt").exists());
		assertTrue(new File(folder, "Photos/notes.txt").exists());
	}

	@Test
	public void copiesAFileAsTheAppAsks() throws Exception {
		signIn();

		// C2CTransferTask: source folder, source id, target folder, the copy's name
		assertTrue(plugin.copyFile("/", "/notes.txt", "/Photos", "copy.txt"));

		assertTrue(new File(folder, "notes.txt").exists());
		assertEquals(NOTES, new String(Files.readAllBytes(new File(folder, "Photos/copy.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void deletesAFile() throws Exception {
		signIn();

		// The file's id and its path are both passed as "/notes.txt".
		assertTrue(plugin.deleteFile(0, "/notes.txt", "/notes.txt"));

		assertFalse(new File(folder, "notes.txt").exists());
	}

	@Test
	public void createsAFolder() throws Exception {
		signIn();

		// The returned path is the parent's path, a slash and the new name.
		assertEquals("/Photos/2024", plugin.createDirectory("/Photos", "2024"));

		assertTrue(new File(folder, "Photos/2024").isDirectory());
	}

	@Test
	public void givesAnImagesThumbnailInTheSizeAsked() throws Exception {
		signIn();
		plugin.setPreferredThumbnailSize(100, 100);
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setSourceMediaId("/Photos/red.png");
		imageInfo.setMediaType(1);

		BufferedImage thumbnail;
		try (InputStream in = plugin.getThumbnail(imageInfo)) {
			thumbnail = ImageIO.read(in);
		}

		// the 128x128 size, the smallest that holds 100x100, keeping the picture's proportions
		assertEquals(128, thumbnail.getWidth());
		// 300x200 scaled to a width of 128 gives a height of 200 * 128 / 300 = 85.3, which ends as
		// 85.
		assertEquals(85, thumbnail.getHeight());
	}

	@Test
	public void aRevokedTokenGivesTheUnauthorizedState() throws Exception {
		signIn();
		// After this the stored access token is refused, and getFile returns null rather than
		// throwing.
		server.revokeTokens();

		assertNull(plugin.getFile(0, null, "/notes.txt"));

		assertEquals(CloudStorageSync.CLOUD_AUTHENTICATION_FAILURE, lastAuthenticationBroadcast());
		assertFalse(device.isWebStorageSignedIn());
		assertFalse(app.getSharedPreferences("dropbox", 0).contains("accessToken"));

		// the spent request token is dropped, so the next sync starts a new sign-in
		broadcasts.clear();
		plugin.sync();
		// Throws unless the new sync broadcast a fresh launch intent after the list was cleared.
		lastBroadcast(CloudStorageSync.CLOUD_LAUNCH_OAUTH1_BROWSER);
	}

	@Test
	public void aMissingFileIsNotFound() throws Exception {
		signIn();
		ImageInfo missingImage = new ImageInfo();
		missingImage.setSourceMediaId("/Photos/missing.png");
		missingImage.setMediaType(1);

		// A missing file makes the stream getters throw FileNotFoundException and the other
		// operations return false.
		assertThrows(FileNotFoundException.class, () -> plugin.getFile(0, null, "/missing.txt"));
		assertThrows(FileNotFoundException.class, () -> plugin.getThumbnail(missingImage));
		assertFalse(plugin.deleteFile(0, "/missing.txt", "/missing.txt"));
		assertFalse(plugin.renameFile("/", "/missing.txt", "other.txt"));
		assertFalse(plugin.moveFile(null, "/missing.txt", "/Photos"));
		assertFalse(plugin.copyFile("/", "/missing.txt", "/Photos", null));
		// The last auth broadcast is still the sign-in's success, so a not-found reply does not
		// sign the device out.
		assertEquals(CloudStorageSync.CLOUD_AUTHENTICATION_SUCCESS, lastAuthenticationBroadcast());
	}

	private Intent lastBroadcast(String action) {
		// Scanning from the end returns the most recent of repeated broadcasts of one action.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (action.equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	private String lastAuthenticationBroadcast() {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			// A substring match, so a success and a failure action are both found, whichever came
			// last.
			if (broadcasts.get(i).getAction().contains("CLOUD_AUTHENTICATION_")) {
				return broadcasts.get(i).getAction();
			}
		}
		return null;
	}

	private static String read(InputStream in) throws Exception {
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			StringBuilder text = new StringBuilder();
			// Reads one char at a time until read returns -1 at the end of the stream.
			for (int c; (c = reader.read()) != -1;) {
				text.append((char) c);
			}
			return text.toString();
		}
	}

	/** The app's side of the delegate: it records broadcasts and sync requests. */
	private class Delegate implements CloudStorageAppDelegate {
		@Override
		public void sendBroadcastMessage(Intent intent) {
			broadcasts.add(intent);
		}

		@Override
		public boolean isSyncBlockedByWifiOnlyOption() {
			return false;
		}

		@Override
		public void requestLogEvent(String level, Bundle data) {
		}

		@Override
		public void requestSync() {
			syncRequests.release();
		}

		@Override
		public String requestReadDate(InputStream stream) {
			// No date is read from the stream; null is returned for every stream.
			return null;
		}
	}

	/** The app's device record of the storage, kept in memory. */
	private static class TestDevice implements CloudDevice {
		/**
		 * Only capacity, used space, sign-in state and user id are kept; the other setters drop
		 * their values and the other getters return 0, false or null.
		 */
		private long capacity;
		private long used;
		private boolean signedIn;
		private String userId;

		/**
		 * A fixed id, which signIn passes back to the plug-in and the sign-in test compares
		 * against the launch intent.
		 */
		public int getId() { return 7; }
		public long getCapacityInBytes() { return capacity; }
		public long getUsedCapacityInBytes() { return used; }
		public long getImageInBytes() { return 0; }
		public long getVideoInBytes() { return 0; }
		public long getEtcInBytes() { return 0; }
		public void setCapacityInBytes(long capacityInBytes) { capacity = capacityInBytes; }
		public void setUsedCapacityInBytes(long usedCapacityInBytes) { used = usedCapacityInBytes; }
		public void setImageInBytes(long imageInBytes) { }
		public void setVideoInBytes(long videoInBytes) { }
		public void setEtcInBytes(long etcInBytes) { }
		public void setIsInUserRecovering(boolean isInUserRecovering) { }
		public boolean getIsInUserRecovering() { return false; }
		public boolean isWebStorageSignedIn() { return signedIn; }
		public String getWebStorageUserId() { return userId; }
		public void setWebStorageSignedIn(boolean cloudLinkSignedIn) { signedIn = cloudLinkSignedIn; }
		public void setWebStorageUserId(String cloudLinkUserId) { userId = cloudLinkUserId; }
		public String getWebStoragePw() { return null; }
		public void deleteAllMetaData(ContentResolver cr) { }
		public IntentFilter buildDeviceIntentFilterForAction(String action) { return new IntentFilter(action); }
	}
}
