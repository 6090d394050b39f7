package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import application.com.bridatix.asp.ui.SettingsActivity;
import application.com.bridatix.asp.ui.safelock.CreatePasswordActivity;
import application.com.bridatix.asp.ui.safelock.CreatePasswordCheckActivity;
import application.com.bridatix.asp.ui.safelock.CreatePasswordConfirmActivity;
import application.com.bridatix.asp.ui.safelock.InputPasswordActivity;
import application.com.bridatix.asp.ui.safelock.ResetPasswordActivity;

import com.samsung.android.slinkcloud.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * The user who forgot the safe box password taps the words that say so on the password screen; Continue on the reset
 * screen does nothing until the agree box is ticked, then a new password is made, and the password screen takes the
 * new password and refuses the old one.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SafeBoxResetPasswordTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aForgottenPasswordIsResetFromThePasswordScreen() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.home();
			host.pick(R.id.option_settings);
			assertNotNull(host.settle(SettingsActivity.class, 30));
			// the first password, set from Settings
			host.tap(R.id.sub_layout_settings_text);
			assertNotNull(host.settle(CreatePasswordCheckActivity.class, 30));
			host.tap(R.id.btn_set_password_agree);
			newPassword(host, "lock2580");

			// the password screen's words for a forgotten password open the reset screen
			host.tap(R.id.sub_layout_settings_text);
			// a password now exists, so the same Settings item opens the password screen instead
			// of the agree screen.
			assertNotNull(host.settle(InputPasswordActivity.class, 30));
			// a hold of 0 ms is a plain tap; the link is found by the text it shows, not by an id.
			host.touch(host.showing(host.app.getString(R.string.forget_password)), 0);
			assertNotNull(host.settle(ResetPasswordActivity.class, 30));
			// Continue does nothing before the box is ticked
			host.touch(host.top().findViewById(R.id.bottom_btn), 0);
			// the reset screen still settles after Continue, so the press left it in front while
			// the box was unticked.
			assertNotNull(host.settle(ResetPasswordActivity.class, 10));
			host.tap(R.id.check_agree_reset_password);
			host.touch(host.top().findViewById(R.id.bottom_btn), 0);
			// the ticked reset leads straight to creating a password, which newPassword expects as
			// its first screen.
			newPassword(host, "new13579");

			// the password screen refuses the old password and takes the new one
			host.tap(R.id.sub_layout_settings_text);
			assertNotNull(host.settle(InputPasswordActivity.class, 30));
			host.type(R.id.edit_input_password, "lock2580");
			host.tap(R.id.btn_input_password_complete);
			// a refused password opens no new screen to settle on, so the test lets 3 s pass
			// before looking.
			host.run(3);
			assertTrue(host.top() instanceof InputPasswordActivity);
			assertEquals(host.app.getString(R.string.incorrect_password_2), ((TextView) host.top().findViewById(R.id.tv_password_explain)).getText().toString());
			host.type(R.id.edit_input_password, "new13579");
			host.tap(R.id.btn_input_password_complete);
			// the right password moves on to CreatePasswordActivity, which shows it was taken.
			assertNotNull(host.settle(CreatePasswordActivity.class, 30));
		} finally {
			host.stop();
		}
	}

	/** The user enters a new password and confirms it; the screens close back to Settings. */
	private static void newPassword(Host host, String password) {
		// called right after the step that opens the create screen; settle waits up to 30 s for
		// it.
		assertNotNull(host.settle(CreatePasswordActivity.class, 30));
		host.type(R.id.edit_first_password, password);
		host.tap(R.id.btn_create_password_complete);
		assertNotNull(host.settle(CreatePasswordConfirmActivity.class, 30));
		// the progress bar shows only while the key is made
		assertFalse(host.top().findViewById(R.id.progressbar).isShown());
		host.type(R.id.edit_second_password, password);
		host.tap(R.id.btn_create_password_complete);
		// a longer wait than the other screens, to allow for making the key before Settings
		// returns.
		assertNotNull(host.settle(SettingsActivity.class, 60));
	}
}
