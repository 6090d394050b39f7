/*
 * Connects the shared cloud-storage base to OneDrive: it supplies the OAuth 2.0 sign-in, maps
 * directories and files to their cloud ids, rebuilds missing directory chains in the local
 * database, and fetches thumbnails. authorize() builds the authorization URL with a random state
 * value, and startOAuth() installs an AuthorizationReceiver before handing that URL to the base
 * class. When the redirect broadcast comes back, onReceive() forwards it to that receiver. The
 * receiver checks the device id and the state, takes out the code and finishes authorization on a
 * background thread. The callback URL and the intent filter must describe the same address, or the
 * redirect is not caught.
 */
package com.bridatix.cloud.onedrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.PatternMatcher;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.cloud.onedrive.common.CloudContext;
import com.bridatix.cloud.onedrive.common.CloudDirectory;
import com.bridatix.cloud.onedrive.common.CloudFile;
import com.bridatix.cloud.onedrive.common.CloudStorageBase;
import com.bridatix.cloud.onedrive.common.Metadata;
import com.bridatix.cloud.onedrive.common.WebHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Stack;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class OneDrive extends CloudStorageBase<OneDriveContext> implements WebHelper
{
    /**
     * These three values make up the redirect address returned by getCallbackURL(); the empty path
     * leaves a trailing "/" that getCallbackFilter() matches literally.
     */
    private static final String CALLBACK_PATH = "";
    private static final String CALLBACK_HOST = "callback.example";
    private static final String CALLBACK_METHOD = "http";
    
    /**
     * Query parameter names sent in the authorization request; STATE and CODE are also read back
     * from the redirect URI.
     */
    private static final String CLIENT_ID = "client_id";
    private static final String REDIRECT_URI = "redirect_uri";
    private static final String SCOPE = "scope";
    private static final String RESPONSE_TYPE = "response_type";
    private static final String CODE = "code";
    private static final String STATE = "state";

    /**
     * Set by each startOAuth() call and cleared once a response with the right state is consumed,
     * so later redirects are not forwarded.
     */
    private AuthorizationReceiver authorizationReceiver = null;
    /**
     * Random per instance; a redirect is accepted only when its state parameter equals this value.
     */
    private final String state = UUID.randomUUID().toString();

	/**
	 * True until the first sign-in starts, so only the first startOAuth() on this instance asks
	 * the base class to clear its cache.
	 */
	private boolean clearCache;

    public OneDrive()
    {
        super(CloudStorageBase.Type.ONE_DRIVE, 0, CloudStorageSync.AuthType.OAUTH20, false, new OneDriveContext(), true);
        clearCache = true;
    }

	@Override
	protected CloudDirectory instantiateRootNotFoundInDatabase() {
		// The base root is kept but re-pointed: its cloud id becomes the context's root metadata
		// path and its name the path separator "/".
		CloudDirectory root = super.instantiateRootNotFoundInDatabase();
		OneDriveContext context = getContext();
		
		final String rootDirectoryMetadataPath = context.getRootDirectoryMetadataPath();
		root.setCloudId(rootDirectoryMetadataPath);
		root.setName(OneDriveContext.PATH_SEPARATOR);
		
		return root;
	}

	@Override
	protected String getMetadataId(final CloudDirectory _directory) {
	    // OneDrive metadata is addressed by the stored cloud id itself.
	    return _directory.getCloudId();
	}

    @Override
    protected String getMetadataId(final CloudFile _file) {
        return _file.getCloudId();
    }

	@Override
	public String getStorageGatewayFileId(final ASPFile _file) throws FileNotFoundException {
	    if (!(_file instanceof CloudFile)) {
	        throw new FileNotFoundException("not a CloudFile!");
	    }
	    return ((CloudFile)_file).getCloudId();
	}
	
	@Override
	public String getStorageGatewayFileId(int _aspMediaType, String _sourceUrl, String _sourceId) {
		// Only the source URL matters here; the media type and source id are ignored.
		return Metadata.Id.getFileIdFromSourceMediaId(_sourceUrl);
	}

	@Override
	public void setFileStorageGatewayId(final CloudFile file, final String uploadResponse) {
		file.setCloudId(uploadResponse);
	}

	@Override
	protected boolean idsUseBase64() {
		// Cloud ids are stored and compared as they come, without Base64 encoding.
		return false;
	}

	/**
	 * Walks up from the requested id, fetching metadata for each unknown directory until it
	 * reaches one whose parent is already stored, then creates the chain top-down. Example: C's
	 * parent B is unknown and B's parent A is stored; the stack ends as [C, B], B is added under
	 * A, then C under B, and C is returned. A failed or nameless lookup throws
	 * FileNotFoundException before anything is added to the database.
	 */
	@Override
	protected CloudDirectory getDirectoryNotInDatabase(final String _storageGatewayDirectoryId) throws InterruptedException, IOException {
		CloudDirectory result = null;
		
		final Stack<CloudDirectory> notFoundStack = new Stack<>();
		String currCloudId = _storageGatewayDirectoryId;
		CloudDirectory parent = null;
		
		while (parent == null) {
			// A parentless placeholder that only carries the id into the metadata call; the real
			// directory is built later with its parent.
			final CloudDirectory temp = new CloudDirectory(context, null, "");
			temp.setCloudId(currCloudId);
			boolean success = false;
			try {
				success = context.getDirectoryMetadata(temp);
			}
			catch (final Exception _e) {
				// a failed lookup is reported as not found below
			}
			
			if (!success || StringUtils.isEmpty(temp.getName())) {
				throw new FileNotFoundException("File not found with storage gateway id of :" + currCloudId);
			}
			notFoundStack.push(temp);
			final String parentCloudId = temp.getParentCloudId();
			parent = context.getDatabaseHelper().getDirectoryByCloudId(context, parentCloudId);
			if (parent == null) {
				currCloudId = parentCloudId;
			}
		}
		
		// Popping restores top-down order, so each directory's parent is in the database before
		// the child is added.
		while (notFoundStack.size() > 0) {
			final CloudDirectory temp = notFoundStack.pop();
			final CloudDirectory actual = new CloudDirectory(context, parent, temp.getName());
			actual.copyFromDirectory(temp);

			context.getDatabaseHelper().addDirectory(actual);

			parent = actual;
			result = actual;
		}
		
		return result;
	}

	@Override
	protected boolean deleteFileFromDirectory(final CloudDirectory parentDirectory, final String storageGatewayFileId) throws Exception
	{
		// A file that is not listed in the directory counts as deleted, so the result stays true.
		boolean success = true;
		
		final CloudFile file = parentDirectory.getFileByCloudId(storageGatewayFileId);
		if (file != null) {
			success = deleteFile(file);
		} 
		
		return success;
	}

	@Override
	public long getMaximumFileSize()
	{
		// 100 * 1024 * 1024 = 104,857,600 bytes.
		return 100 * 1024 * 1024;
	}

	@Override
	public boolean checkAuthorization() {
		return context.checkAuthorization();
	}

	@Override
	public CloudContext.AuthorizationState getAuthorizationInDevice()
	{
		 final CloudContext.AuthorizationState authorizationState = context.getAuthorization(this);
		 return authorizationState;
	}

	@Override
	public void authorize(String clientId) {
		logger.info("OneDrive:: authorize() called");

		String redirectURI = getCallbackURL();

		// Name/value pairs in order; the state value lets the receiver reject redirects that
		// belong to other sign-ins.
		String[] args = {
				CLIENT_ID, context.consumerKey,
                SCOPE, "wl.signin wl.basic wl.offline_access wl.emails wl.skydrive_update wl.contacts_skydrive",
                RESPONSE_TYPE, "code",
                REDIRECT_URI, redirectURI,
                STATE, state,
                "display", "touch"
		};
		final String url = context.buildURL(context.getWebHost(), context.getWebPathBase() + context.getAuthorizePath(), args);

		startOAuth(url, redirectURI);
	}
	
	@Override
	protected void startOAuth(String url, String callbackURL) {
		Log.i("testtest", "OneDrive:: startOAuth() called");

		// Created before the base class opens the URL, so the receiver exists when the redirect
		// broadcast arrives.
		this.authorizationReceiver = new AuthorizationReceiver(context, callbackURL);

        super.startOAuth(url, callbackURL, clearCache);
		clearCache = false;

        inTheMiddleOfSignIn = true;
	}

	@Override
	public String getCallbackURL(){
		String url = CALLBACK_METHOD + "://"+ CALLBACK_HOST + "/" + CALLBACK_PATH;
		Log.i("testtest", "OneDrive:: getCallbackURL() called : url : " + url);		
		return url;
	}

	@Override
	protected IntentFilter getCallbackFilter() {
		// Matches only a VIEW intent for the exact address from getCallbackURL(); changing either
		// one alone stops the redirect from being caught.
		final IntentFilter callbackFilter = new IntentFilter();

		callbackFilter.addAction(Intent.ACTION_VIEW);
		callbackFilter.addDataScheme("http");
		callbackFilter.addDataAuthority("callback.example", null);
		callbackFilter.addDataPath("/", PatternMatcher.PATTERN_LITERAL);

		return callbackFilter;
	}

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only this action is treated as the sign-in response; any other broadcast goes to the
        // base class.
        if (intent.getAction().contentEquals("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE")) {
            setIsSignedIn(true);

            if (authorizationReceiver != null) {
                authorizationReceiver.onReceive(context, intent);
            }
            // Set after forwarding, so the sync that follows sign-in runs in quick mode.
            quickSyncMode = true;
            logger.info("OneDrive::onReceive:: quickSyncMode -> true");
        } else {
            super.onReceive(context, intent);
        }
    }
    
	@Override
	public InputStream getThumbnail(ImageInfo aspImageInfo) throws FileNotFoundException {
		InputStream inputStream = null;
		final String mediaId = aspImageInfo.getSourceMediaId();

		final long startTime = System.currentTimeMillis();
		if (logger.info()) {
		    logger.info("OneDrive::getThumbnail(" + mediaId + ") starting");
		}		
		try {			
			// The id is the text after the last "/": "folder/abc" gives "abc", and a value with no
			// "/" is used whole because lastIndexOf returns -1.
			String file_id = mediaId.substring(mediaId.lastIndexOf("/") + 1);
			
			CloudFile file = new CloudFile(context, null, null);
			file.setCloudId(file_id);
			final String thumbnailUrl = context.getUrlOfThumbnails(file);
			logger.debug("OneDrive::getThumbnail(), thumbnail URL : " + thumbnailUrl);
			// The FileNotFoundExceptions thrown in this block are caught by the general handler
			// below, so a missing URL or a failed open ends in a null return rather than a thrown
			// exception.
			if (thumbnailUrl == null) {
				throw new FileNotFoundException();
			}
			try {
				URL url = new URL(thumbnailUrl);
				inputStream = url.openStream();
			} catch (Exception e) {
				throw new FileNotFoundException(e.getMessage());
			}
		} catch (JSONException e) {
			logger.error("::getThumbnail~(" + mediaId+ ") error : " + e.toString());
			e.printStackTrace();
			// After a JSON failure only videos get the bundled default image; other media types
			// return null.
			if (aspImageInfo.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
				logger.info("OneDrive::getThumbnail(), video content uses a default thumbnail image");
				AssetManager assetManager = getApplicationContext().getResources().getAssets();
				try {
					inputStream = assetManager.open("clouds/icons/video_thumbnail_default.png");
				} catch (Exception e1) {
				}
			}
		} catch (Exception e) {
			logger.error("::getThumbnail~(" + mediaId+ ") error : " + e.toString());
			e.printStackTrace();
		} finally {
			// Runs on every path, so the timing is logged for successes and failures alike.
			final long endTime = System.currentTimeMillis();
			if (logger.info()) {
			    logger.info("::getThumbnail() took " + (endTime - startTime) + (" millisecond(s)"));
			}
		}

		return inputStream;
	}
	/**
	 * Handles one sign-in response: onReceive() checks it and keeps the authorization code, and
	 * run() passes the code on away from the broadcast thread.
	 */
	private class AuthorizationReceiver extends BroadcastReceiver implements Runnable
	{
		private final Callback callback;
		private final String callbackURL;
		private String authorizationToken;

		public AuthorizationReceiver(final Callback callback, final String callbackURL)
		{
			this.callback = callback;
			this.callbackURL = callbackURL;
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final int id = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1);
			// Responses tagged with another device id, or with none (-1), are ignored, and so are
			// redirects without the state this sign-in sent.
			if (id == getDeviceId())
			{

				final String uriAsString = intent.getStringExtra("OAUTH1_RESPONSE_URI");
				if (uriAsString != null && StringUtils.equals(state, Uri.parse(uriAsString).getQueryParameter(STATE)))
				{
					final Uri uri = Uri.parse(uriAsString);
					// The authorization code arrives as the code query parameter and is kept for
					// run().
					authorizationToken = uri.getQueryParameter(CODE);
					new Thread(this, getName() + " authorizer").start();
					// Clears the outer reference so OneDrive.onReceive() stops forwarding further
					// redirects to this receiver.
					authorizationReceiver = null;
				}
			}
		}

		@Override
		public void run()
		{
			// Without the bypass the code goes to setAuthorizationToken(); with it the callback
			// receives the code and callback URL, then a sync is requested and the authorization
			// state is broadcast.
			if(!bypassStorageGateway()) {
				setAuthorizationToken(authorizationToken);
			} else {
				callback.authorizationCallback(authorizationToken,callbackURL, bypassStorageGateway);
				requestSync();
				broadcastAuthorizationState();
			}
		}
	}
}
