/*
 * Builds HTTP headers for a signed request in OAuth 1.0 style. An auth parameter string is built
 * from the app ID, the caller's token, a GMT timestamp in seconds and a random nonce. That same
 * string is combined with the method, URL, query and body into a base string for signing. The
 * string and the signature then go together into the Authorization header, alongside the app ID
 * and user ID headers. Every call draws a new timestamp and nonce.
 */
package platform.com.sec.pcw.service;

import com.bridatix.asp.common.util.AspLogLevels;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;

import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.SignatureUtil;

public class HeaderGenerator {
	private static final String TAG = "mfl_HeaderGenerator";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_TRANSPORT;
	
	public static Map<String, String> getSecurityHeaderMap(String httpsMethod, String httpsURL, String queryParam, String httpsBody, AuthInfoSLPF authInfo) {
		Map<String, String> headerMap = null;
		try {
			// The auth value is computed once and used for both the base string and the header, so
			// the signed timestamp and nonce are the ones actually sent.
			String authValue = getAuthValue(authInfo.getToken());
			String baseString = SignatureUtil.buildBaseString(httpsMethod, httpsURL, queryParam, authValue, httpsBody);
			String signature = SignatureUtil.getSignature(null, baseString);
			headerMap = getHeaderMap(authValue, signature, authInfo);
		} catch (Exception e) {
			// Any failure, including a null authInfo, is logged and leaves the result null, so
			// callers must check for null before using the map.
			if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "getSecurityHeaderMap - Exception: " + e.getMessage());
		}
		return headerMap;
	}

	private static Map<String, String> getHeaderMap(String authValue, String signature, AuthInfoSLPF authInfo) {
	 	// ConcurrentHashMap rejects null values, so a null app ID or user ID throws here, and
	 	// getSecurityHeaderMap turns that into a null result.
	 	Map<String, String> headerMap = new ConcurrentHashMap<String, String>();
	 	
	 	headerMap.put("x-osp-appId", AppInfo.getAppID());
	 	headerMap.put("x-osp-userId", authInfo.getUserID());
	 	headerMap.put("x-osp-version", "v1");
	 	headerMap.put("x-pcw-appId", AppInfo.getAppID());
	 	headerMap.put("x-pcw-userId", authInfo.getUserID());
	 	headerMap.put("x-pcw-version", "v1");
	 	headerMap.put("Authorization", "OAuth " + authValue + ",oauth_signature=" + signature);
	 	
	 	return headerMap;
	}
	
 	private static String getAuthValue(String token) {
 		return  "oauth_consumer_key=" + AppInfo.getAppID() + "," +
 				"oauth_token=" + token + "," +
	 			"oauth_signature_method=HmacSHA1," +
	 			"oauth_timestamp=" + getTimeStamp() + "," +
	 			"oauth_nonce=" + getNonce() + "," +
	 			"oauth_version=1.0";
 	}

 	private static long getTimeStamp() {
 		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
 		// Dividing milliseconds by 1000 truncates to whole seconds, for example 1234567 ms becomes
 		// 1234.
 		return cal.getTimeInMillis()/1000;
	}
 	
 	private static String getNonce() {
 		UUID uuid = UUID.randomUUID();
 		// Removing the four hyphens from the UUID string leaves 32 hex characters.
 		return uuid.toString().replaceAll("-", "");
 	}
 	
}
