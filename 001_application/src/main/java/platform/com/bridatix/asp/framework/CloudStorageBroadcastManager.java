/*
 * A process-wide singleton receiver listens through the local broadcast manager for the cloud
 * authentication failure action. It re-sends each such intent as a system broadcast under the
 * gateway failure action, with the original extras, to receivers holding the gateway broadcast
 * permission.
 */
package platform.com.bridatix.asp.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.sdk.slinkcloud.CloudGatewayConstants;

/**
 * Forwards cloud authentication failure broadcasts under the public gateway action.
 */
public class CloudStorageBroadcastManager extends BroadcastReceiver {
	
	/**
	 * Created by the first getInstance; registration happens in the constructor, so it occurs once
	 * per process.
	 */
	private static CloudStorageBroadcastManager sInstance;
		
	// Singleton
	private CloudStorageBroadcastManager(Context context) {
		// Registering with the application context keeps the receiver from holding a shorter-lived
		// context.
		context = context.getApplicationContext();
		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"));		
	}
	
	public static synchronized CloudStorageBroadcastManager getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new CloudStorageBroadcastManager(context);
		}
		return sInstance;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Only the registered action is forwarded; any other action is ignored.
		if ("cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE".equals(action)) {
			Intent i = new Intent("com.samsung.android.sdk.slinkcloud.CloudGatewayConstants.ACTION_CLOUD_AUTHENTICATION_FAILURE");
			i.putExtras(intent);
			context.sendBroadcast(i, CloudGatewayConstants.SAMSUNG_LINK_BROADCAST_PERMISSION);
	    }		
	}
}
