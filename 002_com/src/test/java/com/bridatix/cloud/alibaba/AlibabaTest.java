/*
 * Loads the class com.bridatix.cloud.alibaba.Alibaba by reflection as a CloudStorageSync. The
 * tests drive its sign-in, sync, browse, download, upload and file-operation jobs against an
 * AlibabaServer whose files live in a temporary folder. setUp runs before each test: it starts the
 * server, puts its base URL in a system property, creates the CloudAgent and media store
 * providers, inserts the account's device row, clears two static singletons and loads the plug-in.
 * Most tests call signIn before any job that needs a token. They then check the server's files,
 * the Device record, the "alibaba" shared preferences and the broadcasts the Delegate records.
 */
package com.bridatix.cloud.alibaba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.samsung.scloud.AlibabaAPI;
import com.samsung.scloud.exception.SCloudIOException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.apache.http.Header;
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

import stubs.alibaba.AlibabaServer;
import stubs.alibaba.CloudAgent;

/** The plug-in's jobs through CloudStorageSync, as the app loads and drives it, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AlibabaTest {
    /**
     * Holds both the server's file tree and the local files used for uploads, and is removed after
     * each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created in setUp and stopped in tearDown. server.file(path) maps a cloud path to its backing
     * local file, so tests can assert on files directly.
     */
    private AlibabaServer server;
    private Context app;
    private CloudStorageSync plugin;
    /**
     * Handed to the plug-in through setCloudDevice. Its id is set in setUp from the inserted row,
     * and sign-in and sync record their results in it.
     */
    private final Device device = new Device();
    /**
     * Collects every intent the plug-in passes to Delegate.sendBroadcastMessage, in order;
     * syncReportsTheQuota searches it for the capacity change.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        server = new AlibabaServer(tmp.newFolder("server"));
        // Sets the property to this test's server URL; tearDown clears it again so each test sets
        // its own.
        System.setProperty("nornevik.host", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // CloudAgent is created as a provider under the authority "cloud", and CloudAgent.start
        // below then ties it to this server.
        Robolectric.buildContentProvider(CloudAgent.class).create("cloud");
        // the app's media store, as Android makes the manifest's provider
        Robolectric.setupContentProvider(ASPMediaStoreProvider.class, "com.samsung.android.slinkcloud.provider.cloudmanager");
        // and the account's device row in it
        final ContentValues row = new ContentValues();
        row.put("transport_type", "WEB_STORAGE");
        row.put("web_storage_type", "alibaba");
        // The id of the inserted device row, parsed from the last URI segment, becomes the Device
        // id that the plug-in and mediaStore() use.
        device.id = Integer.parseInt(app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, row).getLastPathSegment());
        CloudAgent.start(app, server, false);
        // each test is a fresh process for the plug-in's singletons
        clearStatic(AlibabaCloudManager.class, "mAlibabaCloudManager");
        clearStatic(AlibabaAPI.class, "mInstance");
        plugin = load();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("nornevik.host");
    }

    /**
     * Sets a private static field to null by reflection, so the next load() finds no instance left
     * over from an earlier test.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** As DynamicCloudStorageLoader and CloudStorageSyncManager hand the plug-in over. */
    private CloudStorageSync load() throws Exception {
        // All setters run before init(), and the provider-configuration intent with countryCode
        // "CN" is delivered before any of them. The data model is a no-op lambda, and no gateway
        // helper is given.
        final CloudStorageSync sync = (CloudStorageSync) Class.forName("com.bridatix.cloud.alibaba.Alibaba").newInstance();
        sync.setApplicationContext(app);
        sync.onReceive(app, new Intent("cloudmanager.com.bridatix.asp.syn.PROVIDER_CONFIGURATION").putExtra("countryCode", "CN"));
        sync.setContentProvider(app.getContentResolver());
        sync.setCloudDevice(device);
        sync.setDataModel(d -> { });
        sync.setStorageAppDelegate(new Delegate());
        sync.setStorageGatewayHelper(null);
        sync.init();
        // Forwards local broadcasts to the plug-in's own onReceive. It is registered once for each
        // filter the plug-in declares, which is how the sign-in broadcast in signIn reaches it.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sync.onReceive(context, intent);
            }
        };
        for (IntentFilter filter : sync.getIntentFilters()) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
        return sync;
    }

    /**
     * Runs every task queued on the main looper; the tests call it wherever a broadcast or posted
     * work must finish before they go on.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user asks to sign in; the plug-in gets its token from the cloud agent. */
    private void signIn() {
        // The broadcast reaches the plug-in through the receiver that load() registered. idle()
        // runs it, then sync() and a second idle() let the sign-in and any work it posts finish.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN"));
        idle();
        plugin.sync();
        idle();
    }

    /**
     * Writes size random bytes, seeded by size so the content is repeatable, at path in the
     * server's tree, creating parent folders. It returns the bytes for byte-for-byte checks.
     */
    private byte[] put(String path, int size) throws Exception {
        final byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        final File f = server.file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return bytes;
    }

    /**
     * Reads the stream to its end, closes it and returns everything it held.
     */
    private static byte[] read(InputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void signsInThroughTheCloudAgent() throws Exception {
        assertFalse(device.isWebStorageSignedIn());
        signIn();
        assertNotNull(CloudAgent.token());
        assertEquals(CloudAgent.token(), app.getSharedPreferences("alibaba", Context.MODE_PRIVATE).getString("accessToken", null));
        assertTrue(device.isWebStorageSignedIn());

        // the next start of the app is signed in with the kept token
        clearStatic(AlibabaCloudManager.class, "mAlibabaCloudManager");
        clearStatic(AlibabaAPI.class, "mInstance");
        // This fresh load has no sign-in step, so a working createDirectory shows that the token
        // kept in the "alibaba" preferences is used.
        assertEquals("/Music", load().createDirectory("root", "Music"));
        assertTrue(server.file("/Music").isDirectory());
    }

    @Test
    public void syncReportsTheQuota() throws Exception {
        // The two files total 3000 + 500 = 3500 bytes, which the sync must report as used
        // capacity; the total capacity must equal the server's QUOTA.
        put("/docs/a.bin", 3000);
        put("/b.bin", 500);
        signIn();
        plugin.sync();
        assertEquals(AlibabaServer.QUOTA, device.getCapacityInBytes());
        assertEquals(3500, device.getUsedCapacityInBytes());
        assertTrue(broadcasts.stream().anyMatch(i -> "cloudmanager.com.bridatix.asp.sync.CLOUD_STORAGE_CAPACITY_CHANGED".equals(i.getAction())));
    }

    /** The device's rows in the media store: name, size, mime type and parent folder. */
    private TreeSet<String> mediaStore() {
        // The TreeSet orders the rows so the comparison ignores query order. Each row is its four
        // columns joined by spaces, e.g. "red.jpg 300 image/jpeg /Photos".
        final TreeSet<String> rows = new TreeSet<String>();
        try (Cursor c = app.getContentResolver().query(ASPMediaStore.Files.getContentUriForDevice(device.getId()),
                new String[] {"_display_name", "_size", "mime_type", "parent_cloud_id"}, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getLong(1) + " " + c.getString(2) + " " + c.getString(3));
            }
        }
        return rows;
    }

    @Test
    public void syncPutsTheFoldersAndFilesIntoTheMediaStoreThenTheDelta() throws Exception {
        put("/Photos/red.jpg", 300);
        put("/notes.txt", 10);
        signIn();
        plugin.sync();
        // The folder row has size 0 and the directory mime type, and entries at the top level have
        // "/" as their parent.
        assertEquals(new TreeSet<String>(List.of("Photos 0 vnd.asp.dir/dir /", "red.jpg 300 image/jpeg /Photos", "notes.txt 10 text/plain /")),
                mediaStore());
        // The first sync must leave a delta cursor in the preferences, and the sync after the
        // rename must replace it.
        final String cursor = app.getSharedPreferences("alibaba", Context.MODE_PRIVATE).getString("deltaSyncToken", null);
        assertNotNull(cursor);

        // the next sync brings the change since the cursor
        assertTrue(plugin.renameFile("root", "/notes.txt", "todo.txt"));
        plugin.sync();
        assertEquals(new TreeSet<String>(List.of("Photos 0 vnd.asp.dir/dir /", "red.jpg 300 image/jpeg /Photos", "todo.txt 10 text/plain /")),
                mediaStore());
        assertFalse(cursor.equals(app.getSharedPreferences("alibaba", Context.MODE_PRIVATE).getString("deltaSyncToken", null)));
    }

    @Test
    public void browsesAFolder() throws Exception {
        put("/Photos/red.jpg", 300);
        put("/Photos/2024/blue.jpg", 200);
        put("/notes.txt", 10);
        signIn();
        plugin.sync();
        // as the app's file browser reads a folder
        final ASPFileBrowser<?> browser = plugin.getCloudStorageFileBrowser("/Photos", null, null, true);
        final TreeSet<String> listed = new TreeSet<String>();
        // Only direct children of /Photos are listed, 2024 and red.jpg, not blue.jpg inside 2024.
        // The 2024 folder reports length 200, which is the size of blue.jpg.
        for (int i = 0; i < browser.getCount(); i++) {
            final ASPFile f = browser.getFile(i);
            listed.add(plugin.getStorageGatewayFileId(f) + " " + f.getName() + " " + f.length() + " " + f.isDirectory());
        }
        browser.destroy();
        assertEquals(new TreeSet<String>(List.of("/Photos/2024 2024 200 true", "/Photos/red.jpg red.jpg 300 false")), listed);
        // a folder the store doesn't hold has no browser
        assertNull(plugin.getCloudStorageFileBrowser("/Music", null, null, true));
    }

    /** A folder asked for before sign-in: no sync will bring a listing, so there is no browser rather than a wait. */
    @Test
    public void aFolderAskedForBeforeSignInHasNoBrowser() throws Exception {
        put("/Photos/red.jpg", 300);
        // The call runs on another thread with a ten-second limit. A browser call that waited for
        // a sync would then fail the test by timeout instead of hanging it.
        final ExecutorService caller = Executors.newSingleThreadExecutor();
        try {
            assertNull(caller.submit(() -> plugin.getCloudStorageFileBrowser("/Photos", null, null, true)).get(10, TimeUnit.SECONDS));
        } finally {
            caller.shutdownNow();
        }
    }

    @Test
    public void downloadsWholeAndByRange() throws Exception {
        final byte[] bytes = put("/docs/report.pdf", 200000);
        signIn();
        final CloudStreamInfo whole = plugin.getFile(15, "/docs/report.pdf", null, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals(bytes.length, whole.getContentLength());
        assertArrayEquals(bytes, read(whole.getInputStream()));

        // The range 1000-1999 is inclusive, so 1000 bytes come back starting at offset 1000, with
        // status 206 and a Content-Range of "bytes 1000-1999/200000".
        final CloudStreamInfo part = plugin.getFile(15, "/docs/report.pdf", null, "bytes=1000-1999");
        assertEquals(206, part.getResponseCode());
        final byte[] expected = new byte[1000];
        System.arraycopy(bytes, 1000, expected, 0, 1000);
        assertArrayEquals(expected, read(part.getInputStream()));
        String contentRange = null;
        // Keeps the value of the last Content-Range header found, or null if there is none.
        for (Header h : part.getExtraHeaders()) {
            contentRange = "Content-Range".equals(h.getName()) ? h.getValue() : contentRange;
        }
        assertEquals("bytes 1000-1999/200000", contentRange);
    }

    /** The client library's download to a local file: a file the cloud doesn't hold is an error, not a download. */
    @Test
    public void theLibraryDownloadReportsAFailure() throws Exception {
        final byte[] bytes = put("/docs/report.pdf", 2000);
        signIn();
        final File local = new File(tmp.getRoot(), "report.pdf");
        // Calls the client library directly, outside the plug-in, after signIn has given it a
        // token.
        AlibabaAPI.getInstance(app).getFile(local, "/docs/report.pdf", true, null);
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
        try {
            // A path the server does not hold must throw SCloudIOException; fail() catches the
            // case where the download appears to succeed.
            AlibabaAPI.getInstance(app).getFile(new File(tmp.getRoot(), "gone.pdf"), "/docs/gone.pdf", true, null);
            fail("a missing file downloaded");
        } catch (SCloudIOException expected) {
        }
    }

    @Test
    public void uploadsInChunks() throws Exception {
        server.file("/docs").mkdirs();
        final File local = tmp.newFile("movie.mp4");
        // The size is 9 MiB plus 123 bytes, and the test expects it to reach the server in exactly
        // 3 chunks.
        final byte[] bytes = new byte[9 * 1024 * 1024 + 123];
        new Random(1).nextBytes(bytes);
        Files.write(local.toPath(), bytes);
        signIn();
        final AtomicLong reported = new AtomicLong();
        // The progress callback keeps the largest value it has seen, and that value must reach the
        // full file length by the end.
        assertEquals(CloudStorageSync.UploadResult.OK, plugin.upload("/docs", local, "video/mp4", n -> reported.set(Math.max(reported.get(), n))));
        assertArrayEquals(bytes, Files.readAllBytes(server.file("/docs/movie.mp4").toPath()));
        assertEquals(3, server.chunksReceived.get());
        assertEquals(bytes.length, reported.get());
    }

    @Test
    public void renames() throws Exception {
        final byte[] bytes = put("/docs/a.txt", 100);
        final byte[] taken = put("/docs/c.txt", 50);
        signIn();
        // The arguments are the folder holding the file, the file's full path, and the new name
        // alone.
        assertTrue(plugin.renameFile("/docs", "/docs/a.txt", "b.txt"));
        assertFalse(server.file("/docs/a.txt").exists());
        assertArrayEquals(bytes, Files.readAllBytes(server.file("/docs/b.txt").toPath()));
        // a name that the folder holds is refused, and both files stay
        assertFalse(plugin.renameFile("/docs", "/docs/b.txt", "c.txt"));
        assertArrayEquals(bytes, Files.readAllBytes(server.file("/docs/b.txt").toPath()));
        assertArrayEquals(taken, Files.readAllBytes(server.file("/docs/c.txt").toPath()));
    }

    @Test
    public void moves() throws Exception {
        final byte[] bytes = put("/docs/a.txt", 100);
        server.file("/archive").mkdirs();
        signIn();
        // moveFile takes the source folder, the file's path and the target folder; the file keeps
        // its name in the target.
        assertTrue(plugin.moveFile("/docs", "/docs/a.txt", "/archive"));
        assertFalse(server.file("/docs/a.txt").exists());
        assertArrayEquals(bytes, Files.readAllBytes(server.file("/archive/a.txt").toPath()));
    }

    @Test
    public void copies() throws Exception {
        final byte[] bytes = put("/docs/a.txt", 100);
        signIn();
        // A target of "root" puts the copy at the top level, here named c.txt, while the source
        // file stays where it was.
        assertTrue(plugin.copyFile("/docs", "/docs/a.txt", "root", "c.txt"));
        assertArrayEquals(bytes, Files.readAllBytes(server.file("/c.txt").toPath()));
        assertTrue(server.file("/docs/a.txt").exists());
        // the app's folder call copies into a folder with no new name: the copy keeps the file's name
        server.file("/archive").mkdirs();
        assertTrue(plugin.copyFile("/docs", "/docs/a.txt", "/archive", null));
        assertArrayEquals(bytes, Files.readAllBytes(server.file("/archive/a.txt").toPath()));
    }

    @Test
    public void deletes() throws Exception {
        put("/docs/a.txt", 10);
        put("/docs/d.txt", 10);
        put("/docs/e.txt", 10);
        signIn();
        // deleteFile is given the same path twice. Deleting a.txt leaves d.txt and e.txt in /docs
        // for the next call.
        assertTrue(plugin.deleteFile(15, "/docs/a.txt", "/docs/a.txt"));
        assertFalse(server.file("/docs/a.txt").exists());
        // from a directory the browser shows
        assertEquals(2, plugin.deleteFiles("/docs", null, "/docs/d.txt", "/docs/e.txt"));
        assertEquals(0, server.file("/docs").list().length);
    }

    @Test
    public void createsFolders() {
        signIn();
        // createDirectory returns the new folder's path: under "root" that is "/Photos", and under
        // "/Photos" it is "/Photos/2024".
        assertEquals("/Photos", plugin.createDirectory("root", "Photos"));
        assertEquals("/Photos/2024", plugin.createDirectory("/Photos", "2024"));
        assertTrue(server.file("/Photos/2024").isDirectory());
    }

    @Test
    public void makesAThumbnailAndKeepsIt() throws Exception {
        final File picture = server.file("/pics/big.png");
        picture.getParentFile().mkdirs();
        // The source image is a 2400x1600 PNG. The thumbnail comes back at 1200x800, half of each
        // side, keeping the 3:2 ratio.
        ImageIO.write(new BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "png", picture);
        signIn();
        final ImageInfo info = new ImageInfo();
        info.setSourceMediaId("/pics/big.png");
        info.setMediaType(1);
        BufferedImage thumb = ImageIO.read(plugin.getThumbnail(info));
        assertEquals(1200, thumb.getWidth());
        assertEquals(800, thumb.getHeight());

        // the second time it comes from the cache, with the service gone
        server.stop();
        thumb = ImageIO.read(plugin.getThumbnail(info));
        assertEquals(1200, thumb.getWidth());
    }

    @Test
    public void anExpiredTokenFailsCleanly() throws Exception {
        // The first sync sees only a.bin, 10 bytes. b.bin is added afterwards, so a used capacity
        // still at 10 at the end shows the failed sync changed nothing.
        put("/docs/a.bin", 10);
        final File local = tmp.newFile("note.txt");
        Files.write(local.toPath(), new byte[] {1, 2, 3});
        signIn();
        plugin.sync();
        assertEquals(10, device.getUsedCapacityInBytes());
        put("/docs/b.bin", 20);
        // From here on the server refuses the token signIn obtained, so every call below runs with
        // a rejected token.
        server.expireToken(CloudAgent.token());

        // The upload reports OTHER and leaves no file on the server.
        assertEquals(CloudStorageSync.UploadResult.OTHER, plugin.upload("root", local, "text/plain", null));
        assertFalse(server.file("/note.txt").exists());
        try {
            plugin.getFile(15, "/docs/a.bin", null, null);
            fail("downloaded with an expired token");
        } catch (FileNotFoundException expected) {
            // the download URL is refused
        }
        // the account can't be read: the device keeps what the last sync found
        plugin.sync();
        assertEquals(AlibabaServer.QUOTA, device.getCapacityInBytes());
        assertEquals(10, device.getUsedCapacityInBytes());
    }

    @Test
    public void aFileOverTheSizeLimitIsRefused() throws Exception {
        // The plug-in's limit must equal the server's MAX_FILE_SIZE. The test file is made one
        // byte larger by setting its length, without writing any content.
        assertEquals(AlibabaServer.MAX_FILE_SIZE, plugin.getMaximumFileSize());
        final File big = tmp.newFile("big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(plugin.getMaximumFileSize() + 1);
        }
        signIn();
        assertEquals(CloudStorageSync.UploadResult.OTHER, plugin.upload("root", big, "application/octet-stream", null));
        assertFalse(server.file("/big.bin").exists());
        // Zero chunks received shows that the file was refused before any upload data was sent.
        assertEquals(0, server.chunksReceived.get());
    }

    /** The app's delegate, as far as the plug-in uses it. */
    private class Delegate implements CloudStorageAppDelegate {
        @Override
        public void sendBroadcastMessage(Intent i) {
            // Intents are recorded here for the tests to inspect, not sent anywhere.
            broadcasts.add(i);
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
        }

        @Override
        public String requestReadDate(InputStream st) {
            return null;
        }
    }

    /** The app's device record of the account. */
    private static class Device implements CloudDevice {
        /**
         * Plain in-memory fields behind the CloudDevice getters and setters, with nothing
         * persisted. id is set in setUp from the inserted device row.
         */
        private int id;
        private long capacity, used, image, video, etc;
        private boolean signedIn, recovering;
        private String userId;

        public int getId() { return id; }
        public long getCapacityInBytes() { return capacity; }
        public long getUsedCapacityInBytes() { return used; }
        public long getImageInBytes() { return image; }
        public long getVideoInBytes() { return video; }
        public long getEtcInBytes() { return etc; }
        public void setCapacityInBytes(long v) { capacity = v; }
        public void setUsedCapacityInBytes(long v) { used = v; }
        public void setImageInBytes(long v) { image = v; }
        public void setVideoInBytes(long v) { video = v; }
        public void setEtcInBytes(long v) { etc = v; }
        public void setIsInUserRecovering(boolean v) { recovering = v; }
        public boolean getIsInUserRecovering() { return recovering; }
        public boolean isWebStorageSignedIn() { return signedIn; }
        public String getWebStorageUserId() { return userId; }
        public void setWebStorageSignedIn(boolean v) { signedIn = v; }
        public void setWebStorageUserId(String v) { userId = v; }
        public String getWebStoragePw() { return null; }
        /**
         * Does nothing here, so no metadata is removed from the media store.
         */
        public void deleteAllMetaData(ContentResolver cr) { }
        /**
         * Returns a filter that matches only the given action.
         */
        public IntentFilter buildDeviceIntentFilterForAction(String action) { return new IntentFilter(action); }
    }
}
