package com.bridatix.asp.common.datasource;

/**
 * Id object for uniquely identifying an type/id combo.
 */
public class AspMediaId {

    /**
     * The MEDIA_TYPE for no media
     */
    public static final int MEDIA_TYPE_NONE = 0;

    /**
     * The MEDIA_TYPE for an image file
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * The MEDIA_TYPE for an audio file
     */
    public static final int MEDIA_TYPE_AUDIO = 2;

    /**
     * The MEDIA_TYPE for a video file
     */
    public static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * The MEDIA_TYPE for a photo album
     */
    public static final int MEDIA_TYPE_ALBUM = 12;

    /**
     * The MEDIA_TYPE for a caption file
     */
    public static final int MEDIA_TYPE_CAPTION = 13;

    /**
     * The MEDIA_TYPE for a caption index
     */
    public static final int MEDIA_TYPE_CAPTION_INDEX = 14;

    /**
     * The MEDIA_TYPE for a document
     */
    public static final int MEDIA_TYPE_DOCUMENT = 15;

    /**
     * The MEDIA_TYPE for a directory
     */
    public static final int MEDIA_TYPE_DIRECTORY = 16;

    /**
     * Has no setters and the constructor is private, so values can only be set inside this class.
     */
    private int mMediaType;
    private int mId;

    //we don't want random instantiations of this class outside the class
    private AspMediaId() {
    }

    @Override
    public boolean equals(Object o) {
        //this implementation doesn't need to check for hashCode
        boolean result = false;
        if (o != null) {
            if (this == o) {
                result = true;
            } else if (o.getClass() == AspMediaId.class) {
                final AspMediaId other = (AspMediaId)o;
                result = other.mMediaType == mMediaType && other.mId == mId;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The media type goes into the top bits so that equal ids of different types hash apart;
        // type 1 with id 5 gives 0x10000005. Types of 16 and up lose bits in the shift, but equal
        // objects still get equal hashes.
        return mId ^ (mMediaType << 28);
    }


    /**
     * Get the id of the media.
     *
     * @return The id of the media
     */
    public final int getId() {
        return mId;
    }

    /**
     * Get the media type of the media (e.g. MEDIA_TYPE_IMAGE).
     *
     * @return The media type of the media
     */
    public final int getMediaType() {
        return mMediaType;
    }

    /**
     * Returns null for MEDIA_TYPE_NONE, MEDIA_TYPE_DIRECTORY and any unknown value.
     */
    public static final String mediaTypeDesc(int mediaType) {
        String mediaTypeDesc = null;
        switch (mediaType) {
            case MEDIA_TYPE_IMAGE:
                mediaTypeDesc = "Image";
                break;
            case MEDIA_TYPE_AUDIO:
                mediaTypeDesc = "Audio";
                break;
            case MEDIA_TYPE_VIDEO:
                mediaTypeDesc = "Video";
                break;
            case MEDIA_TYPE_ALBUM:
                mediaTypeDesc = "Album";
                break;
            case MEDIA_TYPE_CAPTION:
                mediaTypeDesc = "Caption";
                break;
            case MEDIA_TYPE_CAPTION_INDEX:
                mediaTypeDesc = "CaptionIndex";
                break;
            case MEDIA_TYPE_DOCUMENT:
                mediaTypeDesc = "Document";
                break;
            default:
                mediaTypeDesc = null;
                break;
        }

        return mediaTypeDesc;
    }

    @Override
    public String toString() {
        return "AspMediaId: " + mediaTypeDesc(mMediaType) + ":" + mId;
    }
}
