package uicommon.com.bridatix.asp;

import android.content.Context;

import uicommon.com.bridatix.asp.util.IAudioPlayer;

/**
 * An audio player that plays on a remote (DLNA) device. This build has no remote player, so
 * IPlayerController hands out none.
 */
public abstract class IPCRemoteAudioPlayer extends IAudioPlayer {

	/**
	 * Passes the Context on to IAudioPlayer, as IPCAudioPlayer does.
	 */
	public IPCRemoteAudioPlayer(Context context) {
		super(context);
	}
}
