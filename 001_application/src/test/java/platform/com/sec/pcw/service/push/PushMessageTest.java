package platform.com.sec.pcw.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import platform.com.bridatix.asp.framework.IASPApplication2;
import stubs.device.DeviceRunner;
import stubs.push.PushClient;

@RunWith(DeviceRunner.class)
public class PushMessageTest {
    /**
     * The id is thirty characters long; the "12345" message below is refused for its length alone.
     */
    private static final String MESSAGE_ID = "123456789012345678901234567890";

    @Test
    public void aCloudListChangeMessageRefreshesTheClouds() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> refreshes = new ArrayList<String>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent.getAction());
            }
        }, new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL.SLPF_CLOUD"));

        // messages that the handler refuses: a message id of the wrong length, an unknown action
        PushClient.deliverSpp(context, "YOUR_SPP_APP_ID", "12345|WS|SCR");
        PushClient.deliverSpp(context, "YOUR_SPP_APP_ID", MESSAGE_ID + "|WS|XYZ");
        shadowOf(Looper.getMainLooper()).idle();
        // Neither refused message triggers a refresh.
        assertEquals(0, refreshes.size());

        // WS|SCR through the Samsung push client: a refresh of all clouds, a notification, and (below)
        // a media scan ten seconds later
        PushClient.deliverSpp(context, "YOUR_SPP_APP_ID", MESSAGE_ID + "|WS|SCR");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshes.size());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the tag and id the handler posts it under.
        assertNotNull(shadowOf(notifications).getNotification("cloudSync", 17));

        // the same through GCM; the gateway build leaves GCM to the platform app
        IASPApplication2.IS_CLOUD_GATEWAY = true;
        // The gateway build ignores GCM, so the count stays at 1.
        PushClient.deliverGcm(context, MESSAGE_ID + "|WS|SCR");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshes.size());
        // The flag is reset so the next GCM message is handled, and because it is static it would
        // otherwise leak into other tests.
        IASPApplication2.IS_CLOUD_GATEWAY = false;
        PushClient.deliverGcm(context, MESSAGE_ID + "|WS|SCR");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, refreshes.size());

        // the clock moves on last: the app's own check for clouds, due 4.6 s after its start, refreshes too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The scan goes out as an ordinary broadcast, so it is looked for among the application's
        // sent intents, not the local ones.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.samsung.intent.action.MTP_FILE_SCAN".equals(intent.getAction())));
    }

    @Test
    public void aFailedRegistrationIsRetriedLaterUnlessTheClientRefusedTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This is the backoff before any answer, the baseline for the doubling and the reset
        // below.
        int firstBackoff = PreferencesUtil.getSPPBackoff(context);

        // refused: a wrong app id is not retried
        PushClient.answerSppRegistration(context, "YOUR_SPP_APP_ID", 1, PushConst.SPPErrorCode.WRONG_APP_ID.getValue(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // A refused app gets no retry alarm at all.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // any other failure: an alarm after the backoff, and the next backoff doubled
        PushClient.answerSppRegistration(context, "YOUR_SPP_APP_ID", 1, 100, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // The backoff doubles after each failure; a first backoff of 1000 becomes 2000.
        assertEquals(2 * firstBackoff, PreferencesUtil.getSPPBackoff(context));

        // registered: the id is kept and the backoff starts over
        PushClient.answerSppRegistration(context, "YOUR_SPP_APP_ID", 0, -1, "reg-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reg-1", PreferencesUtil.getRegistraionID(context, "SPP"));
        // Success sets the backoff back to its first value.
        assertEquals(firstBackoff, PreferencesUtil.getSPPBackoff(context));
    }
}
