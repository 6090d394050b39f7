/*
 * Runs the OAuth 1.0 three-step sign-in for a REST cloud context and signs its requests with a
 * PLAINTEXT Authorization header. getAuthorization is meant to be called repeatedly. The first
 * call fetches a request token and sends the user to authorize it. A later call swaps that request
 * token for an access token, and a failed swap clears the request token so the cycle starts over.
 * The request token and secret live in this class, while the access pair is inherited and read by
 * buildOAuthHeader whenever sign is called; token responses are form-encoded bodies parsed by
 * queryStringToMap.
 */
package com.bridatix.cloud.dropbox.common;

import android.util.Log;

import com.bridatix.cloud.dropbox.exception.CloudException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class OAuth10CloudContext extends RESTCloudContext implements WebHelper.Callback {

	private static final String OAUTH_CONSUMER_KEY		= "oauth_consumer_key";
	private static final String OAUTH_TOKEN				= "oauth_token";
	private static final String OAUTH_TOKEN_SECRET		= "oauth_token_secret";
    private static final String REQUEST_TOKEN_PATH		= "oauth/request_token";
    private static final String AUTHORIZE_PATH			= "oauth/authorize";
    private static final String ACCESS_TOKEN_PATH		= "oauth/access_token";

	/**
	 * Consumer credentials are fixed for the object's life; the secret is used only as the first
	 * half of the PLAINTEXT signature.
	 */
	private final String consumerKey;
	private final String consumerSecret;
	/**
	 * Pending request token; null means no authorization round is in progress, which
	 * getAuthorization uses to choose between fetching a new token and exchanging the existing
	 * one.
	 */
	private String requestToken = null;
	private String requestSecret;

	public OAuth10CloudContext(String consumerKey, String consumerSecret, String iso8601TimeFormat) {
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
        // Three outcomes: YES with a valid access token, NO when a token request or exchange
        // fails, DUNNO while the user is still expected to approve the request token in the
        // browser.
        if(checkAccessToken()) {
            result = AuthorizationState.YES;
        } else {
            if (requestToken == null) {
            	Log.i("INFO", "dropbox request token = null");	
                getRequestTokenAndSecret();
                // getRequestTokenAndSecret leaves requestToken null on any failure, so checking it
                // again tells whether the request worked.
                if (requestToken == null) {
                    result = AuthorizationState.NO;
                } else {
                    webHelper.authorize(requestToken);
                    result = AuthorizationState.DUNNO;
                }
            } else {
                // With a request token pending from an earlier call, this call tries the exchange
                // for an access token.
                if (getAccessTokenAndSecret()) {
                    result = AuthorizationState.YES;
                } else {
                    // Dropping the failed request token makes the next call start over with a
                    // fresh one instead of repeating the same exchange.
                    resetRequestTokenAndSecret();
                    result = AuthorizationState.NO;
                }
            }
		}
        return result;
	}

	public AuthorizationState authorizationCallback(String data, String callbackURLStr) {
		final AuthorizationState retval;

        // the token passed back by the callback must match our pending request token
		if (!StringUtils.equals(data, requestToken)) {
			// assume that this is some other authorization that got lost in the shuffle
			// do not change the authorization state
			retval = AuthorizationState.NO;
		} else {
			if (logger.debug()) {
				logger.debug("authorization received for token: " + requestToken);
			}
			// No access token is fetched here; the exchange happens on the next getAuthorization
			// call while requestToken is still set.
			retval = AuthorizationState.YES;
		}
		return retval;
	}

	protected void getRequestTokenAndSecret() {
        logger.info("OAuth10CloudContext::getRequestTokenAndSecret() called");
        // Clearing first means any failure below leaves requestToken null, which getAuthorization
        // reads as NO.
        resetRequestTokenAndSecret();
        try {
        	// Base and relative path are joined with no separator added, so a base of "1/" gives
        	// "1/oauth/request_token".
        	String path = getPathBase() + getRequestTokenPath();
            RequestAndResponse response = RESTRequest(RequestMethod.POST, getApiHost(), path, null);
            String content = response.getResponseContent();
            if(content != null) {
            	Map<String, String> map = queryStringToMap(content);
            	String newToken = map.get(OAUTH_TOKEN);
            	String newSecret = map.get(OAUTH_TOKEN_SECRET);
            	// Token and secret are stored only as a pair; a response carrying just one of them
            	// is ignored.
            	if((newToken != null) && (newSecret != null)) {
            		requestToken = newToken;
            		requestSecret = newSecret;
            	}
            }
            response.consumeResponse();

        } catch(CloudException exception) {
            if(logger.error()) {
                logger.error("exception getting request token", exception);
            }
        }
    }

    private boolean getAccessTokenAndSecret() {

        boolean result = false;
        // The request pair is placed in the inherited access fields that buildOAuthHeader reads,
        // so a header built for this POST can carry the request token as oauth_token and its
        // secret in the signature.
        accessToken = requestToken;
        accessSecret = requestSecret;
        try {
        	String path = getPathBase() + getAccessTokenPath();
        	logger.info("OAuth10CloudContext::getAccessTokenAndSecret(), path = " + path);
            RequestAndResponse response = RESTRequest(RequestMethod.POST, getApiHost(), path, null);
            String content = response.getResponseContent();
            logger.info("OAuth10CloudContext::getAccessTokenAndSecret(), content received = " + (content != null));
            if(content != null) {
                Map<String, String> map = queryStringToMap(content);
                String newToken = map.get(OAUTH_TOKEN);
                String newSecret = map.get(OAUTH_TOKEN_SECRET);
                if((newToken != null) && (newSecret != null)) {
                    // Only when both values are present does the method store the real access
                    // pair, pass the whole parsed map to processAccessTokenResponse so subclasses
                    // can read extra fields, and report true.
                    setAndCheckAccessTokenAndSecret(newToken, newSecret);
                    processAccessTokenResponse(map);
                    result = true;
                } else {
                    resetAccessTokenAndSecret();
                }
            } else {
            	// Null content drops the temporary token. Content lacking token or secret drops it
            	// too, and the method returns false.
            	resetAccessTokenAndSecret();
            }
            response.consumeResponse();

        } catch(CloudException exception) {
            if(logger.error()) {
                logger.error("exception getting request token", exception);
            }
            // A CloudException also clears the temporary access pair, so the request token is not
            // left posing as an access token.
            resetAccessTokenAndSecret();
        }
        return result;
    }

    /**
     * Public so callers can abandon a pending authorization; getAuthorization also calls it after
     * a failed exchange.
     */
    public void resetRequestTokenAndSecret() {
        logger.info("OAuth10CloudContext::resetRequestTokenAndSecret() called");
        requestToken = null;
        requestSecret = null;
    }
    
	@Override
    public void resetSignature() {
        resetAccessTokenAndSecret();
    }

	@SuppressWarnings("UnusedParameters")
	protected void processAccessTokenResponse(Map<String,String> map) {
		//do nothing.  This is here so that other protocols may override behavior.
	}

	/**
	 * Splits a form-encoded body into key/value pairs without URL-decoding. For
	 * "oauth_token=ab&oauth_token_secret=cd" the map gets two entries; fields such as "x", "x=" or
	 * "a=b=c" do not split into exactly two parts and are skipped, and a repeated key keeps its
	 * last value.
	 */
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
                if(logger.debug()) {
                    logger.debug("funky parameter (\"" + field + "\") in query string: " + string);
                }
            }
        }
        return map;
    }

    /*
     * OAuth methods:
     */

    protected abstract String getApiHost();

    protected abstract String getWebHost();

    protected abstract String getPathBase();

    /**
     * The relative token paths are overridable so a subclass can point at other endpoints; each is
     * appended to getPathBase().
     */
    protected String getRequestTokenPath() {
        return REQUEST_TOKEN_PATH;
    }
    
    public String getAuthorizePath() {
    	return AUTHORIZE_PATH;
    }

    protected String getAccessTokenPath() {
        return ACCESS_TOKEN_PATH;
    }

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
        	// The inherited urlencode does the encoding, then '+' becomes %20 and '*' becomes %2A,
        	// so an encoded "a+b*" ends as "a%20b%2A".
        	search = urlencode(query).replace("+", "%20").replace("*", "%2A");
        }
        // Delegates to the overload taking a finished query string; a null or empty array gives a
        // null query.
        String urlStr = buildURL(protocol, host, port, path, search);
        return urlStr;
    }

	/**
	 * Adds the OAuth Authorization header to the request.
	 */
    @Override
    public void sign(HttpUriRequest request) {
        request.addHeader("Authorization", buildOAuthHeader());
    }
    
    /**
     * Builds a PLAINTEXT OAuth 1.0 header; the token and its secret are included once an access token is set.
     * @return oauth header value
     */
    private String buildOAuthHeader() {
        StringBuilder buf = new StringBuilder();
        // Example with consumer key "k", secret "s" and no access token: OAuth
        // oauth_version="1.0", oauth_signature_method="PLAINTEXT", oauth_consumer_key="k",
        // oauth_signature="s&".
        buf.append("OAuth oauth_version=\"1.0\"");
        buf.append(", oauth_signature_method=\"PLAINTEXT\"");
        buf.append(", oauth_consumer_key=\"").append(encode(consumerKey)).append("\"");
        String sig;
        // With access token "t" and secret "x" an oauth_token="t" part is added and the signature
        // becomes "s&x"; under PLAINTEXT the signature is just the encoded secrets joined by '&'.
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

    /*
     * OAuth utils
     */

    private String encode(String string) {
        String encodedString;
        try {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // rethrown as an AssertionError instead of being declared; URLEncoder writes a space
            // as '+'.
            encodedString = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            AssertionError ae = new AssertionError("UTF-8 isn't available");
            ae.initCause(ex);
            throw ae;
        }
        return encodedString;
    }
        
    /**
     * Both accessors return null when no authorization round is pending.
     */
    public String getRequestToken() {
        return requestToken;
    }
    
    public String getRequestSecret() {
        return requestSecret;
    }
    
}
