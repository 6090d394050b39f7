/*
 * Connects Dropbox to the shared CloudStorageBase flow, covering OAuth 1.0 sign-in, thumbnail
 * streaming and deletion by path. authorize builds the authorize URL from the request token and
 * opens it through startOAuth, which sets up a fresh AuthorizationReceiver. onReceive routes the
 * callback broadcast to that receiver. The receiver reads oauth_token from the callback URI and
 * either stores it or hands it to the context's callback on a new thread. While
 * waitingToGetOauthResponse is set, getAuthorizationInDevice does not ask the context.
 */
package com.bridatix.cloud.dropbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.cloud.dropbox.common.CloudContext;
import com.bridatix.cloud.dropbox.common.CloudFile;
import com.bridatix.cloud.dropbox.common.CloudStorageBase;
import com.bridatix.cloud.dropbox.common.WebHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

public class DropBox extends CloudStorageBase<DropBoxContext> implements WebHelper {
    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String OAUTH_CALLBACK = "oauth_callback";
    /**
     * Lowercase suffixes compared against the lowercased media id, so "Photo.JPG" matches ".jpg".
     */
    private static final String[] SUPPORTED_THUMB_EXT = { ".jpg", ".jpeg", ".png", ".tiff", ".tif", ".gif", ".bmp" };

    /**
     * Set by each startOAuth and cleared by the receiver once it has read a token; while null,
     * onReceive does not forward OAuth responses.
     */
    private AuthorizationReceiver authorizationReceiver = null;
    /**
     * True only until the first startOAuth call completes.
     */
    private boolean clearCache = true;

    public DropBox() {
        super(Type.DROP_BOX, 0, CloudStorageSync.AuthType.OAUTH10, false, new DropBoxContext(), true);
    }

    @Override
    protected CloudContext.AuthorizationState getAuthorizationInDevice() {
        // Stays DUNNO while a sign-in page is open, so a half-finished sign-in is reported as
        // neither YES nor NO.
        CloudContext.AuthorizationState authorized = CloudContext.AuthorizationState.DUNNO;
        if (!waitingToGetOauthResponse) {
            authorized = context.getAuthorization(this);
        }

        logger.info("DropBox::getAuthorizationInDevice(), waitingToGetOauthResponse = " +
                waitingToGetOauthResponse + ", AuthorizationState = " + authorized);
        return authorized;
    }

    @Override
    public void authorize(String requestToken) {
    	logger.info("DropBox::authorize() called");
        String callbackURL = "aspoauth:///";
        // Alternating name and value entries: oauth_token with the request token, then
        // oauth_callback with the custom-scheme URL that getCallbackFilter listens for.
        String[] authParams = { OAUTH_TOKEN, requestToken, OAUTH_CALLBACK, callbackURL };
        String url = context.buildURL(context.getWebHost(), context.getPathBase() + context.getAuthorizePath(), authParams);
        startOAuth(url, requestToken);
    }

	@Override
    protected void startOAuth(final String url, final String callbackURL) {
		logger.info("DropBox::startOAuth() called");
        // A new receiver per attempt replaces any earlier one; the context is passed in as the
        // Callback it reports to when the storage gateway is bypassed.
        authorizationReceiver = new AuthorizationReceiver(context);
        // the browser cache is cleared only on the first OAuth start
        startOAuth(url, callbackURL, clearCache);
        clearCache = false;
    }

    @Override
    public String getCallbackURL() {
        return "aspoauth:///";
    }
    
    @Override
    protected IntentFilter getCallbackFilter() {
        IntentFilter callbackFilter = new IntentFilter();
        callbackFilter.addAction(Intent.ACTION_VIEW);
        // Matches VIEW intents whose URI scheme is aspoauth, the same scheme returned by
        // getCallbackURL.
        callbackFilter.addDataScheme("aspoauth");

        return callbackFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Marks the account signed in, forwards the intent to the pending receiver, and only then
        // clears the waiting flag so authorization is queried again.
        if (action.contentEquals("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE")) {
        	logger.info("DropBox::onReceive(), receive CLOUD_OAUTH1_RESPONSE");
        	setIsSignedIn(true);
            // Null when no attempt is pending or the receiver has already taken a token; the
            // response is then not forwarded.
            if (authorizationReceiver != null) {
                authorizationReceiver.onReceive(context, intent);
            }
            waitingToGetOauthResponse = false;
        }
        else if(action.contentEquals("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTHWEBVIEW_CLOSED")) {
        	// The sign-in view closed without a response; clearing the flag lets
        	// getAuthorizationInDevice query the context again.
        	logger.info("DropBox::onReceive(), receive CLOUD_OAUTHWEBVIEW_CLOSED");
        	waitingToGetOauthResponse = false;
        } else {
            // Every other action goes to the base class.
            super.onReceive(context, intent);
        }
    }

