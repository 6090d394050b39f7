/*
 * Tests the provider behind AUTHORITY through a ContentResolver only: each test inserts rows or
 * writes files, then reads them back through the SDK's content URIs, helper classes and call()
 * methods. startProvider runs before every test. It forces the provider to be created and caches
 * the local device id that many tests insert under. insert, newDevice and newFile build the
 * fixtures. names drains and closes a cursor into one semicolon-joined string, so a whole result
 * can be compared in a single assertEquals.
 */
package platform.com.bridatix.asp.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.device.MediaProvider;

/**
 * The media provider as another app reaches it: through a ContentResolver, with the SDK's URIs and
 * call methods, on rows the test inserts through the provider. A bare application: on a device the
 * provider starts before ASPApplication.onCreate, which Robolectric turns round.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ASPMediaStoreProviderTest {
    /**
     * Used both to force the provider's creation and to build the raw URIs that the SDK has no
     * helper for: search suggestions and a malformed entry path.
     */
    private static final String AUTHORITY = "com.samsung.android.slinkcloud.provider.cloudmanager";
    /**
     * Call method names and extra keys are this prefix followed by a suffix such as
     * "SetSetting.NAME" or "SetSetting.VALUE".
     */
    private static final String CALL_PREFIX = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.";

    private Context context;
    private ContentResolver resolver;
    private int localDeviceId;

    @Before
    public void startProvider() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // the app's process starts its provider before another app's call reaches it
        resolver.acquireContentProviderClient(AUTHORITY).close();
        // Rows inserted under this id belong to the local device; tests that need a cloud device
        // create one with newDevice.
        localDeviceId = DataModelSLPF.getInstance().getLocalDevice().getId();
    }

    /**
     * Inserts one row and returns its new id, parsed from the last segment of the URI the insert
     * returns. source_media_id gets System.nanoTime() appended so that repeated names stay
     * distinct, and data may be null for an entry with no local file. A null URI fails the test,
     * with the target URI in the message.
     */
    private long insert(Uri contentUri, int deviceId, String name, String data) {
        final ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("source_media_id", name + System.nanoTime());
        values.put("_display_name", name);
        values.put("title", name);
        values.put("_size", 1000);
        values.put("_data", data);
        final Uri entry = resolver.insert(contentUri, values);
        assertNotNull("insert into " + contentUri, entry);
        return Long.parseLong(entry.getLastPathSegment());
    }

    /**
     * Creates and commits a device row of the given transport type, with the storage type also
     * used as its alias name; tests pass getId() of the result as a device id.
     */
    private DeviceSLPF newDevice(CloudGatewayDeviceTransportType type, String storageType) {
        final DeviceSLPF device = new DeviceSLPF(context);
        device.setDeviceTransportType(type);
        device.setWebStorageType(storageType);
        device.setAliasName(storageType);
        device.commitChanges();
        return device;
    }

    /**
     * Appends each remaining row's value of column followed by ';' and then closes the cursor. An
     * empty cursor gives "", and one matching row gives e.g. "beach.jpg;".
     */
    private static String names(Cursor cursor, String column) {
        final StringBuilder result = new StringBuilder();
        while (cursor.moveToNext()) {
            result.append(cursor.getString(cursor.getColumnIndexOrThrow(column))).append(';');
        }
        cursor.close();
        return result.toString();
    }

    /**
     * Creates dir if needed and writes a three-byte file; that size of 3 is what the file browser
     * test checks as _size.
     */
    private File newFile(File dir, String name) throws IOException {
        dir.mkdirs();
        final File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @Test
    public void queriesTheImagesAudioVideoAndDocumentsOfADevice() {
        // Putting these rows on a separate web storage device keeps them apart from other.jpg on
        // the local device, which every per-device query must leave out.
        final int deviceId = newDevice(CloudGatewayDeviceTransportType.WEB_STORAGE, "dropbox").getId();
        insert(CloudGatewayMediaStore.Images.Media.CONTENT_URI, deviceId, "beach.jpg", null);
        insert(CloudGatewayMediaStore.Audio.Media.CONTENT_URI, deviceId, "song.mp3", null);
        insert(CloudGatewayMediaStore.Video.Media.CONTENT_URI, deviceId, "clip.mp4", null);
        insert(CloudGatewayMediaStore.Documents.Media.CONTENT_URI, deviceId, "notes.pdf", null);
        insert(CloudGatewayMediaStore.Images.Media.CONTENT_URI, localDeviceId, "other.jpg", null);

        final String[] projection = {"_display_name", "media_type"};
        // Each per-device URI returns only its own media kind: the image query sees beach.jpg
        // alone, without song.mp3 and without the other device's image.
        assertEquals("beach.jpg;", names(resolver.query(CloudGatewayMediaStore.Images.Media.getContentUriForDevice(deviceId), projection,
                null, null, null), "_display_name"));
        assertEquals("song.mp3;", names(resolver.query(CloudGatewayMediaStore.Audio.Media.getContentUriForDevice(deviceId), projection,
                null, null, null), "_display_name"));
        assertEquals("clip.mp4;", names(resolver.query(CloudGatewayMediaStore.Video.Media.getContentUriForDevice(deviceId), projection,
                null, null, null), "_display_name"));
        assertEquals("notes.pdf;", names(resolver.query(CloudGatewayMediaStore.Documents.Media.getContentUriForDevice(deviceId),
                projection, null, null, null), "_display_name"));
        // the insert derived the mime type from the name
        final Cursor image = resolver.query(CloudGatewayMediaStore.Images.Media.getContentUriForDevice(deviceId),
                new String[] {"mime_type"}, null, null, null);
        assertTrue(image.moveToFirst());
        assertEquals("image/jpeg", image.getString(0));
        image.close();
    }

    @Test
    public void searchSuggestionsListTheFilesWhoseKeywordsHoldTheText() {
        // The last path segment of the suggestion URI is the search text. Lower-case "zanzib"
        // matches "Zanzibar Sunset.jpg", so the match ignores case and needs only part of the
        // name.
        insert(CloudGatewayMediaStore.Images.Media.CONTENT_URI, localDeviceId, "Zanzibar Sunset.jpg", null);
        final Uri uri = Uri.parse("content://" + AUTHORITY + "/search_suggest/search_suggest_query/zanzib");
        assertEquals("Zanzibar Sunset.jpg;", names(resolver.query(uri, null, null, null, null), "suggest_text_1"));
        // Text that matches no row gives an empty cursor, which names reads as "".
        final Uri none = Uri.parse("content://" + AUTHORITY + "/search_suggest/search_suggest_query/nowhere");
        assertEquals("", names(resolver.query(none, null, null, null, null), "suggest_text_1"));
    }

    @Test
    public void fileBrowserListsALocalFolderDirectoriesFirst() throws IOException {
        // The nanoTime suffix gives each run a fresh folder under external storage, so files left
        // by earlier runs cannot change the count of 3.
        final File folder = new File(Environment.getExternalStorageDirectory(), "browse" + System.nanoTime());
        newFile(folder, "b.txt");
        newFile(folder, "a.txt");
        new File(folder, "zdir").mkdirs();
        // The folder id in the browse URI is the folder's absolute path, encoded as URL-safe
        // Base64 with no line wrapping.
        final String folderId = Base64.encodeToString(folder.getAbsolutePath().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

        // Although the sort is by _display_name, zdir comes before a.txt: directories are listed
        // first, then files by name.
        final Cursor cursor = resolver.query(CloudGatewayMediaStore.FileBrowser.FileList2.getFileListUri(localDeviceId, folderId), null,
                null, null, "_display_name");
        assertEquals(3, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("zdir", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
        assertEquals("vnd.android.document/directory", cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
        assertTrue(cursor.moveToNext());
        assertEquals("a.txt", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
        // Files carry their byte count (3, as written by newFile) and, in local_data, their
        // absolute path.
        assertEquals(3L, cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
        assertEquals(new File(folder, "a.txt").getAbsolutePath(), cursor.getString(cursor.getColumnIndexOrThrow("local_data")));
        cursor.close();
    }

    @Test
    public void uriInfoCallsGiveTheLocalFileOfTheContent() throws IOException {
        // Each entry's _data points at a real file in the app's files dir, and the URI info calls
        // must return that file as a file URI.
        final File dir = context.getFilesDir();
        final File photo = newFile(dir, "photo.jpg");
        final File song = newFile(dir, "song.mp3");
        final File movie = newFile(dir, "movie.mp4");
        final long imageId = insert(CloudGatewayMediaStore.Images.Media.CONTENT_URI, localDeviceId, "photo.jpg", photo.getPath());
        final long audioId = insert(CloudGatewayMediaStore.Audio.Media.CONTENT_URI, localDeviceId, "song.mp3", song.getPath());
        final long videoId = insert(CloudGatewayMediaStore.Video.Media.CONTENT_URI, localDeviceId, "movie.mp4", movie.getPath());

        assertEquals(Uri.fromFile(photo), CloudGatewayMediaStore.Images.Media.getImageUriBatch(resolver, imageId).getLocalUri());
        assertEquals(Uri.fromFile(song), CloudGatewayMediaStore.Audio.Media.getAudioUriBatch(resolver, audioId).getLocalUri());
        final CloudGatewayMediaStore.Video.Media.VideoUriInfoBatch video =
                CloudGatewayMediaStore.Video.Media.getVideoUriInfoBatch(resolver, videoId);
        assertEquals(Uri.fromFile(movie), video.getLocalUris().getVideoUri());
        assertNull(video.getHttpProxyUris());
        // an image id asked for as audio is no audio content
        assertNull(CloudGatewayMediaStore.Audio.Media.getAudioUriBatch(resolver, imageId));
    }

    @Test
    public void settingsAreReadBackAsTheyWereSet() throws Exception {
        // The value is set through the raw call() API and read back through Settings.getBoolean.
        // Setting false and then true shows that the read follows the write rather than a fixed
        // default.
        final String name = CloudGatewayMediaStore.Settings.VIDEO_OPTIMIZATION;
        for (boolean value : new boolean[] {false, true}) {
            final Bundle extras = new Bundle();
            extras.putBoolean(CALL_PREFIX + "SetSetting.VALUE", value);
            assertNotNull(resolver.call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, CALL_PREFIX + "SetSetting.NAME", name, extras));
            assertEquals(value, CloudGatewayMediaStore.Settings.getBoolean(resolver, name));
        }
        // A setting name the provider does not know must make getBoolean throw
        // SettingNotFoundException; fail() catches the case where it returns a value instead.
        try {
            CloudGatewayMediaStore.Settings.getBoolean(resolver, "no.such.setting");
            fail();
        } catch (android.provider.Settings.SettingNotFoundException expected) {
        }
    }

    @Test
    public void cloudStorageCallsDescribeTheRegisteredStorages() throws Exception {
        // Registering a web storage device of type "onedrive" must make it appear in both forms of
        // the cloud list: the plain string, and with true a JSON array of objects with a "type"
        // field.
        newDevice(CloudGatewayDeviceTransportType.WEB_STORAGE, "onedrive");
        final CloudGatewayStorageUtils storageUtils = CloudGatewayStorageUtils.getInstance(context);
        assertTrue(storageUtils.getCloudList(false).contains("onedrive"));
        final JSONArray details = new JSONArray(storageUtils.getCloudList(true));
        boolean found = false;
        for (int i = 0; i < details.length(); i++) {
            // Or-ing over every entry finds the type wherever it sits in the array.
            found |= "onedrive".equals(details.getJSONObject(i).getString("type"));
        }
        assertTrue(found);

        // no account is signed in, so the gateway has no account info
        final Bundle extras = new Bundle();
        extras.putString(CALL_PREFIX + "GetCloudStorageAccountInfo.INTENT_ARG_PROVIDER_TYPE", "onedrive");
        final Bundle info = resolver.call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, CALL_PREFIX + "GetCloudStorageAccountInfo.NAME",
                null, extras);
        // The bundle itself is present, but it carries no method_result_str.
        assertNull(info.getString("method_result_str"));
    }

    @Test
    public void theStorageOfADeviceIsLookedUpFromAThreadWithoutALooper() throws Exception {
        final int google = newDevice(CloudGatewayDeviceTransportType.WEB_STORAGE, "googledrive").getId();
        final CloudGatewayStorageUtils storageUtils = CloudGatewayStorageUtils.getInstance(context);
        final int[] found = new int[1];
        // The lookup runs on a new plain Thread, which has no Looper. The one-element array
        // carries the result out of the lambda, and join() makes it visible here.
        final Thread lookup = new Thread(() -> found[0] = storageUtils.getStorageTypeFromDeviceId(google, 0));
        lookup.start();
        lookup.join();
        assertEquals(CloudGatewayStorageUtils.STORAGE_ID_GOOGLEDRIVE, found[0]);
    }

    @Test
    public void deleteFileRemovesTheRowAndTheLocalFile() throws IOException {
        final File photo = newFile(context.getFilesDir(), "gone.jpg");
        final long id = insert(CloudGatewayMediaStore.Images.Media.CONTENT_URI, localDeviceId, "gone.jpg", photo.getPath());
        final ContentValues scanned = new ContentValues();
        scanned.put("_data", photo.getPath());
        // The same path is also inserted into the platform MediaStore through MediaProvider, so
        // the test can see that the delete clears it there as well.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned);

        // DeleteFile takes the row id as its string argument and reports 0 in method_result on
        // success.
        final Bundle result = resolver.call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                CloudGatewayMediaStore.CallMethods.DeleteFile.NAME, Long.toString(id), null);
        assertEquals(0, result.getInt("method_result"));
        assertFalse(photo.exists());
        final Cursor cursor = resolver.query(CloudGatewayMediaStore.Files.getEntryUri(id), null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        // the device's media store forgets it too, so the local sync doesn't bring it back
        final Cursor scannedRows = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, scannedRows.getCount());
        scannedRows.close();
        // Deleting the same id a second time reports -1, because the row is already gone.
        assertEquals(-1, resolver.call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, CloudGatewayMediaStore.CallMethods.DeleteFile.NAME,
                Long.toString(id), null).getInt("method_result"));
    }

    @Test
    public void multiThumbnailsCountTheThumbnailsThatCouldBeHad() throws IOException {
        // Only the row inserted here gets a thumb_data path to a real file.
        final File thumb = newFile(context.getFilesDir(), "thumb.jpg");
        final ContentValues values = new ContentValues();
        values.put("device_id", localDeviceId);
        values.put("source_media_id", "thumbed");
        values.put("_display_name", "thumbed.jpg");
        values.put("thumb_data", thumb.getPath());
        final long id = Long.parseLong(resolver.insert(CloudGatewayMediaStore.Images.Media.CONTENT_URI, values).getLastPathSegment());

        final Bundle extras = new Bundle();
        // CONTENTID_LIST is a comma-separated list of ids. No row was inserted under 999999, so
        // only one of the two ids can give a thumbnail, and method_result is 1.
        extras.putString("CONTENTID_LIST", id + ",999999");
        final Bundle result = resolver.call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, CALL_PREFIX + "GetMultiThumbnails.NAME", null,
                extras);
        assertEquals(1, result.getInt("method_result"));
    }

    @Test
    public void noAutoUploadIsInProgressWithoutTransfers() {
        // The default of true makes a missing method_result key fail the assertion, instead of
        // reading as false.
        final Bundle result = resolver.call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, CALL_PREFIX + "IsAutoUploadInProgress.NAME",
                null, null);
        assertFalse(result.getBoolean("method_result", true));
    }

    @Test
    public void unknownMethodsAndMissingContentIdsTakeTheErrorPaths() {
        // An unknown method name gives a null bundle rather than an exception.
        assertNull(resolver.call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, CALL_PREFIX + "NoSuchMethod.NAME", null, null));
        try {
            // An empty extras bundle gives GetImageUriInfo no content id, so the call throws
            // IllegalArgumentException through the resolver.
            resolver.call(CloudGatewayMediaStore.CallMethods.CONTENT_URI, CALL_PREFIX + "GetImageUriInfo.NAME", null, new Bundle());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An entry URI with extra path segments after the id is rejected with
            // IllegalArgumentException.
            resolver.query(Uri.parse("content://" + AUTHORITY + "/image/entry/1/extra/path"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
