package com.bridatix.cloud.alibaba.common;

import com.bridatix.cloud.alibaba.exception.CloudException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context implementation for cloud drives that support OAuth 2.0.
 */
public abstract class OAuth20CloudContext extends RESTCloudContext implements WebHelper.Callback {

  protected static final String ACCESS_TOKEN = "access_token";
  private static final String EXPIRES_IN = "expires_in";
  private static final String TOKEN_TYPE = "token_type";
  private static final String SCOPE = "scope";
  private static final String CODE = "code";
  private static final String AUTHORIZATION_CODE = "authorization_code";
  private static final String AUTHENTICATION_TOKEN = "authentication_token";
  private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";

  protected static final String CLIENT_ID = "client_id";
  protected static final String TOKEN = "token";
  protected static final String REDIRECT_URI = "redirect_uri";
  protected static final String REFRESH_TOKEN = "refresh_token";
  protected static final String GRANT_TYPE = "grant_type";
  protected static final String CLIENT_SECRET = "client_secret";
  private static final String ACCESS_TOKEN_PATH = "oauth/access_token";
  private String tokenType;
  private String tokenScope;
  private String authenticationToken;
  private String refreshSecret;

  public final String consumerKey;
  protected final String consumerSecret;

  /**
   * consumerKey and consumerSecret identify the app to the cloud; rfc3339Format is passed straight
   * to the base context.
   */
  public OAuth20CloudContext(String consumerKey,  String consumerSecret, String rfc3339Format) {
    super(rfc3339Format);
    this.consumerKey = consumerKey;
    this.consumerSecret = consumerSecret;
  }

  public CloudContext.AuthorizationState getAuthorization(WebHelper webHelper) {
    logger.error("OAuth20CloudContext:: getAuthorization() called");
    logger.info("OAuth20CloudContext:: getAuthorization(): has refresh token : " + 
    		(refreshToken != null));
    CloudContext.AuthorizationState state;
    // A valid access token means authorized now; otherwise the browser flow starts and the outcome
    // stays DUNNO until authorizationCallback delivers a code.
    if (checkAccessToken()) {
      state = CloudContext.AuthorizationState.YES;
    } else {
      webHelper.authorize(null);
      state = CloudContext.AuthorizationState.DUNNO;
    }
    return state;
  }

  public CloudContext.AuthorizationState authorizationCallback(String token, String callbackURL) {

    if (logger.debug()) {
      logger.debug("authorization received");
    }
    logger.info("OAuth20CloudContext:: authorizationCallback() : received authorization token");    
    return getAccessToken(token, callbackURL);
  }

  /**
   * Utility method that translates the response body (in query string format) into a map of
   * key/value pairs.
   * 
   * @param content The response body.
   * @return The key/value pairs of the query string.
   */
  private Map<String, String> queryStringToMap(final String content) {
    final Map<String, String> map = new HashMap<String, String>();
    // Turns "a=1&b=2" into {a=1, b=2}. Pairs without exactly one '=' ("x" or "a=b=c") are skipped,
    // values are not URL-decoded, and a repeated key keeps its last value.
    final String[] strings = content.split("&");
    for (int i = 0; i < strings.length; i++) {
      final String param = strings[i];
      final String[] params = param.split("=");
      if (params.length == 2) {
        map.put(params[0], params[1]);
      } else if (logger.azzert()) {
        logger.azzert("funky parameter (\"" + param + "\") in query string: " + content);
      }
    }
    return map;
  }

  protected String getAccessTokenPath() {
    return ACCESS_TOKEN_PATH;
  }

  /**
   * Additional processing of the Access Token response content. This method is used to stash away any additional
   * information in the response key/value pairs that are cloud-specific.
   * 
   * @param responseMap The response body.
   */
  protected void processAccessTokenResponse(final Map<String, String> responseMap) {
  }

