/*
 * Starts the app the way the launcher would. setUp installs a package named com.osp.app.signin,
 * takes the manifest's launch intent and checks that it targets MobileChargesNotificationActivity.
 * start builds that activity from the launch intent and idles the main looper so its posted work
 * runs. With no active network, a dialog tagged noNetworkDialog shows and nothing is started. With
 * the charges notice turned off in preferences, the activity starts LoginActivity, finishes, and
 * starts the service's update check.
 */
package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.ContentAggregatorServiceClouds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start: the manifest's launcher, from the launch intent, with ASPApplication as the
 * application and the Samsung account app installed.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileChargesNotificationActivityTest {
    private Context app;
    private Intent launch;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fails at once if the manifest's application class was not applied.
        assertTrue(app instanceof ASPApplication);
        final PackageInfo account = new PackageInfo();
        account.packageName = "com.osp.app.signin";
        shadowOf(app.getPackageManager()).installPackage(account);
        // getLaunchIntentForPackage returns null when no activity is the launcher, and the next
        // line would then throw.
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MobileChargesNotificationActivity.class.getName(), launch.getComponent().getClassName());
    }

    private Activity start() {
        final ActivityController<MobileChargesNotificationActivity> controller =
                Robolectric.buildActivity(MobileChargesNotificationActivity.class, launch).setup();
        // Runs the tasks the activity posted during setup before any check.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void withoutANetworkTheNoNetworkDialogShows() {
        // With no active NetworkInfo, ConnectivityManager reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Activity activity = start();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("noNetworkDialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onceTheChargesNoticeIsDismissedForGoodItContinuesToLogin() {
        // commit() writes synchronously, so the flag is already stored when the activity starts.
        app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).edit()
                .putBoolean(MobileChargesNotificationActivity.DO_NOT_SHOW_DIALOG_PREFERENCE_KEY, true).commit();
        final Activity activity = start();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        boolean updateCheck = false;
        // Drains every started service. Only one that is ContentAggregatorServiceClouds with an
        // action ending in ".UPDATE_CHECK" sets the flag, and String.valueOf turns a null action
        // into "null", which does not match.
        for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; ) {
            updateCheck |= service.getComponent() != null
                    && ContentAggregatorServiceClouds.class.getName().equals(service.getComponent().getClassName())
                    && String.valueOf(service.getAction()).endsWith(".UPDATE_CHECK");
        }
        assertTrue(updateCheck);
    }
}
