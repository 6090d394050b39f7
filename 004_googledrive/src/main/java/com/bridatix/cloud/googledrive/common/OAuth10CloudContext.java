/*
 * Implements a three-step OAuth 1.0 flow on top of the REST base class: fetch a request token pair
 * from the API host, send the user to authorize it through the WebHelper, then exchange it for an
 * access token pair. getAuthorization drives these steps one per call, with progress kept in
 * requestToken/requestSecret and in the inherited accessToken/accessSecret. Every request is
 * signed by an Authorization header with a PLAINTEXT signature built from the consumer credentials
 * and the current token pair. Subclasses supply the hosts and path base and may override the
 * endpoint paths and processAccessTokenResponse.
 */
package com.bridatix.cloud.googledrive.common;

import com.bridatix.cloud.googledrive.exception.CloudException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class OAuth10CloudContext extends RESTCloudContext implements WebHelper.Callback {
	private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	private static final String OAUTH_TOKEN = "oauth_token";
	private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	private final String consumerKey;
	private final String consumerSecret;
	/**
	 * requestToken and requestSecret are only ever assigned together or cleared together, so both
	 * are null or both are set.
	 */
	private String requestToken;
	private String requestSecret;

	private static final String REQUEST_TOKEN_PATH = "oauth/request_token";
	private static final String AUTHORIZE_PATH = "oauth/authorize";
	private static final String ACCESS_TOKEN_PATH = "oauth/access_token";

	public OAuth10CloudContext(String consumerKey, String consumerSecret, String dateFormat) {
		super(dateFormat);
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/**
	 * Returns YES when a valid access token is present; otherwise starts the request token step
	 * or exchanges an existing request token for an access token.
	 */
	public AuthorizationState getAuthorization(WebHelper webHelper) {
		// A usable access token ends the flow at once, whatever request token state is left over.
		if (checkAccessToken()) {
			return AuthorizationState.YES;
		}

		// No request token means step one: fetch one, then hand it to the WebHelper so the user
		// can authorize it, and report DUNNO until the next call.
		if (requestToken == null) {
			getRequestTokenAndSecret();
			if (requestToken == null) {
				// something went really wrong
				return AuthorizationState.NO;
			} else {
				webHelper.authorize(requestToken);
				return AuthorizationState.DUNNO;
			}
		} else {
			// A stored request token means the user was sent to authorize it; trade it for an
			// access token, and on failure drop it so the next call starts over with a fresh
			// request token.
			if (getAccessTokenAndSecret()) {
				return AuthorizationState.YES;
			} else {
				resetRequestTokenAndSecret();
				return AuthorizationState.NO;
			}
		}
	}

	public AuthorizationState authorizationCallback(String verifier, String callbackURL) {
		// StringUtils.equals is null-safe, so the answer is YES only when the verifier equals the
		// stored request token, including when both are null.
		if (!StringUtils.equals(verifier, requestToken)) {
			return AuthorizationState.NO;
		}

		if (logger.debug()) {
			logger.debug("authorization received for token: " + requestToken);
		}
		return AuthorizationState.YES;
	}

	protected void getRequestTokenAndSecret() {
		// Clearing first means a failed or incomplete fetch leaves requestToken null, which
		// getAuthorization reads as failure.
		resetRequestTokenAndSecret();

		try {
			String requestTokenPath = getPathBase() + getRequestTokenPath();

			// make the request
			RequestAndResponse requestAndResponse = RESTRequest(RequestMethod.POST, getApiHost(), requestTokenPath, null);

			// parse the response
			String responseContent = requestAndResponse.getResponseContent();
			if (responseContent != null) {
				Map<String, String> requestTokenResponseMap = queryStringToMap(responseContent);
				String newRequestToken = requestTokenResponseMap.get(OAUTH_TOKEN);
				String newRequestSecret = requestTokenResponseMap.get(OAUTH_TOKEN_SECRET);
				// A response carrying only one of the two values is ignored, keeping the pair
				// invariant.
				if ((newRequestToken != null) && (newRequestSecret != null)) {
					requestToken = newRequestToken;
					requestSecret = newRequestSecret;
				}
			}
			requestAndResponse.consumeResponse();
		} catch (CloudException e) {
			// oops, things didn't work so well fetching the request token and secret
			if (logger.error()) {
				logger.error("exception getting request token", e);
			}
		}
	}

	private boolean getAccessTokenAndSecret() {
		boolean success = false;

		// The request pair is copied into the access fields because buildOAuthHeader reads
		// accessToken and accessSecret to sign, so the exchange is signed with the request token
		// pair.
		accessToken = requestToken;
		accessSecret = requestSecret;
		try {
			String accessTokenPath = getPathBase() + getAccessTokenPath();
			RequestAndResponse requestAndResponse = RESTRequest(RequestMethod.POST, getApiHost(), accessTokenPath, null);

			String responseContent = requestAndResponse.getResponseContent();
			if (responseContent != null) {
				Map<String, String> accessTokenResponseMap = queryStringToMap(responseContent);
				String newAccessToken = accessTokenResponseMap.get(OAUTH_TOKEN);
				String newAccessSecret = accessTokenResponseMap.get(OAUTH_TOKEN_SECRET);
				if ((newAccessToken != null) && (newAccessSecret != null)) {
					// The access token and secret need to pass our verification check
					setAndCheckAccessTokenAndSecret(newAccessToken, newAccessSecret);
					processAccessTokenResponse(accessTokenResponseMap);
					success = true;
				}
			} else {
				// With no response body the copied request pair must not stay behind as if it were
				// an access token.
				resetAccessTokenAndSecret();
			}
			requestAndResponse.consumeResponse();
		} catch (CloudException e) {
			// oops, things didn't work so well exchanging the request token and secret
			if (logger.error()) {
				logger.error("exception getting request token", e);
			}
			resetAccessTokenAndSecret();
		}

		return success;
	}

	private void resetRequestTokenAndSecret() {
		requestToken = null;
		requestSecret = null;
	}

	@Override
	public void resetSignature() {
		resetAccessTokenAndSecret();
	}

	protected void processAccessTokenResponse(Map<String, String> accessTokenResponseMap) {
		// this method intentionally left blank; subclasses can override if needed to interpret access token response map
	}

	/**
	 * Splits on & and then =, keeping only pieces with exactly two parts:
	 * "oauth_token=abc&oauth_token_secret=xyz" yields two entries, while "a=b=c", "flag" and "a="
	 * (split drops the trailing empty string) are skipped; values are not URL-decoded and a
	 * repeated key keeps its last value.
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
				if (logger.debug()) {
					logger.debug("funky parameter (\"" + str + "\") in query string: " + queryString);
				}
			}
		}
		return queryStringMap;
	}

	protected String getRequestTokenPath() {
		return REQUEST_TOKEN_PATH;
	}
	public String getAuthorizePath() {
		return AUTHORIZE_PATH;
	}
	protected String getAccessTokenPath() {
		return ACCESS_TOKEN_PATH;
	}

	@Override
	public String buildURL(String scheme, String host, int port, String path, String[] queryParameters) {
		// slashes in the path must stay unencoded, so here we just unencode any encoded /'s
		String path2 = path.replace("%2F", "/");
		String queryString = null;
		if ((queryParameters != null) && (queryParameters.length > 0)) {
			queryString = urlencode(queryParameters);
			// Any + becomes %20 and any * becomes %2A, e.g. "a+b*" turns into "a%20b%2A".
			queryString = queryString.replace("+", "%20");
			queryString = queryString.replace("*", "%2A");
		}

		String builtURL = buildURL(scheme, host, port, path2, queryString);

		return builtURL;
	}

	@Override
	public void sign(HttpUriRequest request) {
		request.addHeader("Authorization", buildOAuthHeader());
	}

	private String buildOAuthHeader() {
		StringBuilder buf = new StringBuilder();
		// With PLAINTEXT the signature is just the encoded consumer secret and token secret joined
		// by &; only TLS protects it.
		buf.append("OAuth oauth_version=\"1.0\"");
		buf.append(", oauth_signature_method=\"PLAINTEXT\"");
		buf.append(", oauth_consumer_key=\"").append(encode(consumerKey)).append("\"");
		String escapedSecret;
		if (checkAccessToken()) {
			buf.append(", oauth_token=\"").append(encode(accessToken)).append("\"");
			// Example: consumer secret "k s" and access secret "t" give the signature "k+s&t",
			// since URLEncoder writes a space as +; without an access token it is "k+s&".
			escapedSecret = encode(consumerSecret) + "&" + encode(accessSecret);
		} else {
			escapedSecret = encode(consumerSecret) + "&";
		}
		buf.append(", oauth_signature=\"").append(escapedSecret).append("\"");
		return buf.toString();
	}

	private String encode(String parameter) {
		try {
			// Every Java platform must support UTF-8, so this exception cannot occur and is
			// rethrown as an AssertionError.
			return URLEncoder.encode(parameter, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			AssertionError ae = new AssertionError("UTF-8 isn't available");
			ae.initCause(ex);
			throw ae;
		}
	}

	public String getRequestToken() {
		return requestToken;
	}

	public String getRequestSecret() {
		return requestSecret;
	}

	/*
					Derived classes must implement the following
	*/
	abstract protected String getWebHost();
	abstract protected String getPathBase();
	abstract protected String getApiHost();
}
