// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.protocal;

import com.nornevik.samsung_sdk.entity.User;
import com.nornevik.samsung_sdk.log.Logger;
import com.nornevik.samsung_sdk.util.CommonUtil;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** The account: its id and space. */
public class AliNornevikAccount extends AliNornevikProtocal {
    private static final String TAG = AliNornevikAccount.class.getSimpleName();

    /** Returns null when there is no token or the server refuses. */
    public User getUserInfo() {
        if (mNornevikAccessToken == null) {
            return null;
        }
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("bearer_token", mNornevikAccessToken);
            HttpResponse response = CommonUtil.createHttpClient().execute(
                    CommonUtil.createGet("https://api.cloud-storage.example/1/userinfo", params, null));
            String result = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() == 200) {
                JSONObject obj = new JSONObject(result);
                if (obj.getInt("code") == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    User user = new User();
                    user.setUid(data.getString("uid"));
                    user.setSpace_quota(data.getLong("space_quota"));
                    user.setSpace_used(data.getLong("space_used"));
                    return user;
                }
            }
            Logger.e(TAG, "result == " + result);
        } catch (Exception e) {
            Logger.e(TAG, "error == " + CommonUtil.getStackTrace(e));
        }
        return null;
    }
}
