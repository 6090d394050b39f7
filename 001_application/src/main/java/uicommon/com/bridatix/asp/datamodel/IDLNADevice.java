package uicommon.com.bridatix.asp.datamodel;

/**
 * A DLNA renderer that content can be shown on ("change display"), by the kind of player it is.
 */
public interface IDLNADevice {

	/**
	 * A renderer's type says whether it plays audio and video or shows images.
	 */
	public enum DeviceType {
		DEVICE_AVPLAYER, DEVICE_IMAGEVIEWER
	}
}
