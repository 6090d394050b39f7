/*
 * Public callback interface whose only method passes an Intent to the implementer.
 */
package application.com.bridatix.asp.ui.safelock;

import android.content.Intent;

public interface ILockIntentCallback {
	void onReceivedLockIntentCallback(Intent intent);
}
