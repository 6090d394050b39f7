/*
 * Builds the authentication headers for a signed request. generateSecurityHeaders builds one
 * OAuth-style parameter string with a fresh timestamp and nonce, hashes it together with the
 * request into a base string, and signs that with the token secret. It then passes the same
 * parameter string to generateHeaderList, so the Authorization header holds exactly the parameters
 * that were signed. In OSP 2.0 mode no signature is computed; "_NONE_" is used for both the method
 * and the signature. Any failure is logged and yields an empty list.
 */
package platform.com.sec.pcw.hybrid.model;

import com.bridatix.asp.common.util.AspLogLevels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.SignatureUtil;

public class HeaderGenerator {
    private static final String TAG = "mfl_HeaderGenerator";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_TRANSPORT;

    /**
     * authVal is computed once and reused for both the base string and the header. Calling
     * getAuthValue twice would produce a different timestamp and nonce, and the signature would
     * not match. A null authInfo, or a failure inside SignatureUtil, ends in the catch and returns
     * the empty list created above.
     */
    public static List<Header> generateSecurityHeaders(AuthInfoSLPF authInfo,
            String appId,
            String httpMethod,
            String requestUrl,
            String urlParams,
            String body) {
        List<Header> list = new ArrayList<Header>();

        try {
            String authVal = getAuthValue(authInfo, appId);
            final String baseString = SignatureUtil.buildBaseString(httpMethod, requestUrl, urlParams, authVal, body);
            String signature = null;
            if (authInfo.isOSP20()) {
                signature = "_NONE_";
            } else {
                signature = SignatureUtil.getSignature(authInfo.getTokenSecret(),
                        baseString);
            }
            list = generateHeaderList(authVal, appId, signature, authInfo);
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::generateSecurityHeaders:", e);
            }
        }
        return list;
    }

    /**
     * The Authorization value is the parameter string plus the signature, for example "OAuth
     * oauth_consumer_key=A,oauth_token=T,...,oauth_version=1.0,oauth_signature=S". Values are
     * appended as-is, without quoting or percent-encoding. Every identity header is sent twice,
     * under both the x-osp- and x-pcw- prefixes.
     */
    private static List<Header> generateHeaderList(String authVal,
            String appId, String signature, AuthInfoSLPF authInfo) {
        StringBuilder hederValue = new StringBuilder("OAuth ");
        hederValue.append(authVal)
                .append(",")
                .append("oauth_signature=").append(signature);

        List<Header> list = new ArrayList<Header>();
        list.add(new BasicHeader("x-osp-appId", appId));
        list.add(new BasicHeader("x-osp-userId", authInfo.getUserID()));
        list.add(new BasicHeader("x-osp-version", "v1"));
        list.add(new BasicHeader("x-pcw-appId", appId));
        list.add(new BasicHeader("x-pcw-userId", authInfo.getUserID()));
        list.add(new BasicHeader("x-pcw-version", "v1"));

        // The device id headers are omitted only when it is null; an empty string is still sent.
        if (authInfo.getDeviceID() != null) {
            list.add(new BasicHeader("x-osp-deviceId", authInfo.getDeviceID()));
        }
        if (authInfo.getDeviceID() != null) {
            list.add(new BasicHeader("x-pcw-deviceId", authInfo.getDeviceID()));
        }

        // Login email and auth type are sent only in OSP 2.0 mode, matching the unsigned "_NONE_"
        // signature chosen above.
        if (authInfo.isOSP20()) {
            list.add(new BasicHeader("x-pcw-authType", "osp2"));
            list.add(new BasicHeader("x-pcw-loginid", authInfo.getUserEmail()));
        }

        list.add(new BasicHeader("Authorization", hederValue.toString()));

        return list;
    }

    /**
     * Parameters appear in a fixed order: consumer key, token, signature method, timestamp, nonce,
     * version. The base string is built from this exact text.
     */
    private static String getAuthValue(
            AuthInfoSLPF authInfo, String appId) {
        StringBuilder authBuilder = new StringBuilder();
        authBuilder.append("oauth_consumer_key").append("=")
                .append(appId).append(",")
                .append("oauth_token").append("=")
                .append(authInfo.getToken()).append(",")
                .append("oauth_signature_method").append("=");

        if (authInfo.isOSP20()) {
            authBuilder.append("_NONE_").append(",");
        } else {
            authBuilder.append("HmacSHA1").append(",");
        }

        authBuilder.append("oauth_timestamp").append("=")
                .append(getTimeStamp()).append(",")
                .append("oauth_nonce").append("=")
                .append(getNonce()).append(",")
                .append("oauth_version").append("=")
                .append("1.0");

        return authBuilder.toString();
    }

    /**
     * Seconds since the epoch, truncated. The GMT zone does not affect getTimeInMillis, which is
     * zone independent.
     */
    private static long getTimeStamp() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * A random UUID's 36 characters minus its 4 hyphens leave 32 hex digits, unique per request.
     */
    private static String getNonce() {
        UUID id = UUID.randomUUID();
        return id.toString().replaceAll("-", "");
    }

}
