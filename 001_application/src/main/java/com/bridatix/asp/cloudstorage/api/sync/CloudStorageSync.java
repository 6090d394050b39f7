package com.bridatix.asp.cloudstorage.api.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This is the interface that any 3rd party storage provider library must implement
 * in order to interact with the main ASP application.
 * This abstract service is how we send events to the Cloud Storage or get information
 * out of it.
 * 
 */
public interface CloudStorageSync extends ASPFileProvider
{
    /**
     * A keyword used in OAuth callbacks.
     */
    public static final String ASP_OAUTH_CALLBACK_KEYWORD = "aspoauth";

    /** Send this action if the activity that our library launched has closed */
    public static final String CLOUD_OAUTHWEBVIEW_CLOSED = "cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTHWEBVIEW_CLOSED";

    public static final String CLOUD_SIGNUP_SUCCESS = "cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNUP_SUCCESS";

    public static final String CLOUD_SIGNUP_FAILED = "cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNUP_FAILED";

    public static final String CLOUD_STORAGE_CAPACITY_CHANGED = "cloudmanager.com.bridatix.asp.sync.CLOUD_STORAGE_CAPACITY_CHANGED";

    public static final String CLOUD_LAUNCH_OAUTH1_BROWSER = "cloudmanager.com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER";
    /**
     * This pair carries the OAuth 1 browser launch and the reply back to the library.
     */
    public static final String CLOUD_OAUTH1_RESPONSE = "cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE";

    public static final String OAUTH1_CALLBACK_FILTER = "OAUTH1_CALLBACK_FILTER";

    public static final String OAUTH1_URI = "OAUTH1_URI";
    /**
     * Intent extra keys for the OAuth 1 request URI, the response URI and the cache-clear flag.
     */
    public static final String OAUTH1_RESPONSE_URI = "OAUTH1_RESPONSE_URI";
    public static final String OAUTH1_CLEAR_CACHE = "OAUTH1_CLEAR_CACHE";

    public static final String CLOUD_SIGNIN = "cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN";

    public static final String CLOUD_AUTHENTICATION_SUCCESS = "cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS";
    public static final String CLOUD_AUTHENTICATION_FAILURE = "cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE";
    /**
     * Extra key on the failure broadcast; the value below marks an unverified email.
     */
    public static final String CLOUD_AUTHENTICATION_FAILURE_ERROR_CODE = "errorCode";
    public static final String CLOUD_AUTHENTICATION_FAILURE_EMAIL_NOT_VERIFIED = "EmailNotVerified";
    public static final String CLOUD_AUTHENTICATION_UNKNOWN = "cloudmanager.com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN";

    /**
     * Its prefix is "syn", not "sync", and the UI_STATE keys use "fluent"; receivers must use
     * these exact strings.
     */
    public static final String PROVIDER_CONFIGURATION = "cloudmanager.com.bridatix.asp.syn.PROVIDER_CONFIGURATION";

    public static final String PROVIDER_CONFIGURATION_COUNTRY_CODE = "countryCode";
    public static final String PROVIDER_CONFIGURATION_COUNTRY_CODE_JAPAN = "JP";

    public static final String UI_STATE = "cloudmanager.com.fluent.asp.syn.UI_STATE";
    public static final String UI_STATE_CAN_LAUNCH_OAUTH = "cloudmanager.com.fluent.asp.syn.CAN_LAUNCH_OAUTH";

    public static final String SIGNUP_FAILURE_TYPE = "signup_failure_type";
    
    public static final String SIGNIN_ERROR_KEY = "cloudmanager.com.bridatix.asp.sync.SIGNIN_ERROR_KEY";
    /**
     * This is a separate enum from StorageGatewayHelper.SignInResult, which adds a success value.
     */
    public static enum SignInFailure {
        INVALID_USERNAME_OR_PASSWORD,
        AUTH_LIMIT,
        ACCOUNT_NOT_ACTIVATED,
        OTHER_FAILURE
    };
    
    public static enum SignupFailures {
        AccountAlreadyExists,
        AccountIsNotActivated,
        InvalidID,
        InvalidPassword
    }

    public static enum AuthType {
        NONE,
        USER_PASSWORD,
        OAUTH10,
        OAUTH20
    }
    
    /**
     * The newest version of the ASP app in which this interface is known to work.
     */
    public static final int CLOUD_INTERFACE_VERSION = 2;
    
    /**
     * Return the highest ASP api level this library object is compatible with.
     */
    public int getVersion();
    
    /**
     * Return our type of authenticateion.
     */
    public AuthType getAuthType();

    /**
     * Return our list of Intent filters.
     */
    public IntentFilter[] getIntentFilters();
    
    /**
     * Call this only once.  Is used as part of the handshake between the
     * ASP app and third-party storage gateways.
     */
    public void init();

