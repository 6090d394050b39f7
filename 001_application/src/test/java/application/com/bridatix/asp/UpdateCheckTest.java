/*
 * Runs the launch update check end to end against a local UpdateServer. setUp signs in, sets
 * LoginActivity's WAS_HOME_PREF_KEY preference, writes a version file that names the store market,
 * and points the app's baseUrl and the store host property at the server. The test opens the home
 * screen, then calls storeHas twice. Each call rewrites the store's properties file, runs the
 * service's update check, joins its worker thread and drains the main looper before the
 * assertions. The installed version leaves no dialog and no update flag, and one version higher
 * brings the update message.
 */
package application.com.bridatix.asp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.LoginActivity;

import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import device.Device;
import stubs.device.DeviceRunner;
import stubs.portal.PortalServer;
import stubs.update.UpdateServer;

/**
 * The launch's update check reads the version file on the app's server and asks the store that it
 * names; a newer version in the store brings the update dialog on the home screen, the same version none.
 */
@RunWith(DeviceRunner.class)
public class UpdateCheckTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private ASPApplication app;
	private PortalServer portal;
	private UpdateServer server;
	/**
	 * The store's file for this package, kept beside web/version.xml in the folder given to
	 * UpdateServer; storeHas rewrites it before each check.
	 */
	private File store;

	@Before
	public void setUp() throws Exception {
		app = (ASPApplication) RuntimeEnvironment.getApplication();
		portal = Device.signIn(app);
		app.getSharedPreferences().edit().putBoolean(LoginActivity.WAS_HOME_PREF_KEY, true).commit();

		final File folder = temporaryFolder.newFolder();
		new File(folder, "web").mkdir();
		Files.write(new File(folder, "web/version.xml").toPath(),
				"<version><global><market>SamsungApps</market></global></version>".getBytes(StandardCharsets.UTF_8));
		store = new File(folder, "store/" + app.getPackageName() + ".properties");
		store.getParentFile().mkdir();
		server = new UpdateServer(folder);
		server.trustOnDevice();
		// the settings point at the stand-in: the app's server, and the store's host
		app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).edit().putString("baseUrl", server.getUrl()).commit();
		// A JVM-wide system property, so it stays set after this test ends.
		System.setProperty("cloudmanager.accessUrl.samsungapps", server.getHost());
		final PackageInfo storeApp = new PackageInfo();
		storeApp.packageName = "com.sec.android.app.samsungapps";
		// Installs an empty PackageInfo under the store app's package name in the shadow package
		// manager.
		shadowOf(app.getPackageManager()).installPackage(storeApp);
	}

	@After
	public void tearDown() {
		server.stop();
		portal.stop();
	}

	@Test
	public void aNewerVersionInTheStoreBringsTheUpdateDialogAndTheSameVersionNone() throws Exception {
		// The version code the app is installed with; storeHas offers this value first and then
		// one more.
		final int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		Robolectric.buildActivity(ContentsActivity.class).setup();

		// Same version as installed: no dialog shows, and update_available stays false (false is
		// also the default passed to the read).
		storeHas(installed);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).getBoolean("update_available", false));

		// One version newer: the latest dialog now carries the update message.
		storeHas(installed + 1);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_msg_update), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	/** The store has the version; the update check runs, as at each launch, to its end. */
	private void storeHas(int versionCode) throws Exception {
		Files.write(store.toPath(), ("versionCode=" + versionCode + "\nversionName=1." + versionCode).getBytes(StandardCharsets.UTF_8));
		Robolectric.buildService(ContentAggregatorServiceClouds.class).create().get()
				.onHandleIntent(new Intent(ContentAggregatorServiceClouds.ACTION_UPDATE_CHECK));
		// The check runs on a thread named UpdateCheckThread. Joining each such live thread makes
		// the assertions wait for it, and if none is alive, nothing is waited on.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("UpdateCheckThread".equals(thread.getName())) {
				thread.join();
			}
		}
		// Runs the pending main-looper tasks, so anything the check posted, the dialog included,
		// happens before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
