package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.LoginActivity;
import application.com.bridatix.asp.ui.MobileChargesNotificationActivity;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.ui.SignInActivity;
import stubs.device.DeviceRunner;

/**
 * The launch with no account on the device: the app's sign-in opens the account app's sign-in, where
 * the user signs in; the platform takes the sign-in and the app goes home.
 */
@RunWith(DeviceRunner.class)
public class SignInLaunchTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void goesThroughSignInThenHome() throws Exception {
		final Host host = new Host(folder.getRoot(), folder.newFolder("screens"), false);
		try {
			host.ranBefore(true);
			assertFalse(CloudGatewaySignInUtils.getInstance(host.app).samsungAccountExists());
			host.launch();
			assertNotNull(host.settle(ContentsActivity.class, 120));
			assertEquals(Arrays.asList(MobileChargesNotificationActivity.class, LoginActivity.class, SignInActivity.class, ContentsActivity.class),
					host.reached);
			// the sign-in answered, and the screens on the way closed
			assertEquals(Arrays.asList(ContentsActivity.class), host.running());
			assertTrue(CloudGatewaySignInUtils.getInstance(host.app).isSignedIn());
			assertEquals(Host.EMAIL, AccessManager.getInstance(host.app).hasAuthInfo().getUserEmail());
			// the service, made again on the way home with the sign-in, gave this device its peer id
			assertNotNull(DataModelSLPF.getInstance().getLocalDevice().getPeerId());
		} finally {
			host.stop();
		}
	}
}
