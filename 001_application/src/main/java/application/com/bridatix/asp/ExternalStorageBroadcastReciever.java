/*
 * Relays a system broadcast into an in-process LocalBroadcastManager broadcast under the
 * BROADCAST_MEDIA_STATE_CHANGE action, unless MUMUtils.isOwnner reports that the current user is
 * not the owner.
 */
package application.com.bridatix.asp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.MUMUtils;

public class ExternalStorageBroadcastReciever extends BroadcastReceiver {

	private static final String TAG = "mfl_ExternalStorageBroadcastReciever";
	
	/**
	 * Listeners must register with exactly this string; it does not follow this class's package.
	 */
	public static final String BROADCAST_MEDIA_STATE_CHANGE = 
			"application.com.mfluent.asp.ExternalStorageBroadcastReciever.BROADCAST_MEDIA_STATE_CHANGE";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	if (!MUMUtils.isOwnner(context)) {
		Log.d(TAG,"Because the user is a guest, and then exit the Samsung link.");
		return;
    }
	// No extras or data are copied from the incoming intent, so listeners only learn that the
	// media state changed and not how.
	Intent fireIntent = new Intent(BROADCAST_MEDIA_STATE_CHANGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(fireIntent);
    }
}