    /**
     * Receives intents that match the filters from getIntentFilters().
     */
    public void onReceive(Context context, Intent intent);

    public boolean supportSignUp();

    /**
     * Call only when supportSignUp() returns true.
     */
    public StorageGatewayHelper.SignupResults signup(String email, String password);

    public void setApplicationContext (Context applicationContext);

    public void setDataModel(CloudDataModel dataModel);

    public void setContentProvider(ContentResolver resolver);

    public void setStorageGatewayHelper(StorageGatewayHelper h);

    public void setStorageAppDelegate(CloudStorageAppDelegate delegate);

    public boolean isCloudStorageSyncRunning();

    public void setCloudDevice(CloudDevice cloudDevice);

    public ASPFileBrowser<?> getCloudStorageFileBrowser();

    /**
     * The directory values cover failures to create artist or album folders in the cloud.
     */
    public enum UploadResult {
        OK,
        NOT_AUTHORIZED,
        OUT_OF_SPACE,
        TOO_LARGE,
        CANT_CREATE_ARTIST_DIRECTORY,
        CANT_CREATE_ALBUM_DIRECTORY,
        OTHER
    };
    
    /**
     * The media type and path come from the host's content provider.
     */
    public UploadResult upload(CloudDevice cloudDevice, File file, int type, String mediaDataPath, String title, String desc, StreamProgressListener listener);

    /**
     * Used to upload media from locations other than the MediaStore content provider.
     */
    public UploadResult upload(String parentId, File file, String fileExtension, StreamProgressListener listener);

    /**
     * Perform a query across everything in the storage.
     * Return a list of file IDs.
     */
    public ArrayList<String> search(final String query);

    /**
     * Initiate a sync with the Cloud Storage.
     */
    public void sync();
    
    /**
     * Throws FileNotFoundException when the file cannot be found.
     */
    public CloudStreamInfo getFile(int type, String mediaDataPath, String storageGatewayFileId)
		 throws FileNotFoundException;

    /**
     * The range string requests part of the file; it is meaningful only when
     * isRangeDownloadSupported() is true.
     */
    public CloudStreamInfo getFile(int type, String mediaDataPath, String storageGatewayFileId, String range)
    throws FileNotFoundException;

    public CloudStreamInfo getFile(ASPFile aspFile)
    throws FileNotFoundException;

    public CloudStreamInfo getFile(ASPFile aspFile, String range)
    throws FileNotFoundException;

    public CloudStreamInfo getFile(String filePath)
    throws FileNotFoundException;

    public CloudStreamInfo getFile(String filePath, String range)
    throws FileNotFoundException;

    /**
     * The upper size limit for one upload.
     */
    public long getMaximumFileSize();
    
    /**
     * Sets the size that later getThumbnail calls aim for.
     */
    public void setPreferredThumbnailSize(int width, int height);
    
    public InputStream getThumbnail(ImageInfo imageInfo)
    throws FileNotFoundException;
    
	/*
	 * This method gets a storage gateway file ID from the paths in the content provider.
	 *
	 * NOTE: This may be a long running task.  It should be called by the same thread that would
	 * normally call getFile().
	 *
	 */
    public String getStorageGatewayFileId(final int type, final String mediaDataPath, final String storageGatewayFileId)
		 throws FileNotFoundException;

    public String createDirectory(String title, String permissions);

    /**
     * Copies a file in the cloud.
     * @return true on success.
     */
    public boolean copyFile(String oldFilePath, String newFilePath, String sourceFileId, String targetFileFileId);
    
    /**
     * Moves a file in the cloud.
     * @return true on success.
     */
    public boolean moveFile(String oldFilePath, String newFilePath, String fileId);

    /**
     * @param oldFilePath        The full path to the file, in the cloud.
     * @param newFileName        The new file name, without any path
     * @return true on success.
     */
    public boolean renameFile(String oldFilePath, String newFileName, String fileId);
    
    /**
     * Returns true on success.
     */
    public boolean deleteFile(int type, String filePath, String storageGatewayFileId);
    
    /**
     * Uploads between these two calls form one batch, so calls must be paired.
     */
    public void startUploadBatch();
    public void endUploadBatch();


    /**
     * Block this storage sync object from writing metadata to the kernel database.
     * Intended to only be used by a change proxy.
     */
    public void blockWritingToDB();

    /**
     * Returns whether the current delete group has finished.
     */
    public boolean finishedDeleteGroup();

    /**
     * When false, callers should use the getFile overloads without a range.
     */
    public boolean isRangeDownloadSupported();

    /**
     * This method resets all the internal parts of the cloudstorage by calling the init() on the
     * object but also clears the oauth credentials.
     */

    public void reset();
    
}
