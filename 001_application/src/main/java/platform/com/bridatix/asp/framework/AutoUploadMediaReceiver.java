/*
 * Starts CloudManagerMainService whenever a broadcast delivered to this receiver arrives, logging
 * the incoming intent first; starting an already running service does not create a second
 * instance.
 */
package platform.com.bridatix.asp.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUploadMediaReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger(AutoUploadMediaReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.info("::onReceive intent:{}", intent);

		context.startService(new Intent(context, CloudManagerMainService.class));
	}
}
