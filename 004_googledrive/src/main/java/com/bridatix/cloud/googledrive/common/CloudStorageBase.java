/*
 * Connects the app's cloud storage sync framework to Google Drive through the Drive client that
 * init() or getDrive() puts in the shared context. Account name, sign-in flag, tokens, metadata
 * user id and the last largest change id are kept in a private preferences file named after the
 * storage type. Authorization goes through the device or a storage gateway before each remote
 * call. sync() is the central path: it fetches the account's About object and either walks the
 * whole folder tree or runs a per-media-type delta sync, then turns metadata states into content
 * provider batches. The setters, and setApplicationContext above all, must run before init() and
 * sync().
 */
package com.bridatix.cloud.googledrive.common;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.cloudstorage.api.sync.StorageAuthenticationInfo;
import com.bridatix.asp.cloudstorage.api.sync.StorageGatewayHelper;
import com.bridatix.asp.cloudstorage.api.sync.StorageLoginInfo;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.cloud.googledrive.GoogleDriveContext;
import com.bridatix.cloud.googledrive.exception.CloudUnauthorizedException;
import com.samsung.android.sdk.slinkcloud.CloudGatewayConstants;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * T is the context type that holds the Drive client, the database helper and the traversal queue;
 * several methods cast it to GoogleDriveContext, so sync and browsing need that concrete type. As
 * an AccessTokenListener the class persists any token pair handed to newToken into the preferences
 * file.
 */
public abstract class CloudStorageBase<T extends CloudContext> implements CloudStorageSync, CloudContext.AccessTokenListener {
    private static final String TAG = "CloudStorageBase";

    private static final String METADATA_USER_ID = "metadataUserId";

    /**
     * postProcessMetadata flushes its pending operation list once it holds this many operations.
     * The check runs only after a whole entry, so an audio insert and its genre rows stay in one
     * batch. For example, 600 plain entries are applied as batches of 250, 250 and a final 100.
     */
    public static final int BULK_OPERATION_LIMIT = 250;  // number of operations limiting the size in a bulk ContentProvider operation

    /**
     * Mime type stored in metadata rows for folders. getFileFromFileMeta, renameFile and the
     * descendant counters compare against it to tell folders from files, and MediaType.directory
     * matches it as a prefix.
     */
    public static final String DIR_MIMETYPE = "vnd.asp.dir/dir";

    /**
     * Keys of the bundle that sync() puts into the intent for the OAuth delegate activity when
     * Drive asks for user recovery.
     */
    public static final String BUNDLE_IN_INTENT_EXTRA = "bundle";
    public static final String MSG_IN_BUNDLE="message";
    public static final String INTENT_IN_BUNDEL = "intent";

    /**
     * Preference keys: SIGNIN_STATE and ACCOUNT_NAME are written by saveAccountInfoToPref and read
     * by init(); the token and secret keys are written by newToken.
     */
    private static final String SIGNIN_STATE = "signin_state";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String ACCESS_TOKEN_ID = "accessToken";
    private static final String ACCESS_SECRET_ID = "accessSecret";
    /**
     * Second OAuth scope that getDrive requests next to the full Drive scope.
     */
    private static final String AUTH_PICASA_WEB_ALBUMS = "https://picasaweb.google.com/data/";
    // the setting that points the Drive client at another server; the library's own by default
    private static final String ROOT_URL_SETTING = "googledrive.rootUrl";

    /**
     * Preference key under which setLargestChangeID persists the change id that ends the last
     * completed full traversal.
     */
    private static final String LARGEST_CHANGE_ID = "largestChangeId";
    /**
     * -1 means no full traversal has been recorded. getCloudStorageFileBrowser waits while it is
     * -1, and syncMetadata does a full traversal unless it is positive. It is loaded in init() and
     * updated only through setLargestChangeID.
     */
    private long prevLargestChangeId = -1L;
    private IntentFilter[] intentFilters;
    /**
     * Set from the UI_STATE broadcast in onReceive; getAuthorization fetches an OAuth URL and
     * starts the browser flow only while it is true.
     */
    private boolean uiCanLaunchOAuth = false;
    /**
     * Tells sync() whether to run syncMetadata. sync() clears it at the start, and it is set again
     * when the change id grew, the quota changed or requestSync(true) ran.
     */
    private boolean syncMetadata = true;
    private CloudDirectory fileBrowserDirectory;
    /**
     * Upload batch state: usedCapacity starts from the device's value in startUploadBatch, and
     * each upload adds the file length. endUploadBatch writes the total back to the device and
     * requests one sync.
     */
    private long uploadBatchStartTime;
    private boolean inUploadBatch = false;
    private long usedCapacity;
    /**
     * While true, syncMediaType skips writing results to the content provider. blockWritingToDB()
     * sets it, and every sync() clears it at the start.
     */
    private boolean blockWritingToDB = false;
    /**
     * Cloud id of the last folder whose name contains "Google" met during traversal. It is saved
     * to preferences, restored in init(), and its metadata row is deleted after each syncMetadata
     * pass.
     */
    public String googlePhotoFolderID = null;
    /**
     * True only while syncWithTreeTraversal runs. It lets getCloudStorageFileBrowser serve folders
     * from the traversal cache and lets SetSyncFirstCloudDir queue a folder ahead of the others.
     */
    private boolean synchingWithTreeTraversal = false;
    /**
     * One-shot folder that getDirectoryToSync hands out before the queue's next entry, then
     * clears.
     */
    private CloudFile syncFirstDir = null;
    /**
     * Polled by the wait loop in getCloudStorageFileBrowser, so a cancelled browse returns null
     * instead of waiting for the sync.
     */
    private CancellationSignal mCancellationSignal = null;
    public static final boolean FEATURE_GOOGLE_PHOTO_FOLDER_SKIP = true;
    private static final String GOOGLE_PHOTO_FOLDER_ID_PREF = "googlePhotoFolderId";

    /**
     * Counters that getAuthorization only logs, to show how many authorizations and gateway token
     * fetches ran.
     */
    private long numberOfAuthorizeRequests = 0L;
    private long numberOfGetTokenRequests = 0L;
    private String mStorageGatewayId = null;

    /**
     * Detects the gateway build by trying to load one class by name. Any exception from the lookup
     * leaves tmpClass null, so the method returns true, and it returns false only when the class
     * loads. The result is logged on each call.
     */
    public static boolean isCloudGateway() {
        Class tmpClass = null;
        // the UpdateUtil class is only present outside the cloud gateway
        try {
            tmpClass = Class.forName("application.com.sec.pcw.hybrid.update.UpdateUtil");
        } catch (Exception e) {
        }

        boolean IS_CLOUD_GATEWAY = (tmpClass != null) ? false : true;
        com.bridatix.asp.common.util.Log.i("CM_GoogleDrive", "CloudStorageBase::isCloudGateway(), return " + IS_CLOUD_GATEWAY);
        return IS_CLOUD_GATEWAY;
    }


    /**
     * Cloud storage kinds with a gateway id and a lowercase name. The name field names the
     * preferences file and the gateway requests. The logger uses the enum's own name() instead, so
     * GOOGLE_DRIVE logs as "GOOGLE_DRIVE" but stores preferences under "googledrive".
     */
    public static enum Type {
        SUGAR_SYNC("11", "sugarsync"),
        DROP_BOX("13", "dropbox"),
        N_DRIVE("14", "ndrive"),
        V_DISK("15", "vdisk"),
        GOOGLE_DRIVE("16", "googledrive"),
        SKY_DRIVE("17", "skydrive"),
        BAIDU("21", "baidu");

        /**
         * Linear scan with a null-safe compare, so a null or unknown id gives null rather than an
         * exception; "16" gives GOOGLE_DRIVE.
         */
        public static Type byId(String id) {
            for (Type type : Type.values()) {
                if (StringUtils.equals(type.id, id)) {
                    return type;
                }
            }
            return null;
        }

        final String id;
        final String name;

