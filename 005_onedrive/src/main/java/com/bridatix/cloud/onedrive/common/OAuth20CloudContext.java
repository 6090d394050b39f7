/*
 * Runs the OAuth 2.0 token flow for a REST cloud context and attaches the resulting access token
 * to API calls. getAuthorization first accepts a still-valid access token, then tries one refresh
 * with the stored refresh token, and otherwise asks the WebHelper to start browser authorization.
 * The code that comes back reaches authorizationCallback, which exchanges it for tokens. Both
 * exchanges go through accessTokenRequest, which POSTs the form fields from buildAccessTokenParms
 * to the login host and records the tokens, expiry and scope from the JSON reply. Subclasses
 * supply hosts, paths and scope.
 */
package com.bridatix.cloud.onedrive.common;

import android.util.Log;

import com.bridatix.cloud.onedrive.exception.CloudException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebHelper.Callback so the web helper can hand the authorization code back.
 * consumerKey and consumerSecret are sent as client_id and client_secret on every token request.
 */
public abstract class OAuth20CloudContext extends RESTCloudContext implements WebHelper.Callback {

    /**
     * Field names of the OAuth 2.0 token exchange. buildAccessTokenParms sends them as form names
     * and accessTokenRequest reads them as reply keys. ACCESS_TOKEN also names the query parameter
     * that apiRequest adds to API calls.
     */
    protected static final String REDIRECT_URI = "redirect_uri";
    private static final String SCOPE = "scope";

    protected static final String CLIENT_ID = "client_id";
    protected static final String CLIENT_SECRET = "client_secret";
    protected static final String GRANT_TYPE = "grant_type";

    private static final String AUTHORIZATION_CODE = "authorization_code";

    protected static final String REFRESH_TOKEN = "refresh_token";

    protected static final String TOKEN = "token";
    protected static final String ACCESS_TOKEN = "access_token";

    private static final String CODE = "code";

    private static final String TOKEN_TYPE = "token_type";
    private static final String EXPIRES_IN = "expires_in";
    /**
     * Default relative token path, appended to getLoginPathBase for the code exchange;
     * getAccessTokenPath returns it and subclasses may override that method.
     */
    private static final String ACCESS_TOKEN_PATH = "oauth/access_token";
    private static final String AUTHENTICATION_TOKEN = "authentication_token";

    private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";

    public final String consumerKey;
    protected final String consumerSecret;

    private String refreshSecret;
    /**
     * Filled from the token reply by accessTokenRequest; optString yields an empty string when a
     * key is absent, so these are never null after a reply has been parsed.
     */
    private String tokenType;
    private String tokenScope;
    private String authenticationToken;

