package uicommon.com.bridatix.asp;

import android.content.Context;

import uicommon.com.bridatix.asp.util.IAudioPlayer;

/**
 * The audio player that plays on this device (the player's AudioPlayer), which also takes the
 * media buttons.
 */
public abstract class IPCAudioPlayer extends IAudioPlayer {

	public IPCAudioPlayer(Context context) {
		super(context);
	}

	/**
	 * Only the local player takes the media buttons; the remote player has no such step.
	 */
	public abstract void registerMediaButtonReceiver();
}
