/*
 * Drives the OneDrive plug-in through its CloudStorageSync interface against a local
 * OneDriveServer that serves a temporary folder as the drive. setUp starts the server and points
 * the plug-in at it through system properties, then inserts a device row into the media store
 * provider and loads the plug-in by class name with a HostDevice and a HostDelegate. Most tests
 * then call signIn, which follows the authorize redirect by hand and hands the callback URI back
 * to the plug-in. Tests place files straight into the folder with put and get their ids from
 * server.idOf. They check results on disk, in the media store rows and in the broadcasts
 * HostDelegate queues.
 */
package com.bridatix.cloud.onedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.cloud.onedrive.common.CloudDirectory;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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

import stubs.onedrive.OneDriveServer;

/**
 * The OneDrive plug-in's jobs through CloudStorageSync, set up as the app's loader hands it over,
 * against the stand-in OneDrive server on the test's own files.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {

    /**
     * 5 shifted left by 30 is 5 × 1,073,741,824 = 5,368,709,120 bytes; the server reports it as
     * the drive's total, and readsTheQuota expects the same number on the device.
     */
    private static final long QUOTA = 5L << 30;

    /**
     * A fresh directory for each test holds the served drive and any local files to upload, so no
     * test sees another's files or ids.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private OneDriveServer server;
    private File drive;
    private Context context;
    /**
     * device and delegate are assigned in load, not setUp, so after a reload they refer to the new
     * plug-in's device and delegate.
     */
    private HostDevice device;
    private HostDelegate delegate;
    private CloudStorageSync plugin;

    @Before
    public void setUp() throws Exception {
        // The server serves this folder, so writing here is the same as changing the cloud drive
        // behind the plug-in's back.
        drive = temp.newFolder("drive");
        startServer();
        // Set before load, so the client id is already in place whenever the plug-in reads it
        // during its setup.
        System.setProperty("onedrive.client_id", "test-client");
        context = RuntimeEnvironment.getApplication();
        // the app's media store, as Android starts the manifest's provider, holding the app's row for this device
        Robolectric.setupContentProvider(ASPMediaStoreProvider.class, "com.samsung.android.slinkcloud.provider.cloudmanager");
        // The row is marked as web storage; the id that insert returns becomes the HostDevice id,
        // so later queries by device.getId() find exactly this device's rows.
        final ContentValues onedrive = new ContentValues();
        onedrive.put("transport_type", "WEB_STORAGE");
        plugin = load(new HostDevice((int) ContentUris.parseId(context.getContentResolver().insert(CloudGatewayMediaStore.Device.CONTENT_URI, onedrive))),
                new HostDelegate());
    }

    private void startServer() throws IOException {
        // Port 0 gives a new free port each time, so the login and API host properties must be set
        // again after every start, as restartsOnTheRefreshTokenOrSignsInAgain relies on.
        server = new OneDriveServer(drive, QUOTA);
        System.setProperty("onedrive.login.host", server.url);
        System.setProperty("onedrive.api.host", server.url);
    }

    @After
    public void tearDown() {
        // Stops with no delay; the next test starts its own server on its own folder.
        server.stop();
    }

    /** As DynamicCloudStorageLoader and CloudStorageSyncManager.loadCloudStoragePlugin do it. */
    private CloudStorageSync load(HostDevice device, HostDelegate delegate) throws Exception {
        // Recorded before the calls below, so helpers such as signIn and take act on the plug-in
        // being loaded.
        this.device = device;
        this.delegate = delegate;
        // Loaded by name through reflection and the public no-argument constructor, as a plug-in
        // the app has not compiled against.
        final CloudStorageSync sync = (CloudStorageSync) Class.forName("com.bridatix.cloud.onedrive.OneDrive").newInstance();
        sync.setApplicationContext(context);
        // The country code reaches the plug-in as a configuration broadcast before the content
        // provider and device are set.
        sync.onReceive(context, new Intent(CloudStorageSync.PROVIDER_CONFIGURATION).putExtra("countryCode", "US"));
        sync.setContentProvider(context.getContentResolver());
        sync.setCloudDevice(device);
        // A data model that ignores every call; these tests check results through the content
        // provider instead.
        sync.setDataModel(d -> { });
        sync.setStorageAppDelegate(delegate);
        sync.setStorageGatewayHelper(null);
        sync.init();
        // Called as the app does at load; the returned filters are not used here.
        sync.getIntentFilters();
        return sync;
    }

    /**
     * The app's sync with the UI up, then its web view: it opens the authorize page, stops at the
     * redirect the plug-in's filter catches and hands that URI back.
     */
    private Intent startSignIn() throws Exception {
        // Marks the UI as able to launch OAuth, so the following sync is expected to broadcast
        // CLOUD_LAUNCH_OAUTH1_BROWSER rather than fail.
        plugin.onReceive(context, new Intent(CloudStorageSync.UI_STATE).putExtra(CloudStorageSync.UI_STATE_CAN_LAUNCH_OAUTH, true));
        plugin.sync();
        // Waits for the launch broadcast, skipping any other broadcast before it; fails after 10
        // seconds with nothing queued.
        final Intent launch = delegate.take(CloudStorageSync.CLOUD_LAUNCH_OAUTH1_BROWSER);
        final HttpURLConnection page = (HttpURLConnection) new URL(launch.getStringExtra(CloudStorageSync.OAUTH1_URI)).openConnection();
        // Not following the redirect keeps the 302 and its Location header, which carries the code
        // and state the plug-in expects back.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        final Uri callback = Uri.parse(page.getHeaderField("Location"));
        final IntentFilter filter = launch.getParcelableExtra(CloudStorageSync.OAUTH1_CALLBACK_FILTER);
        // IntentFilter.match returns a negative value on no match, so this checks that the
        // plug-in's own filter would catch this redirect as a VIEW intent.
        assertTrue(filter.match(Intent.ACTION_VIEW, null, callback.getScheme(), callback, null, "test") >= 0);
        // The device id is copied from the launch intent, defaulting to -1, so the response is
        // addressed to the device that asked.
        return new Intent(CloudStorageSync.CLOUD_OAUTH1_RESPONSE).putExtra(CloudStorageSync.OAUTH1_RESPONSE_URI, callback.toString())
                .putExtra(CloudDevice.DEVICE_ID_EXTRA_KEY, launch.getIntExtra(CloudDevice.DEVICE_ID_EXTRA_KEY, -1));
    }

    private void signIn() throws Exception {
        // The plug-in exchanges the code from the callback URI at the server's token endpoint;
        // take then waits for the success broadcast.
        plugin.onReceive(context, startSignIn());
        delegate.take(CloudStorageSync.CLOUD_AUTHENTICATION_SUCCESS);
    }

    private File put(String path, String content) throws IOException {
        final File file = new File(drive, path);
        // Creates any missing folders so paths such as "A/B/a.txt" work; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(CloudStreamInfo stream) throws IOException {
        // Reads the stream to its end as UTF-8 and closes it.
        try (InputStream in = stream.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signsInWithTheCodeFlow() throws Exception {
        // Counted before sign-in, so only sync requests made after it make the later count larger.
        final int syncRequests = delegate.syncRequests.get();
        signIn();
        assertTrue(device.isWebStorageSignedIn());
        assertTrue(delegate.syncRequests.get() > syncRequests);
        put("a.txt", "signed in");
        // The file is written after sign-in, and its id is assigned on first sight by idOf.
        assertEquals("signed in", read(plugin.getFile(0, null, server.idOf(new File(drive, "a.txt")))));
    }

    @Test
    public void refreshesAnExpiredToken() throws Exception {
        // A token lifetime of one second: the server stores expiry as issue time plus 1 × 1000 ms.
        server.expiresIn = 1;
        signIn();
        // After 1100 ms the access token has expired at the server, so the read below succeeds
        // only if the plug-in gets a new token with its refresh token.
        Thread.sleep(1100);
        put("a.txt", "after refresh");
        assertEquals("after refresh", read(plugin.getFile(0, null, server.idOf(new File(drive, "a.txt")))));
    }

    @Test
    public void downloadsWholeAndByRange() throws Exception {
        signIn();
        final String id = server.idOf(put("Docs/notes.txt", "0123456789"));
        assertEquals("0123456789", read(plugin.getFile(id)));
        // On the 10-byte file the server takes first = 2 and last = min(9, 5) = 5, so it answers
        // 206 with 5 − 2 + 1 = 4 bytes, "2345".
        final CloudStreamInfo part = plugin.getFile(0, null, id, "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertEquals(4, part.getContentLength());
        assertEquals("2345", read(part));
    }

    @Test
    public void uploads() throws Exception {
        signIn();
        final File local = temp.newFile("photo.jpg");
        Files.write(local.toPath(), new byte[]{1, 2, 3, 4, 5});
        final AtomicLong sent = new AtomicLong();
        // Progress values are summed into sent; the five bytes written to the local file must all
        // be reported.
        assertEquals(CloudStorageSync.UploadResult.OK, plugin.upload("root", local, "image/jpeg", sent::addAndGet));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(new File(drive, "photo.jpg").toPath()));
        assertEquals(5, sent.get());
    }

    @Test
    public void refusesAFileOver100MB() throws Exception {
        signIn();
        final File big = temp.newFile("big.bin");
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            // 100 × 1024 × 1024 + 1 = 104,857,601 bytes, one byte past 100 MiB; setLength extends
            // the file without writing its data.
            sparse.setLength(100 * 1024 * 1024 + 1);
        }
        // The plug-in is expected to refuse before sending, so the drive gets no file of that
        // name.
        assertEquals(CloudStorageSync.UploadResult.TOO_LARGE, plugin.upload("root", big, "application/octet-stream", null));
        assertFalse(new File(drive, "big.bin").exists());
    }

    @Test
    public void renames() throws Exception {
        signIn();
        final String id = server.idOf(put("old.txt", "text"));
        // The file keeps its id, and the server moves it in place, so old.txt is gone and new.txt
        // has the same content.
        assertTrue(plugin.renameFile("root", id, "new.txt"));
        assertFalse(new File(drive, "old.txt").exists());
        assertEquals("text", new String(Files.readAllBytes(new File(drive, "new.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void moves() throws Exception {
        signIn();
        final String id = server.idOf(put("a.txt", "text"));
        new File(drive, "Folder").mkdir();
        // The folder's id comes from idOf on the directory created just above.
        assertTrue(plugin.moveFile("root", id, server.idOf(new File(drive, "Folder"))));
        assertFalse(new File(drive, "a.txt").exists());
        assertTrue(new File(drive, "Folder/a.txt").exists());
    }

    @Test
    public void copies() throws Exception {
        signIn();
        final String id = server.idOf(put("a.txt", "text"));
        new File(drive, "Folder").mkdir();
        // The server copies on its own thread behind a monitor URL, so b.txt exists right after
        // this call only if copyFile waited for the job to complete.
        assertTrue(plugin.copyFile("root", id, server.idOf(new File(drive, "Folder")), "b.txt"));
        assertTrue(new File(drive, "a.txt").exists());
        assertEquals("text", new String(Files.readAllBytes(new File(drive, "Folder/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deletes() throws Exception {
        signIn();
        final String id = server.idOf(put("a.txt", "text"));
        // The same id is given as both the second and third argument.
        assertTrue(plugin.deleteFile(0, id, id));
        assertFalse(new File(drive, "a.txt").exists());
    }

    @Test
    public void createsAFolder() throws Exception {
        signIn();
        final String id = plugin.createDirectory("root", "New Folder");
        assertTrue(new File(drive, "New Folder").isDirectory());
        // The returned id must be the one the server assigns to the new folder.
        assertEquals(server.idOf(new File(drive, "New Folder")), id);
    }

    /** A folder the plug-in has not seen is found by walking up its parents, and is kept. */
    @Test
    public void looksUpParentsOfAnUnknownFolder() throws Exception {
        // The folder A/B is never synced, so the plug-in knows it only by id.
        signIn();
        final String fileId = server.idOf(put("A/B/a.txt", "text"));
        final String folderId = server.idOf(new File(drive, "A/B"));
        // Deleting through an unseen parent folder id still removes the one file and counts it.
        assertEquals(1, plugin.deleteFiles(folderId, ASPFileSortType.NAME_ASC, fileId));
        assertFalse(new File(drive, "A/B/a.txt").exists());
        // A second call on the same folder id, this time creating a subfolder under it.
        assertNotNull(plugin.createDirectory(folderId, "C"));
        assertTrue(new File(drive, "A/B/C").isDirectory());
    }

    @Test
    public void givesAThumbnail() throws Exception {
        signIn();
        final File image = new File(drive, "picture.png");
        // A black 1000 × 500 PNG; the server scales it into boxes of 96, 176 and 800 pixels.
        ImageIO.write(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), "png", image);
        final ImageInfo info = new ImageInfo();
        info.setSourceMediaId(server.idOf(image));
        info.setMediaType(1);
        try (InputStream in = plugin.getThumbnail(info)) {
            final BufferedImage thumbnail = ImageIO.read(in);
            // For the 800 box the scale is 800 / max(1000, 500) = 0.8, giving 800 × 400, so the
            // plug-in is expected to fetch the largest thumbnail.
            assertEquals(800, thumbnail.getWidth());
            assertEquals(400, thumbnail.getHeight());
        }
    }

    @Test
    public void searches() throws Exception {
        signIn();
        // One item per page: the two matches come on two pages, the second reached only by
        // following @odata.nextLink.
        server.pageSize = 1;
        final String first = server.idOf(put("Holiday notes.txt", "a"));
        final String second = server.idOf(put("Trips/holiday.jpg", "b"));
        put("work.txt", "c");
        final ArrayList<String> found = plugin.search("holiday");
        // The server walks names in sorted order, "Holiday notes.txt" then "Trips/holiday.jpg",
        // matching case-insensitively; work.txt does not match.
        assertEquals(Arrays.asList(first, second), found);
    }

    @Test
    public void readsTheQuota() throws Exception {
        signIn();
        put("a.txt", "12345");
        put("Folder/b.txt", "123");
        plugin.sync();
        assertEquals(QUOTA, device.getCapacityInBytes());
        // Used space is the sum of file lengths below the top folder: 5 + 3 = 8 bytes.
        assertEquals(8, device.getUsedCapacityInBytes());
        assertEquals("user1", device.getWebStorageUserId());
        // The quota sync is expected to broadcast a capacity change as well.
        delegate.take(CloudStorageSync.CLOUD_STORAGE_CAPACITY_CHANGED);
    }

    /** The device's rows in the media store: name, size, mime type and parent, by name. */
    private List<String> stored() {
        // Sorted by display name, so the expected lists can be written in name order.
        final List<String> rows = new ArrayList<String>();
        try (Cursor cursor = context.getContentResolver().query(CloudGatewayMediaStore.Files.getContentUriForDevice(device.getId()),
                new String[]{"_display_name", "_size", "mime_type", "parent_cloud_id"}, null, null, "_display_name")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getLong(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3));
            }
        }
        return rows;
    }

    /** The first sync walks the tree; the next reads the changes since its delta token, leaving the rest as they are. */
    @Test
    public void syncsIntoTheMediaStoreThenTheChanges() throws Exception {
        // Files are placed before sign-in, so the first sync must find them by walking the tree.
        put("Photos/a.jpg", "12345");
        put("notes.txt", "0123456789");
        final String photos = server.idOf(new File(drive, "Photos"));
        signIn();
        plugin.sync();
        // A folder's size is the sum of the files below it, 5 for Photos, and it carries the
        // directory mime type; top-level items have "root" as parent.
        assertEquals(Arrays.asList("Photos|5|vnd.asp.dir/dir|root", "a.jpg|5|image/jpeg|" + photos, "notes.txt|10|text/plain|root"), stored());
        final long photoRow = rowId("a.jpg");

        // Deleted straight in the folder; the server's next delta lists it as deleted by comparing
        // snapshots.
        new File(drive, "notes.txt").delete();
        put("Photos/trip.txt", "abc");
        plugin.sync();
        // Photos grows to 5 + 3 = 8, notes.txt is gone, and trip.txt appears under Photos.
        assertEquals(Arrays.asList("Photos|8|vnd.asp.dir/dir|root", "a.jpg|5|image/jpeg|" + photos, "trip.txt|3|text/plain|" + photos), stored());
        // The unchanged photo keeps its row id, so the second sync must not have deleted and
        // reinserted it.
        assertEquals(photoRow, rowId("a.jpg"));
    }

    /** A new video with a SUB caption and the caption's IDX index beside it gets both files, each by its own id. */
    @Test
    public void pairsAVideoWithItsCaptionAndIndex() throws Exception {
        // Sign-in and a first sync come before the files exist, so the second sync gets all three
        // as changes since the delta token.
        signIn();
        plugin.sync();
        put("movie.mp4", "video");
        final String sub = server.idOf(put("movie.sub", "caption"));
        final String idx = server.idOf(put("movie.idx", "index"));
        plugin.sync();
        try (Cursor cursor = context.getContentResolver().query(CloudGatewayMediaStore.Video.Media.getContentUriForDevice(device.getId()),
                new String[]{"caption_type", "caption_uri", "caption_index_uri"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The caption type is SUB, with the .sub and .idx files given by their own ids.
            assertEquals("SUB|" + sub + "|" + idx, cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
        }
    }

    private long rowId(String name) {
        try (Cursor cursor = context.getContentResolver().query(CloudGatewayMediaStore.Files.getContentUriForDevice(device.getId()),
                new String[]{"_id"}, "_display_name = ?", new String[]{name}, null)) {
            // Fails the test when no row has the name; with duplicates the first row found is
            // returned.
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    /** A synced folder, listed again in its parent, is the one instance the plug-in keeps for its id. */
    @Test
    public void listsASyncedFolderAsItsKeptInstance() throws Exception {
        // Placed before sign-in, so the Docs folder is known from the first sync.
        put("Docs/a.txt", "a");
        signIn();
        plugin.sync();
        final CloudDirectory root = ((OneDrive) plugin).getRootDirectory();
        final CloudDirectory docs = root.getContext().getDatabaseHelper().getDirectoryByCloudId(root.getContext(), server.idOf(new File(drive, "Docs")));
        assertNotNull(docs);
        // assertSame checks identity: listing Docs in the root must return the same object the
        // database helper holds for that id.
        assertSame(docs, root.getFile("Docs"));
    }

    /** The app's file browser on a synced folder: its folders first, then its files, as the media store has them. */
    @Test
    public void browsesAFolder() throws Exception {
        // The files are written in reverse name order, so the expected order can only come from
        // sorting.
        put("Docs/b.txt", "bbb");
        put("Docs/a.txt", "a");
        new File(drive, "Docs/Old").mkdir();
        signIn();
        plugin.sync();
        final ASPFileBrowser<?> browser = plugin.getCloudStorageFileBrowser(server.idOf(new File(drive, "Docs")), ASPFileSortType.NAME_ASC, null, false);
        final List<String> listed = new ArrayList<String>();
        for (int i = 0; i < browser.getCount(); i++) {
            listed.add(browser.getFile(i).getName() + "|" + browser.getFile(i).isDirectory() + "|" + browser.getFile(i).length());
        }
        // The empty folder Old has length 0 and comes before the files.
        assertEquals(Arrays.asList("Old|true|0", "a.txt|false|1", "b.txt|false|3"), listed);
        // An id the plug-in never synced gives no browser.
        assertNull(plugin.getCloudStorageFileBrowser("missing", ASPFileSortType.NAME_ASC, null, false));
    }

    /** A folder asked for before sign-in: no sync will bring a listing, so there is no browser rather than a wait. */
    @Test
    public void aFolderAskedForBeforeSignInHasNoBrowser() throws Exception {
        // No sign-in happens in this test, so the plug-in holds no token.
        final String docs = server.idOf(put("Docs/a.txt", "a").getParentFile());
        final ExecutorService caller = Executors.newSingleThreadExecutor();
        try {
            // Run on another thread with a 10-second limit, so a call that waits forever fails
            // with a timeout instead of hanging the test run.
            assertNull(caller.submit(() -> plugin.getCloudStorageFileBrowser(docs, ASPFileSortType.NAME_ASC, null, false)).get(10, TimeUnit.SECONDS));
        } finally {
            // Interrupts the caller thread if it is still waiting.
            caller.shutdownNow();
        }
    }

    @Test
    public void signInErrors() throws Exception {
        // a response for another device is not this plug-in's
        final Intent response = startSignIn();
        // A copy of the response that names device 8, meant to be ignored as another device's.
        plugin.onReceive(context, new Intent(response).putExtra(CloudDevice.DEVICE_ID_EXTRA_KEY, 8));
        // a code the service did not hand out is refused
        plugin.onReceive(context, response.putExtra(CloudStorageSync.OAUTH1_RESPONSE_URI,
                response.getStringExtra(CloudStorageSync.OAUTH1_RESPONSE_URI).replaceFirst("code=[^&]*", "code=forged")));
        // The second response mutates response so the code reads "forged"; the server has never
        // issued that code and refuses it, so failure is broadcast.
        delegate.take(CloudStorageSync.CLOUD_AUTHENTICATION_FAILURE);
        // without a token nothing is sent
        assertEquals(CloudStorageSync.UploadResult.NOT_AUTHORIZED, plugin.upload("root", temp.newFile("a.txt"), "text/plain", null));
        assertFalse(new File(drive, "a.txt").exists());
    }

    /**
     * While the user signs in, the browser opens another sign-in link: its redirect carries a code
     * the service gave out but not this sign-in's state, so it does not sign in; the user's own does.
     */
    @Test
    public void aRedirectWithAnotherStateDoesNotSignIn() throws Exception {
        // The plug-in has launched sign-in and waits for its own callback.
        final Intent response = startSignIn();
        final String redirect = URLEncoder.encode("http://callback.example/", "UTF-8");
        // A separate authorize request with another client and state "other" gets its own valid
        // code.
        final HttpURLConnection other = (HttpURLConnection) new URL(server.url
                + "/oauth20_authorize.srf?client_id=other&response_type=code&state=other&redirect_uri=" + redirect).openConnection();
        other.setInstanceFollowRedirects(false);
        // Reading a header makes the request; redirects are off, so this is the 302 Location with
        // the other code.
        final String otherCallback = other.getHeaderField("Location");
        // The other callback sent as if it were this device's response; its state does not match
        // this sign-in's.
        plugin.onReceive(context, new Intent(response).putExtra(CloudStorageSync.OAUTH1_RESPONSE_URI, otherCallback));
        // Then the user's own response, which is expected to sign in.
        plugin.onReceive(context, response);
        delegate.take(CloudStorageSync.CLOUD_AUTHENTICATION_SUCCESS);
        // the other link's code was never used: the service still grants it
        final HttpURLConnection token = (HttpURLConnection) new URL(server.url + "/oauth20_token.srf").openConnection();
        token.setDoOutput(true);
        token.getOutputStream().write(("grant_type=authorization_code&redirect_uri=" + redirect + "&code="
                + Uri.parse(otherCallback).getQueryParameter("code")).getBytes(StandardCharsets.UTF_8));
        // The server removes a code when it grants it, so 200 here shows the plug-in never spent
        // the other code.
        assertEquals(200, token.getResponseCode());
    }

    /** The app starts again with only the refresh token kept; a service that refuses it sends the user to sign in. */
    @Test
    public void restartsOnTheRefreshTokenOrSignsInAgain() throws Exception {
        signIn();
        final String id = server.idOf(put("a.txt", "kept"));
        // A new plug-in on the same device and provider, so it can only start from whatever it
        // kept from the first sign-in.
        plugin = load(device, new HostDelegate());
        assertEquals("kept", read(plugin.getFile(0, null, id)));
        // The new server has no tokens, so the kept refresh token is refused.
        server.stop();
        startServer();
        // load replaces delegate, so the take below waits on the new plug-in's broadcasts.
        plugin = load(device, new HostDelegate());
        plugin.sync();
        delegate.take(CloudStorageSync.CLOUD_LAUNCH_OAUTH1_BROWSER);
    }

    @Test
    public void failedRequests() throws Exception {
        signIn();
        final String id = server.idOf(put("a.txt", "text"));
        new File(drive, "Folder").mkdir();
        try {
            // An id the server does not know gives 404.
            plugin.getFile(0, null, "missing", null);
            fail("no such file");
        } catch (FileNotFoundException expected) {
        }
        try {
            // On the 4-byte file the server takes first = 10 and last = min(3, 20) = 3; first >
            // last gives 416.
            plugin.getFile(0, null, id, "bytes=10-20");
            fail("range past the end");
        } catch (FileNotFoundException expected) {
        }
        assertFalse(plugin.deleteFile(0, "missing", "missing"));
        assertFalse(plugin.renameFile("root", "missing", "b.txt"));
        // A move or copy target that is not a folder id makes the server answer 400.
        assertFalse(plugin.moveFile("root", id, "missing"));
        assertFalse(plugin.copyFile("root", id, "missing", null));
        // Folder already exists, so the server's mkdir fails and it answers 409.
        assertNull(plugin.createDirectory("root", "Folder"));
        final ImageInfo text = new ImageInfo();
        text.setSourceMediaId(id);
        // A text file gives the server no image, so its thumbnail list is empty and null is
        // expected.
        text.setMediaType(15);
        assertNull(plugin.getThumbnail(text));
        // None of the failed calls may have changed the drive: only Folder and a.txt remain, and
        // Folder stays empty.
        final String[] names = drive.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"Folder", "a.txt"}, names);
        assertEquals(0, new File(drive, "Folder").list().length);
    }

    /** The app's device record, as far as the plug-in uses it. */
    static class HostDevice implements CloudDevice {
        /**
         * Values are held in plain fields and start at zero, false or null until the plug-in sets
         * them.
         */
        private final int id;
        private long capacity;
        private long used;
        private long image;
        private long video;
        private long etc;
        private boolean recovering;
        private boolean signedIn;
        private String userId;

        HostDevice(int id) {
            this.id = id;
        }

        public int getId() { return id; }
        public long getCapacityInBytes() { return capacity; }
        public long getUsedCapacityInBytes() { return used; }
        public long getImageInBytes() { return image; }
        public long getVideoInBytes() { return video; }
        public long getEtcInBytes() { return etc; }
        public void setCapacityInBytes(long capacityInBytes) { capacity = capacityInBytes; }
        public void setUsedCapacityInBytes(long usedCapacityInBytes) { used = usedCapacityInBytes; }
        public void setImageInBytes(long imageInBytes) { image = imageInBytes; }
        public void setVideoInBytes(long videoInBytes) { video = videoInBytes; }
        public void setEtcInBytes(long etcInBytes) { etc = etcInBytes; }
        public void setIsInUserRecovering(boolean isInUserRecovering) { recovering = isInUserRecovering; }
        public boolean getIsInUserRecovering() { return recovering; }
        public boolean isWebStorageSignedIn() { return signedIn; }
        public String getWebStorageUserId() { return userId; }
        public void setWebStorageSignedIn(boolean cloudLinkSignedIn) { signedIn = cloudLinkSignedIn; }
        public void setWebStorageUserId(String cloudLinkUserId) { userId = cloudLinkUserId; }
        /**
         * No password is kept, and deleteAllMetaData does nothing.
         */
        public String getWebStoragePw() { return null; }
        public void deleteAllMetaData(ContentResolver cr) { }
        /**
         * The filter matches only on the action, with no device data added.
         */
        public IntentFilter buildDeviceIntentFilterForAction(String action) { return new IntentFilter(action); }
    }

    /** The app's side of the delegate: it keeps the broadcasts and counts the sync requests. */
    static class HostDelegate implements CloudStorageAppDelegate {
        /**
         * Unbounded, so broadcasts are never dropped; take removes them in arrival order.
         */
        final LinkedBlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<Intent>();
        final AtomicInteger syncRequests = new AtomicInteger();

        public void sendBroadcastMessage(Intent i) { broadcasts.add(i); }
        /**
         * Sync is never blocked by the Wi-Fi-only setting, and requestReadDate always returns
         * null.
         */
        public boolean isSyncBlockedByWifiOnlyOption() { return false; }
        public void requestLogEvent(String level, Bundle data) { }
        public void requestSync() { syncRequests.incrementAndGet(); }
        public String requestReadDate(InputStream st) { return null; }

        /** Waits for the next broadcast with this action, passing over the others. */
        Intent take(String action) throws InterruptedException {
            // Each poll waits up to 10 seconds and restarts after every skipped broadcast; skipped
            // broadcasts are removed, so a later take cannot see them.
            for (Intent intent = broadcasts.poll(10, TimeUnit.SECONDS); intent != null; intent = broadcasts.poll(10, TimeUnit.SECONDS)) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            throw new AssertionError("no " + action);
        }
    }
}