        private Type(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Stays 0 and is only written into the sync start log line.
     */
    private final int cloudVersion = 0;

    public void setCloudDevice(CloudDevice device) {
        this.device = device;
    }

    public void setStorageAppDelegate(CloudStorageAppDelegate appDelegate) {
        this.appDelegate = appDelegate;
    }

    public void setContentProvider(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Fallback root used when the database has none. Its cloud id "root" is the alias the Drive
     * API accepts for the user's top folder, so later lookups and the traversal can start from it.
     */
    protected CloudDirectory instantiateRootNotFoundInDatabase() {
        CloudDirectory cloudDir = new CloudDirectory(context, null, "");
        cloudDir.setRoot(true);
        cloudDir.setAppDirectory(useRootForAppDirectory);
        cloudDir.setCloudId("root");
        return cloudDir;
    }

    /**
     * Must run before init(), since getSharedPreferences reads appContext. It wires a new
     * DatabaseHelper into the context, loads the stored root or saves a fresh one, and on every
     * call resets the root's path to "/" and its description before keeping it as rootDirectory.
     */
    public void setApplicationContext(Context appContext) {
        this.appContext = appContext;
        logger.overrideLevel(appContext);
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        context.setDatabaseHelper(databaseHelper);
        CloudDirectory rootDir = databaseHelper.getRootDirectory(context);
        if (rootDir == null) {
            rootDir = instantiateRootNotFoundInDatabase();
            databaseHelper.saveOrUpdate(rootDir);
        }
        rootDir.setPath("/");
        rootDir.setDescription("user root directory");
        logger.debug(">>> CloudStorageBase - setApplicationContext - rootDirectory : " + rootDir);
        this.rootDirectory = rootDir;
    }

    public void setDataModel(CloudDataModel dataModel) {
        this.dataModel = dataModel;
    }


    public void setStorageGatewayHelper(StorageGatewayHelper storageGatewayHelper) {
        this.storageGatewayHelper = storageGatewayHelper;
    }

    /**
     * Restores persisted state: metadata user id, sign-in flag and photo folder id. A Drive client
     * is built only if the user was signed in, because getDrive needs the account name read here.
     * With no stored change id, prevLargestChangeId becomes -1, which makes the next metadata sync
     * a full traversal.
     */
    public void init() {
        logger.info("CloudStorageBase init() called");
        SharedPreferences sp = getSharedPreferences();
        this.metadataUserId = sp.getString(METADATA_USER_ID, null);

        this.isSignIn = sp.getBoolean(SIGNIN_STATE, false);
        this.googlePhotoFolderID = sp.getString(GOOGLE_PHOTO_FOLDER_ID_PREF, null);

        if (isSignIn) {
            getContext().setUserId(sp.getString(ACCOUNT_NAME, null));
            getContext().mDrive = getDrive();
        }
        getContext().setCloudStorage(this);
        prevLargestChangeId = getLargestChangeIdFromPref();
        logger.info("CloudStorageBase.init():: metadataUserId: [" + metadataUserId + "], isSignIn: [" + isSignIn + "], account name: [" + context.getUserId() + "], prevLargestChangeID: [" + prevLargestChangeId + "], GooglePhotoFolderId: [" + googlePhotoFolderID + "]");
    }

    /**
     * A null account name removes both the name and the sign-in flag, so the next init() reads
     * isSignIn as false. Otherwise both values are written. commit() writes synchronously before
     * returning.
     */
    protected void saveAccountInfoToPref(final String _accountName, boolean bSignInState) {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();

        if (_accountName == null) {
            logger.info("Google Drive::saveAccountInfoToPref() ; ACCOUNT_NAME & SIGNIN_STATE removed");
            editor.remove(ACCOUNT_NAME);
            editor.remove(SIGNIN_STATE);
        } else {
            editor.putString(ACCOUNT_NAME, _accountName);
            logger.info("Google Drive::saveAccountInfoToPref() ; ACCOUNT_NAME : " + _accountName);
            editor.putBoolean(SIGNIN_STATE, bSignInState);
            logger.info("Google Drive::saveAccountInfoToPref() ; SIGNIN_STATE : " + bSignInState);
        }
        editor.commit();
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public AuthType getAuthType() {
        return authType;
    }

    @Override
    public IntentFilter[] getIntentFilters() {
        // Built lazily on first request, because the filters depend on authType and on the device
        // being set.
        if (intentFilters == null) {
            initIntentFilters();
        }
        return intentFilters;
    }

    /**
     * OAuth auth types also listen for the OAuth response action; every type listens for sign-in
     * and for the device refresh action. Requires device to be set, since it builds the
     * device-scoped filter.
     */
    public void initIntentFilters() {
        switch (authType) {
            case OAUTH10:
            case OAUTH20:
                this.intentFilters = new IntentFilter[]{
                        new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE"),
                        new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN"),
                        device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")
                };
                break;

            default:
                this.intentFilters = new IntentFilter[]{
                        new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN"),
                        device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")
                };
        }
    }

    /**
     * The refresh broadcast queues a sync; passing hasExtra as forFile makes the next sync() sync
     * metadata only when the refresh carries REFRESH_FROM_KEY. The UI state broadcast records
     * whether the UI may launch the OAuth browser.
     */
    @Override
    public void onReceive(Context context, Intent intent) { // for receiving broadcast intents
        final String action = intent.getAction();

        if (StringUtils.equals(action, "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")) {
            requestSync(intent.hasExtra("REFRESH_FROM_KEY"));
        }
        else if (action.contentEquals("cloudmanager.com.fluent.asp.syn.UI_STATE")) {
            uiCanLaunchOAuth = intent.getBooleanExtra("cloudmanager.com.fluent.asp.syn.CAN_LAUNCH_OAUTH", false);
        }
    }

    @Override
    public boolean supportSignUp() {
        return supportsSignUp;
    }

    @Override
    public StorageGatewayHelper.SignupResults signup(String userName, String password) {
        // Sign-up is refused for this storage type, so callers must check supportSignUp() first.
        throw new RuntimeException("device sign-up is not supported for this cloud storage type");
    }

    /**
     * Signs the account out locally. It aborts a running synchronizer and clears the metadata user
     * id, which deletes all of the device's metadata when one was set. It then drops tokens,
     * account preferences and the stored change id, and resets the database. The elapsed time is
     * logged even if a step throws.
     */
    @Override
    public void reset() {
        final long startTime = System.currentTimeMillis();
        try {
            if (logger.info()) {
                logger.info("::reset() starting");
            }

            this.terminated = true;

            if (metadataSynchronizer != null) {
                metadataSynchronizer.abort();
            }

            setMetadataUserId(null);
            resetAccessTokenAndSecret();
            saveAccountInfoToPref(null, false);
            saveLargestChangeIdToPref(-1L);
            context.getDatabaseHelper().reset();

            isSignIn = false;
        } finally {
            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::reset() took " + (endTime - startTime) + " millisecond(s)");
            }
        }
    }

    /**
     * Fetches the Drive file record for the image's source media id, retrying on JSON errors, then
     * opens its thumbnail link as a plain URL stream that the caller must close. Media types
     * without thumbnails, a missing id and a missing link all end as FileNotFoundException.
     */
    public InputStream getThumbnail(final ImageInfo aspImageInfo) throws FileNotFoundException {
        InputStream inputStream = null;
        final long startTime = System.currentTimeMillis();
        try {
            final String mediaId = aspImageInfo.getSourceMediaId();
            if (mediaId == null) {
                throw new FileNotFoundException("no mediaId in getThumbnail() request");
            }
            if (logger.info()) {
                logger.info("::getThumbnail(" + mediaId + ") starting");
            }

            int mediaTypeInt = aspImageInfo.getMediaType();
            final MediaType mediaType = MediaType.byAspMediaType(mediaTypeInt);
            if (mediaType == null || !mediaType.hasThumbnails) {
                throw new FileNotFoundException("invalid imageInfo media type: " + mediaTypeInt);
            }
            com.google.api.services.drive.model.File dFile = null;

            // retry with exponential backoff until the file info is obtained
            Random randomGenerator = new Random();
            int retryCnt = 0;
            do {
                try {
                    logger.debug("CloudStorageBase::getThumbnail(), retry_cnt = " + retryCnt + ", cloudId = " + mediaId);
                    dFile = getContext().mDrive.files().get(mediaId).execute();
                } catch (GoogleJsonResponseException ggle) {
                    logger.error("exception while getting thumbnail url :" + ggle.getMessage() + "// --------");
                    // a file gone from the server, or a fifth failure in a row, ends the retries
                    if (ggle.getStatusCode() == 404 || retryCnt >= 4) {
                        throw ggle;
                    }
                    // Exponential backoff with up to one second of jitter: attempt 0 sleeps
                    // 1000–2000 ms, attempt 1 sleeps 2000–3000 ms and attempt 3 sleeps 8000–9000
                    // ms, about 15 to 19 seconds over four waits before the fifth failure is
                    // rethrown.
                    int sleepTime = ((1 << retryCnt) * 1000) + randomGenerator.nextInt(1001);
                    // An interrupt during the sleep reaches the outer catch and surfaces as
                    // FileNotFoundException, like every other failure here.
                    Thread.sleep(sleepTime);
                    retryCnt++;
                }
            } while (dFile == null);

            String thumbnailURL = dFile.getThumbnailLink();
            if (thumbnailURL == null) {

                throw new FileNotFoundException("mediaId [ " + mediaId + " ] has no thumbailURI");
            }

            logger.info("CloudStorageBase::getThumbnail(), thumbnailURL = " + thumbnailURL);

            URL url = new URL(thumbnailURL);
            inputStream =  url.openStream();
        } catch (Exception e) {
            e.printStackTrace();
            throw new FileNotFoundException(e.getMessage());
        } finally {
            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::getThumbnail() took " + (endTime - startTime) + " millisecond(s)");
            }
        }

        return inputStream;
    }

    /**
     * Stored with -1 as the default when never set.
     */
    public void setPreferredThumbnailSize(int preferredThumbnailWidth, int preferredThumbnailHeight) {
        this.preferredThumbnailWidth = preferredThumbnailWidth;
        this.preferredThumbnailHeight = preferredThumbnailHeight;
    }

    public void setCancellationSignal(CancellationSignal cs) {
        mCancellationSignal = cs;
    }


    /**
     * Waits, polling every 100 ms, until the metadata sync that the browser reads from has
     * finished. It returns early when the requested folder is known empty, already sits in the
     * traversal cache, the browse is cancelled, or no sync will ever fill the data. It then builds
     * the browser from the cache, the database or a path walk, in that order.
     */
    @Override
    public final ASPFileBrowser<?> getCloudStorageFileBrowser(String storageGatewayFileId, ASPFileSortType sort, String aspMediaType, boolean reload) throws InterruptedException, IOException {
        logger.info("CloudStorageBase:: getCloudStorageFileBrowser() called, storageGatewayId = " + storageGatewayFileId
                + ", prevLargestChangeId = " + prevLargestChangeId + ", isSignIn = " + isSignIn + ", syncRunning = " + syncRunning.get());
        long oldTime = 0L;
        boolean bEmptyDirCheckDone = false;
        // wait until the sync finishes or the requested directory is already cached
        while (isSignIn && (syncRunning.get() || prevLargestChangeId == -1L)) {

            // Runs once per call: the server-side emptiness check is done before the first wait,
            // so an empty folder returns null without waiting for the sync.
            if (bEmptyDirCheckDone == false) {
                bEmptyDirCheckDone = true;
                if (storageGatewayFileId != null && !storageGatewayFileId.equals("root")) {
                    if (isEmptyDirectory(storageGatewayFileId)) {
                        logger.info("CloudStorageBase::getCloudStorageFileBrowser(), " + storageGatewayFileId + " is empty directory");
                        return null;
                    }
                }
            }

            // During a full traversal, folders already fetched are in the cache, so the browse can
            // proceed without waiting for the whole tree. A null id stands for the root here.
            if(synchingWithTreeTraversal) {
                if (storageGatewayFileId == null) {
                    storageGatewayFileId = "root";
                }

                if (((GoogleDriveContext) context).cloudFilesMap_cache.containsKey(storageGatewayFileId)) {
                    break;
                }
            }
            long curTime = System.currentTimeMillis();
            // Throttles the progress log to one line every five seconds, about one per 50 polls of
            // 100 ms.
            if (curTime > oldTime + 5000) {
                oldTime = curTime;
                logger.debug("CloudStorageBase::getCloudStorageFileBrowser(), sync is running..");
            }

            if(mCancellationSignal != null && mCancellationSignal.isCanceled()) {
                logger.info("CloudStorageBase::getCloudStorageFileBrowser(), canceled signal (googledrive)");
                return null;
            }
            // no sync is running to complete the first traversal, so there is nothing to wait for
            if (!syncRunning.get() && prevLargestChangeId == -1L) {
                return null;
            }
            Thread.sleep(100);
        }

        logger.debug("CloudStorageBase:: getCloudStorageFileBrowser(), sync is not running!!, synchingWithTreeTraversal = " + synchingWithTreeTraversal);

        CloudFileBrowser fileBrowser = null;

        // A non-empty id names a folder. An empty or null id opens a browser with no folder,
        // leaving the choice of start folder to the browser.
        if (StringUtils.isNotEmpty(storageGatewayFileId)) {
            CloudDirectory dir;
            // The cache is read only while a traversal runs, because syncWithTreeTraversal clears
            // it at the end.
            if (synchingWithTreeTraversal && ((GoogleDriveContext) context).cloudFilesMap_cache.containsKey(storageGatewayFileId)) {
                dir = (CloudDirectory) ((GoogleDriveContext) context).cloudFilesMap_cache.get(storageGatewayFileId);
            }
            else {
                dir = context.getDatabaseHelper().getDirectoryByCloudId(context, storageGatewayFileId);
            }

            logger.info("CloudStorageBase:: getCloudStorageFileBrowser(), directory = " + dir);

            if (dir != null) {
                fileBrowser = (CloudFileBrowser) getCloudStorageFileBrowser();
                if (fileBrowser != null) fileBrowser.init(dir, sort, aspMediaType, true);
            } else {
                // Not cached and not in the database: the id is decoded and its path walked from
                // the root instead.
                fileBrowser = getFileBrowser(storageGatewayFileId, sort, aspMediaType, reload);
            }
        } else {
            fileBrowser = (CloudFileBrowser) getCloudStorageFileBrowser();
            if (fileBrowser != null) fileBrowser.init(null, sort, aspMediaType, true);
        }

        return fileBrowser;
    }

    /**
     * Returns the child counts stored on the CloudFile, which getFileFromFileMeta fills from local
     * metadata when detail info is requested. Any other ASPFile yields 0.
     */
    @Override
    public int getCountOfChild(ASPFile param) {
        int retVal = 0;
        if(!(param instanceof CloudFile)) {
            return retVal;
        }
        CloudFile file = (CloudFile) param;
        retVal = file.childCount;
        return retVal;
    }

    @Override
    public int getCountOfChildDir(ASPFile param) {
        int retVal = 0;
        if(!(param instanceof CloudFile)) {
            return retVal;
        }
        CloudFile file = (CloudFile) param;
        retVal = file.childDirCount;
        return retVal;
    }

    /**
     * Decodes the gateway id, takes its path and walks it from the root one component at a time.
     * Empty components from a leading or doubled slash are skipped, so "/a/b" visits "a" then "b"
     * and an empty path returns the root. A component that is missing or is a plain file throws
     * IllegalArgumentException.
     */
    protected CloudDirectory getDirectoryNotInDatabase(String storageGatewayFileId)
            throws InterruptedException, IOException {
        logger.debug(">>> CloudStorageBase getDirectoryNotInDatabase - storageGatewayId : " + storageGatewayFileId);
        String decodedStorageGatewayFileId = decodeStorageGatewayFileId(storageGatewayFileId);
        logger.debug(">>> CloudStorageBase getDirectoryNotInDatabase - decoded storageGateway Field Id : " + decodedStorageGatewayFileId);

        CloudDirectory currentDir = getRootDirectory();

        final String path = Metadata.Id.getFilePathFromSourceMediaId(decodedStorageGatewayFileId);

        logger.debug(">>> CloudStorageBase getDirectoryNotInDatabase - path : " + path);
        String[] paths = path.split("\\/");
        for (int i = 0; i < paths.length; i++) {
            final String s = paths[i];
            logger.debug(">>> CloudStorageBase getDirectoryNotInDatabase - pathComponent : " + s);
            if (!StringUtils.isEmpty(s)) {
                CloudFile f = currentDir.getFile(s);
                if (f instanceof CloudDirectory) {
                    currentDir = (CloudDirectory) f;
                } else {
                    throw new IllegalArgumentException("invalid storageGatewayId: " + decodedStorageGatewayFileId);
                }
            }
        }

        return currentDir;
    }

    /**
     * A browser is returned only when authorization succeeds, null otherwise. The resulting state
     * is broadcast either way, so listeners learn of a lost sign-in even when browsing fails.
     */
    public ASPFileBrowser<?> getCloudStorageFileBrowser() {
        CloudFileBrowser fileBrowser = null;
        final boolean authorized = getAuthorization();
        if (authorized) {
            fileBrowser = new CloudFileBrowser(this);
        }
        broadcastAuthorizationState();
        return fileBrowser;
    }

    /**
     * Runs one sync at a time: authorizes, records the user id, reads quota and the largest change
     * id from Drive, chooses the upload folder and, when something changed, calls syncMetadata.
     * Authorization exceptions either start user recovery or mark the account unauthorized. The
     * finally block broadcasts the state, frees the running flag and recomputes per-type sizes.
     */
    @Override
    public void sync() {
        // compareAndSet lets exactly one caller in; a concurrent caller logs and returns at once
        // without waiting for the running sync.
        if (!syncRunning.compareAndSet(false, true)) {
            logger.info("CloudStorageBase:: sync() : sync is already running");
        }
        else {
            final long startTime = System.currentTimeMillis();
            // Each run starts unblocked and with no metadata sync planned; the checks below decide
            // whether to turn syncMetadata on.
            this.blockWritingToDB = false;
            syncMetadata = false;
            logger.info("CloudStorageBase::sync() starting, connector version " + cloudVersion + ", device ID " + getDeviceIdAsString());
            logger.info("CloudStorageBase::sync() starting, packed date: 20160729.0");

            final boolean authorized = getAuthorization();
            logger.info("CloudStorageBase::sync() getAuthorization() returned " + authorized);

            logger.info("CloudStorageBase::sync() isInUserRecovering? " + device.getIsInUserRecovering());
            try {
                // Drive calls are skipped entirely while the device reports a user recovery in
                // progress, so no second recovery activity is launched.
                if (authorized && !device.getIsInUserRecovering()) {
                    final String newUserId = context.getUserId();

                    context.setEmail(newUserId);
                    // Setting the metadata user id also wipes the device's stored metadata when a
                    // different account was recorded before.
                    setMetadataUserId(newUserId);
                    device.setWebStorageUserId(newUserId);
                    dataModel.updateDevice(device);


                    logger.info("CloudStorageBase:: sync(), trying to get About obj");
                    // retry with exponential backoff until the About object is obtained
                    Random randomGenerator = new Random();
                    int retryCnt = 0;
                    About about = null;
                    // Retries only on GoogleJsonResponseException, with the same backoff as
                    // getThumbnail. Other IO errors leave through the catch blocks below, and the
                    // sync ends without metadata work.
                    do {
                        try {
                            logger.debug("CloudStorageBase:: sync(), retry_cnt = " + retryCnt);
                            about = getContext().mDrive.about().get().execute();
                            logger.info("CloudStorageBase:: sync(), got About obj : " + about);
                        } catch (GoogleJsonResponseException ggle) {
                            logger.error("exception while getting About obj :" + ggle.getMessage() + "// --------");
                            int sleepTime = ((1 << retryCnt) * 1000) + randomGenerator.nextInt(1001);
                            logger.error("sleepTime =" + sleepTime);
                            Thread.sleep(sleepTime);
                            retryCnt++;
                        }
                    } while (about == null);

                    long curLargestChangeId = about.getLargestChangeId();

                    logger.info("CloudStorageBase:: sync(), prevLargestChangeId : " + prevLargestChangeId);
                    logger.info("CloudStorageBase:: sync(),  curLargestChangeId : " + curLargestChangeId);

                    // A larger change id on the server means files changed since the last recorded
                    // traversal, so metadata must be refreshed.
                    if (prevLargestChangeId < curLargestChangeId) {
                        syncMetadata = true;
                        logger.info("CloudStorageBase:: sync(), syncMedadata is changed to true");
                    }

                    final long quota = about.getQuotaBytesTotal();
                    final long usedBytes = about.getQuotaBytesUsedAggregate();
                    // Free space is total quota minus aggregate use; for example, a 15 GB quota
                    // with 4 GB used gives 11 GB available.
                    final long availableBytes = quota - usedBytes;
                    context.setQuota(quota);
                    context.setAvailable(availableBytes);

                    logger.info("CloudStorageBase:: sync(),    user id : " + newUserId);
                    logger.info("CloudStorageBase:: sync(),    quota : " + quota);
                    logger.info("CloudStorageBase:: sync(),    used : " + usedBytes);

                    if (device != null) {
                        // A quota or usage change alone forces a metadata sync and broadcasts the
                        // capacity change, so the UI refreshes its figures.
                        if (device.getCapacityInBytes() != quota || device.getUsedCapacityInBytes() != usedBytes) {
                            if (logger.info()) {
                                logger.info("CloudStorageBase:: sync(), capacity and / or used changed, will sync metadata");
                            }
                            syncMetadata = true;
                            device.setCapacityInBytes(quota);
                            device.setUsedCapacityInBytes(usedBytes);
                            broadcastMessage("cloudmanager.com.bridatix.asp.sync.CLOUD_STORAGE_CAPACITY_CHANGED", null);
                        }
                        else {
                            if(syncMetadata == false) {
                                if (logger.info()) {
                                    logger.info("CloudStorageBase:: sync(), capacity and used unchanged, metadata will not be synched");
                                }
                            }
                            else {
                                if (logger.info()) {
                                    logger.info("CloudStorageBase:: sync(), capacity and used unchanged, will sync metadata anyhow");
                                }
                            }
                        }
                    }
                    else {
                        if (logger.azzert()) {
                            logger.info("CloudStorageBase:: sync(), no device! wtf? will sync metadata anyhow");
                        }
                        syncMetadata = true;
                    }

                    String userId = context.getEmail();
                    if (userId != null) {
                        device.setWebStorageUserId(userId);
                        dataModel.updateDevice(device);
                    }

                    String strPath="/";
                    CloudDirectory cloudDir = null;
                    logger.error(">>> CloudStorageBase - this.useRootForAppDirectory : " + this.useRootForAppDirectory);
                    logger.error(">>> CloudStorageBase - this.rootDirectory : " + this.rootDirectory);
                    logger.error(">>> CloudStorageBase - this.uploadDirectory : " + this.uploadDirectory);
                    // Chooses the folder that uploads and app subfolders live in. With
                    // useRootForAppDirectory it is the root. Otherwise "/" is looked up, then an
                    // older app folder name, and as the last resort a new app folder is created
                    // under the root by initDirectory.
                    if (useRootForAppDirectory) {
                        cloudDir = this.rootDirectory;
                        cloudDir.setRoot(true);
                    } else {
                        CloudFile f = this.rootDirectory.getFilePath(strPath);
                        if (f != null) {
                            logger.debug(">>> CloudStorageBase sync - file != null");
                            if (f.isDirectory()) {
                                cloudDir = (CloudDirectory) f;
                                cloudDir.setAppDirectory(true);
                                getContext().getDatabaseHelper().saveOrUpdate(cloudDir);
                            }
                        } else {
                            logger.debug(">>> CloudStorageBase sync - file == null");
                            f = this.rootDirectory.getFilePath("/AllShare Play");
                            if (f == null) {
                                logger.debug(">>> CloudStorageBase sync - file == null 2");
                                strPath = "/Samsung Link";
                                cloudDir = initDirectory(this.rootDirectory, strPath);
                            } else {
                                if (f.isDirectory()) {
                                    cloudDir = (CloudDirectory) f;
                                }
                            }
                        }
                    }

                    // uploadDirectory may remain null here, and getAppSubdirectoryByName then
                    // returns null. The app directory is set to the root regardless of the choice
                    // above.
                    uploadDirectory = cloudDir;
                    this.appDirectory = this.rootDirectory;

                    if (appDirectory == null) {
                        logger.error("appDirectory is null");
                    }
                    else if (syncMetadata && !appDelegate.isSyncBlockedByWifiOnlyOption()) {
                        boolean ok = syncMetadata(curLargestChangeId);

                        if(!ok) {
                            if(logger.error()) {
                                logger.error("can't sync directories");
                            }
                        }
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                logger.error("exception - :", e);
                this.device.setIsInUserRecovering(true);

                Bundle bundle = new Bundle();
                logger.info("CloudStorageBase::sync() >> I got bundle");
                bundle.putString(MSG_IN_BUNDLE, "UserRecoverableAuthIOException");
                bundle.putInt("DEVICE_ID_EXTRA_KEY", getCloudDevice().getId());
                bundle.putParcelable(INTENT_IN_BUNDEL, e.getIntent());

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(
                        CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.framework.OAuthDelegateActivity"));

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(BUNDLE_IN_INTENT_EXTRA, bundle);

                logger.info("CloudStorageBase::sync() >> before StartActivity");
                getApplicationContext().startActivity(intent);
                logger.info("CloudStorageBase::sync() >> sent the intent to the OAuthDelegateActivity");
            } catch (GoogleAuthIOException e) {
                logger.error("exception - :", e);

                final Intent authIOExceptionIntent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.SLPF_CLOUD");
                authIOExceptionIntent.putExtra("DEVICE_ID_EXTRA_KEY", getCloudDevice().getId());
                authIOExceptionIntent.putExtra(MSG_IN_BUNDLE, "GoogleAuthIOException");
                appDelegate.sendBroadcastMessage(authIOExceptionIntent);

                setAndCheckAuthorizationState(CloudContext.AuthorizationState.NO);

            } catch (Exception e) {
                if (logger.error()) {
                    logger.error("exception syncing metadata : " + e.getMessage());
                }
                e.printStackTrace();
            } finally {
                broadcastAuthorizationState();
                syncRunning.set(false);
                final long endTime = System.currentTimeMillis();

                setAllTypeData();
                if (logger.info()) {
                    logger.info("::sync() took " + (endTime - startTime) + " millisecond(s)");
                }

            }
        }
    }

    /**
     * Sums stored file sizes per media type into the device's image, video and other byte counts.
     * Types without a projection and the syncThisFirst type are skipped. Image (1) and video (3)
     * are assigned, and every other type adds into the "etc" total.
     */
    private void setAllTypeData() {
        logger.info("setAllTypeData >>  ");
        long image_length = 0;
        long video_length = 0;
        long etc_length = 0;

        for (final MediaType mediaType : MediaType.values()) {
            if (mediaType != this.syncThisFirst && mediaType.columnNames != null) {
                switch (mediaType.aspMediaType) {
                    case 1 :    /// image
                        image_length = getTotalMediaLength(mediaType);
                        break;
                    case 3 :    /// video
                        video_length = getTotalMediaLength(mediaType);
                        break;
                    default:    /// everything else
                        etc_length += getTotalMediaLength(mediaType);
                        break;
                }
            }
        }
        device.setImageInBytes(image_length);
        device.setVideoInBytes(video_length);
        device.setEtcInBytes(etc_length);
    }

    /**
     * Queries every row of the type for this device and adds up the _size column. A null cursor or
     * a missing column contributes 0. An empty cursor is also safe, since moveToFirst leaves it
     * after the last row and the loop does not run.
     */
    private long getTotalMediaLength(final MediaType mediaType) {
        long total_length = 0;

        final String[] columnNames = mediaType.columnNames;
        final Uri uri = getDeviceContentUri(mediaType);
        Cursor cursor = contentResolver.query(uri, columnNames, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                total_length += getCursorLong(cursor, "_size");

                cursor.moveToNext();
            }
            cursor.close();
        }

        return total_length;
    }


    /**
     * Begins a batch: later uploads add to a snapshot of used capacity instead of each updating
     * the device and requesting a sync.
     */
    @Override
    public void startUploadBatch() {
        uploadBatchStartTime = System.currentTimeMillis();
        inUploadBatch = true;
        if (logger.info()) {
            logger.info(">>>>>batch upload starting");
        }
        this.usedCapacity = device.getUsedCapacityInBytes();
    }

    /**
     * Drops the device, media type, artist and album, and uploads into the default parent (null).
     */
    @Override
    public UploadResult upload(CloudDevice newDevice, java.io.File localFile, int mediaType, String mimeType, String artist, String album, StreamProgressListener l) {
        return upload(null, localFile, mimeType, l);
    }

    /**
     * Checks size and authorization, records any same-named file in the target folder, uploads the
     * file through the context under a sanitized name, and then deletes the older same-named file.
     * Results map to TOO_LARGE, NOT_AUTHORIZED, OTHER or OK. The finally block broadcasts the
     * state and logs an analytics event on every exit.
     */
    @Override
    public UploadResult upload(String parentId, java.io.File localFile, String mimeType, StreamProgressListener l) {
        final long startTime = System.currentTimeMillis();

        final String fileName = localFile.getName();

        String canonicalPath = "???";
        try {
            canonicalPath = localFile.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        logger.info("CloudStorageBase::upload(\"" + canonicalPath + "\") starting");
        logger.info("CloudStorageBase::upload(), targetDirId param = " + parentId);

        final T context = getContext();
        try {
            final long fileLength = localFile.length();
            final long maxFileSize = getMaximumFileSize();
            // A maximum of zero or less means no limit; with a 100 MB maximum, a 150 MB file
            // returns TOO_LARGE without contacting the server.
            if (maxFileSize > 0 && fileLength > maxFileSize) {
                return UploadResult.TOO_LARGE;
            } else {
                final boolean authorized = getAuthorization();
                if (!authorized) {
                    return UploadResult.NOT_AUTHORIZED;
                } else {
                    // Google Drive allows duplicate names, so an existing file with the same name is replaced
                    String cloudFileId = isExistingFilename(parentId, fileName);

                    boolean fileUploaded = false;

                    try {
                        String sanitizedFileName = context.sanitizeFileName(fileName);
                        fileUploaded = context.uploadFile(parentId, sanitizedFileName, localFile, mimeType, l);
                        if (cloudFileId != null) {
                            final Drive.Files.Delete deleteRequest = getContext().mDrive.files().delete(cloudFileId);
                            deleteRequest.execute();
                            logger.error("CloudStorageBase::upload(), success to delete existing file, " + cloudFileId);
                        }
                    } catch (CloudUnauthorizedException e) {
                        return UploadResult.NOT_AUTHORIZED;
                    }
                    catch(IOException ioe) {
                        logger.error("CloudStorageBase::upload(), failed to delete existing file");
                        ioe.printStackTrace();
                    }

                    if (!fileUploaded) {
                        return UploadResult.OTHER;
                    } else {
                        // Outside a batch, each successful upload updates the device's used bytes
                        // and queues a sync at once; inside a batch, only the running total grows.
                        if (!inUploadBatch) {
                            usedCapacity += fileLength;
                            device.setUsedCapacityInBytes(usedCapacity);
                            requestSync();
                        } else {
                            usedCapacity += fileLength;
                        }
                        return UploadResult.OK;
                    }
                }
            }
        } finally {
            broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();

            if (logger.info()) {
                logger.info("::upload() took " + (endTime - startTime) + " millisecond(s)");
            }

            Bundle bundle = new Bundle();
            bundle.putString("content_type", "cloud api usage");
            bundle.putString("item_id", "GoogleDrive::upload");
            appDelegate.requestLogEvent("select_content", bundle);
        }
    }


    /**
     * Looks up the name among the folder's children as recorded in local metadata, not on the
     * server, so files not yet synced are not found. With several matches, the last one's cloud id
     * wins; it returns null when none match.
     */
    private String isExistingFilename(String dir, String filename) {
        logger.info("CloudStorageBase::isExistingFilename(), targetDirId = " + dir + ", filename = " + filename);
        String retVal = null;

        ArrayList<CloudFile> childList = getChildren(dir, false);
        for(CloudFile f : childList) {
            if(f.getName().equals(filename)) {
                logger.info("CloudStorageBase::isExistingFilename(), found!");
                retVal = f.getCloudId();
            }
        }
        logger.info("CloudStorageBase::isExistingFilename(), return = " + retVal);
        return retVal;
    }

    /**
     * Ends a batch by writing the accumulated used capacity to the device and requesting a single
     * sync for all its uploads.
     */
    @Override
    public void endUploadBatch() {
        final long endTime = System.currentTimeMillis();
        if (logger.info()) {
            logger.info(">>>>>batch upload took " + (endTime - uploadBatchStartTime) + " millisecond(s)");
        }
        this.inUploadBatch = false;
        device.setUsedCapacityInBytes(usedCapacity);
        requestSync();
    }

    @Override
    public boolean isRangeDownloadSupported() {
        return true;
    }

    @Override
    public CloudStreamInfo getFile(String metaDataFileId) throws FileNotFoundException {
        return getFile(metaDataFileId, (String) null);
    }

    @Override
    public CloudStreamInfo getFile(ASPFile file) throws FileNotFoundException {
        return getFile(file, null);
    }

    /**
     * Only CloudFile inputs are accepted. The source media id built from the cloud id serves as
     * both download URI and source id, and the media type falls back to 0 when no matcher accepts
     * the file.
     */
    @Override
    public CloudStreamInfo getFile(ASPFile aspFile, String range) throws FileNotFoundException {
        if (aspFile instanceof CloudFile) {
            final CloudFile file = (CloudFile) aspFile;
            final Metadata.Id id = getSourceMediaId(file);
            if (id != null) {
                final MediaType mediaType = MediaType.forFile(file);
                return getFile(mediaType != null ? mediaType.aspMediaType : 0, id.toString(), id.toString(), range);
            } else {
                throw new FileNotFoundException("file does not have a sourceMediaId");
            }
        } else {
            throw new FileNotFoundException("not a CloudFile!");
        }
    }

    @Override
    public CloudStreamInfo getFile(int aspMediaType, String downloadUri, String sourceMediaId) throws FileNotFoundException {
        return getFile(aspMediaType, downloadUri, sourceMediaId, null);
    }

    /**
     * Reads the Drive record for sourceMediaId and wraps it in a CloudStream for the optional
     * range; aspMediaType and downloadUri are not used. It returns null when not authorized or
     * after a lost authorization. Any other failure is turned into FileNotFoundException by the
     * context.
     */
    @Override
    public CloudStreamInfo getFile(int aspMediaType, String downloadUri, String sourceMediaId, final String range) throws FileNotFoundException {
        CloudStream cloudStream = null;

        final long startTime = System.currentTimeMillis();

        if (logger.info()) {
            logger.info("::getFile_1(" + sourceMediaId + ") starting~!");
        }

        try {
            final boolean authorized = getAuthorization();
            if (authorized) {

                try {
                    final CloudFile f = new CloudFile(context, null, null);
                    com.google.api.services.drive.model.File dFile = null;

                    dFile = getContext().mDrive.files().get(sourceMediaId).execute();

                    f.setMimeType(dFile.getMimeType());

                    // Google documents have no direct download URL, so they are exported as PDF
                    String downloadUrl = dFile.getDownloadUrl();
                    if (null == downloadUrl) {
                        downloadUrl = dFile.getExportLinks().get("application/pdf");
                    }
                    logger.info("::downloadURL :" + downloadUrl);

                    f.setDownloadURL(downloadUrl);
                    logger.debug("CloudStorageBase:: getFile_1(), dFile.getFileSize() returns " + dFile.getFileSize());
                    // The size is only set when Drive reports one; Google documents exported as
                    // PDF usually have none, so the stream gets no known length.
                    if (dFile.getFileSize() != null) {
                        String strtemp = dFile.getFileSize().toString();
                        f.setLength(Long.parseLong(strtemp));
                    }

                    cloudStream = new CloudStream(logger, context, f, range);
                } catch (CloudUnauthorizedException e) {
                    if (logger.info()) {
                        logger.info("authorization lost, reauthorizing");
                    }

                    getAuthorization();
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
            context.throwFileNotFoundException(e);
        } finally {
            broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::getFile() took " + (endTime - startTime) + " millisecond(s)");
            }
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "cloud api usage");
            bundle.putString("item_id", "GoogleDrive::getFile");
            appDelegate.requestLogEvent("select_content", bundle);
        }

        return cloudStream;
    }

    /**
     * Deletes the given files from one folder in order and returns how many succeeded. The
     * folder's file list is held during the loop and released even on failure.
     * InterruptedException and IOException are rethrown; other exceptions are logged and the
     * partial count returned. An empty folder id deletes nothing.
     */
    @Override
    public int deleteFiles(String connectorDirectoryId, ASPFileSortType sortType, final String... storageGatewayFileIds) throws InterruptedException, IOException {
        logger.info("CloudStorageBase::deleteFiles(), directoryGatewayFileId = " + connectorDirectoryId);
        int deleted = 0;
        if (StringUtils.isNotEmpty(connectorDirectoryId)) {

            CloudDirectory dir = context.getDatabaseHelper().getDirectoryByCloudId(context, connectorDirectoryId);
            if (dir == null) {
                dir = getDirectoryNotInDatabase(connectorDirectoryId);
            }

            if (dir != null) {
                dir.holdFiles();

                try {
                    // stop at the first file that can't be deleted
                    for (int i = 0; i < storageGatewayFileIds.length; i++) {
                        final boolean succeed = deleteFileFromDirectory(dir, storageGatewayFileIds[i]);
                        if (succeed) {
                            deleted++;
                        } else {
                            break;
                        }
                    }

                } catch (Exception e) {
                    logger.error("::deleteFiles Failed to delete files: " + Arrays.toString(storageGatewayFileIds) + " in directory:" + connectorDirectoryId, e);
                    if (e instanceof InterruptedException) {
                        throw (InterruptedException) e;
                    } else {
                        if (e instanceof IOException) {
                            throw (IOException) e;
                        }
                    }
                } finally {
                    dir.releaseFiles();
                }

                // Listeners on the folder's file list and directory info are told to reload only
                // when at least one file went away.
                if (deleted > 0) {
                    final ContentResolver contentResolver = getApplicationContext().getContentResolver();
                    contentResolver.notifyChange(CloudGatewayMediaStore.FileBrowser.FileList.getFileListUri(getCloudDevice().getId(), connectorDirectoryId), null);
                    contentResolver.notifyChange(CloudGatewayMediaStore.FileBrowser.DirectoryInfo.getDirectoryInfoUri(getCloudDevice().getId(), connectorDirectoryId), null);
                }
            }
        }
        return deleted;
    }

    /**
     * Only the last component of the decoded path is looked up in the folder. A name that is no
     * longer there counts as deleted, so repeating a delete does not stop the loop in deleteFiles.
     */
    protected boolean deleteFileFromDirectory(CloudDirectory dir, final String pathToDelete)
            throws Exception {

        logger.info("CloudStorageBase::deleteFileFromDirectory() called");

        final String[] paths = Metadata.Id.getFilePathFromSourceMediaId(decodeStorageGatewayFileId(pathToDelete)).split("\\/");
        boolean success = false;

        if (paths.length > 0) {
            String lastPath = paths[paths.length - 1];
            final CloudFile f = dir.getFile(lastPath);
            if (f != null) {
                success = deleteFile(f);
            } else {
                success = true; // no such file, nothing to delete
            }
        }

        return success;
    }


    /**
     * Builds a throwaway CloudFile holding only the file id part and the download URL, then
     * deletes it; any exception becomes false.
     */
    @Override
    public boolean deleteFile(int type, String downloadUri, String sourceMediaId) {
        logger.error("CloudStorageBase::deleteFile(int, String, String), mediaType = " + type
                        + ", sourceUrl = " + downloadUri + ", sourceId = " + sourceMediaId);
        boolean success = false;

        final String fileId = Metadata.Id.getFileIdFromSourceMediaId(sourceMediaId);
        final CloudFile f = new CloudFile(getContext(), null, null);
        f.setCloudId(fileId);
        f.setDownloadURL(downloadUri);
        try {
            success = deleteFile(f);
        } catch (Exception e) {
            if (logger.error()) {
                logger.error("exception deleting file", e);
            }
        }

        return success;
    }

    /**
     * Deletes the file on Drive after authorization, then removes it from its parent's list and
     * its row from the database, queues a sync and logs an analytics event. A 404 counts as
     * success and returns at once, before those local steps run. Other Drive or IO errors return
     * false.
     */
    public boolean deleteFile(CloudFile f) throws Exception {
        final long startTime = System.currentTimeMillis();
        try {
            final String cloudId = f.getCloudId();
            if (logger.info()) {
                logger.info("::deleteFile(" + cloudId + ") starting");
            }
            boolean success = getAuthorization();
            if (success) {
                try {
                    final Drive.Files.Delete deleteRequest = getContext().mDrive.files().delete(cloudId);
                    deleteRequest.execute();

                    success = true;
                } catch (GoogleJsonResponseException e) {
                    // The status code is taken from the error details rather than the HTTP
                    // response.
                    int errorSC = e.getDetails().getCode();
                    logger.error("CloudStorageBase::deleteFile(), GoogleJsonResponseException, code = " + errorSC);
                    e.printStackTrace();

                    // the file no longer exists on the server, which counts as deleted
                    if (errorSC == 404) {
                        logger.error("CloudStorageBase::deleteFile(), GoogleJsonResponseException, return true ");
                        return true;
                    }
                    success = false;
                } catch (IOException e) {
                    logger.error("delete file:: An error occurred: ", e);
                    success = false;
                }
            }

            if (success) {
                final CloudDirectory dir = f.getParent();
                if (dir != null) {
                    dir.removeFile(f);
                }

                deleteFileFromDB(f.getCloudId());
            }

            requestSync();

            Bundle bundle = new Bundle();
            bundle.putString("content_type", "cloud api usage");
            bundle.putString("item_id", "GoogleDrive::deleteFile");
            appDelegate.requestLogEvent("select_content", bundle);
            return success;
        } finally {
            broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::deleteFile() took " + (endTime - startTime) + " millisecond(s)");
            }
        }

    }

    @Override
    public boolean finishedDeleteGroup() {
        return true;
    }

    @Override
    public CloudDevice getCloudDevice() {
        return device;
    }


    protected CloudStorageAppDelegate getStorageAppDelegate() {
        return appDelegate;
    }

    public ContentResolver getContentResolver() {
        return this.contentResolver;
    }


    public Context getApplicationContext() {
        return this.appContext;
    }

    protected CloudDataModel getDataModel() {
        return dataModel;
    }

    protected StorageGatewayHelper getStorageGatewayHelper() {
        return storageGatewayHelper;
    }

    /**
     * Subclasses using the gateway OAuth path must override this; getAuthorization calls it only
     * when the UI can launch OAuth and no URL is cached.
     */
    protected String getCallbackURL() {
        throw new UnsupportedOperationException();
    }

    protected IntentFilter getCallbackFilter() {
        throw new UnsupportedOperationException();
    }

    protected Metadata.Id getSourceMediaId(final CloudFile aspFile) {
        final String metadataPath = getMetadataId(aspFile);
        return getSourceMediaId(aspFile, metadataPath);
    }

    /**
     * The directory part is empty and the file part is the cloud id. For a null file,
     * getMetadataId returns an empty string, giving an id with empty parts instead of an
     * exception; only a null path throws.
     */
    protected Metadata.Id getSourceMediaId(final CloudFile aspFile, final String metadataPath) {
        if (metadataPath == null) {
            throw new RuntimeException("metadataId is null!!!");
        }
        String directoryId = "";

        String fileId = metadataPath;

        return new Metadata.Id(directoryId, fileId);
    }

    /**
     * A folder's metadata id is its path, while a file's is its cloud id, as the overload below
     * returns.
     */
    protected String getMetadataId(final CloudDirectory aspDirectory) {
        return aspDirectory.getPath();
    }

    protected String getMetadataId(final CloudFile aspFile) {
        String value = "";
        if (aspFile != null) {
            value = aspFile.getCloudId();
        }
        return value;
    }



    /**
     * Converts a CloudFile into the id handed to the gateway: the path part of its source media
     * id, Base64-encoded when the subclass asks for it. Other ASPFile types and files without an
     * id raise FileNotFoundException.
     */
    public String getStorageGatewayFileId(final ASPFile aspFile) throws FileNotFoundException {

        if (aspFile instanceof CloudFile) {
            final CloudFile file = (CloudFile) aspFile;
            final Metadata.Id id = getSourceMediaId(file);
            logger.info("CloudStorageBase::getStorageGatewayFileId(), sourceMediaId = " + id);

            if (id != null) {
                final String s = id.toString();
                logger.info("CloudStorageBase::getStorageGatewayFileId(), fileMetadataPath = " + s);

                final MediaType mediaType = MediaType.forFile(file);
                final String returnValue = getStorageGatewayFileId(mediaType != null ? mediaType.aspMediaType : 0, s, null);
                logger.info("CloudStorageBase::getStorageGatewayFileId(), returned storageGatewayFileId = " + returnValue);

                return returnValue;
            } else {
                throw new FileNotFoundException("file does not have a sourceMediaId");
            }
        } else {
            throw new FileNotFoundException("not a CloudFile!");
        }
    }

    /**
     * The media type and streaming URL do not affect the result. URL_SAFE with NO_WRAP keeps the
     * encoded id free of '+', '/' and line breaks, so it can travel inside URIs;
     * decodeStorageGatewayFileId reverses it with the same flags.
     */
    public String getStorageGatewayFileId(final int mediaType, final String sourceMediaId, final String streamingUrl) {
        String returnValue = Metadata.Id.getFilePathFromSourceMediaId(sourceMediaId);
        if (idsUseBase64()) {

            returnValue = Base64.encodeToString(returnValue.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        }
        return returnValue;
    }

    /**
     * Must use the same flags as the encoder above, or ids round-tripped through the gateway will
     * not match.
     */
    protected String decodeStorageGatewayFileId(String storageGatewayFileId) {
        if (idsUseBase64()) {
            final String decoded = new String(Base64.decode(storageGatewayFileId, Base64.NO_WRAP| Base64.URL_SAFE));
            storageGatewayFileId = decoded;
        }
        return storageGatewayFileId;
    }

    /**
     * Walks the decoded path from the root exactly as getDirectoryNotInDatabase does, then opens a
     * browser on the final folder, passing reload through. An invalid path component throws
     * IllegalArgumentException.
     */
    protected CloudFileBrowser getFileBrowser(final String storageGatewayFileId, final ASPFileSortType sort, final String aspMediaType, final boolean reload)
            throws InterruptedException, IOException {
        final String id = decodeStorageGatewayFileId(storageGatewayFileId);

        CloudDirectory currentDir =  getRootDirectory();

        // walk down from the root along the path components
        String path = Metadata.Id.getFilePathFromSourceMediaId(id);
        String[] pathSplit = path.split("\\/");
        int l = pathSplit.length;
        for (int i = 0; i < l; i++) {
            final String s = pathSplit[i];
            if (!StringUtils.isEmpty(s)) {
                final CloudFile f = currentDir.getFile(s);
                if (f instanceof CloudDirectory) {
                    currentDir = (CloudDirectory) f;
                } else {
                    throw new IllegalArgumentException("invalid storageGatewayId: " + id);
                }
            }
        }

        CloudFileBrowser fileBrowser = (CloudFileBrowser) getCloudStorageFileBrowser();
        if (fileBrowser != null) fileBrowser.init(currentDir, sort, aspMediaType, reload);

        return fileBrowser;
    }

    /**
     * Same lookup as the four-argument getFile, without the media type and without the analytics
     * event. Failures become FileNotFoundException through the context, and an unauthorized
     * account yields null.
     */
    @Override
    public CloudStreamInfo getFile(String sourceMediaId, String range) throws FileNotFoundException, IllegalStateException {
        CloudStream cloudStream = null;

        final long startTime = System.currentTimeMillis();
        if (logger.info()) {
            logger.info("::getFile_2(" + sourceMediaId + ") starting");
        }
        try {
            final boolean authorized = getAuthorization();
            if (authorized) {
                try {
                    final CloudFile f = new CloudFile(context, null, null);

                    com.google.api.services.drive.model.File dFile = null;
                    dFile = getContext().mDrive.files().get(sourceMediaId).execute();

                    f.setMimeType(dFile.getMimeType());
                    String downloadUrl = dFile.getDownloadUrl();

                    if (null == downloadUrl) {
                        downloadUrl = dFile.getExportLinks().get("application/pdf");
                    }
                    logger.info("::downloadURL :" + downloadUrl);
                    f.setDownloadURL(downloadUrl);
                    logger.debug("CloudStorageBase:: getFile_2(), dFile.getFileSize() returns " + dFile.getFileSize());
                    if (dFile.getFileSize() != null) {
                        String strtemp = dFile.getFileSize().toString();
                        f.setLength(Long.parseLong(strtemp));
                    }

                    cloudStream = new CloudStream(logger, context, f, range);
                } catch (CloudUnauthorizedException e) {
                    if (logger.info()) {
                        logger.info("authorization lost, reauthorizing");
                    }

                    getAuthorization();
                }
            }
        } catch (Exception e) {
            context.throwFileNotFoundException(e);
        } finally {
            broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::getFile() took " + (endTime - startTime) + " millisecond(s)");
            }
        }

        return cloudStream;
    }

    protected boolean bypassStorageGateway() {
        return bypassStorageGateway;
    }

    /**
     * Tries the cheapest source first: the context's own state, then the device (the default,
     * since bypassStorageGateway starts true) or the storage gateway. When the gateway has no
     * token it continues by auth type: OAuth verifies a pending token or starts the browser flow,
     * and user/password logs in with the stored credentials. The result is broadcast with any
     * sign-in failure reason.
     */
    protected boolean getAuthorization() {
        try {
            numberOfAuthorizeRequests++;
            SignInFailure signInFailure = null;
            boolean authorized = (checkAuthorization());

            if (!authorized) {
                if (bypassStorageGateway) {
                    authorized = setAndCheckAuthorizationState(getAuthorizationInDevice());
                } else if (storageGatewayHelper != null) {
                    authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());

                    if (!authorized) {
                        switch (authType) {
                            case OAUTH10:
                            case OAUTH20:
                                // A pending token is consumed: it and the cached URL are cleared
                                // before verification, so a failed token is not tried twice.
                                final String oAuthToken = authorizationToken;
                                if (oAuthToken != null) {
                                    authorizationToken = null;
                                    oAuthURL = null;
                                    authorized = verifyAuthorizationWithStorageGateway(oAuthToken);
                                    if (authorized) {
                                        authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
                                    }
                                } else if (uiCanLaunchOAuth) {
                                    // The OAuth URL is fetched once and reused on later calls
                                    // until a token arrives, so repeated authorizations do not
                                    // request a new URL each time.
                                    if (oAuthURL == null) {
                                        authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
                                        if (!authorized) {
                                            if (logger.debug()) {
                                                logger.debug("getting OAUth URL");
                                            }
                                            callbackURL = getCallbackURL();
                                            StorageLoginInfo info = null;
                                            try {
                                                info = storageGatewayHelper.getOAuthURL(type.name, callbackURL);
                                            } catch (Exception e) {
                                                if (logger.error()) {
                                                    logger.error("exception getting OAuth URL", e);
                                                }
                                                // A failure to get the URL leaves the state
                                                // undecided (DUNNO) rather than NO.
                                                authorized = setAndCheckAuthorizationState(CloudContext.AuthorizationState.DUNNO);
                                            }
                                            if (info != null) {
                                                oAuthURL = info.getOAuthURL();
                                            }
                                        }
                                    } else {
                                        if (logger.debug()) {
                                            logger.debug("already have OAuth URL");
                                        }
                                    }
                                    if (oAuthURL != null) {
                                        if (logger.debug()) {
                                            logger.debug("starting OAuth");
                                        }
                                        startOAuth(oAuthURL, callbackURL);
                                    }

                                }
                                break;
                            case USER_PASSWORD:
                                final CloudDevice device = getCloudDevice();
                                final String userName = device.getWebStorageUserId();


                                context.setEmail(userName);
                                final String password = device.getWebStoragePw();
                                if (userName != null && password != null) {
                                    try {
                                        final StorageLoginInfo info = storageGatewayHelper.login(type.name, userName, password);
                                        if (info != null) {
                                            if (info.isLoggedIn()) {
                                                final String userId = info.getLoginPeopleID();
                                                context.setUserId(userId);

                                                authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
                                            } else {
                                                setAndCheckAuthorizationState(CloudContext.AuthorizationState.NO);
                                                // A null reason and any reason not listed map to
                                                // OTHER_FAILURE; only bad credentials and an
                                                // inactive account get their own values.
                                                final StorageLoginInfo.LoginFailureType loginFailureReason = info.getLoginFailureReason();
                                                if (loginFailureReason == null) {
                                                    signInFailure = SignInFailure.OTHER_FAILURE;
                                                } else if (loginFailureReason == StorageLoginInfo.LoginFailureType.BAD_USERNAME_OR_PASSWORD) {
                                                    signInFailure = SignInFailure.INVALID_USERNAME_OR_PASSWORD;
                                                } else if (loginFailureReason == StorageLoginInfo.LoginFailureType.ACCOUNT_NOT_ACTIVATED) {
                                                    signInFailure = SignInFailure.ACCOUNT_NOT_ACTIVATED;
                                                } else {
                                                    signInFailure = SignInFailure.OTHER_FAILURE;
                                                }
                                            }
                                        }
                                    } catch (ConnectException e) {
                                        if (logger.error()) {
                                            logger.error("exception logging in with storage gateway", e);
                                        }
                                        // An unreachable gateway returns false right away and
                                        // skips the broadcast below; only the finally block's
                                        // counter log runs.
                                        return false;
                                    }
                                }
                                break;


                            default:
                                break;
                        }
                    }
                }
            }
            broadcastAuthorizationState(signInFailure);
            return authorized;
        } finally {
            if (logger.debug()) {
                logger.debug(numberOfAuthorizeRequests + " getAuthorization() request(s); " + numberOfGetTokenRequests + " getToken() request(s)");
            }
        }
    }

    protected void broadcastAuthorizationState() {
        broadcastAuthorizationState(null);
    }

    /**
     * The device's signed-in flag follows whether the context state is YES, and the state's own
     * broadcast action is sent, carrying the failure reason when one is given.
     */
    protected void broadcastAuthorizationState(SignInFailure signInFailure) {
        final CloudContext.AuthorizationState authorizationState = getAuthorizationState();
        setIsSignedIn(authorizationState == CloudContext.AuthorizationState.YES);
        broadcastMessage(authorizationState.broadcast, signInFailure);
    }

    protected void startOAuth(final String oAuthURL, final String callbackURL) {
        startOAuth(oAuthURL, callbackURL, false);
    }

    protected void startOAuth(final String oAuthURL, final String callbackURL, final boolean clearCacheOnStart) {
        final IntentFilter callbackFilter = getCallbackFilter();
        startOAuth(oAuthURL, callbackFilter, clearCacheOnStart);
    }

    protected final String getName() {
        return type.name;
    }

    protected final T getContext() {
        return context;
    }

    protected void resetAccessTokenAndSecret() {
        setAccessTokenAndSecret(null, null);
    }

    protected void setAccessTokenAndSecret(final String accessToken, final String accessTokenSecret) {
        context.setAndCheckAccessTokenAndSecret(accessToken, accessTokenSecret);
    }

    protected CloudContext.AuthorizationState getAuthorizationState() {
        return context.getAuthorizationState();
    }

    public boolean setAndCheckAuthorizationState(final CloudContext.AuthorizationState authorizationState) {
        return context.setAndCheckAuthorizationState(authorizationState);
    }

    public boolean checkAuthorization() {
        return context.checkAuthorization();
    }

    public final void setAuthorizationToken(final String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    protected final boolean verifyAuthorizationWithStorageGateway(final String authorizationToken) {
        boolean authorized;
        try {
            authorized = storageGatewayHelper.verifyToken(type.name, "", authorizationToken);
        } catch (ConnectException e) {
            if (logger.error()) {
                logger.error("exception verifying token", e);
            }
            authorized = false;
        }
        return authorized;
    }

    /**
     * Counts the request, then asks the gateway for a token pair and stores it in the context even
     * when the token is null. The result is YES with a token, NO without one, and DUNNO when the
     * gateway returns nothing or cannot be reached.
     */
    protected final CloudContext.AuthorizationState getAuthorizationFromStorageGateway() {
        numberOfGetTokenRequests++;
        CloudContext.AuthorizationState returnState = CloudContext.AuthorizationState.DUNNO;
        try {
            final StorageAuthenticationInfo info = storageGatewayHelper.getToken(type.name);

            if (info != null) {
                final String token = info.getAccessToken();
                final String tokenSecret = info.getAccessTokenSecret();

                setAccessTokenAndSecret(token, tokenSecret);

                if (token != null) {
                    returnState = CloudContext.AuthorizationState.YES;
                } else {
                    returnState = CloudContext.AuthorizationState.NO;
                }
            }
        } catch (ConnectException e) {
            if (logger.error()) {
                logger.error("exception getting token from storage gateway", e);
            }
        }
        return returnState;
    }

    /**
     * Without a delegate nothing happens. Otherwise a broadcast asks the app to open the OAuth URL
     * in a browser; the device id (when known), the clear-cache flag and the filter for the
     * callback travel as extras.
     */
    protected final void startOAuth(final String oAuthURL, final IntentFilter intentFilter, final boolean clearCacheOnStart) {
        final CloudStorageAppDelegate appDelegate = getStorageAppDelegate();
        if (appDelegate != null) {
            if (logger.verbose()) {
                logger.verbose("starting OAuth: URL=" + oAuthURL);
            }
            final Intent browserIntent = new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER");
            final Integer deviceId = getDeviceId();
            if (deviceId != null) {
                browserIntent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId.intValue());
            }
            browserIntent.putExtra("OAUTH1_URI", oAuthURL);
            browserIntent.putExtra("OAUTH1_CLEAR_CACHE", clearCacheOnStart);
            browserIntent.putExtra("OAUTH1_CALLBACK_FILTER", intentFilter);
            appDelegate.sendBroadcastMessage(browserIntent);
        }
    }

    /**
     * The data model is updated only when the flag actually changes, so frequent broadcasts do not
     * cause repeated device writes.
     */
    protected final void setIsSignedIn(final boolean state) {
        final CloudDevice device = getCloudDevice();
        if (device.isWebStorageSignedIn() != state) {
            device.setWebStorageSignedIn(state);
            getDataModel().updateDevice(device);
        }
    }

    public boolean isSignedIn() {
        logger.info("CloudStorageBase::isSignedIn(), return = " + getCloudDevice().isWebStorageSignedIn());
        return getCloudDevice().isWebStorageSignedIn();
    }

    public final CloudDirectory getRootDirectory() {
        return rootDirectory;
    }

    /**
     * With useRootForAppDirectory the root is returned; otherwise it is whatever the last sync()
     * stored.
     */
    protected final CloudDirectory getAppDirectory() {
        if (this.useRootForAppDirectory) {
            appDirectory = rootDirectory;
        }

        logger.info("CloudStorageBase::getAppDirectory(), return = " + appDirectory);
        logger.info("CloudStorageBase::getAppDirectory(), appDirectory's cloud Id = " + appDirectory.getCloudId());
        return appDirectory;
    }

    protected final void requestSync() {
        requestSync(true);
    }

    /**
     * The flag is OR-ed, so requestSync(false) cannot cancel an earlier requestSync(true); for
     * example, true then false still leaves it true for the next sync(), which reads and then
     * resets it.
     */
    public final void requestSync(final boolean forFile) {
        syncMetadata |= forFile;
        if (appDelegate != null) {
            appDelegate.requestSync();
        }
    }

    protected final CloudDirectory getFilesDirectory() {
        return getAppSubdirectoryByName("Files");
    }

    /**
     * Looks the name up under uploadDirectory, which sync() sets. It returns null when no sync has
     * set it yet, when the name is missing, or when the entry is a plain file.
     */
    protected final CloudDirectory getAppSubdirectoryByName(final String subDirectoryName) {
        CloudFile dir = null;
        logger.error(">>> CloudStorageBase getAppSubdirectoryByName dirName : " + subDirectoryName);
        logger.error(">>> CloudStorageBase getAppSubdirectoryByName this.appDirectory : " + appDirectory);
        logger.error(">>> CloudStorageBase getAppSubdirectoryByName this.uploadDirectory : " + this.uploadDirectory);
        if (uploadDirectory != null) {
            dir = uploadDirectory.getFile(subDirectoryName);
            if (dir != null) {
                if (!dir.isDirectory()) {
                    dir = null;
                }
            }
        }
        return (CloudDirectory) dir;
    }

    /**
     * Writes only when the token or the secret differs from the stored value. A null value removes
     * its key instead of storing null; for example, (null, null) after a sign-out clears both
     * entries.
     */
    @Override
    public void newToken(final String token, final String tokenSecret) {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        final String currentToken = sharedPreferences.getString(ACCESS_TOKEN_ID, null);
        final String currentSecret = sharedPreferences.getString(ACCESS_SECRET_ID, null);

        if (!StringUtils.equals(token, currentToken) || !StringUtils.equals(tokenSecret, currentSecret)) {
            if (logger.debug()) {
                logger.debug("persisting new token and secret");
            }
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (currentToken != null) {
                editor.remove(ACCESS_TOKEN_ID);
            }
            if (token != null) {
                editor.putString(ACCESS_TOKEN_ID, token);
            }
            if (currentSecret != null) {
                editor.remove(ACCESS_SECRET_ID);
            }
            if (tokenSecret != null) {
                editor.putString(ACCESS_SECRET_ID, tokenSecret);
            }

            editor.commit();
        }
    }



    /**
     * Only a real change writes anything. Moving from one account id to another, or to null as
     * reset() does, first deletes all of the device's metadata so data of two accounts never mix.
     * Going from null to a first id keeps what exists.
     */
    protected final void setMetadataUserId(final String id) {
        if (!StringUtils.equals(metadataUserId, id)) {
            final SharedPreferences.Editor editor = getSharedPreferences().edit();
            if (metadataUserId != null) {
                try {
                    device.deleteAllMetaData(contentResolver);
                } catch (Exception e) {
                    if (logger.error()) {
                        logger.error("exception deleting all metadata", e);
                    }
                }

                editor.remove(METADATA_USER_ID);
            }
            metadataUserId = id;
            if (metadataUserId != null) {
                editor.putString(METADATA_USER_ID, metadataUserId);
            }
            editor.commit();
        }
    }

    /**
     * Loads the file's metadata through the given context. After a CloudUnauthorizedException it
     * re-checks authorization and tries once more. The result is true only if the metadata loaded
     * and the file is not marked deleted; any other exception yields false.
     */
    protected final boolean loadFileMetadata(final CloudContext cloudContext, final CloudFile aspFile, final String operation) {
        try {
            boolean authorized = checkAuthorization();
            if (authorized) {
                try {
                    boolean metadataLoaded = cloudContext.loadFileMetaData(aspFile);
                    authorized = metadataLoaded && !aspFile.isDeleted();
                } catch (CloudUnauthorizedException e) {
                    if (logger.info()) {
                        logger.info("authorization lost, reauthorizing");
                    }

                    authorized = checkAuthorization();
                    if (authorized) {
                        try {
                            boolean metadataLoaded = cloudContext.loadFileMetaData(aspFile);
                            authorized = metadataLoaded && !aspFile.isDeleted();
                        } catch (CloudUnauthorizedException f) {
                            if (logger.error()) {
                                logger.error(operation + " request not authorized after retry", f);
                            }
                            authorized = false;
                        }
                    }
                }
            }
            return authorized;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same logic as the overload above, but through this storage's own context.
     */
    protected final boolean loadFileMetadata(final CloudFile aspFile, final CloudContext.AddFileListener listener) {
        boolean authorized = false;
        logger.error(">>> DropBoxContext - CloudStorageBase loadFileMetadata 2 " + aspFile);

        try {
            authorized = checkAuthorization();
            if (authorized) {
                try {
                    boolean metadataLoaded = getContext().loadFileMetaData(aspFile);
                    authorized = metadataLoaded && !aspFile.isDeleted();
                } catch (CloudUnauthorizedException e) {
                    if (logger.info()) {
                        logger.info("authorization lost, reauthorizing");
                    }
                    logger.error("CloudStorageBase loadFileMetadata - authorization lost, reauthorizing : " + e);
                    authorized = checkAuthorization();
                    if (authorized) {
                        try {
                            boolean metadataLoaded = getContext().loadFileMetaData(aspFile);
                            authorized = metadataLoaded && !aspFile.isDeleted();
                        } catch (CloudUnauthorizedException f) {
                            if (logger.error()) {
                                logger.error("request not authorized after retry", f);
                            }
                            authorized = false;
                        }
                    }
                }
            }
            return authorized;
        } catch (Exception e) {
            logger.error("CloudStorageBase loadFileMetadata - Exception : " + e);
            return false;
        }

    }

    protected final boolean loadDirectoryFiles(final CloudDirectory aspDirectory, final CloudContext.AddFileListener listener) throws Exception {
        return getContext().loadDirectoryFiles(aspDirectory, listener);
    }

    protected final boolean loadDirectoryFiles(final CloudDirectory aspDirectory, final CloudContext.AddFileListener listener, MediaType mediaType) throws Exception {
        return getContext().loadDirectoryFiles(aspDirectory, listener, mediaType);
    }

    /**
     * An unknown numeric type yields null instead of an exception.
     */
    protected final Metadata getFileMetadata(final int mediaType, final String sourceMediaId) {
        final MediaType mt = MediaType.byAspMediaType(mediaType);
        return (mt == null) ? null : getFileMetadata(mt, sourceMediaId);
    }

    /**
     * Returns the first row of the type whose source_media_id matches, marked UNSEEN, or null when
     * nothing matches or the type has no projection.
     */
    public final Metadata getFileMetadata(final MediaType mediaType, final String sourceMediaId) {
        Metadata metadata = null;


        final ContentResolver contentResolver = getContentResolver();
        final String[] columnNames = mediaType.columnNames;
        if (columnNames != null) {
            final Uri uri = getDeviceContentUri(mediaType);
            final Cursor cursor = contentResolver.query(uri, columnNames, "source_media_id= ?",
                    new String[]{sourceMediaId }, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    metadata = metadataFromCursor(mediaType, cursor, Metadata.State.UNSEEN);
                cursor.close();
            }
        }
        return metadata;
    }

    /**
     * Collects every row of the type whose parent_cloud_id matches, so only direct children are
     * returned. No match or no projection gives an empty list, never null.
     */
    protected final ArrayList<Metadata> getMetadataOfChildren(final MediaType mediaType, final String parentCloudId) {
        logger.info("CloudStorageBase::getMetadataOfChildren(), mediaType = " + mediaType + ", parentCloudId = " + parentCloudId);
        ArrayList<Metadata> metaList = new ArrayList<Metadata>();


        final ContentResolver contentResolver = getContentResolver();
        final String[] columnNames = mediaType.columnNames;
        if (columnNames != null) {
            final Uri uri = getDeviceContentUri(mediaType);
            logger.info("CloudStorageBase::getMetadataOfChildren(), uri = " + uri);
            final Cursor cursor = contentResolver.query(uri, columnNames, "parent_cloud_id= ?",
                    new String[]{parentCloudId}, null);
            logger.info("CloudStorageBase::getMetadataOfChildren(), cursor after query = " + cursor);
            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Metadata metadata = metadataFromCursor(mediaType, cursor, Metadata.State.UNSEEN);
                    metaList.add(metadata);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } else {
            logger.info("CloudStorageBase::getMetadataOfChildren(), columnNames is null");
        }
        return metaList;
    }

    /**
     * Messages are dropped, with a debug log, when no delegate is set. The device id and the
     * sign-in failure are added only when present.
     */
    protected final void broadcastMessage(final String message, SignInFailure signInFailure) {
        if (logger.debug()) {
            logger.debug("broadcasting message: " + message);
        }
        if (appDelegate != null) {
            final Intent intent = new Intent(message);
            if (device != null) {
                intent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
            }
            if (signInFailure != null) {
                intent.putExtra("cloudmanager.com.bridatix.asp.sync.SIGNIN_ERROR_KEY", signInFailure);
            }
            appDelegate.sendBroadcastMessage(intent);
        } else {
            if (logger.debug()) {
                logger.debug("OOPS! no appDelegate!");
            }
        }
    }

    /**
     * One private preferences file per storage type, named after the type's lowercase name, for
     * example "googledrive"; appContext must already be set.
     */
    private SharedPreferences getSharedPreferences() {
        final String serviceName = type.name;
        final SharedPreferences sp = appContext.getSharedPreferences(serviceName, Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Returns an existing child folder of that name, or null if the name belongs to a file.
     * Otherwise it creates the folder on the server through the context and returns it, or null
     * when creation fails.
     */
    private CloudDirectory initDirectory(final CloudDirectory parent, final String dirName) throws CloudUnauthorizedException {
        logger.error("CloudStorageBase - initDirectory  :  " + parent.getPath() + "///////" +  dirName);
        CloudDirectory retVal = null;

        if (parent != null) {
            CloudFile f = parent.getFile(dirName);
            logger.debug("CloudStorageBase - initDirectory  :  file " + f);

            if (f != null) {
                logger.debug("CloudStorageBase - initDirectory  :  file.isDirectory() " + f.isDirectory());
                if (f.isDirectory()) {
                    retVal = (CloudDirectory) f;
                } else {
                    retVal = null;
                }
            } else {
                retVal = new CloudDirectory(parent.getContext(), parent, dirName);

                // Children of the root take the name itself as path. For example, "/" with "/X"
                // gives "/X", while "/A" with "B" gives "/A/B".
                if (parent.getPath().equals("/")) {
                    retVal.setPath(dirName);
                } else {
                    retVal.setPath(parent.getPath() + "/" + dirName);
                }

                final boolean success = getContext().createDirectory(retVal);
                logger.debug("CloudStorageBase - initDirectory  :  directory " + retVal + " ;; " + success);

                if (!success) {
                    retVal = null;
                }
            }
        }
        return retVal;
    }

    /**
     * A null id means the root, using Drive's "root" alias.
     */
    private boolean isEmptyDirectory(String dirId) {
        logger.info("CloudStorageBase::isEmptyDirectory(), Dir ID = " + dirId);

        String id = (dirId == null) ? "root" : dirId;
        return ((GoogleDriveContext) context).isEmptyDirectory(id);
    }

    private boolean syncDirectory(CloudFile targetDir) {
        logger.info("CloudStorageBase::syncDirectory() called");
        return ((GoogleDriveContext) context).syncDirectoryWithBlockingQ(targetDir);
    }

    /**
     * Media type whose sizes and delta sync are skipped; syncMetadata clears it after every
     * completed pass.
     */
    private MediaType syncThisFirst = null;

    /**
     * Per-run totals: syncMetadata zeroes them, and postProcessMetadata adds each media type's
     * counts for the final log line.
     */
    private int totalAdded;
    private int totalUnseen;
    private int totalUnchanged;
    private int totalChanged;

    // full tree traversal on first sync, delta sync based on the largest change id afterwards
    private boolean syncMetadata(final long curLargestChangeId) throws Exception {
        // Chooses between a full tree traversal and a delta sync from the recorded change id, and
        // retries once as a full traversal when a delta sync fails. Only a successful full
        // traversal while signed in records curLargestChangeId here.
        logger.error(">>> CloudStorageBase syncMetadata");
        totalAdded = 0;
        totalUnseen = 0;
        totalUnchanged = 0;
        totalChanged = 0;

        boolean success = true;
        int tryCnt_deltaSync = 0;
        if (success) {
            boolean doDeltaSync = false;

            do {
                ((GoogleDriveContext)context).initCacheForSync();

                doDeltaSync = false;
                // With a positive recorded id, an equal or smaller server id means nothing
                // changed. For example, recorded 100 and server 100 return at once, skipping the
                // cleanup below, while server 120 starts a delta sync from change 101.
                if (prevLargestChangeId > 0) {

                    if (curLargestChangeId <= prevLargestChangeId) {
                        logger.error("CloudStorageBase::syncMetadata(), Current largestChangeId = " + curLargestChangeId);
                        logger.error("CloudStorageBase::syncMetadata(), Previous largestChangeId = " + prevLargestChangeId);
                        logger.error("CloudStorageBase::syncMetadata(), no need to sync");
                        return true;
                    }

                    doDeltaSync = true;
                    tryCnt_deltaSync++;
                }

                if (!doDeltaSync) {
                    boolean ok = syncWithTreeTraversal();
                    success = ok;
                }
                else {
                    // Delta sync runs per media type, skipping none, syncThisFirst and the types
                    // with no projection (caption and captionIndex), and stops at the first failed
                    // type.
                    for (final MediaType mediaType : MediaType.values()) {
                        if (mediaType != MediaType.none) {

                            if (mediaType == this.syncThisFirst || mediaType.columnNames == null) {
                                continue;
                            }

                            logger.error("-------------------------------------------------------------------------------");
                            logger.error("                               Try to sync MediaType :" + mediaType);
                            logger.error("-------------------------------------------------------------------------------");

                            logger.error("doDeltaSync set " + doDeltaSync);
                            boolean ok = syncMediaType(mediaType, doDeltaSync);
                            success = ok;
                            if (!success) {
                                break;
                            }
                        }
                    }
                }

                // The skipped photo folder's own row is removed after each pass.
                if (this.googlePhotoFolderID != null) {
                    deleteFileFromDB(this.googlePhotoFolderID);
                }
            } while (!success && tryCnt_deltaSync > 0);

            if(success && !doDeltaSync) {
                if(isSignedIn()) {
                    setLargestChangeID(curLargestChangeId);
                }
            }
        }

        // Rename info and the priority type apply to a single run and are cleared here, except on
        // the early "no need to sync" return above.
        renamedDirInfo = null;
        syncThisFirst = null;
        if (logger.debug()) {
            logger.debug("metadata totals: " + totalAdded + " added; " + totalUnseen + " unseen; " + totalUnchanged + " unchanged; " + totalChanged + " changed");
        }
        logger.error(">>> CloudStorageBase syncMetadata metadata totals: " + totalAdded + " added; " + totalUnseen + " unseen; " + totalUnchanged + " unchanged; " + totalChanged + " changed");

        return success;
    }

    /**
     * Rebuilds the device's metadata from scratch. All rows are deleted, the traversal queue is
     * seeded with the root, and queued folders are synced one by one until the queue empties or
     * the account signs out. The queue and the folder cache are released afterwards, and the
     * method returns true either way.
     */
    private boolean syncWithTreeTraversal() {

        synchingWithTreeTraversal = true;
        logger.info("CloudStorageBase::syncWithTreeTraversal() called");

        deleteAllFileInfoFromDB();
        ((GoogleDriveContext)context).cloudDirListQToSync = new LinkedList<>();
        ((GoogleDriveContext)context).cloudDirListQToSync.add(getRootDirectory());
        while(isSignedIn()) {
            CloudFile targetDir = getDirectoryToSync();
            if(targetDir == null) {
                break;
            }
            // A plain substring test: any folder whose name contains "Google" is recorded as the
            // photo folder, and with the skip feature on it is not synced.
            if (targetDir.getName().contains("Google")) {
                this.googlePhotoFolderID = targetDir.getCloudId();
                getSharedPreferences().edit().putString(GOOGLE_PHOTO_FOLDER_ID_PREF, googlePhotoFolderID).apply();
                if(FEATURE_GOOGLE_PHOTO_FOLDER_SKIP) {
                    logger.info("CloudStorageBase::syncWithTreeTraversal(), Google Photo folder sync Skip!!");
                    continue;
                }
            }
            syncDirectory(targetDir);
        }
        synchingWithTreeTraversal = false;
        ((GoogleDriveContext)context).cloudDirListQToSync = null;
        ((GoogleDriveContext)context).cloudFilesMap_cache.clear();

        return true;
    }

    /**
     * A folder queued by SetSyncFirstCloudDir is handed out once, ahead of the queue's order, and
     * then forgotten.
     */
    private CloudFile getDirectoryToSync() {
        logger.info("CloudStorageBase::getDirectoryToSync() called");

        final CloudFile syncFirstDir;
        if(this.syncFirstDir != null) {
            syncFirstDir = this.syncFirstDir;
            this.syncFirstDir = null;
        }
        else {
            syncFirstDir = ((GoogleDriveContext)context).getDirectoryFromQtoSync();
        }
        return syncFirstDir;
    }


    /**
     * Used after createDirectory so the parent folder is re-synced first while a traversal runs.
     * The placeholder carries only the cloud id, and outside a traversal any pending priority
     * folder is cleared.
     */
    private void SetSyncFirstCloudDir(String dirId) {

        logger.info("CloudStorageBase::SetSyncFirstCloudDir(), synchingWithTreeTraversal = " + synchingWithTreeTraversal + ", dirId = " + dirId);

        if(synchingWithTreeTraversal && dirId != null) {
            syncFirstDir = new CloudFile(context, null, "");
            syncFirstDir.setCloudId(dirId);
        }
        else {
            syncFirstDir = null;
        }

    }

    /**
     * Loads all stored rows of the type as UNCHANGED, then lets a MetadataSynchronizer mark them,
     * either from the server's delta after the recorded change id or by a full comparison. On
     * success the states are written unless writing is blocked. The synchronizer is kept in a
     * field only while it runs, so reset() can abort it.
     */
    private boolean syncMediaType(final MediaType mediaType, boolean needDeltaSync) throws Exception {
        final Map<String, Metadata> aspMetadata = getMetadata(mediaType);
        boolean success = (aspMetadata != null);
        if (success) {
            metadataSynchronizer = new MetadataSynchronizer(this, mediaType, aspMetadata, appDirectory);

            if(needDeltaSync) {
                success = ((GoogleDriveContext)getContext()).doDeltaSync(prevLargestChangeId + 1, metadataSynchronizer);
                // a failed delta sync resets the sync point so that a full sync follows
                if (!success) {
                    setLargestChangeID(-1);
                }
            }
            else {
                success = metadataSynchronizer.sync();
            }

            if (success && !blockWritingToDB) {
                postProcessMetadata(aspMetadata, mediaType, metadataSynchronizer.captionAndIndexFiles);
            }

            metadataSynchronizer = null;
        }

        return success;
    }

    /**
     * Turns each metadata state into content provider operations. ADDED becomes an insert, with
     * genre rows for audio; UNSEEN becomes a delete by source_media_id; CHANGED becomes an update,
     * with genres reset; UNCHANGED does nothing. Operations go out in batches of
     * BULK_OPERATION_LIMIT, and the per-state counts are added to the run totals.
     */
    private void postProcessMetadata(final Map<String, Metadata> aspMetadata, final MediaType mediaType, final Map<String, Metadata.Id> captionAndIndexFiles) {
        int added = 0;
        int unseen = 0;
        int unchanged = 0;
        int changed = 0;
        logger.debug(">>>>> postProcessMetadata");
        final Iterator<Map.Entry<String, Metadata>> metaDataEntriesIterator = aspMetadata.entrySet().iterator();
        final ArrayList<ContentProviderOperation> asp = new ArrayList<ContentProviderOperation>();

        while (metaDataEntriesIterator.hasNext()) {
            Map.Entry<String, Metadata> entry = metaDataEntriesIterator.next();
            final String key = entry.getKey();
            logger.debug("postProcessMetadata fileId: " + key);
            final Metadata metadata = entry.getValue();
            if (metadata != null) {
                // Caption files are matched only for captioned types (video) and only for files
                // still present on the server.
                if (metadata.state != Metadata.State.UNSEEN && mediaType.captioned) {
                    findCaptionAndIndex(metadata, captionAndIndexFiles);
                }
                final ContentResolver contentResolver = getContentResolver();
                switch (metadata.state) {
                    case ADDED:
                        added++;
                        try {
                            ContentValues mediaItem = metadata.toContentValues(mediaType, getDeviceId());

                            // The insert goes to the type's general content URI, and the device id
                            // travels inside the content values built from the metadata.
                            final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(mediaType.aspContentUri).withValues(mediaItem);
                            asp.add(builder.build());

                            if ((mediaType == MediaType.image)
                                    || (mediaType == MediaType.video))
                            {
                                Log.d("INFO", "CMH plugin > type = " + mediaType + ", name = " + metadata.displayName);
                            }

                            if (metadata.genres != null && mediaType.aspMediaType == 2) {
                                // genre rows refer back to the audio row inserted above
                                final int index = asp.size() - 1;
                                for (String genreName : metadata.genres) {
                                    ContentValues values = new ContentValues();
                                    values.put("name", genreName);
                                    final ContentProviderOperation.Builder genreBuilder = ContentProviderOperation.newInsert(ASPMediaStore.Audio.Genres.Members.CONTENT_URI);
                                    genreBuilder.withValues(values);
                                    // At apply time audio_id is replaced with the id produced by
                                    // the insert at that index. For example, two pending
                                    // operations plus the audio insert put it at index 2, and each
                                    // genre row points there.
                                    genreBuilder.withValueBackReference("audio_id", index);
                                    asp.add(genreBuilder.build());
                                }
                            }
                        } catch (Exception e) {
                            if (logger.error()) {
                                logger.error("exception inserting metadata", e);
                            }
                        }
                        break;

                    case UNSEEN:
                        unseen++;
                        try {
                            final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(getDeviceContentUri(mediaType))
                                    .withSelection("source_media_id = ?", new String[]{metadata.id.toString()});
                            asp.add(builder.build());
                        } catch (Exception e) {
                            if (logger.error()) {
                                logger.error("exception deleting metadata", e);
                            }
                        }
                        break;

                    case UNCHANGED:
                        unchanged++;
                        break;
                    case CHANGED:
                        changed++;
                        try {
                            final ContentValues mediaItem = metadata.toContentValues(mediaType, getDeviceId());
                            final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getDeviceContentUri(mediaType))
                                    .withValues(mediaItem)
                                    .withSelection("source_media_id = ?", new String[]{metadata.id.toString()});
                            asp.add(builder.build());

                            if (metadata.genres != null && mediaType.aspMediaType == 2) {
                                ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(contentResolver, asp, metadata.genres, getDeviceId(), metadata.id.toString());
                            }

                        } catch (Exception e) {
                            if (logger.error()) {
                                logger.error("exception updating metadata", e);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Checked only after a whole entry is queued, so an insert and the genre rows that
                // refer back to it never land in different batches.
                if (asp.size() >= BULK_OPERATION_LIMIT) {
                    try {
                        this.contentResolver.applyBatch(ASPMediaStore.AUTHORITY, asp);
                    } catch (RemoteException re) {
                        if (logger.error()) {
                            logger.error("exception updating metadata", re);
                        }
                    } catch (OperationApplicationException aoe) {
                        if (logger.error()) {
                            logger.error("exception updating metadata", aoe);
                        }
                    } finally {
                        // The list is cleared even when the batch fails, so the failed operations
                        // are dropped and later entries start a fresh batch.
                        asp.clear();
                    }
                }
            } else {
                if (logger.error()) {
                    logger.error("file " + key + " metadata not in Map<> when it should have been!");
                }
            }
        }

        if (asp.size() > 0) {    // finish the update
            try {
                this.contentResolver.applyBatch(ASPMediaStore.AUTHORITY, asp);
            } catch (RemoteException re) {
                if (logger.error()) {
                    logger.error("exception updating metadata", re);
                }
            } catch (OperationApplicationException aoe) {
                if (logger.error()) {
                    logger.error("exception updating metadata", aoe);
                }
            } finally {
                asp.clear();
            }
        }

        if (logger.debug()) {
            logger.debug(added + " added; " + unseen + " unseen; " + unchanged + " unchanged; " + changed + " changed");
        }
        totalAdded += added;
        totalUnseen += unseen;
        totalUnchanged += unchanged;
        totalChanged += changed;
    }

    /**
     * Looks for caption files named like the media file with each caption extension, keeping the
     * dot: "movie.mp4" is tried as "movie." plus each extension. Types needing an index file are
     * skipped when the index is missing. An UNCHANGED file becomes CHANGED when its caption
     * differs, and a later matching type overwrites an earlier one.
     */
    private void findCaptionAndIndex(final Metadata metadata, final Map<String, Metadata.Id> captionAndIndexFiles) {
        final String displayName = metadata.displayName;
        if (displayName != null) {
            final int lastDotIndex = displayName.lastIndexOf('.');
            if (lastDotIndex >= 0) {
                final String nameBase = displayName.substring(0, lastDotIndex + 1);
                for (Metadata.Caption.Type captionType : Metadata.Caption.Type.values()) {
                    final String captionName = nameBase + captionType.extension;
                    final Metadata.Id captionFileId = captionAndIndexFiles.get(captionName);
                    if (captionFileId != null) {
                        Metadata.Id indexFileId = null;
                        if (captionType.requiresIndex()) {
                            final String indexName = nameBase + captionType.indexExtension;
                            indexFileId = captionAndIndexFiles.get(indexName);
                            if (indexFileId == null) {
                                continue;
                            }
                        }

                        final Metadata.Caption caption = new Metadata.Caption(captionType, captionFileId, indexFileId);
                        if (metadata.state == Metadata.State.UNCHANGED && (metadata.caption == null || (metadata.caption != null && !metadata.caption.equalTo(caption)))) {
                            metadata.state = Metadata.State.CHANGED;
                        }
                        metadata.caption = caption;
                    }
                }
            }
        }
    }

    /**
     * Maps every stored row of the type by its source media id string, each marked UNCHANGED.
     * Audio rows also get their genre names from the genre members table; genres of ids not in the
     * map are dropped.
     */
    private Map<String, Metadata> getMetadata(final MediaType mediaType) {
        final Map<String, Metadata> directoryMetadata = new HashMap<String, Metadata>();

        final ContentResolver contentResolver = getContentResolver();
        final String[] columnNames = mediaType.columnNames;

        if (columnNames != null) {
            final Uri uri = getDeviceContentUri(mediaType);
            Cursor cursor = contentResolver.query(uri, columnNames, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final Metadata fileMetadata = metadataFromCursor(mediaType, cursor, Metadata.State.UNCHANGED);
                    directoryMetadata.put(fileMetadata.id.toString(), fileMetadata);
                    cursor.moveToNext();
                }
                cursor.close();
            }

            if (mediaType.aspMediaType == 2) {
                // genre rows are sorted by source media id, so genres of one track are consecutive
                cursor = contentResolver.query(ASPMediaStore.Audio.Genres.Members.getContentUriForDevice(getDeviceId().intValue()), new String[]{"name", "source_media_id"}, null, null, "source_media_id");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final ArrayList<String> genreNames = new ArrayList<String>();
                        String trackPathId = null;
                        do {
                            final String genreName = cursor.getString(0);
                            final String fileId = cursor.getString(1);

                            // The grouping flushes when the id changes. For example, rows (rock,
                            // A), (pop, A), (jazz, B) give A [rock, pop] when B appears, and B's
                            // list is assigned after the loop.
                            if (trackPathId != null && !trackPathId.equals(fileId)) {
                                final String[] genres = genreNames.toArray(new String[genreNames.size()]);
                                final Metadata trackMetadata = directoryMetadata.get(trackPathId);

                                if (trackMetadata != null) {
                                    trackMetadata.genres = genres;
                                }

                                genreNames.clear();
                            }
                            trackPathId = fileId;
                            genreNames.add(genreName);
                        } while (cursor.moveToNext());

                        if (genreNames.size() > 0) {
                            final Metadata trackMetadata = directoryMetadata.get(trackPathId);
                            if (trackMetadata != null) {
                                trackMetadata.genres = genreNames.toArray(new String[genreNames.size()]);
                            }
                        }
                    }
                    cursor.close();
                }
            }
        }
        return directoryMetadata;
    }

    /**
     * The Files URI for the device covers rows of every media type, so one delete by
     * source_media_id removes the file's row whatever its type.
     */
    public void deleteFileFromDB(final String fileId) {
        final String selection = "source_media_id= ?";
        final String selectionArguments[] = {fileId};
        final ContentResolver contentResolver = getContentResolver();
        final Uri uri = getDeviceContentUri(MediaType.none);

        final int deletedCount = contentResolver.delete(uri, selection, selectionArguments);
        logger.info("CloudStorageBase::deleteFileFromDB(), " + deletedCount + " files deleted");
    }

    /**
     * Removes only direct children by parent_cloud_id, not deeper descendants.
     */
    public void deleteChildrenFromDB(final String parentId) {
        final String selection = "parent_cloud_id= ?";
        final String selectionArguments[] = {parentId};
        final ContentResolver contentResolver = getContentResolver();
        final Uri uri = getDeviceContentUri(MediaType.none);

        final int deletedCount = contentResolver.delete(uri, selection, selectionArguments);
        logger.info("CloudStorageBase::deleteChildrenFromDB(), " + deletedCount + " files deleted");
    }

    /**
     * Removes every row of this device through the Files URI; syncWithTreeTraversal calls it
     * before rebuilding everything.
     */
    public void deleteAllFileInfoFromDB() {
        final String selection = "device_id= ?";
        final String selectionArguments[] = {getDeviceId().toString()};
        final ContentResolver contentResolver = getContentResolver();
        final Uri uri = getDeviceContentUri(MediaType.none);

        final int deletedCount = contentResolver.delete(uri, selection, selectionArguments);
        logger.info("CloudStorageBase::deleteAllFileInfoFromDB(), deviceId = " + getDeviceId().toString() + ", " + deletedCount + "files deleted");
    }


    /**
     * Picks the device-scoped URI for the type. none, caption and captionIndex fall back to the
     * Files URI. The device must be set, since its id is read first.
     */
    private Uri getDeviceContentUri(MediaType mediaType) {
        final int deviceId = getCloudDevice().getId();
        Uri retUri = null;

        switch (mediaType) {
            case audio:
                retUri = ASPMediaStore.Audio.Media.getContentUriForDevice(deviceId);
                break;

            case image:
                retUri = ASPMediaStore.Images.Media.getContentUriForDevice(deviceId);
                break;

            case video:
                retUri = ASPMediaStore.Video.Media.getContentUriForDevice(deviceId);
                break;

            case document:
                retUri = ASPMediaStore.Documents.Media.getContentUriForDevice(deviceId);
                break;

            case directory:
                retUri = CloudGatewayMediaStore.Directory.Media.getContentUriForDevice(deviceId);
                break;

            default:
                retUri = ASPMediaStore.Files.getContentUriForDevice(deviceId);
                break;
        }

        return retUri;
    }

    /**
     * Reads a row into Metadata with the given state. Columns absent from the type's projection
     * read as null or 0. The "<unknown>" placeholder for artist and album becomes null, and an
     * empty album artist falls back to the artist. A row without source_media_id throws.
     */
    private Metadata metadataFromCursor(final MediaType fileType, Cursor cursor, Metadata.State sta) {
        String source_media_id = getCursorString(cursor, "source_media_id");
        if (source_media_id == null) {
            throw new RuntimeException("sourceMediaId is null");
        }

        long length = getCursorLong(cursor, "_size");

        String parentId = getCursorString(cursor, "parent_cloud_id");

        String parentName = getCursorString(cursor, "bucket_display_name");

        String artist = getCursorString(cursor, "artist");
        artist = nullIfDefaultArtistName(artist);

        String album_artist = getCursorString(cursor, "album_artist");
        album_artist = nullIfDefaultArtistName(album_artist);
        if (StringUtils.isEmpty(album_artist)) {
            album_artist = artist;
        }

        String album = getCursorString(cursor, "album");
        album = nullIfDefaultAlbumName(album);

        long lastAdded = getCursorLong(cursor, "date_added");

        long lastModified = getCursorLong(cursor, "date_modified");

        long taken = getCursorLong(cursor, "datetaken");

        String displayName = getCursorString(cursor, "_display_name");

        long duration = getCursorLong(cursor, "duration");

        double latitude = getCursorDouble(cursor, "latitude");

        double longitude = getCursorDouble(cursor, "longitude");

        String mimeType = getCursorString(cursor, "mime_type");

        String title = getCursorString(cursor, "title");

        String thumbnailURI = getCursorString(cursor, "thumbnail_uri");

        String fullURI = getCursorString(cursor, "full_uri");

        String fullPath = getCursorString(cursor, "_data");

        String captionURI = getCursorString(cursor, "caption_uri");

        String captionType = getCursorString(cursor, "caption_type");

        String captionIndexURI = getCursorString(cursor, "caption_index_uri");

        Metadata fileMetaData = new Metadata(source_media_id, sta, fileType, length, parentId, parentName,
                album, album_artist, artist, lastAdded, lastModified, taken, displayName, duration, latitude, longitude, mimeType, title, thumbnailURI, fullURI, fullPath, captionType, captionURI, captionIndexURI);

        return fileMetaData;
    }

    private String nullIfDefaultArtistName(final String name) {
        return StringUtils.equals("<unknown>", name) ? null : name;
    }

    private String nullIfDefaultAlbumName(String name) {
        return StringUtils.equals("<unknown>", name) ? null : name;
    }

    /**
     * getColumnIndex returns -1 for a column not in the projection, so the lookup helpers return 0
     * or null instead of throwing.
     */
    private long getCursorLong(final Cursor cursor, final String columnName) {
        long returnValue = 0;
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            returnValue = cursor.getLong(index);
        }
        return returnValue;
    }


    private double getCursorDouble(final Cursor cursor, final String columnName) {
        double returnValue = 0;
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            returnValue = cursor.getDouble(index);
        }
        return returnValue;
    }

    private String getCursorString(final Cursor cursor, final String columnName) {
        String returnValue = null;
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            returnValue = cursor.getString(index);
        }
        return returnValue;
    }

    /**
     * Gives "[unknown]" for logging when no device is set yet.
     */
    private String getDeviceIdAsString() {
        String id = "[unknown]";
        final Integer deviceId = getDeviceId();
        if (deviceId != null) {
            id = deviceId.toString();
        }
        return id;
    }

    //
    // Getters/setters
    //

    public Integer getDeviceId() {
        // Null when no device has been set, so callers that unbox it need the device in place.
        Integer returnValue = null;
        final CloudDevice cloudDevice = getCloudDevice();
        if (cloudDevice != null) {
            returnValue = cloudDevice.getId();
        }
        return returnValue;
    }

    public void setFileStorageGatewayId(CloudFile result, String asString) {
        result.setCloudId(asString);
    }

    /**
     * Search is not supported here and always returns an empty list.
     */
    public ArrayList<String> search(String keyword) {
        ArrayList<String> searchResult = new ArrayList<String>();
        return searchResult;
    }

    public CloudDirectory getFileBrowserDirectory() {
        Log.d("CloudFileBrowser", ">>> CloudFileBrowser - getFileBrowserDirectory : " + fileBrowserDirectory);
        return fileBrowserDirectory;
    }

    public void setFileBrowserDirectory(CloudDirectory fileBrowserDirectory) {
        logger.debug(">>> CloudFileBrowser - setFileBrowserDirectory : " + fileBrowserDirectory);
        this.fileBrowserDirectory = fileBrowserDirectory;
    }

    /**
     * A value of zero or less disables the size check in upload.
     */
    public abstract long getMaximumFileSize();

    /**
     * Decides whether gateway file ids are Base64-encoded paths or raw paths.
     */
    protected abstract boolean idsUseBase64();

    /**
     * Used by getAuthorization when bypassStorageGateway is true, which is the default.
     */
    protected abstract CloudContext.AuthorizationState getAuthorizationInDevice();

    /**
     * Keeps the field and the preference in step, so init() after a restart resumes with the same
     * delta sync point.
     */
    public void setLargestChangeID(long _changeId) {
        prevLargestChangeId = _changeId;

        saveLargestChangeIdToPref(prevLargestChangeId);
    }

    public long getPrevLargestChangeID() {
        return prevLargestChangeId;
    }

    private void saveLargestChangeIdToPref(long _largestChangeID) {
        logger.info("CloudStorageBase:: saveLargestChangeIdToPref() called");
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();

        // Removing and then putting the same key in one commit leaves just the new value.
        editor.remove(LARGEST_CHANGE_ID);
        editor.putLong(LARGEST_CHANGE_ID, _largestChangeID);
        editor.commit();
    }

    /**
     * -1 when nothing is stored, which means no full traversal yet.
     */
    private long getLargestChangeIdFromPref() {
        logger.info("CloudStorageBase:: getLargestChangeIdFromPref() called");
        SharedPreferences sp = getSharedPreferences();


        return sp.getLong(LARGEST_CHANGE_ID, -1);
    }

    /**
     * Builds a new Drive client for the context's account with OAuth2 credentials for two scopes.
     * The credential fetches tokens when requests run, so building the client makes no network
     * call. The root URL comes from the system property setting when present.
     */
    protected Drive getDrive() {
        logger.info("CloudStorageBase::getDrive called");
        Drive mDrive;

        String accountName = context.getUserId();
        logger.info("CloudStorageBase::getDrive :: AccountName : " + accountName);

        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList("https://www.googleapis.com/auth/drive", AUTH_PICASA_WEB_ALBUMS));
        credential.setSelectedAccountName(accountName);

        HttpTransport mTransport = AndroidHttp.newCompatibleTransport();
        JsonFactory mJsonFactory = new GsonFactory();

        mDrive = new Drive.Builder(mTransport,
                mJsonFactory, credential).setApplicationName("Cloud Manager")
                .setRootUrl(System.getProperty(ROOT_URL_SETTING, Drive.DEFAULT_ROOT_URL)).build();
        return mDrive;
    }

    /**
     * Moves by replacing the file's whole parent list with the destination, so a file in several
     * folders ends up in that one only; originalDirectoryId is only logged. Any failure, including
     * lost authorization, returns false, and a sync is queued only after success.
     */
    public boolean moveFile(String originalDirectoryId, String sourceMediaId, String destinationDirectoryId) {
        final long startTime = System.currentTimeMillis();
        logger.info("CloudStorageBase::moveFile(), curDirId = " + originalDirectoryId + ", sourceId = " + sourceMediaId + ", targetDirId = " + destinationDirectoryId);

        try {

            if (!getAuthorization()) {
                return false;
            }
            File modifiedFileObj = new File();

            // moving means replacing the parent list with the destination directory
            ParentReference parent = new ParentReference();
            parent.setId(destinationDirectoryId);
            ArrayList<ParentReference> parentArr = new ArrayList<ParentReference>();
            parentArr.add(parent);

            modifiedFileObj.setParents(parentArr);

            Drive.Files.Patch patchRequest = getContext().mDrive.files().patch(sourceMediaId, modifiedFileObj);
            patchRequest.execute();

            requestSync();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();
            logger.info("CloudStorageBase::moveFile() took  " + (endTime - startTime) + " millisecond(s)");
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "cloud api usage");
            bundle.putString("item_id", "GoogleDrive::moveFile");
            appDelegate.requestLogEvent("select_content", bundle);
        }
    }

