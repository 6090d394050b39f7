package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.samsung.android.slinkcloud.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import start.Host;
import stubs.device.DeviceRunner;

/**
 * From the start, the user opens Settings from the home screen's menu; the system's permission screen
 * that Settings asks through comes, the user allows, and Settings stays with its entries.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsFromTheHomeMenuTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void settingsOpenFromTheHomeMenuOnceThePermissionsAreAllowed() throws Exception {
		// The rule's folder is new for each run, so the host starts with nothing left over from
		// another test; "screens" is a folder of its own under it.
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.home();
			host.pick(R.id.option_settings);
			// settle can give null, so Settings must be up within 30 before anything else is
			// checked.
			final Activity settings = host.settle(SettingsActivity.class, 30);
			assertNotNull(settings);
			for (String permission : new String[] {"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE"}) {
				// Checked only after Settings shows, so the grants are the ones the user gave on
				// the permission screen.
				assertEquals(PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(permission));
			}
			assertTrue(settings.findViewById(R.id.settings_storages).isShown());
		} finally {
			// In finally so that a failed assertion still stops the host.
			host.stop();
		}
	}
}
