/*
 * Connects CloudStorageBase to an external cloud agent, reached through mCloudManager, which
 * performs sign-in and token retrieval; results come back as broadcasts. startOAuth registers
 * mAlibabaCloudLogInReceiver and asks either for a token or for a sign-in. When the token arrives,
 * the receiver stores it and sends a local CLOUD_OAUTH1_RESPONSE broadcast tagged with the device
 * id. onReceive handles that broadcast by marking the session signed in and handing the intent to
 * any pending AuthorizationReceiver. Files and directories are identified by the cloud ids they
 * carry, and getDirectoryNotInDatabase fetches unknown directories remotely, together with their
 * unknown ancestors.
 */
package com.bridatix.cloud.alibaba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.cloud.alibaba.common.CloudContext;
import com.bridatix.cloud.alibaba.common.CloudDirectory;
import com.bridatix.cloud.alibaba.common.CloudFile;
import com.bridatix.cloud.alibaba.common.CloudStorageBase;
import com.bridatix.cloud.alibaba.common.Metadata;
import com.bridatix.cloud.alibaba.common.WebHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class Alibaba extends CloudStorageBase<AlibabaContext> implements
		WebHelper  {

	private static final String CLIENT_ID = "client_id";
	private static final String CODE = "code";
	private static final String RESPONSE_TYPE = "response_type";
	private static final String REDIRECT_URI = "redirect_uri";
	private static final String SCOPE = "scope";
	private static final String CALLBACK_METHOD = "http";
	private static final String CALLBACK_HOST = "oauth-callback.example";
	private static final String CALLBACK_PATH = "";

	private AuthorizationReceiver authorizationReceiver = null;
	/**
	 * Only the first startOAuth(url, callbackURL) call passes true; every later call passes false.
	 */
	private boolean clearCache = true;

	/**
	 * Registered on the application context by registerAlibabaCloudReceiver and unregistered on
	 * reset or once the OAuth response is handled.
	 */
	private final BroadcastReceiver mAlibabaCloudLogInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			final String action = receivedIntent.getAction();
			logger.debug("Alibaba::mAlibabaCloudLogInReceiver:onReceive - " + action);
			if ("com.sec.android.cloudagent.ACTION_ACCOUNT_SIGNED_IN".equals(action)) {
				// A sign-in broadcast whose "result" extra is false or missing triggers nothing.
				if (receivedIntent.getBooleanExtra("result", false)) {
					// The pending-request flag keeps a second token request from starting while
					// one is outstanding.
					if (!mCloudManager.getStatusOfTokenBeingRequested()) {
						mCloudManager.requestGetToken();
					}
					logger.info("Alibaba::mAlibabaCloudLogInReceiver:onReceive - CLOUD_ACTION_SIGNED_IN");
				}
			} else if ("com.sec.android.cloudagent.ACTION_RESPONSE_TOKEN".equals(action)) {
				logger.info("Alibaba::mAlibabaCloudLogInReceiver:onReceive - CLOUD_ACTION_RESPONSE_TOKEN");
				// Cleared first so that later sign-ins or startOAuth calls can ask for a token
				// again.
				mCloudManager.setStateOfTokenBeingRequested(false);
				final Bundle extras = receivedIntent.getExtras();
				final String authKey = extras.getString("com.sec.android.cloudagent.alibaba.credential.tokenkey");
				final String authSecret = extras.getString("com.sec.android.cloudagent.alibaba.credential.tokensecret");
				logger.info("Alibaba::mAlibabaCloudLogInReceiver:onReceive(), authKey received = " + (authKey != null));
				logger.info("Alibaba::mAlibabaCloudLogInReceiver:onReceive(), authSecret received = " + (authSecret != null));
				// Sign-in is requested again only when both values are missing; if just one
				// arrives, the code still stores the pair.
				if (authKey == null && authSecret == null) {
					logger.info("Alibaba::mAlibabaCloudLogInReceiver:onReceive(), authKey/authSecret is null");
					mCloudManager.requestSignIn();
				} else {
					Alibaba.this.context.setAndCheckToken(authKey);
					mCloudManager.setAuthToken(authKey, authSecret);
					// This is the action that onReceive below handles.
					final Intent intent = new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE");
					// AuthorizationReceiver compares this id with its own device and ignores
					// broadcasts meant for another device.
					intent.putExtra("DEVICE_ID_EXTRA_KEY", getCloudDevice().getId());
					logger.info("Alibaba::mAlibabaCloudLogInReceiver:onReceive - device id = "
							+ getCloudDevice().getId());
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
					isOngoingSignIn = false;
				}
			}
		}
	};
	

	public Alibaba() {
		super(CloudStorageBase.Type.ALIBABA, 0, CloudStorageSync.AuthType.OAUTH20, false, new AlibabaContext(), true);
	}

	@Override
	protected CloudDirectory instantiateRootNotFoundInDatabase() {
		// The root's cloud id comes from the context's root metadata path, so later id lookups can
		// resolve the root.
		final CloudDirectory root = super.instantiateRootNotFoundInDatabase();
		final AlibabaContext context= getContext();
		final String rootDirectoryMetadataPath = context.getRootDirectoryMetadataPath();
		root.setCloudId(rootDirectoryMetadataPath);
		return root;
	}

	@Override
	protected String getMetadataId(CloudDirectory directory) {
		return directory.getCloudId();
	}

	@Override
	protected String getMetadataId(CloudFile file) {
		return file.getCloudId();
	}

	@Override
	public String getStorageGatewayFileId(final ASPFile file)
			throws FileNotFoundException {
		// Only a CloudFile carries a cloud id, so any other ASPFile is reported as not found.
		if (!(file instanceof CloudFile)) {
			throw new FileNotFoundException("not a CloudFile!");
		}
		final CloudFile cloudFile = (CloudFile)file;
		return cloudFile.getCloudId();
	}
	
	@Override
	public String getStorageGatewayFileId(final int mediaType, final String uriString, final String id) {
		return Metadata.Id.getFileIdFromSourceMediaId(uriString);
	}
	
	@Override
	public void setFileStorageGatewayId(final CloudFile result, final String asString) {
		result.setCloudId(asString);
		
	}

	@Override
	protected boolean idsUseBase64() {
		// Cloud ids are stored and compared as they are, without Base64 encoding.
		return false;
	}

	@Override
	protected CloudDirectory getDirectoryNotInDatabase(
			final String storageGatewayId) throws InterruptedException,
			IOException {
		CloudDirectory result = null;
		String currCloudId = storageGatewayId;
		boolean success;
		// Holds the fetched directories that are missing from the database, deepest first, so that
		// popping inserts each parent before its child.
		final Stack<CloudDirectory> notFoundStack = new Stack<CloudDirectory>();
		CloudDirectory parent = null; //the first ancestor directory in the database
		// Example: id C has parent B, which is not in the database, and B's parent A is. The loop
		// pushes C, then B, and stops with parent = A; the second loop then adds B under A and C
		// under B, and returns C.
		while (parent == null) {
			final CloudDirectory temp = new CloudDirectory(context, null, "");
			temp.setCloudId(currCloudId);
			success = false;
			try {
				// An exception here counts as a failed fetch and ends in the FileNotFoundException
				// below.
				success = context.getDirectoryMetadata(temp);
			} catch (Exception e) {
				//skip
			}
			// A directory that comes back with an empty name is treated as not found.
			if (success && !StringUtils.isEmpty(temp.getName())) {
				notFoundStack.push(temp);
				final String parentCloudId = temp.getParentCloudId();
				parent = context.getDatabaseHelper().getDirectoryByCloudId(
						context, parentCloudId);
				if (parent == null) {
					currCloudId = parentCloudId;
				}
			} else {
				throw new FileNotFoundException(
						"File not found with storage gateway id of :"
								+ currCloudId);
			}
		}
		while (notFoundStack.size() > 0) {
			final CloudDirectory temp = notFoundStack.pop();
			final CloudDirectory actual = new CloudDirectory(context, parent,
					temp.getName());
			// Copies the fetched metadata into a node that is linked to its real parent before the
			// node is stored.
			actual.copyFromDirectory(temp);
			context.getDatabaseHelper().addDirectory(actual);
			parent = actual;
			result = actual;
		}
		// The first loop pushes at least once before it exits, so the result is the directory for
		// storageGatewayId itself.
		return result;
	}

	@Override
	protected boolean deleteFileFromDirectory(CloudDirectory directory,
			String storageGatewayId) throws Exception {
		final CloudFile file = directory.getFileByCloudId(storageGatewayId);
		// A file that is not in the directory counts as already deleted.
		return file != null ? deleteFile(file) : true;
	}

	@Override
	public long getMaximumFileSize() {
		// 100 × 1024 × 1024 = 104,857,600 bytes, i.e. 100 MiB.
		return 100 * 1024 * 1024;
	}
	
	@Override
	public boolean checkAuthorization() {
		return context.checkAuthorization();
	}

	@Override
	public CloudContext.AuthorizationState getAuthorizationInDevice() {
		final CloudContext.AuthorizationState authorizationState = context
				.getAuthorization(this);
		return authorizationState;
	}

	@Override
	public void authorize(String requestToken) {
		logger.info("Alibaba:: authorize() called");

			startOAuth();
		
	}

	@Override
	protected void startOAuth(String url, String callbackURL) {
		logger.info("Alibaba:: startOAuth() called");
		// Created before the flow starts so the CLOUD_OAUTH1_RESPONSE handled in onReceive has a
		// receiver to go to; it is set back to null once a code is extracted.
		authorizationReceiver = new AuthorizationReceiver(context, callbackURL);
		this.startOAuth(url, callbackURL, clearCache);
		clearCache = false;
	}


	@Override
	protected void startOAuth() {
		logger.info("Alibaba::startOAuth() called ");
		
		// If the account is already signed in, a token is requested directly; otherwise a sign-in
		// is requested, and the token follows from the receiver.
		if (mCloudManager.isAlibabaCloudAccountIsSignin()) {
			logger.info("Alibaba::startOAuth(), Alibaba cloud account is already signed in");

			// If a token request is already pending, nothing is registered and isOngoingSignIn is
			// left unchanged.
			if (!mCloudManager.getStatusOfTokenBeingRequested()) {
				registerAlibabaCloudReceiver();
				mCloudManager.requestGetToken();
				isOngoingSignIn = true;
			}
		} else {
			registerAlibabaCloudReceiver();
			mCloudManager.requestSignIn();
			isOngoingSignIn = true;
		}
	}

	@Override
	public void reset() {
		logger.info("Alibaba::reset() called");
		unregisterAlibabaCloudReceiver();
		super.reset();
	}

	private void registerAlibabaCloudReceiver() {
		logger.debug("Alibaba::registerAlibabaCloudReceiver() called");
		// Unregistering first stops the same receiver from being registered twice when startOAuth
		// runs repeatedly.
		unregisterAlibabaCloudReceiver();

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.sec.android.cloudagent.ACTION_ACCOUNT_SIGNED_IN");
		intentFilter.addAction("com.sec.android.cloudagent.ACTION_RESPONSE_TOKEN");

		getApplicationContext().registerReceiver(mAlibabaCloudLogInReceiver,
				intentFilter);
		logger.debug("Alibaba::registerAlibabaCloudReceiver(), login receiver REGISTERED **");
	}

	private void unregisterAlibabaCloudReceiver() {
		try {
			logger.debug("Alibaba::unregisterAlibabaCloudReceiver() called");
			// Android throws IllegalArgumentException for a receiver that is not registered; the
			// catch below absorbs it, so this is a no-op in that case.
			getApplicationContext().unregisterReceiver(mAlibabaCloudLogInReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getCallbackURL() {
		// The filter from getCallbackFilter matches only scheme http, this host and the literal
		// path "/", so this URL and the filter must be changed together.
		final String url = CALLBACK_METHOD + "://" + CALLBACK_HOST + CALLBACK_PATH
				+ "/";
		logger.info("Alibaba:: getCallbackURL() called : url : " + url);
		return url;
	}

	@Override
	protected IntentFilter getCallbackFilter() {
		final IntentFilter callbackFilter = new IntentFilter();
		callbackFilter.addAction("android.intent.action.VIEW");
		callbackFilter.addDataScheme("http");
		callbackFilter.addDataAuthority(CALLBACK_HOST, null);
		callbackFilter.addDataPath("/", PatternMatcher.PATTERN_LITERAL);
		return callbackFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.contentEquals("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE")) {
			logger.info("Alibaba::onReceive(), received - CLOUD_OAUTH1_RESPONSE");
			setIsSignedIn(true);
			unregisterAlibabaCloudReceiver();
			// Null before any startOAuth(url, callbackURL) call and after a response has been
			// handled, so in those cases the intent is only logged and the session is marked
			// signed in.
			if (authorizationReceiver != null) {
				authorizationReceiver.onReceive(context, intent);
			}
		} else if (action.contentEquals("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN")) {
			gotSignInIntent = true;
		} else {
			// Any other action goes to the base class handler.
			super.onReceive(context, intent);
		}
	}

	private class AuthorizationReceiver extends BroadcastReceiver implements
			Runnable {
		/**
		 * The constructor call in startOAuth passes the storage context as this callback.
		 */
		private final Callback callback;
		private final String callbackURL;
		private String authorizationToken;

		public AuthorizationReceiver(Callback callback, String callbackURL) {
			this.callback = callback;
			this.callbackURL = callbackURL;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final int id = intent.getIntExtra(
					"DEVICE_ID_EXTRA_KEY", -1);
			// A missing device extra yields -1, which is compared with this storage's own device
			// id.
			if (id == getDeviceId().intValue()) {
				final String uriAsString = intent
						.getStringExtra("OAUTH1_RESPONSE_URI");
				if (uriAsString != null) {
					final Uri uri = Uri.parse(uriAsString);
					// The authorization code is the "code" query parameter; it is null if the URI
					// lacks one.
					authorizationToken = uri.getQueryParameter(CODE);
					// The token work runs on a new thread so the broadcast thread is not blocked.
					// Clearing the outer field makes a repeated response fall through the null
					// check in onReceive.
					new Thread(this, getName() + " authorizer").start();
					authorizationReceiver = null;
				}
			}
		}

		@Override
		public void run() {
			// Without the storage-gateway bypass, only the token is stored; with it, the callback
			// is told directly and then a sync and a state broadcast follow.
			if (!bypassStorageGateway()) {
				setAuthorizationToken(authorizationToken);
			} else {
				callback.authorizationCallback(authorizationToken, callbackURL,
						bypassStorageGateway);
				requestSync();
				broadcastAuthorizationState();
			}
		}
	}
	
	@Override
	public InputStream getThumbnail(ImageInfo aspImageInfo) throws FileNotFoundException {
		InputStream inputStream = null;
		
		String mediaId  = aspImageInfo.getSourceMediaId();
		int mediaType = aspImageInfo.getMediaType();
		
		long startTime = System.currentTimeMillis();
		logger.info("Alibaba::getThumbnail(" + mediaId + ") starting, mediaType = " + mediaType);
		try {
			// Any failure is logged and swallowed, so callers get null rather than an exception.
			inputStream = mCloudManager.downloadThumbnail(mediaId, mediaType);
		} catch (Exception e) {
			if (logger.error()) {
				logger.error("::getThumbnail~(" + mediaId + ") error : " + e.toString());
			}
			e.printStackTrace();
		}
		finally
		{
			// Runs on both success and failure, so the authorization state is broadcast after
			// every thumbnail attempt.
			broadcastAuthorizationState();
			long endTime = System.currentTimeMillis();
			if(logger.info()){
				logger.info("::getThumbnail() took " + (endTime-startTime) + " millisecond(s)");
			}
		}
		return inputStream;
	}



}
