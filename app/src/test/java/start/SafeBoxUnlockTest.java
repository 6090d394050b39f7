package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.text.InputType;
import android.widget.TextView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.safelock.InputPasswordTransparentActivity;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * Photos locked from the edit toolbar go to the safe box's lane; selected there, the edit toolbar offers Unlock, which
 * asks for the password: a wrong one is refused and the photos stay locked, the right one gives them back as they were.
 * The toolbar is reached through the menu's Editmode (a long press will show it too once the home screen does so).
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SafeBoxUnlockTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void lockedPhotosSelectedInTheSafeBoxUnlockWithTheRightPasswordOnly() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			host.home();
			// kept in the query's _id order, which decides which photo select holds first.
			final Map<Integer, byte[]> photos = new LinkedHashMap<>();
			// the media store may list the photos only once the app has synced; it is read again
			// each second for up to 60 s, cleared first so a partial read does not carry over,
			// until the first two rows by _id are held with their bytes.
			for (int i = 0; i < 60 && photos.size() < 2; i++) {
				host.run(1);
				photos.clear();
				try (Cursor cursor = host.app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_id", "_data"}, null, null, "_id")) {
					while (cursor.moveToNext() && photos.size() < 2) {
						photos.put(cursor.getInt(0), Files.readAllBytes(new File(cursor.getString(1)).toPath()));
					}
				}
			}

			// the two photos are locked from the edit toolbar, with a new password
			select(host, photos);
			host.touch(host.top().findViewById(R.id.edit_lock), 0);
			SafeBoxCardTest.newPassword(host, "lock2580");
			// is_lock turns 1 for both rows only when the lock has finished, so it is polled for
			// up to 60 s.
			for (int i = 0; i < 60 && !locked(host, photos, 1); i++) {
				host.run(1);
			}
			assertTrue(locked(host, photos, 1));
			for (Map.Entry<Integer, byte[]> photo : photos.entrySet()) {
				// a locked photo's file no longer holds the bytes read before locking.
				assertFalse(Arrays.equals(photo.getValue(), Files.readAllBytes(new File(path(host, photo.getKey())).toPath())));
			}

			// selected in the safe box's lane, they are offered Unlock, which wants the password
			select(host, photos);
			host.touch(host.top().findViewById(R.id.edit_unlock), 0);
			assertNotNull(host.settle(InputPasswordTransparentActivity.class, 30));
			// the password is hidden as it is typed
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((TextView) host.top().findViewById(R.id.edit_input_password)).getInputType());
			host.type(R.id.edit_input_password, "wrong258");
			host.tap(R.id.btn_input_password_ok);
			// the refusal opens no new screen, so 3 s pass before the check.
			host.run(3);
			assertTrue(host.top() instanceof InputPasswordTransparentActivity);
			assertEquals(host.app.getString(R.string.incorrect_password_2), ((TextView) host.top().findViewById(R.id.tv_password_explain)).getText().toString());
			// a wrong password must leave both rows locked.
			assertTrue(locked(host, photos, 1));
			host.type(R.id.edit_input_password, "lock2580");
			host.tap(R.id.btn_input_password_ok);
			// the right password closes the password screen back to the home screen.
			assertNotNull(host.settle(ContentsActivity.class, 60));
			for (int i = 0; i < 60 && !locked(host, photos, 0); i++) {
				host.run(1);
			}
			assertTrue(locked(host, photos, 0));
			for (Map.Entry<Integer, byte[]> photo : photos.entrySet()) {
				// unlocked, each file matches byte for byte what was read before locking.
				assertArrayEquals(photo.getValue(), Files.readAllBytes(new File(path(host, photo.getKey())).toPath()));
			}
		} finally {
			host.stop();
		}
	}

	/** The user holds a finger on the first photo in its lane, which selects it and shows the edit toolbar, and taps the others. */
	private static void select(Host host, Map<Integer, byte[]> photos) {
		// the first photo gets a 1000 ms hold, a long press that starts the selection; the rest
		// get 0, plain taps that add to it.
		long held = 1000;
		for (int id : photos.keySet()) {
			host.touchPhoto(id, held);
			held = 0;
		}
		host.run(1);
	}

	/**
	 * true only when every photo's row exists and its is_lock equals lock (1 locked, 0 not); a
	 * missing row counts as a mismatch.
	 */
	private static boolean locked(Host host, Map<Integer, byte[]> photos, int lock) {
		for (int id : photos.keySet()) {
			try (Cursor cursor = host.app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"is_lock"}, "_id = ?",
					new String[] {String.valueOf(id)}, null)) {
				if (!cursor.moveToFirst() || cursor.getInt(0) != lock) {
					return false;
				}
			}
		}
		return true;
	}

	private static String path(Host host, int id) {
		try (Cursor cursor = host.app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_data"}, "_id = ?",
				new String[] {String.valueOf(id)}, null)) {
			// the row must exist: with none, moveToFirst is false and getString throws.
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}
}
