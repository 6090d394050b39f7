package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import org.junit.Test;

import app.HomeWithDropbox;
import platform.com.bridatix.asp.ui.OAuthWebView;

/**
 * Signed in to Dropbox, the user signs out of it in Settings' registered storages, and signs in to it
 * again there: the Dropbox page opens, and once the user grants the access, the cloud's files are back
 * in its lane on the home screen.
 */
public class CloudSignInAgainTest extends HomeWithDropbox {

	@Test
	public void aCloudSignedOutOfInSettingsIsSignedInToAgainThere() throws Exception {
		host.pick(R.id.option_settings);
		assertNotNull(host.settle(SettingsActivity.class, 30));
		host.tap(R.id.settings_storages);
		assertNotNull(host.settle(SettingsRegisteredStorageActivity.class, 30));
		final View slot = slot("Dropbox");
		host.tap(slot.findViewById(R.id.storage_signout_button));
		host.run(1);
		host.press(DialogInterface.BUTTON_POSITIVE);
		// Waits until the slot offers sign-in and the cloud's IMG_0003.jpg has left the provider;
		// id is below 0 when no row matches.
		until(() -> slot.findViewById(R.id.storage_signin_button).isShown() && id("_display_name = 'IMG_0003.jpg'") < 0);

		host.tap(slot.findViewById(R.id.storage_signin_button));
		assertNotNull(host.settle(OAuthWebView.class, 30));
		host.grant();
		// The return after the grant gets 60 s, longer than the other screens.
		assertNotNull(host.settle(SettingsRegisteredStorageActivity.class, 60));
		until(() -> slot.findViewById(R.id.storage_signout_button).isShown());
		// Two Backs: from the registered storages to Settings, then to the home screen.
		host.back();
		host.back();
		until(() -> host.top() instanceof ContentsActivity && item(id("_display_name = 'IMG_0003.jpg'")) != null);
	}

	/** The registered storages' slot that shows the name. */
	private View slot(String name) {
		// Only the three storage slots are searched, and hidden ones are skipped.
		for (int id : new int[] {R.id.storage1, R.id.storage2, R.id.storage3}) {
			final View slot = host.top().findViewById(id);
			if (slot.isShown() && name.contentEquals(((TextView) slot.findViewById(R.id.storage_name)).getText())) {
				return slot;
			}
		}
		throw new AssertionError(name + " has no slot");
	}
}
