package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;

/**
 * Answers GetVersatileInformation for an info type (extra INTENT_ARG_INFO_TYPE) and a device
 * (extra INTENT_ARG_DEVICEID). READY_TO_LOGIN tells in "result" whether the cloud storage may be
 * signed in to, that is whether no deletion of its data is under way. Other types give no result.
 */
public class GetVersatileInformationCallHandler implements CallHandler {

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        // extras must be non-null. Any info type other than READY_TO_LOGIN gives no result.
        if (!"READY_TO_LOGIN".equals(extras.getString("INTENT_ARG_INFO_TYPE"))) {
            return null;
        }
        // A missing device id extra reads as 0. An unknown device gives false, not an empty
        // result.
        final DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(extras.getLong("INTENT_ARG_DEVICEID"));
        final Bundle result = new Bundle();
        result.putBoolean("result", device != null && !device.isDeleteLocked());
        return result;
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
