/*
 * Builds the parameters for loading one image and carries them across a binder as a Parcelable.
 * Requests come from the current row of a cursor, from explicit values, or as a copy of another
 * request with a new size and priority. The three public cursor factories all go through
 * createFromCursorInternal and differ only in which id column is read and whether the cache-only
 * flag is set. writeToParcel and the Parcel constructor must keep the same field order, since the
 * parcel holds values by position only.
 */
package com.samsung.android.sdk.slinkcloud.imageloader;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for creating a parcel that can be sent over a binder. This has the information required to load an image via
 * the ImageLoader.
 */
public class CloudGatewayImageRequest implements Parcelable {
    /**
     * Filled from the "_id" column, or from "asp_media_id" when the request is built by
     * createFromCursorByFileBrowser.
     */
    private long rowId;
    private int mediaType;
    private int orientation;
    private long localSourceMediaId;
    private long albumId;
    private long localSourceAlbumId;
    private String localData;
    private int maxWidth;
    private int maxHeight;
    private int priority;
    private String localThumbData;
    private int localThumbWidth;
    private int localThumbHeight;
    private int mediaWidth;
    private int mediaHeight;
    /**
     * Set to true only by createFromCursorCached; every other factory sets it to false, and the
     * copy constructor keeps the source's value.
     */
    private boolean isChacheOnly;

    /**
     * Reads the row id from the "_id" column and leaves the cache-only flag off.
     */
    public static CloudGatewayImageRequest createFromCursor(Cursor c, int maxWidth, int maxHeight, int priority) {
        return createFromCursorInternal(c, maxWidth, maxHeight, priority, false, false);
    }
    
    /**
     * Same as createFromCursor, but the row id comes from the "asp_media_id" column.
     */
    public static CloudGatewayImageRequest createFromCursorByFileBrowser(Cursor c, int maxWidth, int maxHeight, int priority) {
        return createFromCursorInternal(c, maxWidth, maxHeight, priority, true, false);
    }
    
    /**
     * Same as createFromCursor, but the cache-only flag is set.
     */
    public static CloudGatewayImageRequest createFromCursorCached(Cursor c, int maxWidth, int maxHeight, int priority) {
        return createFromCursorInternal(c, maxWidth, maxHeight, priority, false, true);
    }
    
    /**
     * Builds a request without a cursor, with priority fixed at 1; the local ids, paths and
     * thumbnail and media sizes keep their defaults of 0 or null.
     */
    public static CloudGatewayImageRequest createImageReqFromWang(int orientation, long nId, int nMediaType, int nMaxWidth, int nMaxHeight) {
        CloudGatewayImageRequest imgReq = new CloudGatewayImageRequest();
        imgReq.maxWidth = nMaxWidth;
        imgReq.maxHeight = nMaxHeight;
        imgReq.priority = 1;
        imgReq.isChacheOnly = false;
        imgReq.rowId = nId;
        imgReq.mediaType = nMediaType;
        imgReq.orientation = orientation;
        return imgReq;
    }
    
