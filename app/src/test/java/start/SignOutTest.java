package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.LoginActivity;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceRunner;

/**
 * The user goes from the home screen to the account app and signs out there: the app resets as the platform does, and
 * tells the apps that listen that it is signed out; back in the app, the user signs in again and the home screen shows
 * the device's photos and the clouds to sign in to.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignOutTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aSignOutResetsTheAppAndASignInBringsTheHomeScreenBack() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.putMedia();
			SignedInLaunchTest.home(host);
			// each state the app broadcasts, in order; false means signed out, and a missing extra
			// reads as true, so it cannot pass for a sign-out.
			final List<Boolean> signedIn = new ArrayList<>();
			LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					signedIn.add(intent.getBooleanExtra(CloudGatewaySignInUtils.EXTRA_SIGNIN_STATE_SIGNED_IN, true));
				}
			}, new IntentFilter(CloudGatewaySignInUtils.BROADCAST_SIGNIN_STATE_CHANGED));
			// the user goes to the account app, signs out there, and comes back to the app
			final int back = host.reached.size();
			host.away("the account app: the user signs out", () -> {
				host.account.signOut();
				host.run(5);
				// exactly one broadcast, signed out, within 5 s of the sign-out.
				assertEquals(Arrays.asList(false), signedIn);
			});

			// the home screen, resumed signed out, sends the user to sign in (LoginActivity, in a task of its own that
			// clears the app's); signed in through the account app, the user is home again, on one home screen
			final Activity home = host.settle(ContentsActivity.class, 120);
			// back counts the screens reached before the sign-out, so reached.get(back) is the
			// first screen after it.
			assertEquals(LoginActivity.class, host.reached.get(back));
			assertEquals(Arrays.asList(ContentsActivity.class), host.running());
			final View page = home.findViewById(R.id.contents_page_container);
			assertEquals(SignedInLaunchTest.photos(), SignedInLaunchTest.awaitPhotos(host, page));
			// the clouds' entries may show after the photos, so they are polled for up to 30 s.
			for (int i = 0; i < 30 && !cloudsShown(page); i++) {
				host.run(1);
			}
			assertTrue(cloudsShown(page));
		} finally {
			host.stop();
		}
	}

	/**
	 * true only when all three clouds have an entry whose name is shown; one missing entry fails.
	 */
	private static boolean cloudsShown(View page) {
		for (int cloud : new int[] {R.id.signing_dropbox, R.id.signing_googledrive, R.id.signing_onedrive}) {
			if (page.findViewById(cloud) == null || !SignedInLaunchTest.name(page, cloud).isShown()) {
				return false;
			}
		}
		return true;
	}
}