    /**
     * Creates a folder using Drive's folder mime type. With no parent, Drive places it in the
     * user's root. On success the parent is queued for an early re-sync and the new id is
     * returned; failures return null, and the analytics event is logged only on success.
     */
    public String createDirectory(String parentId, String folderName) {
        final long startTime = System.currentTimeMillis();
        logger.info("CloudStorageBase::createDirectory(), parentId = " + parentId + ", directoryName = " + folderName);
        try {
            if (!getAuthorization()) {
                return null;
            }
            File newDirectory = new File();
            newDirectory.setTitle(folderName);
            newDirectory.setMimeType("application/vnd.google-apps.folder");

            if (parentId != null && parentId.length() > 0) {
                newDirectory.setParents(Arrays.asList(new ParentReference().setId(parentId)));
            }

            newDirectory = getContext().mDrive.files().insert(newDirectory).execute();
            String fileId = newDirectory.getId();

            logger.info("CloudStorageBase::createDirectory(), returned file id = " + fileId);

            SetSyncFirstCloudDir(parentId);
            requestSync();

            Bundle bundle = new Bundle();
            bundle.putString("content_type", "cloud api usage");
            bundle.putString("item_id", "GoogleDrive::createDirectory");
            appDelegate.requestLogEvent("select_content", bundle);

            return fileId;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();
            logger.info("CloudStorageBase::createDirectory() took  " + (endTime - startTime) + " millisecond(s)");
        }
    }

