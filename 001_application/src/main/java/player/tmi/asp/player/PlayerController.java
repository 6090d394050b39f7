/*
 * Builds a controller whose inherited audioPlayer and notificationMiniPlayer fields are taken from
 * ServiceLocator when it is constructed.
 */
package player.tmi.asp.player;

import player.bridatix.asp.ui.NotificationMiniPlayer;
import player.bridatix.asp.util.AudioPlayer;

import uicommon.com.bridatix.asp.IPlayerController;
import uicommon.com.bridatix.asp.ServiceLocator;

public class PlayerController extends IPlayerController{
    public PlayerController() {
        audioPlayer = ServiceLocator.get(AudioPlayer.class);
        notificationMiniPlayer = ServiceLocator.get(NotificationMiniPlayer.class);
    }
}
