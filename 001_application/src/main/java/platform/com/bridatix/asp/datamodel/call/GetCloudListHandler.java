/*
 * Lists the data model's web-storage devices for a caller in one of two formats chosen by arg: a
 * JSON array of objects with id, type, name and signedIn, or just the storage types joined by
 * commas.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * Answers CloudStorageListInfo: the registered cloud storages, in "result". With arg "true" a JSON
 * array of their details, otherwise their storage types separated by commas.
 */
public class GetCloudListHandler implements CallHandler {

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        final List<DeviceSLPF> devices = DataModelSLPF.getInstance().getDevicesByType(CloudGatewayDeviceTransportType.WEB_STORAGE);
        final String list;
        // Boolean.parseBoolean is true only for "true", in any letter case; a null or any other
        // arg selects the comma-separated form.
        if (Boolean.parseBoolean(arg)) {
            final JSONArray array = new JSONArray();
            try {
                for (DeviceSLPF device : devices) {
                    array.put(new JSONObject().put("id", device.getId()).put("type", device.getWebStorageType())
                            .put("name", device.getDisplayName()).put("signedIn", device.isWebStorageSignedIn()));
                }
            } catch (JSONException e) {
                // The checked JSONException is rethrown unchecked, because this call method
                // declares no checked exceptions.
                throw new IllegalStateException(e);
            }
            list = array.toString();
        } else {
            final List<String> types = new ArrayList<String>();
            for (DeviceSLPF device : devices) {
                types.add(device.getWebStorageType());
            }
            // With no web storages nothing is joined, and the order is that of the list
            // getDevicesByType returns.
            list = TextUtils.join(",", types);
        }
        final Bundle result = new Bundle();
        result.putString("result", list);
        return result;
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
