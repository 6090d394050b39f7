package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import platform.com.bridatix.asp.ui.AddWebStorageActivity;
import start.Host;
import stubs.device.DeviceRunner;

/**
 * From the start, the user signs in to Google Drive from the registered storages screen, with the Google account that
 * the device holds, on one sign-in screen; the drive's files reach the app's provider.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GoogleDriveSignInTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aSignInFromTheRegisteredStoragesBringsTheDrivesFiles() throws Exception {
		// The drive's file is in place before the Host starts.
		Files.write(new File(folder.newFolder("googledrive"), "notes.txt").toPath(), "on the drive".getBytes(StandardCharsets.UTF_8));
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.home();
			host.pick(R.id.option_settings);
			assertNotNull(host.settle(SettingsActivity.class, 30));
			host.touch(host.top().findViewById(R.id.settings_storages), 0);
			final Activity storages = host.settle(SettingsRegisteredStorageActivity.class, 30);
			assertNotNull(storages);
			// The tap leads to the one sign-in screen, with the device's Google account; no page
			// follows it here.
			host.touch(slot(storages, "Google Drive").findViewById(R.id.storage_signin_button), 0);
			// Up to 60 one-second runs for the sync to bring the file.
			for (int i = 0; i < 60 && !onDrive(host, "notes.txt"); i++) {
				host.run(1);
			}
			assertTrue(onDrive(host, "notes.txt"));
			// the sync that the sign-in starts fails before the account reaches the plug-in; no second sign-in screen opens for it
			assertEquals(1, java.util.Collections.frequency(host.reached, AddWebStorageActivity.class));
		} finally {
			host.stop();
		}
	}

	/** The storage slot that shows the name. */
	private static View slot(Activity storages, String name) {
		// Throws rather than giving null, as nothing retries the lookup here.
		for (int id : new int[] {R.id.storage1, R.id.storage2, R.id.storage3}) {
			final View slot = storages.findViewById(id);
			if (slot.getVisibility() == View.VISIBLE && name.contentEquals(((TextView) slot.findViewById(R.id.storage_name)).getText())) {
				return slot;
			}
		}
		throw new AssertionError(name + " has no slot");
	}

	/** Whether the provider holds the Google Drive file of the name. */
	private static boolean onDrive(Host host, String name) {
		// The subquery limits the match to Google Drive devices.
		try (Cursor cursor = host.app.getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI, new String[] {"_id"},
				"_display_name = ? AND device_id IN (SELECT _id FROM devices WHERE web_storage_type = 'googledrive')", new String[] {name}, null)) {
			return cursor != null && cursor.moveToFirst();
		}
	}
}
