/*
 * Runs an OAuth 2.0 authorization-code sign-in for a REST cloud context and issues API calls that
 * carry the resulting token. getAuthorization returns YES when an access token is held. Otherwise
 * it tries the stored refresh token and, failing that, opens the authorize page and returns DUNNO.
 * The browser callback delivers a code, which getAccessToken and accessTokenRequest swap for an
 * access token, refresh token, token type, scope and expiry. The apiRequest family then sends the
 * inherited access token as the access_token parameter on GET, POST and DELETE calls.
 */
package com.bridatix.cloud.dropbox.common;

import com.bridatix.cloud.dropbox.exception.CloudException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OAuth20CloudContext extends RESTCloudContext implements WebHelper.Callback {

	private static final String OAUTH_CONSUMER_KEY		= "oauth_consumer_key";
    private static final String ACCESS_TOKEN_PATH		= "oauth/access_token";
    
    protected static final String GRANT_TYPE			= "grant_type";
    protected static final String CLIENT_ID				= "client_id";
    protected static final String CLIENT_SECRET			= "client_secret";
    protected static final String REDIRECT_URI			= "redirect_uri";
    protected static final String REFRESH_TOKEN			= "refresh_token";
    protected static final String ACCESS_TOKEN			= "access_token";

    private static final String CODE					= "code";
    private static final String	TOKEN_TYPE				= "token_type";
    private static final String SCOPE					= "scope";
    private static final String EXPIRES_IN				= "expires_in";
    private static final String AUTHENTICATION_TOKEN	= "authentication_token";
    
    private static final String AUTHORIZATION_CODE		= "authorization_code";

	public final String consumerKey;
	protected final String consumerSecret;
	/**
	 * Filled from each token response and read by getAuthorization to decide whether a silent
	 * refresh can be tried.
	 */
	protected String refreshToken;
	private String tokenType;
	/**
	 * Expiry as absolute epoch milliseconds, set by accessTokenRequest.
	 */
	private long expires;
	private String tokenScope;
	private String authenticationToken;
	private String refreshSecret;


	public OAuth20CloudContext(String consumerKey, String consumerSecret, String iso8601TimeFormat) {
		super(iso8601TimeFormat);

		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/*
     * CloudContext methods:
     */

	/**
	 * @return AuthorizationState.  DUNNO does not indicate error!
	 */
	public AuthorizationState getAuthorization(WebHelper webHelper) {
        final AuthorizationState result;
        if(checkAccessToken()) {
            result = AuthorizationState.YES;
        } else {
            // A refresh is tried only when a refresh token is held; an empty string left by an
            // earlier response also counts as held.
            if ((refreshToken != null)) {
            	// refreshAccessToken clears the access token first, so the check below is true
            	// only if the refresh stored a new one.
            	refreshAccessToken(webHelper.getCallbackURL());
                if(checkAccessToken()) {
                	return AuthorizationState.YES;
                }
            }
            // Reached when no refresh token exists or the refresh failed; the authorize call gets
            // null because this flow has no request token.
            webHelper.authorize(null);
            result = AuthorizationState.DUNNO;
		}
        return result;
	}

	public AuthorizationState authorizationCallback(String code, String state) {
		final AuthorizationState retval;

		if (logger.debug()) {
			logger.debug("authorization received");
		}
		// The second argument is forwarded as the redirect_uri of the token request.
		// getAccessToken returns DUNNO on every path, so callers learn of success only through
		// checkAccessToken.
		retval = getAccessToken(code, state);
		return retval;
	}

	private AuthorizationState getAccessToken(String code, String callbackURLStr) {

		AuthorizationState result = AuthorizationState.DUNNO;
        // Clearing first leaves no stale token if the exchange fails; any exception is logged and
        // DUNNO returned.
        resetAccessTokenAndSecret();
        try {
        	String path = getLoginPathBase() + getAccessTokenPath();
            String[] request = buildAccessTokenParms(callbackURLStr, AUTHORIZATION_CODE, CODE, code);
            result = accessTokenRequest(path, request);

        } catch(Exception exception) {
            if(logger.error()) {
                logger.error("exception getting request token", exception);
            }
        }
        return result;
    }

	protected AuthorizationState accessTokenRequest(String path, String[] request) throws CloudException, JSONException, NumberFormatException {
		AuthorizationState result = AuthorizationState.DUNNO;
		RequestAndResponse response = null;
		try {
		    response = RESTRequest(RequestMethod.POST, getLoginHost(), path, request);
		    String content = response.getResponseContent();
		    if(content != null) {

		        // optString returns an empty string, not null, for a missing key, so each field
		        // below is assigned even when the response omits it.
		        JSONObject accessToken = new JSONObject(content);
		        String newToken = accessToken.optString(ACCESS_TOKEN);

		        // The token is stored before the remaining fields are parsed, so a later exception
		        // still leaves it in place.
		        setAndCheckAccessTokenAndSecret(newToken, null);
		        result = AuthorizationState.DUNNO; // can't set AUTHORIZED until a "remote" call succeeded
		    	this.tokenType = accessToken.optString(TOKEN_TYPE);
		    	// expires_in is seconds from now: "3600" gives 3,600,000 ms, which the next
		    	// statement adds to the current time. A missing or non-numeric value makes
		    	// parseLong throw NumberFormatException, and the fields after it keep their old
		    	// values.
		    	this.expires = Long.parseLong(accessToken.optString(EXPIRES_IN)) * 1000;
		    	this.expires += System.currentTimeMillis();
		    	this.refreshToken = accessToken.optString(REFRESH_TOKEN);
		    	this.tokenScope = accessToken.optString(SCOPE);
		    	this.authenticationToken = accessToken.optString(AUTHENTICATION_TOKEN);
		    } 
		} finally {
			// Releases the response on success and on any exception; it stays null if RESTRequest
			// itself threw.
			if (response != null) {
				response.consumeResponse();
			}
		}
		return result;
	}
	
	protected void refreshAccessToken(String callbackURLStr) {
        // The result of accessTokenRequest is not used; callers test checkAccessToken, which this
        // reset keeps false unless the refresh stores a token.
        resetAccessTokenAndSecret();
        try {
        	String path = getLoginPathBase() + getRefreshAccessTokenPath();
            // Sends grant_type=refresh_token with the stored token under the refresh_token
            // parameter name.
            String[] request = buildAccessTokenParms(callbackURLStr, REFRESH_TOKEN, REFRESH_TOKEN, refreshToken);
            accessTokenRequest(path, request);

        } catch(Exception exception) {
            if(logger.error()) {
                logger.error("exception freshing request token", exception);
            }
        }
    }

	/**
	 * Returns names and values alternating by position, twelve entries. A code exchange starts
	 * grant_type, authorization_code, code, <code>; a refresh starts grant_type, refresh_token,
	 * refresh_token, <token>. tokenType is a parameter name, not an OAuth token type.
	 */
	protected String[] buildAccessTokenParms(String callbackURLStr, String grantType, String tokenType, String token) {
		// Grant type, the token under its parameter name, the callback URL, client credentials
		// and scope are sent.
		String[] result = {
				GRANT_TYPE,				grantType, 
				tokenType,				token,
				REDIRECT_URI,			callbackURLStr,
				CLIENT_ID,				consumerKey,
				CLIENT_SECRET,			consumerSecret,
				SCOPE,					getRequestedScope()
		};
		return result;
	}
    
	@Override
    public void resetSignature() {
        // Clears the access token only; refreshToken is kept so getAuthorization can still try a
        // refresh.
        resetAccessTokenAndSecret();
    }

	@SuppressWarnings("UnusedParameters")
	protected void processAccessTokenResponse(Map<String,String> map) {
		//do nothing.  This is here so that other protocols may override behavior.
	}

	private Map<String, String> queryStringToMap(String string) {
        Map<String, String> map = new HashMap<String, String>();
        String[] fields = string.split("&");
        for(int i = 0; i < fields.length; i++) {
            String field = fields[i];
            String[] kv = field.split("=");
            if(kv.length == 2) {
                map.put(kv[0], kv[1]);
            }
            else {
                if(logger.azzert()) {
                    logger.azzert("funky parameter (\"" + field + "\") in query string: " + string);
                }
            }
        }
        return map;
    }

    /*
     * OAuth methods:
     */

    protected abstract String getLoginPathBase();

    /**
     * Token requests go to getLoginHost() with getLoginPathBase() prefixed directly to the
     * relative path; apiRequest uses getApiHost() instead.
     */
    protected abstract String getLoginHost();

    protected abstract String getApiPathBase();
    
    protected abstract String getWebPathBase();

    protected abstract String getWebHost();

	protected abstract String getApiHost();

	public abstract String getRefreshAccessTokenPath();

	protected abstract String getAuthorizePath();

	/**
	 * Path for the code exchange; a refresh uses getRefreshAccessTokenPath, which a subclass may
	 * point elsewhere.
	 */
	protected String getAccessTokenPath() {
        return ACCESS_TOKEN_PATH;
    }
	protected abstract String getRequestedScope();

	/*
     * HttpContext methods:
     */

	@Override
    public String buildURL(String protocol, String host, int port,
            String path, String[] query) {
        String search = null;
        // An encoded %2F in the path is turned back into a real slash.
        path = path.replace("%2F", "/");
        if(query != null && query.length > 0) {
        	// Beyond the '+' and '*' replacements, %2F in the query is also restored, so a value
        	// such as "/docs/a" is sent as "/docs/a" rather than "%2Fdocs%2Fa".
        	search = urlencode(query).replace("+", "%20").replace("*", "%2A")
        			.replace("%2F", "/");
        }
        String urlStr = buildURL(protocol, host, port, path, search);
        return urlStr;
    }

	/**
	 * No header is added; the access token is sent as a query parameter (see apiRequest).
	 */
    @Override
    public void sign(HttpUriRequest request) {
    }

    private String buildOAuthHeader() {
        StringBuilder buf = new StringBuilder();
        buf.append("OAuth oauth_version=\"1.0\"");
        buf.append(", oauth_signature_method=\"PLAINTEXT\"");
        buf.append(", oauth_consumer_key=\"").append(encode(consumerKey)).append("\"");
        String sig;
        if(checkAccessToken()) {
            buf.append(", oauth_token=\"").append(encode(accessToken)).append("\"");
            sig = encode(consumerSecret) + "&" + encode(accessSecret);
        }
        else {
        	sig = encode(consumerSecret) + "&";
        }
        buf.append(", oauth_signature=\"").append(sig).append("\"");
        return buf.toString();
    }

    private String encode(String string) {
        String encodedString;
        try {
            encodedString = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            AssertionError ae = new AssertionError("UTF-8 isn't available");
            ae.initCause(ex);
            throw ae;
        }
        return encodedString;
    }
    
	/**
	 * Reads the whole body as a string; apiGetRequest supplies the access token.
	 */
	protected String apiGetRequestContentString(String path) throws CloudException {
		RequestAndResponse response = apiGetRequest(path);
		String content = response.getResponseContent();
		return content;
	}

	protected InputStream apiGetRequestContentStream(String path) throws Exception {
		RequestAndResponse response = apiGetRequest(path);
		// Returns the raw entity stream without consuming the response, so the caller reads and
		// closes it.
		InputStream content = response.response.getEntity().getContent();
		return content;
	}
	
	protected InputStream apiPostRequestContentStream(String path) throws Exception {
		RequestAndResponse response = apiRequest(path, RequestMethod.POST);
		InputStream content = response.response.getEntity().getContent();
		return content;
	}
	
	protected RequestAndResponse apiGetRequest(String path)
			throws CloudException {
		return apiRequest(path, RequestMethod.GET);
	}

	protected RequestAndResponse apiDeleteRequest(String path)
			throws CloudException {
		return apiRequest(path, RequestMethod.DELETE);
	}

	protected RequestAndResponse apiRequest(String path, RequestMethod method)
			throws CloudException {
		// The access token is the only parameter; anything else the endpoint needs must already be
		// in path.
		String[] params = { ACCESS_TOKEN, accessToken };
		RequestAndResponse response;
		response = RESTRequest(method, getApiHost(), path, params);
		return response;
	}

	
}
