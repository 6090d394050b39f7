/*
 * Runs the safe lock through a full cycle on one generated photo, with a provider row pointing at
 * it. The test creates a user key, locks the photo, and checks that a wrong password changes
 * nothing. It then unlocks the photo through a media set and compares the bytes with the original.
 * Finally it writes a pending lock task into the "SafeLock" preferences and checks that both the
 * recover service and a restarted sticky SafeLockService complete it. The steps depend on each
 * other's state, so their order matters, and every step waits until the lock manager has no
 * started items before reading the file or is_lock.
 */
package platform.com.samsung.android.slinkcloud.safelock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import device.Device;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import stubs.device.DeviceRunner;
import stubs.portal.PortalServer;

/** Real JPEGs need Robolectric's native graphics. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeLockTest {
    private Context context;
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        portal = Device.signIn(context);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void aPhotoIsLockedAndUnlockedWithThePasswordOnly() throws Exception {
        File photo = makePhoto();
        // Kept for the byte-for-byte comparison after unlocking and after the later locks.
        byte[] original = Files.readAllBytes(photo.toPath());
        int id = addLocalImage(photo);

        SafeLockKeyManager keyManager = SafeLockKeyManager.getInstance(context);
        SafeLockManager lockManager = SafeLockManager.getInstance(context);
        // "2580" is the password for the whole test, and "0000" is the wrong one.
        assertTrue(keyManager.createUserKey("2580"));

        // lock: the file shows only its placeholder face and holds the photo encrypted
        assertEquals(SafeLockKeyManager.VALID, keyManager.isValidPassword("2580"));
        assertArrayEquals(new int[] {1, 0}, lockManager.addMediaStoreIds(new int[] {id}));
        waitForLockManager(lockManager);
        byte[] locked = Files.readAllBytes(photo.toPath());
        assertEquals(1, isLock(id));
        // A 32-byte run from the middle of the original must not appear in the locked file. For a
        // 10,000-byte photo that run is bytes 5000 to 5031.
        assertFalse(contains(locked, Arrays.copyOfRange(original, original.length / 2, original.length / 2 + 32)));
        byte[] face = lockManager.doCropThumb(id, photo.getPath(), DataModelSLPF.getInstance().getLocalDevice().getId());
        assertEquals(208, BitmapFactory.decodeByteArray(face, 0, face.length).getWidth());
        byte[] cleanThumb = lockManager.doCleanThumb(id);
        // 640 is the width that makePhoto draws, so the clean thumbnail keeps the photo's full
        // width.
        assertEquals(640, BitmapFactory.decodeByteArray(cleanThumb, 0, cleanThumb.length).getWidth());

        // a wrong password is refused, and without the password the photo stays locked
        assertEquals(SafeLockKeyManager.INVALID, keyManager.isValidPassword("0000"));
        // With the wrong password, no clean thumbnail is returned.
        assertNull(lockManager.doCleanThumb(id));
        assertArrayEquals(new int[] {0, 1}, lockManager.addMediaStoreIds(new int[] {id}));
        waitForLockManager(lockManager);
        // The file is unchanged byte for byte, so the call with the wrong password did not touch
        // it.
        assertArrayEquals(locked, Files.readAllBytes(photo.toPath()));
        assertEquals(1, isLock(id));

        // unlock with the password (the photo picked as a media set): it comes back byte for byte
        assertEquals(SafeLockKeyManager.VALID, keyManager.isValidPassword("2580"));
        // The same id goes through the media-set path instead of addMediaStoreIds.
        assertArrayEquals(new int[] {0, 1}, lockManager.addMediaSet(CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(new long[] {id})));
        waitForLockManager(lockManager);
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
        assertEquals(0, isLock(id));

        // a lock that was still to do when the process died is done by the recover service
        context.getSharedPreferences("SafeLock", Context.MODE_PRIVATE).edit()
                .putStringSet("activeLockTaskKey", Collections.singleton(String.valueOf(id))).commit();
        // Only create() is called, so the service's creation alone must start the pending lock.
        Robolectric.buildService(SafeLockRecoverService.class).create();
        waitForLockManager(lockManager);
        assertEquals(1, isLock(id));
        // The file differs from the original again, so the photo was locked once more.
        assertFalse(Arrays.equals(original, Files.readAllBytes(photo.toPath())));

        // so is one left undone when the system restarts the sticky safe lock service with no intent
        assertArrayEquals(new int[] {0, 1}, lockManager.addMediaStoreIds(new int[] {id}));
        waitForLockManager(lockManager);
        assertEquals(0, isLock(id));
        context.getSharedPreferences("SafeLock", Context.MODE_PRIVATE).edit()
                .putStringSet("activeLockTaskKey", Collections.singleton(String.valueOf(id))).commit();
        // A null intent with start id 1 is what the system passes when it restarts a sticky
        // service.
        Robolectric.buildService(SafeLockService.class).create().get().onStartCommand(null, 0, 1);
        // Polled with Device.await because this path is checked through is_lock rather than
        // through the lock manager's count.
        Device.await(() -> isLock(id) == 1);
    }

    private File makePhoto() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File photo = new File(dir, "photo.jpg");
        // A 640x480 JPEG at quality 90, whose width the clean thumbnail check relies on.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 120, 200));
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(320, 240, 150, paint);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /** The photo's row on the local device, as the local sync writes it. */
    private int addLocalImage(File photo) {
        ContentValues values = new ContentValues();
        values.put("device_id", DataModelSLPF.getInstance().getLocalDevice().getId());
        values.put("source_media_id", "1");
        values.put("media_type", 1);
        values.put("_data", photo.getPath());
        values.put("_display_name", photo.getName());
        values.put("mime_type", "image/jpeg");
        values.put("_size", photo.length());
        Uri uri = context.getContentResolver().insert(CloudGatewayMediaStore.Images.Media.CONTENT_URI, values);
        // The new row's _id is the last segment of the returned uri.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private int isLock(int id) {
        try (Cursor cursor = context.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI,
                new String[] {"is_lock"}, "_id = ?", new String[] {String.valueOf(id)}, null)) {
            // Fails when the row is missing.
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        }
    }

    private static void waitForLockManager(SafeLockManager lockManager) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts that the count is zero,
        // so a timeout fails the test.
        for (int i = 0; i < 200 && lockManager.getStartedSafeLockItemCount() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, lockManager.getStartedSafeLockItemCount());
    }

    private static boolean contains(byte[] data, byte[] part) {
        // Compares every window of part's length. An empty part matches at position 0.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }
}
