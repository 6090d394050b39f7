/*
 * Contract for a cloud-linked storage device: its int id, capacity figures in bytes split into
 * image, video and other use, a recovery flag, web-storage sign-in state and credentials, and
 * removal of its metadata through a ContentResolver. It also declares the intent extra keys,
 * broadcast action names and refresh codes shared by the code built around it.
 */
package com.bridatix.asp.common.datamodel;

import android.content.ContentResolver;
import android.content.IntentFilter;

public interface CloudDevice {
    /**
     * Intent extra keys whose string values equal their own constant names.
     */
    String DEVICE_ID_EXTRA_KEY = "DEVICE_ID_EXTRA_KEY";
    String DEVICE_ALIAS_EXTRA_KEY = "DEVICE_ALIAS_EXTRA_KEY";
    /**
     * Broadcast action strings, each distinct and each ending in .CLOUDLINK.
     */
    String BROADCAST_DEVICE_STATE_CHANGE = "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.CLOUDLINK";
    String BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA = "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA.CLOUDLINK";
    String BROADCAST_DEVICE_SIGNOUT_RESPONSE = "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_SIGNOUT_RESPONSE.CLOUDLINK";
    String BROADCAST_DEVICE_NOW_ONLINE = "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_NOW_ONLINE.CLOUDLINK";
    String BROADCAST_DEVICE_REFRESH = "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK";
    String REFRESH_FROM_KEY = "REFRESH_FROM_KEY";
    /**
     * Distinct int codes: -1 for unknown, no 0, and the rest from 1 to 9.
     */
    int REFRESH_FROM_UNKNOWN = -1;
    int REFRESH_FROM_PHOTOS = 1;
    int REFRESH_FROM_MUSIC = 2;
    int REFRESH_FROM_VIDEOS = 3;
    int REFRESH_FROM_FILES = 4;
    int REFRESH_FROM_HOME = 5;
    int REFRESH_FROM_RECENT = 6;
    int REFRESH_FROM_LAUNCH = 7;
    int REFRESH_NEW_ACCOUNT = 8;
    int REFRESH_FROM_DOCUMENTS = 9;

    /**
     * 1 << 20 is evaluated as an int, 1048576, then widened to long; dividing a byte count by it
     * gives megabytes, e.g. 5242880 bytes gives 5.
     */
    long BYTES_PER_MEGABYTE = 1 << 20;

    int getId();

    /**
     * Capacity figures are plain byte counts with matching setters below; the interface enforces
     * no relation between the total, the used amount and the per-type amounts.
     */
    long getCapacityInBytes();

    long getUsedCapacityInBytes();

    long getImageInBytes();

    long getVideoInBytes();

    long getEtcInBytes();

    void setCapacityInBytes(final long capacityInBytes);

    void setUsedCapacityInBytes(final long usedCapacityInBytes);

    void setImageInBytes(final long imageInBytes);

    void setVideoInBytes(final long videoInBytes);

    void setEtcInBytes(final long etcInBytes);

    void setIsInUserRecovering(final boolean isInUserRecovering);

    boolean getIsInUserRecovering();

    boolean isWebStorageSignedIn();

    String getWebStorageUserId();

    void setWebStorageSignedIn(final boolean cloudLinkSignedIn);

    void setWebStorageUserId(final String cloudLinkUserId);

    /**
     * Credentials are exposed as plain strings; there is a setter for the user id but none for the
     * password.
     */
    String getWebStoragePw();

    /**
     * Takes the ContentResolver to delete through instead of holding one itself.
     */
    void deleteAllMetaData(final ContentResolver cr);

    /**
     * Get an IntentFilter to listen for the specified
     * broadcast action for this device.
     *
     * @param action the broadcast action to watch for
     * @return an IntentFilter for this device and action
     */
    IntentFilter buildDeviceIntentFilterForAction(final String action);
}
