package com.samsung.android.sdk.slinkcloud;

import android.os.Parcel;
import android.os.ParcelFormatException;
import android.os.Parcelable;

/**
 * Contains information about SCS core (peers, groups)
 * 
 * @hide
 */
public class CloudGatewayScsCoreConfig implements Parcelable {

    /**
     * Written first in every parcel and checked on read; bump it whenever the field layout
     * changes.
     */
    private static final Long PARCEL_VERSION = 1L;

    /**
     * Returns the associated group ID
     */
    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Sets the group id 
     */
    public void setGroupId(String id) {
        mGroupId = id;
    }

    /**
     * Returns the associated peer ID
     */
    public String getPeerId() {
        return mPeerId;
    }

    /**
     * Sets the peer id
     */
    public void setPeerId(String id) {
        mPeerId = id;
    }

    /**
     * Returns the associated instance ID
     */
    public String getInstanceId() {
        return mInstanceId;
    }

    /**
     * Sets the instance id
     */
    public void setInstanceId(String id) {
        mInstanceId = id;
    }

    private String mGroupId;

    private String mPeerId;

    private String mInstanceId;

    /**
     * Constructs a CloudGatewayScsCoreConfig with the given information
     * 
     * @param groupId the group ID associated with this configuration
     * @param peerId the peer ID associated with this configuration
     * @param instanceId the instance ID associated with this configuration
     */
    public CloudGatewayScsCoreConfig(String groupId, String peerId, String instanceId) {
        mGroupId = groupId;
        mPeerId = peerId;
        mInstanceId = instanceId;
    }

    /* ********Begin Parcelable Methods***************** */

    /**
     * @return Parcelable content descriptor
     */
    public int describeContents() {
        return 0;
    }

    /**
     * @hide
     */
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the read order in the Parcel constructor: version, group,
        // peer, instance.
        out.writeLong(PARCEL_VERSION);
        out.writeString(getGroupId());
        out.writeString(getPeerId());
        out.writeString(getInstanceId());
    }

    /**
     * Necessary object for converting a CloudGatewayScsCoreConfig to and from a Parcel
     * 
     * @hide
     */
    public static final Parcelable.Creator<CloudGatewayScsCoreConfig> CREATOR
            = new Parcelable.Creator<CloudGatewayScsCoreConfig>() {
        public CloudGatewayScsCoreConfig createFromParcel(Parcel in) {
            return new CloudGatewayScsCoreConfig(in);
        }

        public CloudGatewayScsCoreConfig[] newArray(int size) {
            return new CloudGatewayScsCoreConfig[size];
        }
    };

    private CloudGatewayScsCoreConfig(Parcel in) {
        long parcelVersion = in.readLong();

        // A parcel written by a different layout fails fast instead of reading strings out of
        // position.
        if (parcelVersion != PARCEL_VERSION) {
            throw new ParcelFormatException("Unexpected parcel version. Got version "
                    + parcelVersion + ". Expected version " + PARCEL_VERSION);
        }

        // Read order mirrors writeToParcel exactly; null strings round-trip as null.
        setGroupId(in.readString());
        setPeerId(in.readString());
        setInstanceId(in.readString());
    }

    /* ********End Parcelable Methods**************** */

}
