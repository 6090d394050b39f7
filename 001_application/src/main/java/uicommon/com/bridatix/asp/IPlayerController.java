package uicommon.com.bridatix.asp;

/**
 * Holds the players that the player part sets up (its PlayerController), for the screens that
 * can't name the player's classes.
 */
public abstract class IPlayerController {

	/**
	 * Null until the player part sets them. remoteAudioPlayer is never set in this build, so
	 * callers check getRemoteAudioPlayer for null.
	 */
	protected IPCAudioPlayer audioPlayer;
	protected IPCNotificationMiniPlayer notificationMiniPlayer;
	protected IPCRemoteAudioPlayer remoteAudioPlayer;

	public IPCAudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	public IPCNotificationMiniPlayer getNotificationMiniPlayer() {
		return notificationMiniPlayer;
	}

	public IPCRemoteAudioPlayer getRemoteAudioPlayer() {
		return remoteAudioPlayer;
	}
}
