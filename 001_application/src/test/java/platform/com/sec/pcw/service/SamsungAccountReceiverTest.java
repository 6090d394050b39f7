/*
 * Drives the app's account receiver with sign-in and sign-out broadcasts from a stub account app,
 * then checks the app's sign-in state, its cached device id and its safe lock key after each one.
 * Each test gets a fresh application, an account that holds a token, and a stub portal that
 * accepts that token. settle runs the main looper after every broadcast so the receiver's
 * follow-up work is done before anything is asserted, and the portal is stopped after the test.
 */
package platform.com.sec.pcw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.framework.IASPApplication2;
import stubs.device.DeviceRunner;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockNative;
import stubs.portal.PortalServer;
import stubs.samsungaccount.SamsungAccountApp;

@RunWith(DeviceRunner.class)
public class SamsungAccountReceiverTest {
    private Context context;
    /**
     * Stub account app holding one account; its token is the one the portal accepts.
     */
    private SamsungAccountApp account;
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        account = new SamsungAccountApp(context, "user@example.com");
        portal = new PortalServer(account.getToken());
    }

    @After
    public void tearDown() {
        // Stops the portal started in setUp, so each test gets its own.
        portal.stop();
    }

    /** Runs the broadcasts and what they post, until the main looper has nothing left. */
    static void settle() {
        // Five passes: each idle runs what is queued at that moment, and work posted by that work
        // needs the next pass. The count is fixed, not checked.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signInAndSignOutBroadcastsChangeTheAppsSignIn() throws Exception {
        // the gateway build leaves the account to the platform app
        IASPApplication2.IS_CLOUD_GATEWAY = true;
        // Addressed to the app's own package so only its receiver gets it. With the gateway flag
        // set the receiver leaves the account alone, so no device id gets cached.
        context.sendBroadcast(new Intent(SamsungAccountReceiver.ACTION_SIGNIN).setPackage(context.getPackageName()));
        settle();
        assertNull(registerId());
        // Cleared before the real sign-in, which the rest of the test needs to take effect.
        IASPApplication2.IS_CLOUD_GATEWAY = false;

        account.signIn(portal.getUrl());
        settle();

        // the app signed itself in with the account's token, and cached the device's id encrypted
        AccessManager accessManager = AccessManager.getInstance(context);
        assertTrue(accessManager.isSignedIn());
        assertEquals("user@example.com", accessManager.hasAuthInfo().getUserEmail());
        assertNotNull(registerId());
        // The cached value differs from the plain register id, which shows it is not stored as is.
        assertNotEquals(DeviceIDProviderSLPF.getRegisterID(context), registerId());
        SafeLockKeyManager keyManager = SafeLockKeyManager.getInstance(context);
        // Creates a user key so there is a master key whose removal the sign-out can be checked
        // against.
        assertTrue(keyManager.createUserKey("2580"));

        // signing out while another account stays changes nothing
        Account other = new Account("other@example.com", SamsungAccountApp.ACCOUNT_TYPE);
        AccountManager.get(context).addAccountExplicitly(other, null, null);
        account.signOut();
        settle();
        assertTrue(accessManager.isSignedIn());
        // The key survives because an account of the same type is still on the device.
        assertEquals(SafeLockNative.EXIST, SafeLockNative.is_exist_enc_master_key());

        // signing out of the last account signs the app out and drops the safe lock key and the cached id
        AccountManager.get(context).removeAccountExplicitly(other);
        // With no account of the type left, the same sign-out broadcast now signs the app out and
        // clears its state.
        context.sendBroadcast(new Intent(SamsungAccountReceiver.ACTION_SIGNOUT).setPackage(context.getPackageName()));
        settle();
        assertFalse(accessManager.isSignedIn());
        assertEquals(SafeLockNative.NOT_EXIST, SafeLockNative.is_exist_enc_master_key());
        assertNull(registerId());
    }

    private String registerId() {
        // Reads the preferences file and key the app caches the id under, spelled as they stand;
        // null when nothing is cached.
        return context.getSharedPreferences("pcw_preferece", Context.MODE_PRIVATE).getString("registerID", null);
    }
}
