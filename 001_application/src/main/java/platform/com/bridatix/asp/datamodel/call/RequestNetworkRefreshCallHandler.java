/*
 * Handles a network refresh request whose target device id comes from the extras. An id of 0 means
 * refresh everything, and 0 is also what a null bundle or a missing key gives. In that case the
 * cached user device list is dropped and a local REFRESH_ALL broadcast is sent. Any other id is
 * looked up in the data model, and the media type from the extras is turned into the value for
 * that device's refresh broadcast. Unknown device ids are ignored, and the call always returns
 * null.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.UserPortalManager;

public class RequestNetworkRefreshCallHandler implements CallHandler {

    private static final int DEFAULT_DEVICE_ID = 0;

    public RequestNetworkRefreshCallHandler() {
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }

    @Override
    public Bundle call(final Context context, String method, String arg, Bundle extras) {
        long id = getDeviceIdFromBundle(extras);
        if (id == DEFAULT_DEVICE_ID) {
            try {
                // A failure while deleting the cache is printed and swallowed, so the broadcast
                // below still goes out.
                UserPortalManager.getInstance(context).deleteUserDeviceListCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bridatix.asp.DataModel.REFRESH_ALL.SLPF_CLOUD"));
        } else {
            DataModelSLPF dataModel = DataModelSLPF.getInstance();
            DeviceSLPF device = dataModel.getDeviceById(id);
            if (device != null) {
                // extras cannot be null here, since a null bundle yields id 0 and takes the other
                // branch.
                int refreshType = extras.getInt("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_MEDIA_TYPE", 0);
                // Map the requested media type to the device refresh type
                int slinkMediaType;
                // Types 1, 2 and 3 pass through unchanged and 15 becomes 9. Anything else,
                // including a missing key read as 0, becomes 0.
                switch (refreshType) {
                  case 1:
                    slinkMediaType = 1;
                    break;
                  case 2:
                    slinkMediaType = 2;
                    break;
                  case 3:
                    slinkMediaType = 3;
                    break;
                  case 15:
                    slinkMediaType = 9;
                    break;
                  default:
                    slinkMediaType = 0;
                    break;
                }

                device.broadcastDeviceRefresh(slinkMediaType);
            }
        }

        return null;
    }

    private long getDeviceIdFromBundle(Bundle extras) {
        return extras != null ? extras.getLong("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID", DEFAULT_DEVICE_ID) : DEFAULT_DEVICE_ID;
    }

}
