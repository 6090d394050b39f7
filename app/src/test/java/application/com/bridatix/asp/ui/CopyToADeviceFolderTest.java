package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.io.FileOutputStream;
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
 * From the start, the user copies a photo of the device to one of its folders: Editmode, a tap on the
 * photo in the lanes, Copy on the edit toolbar, the folder in the target selection and Copy there.
 * The transfer service that the app starts, which the device runs, puts the copy in the folder.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CopyToADeviceFolderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aPhotoCopiedFromTheEditToolbarArrivesInTheFolder() throws Exception {
		// host.stop in the finally block runs even when an assertion fails.
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			// a photo that another app saved in Pictures, and the media scanner listed
			final File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg");
			// A 64 by 48 image of one colour, written as a JPEG at quality 90; the copy is later
			// compared with these bytes.
			final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xff3080c0);
			try (FileOutputStream out = new FileOutputStream(photo)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// Scanning registers the file with the media store, so the local sync can bring it to
			// the lanes.
			MediaScannerConnection.scanFile(host.app, new String[] {photo.getPath()}, null, null);
			final Activity home = host.home();
			// the local sync brings the photo to the lanes
			for (int i = 0; i < 30 && Host.laneItem(home.getWindow().getDecorView(), id(host, photo)) == null; i++) {
				host.run(1);
			}
			host.pick(R.id.ab_item_editmode_id);
			// One second lets Editmode take hold before the photo is tapped, so the tap selects
			// it.
			host.run(1);
			host.touch(Host.laneItem(home.getWindow().getDecorView(), id(host, photo)), 0);
			host.touch(home.findViewById(R.id.edit_copy), 0);
			final Activity target = host.settle(TargetSelectionActivity.class, 30);
			assertNotNull(target);
			final ListView list = (ListView) target.getFragmentManager().findFragmentByTag("TARGET_SELECTION").getView().findViewById(android.R.id.list);
			// The Download folder's row in the target selection; two seconds let the choice settle
			// before Copy.
			host.touch(row(list, Environment.DIRECTORY_DOWNLOADS), 0);
			host.run(2);
			host.touch(target.findViewById(R.id.copy), 0);
			final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), photo.getName());
			// The transfer service writes the copy later; the loop waits up to 30 s for it.
			for (int i = 0; i < 30 && !copy.exists(); i++) {
				host.run(1);
			}
			// The copy must be byte for byte the photo, so a re-encoded copy fails.
			assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
		} finally {
			host.stop();
		}
	}

	/** The photo's id in the app's provider, once the local sync has brought it; -1 before. */
	private static long id(Host host, File photo) {
		try (Cursor cursor = host.app.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"_id"}, "_data = ?",
				new String[] {photo.getPath()}, null)) {
			// -1 when the query gives no cursor or no row.
			return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
		}
	}

	/** The list's row that shows the name. */
	private static View row(ListView list, String name) {
		// Only the rows laid out as children are searched, so a row scrolled out of view is not
		// found.
		for (int i = 0; i < list.getChildCount(); i++) {
			final TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (text != null && name.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " is not in the list");
	}
}
