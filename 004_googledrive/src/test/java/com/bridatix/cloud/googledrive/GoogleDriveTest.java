/*
 * Drives the Google Drive plug-in end to end under Robolectric, loading it by class name and
 * wiring it to the app's media store provider and to a local DriveServer that serves a temporary
 * folder. Each test starts from setUp's tree (docs/notes.txt, an empty Moved folder and
 * Photos/wide.png) and from a freshly loaded plug-in. Most tests call signIn first, so the plug-in
 * has an account before it talks to the server. The inner Host class acts as the app's delegate,
 * data model and device at once, recording broadcasts, sync requests, capacities and sign-in state
 * that the assertions then read.
 */
package com.bridatix.cloud.googledrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;

import stubs.gdrive.DriveServer;

/**
 * The plug-in as the app loads and drives it, against the stand-in Drive server serving the
 * test's own folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
	/**
	 * Only this account is added to the AccountManager in setUp, so signing in with any other name
	 * is an account the device doesn't hold.
	 */
	private static final String ACCOUNT = "tester@example.com";
	/**
	 * Sixteen ASCII characters, so its byte length equals its string length and a byte range maps
	 * one to one onto characters.
	 */
	private static final String NOTES = "0123456789abcdef";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File root;
	private DriveServer server;
	private Application app;
	private final Host host = new Host();
	private CloudStorageSync drive;

	@Before
	public void setUp() throws Exception {
		root = temp.newFolder("drive");
		new File(root, "docs").mkdir();
		new File(root, "Moved").mkdir();
		Files.write(new File(root, "docs/notes.txt").toPath(), NOTES.getBytes(StandardCharsets.UTF_8));
		new File(root, "Photos").mkdir();
		// A 440 by 220 image whose 2:1 shape lets fetchesAThumbnail check that the thumbnail keeps
		// the aspect ratio.
		ImageIO.write(new BufferedImage(440, 220, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Photos/wide.png"));
		server = new DriveServer(root);
		// Points the plug-in at the local server; tearDown clears the property so it does not
		// carry into the next test.
		System.setProperty("googledrive.rootUrl", server.getRootUrl());

		app = RuntimeEnvironment.getApplication();
		// the app's media store, as the manifest declares it, with the cloud device's row
		Robolectric.setupContentProvider(ASPMediaStoreProvider.class, "com.samsung.android.slinkcloud.provider.cloudmanager");
		ContentValues device = new ContentValues();
		device.put("transport_type", "WEB_STORAGE");
		// The insert returns the new row's URI, and its last path segment is the generated id;
		// that id filters the media store query and goes out with the sign-in broadcast.
		host.id = Integer.parseInt(app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, device).getLastPathSegment());
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		// Loaded last, after the provider, device row and account exist, because load runs the
		// configuration broadcast and init.
		drive = load();
	}

	@After
	public void tearDown() {
		server.close();
		System.clearProperty("googledrive.rootUrl");
	}

	/** The plug-in as DynamicCloudStorageLoader and CloudStorageSyncManager hand it over. */
	private CloudStorageSync load() throws Exception {
		// Created by reflection from the class name. The setters hand over context, provider,
		// device, data model and delegate before init runs, and the result of getIntentFilters is
		// dropped.
		CloudStorageSync plugin = (CloudStorageSync) Class.forName("com.bridatix.cloud.googledrive.GoogleDrive").newInstance();
		plugin.setApplicationContext(app);
		plugin.onReceive(app, new Intent(CloudStorageSync.PROVIDER_CONFIGURATION).putExtra("countryCode", "US"));
		plugin.setContentProvider(app.getContentResolver());
		plugin.setCloudDevice(host);
		plugin.setDataModel(host);
		plugin.setStorageAppDelegate(host);
		plugin.setStorageGatewayHelper(null);
		plugin.init();
		plugin.getIntentFilters();
		return plugin;
	}

	/** The account that the sign-in screen picked, as its broadcast brings it. */
	private void signIn(String accountName) {
		// The broadcast carries the chosen account name and this device's id.
		drive.onReceive(app, new Intent(CloudStorageSync.CLOUD_OAUTH1_RESPONSE).putExtra("GoogleAccount", accountName)
				.putExtra(CloudDevice.DEVICE_ID_EXTRA_KEY, host.getId()));
	}

	private static String read(InputStream in) throws IOException {
		// The finally block closes the stream even when reading throws.
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	@Test
	public void signsInWithTheDevicesAccountAndKeepsItForTheNextLoad() throws Exception {
		signIn(ACCOUNT);

		assertTrue(host.sent(CloudStorageSync.CLOUD_AUTHENTICATION_SUCCESS));
		assertTrue(host.isWebStorageSignedIn());
		// The new instance shares the same Host and provider; creating a folder without signing in
		// again shows the account was kept across loads.
		CloudStorageSync reloaded = load();
		// A null parent puts the folder at the top of the drive, which is the server's root
		// directory.
		assertNotNull(reloaded.createDirectory(null, "Made after reload"));
		assertTrue(new File(root, "Made after reload").isDirectory());
	}

	/** name, size, mime type and parent of each of the device's rows, by name */
	private List<String> mediaStore() {
		List<String> rows = new ArrayList<String>();
		// Only this device's rows, sorted by display name.
		try (Cursor cursor = app.getContentResolver().query(ASPMediaStore.Files.CONTENT_URI, new String[] {"_display_name", "_size", "mime_type", "parent_cloud_id"},
				"device_id=" + host.id, null, "_display_name")) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(0) + " " + cursor.getLong(1) + " " + cursor.getString(2) + " " + cursor.getString(3));
			}
		}
		return rows;
	}

	@Test
	public void syncPutsTheFoldersAndFilesIntoTheMediaStoreThenTheChanges() throws Exception {
		signIn(ACCOUNT);
		String docs = server.idOf("docs");
		String photos = server.idOf("Photos");

		drive.sync();

		long png = new File(root, "Photos/wide.png").length();
		// The first sync yields five rows. As the expected list shows, capitals sort first: Moved,
		// Photos, docs, notes.txt, wide.png. Folders have size 0, the directory mime type and
		// parent "root", while notes.txt is 16 bytes under docs.
		assertEquals(Arrays.asList("Moved 0 vnd.asp.dir/dir root", "Photos 0 vnd.asp.dir/dir root", "docs 0 vnd.asp.dir/dir root",
				"notes.txt 16 text/plain " + docs, "wide.png " + png + " image/png " + photos), mediaStore());

		File local = temp.newFile("report.txt");
		Files.write(local.toPath(), "quarterly figures".getBytes(StandardCharsets.UTF_8));
		// Progress is ignored here; only what the second sync puts in the store is checked.
		drive.upload(docs, local, "text/plain", n -> { });
		drive.sync();

		assertTrue(mediaStore().contains("report.txt 17 text/plain " + docs));
		// Five rows plus the 17-byte report make six, so the second sync adds the new file without
		// duplicating the old ones.
		assertEquals(6, mediaStore().size());
	}

	@Test
	public void browsesAFolder() throws Exception {
		signIn(ACCOUNT);
		// Syncs first so the folder's listing is in place before browsing.
		drive.sync();

		ASPFileBrowser<?> browser = drive.getCloudStorageFileBrowser(server.idOf("docs"), null, null, true);

		assertEquals(1, browser.getCount());
		ASPFile notes = browser.getFile(0);
		assertEquals("notes.txt", notes.getName());
		assertEquals(NOTES.length(), notes.length());
		// The browsed file maps back to the server's id for the same path.
		assertEquals(server.idOf("docs/notes.txt"), drive.getStorageGatewayFileId(notes));
	}

	/** The first sync failed with the service out of reach: no sync will bring a listing, so there is no browser rather than a wait. */
	@Test
	public void aFolderAskedForAfterAFailedFirstSyncHasNoBrowser() throws Exception {
		signIn(ACCOUNT);
		// With the server closed, the first sync cannot reach the service.
		server.close();
		drive.sync();
		ExecutorService caller = Executors.newSingleThreadExecutor();
		try {
			// The request runs on another thread with a ten-second limit, so a browser that waited
			// for a sync fails the test with a timeout instead of hanging it.
			assertNull(caller.submit(() -> drive.getCloudStorageFileBrowser("root", null, null, true)).get(10, TimeUnit.SECONDS));
		} finally {
			caller.shutdownNow();
		}
	}

	@Test
	public void downloadsWholeAndByRange() throws Exception {
		signIn(ACCOUNT);
		String id = server.idOf("docs/notes.txt");

		// Whole download: status 200 and all 16 bytes.
		CloudStreamInfo whole = drive.getFile(15, null, id, null);
		assertEquals(200, whole.getResponseCode());
		assertEquals(NOTES.length(), whole.getContentLength());
		assertEquals(NOTES, read(whole.getInputStream()));

		// The range is inclusive, so bytes 4 through 9 are six bytes, "456789", returned with
		// status 206.
		CloudStreamInfo part = drive.getFile(id, "bytes=4-9");
		assertEquals(206, part.getResponseCode());
		assertEquals(6, part.getContentLength());
		assertEquals("456789", read(part.getInputStream()));
	}

	@Test
	public void uploadsIntoAFolder() throws Exception {
		signIn(ACCOUNT);
		File local = temp.newFile("report.txt");
		byte[] content = "quarterly figures".getBytes(StandardCharsets.UTF_8);
		Files.write(local.toPath(), content);
		// A one-element array lets the lambda add to a total it cannot reassign.
		long[] reported = {0};

		CloudStorageSync.UploadResult result = drive.upload(server.idOf("docs"), local, "text/plain", n -> reported[0] += n);

		assertEquals(CloudStorageSync.UploadResult.OK, result);
		assertArrayEquals(content, Files.readAllBytes(new File(root, "docs/report.txt").toPath()));
		// The progress amounts add up to the file's 17 bytes.
		assertEquals(content.length, reported[0]);
		// The upload asks the host for exactly one sync.
		assertEquals(1, host.syncRequests);
	}

	@Test
	public void renamesAFile() throws Exception {
		signIn(ACCOUNT);
		String id = server.idOf("docs/notes.txt");
		drive.sync();

		assertTrue(drive.renameFile(server.idOf("docs"), id, "renamed.txt"));

		// Renaming keeps the file's id; only the name under docs changes.
		assertEquals(id, server.idOf("docs/renamed.txt"));
		assertFalse(new File(root, "docs/notes.txt").exists());
	}

	@Test
	public void movesAFile() throws Exception {
		signIn(ACCOUNT);
		String id = server.idOf("docs/notes.txt");

		assertTrue(drive.moveFile(server.idOf("docs"), id, server.idOf("Moved")));

		// Moving keeps the id as well, now under Moved.
		assertEquals(id, server.idOf("Moved/notes.txt"));
		assertFalse(new File(root, "docs/notes.txt").exists());
	}

	@Test
	public void copiesAFileIntoAnotherFolder() throws Exception {
		signIn(ACCOUNT);

		assertTrue(drive.copyFile(server.idOf("docs"), server.idOf("docs/notes.txt"), server.idOf("Moved"), null));

		assertEquals(NOTES, new String(Files.readAllBytes(new File(root, "Moved/notes.txt").toPath()), StandardCharsets.UTF_8));
		// Copying leaves the source in place.
		assertTrue(new File(root, "docs/notes.txt").exists());
	}

	@Test
	public void deletesAFileAndCountsOneAlreadyGoneAsDeleted() throws Exception {
		signIn(ACCOUNT);
		String id = server.idOf("docs/notes.txt");

		assertTrue(drive.deleteFile(0, id, id));
		assertFalse(new File(root, "docs/notes.txt").exists());
		// Deleting the same id again still returns true, so a file already gone counts as deleted.
		assertTrue(drive.deleteFile(0, id, id));
	}

	@Test
	public void createsAFolder() throws Exception {
		signIn(ACCOUNT);

		String id = drive.createDirectory(server.idOf("docs"), "Receipts");

		// The returned id is the server's id for the new folder's path.
		assertEquals(server.idOf("docs/Receipts"), id);
		assertTrue(new File(root, "docs/Receipts").isDirectory());
	}

	@Test
	public void fetchesAThumbnail() throws Exception {
		signIn(ACCOUNT);
		ImageInfo info = new ImageInfo();
		info.setSourceMediaId(server.idOf("Photos/wide.png"));
		// Media type 1 is sent with the source media id.
		info.setMediaType(1);

		BufferedImage thumbnail = ImageIO.read(drive.getThumbnail(info));

		// Each side is halved, from 440 by 220 to 220 by 110.
		assertEquals(220, thumbnail.getWidth());
		assertEquals(110, thumbnail.getHeight());
	}

	@Test
	public void syncReadsTheQuota() throws Exception {
		signIn(ACCOUNT);
		server.setQuotaBytesTotal(1000000);

		drive.sync();

		assertEquals(1000000, host.capacity);
		// Used space is the two files' bytes; the folders add nothing.
		assertEquals(NOTES.length() + new File(root, "Photos/wide.png").length(), host.used);
		assertTrue(host.sent(CloudStorageSync.CLOUD_STORAGE_CAPACITY_CHANGED));
	}

	@Test
	public void anAccountTheDeviceDoesntHoldSignsOutOnSync() throws Exception {
		// This name was never added to the AccountManager.
		signIn("stranger@example.com");

		drive.sync();

		// The device state change and the authentication failure are both broadcast, and the host
		// ends up signed out.
		assertTrue(host.sent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.SLPF_CLOUD"));
		assertTrue(host.sent(CloudStorageSync.CLOUD_AUTHENTICATION_FAILURE));
		assertFalse(host.isWebStorageSignedIn());
	}

	@Test
	public void aRefusedTokenFailsTheCalls() throws Exception {
		// Access is revoked before sign-in, so each call below meets a refused token.
		server.revokeAccess(ACCOUNT);
		signIn(ACCOUNT);
		String id = server.idOf("docs/notes.txt");

		try {
			drive.getFile(id, null);
			// A refused download throws FileNotFoundException rather than returning a stream.
			fail("a refused download must throw");
		} catch (FileNotFoundException expected) {
		}
		// A refused delete returns false and the file stays on disk.
		assertFalse(drive.deleteFile(0, id, id));
		assertTrue(new File(root, "docs/notes.txt").exists());
		// A refused folder create returns null.
		assertNull(drive.createDirectory(null, "Refused"));
	}

	/** The app's side that the plug-in is handed: its delegate, data model and device. */
	private static class Host implements CloudStorageAppDelegate, CloudDataModel, CloudDevice {
		/**
		 * Every broadcast the plug-in sends, in order, for sent to search.
		 */
		final List<Intent> broadcasts = new ArrayList<Intent>();
		/**
		 * Counted by requestSync, which starts no sync itself.
		 */
		int syncRequests;
		/**
		 * These byte counts are only stored and returned by the setters and getters below.
		 */
		long capacity;
		long used;
		long image;
		long video;
		long etc;
		boolean recovering;
		boolean signedIn;
		String userId;
		int id;

		/**
		 * True when any recorded broadcast has the given action.
		 */
		boolean sent(String action) {
			for (Intent intent : broadcasts) {
				if (action.equals(intent.getAction())) {
					return true;
				}
			}
			return false;
		}

		@Override public void sendBroadcastMessage(Intent i) { broadcasts.add(i); }
		@Override public boolean isSyncBlockedByWifiOnlyOption() { return false; }
		@Override public void requestLogEvent(String level, Bundle data) { }
		@Override public void requestSync() { syncRequests++; }
		@Override public String requestReadDate(InputStream st) { return null; }
		@Override public void updateDevice(CloudDevice device) { }
		@Override public int getId() { return id; }
		@Override public long getCapacityInBytes() { return capacity; }
		@Override public long getUsedCapacityInBytes() { return used; }
		@Override public long getImageInBytes() { return image; }
		@Override public long getVideoInBytes() { return video; }
		@Override public long getEtcInBytes() { return etc; }
		@Override public void setCapacityInBytes(long capacityInBytes) { capacity = capacityInBytes; }
		@Override public void setUsedCapacityInBytes(long usedCapacityInBytes) { used = usedCapacityInBytes; }
		@Override public void setImageInBytes(long imageInBytes) { image = imageInBytes; }
		@Override public void setVideoInBytes(long videoInBytes) { video = videoInBytes; }
		@Override public void setEtcInBytes(long etcInBytes) { etc = etcInBytes; }
		@Override public void setIsInUserRecovering(boolean isInUserRecovering) { recovering = isInUserRecovering; }
		@Override public boolean getIsInUserRecovering() { return recovering; }
		/**
		 * Sign-in state and user id live on this one Host, which every loaded plug-in is given.
		 */
		@Override public boolean isWebStorageSignedIn() { return signedIn; }
		@Override public String getWebStorageUserId() { return userId; }
		@Override public void setWebStorageSignedIn(boolean cloudLinkSignedIn) { signedIn = cloudLinkSignedIn; }
		@Override public void setWebStorageUserId(String cloudLinkUserId) { userId = cloudLinkUserId; }
		/**
		 * No password is held.
		 */
		@Override public String getWebStoragePw() { return null; }
		@Override public void deleteAllMetaData(ContentResolver cr) { }
		/**
		 * A filter matching only the given action.
		 */
		@Override public IntentFilter buildDeviceIntentFilterForAction(String action) { return new IntentFilter(action); }
	}
}
