package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import platform.com.bridatix.asp.framework.AccessManager;
import stubs.device.MediaScanner;
import stubs.device.ServiceRunner;
import stubs.portal.PortalServer;
import stubs.samsungaccount.SamsungAccountApp;

/**
 * The device that a test runs the app on, as the test sets it up: on Wi-Fi, its user signed in to the Samsung
 * account, photos on its storage and in its media store; and the app run on it until what the test waits for has come.
 */
public final class Device {
	private Device() {
	}

	/** The device is on Wi-Fi, so transfers aren't held for it. */
	public static void onWifi(Context context) {
		// Marks an active, connected Wi-Fi network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The account app signs user@example.com in, with the stand-in portal that its token replies name, and the app
	 * hears of it. The portal, for the test to stop.
	 */
	public static PortalServer signIn(Context context) throws IOException {
		final SamsungAccountApp account = new SamsungAccountApp(context, "user@example.com");
		final PortalServer portal = new PortalServer(account.getToken());
		account.signIn(portal.getUrl());
		// Up to 100 idle passes until the app reports the sign-in. The portal is returned either
		// way, so callers see a failed sign-in in their own checks.
		for (int i = 0; i < 100 && !AccessManager.getInstance(context).isSignedIn(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return portal;
	}

	/** A photo of one colour, as a JPEG file on the storage (its folders made). */
	public static File photo(File file, int width, int height, int colour) throws IOException {
		// The result of mkdirs isn't checked. A folder that can't be made fails at the
		// FileOutputStream.
		file.getParentFile().mkdirs();
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * The row that the device's media scanner (MediaScanner) writes for a file on the storage, with a time as the
	 * date added, modified and taken. The caller adds what the scanner would read from the file's content (a song's tags).
	 */
	public static ContentValues scanned(File file, String mimeType) {
		final ContentValues row = MediaScanner.row(file, mimeType);
		// date_added and date_modified are in seconds and datetaken in milliseconds, so the three
		// values name the same instant.
		row.put("date_added", 1700000000L);
		row.put("date_modified", 1700000000L);
		row.put("datetaken", 1700000000000L);
		return row;
	}

	/** Runs the app (its main looper, with the clock, its worker threads and the services it starts) until the condition holds. */
	public static void await(BooleanSupplier condition) {
		// Each round advances the main looper's clock by 500 ms, so up to 600 rounds cover 300 s
		// of app time. The 50 ms real sleep gives worker threads time, so a timeout takes at least
		// 30 s of wall time.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// Runs the services the app started, which nothing else runs in a test.
			ServiceRunner.run(RuntimeEnvironment.getApplication());
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the test as a failure rather than being swallowed.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}
}