    /**
     * Patches only the title, with the response limited to that field. A directory's rename is
     * remembered in renamedDirInfo so the next sync can update paths below it. It returns false
     * when unauthorized or on any exception.
     */
    public boolean renameFile(String parentId, String fileSourceId, String newName) {
        final long startTime = System.currentTimeMillis();
        logger.info("CloudStorageBase::renameFile(), directoryId = " + parentId + ", sourceId = " + fileSourceId + ", newName = " + newName);

        try {
            if (getAuthorization()) {
                File modifiedFileObj = new File();
                modifiedFileObj.setTitle(newName);

                // Doubled slashes are stripped from the source id before it is sent as a Drive
                // file id.
                String editedSourceId = fileSourceId.replace("//", "");

                Drive.Files.Patch patchRequest = getContext().mDrive.files().patch(editedSourceId, modifiedFileObj);
                patchRequest.setFields("title");

                patchRequest.execute();

                // remember the renamed directory so the next sync can update paths below it
                final Metadata metaData = getFileMetadata(MediaType.none, fileSourceId);
                if(metaData.mimeType.equalsIgnoreCase(DIR_MIMETYPE) && metaData.fullPath != null) {
                    renamedDirInfo = new RenameInfo(metaData.fullPath, newName);
                }

                requestSync();
                logger.info("CloudStorageBase::renameFile() returns true");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();
            logger.info("CloudStorageBase::renameFile() took  " + (endTime - startTime) + " millisecond(s)");

            Bundle bundle = new Bundle();
            bundle.putString("content_type", "cloud api usage");
            bundle.putString("item_id", "GoogleDrive::renameFile");
            appDelegate.requestLogEvent("select_content", bundle);
        }
        logger.info("CloudStorageBase::renameFile() returns false");
        return false;
    }

    /**
     * Set by renameFile for a renamed folder and cleared at the end of syncMetadata.
     */
    public RenameInfo renamedDirInfo = null;

    /**
     * Derives the renamed folder's new path by replacing the last path component. For example,
     * "/Docs/Old" with "New" gives "/Docs/New", and a path without a slash gives just the new
     * name.
     */
    public class RenameInfo {
        public String mOldPath = null;
        public String mNewPath = null;
        public String mNewName = null;

        public RenameInfo(String oldPath, String newName) {
            mNewName = newName;
            mOldPath = oldPath;

            int idx = oldPath.lastIndexOf("/");
            String substr = oldPath.substring(0, idx+1);
            String newPath = substr + newName;
            mNewPath = newPath;
        }
    }


    /**
     * Copies the source into the target folder under the new name, then deletes any file that
     * already had that name there; parentDirId is only logged. The existing name is looked up
     * before the copy, so the new copy is not mistaken for it. Failures return false.
     */
    public boolean copyFile(String parentDirId, String sourceId, String curDirId, String newFileName) {
        final long startTime = System.currentTimeMillis();
        logger.info("CloudStorageBase::copyFile(), parentDirectoryId = " + parentDirId + ", sourceId = " + sourceId);
        logger.info("CloudStorageBase::copyFile(), targetDirId = " + curDirId + ", newName = " + newFileName);



        try {
            if (!getAuthorization()) {
                return false;
            }

            String existingFileId = isExistingFilename(curDirId, newFileName);

            File copiedFile = new File();
            copiedFile.setTitle(newFileName);

            if (curDirId != null && curDirId.length() > 0) {
                copiedFile.setParents(Arrays.asList(new ParentReference().setId(curDirId)));
            }

            getContext().mDrive.files().copy(sourceId, copiedFile).execute();

            // the copy replaces an existing file of the same name
            if (existingFileId != null) {
                final Drive.Files.Delete deleteRequest = getContext().mDrive.files().delete(existingFileId);
                deleteRequest.execute();
                logger.error("CloudStorageBase::copyFile(), success to delete existing file, " + existingFileId);
            }

            requestSync();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();
            logger.info("CloudStorageBase::copyFile() took  " + (endTime - startTime) + " millisecond(s)");
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "cloud api usage");
            bundle.putString("item_id", "GoogleDrive::copyFile");
            appDelegate.requestLogEvent("select_content", bundle);
        }
    }

