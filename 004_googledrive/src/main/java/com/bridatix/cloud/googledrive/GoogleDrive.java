/*
 * Binds the shared cloud-storage base to the Google Drive type, with OAuth 2.0 and a fresh
 * GoogleDriveContext, and supplies the Drive-specific hooks that base calls. A gateway file id is
 * the cloud id of a CloudFile, and deletion finds the child by that id in its directory. Sign-in
 * arrives as a broadcast: onReceive stores the account id on the context, fetches a Drive client
 * into it, marks the instance signed in and saves that, then recomputes and broadcasts the
 * authorization state. getAuthorizationInDevice reports YES only once the signed-in flag is set,
 * and fills in a missing Drive client first.
 */
package com.bridatix.cloud.googledrive;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.cloud.googledrive.common.CloudContext;
import com.bridatix.cloud.googledrive.common.CloudDirectory;
import com.bridatix.cloud.googledrive.common.CloudFile;
import com.bridatix.cloud.googledrive.common.CloudStorageBase;

import java.io.FileNotFoundException;

public class GoogleDrive extends CloudStorageBase<GoogleDriveContext> {
	private static final long MAXIMUM_FILE_SIZE = 0L;

	public GoogleDrive() {
		super(Type.GOOGLE_DRIVE, 0, CloudStorageSync.AuthType.OAUTH20, false,
				new GoogleDriveContext(), true);
	}

	@Override
	public long getMaximumFileSize() {
		return MAXIMUM_FILE_SIZE;
	}

	@Override
	public String getStorageGatewayFileId(ASPFile file)
			throws FileNotFoundException {
		Log.i("testtest", "GoogleDrive::getStorageGatewayFileId() called, target file = " + file);

		// Only CloudFile carries a cloud id, so any other ASPFile is reported as not found instead
		// of being cast.
		if (!(file instanceof CloudFile)) {
			throw new FileNotFoundException("not a CloudFile!");
		}
		Log.i("testtest", "GoogleDrive::getStorageGatewayFileId() returns = " + ((CloudFile) file).getCloudId());
		return ((CloudFile) file).getCloudId();
	}

	@Override
	protected boolean idsUseBase64() {
		return false;
	}

	@Override
	protected boolean deleteFileFromDirectory(CloudDirectory directory,
			String storageGatewayId) throws Exception {
		Log.i("testtest", "GoogleDrive::deleteFileFromDirectory(), directory = " + directory);
		Log.i("testtest", "GoogleDrive::deleteFileFromDirectory(), storageGatewayId = " + storageGatewayId);
		// getFileByCloudId may first load the directory's children; a directory with no child of
		// this id counts as already deleted, so true is returned.
		CloudFile file = directory.getFileByCloudId(storageGatewayId);
		if (file != null) {
			return deleteFile(file);
		}
		return true;
	}

	@Override
	protected CloudContext.AuthorizationState getAuthorizationInDevice() {


		CloudContext.AuthorizationState state = getAuthorization(this);
		return state;
	}
	
	private CloudContext.AuthorizationState getAuthorization(GoogleDrive cloud) {
		CloudContext.AuthorizationState state = CloudContext.AuthorizationState.NO;
		if (isSignIn == false) {
			logger.info("testtest::getAuthorization:: isSignIn :" + isSignIn);
			state = CloudContext.AuthorizationState.NO;
		}else {
			// A signed-in instance can still lack a Drive client on the context, so one is fetched
			// from the base class before YES is returned.
			if(getContext().mDrive == null){
				logger.info("testtest::getAuthorization:: mDrive is null");
				getContext().mDrive = super.getDrive();
			}
			state = CloudContext.AuthorizationState.YES;
		}
		return state;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		logger.info("GoogleDrive::onReceive:: action = " + action);
		// isSignIn is set before getAuthorizationInDevice runs, so the recomputed state is YES
		// before it is broadcast; any other action falls through to the base receiver.
		if (action.contentEquals("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE")) {
			String id = intent.getStringExtra("GoogleAccount");		
			this.context.setUserId(id);
			
			getContext().mDrive = super.getDrive();
			
			isSignIn = true;
			logger.info("GoogleDrive::onReceive:: quickSyncMode -> true");
			saveAccountInfoToPref(id, isSignIn);			
			setIsSignedIn(true);
			logger.info("testtest::onReceive:: mDrive :: " + getContext().mDrive);
			setAndCheckAuthorizationState(getAuthorizationInDevice());
			broadcastAuthorizationState();
		} else {
			super.onReceive(context, intent);
		}
	}
	
}
