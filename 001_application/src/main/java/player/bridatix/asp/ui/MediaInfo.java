/*
 * Mutable record for one media item: id, MIME type, path, name and URI, plus image size,
 * orientation, type and remote-source ids set after construction.
 */
package player.bridatix.asp.ui;

public class MediaInfo {
	public int sourceId;
	public String mimeType;
	public String fullPath;
	public String displayName;
	public String contentURI;
	public int orientation;
	public int imageWidth;
	public int imageHeight;
	public int mediaType;
	public int remoteDeviceId;
	public String sourceMediaId;
	
	public MediaInfo(int id, String mimeType, String fullPath, String displayName) {
		this.sourceId = id;
		this.mimeType = mimeType;
		this.fullPath = fullPath;
		this.displayName = displayName;
	}
	
	@Override
	public String toString() {
		// Leaves out orientation, image size, media type and both remote identifiers.
		return "MediaInfo [sourceId=" + sourceId + ", mimeType=" + mimeType + ", fullPath=" + fullPath + ", displayName=" + displayName + ", contentURI=" + contentURI + "]";
	}
	
	public void setRemoteDeviceId(int deviceId) {
		remoteDeviceId = deviceId;
	}
	
	public void setSourceMediaId(String mediaId) {
		sourceMediaId = mediaId;
	}
}