  /**
   * Retrieves the access token from the cloud.
   * 
   * @param authorizationCode The authorization code received from the cloud.
   * @return the resulting authorization state.
   */
  private CloudContext.AuthorizationState getAccessToken(String authorizationCode, String callbackURL) {
	logger.info("OAuth20CloudContext:: getAccessToken() called");
    /*
     * Get an access token.
     */
    CloudContext.AuthorizationState success = CloudContext.AuthorizationState.DUNNO;
    // The old token is cleared first, so a failed exchange leaves no token behind.
    resetAccessToken();
    try {
      final String path = getLoginPathBase() + getAccessTokenPath();
      final String[] params = buildAccessTokenParms(callbackURL, AUTHORIZATION_CODE, CODE, authorizationCode);
      // Any exception is logged and swallowed, so the caller gets DUNNO instead of an exception.
      success = accessTokenRequest(path, params);
    } catch (final Exception e) {
      if (logger.error()) {
        logger.error("exception getting request token", e);
      }
    }
    return success;
  }

  /**
   * Refresh the access token from the cloud.
   * 
   */
  protected void refreshAccessToken(final String callbackURL) {
    /*
     * Refresh the access token.
     */
    resetAccessToken();
    try {
      final String path = getLoginPathBase() + getRefreshAccessTokenPath();
      String[] params = buildAccessTokenParms(callbackURL, REFRESH_TOKEN, REFRESH_TOKEN, refreshToken);
      // The old access token is cleared before the refresh, so a failed refresh leaves the context
      // with no access token.
      accessTokenRequest(path, params);
    } catch (final Exception e) {
      if (logger.error()) {
        logger.error("exception freshing request token", e);
      }
      logger.error("exception freshing request token" + e);
      // After a failed refresh the refresh token is dropped too, so the next authorization cannot
      // try it again.
      refreshToken = null;
     
    }
  }

  protected CloudContext.AuthorizationState accessTokenRequest(final String path, final String params[]) throws CloudException,
      JSONException, NumberFormatException {
	  logger.error("OAuth20CloudContext:: accessTokenRequest() called");
    CloudContext.AuthorizationState authorizationState = CloudContext.AuthorizationState.DUNNO;
    HttpCloudContext.RequestAndResponse requestAndResponse = null;
    try {
      // The token request goes to the login host, not the API host.
      requestAndResponse = RESTRequest(HttpCloudContext.RequestMethod.POST, getLoginHost(), path, params);
      final String content = requestAndResponse.getResponseContent();
      logger.error("OAuth20CloudContext:: accessTokenRequest(), response ~~ :");
      // A null body stores nothing, and the previous token stays cleared.
      if (content != null) {
        JSONObject tokenInfo= new JSONObject(content);
        String accessToken = tokenInfo.optString(ACCESS_TOKEN);
        String refreshToken = tokenInfo.optString("refresh_token", this.refreshToken);
        // The acquisition time is taken when the response arrives, so the expiry counts from here.
        accessToken_acquisition_time = System.currentTimeMillis(); /* update access token acq time */
		setAndCheckToken(accessToken);
		setRefreshToken(refreshToken);
		tokenType = tokenInfo.optString(TOKEN_TYPE);
		// A missing expires_in gives an empty string, and the NumberFormatException reaches the
		// caller after the tokens have already been stored.
		expires = Long.parseLong(tokenInfo.optString(EXPIRES_IN)); 
		tokenScope = tokenInfo.optString(SCOPE);
		authenticationToken = tokenInfo.optString(AUTHENTICATION_TOKEN);
		if (checkAccessToken()) {
		  authorizationState = CloudContext.AuthorizationState.YES;
		}
      }
    } finally {
      if (requestAndResponse != null) {
        // The response is consumed in finally, so the connection is released even when JSON
        // parsing throws.
        requestAndResponse.consumeResponse();
      }
    }
    return authorizationState;
  }

  /*
   * Generates the appropriate parameters for the access token request. @return String array containing the
   * parameters.
   */
  protected String[] buildAccessTokenParms(String callbackURL, String grant_type, String tokenType, String token) {
    final String[] params = AUTHORIZATION_CODE.equals(grant_type)
        ? new String[] { GRANT_TYPE, grant_type, tokenType, token, REDIRECT_URI, callbackURL, CLIENT_ID, consumerKey,
            CLIENT_SECRET, consumerSecret, SCOPE, getRequestedScope() }
        : new String[] { GRANT_TYPE, grant_type, REFRESH_TOKEN, refreshToken, SCOPE, getRequestedScope() };
    return params;
  }

  @Override
  public void resetSignature() {
    resetAccessToken();
  }

