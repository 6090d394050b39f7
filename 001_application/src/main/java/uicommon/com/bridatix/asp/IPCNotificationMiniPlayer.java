package uicommon.com.bridatix.asp;

import android.content.BroadcastReceiver;

/**
 * The mini player in the notification area (the player's NotificationMiniPlayer), which gets the
 * players' broadcasts.
 */
public abstract class IPCNotificationMiniPlayer extends BroadcastReceiver {

	/**
	 * As a BroadcastReceiver it gets the players' broadcasts only while registered; showing and
	 * hiding the player is separate from that.
	 */
	public abstract void showPlayer();

	public abstract void hidePlayer();

	public abstract boolean isDisplayed();

	/** The id of the remote device that plays, or empty when this device plays. */
	public abstract String getRemoteDeviceID();
}
