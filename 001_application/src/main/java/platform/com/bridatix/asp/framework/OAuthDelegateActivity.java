/*
 * Shows an authorization screen for a recoverable Google auth error and reports the outcome for
 * one device. onCreate reads a bundle from the launching intent that carries a message, a device
 * id and the authorization intent. It starts that intent for a result only when the message names
 * the recoverable error. onActivityResult clears the application-wide recovery flag. It then
 * deletes the device if the user cancelled, or otherwise broadcasts a local state change for it,
 * and finishes.
 */
package platform.com.bridatix.asp.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class OAuthDelegateActivity extends Activity {
    static final String TAG = "mfl_" + OAuthDelegateActivity.class.getSimpleName();

    public static final String BUNDLE_IN_INTENT_EXTRA = "bundle";
    public static final String MSG_IN_BUNDLE = "message";
    public static final String INTENT_IN_BUNDEL = "intent";

    static final int REQUEST_AUTHORIZATION = 1000;

    /**
     * Holds the device id from onCreate until onActivityResult runs. It stays 0 if no bundle
     * arrived.
     */
    private int deviceId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra(BUNDLE_IN_INTENT_EXTRA);

        Log.i(TAG, "onCreate(), I got the intent [ " + intent + " ]");

        if (bundle != null) {
            String message = bundle.getString(MSG_IN_BUNDLE);
            // The key must match the one the sender used. getInt returns 0 when the key is absent.
            deviceId = bundle.getInt(
                    "DEVICE_ID_EXTRA_KEY");
            Intent intentOAuth = bundle.getParcelable(INTENT_IN_BUNDEL);

            Log.i(TAG, "onCreate(), device id : " + deviceId);
            // Only a recoverable Google auth error is handed to the authorization screen.
            if ((message != null) && message.equals("UserRecoverableAuthIOException")) {
                // The request code lets onActivityResult tell this result apart from any other.
                this.startActivityForResult(intentOAuth, REQUEST_AUTHORIZATION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTHORIZATION) {
            Log.i(TAG, "onActivityResult() REQUEST_AUTHORIZATION, resultCode = " + resultCode);
            // Cleared on every authorization result, whether or not the user cancelled.
            IASPApplication2.isInGoogleDriveUserRecovering = false;

            if (resultCode == Activity.RESULT_CANCELED) {

                // The lookup may return null, for example when the id is 0, so deletion is
                // guarded.
                DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(deviceId);
                if (device != null) {
                    device.delete();
                }
            } else {
                // The device id is sent as an extra so receivers know which device changed.
                Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.SLPF_CLOUD");
                intent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                deviceId = 0;
            }
            // The activity finishes only after a REQUEST_AUTHORIZATION result.
            finish();
            return;
        }
    }

}