  @Override
  public String buildURL(final String method, final String host, final int port, final String target,
      final String[] params) {
    // Encoded slashes in the target become real path separators again, so "a%2Fb" is sent as
    // "a/b".
    final String modifiedTarget = target.replace("%2F", "/");
    String query = null;
    if ((params != null) && (params.length > 0)) {
      query = urlencode(params);
      // OAuth encodes these differently
      query = query.replace("+", "%20").replace("*", "%2A").replace("%2F", "/");
    }
    return buildURL(method, host, port, modifiedTarget, query);
  }
  
  // Requests are not signed; the access token is passed as a parameter instead.
  @Override
  public void sign(HttpUriRequest req) {
	  
  }

  private String buildOAuthHeader() {
    final StringBuilder buf = new StringBuilder();
    String signature;
    buf.append("OAuth oauth_version=\"1.0\"").append(", oauth_signature_method=\"PLAINTEXT\"");
    buf.append(", oauth_consumer_key=\"").append(encode(consumerKey)).append("\"");
    if (checkAccessToken()) {
      buf.append(", oauth_token=\"").append(encode(accessToken)).append("\"");
      // The PLAINTEXT signature is consumerSecret + "&" + tokenSecret. With no valid token it is
      // just "secret&".
      signature = encode(consumerSecret) + "&" + encode(accessSecret);
    } else {
      signature = encode(consumerSecret) + "&";
    }
    buf.append(", oauth_signature=\"").append(signature).append("\"");
    return buf.toString();
  }

  private String encode(final String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      // Java requires every platform to support UTF-8, so this branch is treated as impossible.
      AssertionError ae = new AssertionError("UTF-8 isn't available");
      ae.initCause(ex);
      throw ae;
    }
  }

  /**
   * Does a GET request with the supplied path, returning the content as a String.
   * 
   * @param path The request path.
   * @return The response body.
   */
  protected String apiGetRequestContentString(String path) throws CloudException {
      final HttpCloudContext.RequestAndResponse requestAndResponse = apiGetRequest(path);
      final String content = requestAndResponse.getResponseContent();
    return content;
  }
  
  /**
   * Does a GET request with the supplied path, returning the content's InputStream.
   * 
   * @param path
   *            The request path.
   * @return InputStream of the content.
   */
  protected InputStream apiGetRequestContentStream(final String path) throws Exception {
    final HttpCloudContext.RequestAndResponse requestAndResponse = apiGetRequest(path);
    // The caller owns the returned stream and must close it. The response is not consumed here.
    return requestAndResponse.response.getEntity().getContent();
  }
  
  /**
   * Does a POST request with the supplied path, returning the content's InputStream.
   * 
   * @param path
   *            The request path.
   * @return InputStream of the content.
   */
  protected InputStream apiPostRequestContentStream(final String path) throws Exception {
    final HttpCloudContext.RequestAndResponse requestAndResponse = apiRequest(path,
    		HttpCloudContext.RequestMethod.POST);
    return requestAndResponse.response.getEntity().getContent();
  }
  
  /**
   * Does a GET request with the supplied path.
   * 
   * @param path The request path.
   * @return The request and its response.
   */
  protected HttpCloudContext.RequestAndResponse apiGetRequest(final String path) throws CloudException {
    return apiRequest(path, HttpCloudContext.RequestMethod.GET);
  }

  /* Does a DELETE request with the supplied path.
  * @param path
  * @return The request and its response.
  * @throws CloudException
  */
 protected HttpCloudContext.RequestAndResponse apiDeleteRequest(String path)
         throws CloudException {
     return apiRequest(path, HttpCloudContext.RequestMethod.DELETE);
 }
  
  protected HttpCloudContext.RequestAndResponse apiRequest(final String path, HttpCloudContext.RequestMethod requestMethod)
      throws CloudException {
    final String[] params =
      { ACCESS_TOKEN, accessToken };
    final HttpCloudContext.RequestAndResponse requestAndResponse = RESTRequest(requestMethod, getApiHost(), path, params);
    return requestAndResponse;
  }
  
  protected abstract String getAuthorizePath();

  protected abstract String getRequestedScope();
  
  protected abstract String getApiHost();

  protected abstract String getWebHost();

  protected abstract String getLoginHost();

  protected abstract String getWebPathBase();

  protected abstract String getApiPathBase();
  public abstract String getRefreshAccessTokenPath();
  protected abstract String getLoginPathBase();
  
  
}