    /**
     * Lasts only until the next sync(), which clears it at the start.
     */
    public void blockWritingToDB() {
        this.blockWritingToDB = true;
    }

    public boolean isCloudStorageSyncRunning() {
        return syncRunning.get();
    }

    /**
     * Builds CloudFile objects from local folder metadata only, without calling the server. With
     * bNeedDetailInfo, each folder also gets recursive child counts and total size.
     */
    public ArrayList<CloudFile> getChildren(String folderId, boolean bNeedDetailInfo) {
        logger.info("CloudStorageBase::getChildren(), targetDirId = " + folderId);
        ArrayList<CloudFile> retVal = new ArrayList<CloudFile>();
        ArrayList<Metadata> childrenMeta = getMetadataOfChildren(MediaType.directory, folderId);
        logger.info("CloudStorageBase::getChildren(), count of child meta = " + childrenMeta.size());
        for (Metadata m : childrenMeta) {
            retVal.add(getFileFromFileMeta(m, bNeedDetailInfo));
        }
        return retVal;
    }


    /**
     * The metadata's mime type decides between folder and file. The title is used at construction,
     * then replaced by the display name. Folder details come from all descendants, and plain files
     * take their stored length.
     */
    private CloudFile getFileFromFileMeta(Metadata fileMeta, boolean bNeedDetailInfo) {
        logger.debug("CloudStorageBase::getFileFromFileMeta(), bNeedDetailInfo = " + bNeedDetailInfo + ", --------- Added -----------------------------------------------");
        CloudFile retVal = null;
        if (fileMeta.mimeType.equals(DIR_MIMETYPE)) {
            logger.info("CloudStorageBase::getFileFromFileMeta(), Directory's metadata");
            retVal = new CloudDirectory(context, null, fileMeta.title);
        } else {
            logger.info("CloudStorageBase::getFileFromFileMeta(), File's metadata");
            retVal = new CloudFile(context, null, fileMeta.title);
        }
        retVal.setCloudId(Metadata.Id.getFileIdFromSourceMediaId(fileMeta.id.toString()));
        logger.info("CloudStorageBase::getFileFromFileMeta(), # cloudId = " + retVal.getCloudId());
        retVal.setCreated(fileMeta.dateTaken);
        logger.info("CloudStorageBase::getFileFromFileMeta(), # dateTaken = " + retVal.getCreated());
        retVal.setMimeType(fileMeta.mimeType);
        logger.info("CloudStorageBase::getFileFromFileMeta(), # mimeType = " + retVal.getMimeType());
        if (bNeedDetailInfo && retVal.getMimeType().equals(DIR_MIMETYPE)) {
            ArrayList<Metadata> metaDataArrList = getMetadataOfDescendants(retVal.getCloudId());
            retVal.setChildCount(metaDataArrList.size());
            retVal.setChildDirCount(getCountOfDirFromMetadataList(metaDataArrList));
            retVal.setLength(getTotalSizeOfDescendants(metaDataArrList));
            logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR child count = " + retVal.getChildCount());
            logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR child dir count = " + retVal.getChildDirCount());
            logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR length = " + retVal.length());
        } else {
            retVal.setLength(fileMeta.length);
            logger.info("CloudStorageBase::getFileFromFileMeta(), # length = " + retVal.length());
        }
        retVal.setName(fileMeta.displayName);
        logger.info("CloudStorageBase::getFileFromFileMeta(), # name = " + retVal.getName());
        retVal.setLastModified(fileMeta.dateModified);
        logger.info("CloudStorageBase::getFileFromFileMeta(), # dateModified = " + fileMeta.dateModified);
        return retVal;
    }

