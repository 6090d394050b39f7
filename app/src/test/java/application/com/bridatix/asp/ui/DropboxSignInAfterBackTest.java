package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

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

import start.Host;
import stubs.device.DeviceRunner;

/**
 * From the start, the user opens Dropbox's sign-in page from the home screen's dashboard and leaves it with Back, signed
 * out; a later sign-in from the same entry brings Dropbox's files to the app's provider.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DropboxSignInAfterBackTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aSignInAfterBackOnTheDropboxPageBringsItsFiles() throws Exception {
		// The file is in the dropbox folder before the Host starts.
		Files.write(new File(folder.newFolder("dropbox"), "notes.txt").toPath(), "in Dropbox".getBytes(StandardCharsets.UTF_8));
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.home();
			host.openCloud(R.id.signing_dropbox);
			// Back leaves the sign-in page signed out; the home screen must come back on top.
			host.back();
			assertNotNull(host.settle(ContentsActivity.class, 30));
			host.signInToDropbox();
			// Up to 60 one-second runs for the sync to bring the file.
			for (int i = 0; i < 60 && !inDropbox(host, "notes.txt"); i++) {
				host.run(1);
			}
			assertTrue(inDropbox(host, "notes.txt"));
		} finally {
			host.stop();
		}
	}

	/** Whether the provider holds the Dropbox file of the name. */
	private static boolean inDropbox(Host host, String name) {
		// The subquery limits the match to Dropbox devices, so a file of the same name elsewhere
		// does not count.
		try (Cursor cursor = host.app.getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI, new String[] {"_id"},
				"_display_name = ? AND device_id IN (SELECT _id FROM devices WHERE web_storage_type = 'dropbox')", new String[] {name}, null)) {
			return cursor != null && cursor.moveToFirst();
		}
	}
}