    /**
     * Returns null for files whose extension is not an image type, and throws
     * FileNotFoundException for a missing media id or any failure while fetching.
     */
    @Override
    public InputStream getThumbnail(ImageInfo imageInfo) throws FileNotFoundException {
        InputStream inputStream = null;
        long startTime = System.currentTimeMillis();
        try {
            String mediaId = imageInfo.getSourceMediaId();
            
            if (mediaId == null)
                throw new FileNotFoundException("no mediaId in getThumbnail() request");
            if (logger.info())
                logger.info("DropBox::getThumbnail(" + mediaId + ") starting");

            // media type 3 is video
            if (imageInfo.getMediaType() == 3) {
                // Videos get a bundled asset image and no request is sent to Dropbox.
                logger.info("DropBox::getThumbnail(), video content uses a default thumbnail image");
                inputStream = getApplicationContext().getResources().getAssets().open("clouds/icons/video_thumbnail_default.png");
            }
            else {
                // only request thumbnails for image file extensions
                if (!isValidThumbnailExt(mediaId)) {
                    if (logger.debug())
                        logger.debug("DropBox::getThumbnail: not supported for: " + mediaId);
                    // Unsupported types return null instead of throwing.
                    return null;
                }
                

                // The size comes from ThumbnailSize.floor applied to the preferred dimensions; the
                // thumbnail is always requested as JPEG whatever the source format.
                DropBoxContext.ThumbnailSize optimalSize = DropBoxContext.ThumbnailSize.floor(preferredThumbnailWidth, preferredThumbnailHeight);
                inputStream = context.getThumbnailStream(mediaId, DropBoxContext.ThumbnailFormat.jpeg, optimalSize);
            }
        } catch (Exception e) {
        	if(logger.error())
                logger.error("exception getting thumbnail", e);
            // Failures, including the missing-id case above, are rethrown as FileNotFoundException
            // carrying only the message, so callers handle one exception type.
            throw new FileNotFoundException(e.getMessage());
        } finally {
            // Runs on every exit path, including the null return and the throw, so the timing is
            // always logged.
            long endTime = System.currentTimeMillis();
            if(logger.info())
            	logger.info("DropBox::getThumbnail() took " + (endTime-startTime) + " millisecond(s)");
        }

        return inputStream;
    }
    
    /**
     * Null gives false. Matching is by suffix after lowercasing with Locale.US, so "/a/b.TIFF" is
     * true and "/a/b.png.txt" is false.
     */
    private boolean isValidThumbnailExt(String filePath) {
    	boolean isValidThumbnailExt = false;
    	
    	if(filePath != null) {
    		String filePathLC = filePath.toLowerCase( Locale.US );
    		
		   for( String ext: SUPPORTED_THUMB_EXT ) {
			   if( filePathLC.endsWith( ext )) {
				   isValidThumbnailExt = true;
				   break;
			   }
		   }
    	}
    	
    	return isValidThumbnailExt;
    }
        
	@Override
	protected boolean idsUseBase64() {
		// Tells the base class that cloud ids for this storage are not Base64 encoded.
		return false;
	}

    @Override
    public boolean deleteFile(int aspMediaType, String sourceUrl, String sourceId) {
    	logger.info("DropBox::deleteFile(ISS), sourceUrl = " + sourceUrl + ", sourceId = " + sourceId);
        boolean success = false;
        // A bare file with no parent or name whose only data is the source id. super.deleteFile is
        // called directly, because this class's deleteFile(CloudFile) would overwrite that id with
        // the file's path.
        CloudFile file = new CloudFile(getContext(), null, null);
        file.setCloudId(sourceId);

        try {
            success = super.deleteFile(file);
        } catch (Exception e) {
        	// Errors are logged and reported as false.
        	if(logger.error())
                logger.error("exception deleting file", e);
        }

        return success;
    }

    @Override
    public boolean deleteFile(CloudFile file) throws Exception {
        // Dropbox files are addressed by path, so the path is copied into the cloud id before the
        // base delete.
        String fileId = file.getPath();
        file.setCloudId(fileId);
        return super.deleteFile(file);
    }

    @Override
    public long getMaximumFileSize() {
        return -1;
    }

    /**
     * Consumes one OAuth 1.0 callback for this device; it is Runnable so the gateway-bypass
     * callback can run off the receiving thread.
     */
    private class AuthorizationReceiver extends BroadcastReceiver implements Runnable {
        private final Callback callback;
        private String authorizationToken;

        public AuthorizationReceiver(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1);

            // Broadcasts for other devices are ignored; a missing extra reads as -1.
            if (id == getDeviceId().intValue()) {
                String uriAsString = intent.getStringExtra("OAUTH1_RESPONSE_URI");

                if (uriAsString != null) {
                    Uri callbackURI = Uri.parse(uriAsString);
                    // The token is read from the oauth_token query parameter of the callback URI.
                    authorizationToken = callbackURI.getQueryParameter(OAUTH_TOKEN);

                    // With the gateway in use the token is stored directly; when bypassed, the
                    // callback runs on a new thread named after this storage.
                    if (!bypassStorageGateway) {
                        setAuthorizationToken(authorizationToken);
                    } else {
                        new Thread(this, getName() + " authorizer").start();
                    }

                    // Detaches the receiver only after a URI was present, so later responses are
                    // not forwarded to it.
                    authorizationReceiver = null;
                }
            }
        }

        @Override
        public void run() {
            // Sends the token with a null secret and the current bypass flag.
            callback.authorizationCallback(authorizationToken, null, bypassStorageGateway);
        }
    }
}
