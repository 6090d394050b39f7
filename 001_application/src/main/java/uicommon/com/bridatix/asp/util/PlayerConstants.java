package uicommon.com.bridatix.asp.util;

/**
 * Values that the screens hand to the player.
 */
public class PlayerConstants {

	/** The screen that started the player, passed as the extra "com.bridatix.asp.ui.PlayerActivity.LaunchingActivity". */
	public enum LaunchingActivity {
		/**
		 * If it is put as a Serializable extra, it is written by constant name, so renaming a
		 * constant breaks any extra that still holds the old name.
		 */
		UNKNOWN, ALL_DEVICES_CONTENT_LIST
	}
}