    /**
     * dateFormat goes to the superclass unchanged; the key and secret are kept for every later
     * token request.
     */
    public OAuth20CloudContext(String consumerKey, String consumerSecret, String dateFormat) {
        super(dateFormat);
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    // ---------- authorization

    public AuthorizationState getAuthorization(WebHelper helper) {
        Log.e("testtest", "OAuth20CloudContext:: getAuthorization() called");
        Log.i("testtest", "OAuth20CloudContext:: getAuthorization(): refresh token : " + (refreshToken != null ? "present" : "none"));
        // A token that checkAccessToken accepts ends the check without any network call.
        if (checkAccessToken()) {
            return AuthorizationState.YES;
        }
        // Only one refresh is tried. If that exchange throws, refreshAccessToken sets refreshToken
        // to null, so the next call goes straight to browser authorization.
        if (refreshToken != null) {
            refreshAccessToken(helper.getCallbackURL());
            if (checkAccessToken()) {
                return AuthorizationState.YES;
            }
        }
        // Starts interactive authorization. The result arrives later through
        // authorizationCallback, which is why DUNNO is returned here.
        helper.authorize (null);
        return AuthorizationState.DUNNO;
    }

    /**
     * Exchanges the key the web helper received for tokens. It returns YES only when the new
     * access token passes checkAccessToken.
     */
    public AuthorizationState authorizationCallback(String authorizationKey, String callbackURL) {
        if (logger.debug()) logger.debug("authorization received for token");
        Log.i("testtest", "OAuth20CloudContext:: authorizationCallback() : received authorization token");

        AuthorizationState state;
        state = getAccessToken(authorizationKey, callbackURL);
        return state;
    }

    /**
     * resetAccessToken is called before the request is made. Any exception, including a
     * non-numeric expires_in, is logged and turns into DUNNO, so callers never see an exception
     * from here.
     */
    private AuthorizationState getAccessToken(String authorizationKey, String callbackurl) {
        Log.i("testtest", "OAuth20CloudContext:: getAccessToken() called");
        AuthorizationState success = AuthorizationState.DUNNO;
        resetAccessToken();
        try {
            String path = getLoginPathBase() + getAccessTokenPath();
            // Produces grant_type=authorization_code with the key sent in the code field.
            String[] params = buildAccessTokenParms(callbackurl, AUTHORIZATION_CODE, CODE, authorizationKey);
            success = accessTokenRequest(path, params);
        } catch (Exception e) {
            if (logger.error()) logger.error("exception getting request token", e);
        }
        return success;
    }

    /**
     * Swaps refreshToken for a new access token with grant_type=refresh_token. The outcome is not
     * returned, so callers check it with checkAccessToken. A failure is logged and clears
     * refreshToken so that it is not tried again.
     */
    protected void refreshAccessToken(String callbackURL) {
        resetAccessToken();
        try {
            String path = getLoginPathBase() + getRefreshAccessTokenPath();
            String[] params = buildAccessTokenParms(callbackURL, REFRESH_TOKEN, REFRESH_TOKEN, refreshToken);
            accessTokenRequest(path, params);
        } catch (Exception e) {
            if (logger.error()) logger.error("exception freshing request token", e);
            Log.e("testtest", "exception freshing request token" + e);
            refreshToken = null;
        }
    }

    /**
     * Parses the JSON reply and returns YES only if the stored token then passes checkAccessToken.
     * Exceptions from the request or the parsing propagate to the caller.
     */
    protected AuthorizationState accessTokenRequest(String path, String[] params) throws CloudException, JSONException, NumberFormatException {
        Log.e("testtest", "OAuth20CloudContext:: accessTokenRequest() called");
        AuthorizationState success = AuthorizationState.DUNNO;
        RequestAndResponse rr = null;
        try {
            rr = RESTRequest(RequestMethod.POST, getLoginHost(), path, params);
            final String content = rr.getResponseContent();
            Log.e("testtest", "OAuth20CloudContext:: accessTokenRequest(), response ~~ :");
            Log.i("testtest", "response length: " + content.length());
            if (content != null) {
                JSONObject token = new JSONObject(content);
                String access_token = token.optString("access_token");
                // If the server omits refresh_token, the current refreshToken is kept, so a
                // refresh grant does not lose the value that it used.
                String refresh_token = token.optString("refresh_token", refreshToken);

                // Epoch-millisecond time at which this token was obtained, stored next to the
                // expires value set below.
                accessToken_acquisition_time = System.currentTimeMillis();
                setAndCheckToken(access_token);
                setRefreshToken(refresh_token);

                tokenType = token.optString(TOKEN_TYPE);
                // An absent expires_in gives an empty string, and Long.parseLong throws
                // NumberFormatException. That happens after the access and refresh tokens have
                // already been set.
                expires = Long.parseLong (token.optString(EXPIRES_IN));
                tokenScope = token.optString(SCOPE);
                authenticationToken = token.optString(AUTHENTICATION_TOKEN);
                if (checkAccessToken()) {
                    success = AuthorizationState.YES;
                }
            }
        } finally {
            // consumeResponse runs whether parsing succeeds or throws.
            if (rr != null) {
                rr.consumeResponse();
            }
        }
        return success;
    }

    /**
     * Returns a flat name/value array, for example {grant_type, refresh_token, refresh_token,
     * <token>, redirect_uri, <callback>, ...}. RESTRequest sends it as a POST form and skips any
     * pair whose value is null.
     */
    protected String[] buildAccessTokenParms(String callbackURL, String grantType, String tokenKey, String token) {
        String[] params = new String[] {
                GRANT_TYPE, grantType,
                tokenKey, token,
                REDIRECT_URI, callbackURL,
                CLIENT_ID, consumerKey,
                CLIENT_SECRET, consumerSecret,
                SCOPE, getRequestedScope()
        };
        return params;
    }

    /**
     * Relative path used for refresh grants, appended to getLoginPathBase.
     */
    public abstract String getRefreshAccessTokenPath();

    /**
     * Host and path-base pairs for the web, login and API endpoints. Token requests use the login
     * pair, and apiRequest uses getApiHost.
     */
    protected abstract String getWebHost();
    protected abstract String getWebPathBase();
    protected abstract String getLoginHost();
    protected abstract String getLoginPathBase();
    protected abstract String getApiHost();
    protected abstract String getApiPathBase();

    protected abstract String getAuthorizePath();
    /**
     * Scope string sent with every token request, both for the code exchange and for refreshes.
     */
    protected abstract String getRequestedScope();

    // ---------- implementation

    @Override
    public void resetSignature() {
        resetAccessToken();
    }

    protected void processAccessTokenResponse(Map<String, String> data) {
        // no-op
    }

    private Map<String, String> queryStringToMap(final String queryString) {
        final Map<String, String> map = new HashMap<String, String>();
        String[] strings = queryString.split("&");
        for (int i = 0; i < strings.length; i++) {
            final String s = strings[i];
            String[] s2 = s.split("=");
            if (s2.length == 2) {
                map.put(s2[0], s2[1]);
            } else {
                if (logger.azzert()) logger.azzert("funky parameter (\"" + s + "\") in query string: " + queryString);
            }
        }
        return map;
    }

    protected String getAccessTokenPath() {
        return ACCESS_TOKEN_PATH;
    }

    /**
     * Turns %2F in the path back into slashes before building the URL. The encoded query has +
     * replaced by %20 and * by %2A, and slashes are left literal; for example, if urlencode yields
     * q=a+b, the query becomes q=a%20b. Empty or null params give a null query.
     */
    @Override
    public String buildURL(final String method, final String host, final int port, final String path, final String[] params) {
        String _path = path.replace("%2F", "/");
        final String query;
        if (params != null && params.length > 0) {
            query = urlencode(params).replace("+", "%20").replace("*", "%2A").replace("%2F", "/");
        } else {
            query = null;
        }
        final String url = buildURL(method, host, port, _path, query);
        return url;
    }

    /**
     * No per-request signing is done, because apiRequest sends the access token as a parameter.
     */
    @Override
    public void sign(final HttpUriRequest req) {}

    private String buildOAuthHeader() {
        final StringBuilder buf = new StringBuilder();
        buf.append("OAuth oauth_version=\"1.0\"");
        buf.append(", oauth_signature_method=\"PLAINTEXT\"");
        String sig;
        buf.append(", ").append(OAUTH_CONSUMER_KEY).append("=\"").append(encode(consumerKey)).append('"');
        if (checkAccessToken()) {
            buf.append(", oauth_token=\"").append(encode(accessToken)).append('"');
            sig = encode(consumerSecret) + '&' + encode(accessSecret);
        } else {
            sig = encode(consumerSecret) + '&';
        }
        buf.append(", oauth_signature=\"").append(sig).append('"');
        return buf.toString();
    }

    private String encode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            final AssertionError a = new AssertionError("UTF-8 isn't available");
            a.initCause(ex);
            throw a;
        }
    }

    /**
     * Returns the whole reply body as a string through getResponseContent.
     */
    protected String apiGetRequestContentString(String path) throws CloudException {
        RequestAndResponse rr = apiGetRequest(path);
        String responseContent = rr.getResponseContent();
        return responseContent;
    }

    /**
     * Hands back the raw entity stream. The RequestAndResponse is not consumed here, so the caller
     * owns the stream and must close it.
     */
    protected InputStream apiGetRequestContentStream(String path) throws Exception {
        RequestAndResponse rr = apiGetRequest(path);
        return rr.response.getEntity().getContent();
    }

    protected InputStream apiPostRequestContentStream(String path) throws Exception {
        RequestAndResponse rr = apiRequest(path, RequestMethod.POST);
        return rr.response.getEntity().getContent();
    }

    protected RequestAndResponse apiGetRequest(String path) throws CloudException {
        return apiRequest(path, RequestMethod.GET);
    }

    protected RequestAndResponse apiDeleteRequest(String path) throws CloudException {
        return apiRequest(path, RequestMethod.DELETE);
    }

    /**
     * Every API call carries the access token as an access_token parameter. For GET and DELETE it
     * goes into the URL; for a POST without a body, RESTRequest sends it as a form field instead.
     */
    protected RequestAndResponse apiRequest(String path, RequestMethod method) throws CloudException {
        String[] params = new String[]{ACCESS_TOKEN, accessToken};
        return RESTRequest(method, getApiHost(), path, params);
    }

}
