// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.protocal;

import com.nornevik.samsung_sdk.entity.DjangoToken;
import com.nornevik.samsung_sdk.log.Logger;
import com.nornevik.samsung_sdk.util.CommonUtil;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** Exchanges the bearer token for a django token of the file store. */
public class AliNornevikToken extends AliNornevikProtocal {
    private static final String TAG = AliNornevikToken.class.getSimpleName();

    public DjangoToken getDjangoTokenByAccessToken() {
        DjangoToken token = new DjangoToken();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("bearer_token", mNornevikAccessToken);
            HttpResponse response = CommonUtil.createHttpClient().execute(
                    CommonUtil.createGet("https://api.cloudstore.example/2/djangoToken", params, null));
            int status = response.getStatusLine().getStatusCode();
            String result = EntityUtils.toString(response.getEntity());
            token.setCode(status);
            if (status == 200) {
                JSONObject obj = new JSONObject(result);
                token.setCode(obj.getInt("code"));
                if (token.getCode() == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    token.setmDjangoToken(data.getString("token"));
                    token.setExpireTime(data.getLong("expireTime"));
                } else {
                    token.setErrorMsg(obj.optString("msg"));
                }
            } else {
                token.setErrorMsg(response.getStatusLine().toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, "error == " + CommonUtil.getStackTrace(e));
            token.setCode(-1);
            token.setErrorMsg(e.getMessage());
        }
        return token;
    }
}
