/*
 * Implements the OAuth 2.0 authorization-code flow on top of the REST base class. getAuthorization
 * reuses a valid access token, else tries the stored refresh token, else starts browser
 * authorization whose code comes back through authorizationCallback. Both the code exchange and
 * the refresh build their form parameters with buildAccessTokenParms and post them through
 * accessTokenRequest to the login host, which parses the JSON reply into the access token, expiry,
 * type, scope and refresh token fields. API calls then pass the access token as the access_token
 * query parameter, and sign adds no header. Subclasses supply hosts, path bases, the requested
 * scope and the authorize and refresh paths.
 */
package com.bridatix.cloud.googledrive.common;

import com.bridatix.cloud.googledrive.exception.CloudException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OAuth20CloudContext extends RESTCloudContext
        implements WebHelper.Callback {
    protected static final String CLIENT_ID = "client_id";
    private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    public final String consumerKey;
    protected final String consumerSecret;
    /**
     * Survives access token resets, so a later getAuthorization can refresh without asking the
     * user again.
     */
    protected String refreshToken;
	private String refreshSecret;
	/**
	 * Absolute expiry time in epoch milliseconds, set from expires_in.
	 */
	private long expires;
	private String tokenType;
	private String tokenScope;
	private String authenticationToken;
	protected static final String GRANT_TYPE = "grant_type";
	private static final String AUTHORIZATION_CODE = "authorization_code";
	private static final String CODE = "code";
	protected static final String REDIRECT_URI = "redirect_uri";
	protected static final String CLIENT_SECRET = "client_secret";
	private static final String SCOPE = "scope";
	protected static final String REFRESH_TOKEN = "refresh_token";
	protected static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String TOKEN_TYPE = "token_type";
	private static final String AUTHENTICATION_TOKEN = "authentication_token";
	private static final String ACCESS_TOKEN_PATH = "oauth/access_token";

	public OAuth20CloudContext(String consumerKey, String consumerSecret, String dateFormat) {
		super(dateFormat);
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public AuthorizationState getAuthorization(WebHelper webHelper) {
		if (checkAccessToken()) {
			return AuthorizationState.YES;
		}

		// If we have already refresh_token -> we can refresh
		// access_token without asking the user permission
		if (refreshToken != null) {
			// we already got the tokens once, try to refresh them
			refreshAccessToken(webHelper.getCallbackURL());
			// refreshAccessToken clears the access token first, so this check passes only if the
			// refresh stored a new one.
			if (checkAccessToken()) {
				return AuthorizationState.YES;
			}
		}

		// try to authenticate user
		webHelper.authorize(null);
		// The authorization code arrives later through authorizationCallback; until then the state
		// is unknown.
		return AuthorizationState.DUNNO;
	}

	public AuthorizationState authorizationCallback(String code, String cbURL) {
		if (logger.debug()) {
			logger.debug("authorization received for token: " + refreshToken);
		}
		// The code is exchanged right away; the callback URL must match the redirect_uri used when
		// authorizing.
		return getAccessToken(code, cbURL);
	}

	/**
	 * acquire access_token from the authorization code we got
	 */
	private AuthorizationState getAccessToken(String code, String callbackURL) {
		AuthorizationState success = AuthorizationState.DUNNO;

		// Clearing first means any failure below leaves no stale access token behind.
		resetAccessTokenAndSecret();

		try {
			String accessTokenPath = getLoginPathBase() + getAccessTokenPath();
			String[] parms = buildAccessTokenParms(callbackURL, AUTHORIZATION_CODE,
			        CODE, code);

			// All exceptions, including JSONException and NumberFormatException from parsing, are
			// caught here and the DUNNO default is returned.
			success = accessTokenRequest(accessTokenPath, parms);
		} catch (Exception e) {
			// oops, things didn't work so well exchanging the authorization code
			if (logger.error()) {
				logger.error("exception getting request token", e);
			}
		}
		return success;
	}

	/**
	 * refresh access token by sending refresh code
	 */
	protected void refreshAccessToken(String callbackURL) {
		// Errors are only logged, so the caller must re-check the access token to learn whether
		// the refresh worked.
		resetAccessTokenAndSecret();

		try {
			String refreshAccessTokenPath = getLoginPathBase()
			        + getRefreshAccessTokenPath();
			String[] parms = buildAccessTokenParms(callbackURL, REFRESH_TOKEN,
			        REFRESH_TOKEN, this.refreshToken);

			accessTokenRequest(refreshAccessTokenPath, parms);
		} catch (Exception e) {
			// oops, things didn't work so well refreshing the access token
			if (logger.error()) {
				logger.error("exception freshing request token", e);
			}
		}
	}

	/**
	 * This is a common code for getting or refreshing access token
	 */
	protected AuthorizationState accessTokenRequest(String path, String[] parms)
	        throws CloudException, JSONException, NumberFormatException {
		AuthorizationState authorizationState = AuthorizationState.DUNNO;
		RequestAndResponse requestAndResponse = null;
		try {
			// make the request
			requestAndResponse = RESTRequest(RequestMethod.POST, getLoginHost(),
			        path, parms);

			// parse the response
			String responseContent = requestAndResponse.getResponseContent();
			if (responseContent != null) {
				// JSON parsing...
				JSONObject jsonObject = new JSONObject(responseContent);
				// optString returns an empty string when the key is absent, so a reply without
				// access_token passes "" on for checking.
				String accessToken = jsonObject.optString("access_token");

				setAndCheckAccessTokenAndSecret(accessToken, null);

				tokenType = jsonObject.optString("token_type");
				// expires_in counts seconds from now: "3600" read at time T gives T + 3,600,000
				// ms; a missing value makes parseLong throw NumberFormatException after the access
				// token has been stored.
				expires = Long.parseLong(jsonObject.optString("expires_in")) * 1000
				        + System.currentTimeMillis();
				// A response without refresh_token keeps the stored refresh token.
				refreshToken = jsonObject.optString("refresh_token", refreshToken);
				tokenScope = jsonObject.optString("scope");
				authenticationToken = jsonObject
				        .optString("authentication_token");
			}
		} finally {
			// Null only when RESTRequest itself threw; otherwise the response is consumed on
			// success and failure alike.
			if (requestAndResponse != null) {
				requestAndResponse.consumeResponse();
			}
		}
		return authorizationState;
	}

	/**
	 * Returns a flat name/value array of six pairs, e.g. for a refresh: grant_type=refresh_token,
	 * refresh_token=<stored token>, redirect_uri, client_id, client_secret and scope.
	 */
	protected String[] buildAccessTokenParms(String callbackURL, String grantType,
	        String parameterName, String parameterValue) {
		// The grant type, the parameterName/parameterValue pair (authorization code or refresh
		// token), the callback URL, the client credentials and the scope are sent.
		String[] parms = { GRANT_TYPE, grantType, parameterName, parameterValue,
		        REDIRECT_URI, callbackURL, CLIENT_ID, consumerKey,
		        CLIENT_SECRET, consumerSecret, SCOPE, getRequestedScope() };
		return parms;
	}

	@Override
	public void resetSignature() {
		resetAccessTokenAndSecret();
	}

	protected void processAccessTokenResponse(
	        Map<String, String> accessTokenResponseMap) {
		// this method intentionally left blank; subclasses can override if
		// needed to interpret access token response map
	}

	/**
	 * Splits on & and then =, keeping only pieces with exactly two parts; others are reported
	 * through logger.azzert, and values are not URL-decoded.
	 */
	private Map<String, String> queryStringToMap(String queryString) {
		Map<String, String> queryStringMap = new HashMap<String, String>();
		String[] encodedStrings = queryString.split("&");
		for (int i = 0; i < encodedStrings.length; i++) {
			String str = encodedStrings[i];
			String[] pair = str.split("=");
			if (pair.length == 2) {
				queryStringMap.put(pair[0], pair[1]);
			} else {
				if (logger.azzert()) {
					logger.azzert("funky parameter (\"" + str + "\") in query string: "
					        + queryString);
				}
			}
		}

		return queryStringMap;
	}

	protected abstract String getAuthorizePath();

	protected String getAccessTokenPath() {
		return ACCESS_TOKEN_PATH;
	}

	public abstract String getRefreshAccessTokenPath();

	@Override
	public String buildURL(String scheme, String host, int port, String path,
	        String[] queryParameters) {
		/*
		 * slashes must stay unencoded, so here we just unencode any encoded
		 * /'s in the path and in the query string
		 */
		String path2 = path.replace("%2F", "/");
		String queryString = null;
		if ((queryParameters != null) && (queryParameters.length > 0)) {
			// Besides mapping + to %20 and * to %2A, encoded slashes are restored in the query
			// string too, e.g. "a%2Fb" becomes "a/b".
			queryString = urlencode(queryParameters);
			queryString = queryString.replace("+", "%20");
			queryString = queryString.replace("*", "%2A");
			queryString = queryString.replace("%2F", "/");
		}

		String builtURL = buildURL(scheme, host, port, path2, queryString);

		return builtURL;
	}

	/**
	 * Requests need no header here because apiRequest sends the access token as a query parameter.
	 */
	@Override
	public void sign(HttpUriRequest request) {

	}

	/**
	 * Builds the same OAuth 1.0 PLAINTEXT header as the OAuth 1.0 context, from the consumer
	 * credentials and the current access pair.
	 */
	private String buildOAuthHeader() {
		StringBuilder buf = new StringBuilder();
		buf.append("OAuth oauth_version=\"1.0\"");
		buf.append(", oauth_signature_method=\"PLAINTEXT\"");
		buf.append(", oauth_consumer_key=\"").append(encode(consumerKey))
		        .append("\"");
		String escapedSecret;
		if (checkAccessToken()) {
			buf.append(", oauth_token=\"").append(encode(accessToken))
			        .append("\"");
			escapedSecret = encode(consumerSecret) + "&"
			        + encode(accessSecret);
		} else {
			escapedSecret = encode(consumerSecret) + "&";
		}
		buf.append(", oauth_signature=\"").append(escapedSecret).append("\"");
		return buf.toString();
	}

	private String encode(String parameter) {
		try {
			// Every Java platform must support UTF-8, so the catch below cannot run in practice.
			return URLEncoder.encode(parameter, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			AssertionError ae = new AssertionError("UTF-8 isn't available");
			ae.initCause(ex);
			throw ae;
		}
	}

	protected String apiGetRequestContentString(String path)
	        throws CloudException {
		RequestAndResponse requestAndResponse = apiGetRequest(path);
		String responseContent = requestAndResponse.getResponseContent();
		return responseContent;
	}

	protected InputStream apiGetRequestContentStream(String path)
	        throws Exception {
		RequestAndResponse requestAndResponse = apiGetRequest(path);
		// The entity stream is returned without consuming the response, leaving it open for the
		// caller to read.
		InputStream response = requestAndResponse.response.getEntity()
		        .getContent();
		return response;
	}

	protected InputStream apiPostRequestContentStream(String path)
	        throws Exception {
		RequestAndResponse requestAndResponse = apiRequest(path, RequestMethod.POST);
		InputStream response = requestAndResponse.response.getEntity()
		        .getContent();
		return response;
	}

	protected RequestAndResponse apiGetRequest(String path)
	        throws CloudException {
		return apiRequest(path, RequestMethod.GET);
	}

	protected RequestAndResponse apiDeleteRequest(String path)
			throws CloudException {
		return apiRequest(path, RequestMethod.DELETE);
	}

	protected RequestAndResponse apiRequest(String path, RequestMethod requestMethod)
	        throws CloudException {
		String accessTokenName = ACCESS_TOKEN;
		// The access token travels as an access_token query parameter on every API request.
		String[] queryParameters = { accessTokenName, accessToken };
		RequestAndResponse requestAndResponse = RESTRequest(requestMethod,
		        getApiHost(), path, queryParameters);
		return requestAndResponse;
	}

	/**
	 * Derived classes must implement the following
	 */
	protected abstract String getApiPathBase();

	protected abstract String getWebPathBase();

	protected abstract String getApiHost();

	protected abstract String getWebHost();

	/**
	 * Sent as the scope parameter in both code exchange and refresh.
	 */
	protected abstract String getRequestedScope();

	protected abstract String getLoginHost();

	protected abstract String getLoginPathBase();
}