    /**
     * Counts the folders in a list, such as the descendants from getMetadataOfDescendants.
     */
    private int getCountOfDirFromMetadataList(ArrayList<Metadata> metaData) {
        int retVal = 0;
        for (Metadata metadata : metaData) {
            if (metadata.mimeType.equals(DIR_MIMETYPE)) {
                retVal += 1;
            }
        }
        return retVal;

    }

    /**
     * Adds only file lengths, so folder rows do not count toward the total.
     */
    private long getTotalSizeOfDescendants(ArrayList<Metadata> metaData) {
        long retVal = 0L;
        for (Metadata metadata : metaData) {
            if (!metadata.mimeType.equals(DIR_MIMETYPE)) {
                retVal += metadata.length;
            }
        }

        return retVal;
    }

    /**
     * Depth first, each subfolder's descendants are added before the direct children. For example,
     * A holding folder B and f1, with f2 inside B, yields [f2, B, f1]: a child count of 3, one
     * folder, and a length of f1 plus f2.
     */
    private ArrayList<Metadata> getMetadataOfDescendants(String cloudId) {
        logger.info("CloudStorageBase::getMetadataOfDescendants(), ancestorCloudId = " + cloudId);
        ArrayList<Metadata> retVal = new ArrayList<Metadata>();
        ArrayList<Metadata> childrenMeta = getMetadataOfChildren(MediaType.none, cloudId);
        for (Metadata metadata : childrenMeta) {
            if (metadata.mimeType.equals(DIR_MIMETYPE)) {
                retVal.addAll(getMetadataOfDescendants(metadata.id.toString()));
            }
        }

        retVal.addAll(childrenMeta);

        return retVal;
    }


