/*
 * Shared constants for sync code: a MediaStore Files URI for the external volume, fully qualified
 * intent action and extra names, and integer sign-in result codes carried under
 * EXTRA_SIGN_IN_RESULT.
 */
package platform.com.bridatix.asp.util;

import android.net.Uri;
import android.provider.MediaStore;

import platform.com.bridatix.asp.sync.SingleThreadedSyncManagerSLPF;

public class ConstantsSLPF {
    public static final Uri ANDROID_MEDIA_STORE_DOCUMENTS_EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
    
    public static final String SIGN_IN_SYNC = "com.bridatix.asp.sync.DeviceListSyncManager.SIGN_IN_SYNC";

    public static final String BROADCAST_SIGN_IN_SYNC_FINISHED = "com.bridatix.asp.sync.DeviceListSyncManager.BROADCAST_SIGN_IN_SYNC_FINISHED";

    public static final String EXTRA_SIGN_IN_RESULT = "com.bridatix.asp.sync.DeviceListSyncManager.EXTRA_SIGN_IN_RESULT";
    /**
     * Values for EXTRA_SIGN_IN_RESULT: success 0, failed 1, account full 2.
     */
    public static final int EXTRA_SIGN_IN_RESULT_SUCCESS = 0;
    public static final int EXTRA_SIGN_IN_RESULT_FAILED = 1;
    public static final int EXTRA_SIGN_IN_RESULT_ACCOUNT_FULL = 2;

    public static final String SYNC_ON_WAKELOCK = "com.bridatix.asp.sync.DeviceListSyncManager.SYNC_ON_WAKELOCK";

    public final static String DEVICE_LIST_REQUEST_VIA_PUSH = "com.bridatix.asp.sync.DeviceListSyncManager.DEVICE_LIST_REQUEST_VIA_PUSH";

    /**
     * Built at runtime from SingleThreadedSyncManagerSLPF's class name, so renaming or moving that
     * class changes this action string.
     */
    public static final String BROADCAST_SEND_WAKE_UP_PUSH = SingleThreadedSyncManagerSLPF.class.getName() + ".BROADCAST_SEND_WAKE_UP_PUSH";

}
