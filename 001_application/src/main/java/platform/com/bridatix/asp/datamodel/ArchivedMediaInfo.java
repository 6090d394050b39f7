/*
 * Describes archived media as one shared instance. Entry and per-device URIs are built under the
 * "archivedMedia" path segment, and both reads and writes use the ARCHIVED_MEDIA table. The base
 * URI and the content types come from CloudGatewayMediaStore.ArchivedMedia.
 */
package platform.com.bridatix.asp.datamodel;

import android.net.Uri;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

public class ArchivedMediaInfo extends MediaInfo {
	public static ArchivedMediaInfo getInstance() {
		return InstanceHolder.sInstance;
	}

	private ArchivedMediaInfo() {
	}

	@Override
	public Uri getEntryUri(long entryId) {
		return MediaInfo.buildEntryIdUri(entryId, "archivedMedia");
	}

	@Override
	public Uri getContentUriForDevice(long deviceId) {
		return MediaInfo.buildDeviceContentUri(deviceId, "archivedMedia");
	}

	/**
	 * Returns null, so archived entries offer no stream content types.
	 */
	@Override
	public String[] getStreamContentType(MediaInfoContext mediaInfoContext) {
		return null;
	}
	
	@Override
	public Uri getContentUri() {
		return CloudGatewayMediaStore.ArchivedMedia.CONTENT_URI;
	}

	/**
	 * The context is ignored, so every caller queries the same table.
	 */
	@Override
	public String getQueryTableName(MediaInfoContext context) {
		return "ARCHIVED_MEDIA";
	}

	@Override
	public String getInsertUpdateDeleteTableName() {
		return "ARCHIVED_MEDIA";
	}

	@Override
	public String getEntryContentType() {
		return CloudGatewayMediaStore.ArchivedMedia.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getContentType() {
		return CloudGatewayMediaStore.ArchivedMedia.CONTENT_TYPE;
	}

	private static final class InstanceHolder {
		private static ArchivedMediaInfo sInstance = new ArchivedMediaInfo();
	}
}