    /**
     * Device and delegate stay null until their setters run. The logger is named after the enum
     * constant and shared with the context.
     */
    protected CloudStorageBase(final Type type, final int version, final AuthType authType, final boolean supportsSignUp, final T context, final boolean useRootForAppDirectory) {

        this.device = null;
        this.appDelegate = null;

        this.logger = new Logger(type.name());
        context.setLogger(logger);

        this.type = type;
        this.version = version;
        this.authType = authType;
        this.supportsSignUp = supportsSignUp;
        this.context = context;
        this.useRootForAppDirectory = useRootForAppDirectory;
    }


    protected final T context;
    protected final Logger logger;
    protected final Type type;
    protected final int version;
    protected final AuthType authType;
    protected final boolean supportsSignUp;
    /**
     * Defaults to device authorization; false routes getAuthorization through the storage gateway.
     */
    protected boolean bypassStorageGateway = true;
    CloudDevice device;
    /**
     * Shared by sync(), getCloudStorageFileBrowser and isCloudStorageSyncRunning; only sync()
     * changes it.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);
    CloudStorageAppDelegate appDelegate;
    protected final boolean useRootForAppDirectory;

    /**
     * OAuth state for getAuthorization: the callback URL and cached OAuth URL of the current flow,
     * plus a token set by setAuthorizationToken and consumed once.
     */
    private String callbackURL;
    private String oAuthURL;
    protected String authorizationToken;


