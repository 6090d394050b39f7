package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.DeviceWithDropbox;
import application.com.bridatix.asp.datamodel.DataModel;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * The user signs in to Dropbox from the registered storages screen, through the storage sign-in screen
 * and the Dropbox OAuth page of the stand-in server; the cloud's files reach the provider. Then the user
 * signs out on the same screen, and its files go.
 */
public class CloudSignInTest extends DeviceWithDropbox {

	/**
	 * The server's folder holds notes.txt; the app is not signed in to Dropbox yet.
	 */
	@Before
	@Override
	public void setUp() throws Exception {
		// This setUp replaces the inherited one: it writes the 10-byte notes.txt and starts the
		// server without signing in.
		cloud = temporaryFolder.newFolder("dropbox");
		Files.write(new File(cloud, "notes.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
		startDropbox();
		// the platform's private calls (sign-out) are the app's own
		shadowOf((Application) app).grantPermissions("com.samsung.android.sdk.slinkcloud.permission.PRIVATE_ACCESS");
	}

	@Test
	public void signInToACloudFromTheRegisteredStoragesAndSignOut() throws Exception {
		app.goHome();
		// Both data models must hold the Dropbox device, under the same id, before the screen is
		// built, or its slot may not show.
		dropbox = await(() -> DataModelSLPF.getInstance().getDeviceByStorageType("dropbox"));
		await(() -> DataModel.getInstance().getDeviceById(dropbox.getId()));
		final Activity storages = Robolectric.buildActivity(SettingsRegisteredStorageActivity.class).setup().get();

		// the Dropbox slot's sign-in button opens the storage sign-in screen
		final View slot = await(() -> slotOf(storages, "Dropbox"));
		// A direct click, as no host runs the screen here.
		slot.findViewById(R.id.storage_signin_button).performClick();
		signInOnTheStorageSignInScreen();

		// the cloud's files reach the provider, and the slot shows the signed-in storage
		await(() -> fileOf(dropbox, "notes.txt"));
		// await takes TRUE or null here, so a false condition is turned into null and waited on.
		await(() -> slot.findViewById(R.id.storage_signout_button).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
		assertTrue(dropbox.isWebStorageSignedIn());

		// signing out from the same slot, confirmed, drops the sign-in and the files
		slot.findViewById(R.id.storage_signout_button).performClick();
		// Idling the main looper lets the confirmation dialog show before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// First the files leave the provider, then the sign-in drops, then the slot offers sign-in
		// again.
		await(() -> fileOf(dropbox, "notes.txt") == null ? Boolean.TRUE : null);
		await(() -> dropbox.isWebStorageSignedIn() ? null : Boolean.TRUE);
		await(() -> slot.findViewById(R.id.storage_signin_button).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
	}

	/** The storage slot that shows the name; null when none does. */
	private static View slotOf(Activity storages, String name) {
		// Returns null rather than throwing, so await retries until the slot shows.
		for (int id : new int[] {R.id.storage1, R.id.storage2, R.id.storage3}) {
			final View slot = storages.findViewById(id);
			if (slot.getVisibility() == View.VISIBLE && name.contentEquals(((TextView) slot.findViewById(R.id.storage_name)).getText())) {
				return slot;
			}
		}
		return null;
	}

	/**
	 * The file's name when the provider holds it for the device; null when not, or when the query
	 * gives no cursor.
	 */
	private String fileOf(DeviceSLPF device, String name) {
		try (Cursor cursor = app.getContentResolver().query(CloudGatewayMediaStore.Files.CONTENT_URI, new String[] {"_display_name"},
				"device_id = ? AND _display_name = ?", new String[] {String.valueOf(device.getId()), name}, null)) {
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
