package platform.com.bridatix.asp.media;

import android.net.Uri;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * One media row that is opened for its contents: where it is (its device, and the path or cloud
 * uri of its source) and what it is. Two requests for the same row are equal.
 */
public class AspMediaInfo {
	private final long rowId;
	private final DeviceSLPF device;
	private final int mediaType;
	private final String sourceMediaId;
	private final Uri uri;
	private final String sourceUri;

	public AspMediaInfo(long rowId, DeviceSLPF device, int mediaType, String sourceMediaId, Uri uri, String sourceUri) {
		this.rowId = rowId;
		this.device = device;
		this.mediaType = mediaType;
		this.sourceMediaId = sourceMediaId;
		this.uri = uri;
		this.sourceUri = sourceUri;
	}

	public DeviceSLPF getDevice() {
		return device;
	}

	public int getMediaType() {
		return mediaType;
	}

	public String getSourceMediaId() {
		return sourceMediaId;
	}

	/**
	 * The local file path, or the cloud file's uri.
	 */
	public String getSourceUri() {
		return sourceUri;
	}

	@Override
	public boolean equals(Object o) {
		// Only the row id and the device id count. Type, source and uri are left out, so two
		// requests for one row match whatever else they carry.
		return o instanceof AspMediaInfo && ((AspMediaInfo) o).rowId == rowId && ((AspMediaInfo) o).device.getId() == device.getId();
	}

	@Override
	public int hashCode() {
		// For example, row 2 on device 5 hashes to 2*31+5 = 67. The cast keeps only the low 32
		// bits of the row id.
		return (int) rowId * 31 + device.getId();
	}

	@Override
	public String toString() {
		return "AspMediaInfo[" + rowId + ", device=" + device.getId() + ", type=" + mediaType + ", source=" + sourceMediaId + ", " + uri + "]";
	}
}