    protected int preferredThumbnailWidth = -1;
    protected int preferredThumbnailHeight = -1;

    /**
     * Account the stored metadata belongs to, persisted by setMetadataUserId and compared to
     * detect account changes.
     */
    private String metadataUserId;

    CloudDataModel dataModel;
    StorageGatewayHelper storageGatewayHelper;

    Context appContext;

    /**
     * Read from preferences in init() and cleared by reset(); getCloudStorageFileBrowser waits for
     * a sync only while it is true.
     */
    protected boolean isSignIn = false;

    /**
     * Root comes from setApplicationContext; sync() sets both appDirectory and uploadDirectory,
     * and uploadDirectory can stay null.
     */
    protected CloudDirectory appDirectory;
    protected CloudDirectory rootDirectory;
    protected CloudDirectory uploadDirectory;

    ContentResolver contentResolver;

    private boolean terminated = false;

    /**
     * Non-null only while syncMediaType runs, so reset() can abort a sync in progress.
     */
    private MetadataSynchronizer metadataSynchronizer;

    /**
     * Describes each media type: the matcher, the projection, the numeric type id, the root
     * subfolder name, the content URI and feature flags. forFile returns the first type whose
     * matcher accepts a file, so order matters. For example, "image/jpeg" is image,
     * "application/pdf" is document, and "vnd.asp.dir/dir" is directory because the document
     * matcher rejects it.
     */
    public enum MediaType {
        image(new MimeTypeMatcher("image/"), Metadata.imageColumns, 1, "Photos", ASPMediaStore.Images.Media.CONTENT_URI,
                false, false, true, true),
        audio(new MimeTypeMatcher("audio/"), Metadata.audioColumns, 2, "Music", ASPMediaStore.Audio.Media.CONTENT_URI,
                true, false, false, true),
        video(new MimeTypeMatcher("video/"), Metadata.videoColumns, 3, "Videos", ASPMediaStore.Video.Media.CONTENT_URI,
                false, true, true, true),
        document(new DocumentMatcher(), Metadata.documentColumns, 15, "Documents",
                ASPMediaStore.Documents.Media.CONTENT_URI, false, false, false, false),
        directory(new MimeTypeMatcher("vnd.asp.dir/dir"), Metadata.directoryColumns, 16, null,
                CloudGatewayMediaStore.Directory.Media.CONTENT_URI, false, false, false, false),
        none(null, Metadata.defaultColumns, 0, "Files", null, false, false, false, false),
        caption(null, null, 13, "Videos", null, false, false, false, false),
        captionIndex(null, null, 14, "Videos", null, false, false, false, false);

        public final CloudFileMediaTypeMatcher matcher;
        public final String[] columnNames;
        public final int aspMediaType;
        public final String rootSubdirectoryName;
        public final Uri aspContentUri;
        public final boolean useArtistAlbumInPath;
        public final boolean captioned;
        public final boolean hasDateTaken;
        public final boolean hasThumbnails;

        MediaType(CloudFileMediaTypeMatcher matcher, String[] columnNames, int aspMediaType,
                String rootSubdirectoryName, Uri aspContentUri, boolean useAlbumArtistInPath, boolean captioned,
                boolean hasDateTaken, boolean hasThumbnails) {
            this.matcher = matcher;
            this.columnNames = columnNames;
            this.aspMediaType = aspMediaType;
            this.rootSubdirectoryName = rootSubdirectoryName;
            this.aspContentUri = aspContentUri;
            useArtistAlbumInPath = useAlbumArtistInPath;
            this.captioned = captioned;
            this.hasDateTaken = hasDateTaken;
            this.hasThumbnails = hasThumbnails;
        }

        /**
         * Returns the first type in declaration order whose matcher accepts the file. Types
         * without a matcher are never chosen, and a null file or no match gives null.
         */
        public static MediaType forFile(CloudFile file) {
            if (file != null) {
                for (MediaType type : values()) {
                    if (type.matcher != null && type.matcher.matches(file)) {
                        return type;
                    }
                }
                return null;
            }
            return null;
        }

        /**
         * Numeric ids: 1 image, 2 audio, 3 video, 15 document, 16 directory, 0 none, 13 caption
         * and 14 captionIndex; any other value gives null.
         */
        public static MediaType byAspMediaType(int aspMediaType) {
            for (MediaType type : values()) {
                if (type.aspMediaType == aspMediaType) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Accepts a file whose mime type passes the check below; otherwise the file name decides
         * through FileTypeHelper.
         */
        private static class DocumentMatcher implements CloudFileMediaTypeMatcher {
            String[] mimeTypesOfDoc = {"text/plain", "application/txt", "application/vnd.google-apps.document",
                    "application/vnd.google-apps.spreadsheet", "application/vnd.google-apps.presentation"};

            @Override
            public boolean matches(CloudFile file) {
                return checkMimeType(file.getMimeType()) ? true : FileTypeHelper.isAspDocument(file.getName());
            }

            // any non-media, non-directory mime type counts as a document
            private boolean checkMimeType(String fileMimeType) {
                return fileMimeType != null && !fileMimeType.contains("image") && !fileMimeType.contains("audio")
                        && !fileMimeType.contains("video") && !fileMimeType.contains("vnd.asp.dir/dir");
            }
        }

        /**
         * Prefix match on the file's mime type, so "image/" accepts "image/png"; a null mime type
         * never matches.
         */
        private static class MimeTypeMatcher implements CloudFileMediaTypeMatcher {
            private final String mimeType;

            public MimeTypeMatcher(String mimeType) {
                this.mimeType = mimeType;
            }

            @Override
            public boolean matches(CloudFile file) {
                String fileMimeType = file.getMimeType();
                return fileMimeType != null && fileMimeType.startsWith(mimeType);
            }
        }

        private interface CloudFileMediaTypeMatcher {
            boolean matches(CloudFile file);
        }
    }
}
