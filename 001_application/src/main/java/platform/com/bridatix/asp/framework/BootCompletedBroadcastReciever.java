/*
 * Receives a broadcast and only logs at debug level that it arrived; onReceive starts no work, so
 * delivery has no effect beyond that log line.
 */
package platform.com.bridatix.asp.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootCompletedBroadcastReciever extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(BootCompletedBroadcastReciever.class);

	@Override
	public void onReceive(Context context, Intent intent) {
        logger.debug("::onReceive: entered");
    }
}
