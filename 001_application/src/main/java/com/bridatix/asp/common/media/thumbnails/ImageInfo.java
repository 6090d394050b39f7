/*
 * Holds what is needed to look up and size one media item's image, filled from a database cursor
 * row or set field by field. fromCursor sets the media type first, then initFromCursor reads the
 * shared columns and a type-specific set of columns. For one type, the item is re-keyed to its
 * album. The desired-size setters clamp to the full size, so full width and height must be set
 * before the desired sizes for the clamp to apply. equals and hashCode use only content id, artist
 * id and media type.
 */
package com.bridatix.asp.common.media.thumbnails;

import android.database.Cursor;

import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Serializable, and usable as a map key, because two instances that differ only in sizes, URIs or
 * paths still compare equal.
 */
public class ImageInfo implements Serializable {
	private static final long serialVersionUID = -6386850848880613471L;

	public static enum ThumbnailSize {
		MICRO, MINI, FULL_SCREEN
	}

	private int artistId;
	private int contentId;
	private String data;
	private int desiredWidth;
	private int desiredHeight;
	private int desiredBitmapWidth;
	private int desiredBitmapHeight;
	private int fullWidth;
	private int fullHeight;
	private int thumbWidth;
	private int thumbHeight;
	private int orientation;
	private int deviceId;
	private String sourceMediaId;
	private String remoteUri;
	private String fileName;
	private String sourceAlbumId;
	private int mediaType;
	private String thumbUri;
	private int sourceThumbWidth;
	private int sourceThumbHeight;
	private String thumbData;
	/**
	 * Starts at MINI; neither factory nor the cursor columns change it, so only setThumbnailSize
	 * or the copy constructor does.
	 */
	private ThumbnailSize thumbnailSize = ThumbnailSize.MINI;

	/**
	 * Stays UNKNOWN unless the cursor row has a transport_type column.
	 */
	private CloudGatewayDeviceTransportType transportType = CloudGatewayDeviceTransportType.UNKNOWN;

	public ImageInfo() {
		// do nothing
	}

	// copy constructor
	public ImageInfo(ImageInfo copyFrom) {
		// Copies every field one to one; String and enum values are immutable, so sharing the
		// references keeps the copy independent.
		artistId = copyFrom.artistId;
		contentId = copyFrom.contentId;
		data = copyFrom.data;
		desiredBitmapHeight = copyFrom.desiredBitmapHeight;
		desiredBitmapWidth = copyFrom.desiredBitmapWidth;
		desiredHeight = copyFrom.desiredHeight;
		desiredWidth = copyFrom.desiredWidth;
		fullWidth = copyFrom.fullWidth;
		fullHeight = copyFrom.fullHeight;
		thumbWidth = copyFrom.thumbWidth;
		thumbHeight = copyFrom.thumbHeight;
		deviceId = copyFrom.deviceId;
		fileName = copyFrom.fileName;
		mediaType = copyFrom.mediaType;
		orientation = copyFrom.orientation;
		remoteUri = copyFrom.remoteUri;
		sourceAlbumId = copyFrom.sourceAlbumId;
		sourceMediaId = copyFrom.sourceMediaId;
		thumbnailSize = copyFrom.thumbnailSize;
		transportType = copyFrom.transportType;
		thumbUri = copyFrom.thumbUri;
		sourceThumbWidth = copyFrom.sourceThumbWidth;
		sourceThumbHeight = copyFrom.sourceThumbHeight;
		thumbData = copyFrom.thumbData;
	}

