/*
 * Reads an integer media type from the extras and looks it up in a fixed table of four synced
 * media types. A warning is logged when the value is not in the table, including when the key is
 * missing and 0 is read. The call returns null whatever the input.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

public class SetSyncMediaTypePriorityCallHandler implements CallHandler {

    private static final Logger logger = LoggerFactory.getLogger(SetSyncMediaTypePriorityCallHandler.class);
    /**
     * Keys are the caller's integer media types; get returns null for any key not put in the
     * static block.
     */
    private static final SparseArray<DeviceSLPF.SyncedMediaType> syncedMediaTypeMap = new SparseArray<>(4);

    static {
        syncedMediaTypeMap.put(2, DeviceSLPF.SyncedMediaType.AUDIO);
        syncedMediaTypeMap.put(15, DeviceSLPF.SyncedMediaType.DOCUMENTS);
        syncedMediaTypeMap.put(1, DeviceSLPF.SyncedMediaType.IMAGES);
        syncedMediaTypeMap.put(3, DeviceSLPF.SyncedMediaType.VIDEOS);
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        // extras is dereferenced directly, so callers must supply a bundle.
        int intentMediaType = extras.getInt("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSyncMediaTypePriority.INTENT_ARG_MEDIA_TYPE", 0);
        DeviceSLPF.SyncedMediaType syncedMediaType = syncedMediaTypeMap.get(intentMediaType);
        if (syncedMediaType == null) {
            logger.warn("Ignoring invalid media type argument: {}", intentMediaType);
        }
        return null;
    }
}
