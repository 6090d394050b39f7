/*
 * Holds an access token and the user ID it belongs to in public mutable fields, with a readable
 * string form and an emptiness check.
 */
package platform.com.sec.pcw.service;

import android.text.TextUtils;

public class AccessTokenInfo {
    public String token;
    public String userID;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AccessTokenInfo [token=").append(token)
                .append(", userID=").append(userID).append("]");
        return sb.toString();
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(userID) || TextUtils.isEmpty(token);
    }
}
