package com.samsung.android.sdk.slinkcloud;

/**
 * String keys and package names shared between client apps and the platform provider; changing a
 * value breaks compatibility with the other side.
 */
public class CloudGatewayConstants {
    
    public static final String SAMSUNG_LINK_BROADCAST_PERMISSION =
            "com.samsung.android.sdk.slinkcloud.permission.BROADCAST_SAMSUNG_LINK";
    public static final String SAMSUNG_LINK_PRIVATE_ACCESS_PERMISSION = "com.samsung.android.sdk.slinkcloud.permission.PRIVATE_ACCESS";
    public static final String SLINK_PLATFORM_PROVIDER = "com.samsung.android.slinkcloud.provider.cloudgateway";
    public static final String SLINK_UI_PROVIDER = "com.samsung.android.slinkcloud.provider.cloudmanager";
    /**
     * Not final, unlike the other keys, so it can be changed at runtime.
     */
    public static String TARGET_APK_PACKAGE = "com.samsung.android.slinkcloud";
    public static final String SLINKCLOUD_PLATFORM_PACKAGE_NAME = "com.samsung.android.slinkcloud";
    /**
     * The package names below are matched as lower-case substrings of process names in
     * getClientApp.
     */
    public static final String SLINK_UI_APP_PACKAGE_NAME = "com.samsung.android.cloudmanager";
    public static final String GALLERY_APP_PACKAGE_NAME = "com.sec.android.gallery3d";
    public static final String VIDEO_APP_PACKAGE_NAME = "com.samsung.everglades.video";
    public static final String VIDEO_PLAYER_APP_PACKAGE_NAME = "com.sec.android.app.videoplayer";
    public static final String MUSIC_APP_PACKAGE_NAME = "com.sec.android.app.music";
    public static final String SAMSUNGLINK_EXAMPLE_APP_PACKAGE_NAME = "com.samsung.android.sdk.slinkcloud.example";
    
    public static final String BROADCAST_LOCAL_MEDIA_INSERTED = "com.samsung.android.sdk.slinkcloud.LOCAL_MEDIA_INSERTED";
    public static final String ACTION_CLOUD_AUTHENTICATION_FAILURE = "com.samsung.android.sdk.slinkcloud.CloudGatewayConstants.ACTION_CLOUD_AUTHENTICATION_FAILURE";
    
    public static final String DELETE_NUM = "com.samsung.android.slinkcloud.DELETE_NUM";
    
    public static final String SLINK_HOMESYNC_IS_PRIVATE = "com.samsung.android.sdk.slinkcloud.SLINK_HOMESYNC_IS_PRIVATE";
    /**
     * Intent extra key for a device id.
     */
    public static final String DEVICE_ID_EXTRA_KEY = "com.samsung.android.sdk.slinkcloud.DEVICE_ID_EXTRA_KEY";

    /**
     * Intent extra key for a change option.
     */
    public static final String CHANGE_OPTION_EXTRA_KEY = "com.samsung.android.sdk.slinkcloud.CHANGE_OPTION_EXTRA_KEY";
    
    /**
     * Intent extra key for a Recycle Bin operation.
     */
    public static final String RECYCLE_BIN_EXTRA_KEY = "com.samsung.android.sdk.slinkcloud.RECYCLE_BIN_EXTRA_KEY";

    /**
     * Key for the intent extra used to set the Application ID. Application ID is set as a ClientApp value.
     */
    public static final String APPLICATION_ID = "com.samsung.android.sdk.slinkcloud.APPLICATION_ID";
    
    /**
     * Key for the intent extra set when Broadcast Wake of MediaStore's DoLocalSync
     */
    public static final String BROADCAST_WAKE_DO_LOCAL_SYNC = "com.samsung.android.sdk.slinkcloud.BROADCAST_WAKE_DO_LOCAL_SYNC";
    
    /**
     * The key for the theme name in a broadcast intent.
     */
    public static final String SLINK_UI_APP_THEME = "com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME";

    
    /**
     * Application ids of the known client apps.
     */
    public static enum ClientApp {
        /**
         * These ids are sent as the APPLICATION_ID intent extra, so each must stay stable and
         * distinct.
         */
        SLINK_UI_APP(200),
        GALLERY_APP(201),
        MUSIC_APP(202),
        VIDEO_APP(203),
        SLINK_PLATFORM_SAMPLE_APP(2050),
        
        /**
         * Returned when the caller cannot be identified.
         */
        NONE(-1);
        
        private final int value;
        private ClientApp(int value) { this.value = value; }
        public int getValue() { return value; }
    }
}
