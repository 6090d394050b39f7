/*
 * Signs in through Device.signIn and opens the settings screen. It taps the auto upload row of a
 * NotificationsFragment added by hand, destroys the activity and opens a fresh one. The row's
 * checkbox must then still be checked, so the choice has to be stored outside the views.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.samsung.android.slinkcloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import device.Device;
import stubs.device.DeviceRunner;
import stubs.portal.PortalServer;

/**
 * The notifications settings, as a signed-in user opens them on the settings screen.
 */
@RunWith(DeviceRunner.class)
public class NotificationsSettingsTest {

	@Test
	public void autoUploadNotificationsStayOnWhenTheUserComesBack() throws Exception {
		final PortalServer portal = Device.signIn(RuntimeEnvironment.getApplication());
		try {
			final ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
			autoUpload(first.get()).performClick();
			// The full teardown makes the second screen read the setting anew instead of keeping
			// the first screen's state.
			first.pause().stop().destroy();
			final View again = autoUpload(Robolectric.buildActivity(SettingsActivity.class).setup().get());
			assertTrue(((CheckBox) again.findViewById(R.id.notification_checkbox)).isChecked());
		} finally {
			// The portal is stopped even when an assertion fails.
			portal.stop();
		}
	}

	/** The auto upload row of the notifications settings, opened on the settings screen. */
	private static View autoUpload(Activity settings) {
		// commitNow adds the fragment synchronously, so its views exist for findViewById on the
		// next line.
		settings.getFragmentManager().beginTransaction().add(android.R.id.content, new NotificationsFragment()).commitNow();
		return settings.findViewById(R.id.notifications_auto_upload);
	}
}
