/*
 * Robolectric tests of the settings screens, run by the device runner. Each click is checked
 * through the next intent the activity's shadow recorded, resolved through the package manager by
 * resolve(), so a manifest alias counts as its target activity. The SDK's intent builders are
 * checked the same way. An authentication-failure broadcast is followed from the
 * registered-storages screen, through the callback activity, to the web storage sign-in screen.
 * The last test checks that the SDK wraps a caller's intent inside the callback intent without
 * adding extras to it.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.samsung.android.sdk.slinkcloud.CloudGatewayConstants;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayStorageUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayUserSettings;
import com.samsung.android.sdk.samsung.ui.CloudAuthenticationEventCallbackActivity;
import com.samsung.android.slinkcloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.ui.AddWebStorageActivity;
import stubs.device.DeviceRunner;

/**
 * The settings screen's entries, the SDK's names for the app's screens, and a cloud whose sign-in
 * fails while its storages are shown.
 */
@RunWith(DeviceRunner.class)
public class SettingsActivityTest {

	@Test
	public void theEntriesOpenTheRegisteredStoragesAndTheSearchSettings() {
		// setup() runs create, start and resume, so the views and their click listeners exist
		// before the clicks.
		final Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_storages).performClick();
		// getNextStartedActivity takes the oldest recorded intent, so each click must start
		// exactly one activity; a second intent from the first click would be checked against the
		// search settings screen.
		assertEquals(SettingsRegisteredStorageActivity.class.getName(), resolve(shadowOf(settings).getNextStartedActivity()));
		settings.findViewById(R.id.search_history).performClick();
		assertEquals(SearchSettingsActivity.class.getName(), resolve(shadowOf(settings).getNextStartedActivity()));
	}

	@Test
	public void theSdkNamesOfTheScreensReachTheAppsScreens() {
		final Context context = RuntimeEnvironment.getApplication();
		assertEquals(MobileChargesNotificationActivity.class.getName(),
				resolve(CloudGatewaySignInUtils.getInstance(context).createSamsungLinkUsageConfirmationIntent()));
		// Both the cloud settings intent and the registered devices list intent must land on the
		// same registered-storages screen.
		assertEquals(SettingsRegisteredStorageActivity.class.getName(), resolve(CloudGatewaySignInUtils.getInstance(context).getCloudSettingIntent(null)));
		assertEquals(SettingsRegisteredStorageActivity.class.getName(),
				resolve(CloudGatewayUserSettings.getInstance(context).createRegisteredDevicesListActivityIntent()));
	}

	@Test
	public void aCloudWhoseSignInFailsIsSignedInAgain() {
		final Context context = RuntimeEnvironment.getApplication();
		final DeviceSLPF dropbox = new DeviceSLPF(context);
		dropbox.setDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE);
		dropbox.setWebStorageType("dropbox");
		// The storage is committed to the data model before the screen is built, so the broadcast
		// below names an id that exists.
		dropbox.commitChanges();
		final Activity storages = Robolectric.buildActivity(SettingsRegisteredStorageActivity.class).setup().get();

		// the plug-in tells that the cloud refused its token
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CloudStorageSync.CLOUD_AUTHENTICATION_FAILURE).putExtra("DEVICE_ID_EXTRA_KEY", dropbox.getId()));
		// LocalBroadcastManager delivers through a handler on the main looper, so the receiver
		// runs only once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// The storages screen does not sign in again itself; it starts the callback activity with
		// an event intent.
		final Intent event = shadowOf(storages).getNextStartedActivity();
		assertEquals(CloudAuthenticationEventCallbackActivity.class.getName(), resolve(event));

		// create() alone is enough, because the callback activity starts the sign-in screen while
		// it is being created, from the event intent it was built with.
		final Activity callback = Robolectric.buildActivity(CloudAuthenticationEventCallbackActivity.class, event).create().get();
		final Intent signIn = shadowOf(callback).getNextStartedActivity();
		assertEquals(AddWebStorageActivity.class.getName(), resolve(signIn));
		// The storage type written above travels as an extra, so the sign-in screen opens for that
		// same type.
		assertEquals("dropbox", signIn.getStringExtra(CloudGatewayStorageUtils.EXTRA_STORAGE_TYPE));
	}

	@Test
	public void anAppsOwnIntentForTheAuthenticationEventStaysAsItWas() {
		final Context context = RuntimeEnvironment.getApplication();
		final ComponentName reply = new ComponentName(context, SettingsActivity.class);
		// The caller's intent holds only a component, so any extras found on it after wrapping
		// would have come from the SDK.
		final Intent event = CloudGatewayStorageUtils.getInstance(context).createCloudAuthenticationEventHandlerIntent(new Intent().setComponent(reply));
		assertEquals(CloudAuthenticationEventCallbackActivity.class.getName(), event.getComponent().getClassName());
		// The wrapper names the calling app by its id; the default of -1 makes a missing extra
		// fail the check.
		assertEquals(CloudGatewayConstants.ClientApp.SLINK_UI_APP.getValue(), event.getIntExtra(CloudGatewayConstants.APPLICATION_ID, -1));
		final Intent original = event.getParcelableExtra(CloudGatewayStorageUtils.EXTRA_ORIGINAL_INTENT);
		assertEquals(reply, original.getComponent());
		assertNull(original.getExtras());
	}

	/** The activity that the intent starts: an alias stands for its target. */
	private static String resolve(Intent intent) {
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// Returns null when nothing resolves, which then fails the caller's equality check. For an
		// activity-alias the info's name is the alias, and targetActivity holds the real class.
		return info == null ? null : info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
	}
}