    /**
     * The cursor must already be on a row. The id column, "media_type", and for some media types
     * "orientation" and "album_id" are read with getColumnIndexOrThrow, so a cursor missing them
     * makes this throw IllegalArgumentException. Every other column is optional.
     */
    private static CloudGatewayImageRequest createFromCursorInternal(Cursor c, int maxWidth, int maxHeight, int priority, 
                                                            boolean isFileBrowser, boolean needCache) {
        final CloudGatewayImageRequest ir = new CloudGatewayImageRequest();

        ir.maxWidth = maxWidth;
        ir.maxHeight = maxHeight;
        ir.priority = priority;
        ir.isChacheOnly = needCache;

        if (isFileBrowser) {
            ir.rowId = c.getLong(c.getColumnIndexOrThrow("asp_media_id"));
        } else {
            ir.rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        ir.mediaType = c.getInt(c.getColumnIndexOrThrow("media_type"));
        // Orientation is read only for media type 1; for any other type it stays 0, which the
        // image view listener shows without rotation.
        if (ir.mediaType == 1) {
            ir.orientation = c.getInt(c.getColumnIndexOrThrow("orientation"));
        }
        
        // getColumnIndex returns -1 for an absent column, so each optional value is read only when
        // its index is zero or more and otherwise keeps its default.
        int sourceMediaIdColumnIndex = c.getColumnIndex("source_media_id");
        if (sourceMediaIdColumnIndex >= 0) {
            long sourceMediaId = c.getLong(sourceMediaIdColumnIndex);
            // Only a positive source id is kept; a stored 0 or negative value leaves the field at
            // 0.
            if (sourceMediaId > 0) {
                ir.localSourceMediaId = sourceMediaId;
            }
        }
        int dataColumnIndex = c.getColumnIndex("_data");
        if (dataColumnIndex >= 0) {
            ir.localData = c.getString(dataColumnIndex);
        }

        int thumbColumnIndex = c.getColumnIndex("thumb_data");
        if (thumbColumnIndex >= 0) {
            ir.localThumbData = c.getString(thumbColumnIndex);
        }

        int mediaWIndex = c.getColumnIndex("width");
        if (mediaWIndex >= 0) {
            ir.mediaWidth = c.getInt(mediaWIndex);
        }
        
        int mediaHIndex = c.getColumnIndex("height");
        if (mediaHIndex >= 0) {
            ir.mediaHeight = c.getInt(mediaHIndex);
        }
        
        int thumbWIndex = c.getColumnIndex("thumb_width");
        if (thumbWIndex >= 0) {
            ir.localThumbWidth = c.getInt(thumbWIndex);
        }

        int thumbHIndex = c.getColumnIndex("thumb_height");
        if (thumbHIndex >= 0) {
            ir.localThumbHeight = c.getInt(thumbHIndex);
        }

        // Media types 2, 12, 13 and 14 also carry album data.
        if (ir.mediaType == 2 ||
                ir.mediaType == 12 ||
                ir.mediaType == 13 ||
                ir.mediaType == 14) {
            // Type 12 does not need an "album_id" column, so its albumId stays 0; types 2, 13 and
            // 14 throw if that column is missing.
            if (ir.mediaType != 12) {
                ir.albumId = c.getLong(c.getColumnIndexOrThrow("album_id"));
            }
            sourceMediaIdColumnIndex = c.getColumnIndex("source_album_id");
            // The source album id follows the same rule as the source media id: absent or not
            // positive leaves it 0.
            if (sourceMediaIdColumnIndex >= 0) {
                long sourceMediaId = c.getLong(sourceMediaIdColumnIndex);
                if (sourceMediaId > 0) {
                    ir.localSourceAlbumId = sourceMediaId;
                }
            }
        }
        return ir;
    }

    /**
     * Returns a new instance and leaves the source unchanged. For example, copying a request for
     * row 42 at 512x512 with priority 2 using (96, 96, 5) gives row 42 at 96x96 with priority 5,
     * with every other field the same.
     */
    public static CloudGatewayImageRequest createFromRequest(CloudGatewayImageRequest request, int maxWidth, int maxHeight, int priority) {
        final CloudGatewayImageRequest ir = new CloudGatewayImageRequest(request);

        ir.maxWidth = maxWidth;
        ir.maxHeight = maxHeight;
        ir.priority = priority;

        return ir;
    }

    public CloudGatewayImageRequest() {
    }

    // copies every field of the source request into this instance
    private CloudGatewayImageRequest(CloudGatewayImageRequest request) {
        rowId = request.rowId;
        mediaType = request.mediaType;
        orientation = request.orientation;
        localSourceMediaId = request.localSourceMediaId;
        albumId = request.albumId;
        localSourceAlbumId = request.localSourceAlbumId;
        localData = request.localData;
        maxWidth = request.maxWidth;
        maxHeight = request.maxHeight;
        priority = request.priority;
        localThumbData = request.localThumbData;
        localThumbWidth = request.localThumbWidth;
        localThumbHeight = request.localThumbHeight;
        mediaWidth = request.mediaWidth;
        mediaHeight = request.mediaHeight;
        isChacheOnly = request.isChacheOnly;
    }
    
    public long getRowId() {
        return rowId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getOrientation() {
        return orientation;
    }

    public long getLocalSourceMediaId() {
        return localSourceMediaId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getLocalData() {
        return localData;
    }

    public String getLocalThumbData() {
        return localThumbData;
    }

    public int getLocalThumbWidth() {
        return localThumbWidth;
    }

    public int getLocalThumbHeight() {
        return localThumbHeight;
    }
    
    public long getLocalSourceAlbumId() {
        return localSourceAlbumId;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }
    
    public int getMediaHeight() {
        return mediaHeight;
    }

    public int getPriority() {
        return priority;
    }
    
    public boolean isChacheOnly() {
        return isChacheOnly;
    }
    
    @Override
    public String toString() {
        // Only the row id, size limits and priority are shown.
        return "CloudGatewayImageRequest [rowId=" + rowId + ", maxWidth=" + maxWidth + ", maxHeight=" + maxHeight + ", priority=" + priority
                + "]";
    }

    /**
     * Rebuilds requests through the private Parcel constructor.
     */
    public static final Parcelable.Creator<CloudGatewayImageRequest> CREATOR = new Parcelable.Creator<CloudGatewayImageRequest>() {
        
        @Override
        public CloudGatewayImageRequest createFromParcel(Parcel in) {
            return new CloudGatewayImageRequest(in);
        }

        @Override
        public CloudGatewayImageRequest[] newArray(int size) {
            return new CloudGatewayImageRequest[size];
        }
        
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ten values are written, in this order; the Parcel constructor reads them back in exactly
        // the same order, so adding, removing or reordering a field here needs the same change
        // there.
        dest.writeLong(rowId);
        dest.writeInt(mediaType);
        dest.writeInt(orientation);
        dest.writeLong(localSourceMediaId);
        dest.writeLong(albumId);
        dest.writeLong(localSourceAlbumId);
        dest.writeString(localData);
        dest.writeInt(maxWidth);
        dest.writeInt(maxHeight);
        dest.writeInt(priority);
    }
    
    /**
     * Fields that writeToParcel does not write, such as the thumbnail data and sizes, the media
     * sizes and the cache-only flag, stay at their defaults in the rebuilt request.
     */
    private CloudGatewayImageRequest(Parcel in) {
        rowId = in.readLong();
        mediaType = in.readInt();
        orientation = in.readInt();
        localSourceMediaId = in.readLong();
        albumId = in.readLong();
        localSourceAlbumId = in.readLong();
        localData = in.readString();
        maxWidth = in.readInt();
        maxHeight = in.readInt();
        priority = in.readInt();
    }

}
