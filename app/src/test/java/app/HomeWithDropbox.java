package app;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import application.com.bridatix.asp.ui.laneview.BasicResultItemView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import start.Host;
import stubs.device.DeviceRunner;

/**
 * The start's device and user (Host) on the home screen, signed in to Dropbox from its dashboard;
 * the Dropbox folder holds Trips and, under another name, a copy of the device's third photo. One
 * test a class, as the app's singletons last for the process; its screens go to target/screens/CLASS.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class HomeWithDropbox {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Host host;
	/** The Dropbox stand-in's folder. */
	protected File cloud;

	@Before
	public void setUp() throws Exception {
		// Each class gets its own screens folder, so screens of different tests don't overwrite
		// each other.
		host = new Host(folder.getRoot(), new File("target/screens/" + getClass().getSimpleName()), false);
		// The device's photos must exist first, because photo(3) is copied below.
		host.putMedia();
		cloud = new File(folder.getRoot(), "dropbox");
		// mkdir does not create parents, so this relies on dropbox already existing under the root
		// once the host is built.
		new File(cloud, "Trips").mkdir();
		new File(cloud, "Photos").mkdir();
		// The copy goes under another name than photo3.jpg.
		Files.copy(photo(3).toPath(), new File(cloud, "Photos/IMG_0003.jpg").toPath());
		host.home();
		// Sign-in happens from the dashboard, so the home screen comes first.
		host.signInToDropbox();
	}

	@After
	public void tearDown() throws Exception {
		host.tellFront();
		host.stop();
	}

	/** The device's photo of the number given. */
	protected static File photo(int number) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/photo" + number + ".jpg");
	}

	/** The id of the app's first file that matches; -1 when none does. */
	protected long id(String selection) {
		try (Cursor cursor = host.app.getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI, new String[] {"_id"}, selection, null, null)) {
			// -1 stands for none, so ids are taken to be non-negative.
			return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
		}
	}

	/** The lanes' item that shows the app's file of the id, on the screen in front; null when none shows it. */
	protected BasicResultItemView item(long id) {
		return Host.laneItem(host.top().getWindow().getDecorView(), id);
	}

	/** Lets the app run until the condition holds, for at most a minute. */
	protected void until(BooleanSupplier condition) {
		// The loop can end when time runs out; only the assert below fails the test.
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			host.run(1);
		}
		assertTrue(condition.getAsBoolean());
	}
}
