/*
 * Rechecks the permission state on any broadcast it receives, so listeners of the enabler hear
 * about it only when the result actually changed.
 */
package platform.com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStorageSyncEnablerReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger(CloudStorageSyncEnablerReceiver.class);

	@Override
	public void onReceive(final Context context, final Intent intent) {
		logger.info("Got intent {}", intent);
		CloudStorageSyncEnabler.getInstance(context).refresh();
	}
}