	/**
	 * The given mediaType overrides any media_type column and must be set before initFromCursor,
	 * whose switch reads it.
	 */
	public static ImageInfo fromCursor(Cursor cursor, int mediaType) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setMediaType(mediaType);
		initFromCursor(imageInfo, cursor);
		return imageInfo;
	}

	/**
	 * Takes the media type from the row's own media_type column instead of from the caller.
	 */
	public static ImageInfo fromCursor(Cursor cursor) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setMediaType(CursorUtils.getInt(cursor, "media_type"));
		initFromCursor(imageInfo, cursor);
		return imageInfo;
	}

	/**
	 * Reads only the cursor's current row, so the caller positions the cursor first; later setters
	 * overwrite values set by earlier ones.
	 */
	private static void initFromCursor(ImageInfo imageInfo, Cursor cursor) {
		imageInfo.setContentId(CursorUtils.getInt(cursor, "_id"));
		imageInfo.setDeviceId(CursorUtils.getInt(cursor, "device_id"));
		imageInfo.setSourceMediaId(CursorUtils.getString(cursor, "source_media_id"));
		imageInfo.setRemoteUri(CursorUtils.getString(cursor, "full_uri"));
		imageInfo.setData(CursorUtils.getString(cursor, "_data"));
		imageInfo.setFileName(CursorUtils.getString(cursor, "_display_name"));

		imageInfo.setThumbData(CursorUtils.getString(cursor, "thumb_data"));
		imageInfo.setSourceThumbWidth(CursorUtils.getInt(cursor, "thumb_width"));
		imageInfo.setSourceThumbHeight(CursorUtils.getInt(cursor, "thumb_height"));

		// The column is optional; Enum.valueOf throws when the stored text names no enum constant,
		// or is null.
		int transportTypeIndex = cursor.getColumnIndex("transport_type");
		if (transportTypeIndex >= 0) {
			imageInfo.setDeviceTransportType(CloudGatewayDeviceTransportType.valueOf(cursor.getString(transportTypeIndex)));
		}

		boolean getWidthHeight = false;
		// Media types other than 12, 2, 3 and 1 keep only the common columns and get no full width
		// or height.
		switch (imageInfo.getMediaType()) {
			case 12:
				imageInfo.setContentId(CursorUtils.getInt(cursor, "_id"));
				// Replaces the full_uri value set above with the thumbnail URI.
				imageInfo.setRemoteUri(CursorUtils.getString(cursor, "thumbnail_uri"));
				imageInfo.setSourceAlbumId(CursorUtils.getString(cursor, "source_album_id"));
				imageInfo.setArtistId(CursorUtils.getInt(cursor, "artist_id"));
				break;
			// An item of type 2 becomes a type 12 entry keyed by album_id, so items of one album
			// with the same artist_id are equal: two rows with album_id 5 and artist_id 9 give
			// equal objects and one hash.
			case 2:
				// use the item's album instead of the item itself
				imageInfo.setContentId(CursorUtils.getInt(cursor, "album_id"));
				imageInfo.setMediaType(12);
				imageInfo.setRemoteUri(CursorUtils.getString(cursor, "thumbnail_uri"));
				imageInfo.setSourceAlbumId(CursorUtils.getString(cursor, "source_album_id"));
				imageInfo.setArtistId(CursorUtils.getInt(cursor, "artist_id"));
				break;
			// Remote URI switches to the thumbnail URI, and the full size is read so later desired
			// sizes can be clamped.
			case 3:
				imageInfo.setRemoteUri(CursorUtils.getString(cursor, "thumbnail_uri"));
				getWidthHeight = true;
				break;
			// Keeps full_uri in remoteUri and stores the thumbnail URI separately in thumbUri,
			// along with orientation and full size.
			case 1:
				imageInfo.setThumbUri(CursorUtils.getString(cursor, "thumbnail_uri"));
				imageInfo.setOrientation(CursorUtils.getInt(cursor, "orientation"));
				getWidthHeight = true;
				break;
		}
		// For other types the full size stays 0, which turns off clamping in the desired-size
		// setters.
		if (getWidthHeight) {
			imageInfo.setFullWidth(CursorUtils.getInt(cursor, "width"));
			imageInfo.setFullHeight(CursorUtils.getInt(cursor, "height"));
		}
	}

	/**
	 * @return the desiredWidth
	 */
	public int getDesiredWidth() {
		return this.desiredWidth;
	}

	/**
	 * @param desiredWidth
	 *            the desiredWidth to set
	 */
	public void setDesiredWidth(int desiredWidth) {
		// Clamps to the known full width: with fullWidth 800, a request of 1024 stores 800; with
		// fullWidth 0 (unknown), 1024 is stored as given.
		if (this.fullWidth > 0 && this.fullWidth < desiredWidth) {
			this.desiredWidth = this.fullWidth;
		} else {
			this.desiredWidth = desiredWidth;
		}
	}

	/**
	 * @return the desiredHeight
	 */
	public int getDesiredHeight() {
		return this.desiredHeight;
	}

	public void setDeviceTransportType(CloudGatewayDeviceTransportType deviceTransportType) {
		this.transportType = deviceTransportType;
	}

	public CloudGatewayDeviceTransportType getDeviceTransportType() {
		return this.transportType;
	}

	/**
	 * @param desiredHeight
	 *            the desiredHeight to set
	 */
	public void setDesiredHeight(int desiredHeight) {
		// Same clamp as the width, against fullHeight.
		if (this.fullHeight > 0 && this.fullHeight < desiredHeight) {
			this.desiredHeight = this.fullHeight;
		} else {
			this.desiredHeight = desiredHeight;
		}
	}

	/**
	 * @return the artistId
	 */
	public int getArtistId() {
		return this.artistId;
	}

	/**
	 * @param artistId
	 *            the artistId to set
	 */
	public void setArtistId(int artistId) {
		this.artistId = artistId;
	}

	public int getDesiredBitmapWidth() {
		// 0 means the render width is unset, so it falls back to the fetch width; setting it to 0
		// again restores that fallback.
		return desiredBitmapWidth == 0 ? getDesiredWidth() : desiredBitmapWidth;
	}

	public void setDesiredBitmapWidth(int desiredBitmapWidth) {
		// Clamped against fullWidth like setDesiredWidth, so the render size also never exceeds a
		// known full size.
		if (this.fullWidth > 0 && this.fullWidth < desiredBitmapWidth) {
			this.desiredBitmapWidth = this.fullWidth;
		} else {
			this.desiredBitmapWidth = desiredBitmapWidth;
		}
	}

	public int getDesiredBitmapHeight() {
		return desiredBitmapHeight == 0 ? getDesiredHeight() : desiredBitmapHeight;
	}

	public void setDesiredBitmapHeight(int desiredBitmapHeight) {
		// Same clamp against fullHeight; 0 still means fall back to the desired height.
		if (this.fullHeight > 0 && this.fullHeight < desiredBitmapHeight) {
			this.desiredBitmapHeight = this.fullHeight;
		} else {
			this.desiredBitmapHeight = desiredBitmapHeight;
		}
	}

	public int getMediaType() {
		return this.mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getContentId() {
		return this.contentId;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public void setFullWidth(int fullWidth) {
		this.fullWidth = fullWidth;
	}

	public void setFullHeight(int fullHeight) {
		this.fullHeight = fullHeight;
	}

	public int getFullWidth() {
		return this.fullWidth;
	}

	public int getFullHeight() {
		return this.fullHeight;
	}

	public void setThumbWidth(int thumbWidth) {
		this.thumbWidth = thumbWidth;
	}

	public void setThumbHeight(int thumbHeight) {
		this.thumbHeight = thumbHeight;
	}

	public int getThumbWidth() {
		return this.thumbWidth;
	}

	public int getThumbHeight() {
		return this.thumbHeight;
	}

	public int getOrientation() {
		return this.orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getSourceMediaId() {
		return this.sourceMediaId;
	}

	public void setSourceMediaId(String sourceMediaId) {
		this.sourceMediaId = sourceMediaId;
	}

	public String getRemoteUri() {
		return this.remoteUri;
	}

	public void setRemoteUri(String fullUri) {
		this.remoteUri = fullUri;
	}

	public ThumbnailSize getThumbnailSize() {
		return this.thumbnailSize;
	}

	public void setThumbnailSize(ThumbnailSize thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}

	public String getData() {
		return this.data;
	}

	public String getThumbData() {
		return this.thumbData;
	}

	public void setThumbData(String thumbData) {
		this.thumbData = thumbData;
	}

	public int getSourceThumbWidth() {
		return this.sourceThumbWidth;
	}

	public void setSourceThumbWidth(int sourceThumbWidth) {
		this.sourceThumbWidth = sourceThumbWidth;
	}

	public int getSourceThumbHeight() {
		return this.sourceThumbHeight;
	}

	public void setSourceThumbHeight(int sourceThumbHeight) {
		this.sourceThumbHeight = sourceThumbHeight;
	}

	public String getThumbUri() {
		return this.thumbUri;
	}

	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}

	public String getSourceAlbumId() {
		return this.sourceAlbumId;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * @param sourceAlbumId
	 *            the sourceAlbumId to set
	 */
	public void setSourceAlbumId(String sourceAlbumId) {
		this.sourceAlbumId = sourceAlbumId;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails instanceof and returns false.
		if (!(obj instanceof ImageInfo)) {
			return false;
		}
		ImageInfo rhs = (ImageInfo) obj;
		// Sizes, URIs, paths and transport type take no part in equality.
		return new EqualsBuilder().append(this.contentId, rhs.contentId).append(this.artistId, rhs.artistId).append(this.mediaType, rhs.mediaType)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, keeping hash codes consistent with
		// equals.
		return new HashCodeBuilder().append(this.contentId).append(this.artistId).append(this.mediaType).toHashCode();
	}

	@Override
	public String toString() {
		// SHORT_PREFIX_STYLE prints the simple class name, then the fields added below; zero or
		// empty values are mostly left out.
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		builder.append("type", mediaType);
		builder.append("id", contentId);
		builder.append("source", sourceMediaId);
		// Only desiredWidth decides whether the fetch size is printed; the height is printed
		// alongside it even when it is 0.
		if (desiredWidth != 0) {
			builder.append("fetch_w", desiredWidth);
			builder.append("fetch_h", desiredHeight);
		}
		// Prints the stored render fields, not the getters, so a fallback to the fetch size does
		// not appear here.
		if (desiredBitmapWidth != 0) {
			builder.append("render_w", desiredBitmapWidth);
			builder.append("render_h", desiredBitmapHeight);
		}
		// Orientation 0 or below is omitted.
		if (orientation > 0) {
			builder.append("r", orientation);
		}
		// Prefers the data path; the file name is shown only when data is null or empty.
		if (data != null && data.length() > 0) {
			builder.append("data", data);
		} else if (fileName != null && fileName.length() > 0) {
			builder.append("name", fileName);
		}
		return builder.toString();
	}
}
