/*
 * Base class for a cloud storage connector that mirrors a remote file store into the device's
 * media content provider and runs file operations against it. The setters inject the device, app
 * delegate, resolver, data model and gateway helper; setApplicationContext then loads the root
 * directory from the local database, and init restores saved tokens from per-type shared
 * preferences, so both must run before sync or any file operation. sync checks authorization,
 * refreshes quota on the device and resolves the app directory tree. Unless a delta query reports
 * no changes, it then reads stored rows per MediaType, reconciles them through
 * MetadataSynchronizer and writes inserts, updates and deletes back in batches. Upload, copy,
 * move, rename and delete go through mCloudManager and then call requestSync so the next sync
 * picks up the new remote state.
 */
package com.bridatix.cloud.alibaba.common;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.util.Base64;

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
import com.bridatix.cloud.alibaba.AlibabaCloudManager;
import com.bridatix.cloud.alibaba.AlibabaContext;
import com.bridatix.cloud.alibaba.exception.CloudUnauthorizedException;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.scloud.data.SCloudFile;
import com.samsung.scloud.exception.SCloudException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("ucd")
public abstract class CloudStorageBase<T extends CloudContext> implements CloudStorageSync, CloudContext.TokenListener {

    /**
     * MIME type that marks directory entries: the directory MediaType matcher tests for it as a
     * prefix, the document matcher excludes it, and getFileFromFileMeta and the child counters
     * compare against it to tell folders from files.
     */
    public static final String DIR_MIMETYPE              = "vnd.asp.dir/dir";

    /**
     * Keys into the per-type SharedPreferences file, which is named by type.name. They hold the
     * signed-in user id, the token values, the expiry time in epoch milliseconds and the delta
     * sync token across restarts.
     */
    private static final String METADATA_USER_ID    = "metadataUserId";
    private static final String ACCESS_TOKEN_ID     = "accessToken";
    private static final String ACCESS_SECRET_ID    = "accessSecret";
    private static final String EXPIRY_DATE_ID      = "expiryDate";
    private static final String REFRESH_TOKEN_ID    = "refreshToken";
    private static final String DELTA_SYNC_TOKEN_ID = "deltaSyncToken";

    /**
     * Size at which postProcessMetadata flushes its pending ContentProviderOperations; e.g. 600
     * changed rows go out as batches of 250, 250 and a final 100.
     */
    private static final int BULK_OPERATION_LIMIT = 250;

    /**
     * Always 0; it appears only in the log line at the start of sync.
     */
    private final int                      cloudVersion = 0;
    CloudDevice            device       = null;
    CloudStorageAppDelegate appDelegate = null;
    /**
     * Guards sync against reentry. compareAndSet(false, true) lets one caller in, every exit path
     * of that caller sets it back to false, and getCloudStorageFileBrowser(String, ...) polls it
     * while waiting for a sync to finish.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);
    private boolean                      terminated           = false;
    ContentResolver     contentResolver = null;
    Context appContext        = null;
    CloudDataModel dataModel       = null;
    StorageGatewayHelper storageGatewayHelper = null;
    private String                       metadataUserId;
    protected CloudDirectory               rootDirectory;
    protected CloudDirectory appDirectory;
    /**
     * OAuth state cached between getAuthorization calls; oAuthURL is cleared once a token is
     * handed in, so a later sign-in fetches a fresh URL.
     */
    private String                       callbackURL     = null;
    private String                       oAuthURL        = null;
    /**
     * Token handed in by setAuthorizationToken and consumed by the next getAuthorization call,
     * which clears it before verifying it with the storage gateway.
     */
    protected String                       authorizationToken = null;
    /**
     * Set by setPreferredThumbnailSize; -1 until that is called.
     */
    protected int                          preferredThumbnailWidth  = -1;
    protected int                          preferredThumbnailHeight = -1;
    /**
     * Whether the next sync should reconcile metadata. requestSync ORs its argument in, a
     * successful syncMetadata() clears it, and sync itself sets it true before comparing capacity.
     */
    private boolean                      syncMetadata         = true;
    private boolean                      blockWritingToDB     = false;
    // MediaType to sync before the others, if any.
    private MediaType                    syncThisFirst        = null;
    /**
     * Holds the synchronizer for the media type being reconciled so reset can abort it;
     * syncMediaType assigns it and sets it back to null when that type is done.
     */
    private MetadataSynchronizer metadataSynchronizer;
    private IntentFilter[]               intentFilters;
    /**
     * When true (the default), getAuthorization asks the subclass through getAuthorizationInDevice
     * instead of going through the storage gateway.
     */
    protected boolean                      bypassStorageGateway = true;
    /**
     * Gate for sync: init sets it when a saved access token exists, and reset clears it.
     */
    protected boolean                      gotSignInIntent      = false;
    /**
     * Batch upload state. Between startUploadBatch and endUploadBatch, upload only adds file sizes
     * to usedCapacity; the device total is written once, at the end of the batch.
     */
    private boolean                      inUploadBatch        = false;
    private long                         uploadBatchStartTime;
    private long                         usedCapacity         = 0;
    /**
     * Request counters that appear only in getAuthorization's debug log;
     * getAuthorizationFromStorageGateway increments the second one.
     */
    private long                         numberOfAuthorizeRequests = 0;
    private long                         numberOfGetTokenRequests  = 0;
    /**
     * Set from the UI state broadcast in onReceive; getAuthorization fetches and launches an OAuth
     * URL only while this is true.
     */
    private boolean                      uiCanLaunchOAuth     = false;
    /**
     * While true, getAuthorization and sync skip broadcasting the authorization state.
     */
    protected boolean                      isOngoingSignIn      = false;
    /**
     * Running totals for one syncMetadata() call: reset at its start and added to by
     * postProcessMetadata for each media type.
     */
    private int                          totalAdded;
    private int                          totalUnseen;
    private int                          totalUnchanged;
    private int                          totalChanged;

    /**
     * Optional signal checked by the waiting loop in getCloudStorageFileBrowser(String, ...), so a
     * caller can abandon the wait; it stays in place for later calls until replaced.
     */
    private CancellationSignal mCancellationSignal = null;

    /**
     * Supported storage types, each with a numeric string id and a lowercase name; the name keys
     * the preferences file and is passed to the storage gateway calls.
     */
    public enum Type {
        SUGAR_SYNC("11", "sugarsync"),
        DROP_BOX  ("13", "dropbox"),
        N_DRIVE   ("14", "ndrive"),
        V_DISK    ("15", "vdisk"),
        SKY_DRIVE ("17", "skydrive"),
        ONE_DRIVE ("18", "onedrive"),
        BAIDU("21", "baidu"),
        ALIBABA("22", "alibaba");

        final String id;
        final String name;

        Type(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Linear scan for the constant whose id equals the argument. StringUtils.equals matches
         * null only to null and every id here is non-null, so a null or unknown id such as "99"
         * returns null.
         */
        public static Type byId(final String id) {
            Type result = null;
            for (int i = 0; i < values().length; i++) {
                final Type temp = values()[i];
                if (StringUtils.equals(temp.id, id)) {
                    result = temp;
                    break;
                }
            }
            return result;
        }

    }

    /**
     * Fixed at construction; logger is named after the enum constant and is shared with the
     * context.
     */
    protected final Logger     logger;
    protected final Type       type;
    protected final int        version;
    protected final CloudStorageSync.AuthType authType;
    protected final boolean    supportsSignUp;
    protected final T          context;
    protected final boolean    useRootForAppDirectory;

    /**
     * The logger is created from type.name() and handed to the context first. Wiring the context
     * back to this object (setCloudStorage, setTokenListener) waits until init.
     */
    protected CloudStorageBase(final Type type, final int version, final CloudStorageSync.AuthType authType, final boolean supportsSignUp, T context, final boolean useRootForAppDirectory) {
        this.logger = new Logger(type.name());
        context.setLogger(this.logger);

        this.type = type;
        this.version = version;
        this.authType = authType;
        this.supportsSignUp = supportsSignUp;
        this.context = context;
        this.useRootForAppDirectory = useRootForAppDirectory;
    }

    @Override
    public void setCloudDevice(final CloudDevice cloudDevice) {
        this.device = cloudDevice;
    }

    @Override
    public void setStorageAppDelegate(final CloudStorageAppDelegate appDelegate) {
        this.appDelegate = appDelegate;
    }

    @Override
    public void setContentProvider(final ContentResolver contentProvider) {
        this.contentResolver = contentProvider;
    }

    /**
     * Builds a root directory with no parent and an empty name for the case where the database
     * holds none; its app-directory flag follows useRootForAppDirectory. Subclasses may override
     * it to shape the root differently.
     */
    protected CloudDirectory instantiateRootNotFoundInDatabase() {
        final CloudDirectory root = new CloudDirectory(this.context, null, "");
        root.setRoot(true);
        root.setAppDirectory(this.useRootForAppDirectory);
        return root;
    }

    @Override
    public void setApplicationContext(final Context context) {
    	logger.info("CloudStorageBase::setApplicationContext() called");
        this.appContext = context;
        logger.overrideLevel(context);

        // The database helper is created and attached to context here, so reset, deleteFiles, sync
        // and anything else that calls context.getDatabaseHelper() needs this method to have run
        // first.
        final DatabaseHelper dbHelper = new DatabaseHelper(this);
        this.context.setDatabaseHelper(dbHelper);
        CloudDirectory root = dbHelper.getRootDirectory(this.context);
        // On a first run the database has no root; one is created and saved so later lookups
        // return the same row.
        if (root == null) {
            root = instantiateRootNotFoundInDatabase();
            dbHelper.saveOrUpdate(root);
        }

        root.setDescription("user root directory");
        this.rootDirectory = root;
        
        // mCloudManager is obtained here. init, upload, copy, move, rename, delete and getFile all
        // dereference it, so this call must come before them.
        mCloudManager = AlibabaCloudManager.getInstance(getApplicationContext());

    }

    @Override
    public void setDataModel(final CloudDataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public void setStorageGatewayHelper(final StorageGatewayHelper storageGatewayHelper) {
        this.storageGatewayHelper = storageGatewayHelper;
    }

    /**
     * Initialize the object.
     */
    public void init() {
        // Reads from the per-type preferences, which needs appContext from setApplicationContext;
        // the saved user id is kept so setMetadataUserId can detect a later account change.
        final SharedPreferences prefs = getSharedPreferences();
        this.metadataUserId = prefs.getString(METADATA_USER_ID, null);
        final String accesstoken = prefs.getString(ACCESS_TOKEN_ID, null);

        if (logger.debug()) {
            logger.debug("::init():accessToken: " + (accesstoken != null ? "present" : "null"));
        }

        // Wires context back to this object before the saved token is applied to it.
        this.context.setCloudStorage(this);

        this.context.setAndCheckToken(accesstoken);

	        // A saved token counts as a prior sign-in: it is given to the cloud manager and sets
	        // gotSignInIntent, without which sync returns at once.
	        if (null != accesstoken) {
        		mCloudManager.setAuthToken(accesstoken, null);
            	gotSignInIntent = true;
            }

        // Registers this object for the TokenListener callbacks (newToken, newClientSecret,
        // newExpiryDate, newRefreshToken), which write token changes to preferences.
        this.context.setTokenListener(this);
        
        // Set the delta sync token from last time
        ((AlibabaContext)this.context).setTokenForDeltaSync(getDeltaSyncTokenFromPref());
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public AuthType getAuthType() {
        return this.authType;
    }

    /**
     * Builds the filters lazily on first call; initIntentFilters asks device for a filter, so
     * setCloudDevice must have run first.
     */
    @Override
    public IntentFilter[] getIntentFilters() {
        if (this.intentFilters == null) {
            initIntentFilters();
        }
        return this.intentFilters;
    }

    /**
     * Initialize the IntentFilter array. Subclasses can override this method to
     * add additional intent filter.
     */
    public void initIntentFilters() {
        // OAuth 1.0 and 2.0 types get three filters, the extra one for the OAuth response action;
        // every type listens for the sign-in action and for the device refresh filter that the
        // device builds.
        switch (this.authType) {
            case OAUTH10:
            case OAUTH20:
                this.intentFilters = new IntentFilter[3];
                this.intentFilters[0] = new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE");
                this.intentFilters[1] = new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN");
                this.intentFilters[2] = this.device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK");
                break;
            default:
                this.intentFilters = new IntentFilter[2];
                this.intentFilters[0] = new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN");
                this.intentFilters[1] = this.device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK");
                break;
        }
    }

    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // A device refresh requests a sync, ORing true into syncMetadata only when the intent
        // carries the refresh extra.
        if (StringUtils.equals(action, "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")) {
            final boolean forceSync = intent.hasExtra("REFRESH_FROM_KEY");
            requestSync(forceSync);
        } else if (action.contentEquals("cloudmanager.com.fluent.asp.syn.UI_STATE")){
        	this.uiCanLaunchOAuth = intent.getBooleanExtra("cloudmanager.com.fluent.asp.syn.CAN_LAUNCH_OAUTH", false);
        } 
    }

    @Override
    public boolean supportSignUp() {
        return this.supportsSignUp;
    }

    @Override
    public StorageGatewayHelper.SignupResults signup(final String email, final String password) {
        // Always throws; callers must check supportSignUp first.
        throw new RuntimeException("device sign-up is not supported for this cloud storage type");
    }

    @Override
    public void reset() {
        final long startTime = System.currentTimeMillis();
        try {
            if (logger.info()) {
                logger.info("::reset() starting");
            }
            // Marks the object terminated and aborts any media-type reconciliation in progress
            // before clearing credentials.
            this.terminated = true;
            if (this.metadataSynchronizer != null) {
                this.metadataSynchronizer.abort();
            }

            this.gotSignInIntent = false;

            // Going from a set user id to null makes setMetadataUserId delete all of the device's
            // metadata rows.
            setMetadataUserId(null);

            resetAccessTokenAndSecret();

            resetRefreshToken();
            
            // Removes the stored delta sync token, so a later init starts with none.
            setDeltaSyncTokenToPref(null);
            
            this.context.getDatabaseHelper().reset();
        } finally {
            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::reset() took " + (endTime - startTime) + " millisecond(s)");
            }
        }
    }

    @Override
    public InputStream getThumbnail(final ImageInfo imageInfo) throws FileNotFoundException {
        final long startTime = System.currentTimeMillis();
        // Thumbnails are not fetched from this cloud; the result is always null.
        InputStream            result  = null;
        // Still broadcasts the authorization state on every call, even though no data is fetched.
        broadcastAuthorizationState();
        final long endTime = System.currentTimeMillis();
        if (logger.info()) {
            logger.info("::getThumbnail() took " + (endTime - startTime) + " millisecond(s)");
        }
        return result;
    }

    @Override
    public void setPreferredThumbnailSize(final int width, final int height) {
        this.preferredThumbnailWidth  = width;
        this.preferredThumbnailHeight = height;
    }

	/**
	 * Stored and checked only while getCloudStorageFileBrowser(String, ...) waits for a running
	 * sync.
	 */
	public void setCancellationSignal(CancellationSignal cancel) {
		this.mCancellationSignal = cancel;
	}	
    
    @Override
    public final ASPFileBrowser<?> getCloudStorageFileBrowser(final String storageGatewayId, final ASPFileSortType sortType, final String nameFilter, final boolean forceReload) throws InterruptedException, IOException {

        logger.info("CloudStorageBase::getCloudStorageFileBrowser(), storageGatewayId = " + storageGatewayId);
        logger.info("CloudStorageBase::getCloudStorageFileBrowser(), deltasync token = " + ((AlibabaContext)this.context).getTokenForDeltaSync());
           
        // Wait until sync is done
        long checkTime = 0l;
        // checkTime and interval limit the "sync is running" debug line to at most one every 5000
        // ms while the loop polls.
        final long interval = 5000l;
        while(true) {
        
	        // Blocks until no sync is running and a delta sync token exists, polling every 100 ms.
	        // With no token and no sync running to store one, there is nothing yet to browse.
	        if ((isCloudStorageSyncRunning()) || (((AlibabaContext)this.context).getTokenForDeltaSync() == null)) {
	        	if (!isCloudStorageSyncRunning() && ((AlibabaContext)this.context).getTokenForDeltaSync() == null) {
	        		return null;
	        	}
	        	long tempTime = System.currentTimeMillis();
	        	if (tempTime > checkTime + interval) {
	        		checkTime = tempTime;
	        		logger.debug("CloudStorageBase::getCloudStorageFileBrowser(), sync is running..");
	        	}
	        	
	        	// A cancelled signal ends the wait with null; it is checked only while still
	        	// waiting, not once the wait has ended.
	        	if (mCancellationSignal != null) {
		        	if (mCancellationSignal.isCanceled() == true){
		          	    logger.info("CloudStorageBase::getCloudStorageFileBrowser(), canceled signal (googledrive)");
		          	    return null;
		            }
	        	}
	        	        	
	        } else {
	        	break;
	        }   
	        
	        // The 100 ms sleep can throw InterruptedException, which propagates to the caller.
	        Thread.sleep(100);	        
	        
        }
        
        CloudFileBrowser browser;
        // After the wait there are three cases. A directory id found in the database is browsed
        // from that directory. The literal "root" when not in the database, or an empty id, is
        // browsed from the top with a null directory. Any other unknown id yields null.
        if (StringUtils.isNotEmpty(storageGatewayId)) {
        	CloudDirectory temp = this.context.getDatabaseHelper().getDirectoryByCloudId(this.context, storageGatewayId);
        	if (temp == null) {
        		if (storageGatewayId.equals("root")) {
		        	// getCloudStorageFileBrowser() returns null when not authorized, hence the
		        	// null check before init.
		        	browser = (CloudFileBrowser)getCloudStorageFileBrowser();
		            if (browser != null) browser.init(null, sortType, nameFilter, true);  
        		} else {
        			browser = null;
        		}
        	} else if (temp != null) {
        		browser = (CloudFileBrowser)getCloudStorageFileBrowser();
	            if (browser != null) browser.init(temp, sortType, nameFilter, true);  
        	} else {
                browser = getFileBrowser(storageGatewayId, sortType, nameFilter, forceReload);
        	}
        } else {        	
        	browser = (CloudFileBrowser)getCloudStorageFileBrowser();
            if (browser != null) browser.init(null, sortType, nameFilter, true);
        }

        return browser;        
        
    }

    /**
     * Returns the child count cached on a CloudFile; any other ASPFile kind gives 0, and
     * getCountOfChildDir follows the same rule.
     */
    @Override
    public int getCountOfChild(final ASPFile aspFile) {
        int result = 0;
        if (aspFile instanceof CloudFile) {
            final CloudFile f = (CloudFile) aspFile;
            result = f.childCount;
        }
        return result;
    }

    @Override
    public int getCountOfChildDir(final ASPFile aspFile) {
        int result = 0;
        if (aspFile instanceof CloudFile) {
            final CloudFile f = (CloudFile) aspFile;
            result = f.childDirCount;
        }
        return result;
    }

    /**
     * Resolves a directory by walking the decoded path from the root directory.
     */
    protected CloudDirectory getDirectoryNotInDatabase(final String storageGatewayId) throws InterruptedException, IOException {
        // Decodes the id when idsUseBase64, takes its file path and descends one directory per
        // non-empty segment. E.g. "/a//b" splits into "", "a", "", "b"; the empty parts are
        // skipped, so the walk is root, a, b. A missing or non-directory segment throws
        // IllegalArgumentException.
        final String decodedStorageGatewayId = decodeStorageGatewayFileId(storageGatewayId);

        CloudDirectory               result    = getRootDirectory();
        final String[]               pathParts = Metadata.Id.getFilePathFromSourceMediaId(decodedStorageGatewayId).split("\\/");

        for (int i = 0; i < pathParts.length; i++) {
            final String pathPart = pathParts[i];
            if (!StringUtils.isEmpty(pathPart)) {
                final CloudFile nextPart = result.getFile(pathPart);
                if (!(nextPart instanceof CloudDirectory)) {
                    throw new IllegalArgumentException("invalid storageGatewayId: " + decodedStorageGatewayId);
                }
                result = (CloudDirectory) nextPart;
            }
        }

        return result;
    }

    /**
     * Returns a new browser only when authorized, otherwise null; either way the authorization
     * state is broadcast.
     */
    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser() {
        ASPFileBrowser<?> result = null;
        final boolean                    authorized = getAuthorization();
        if (authorized) {
            result = new CloudFileBrowser(this);
        }
        broadcastAuthorizationState();
        return result;
    }

    @Override
    public void sync() {
        // Runs only after a sign-in has been seen, and compareAndSet lets a single caller in. A
        // concurrent call, or one before sign-in, only logs and returns at once.
        if ((this.gotSignInIntent) && (this.syncRunning.compareAndSet(false, true))) {        	
        	
            final long startTime = System.currentTimeMillis();            
            logger.info("::sync() starting, connector version " + cloudVersion + ", device ID " + getDeviceIdAsString());
            logger.info("CloudStorageBase::sync() starting, packed date: 20160516.1");
            // An unauthorized run skips to the else branch below, which repeats the cleanup of the
            // finally block.
            boolean authorized = getAuthorization();
           
            if (authorized) {            
            	try {
                	final T context = getContext();
                        	
                	// Account info must load before quota and email are read; returning here still
                	// passes through finally, which resets syncRunning.
                	if (!context.getAccountInfo()) {
                		if (logger.error()) {
                			logger.error("can't get account info");
                		}
                		return;
                	}

                	// The user id is the first device account of the given account type. A value
                	// different from the saved one makes setMetadataUserId wipe the existing
                	// metadata, and a device with no such account clears a saved id in the same
                	// way.
                	String meteaUserId = getAccountByType("com.osp.app.signin");
                	setMetadataUserId(meteaUserId);
                	this.device.setWebStorageUserId(meteaUserId);
                	this.dataModel.updateDevice(this.device);
                	
                	// Check the capacity and used capacity
                	final long capacityInBytes = context.getQuota();
                	// E.g. a quota of 10000 bytes with 2500 available gives 7500 used.
                	long usedCapacityInBytes = context.getAvailable();

                	// used capacity will be capacity - free capacity
                	usedCapacityInBytes = capacityInBytes - usedCapacityInBytes;                	

                	logger.info("CloudStorageBase: Sync() : quota capacity: " + capacityInBytes);
                	logger.info("CloudStorageBase: Sync() : quota used: " + usedCapacityInBytes);

                	// syncMetadata is forced true here, so the comparison below only decides
                	// whether the device's capacity figures are updated and a capacity-changed
                	// broadcast is sent.
                	this.syncMetadata = true;
                	if (this.device != null) {
                		if ((this.device.getCapacityInBytes() == capacityInBytes) && (this.device.getUsedCapacityInBytes() == usedCapacityInBytes)) {
                			if (this.syncMetadata) {
                				if (logger.info()) {
                					logger.info("capacity and used unchanged, will sync metadata anyhow");
                				}
                			} else {
                				if (logger.info()) {
                					logger.info("capacity and used unchanged, metadata will not be synched");
                				}
                			}
                		} else {
                			if (logger.info()) {
                				logger.info("capacity and / or used changed, will sync metadata");
                			}
                			this.syncMetadata = true;
                			this.device.setCapacityInBytes(capacityInBytes);
                			this.device.setUsedCapacityInBytes(usedCapacityInBytes);

                			// call UI refresh callback
                			broadcastMessage("cloudmanager.com.bridatix.asp.sync.CLOUD_STORAGE_CAPACITY_CHANGED", null);
                		}
                	} else {
                		if (logger.azzert()) {
                			logger.azzert("no device! wtf? will sync metadata anyhow");
                		}
                		this.syncMetadata = true;
                	}

                	// A non-null email replaces the account name stored as the web storage user id
                	// just above, and the device is saved again.
                	final String email = context.getEmail();
                	if (email != null) {
                		this.device.setWebStorageUserId(email);
                		this.dataModel.updateDevice(this.device);
                	}

                	final String baseDirectory = "Samsung Link";
                	CloudDirectory root = null;

                	// App directory choice: either the root itself, or a fixed base directory
                	// under root. If the base exists but is not a directory, root stays null. If
                	// it is missing, an existing directory with a second fixed name is used
                	// instead. If that is missing too, the base directory is created remotely, and
                	// a null result from createDirectory leaves root null.
                	if (this.useRootForAppDirectory) {
                		root = this.rootDirectory;
                	} else {
                		CloudFile baseDirectoryFile = this.rootDirectory.getFile(baseDirectory);

                		if (baseDirectoryFile != null) {
                			if (baseDirectoryFile.isDirectory()) {
                				root = (CloudDirectory)baseDirectoryFile;
                				// An existing base directory is flagged as the app directory and
                				// saved, so the database keeps the flag.
                				root.setAppDirectory(true);
                				getContext().getDatabaseHelper().saveOrUpdate(root);
                			}
                		} else {
                			final String allshareParent = "AllShare Play";
                			baseDirectoryFile = this.rootDirectory.getFile(allshareParent);
                			if (baseDirectoryFile == null) {
                				root = new CloudDirectory(this.rootDirectory.getContext(), this.rootDirectory, baseDirectory);
                				root.setAppDirectory(true);   
                				if(context.createDirectory(root) == null) 
                					root = null;
                			} else if (baseDirectoryFile.isDirectory()) {
                				root = (CloudDirectory)baseDirectoryFile;
                			}
                		}
                	}

                	this.appDirectory = root;
                	// Without an app directory the sync stops here; the finally block still runs.
                	if (this.appDirectory == null) {
                		if (logger.error()) {
                			logger.error("can't create Samsung Link directory");
                		}
                    	return;
                	}

                	// Each MediaType with a subdirectory name must resolve under the app
                	// directory. initDirectory returns a directory object for a missing name, so
                	// only an existing non-directory entry of that name ends the sync.
                	if (!this.useRootForAppDirectory) {
		                	for (MediaType x : MediaType.values()) {
		                		final String rootSubdirectoryName = x.rootSubdirectoryName;
		                		if (rootSubdirectoryName != null) {
		                			if (initDirectory(this.appDirectory, rootSubdirectoryName) == null) {
		                				if (logger.error()) {
		                					logger.error("can't initialize directory " + rootSubdirectoryName);
		                				}
		                		    	return;
		                			}
		                		}
		                	}
                	}
                	
                	// Get Delta sync token
                	final String delta_sync_token = ((AlibabaContext)this.context).getTokenForDeltaSync();
                	logger.info("CloudStorageBase::sync(), deltaSyncToken = " + delta_sync_token);
                	boolean noDeltaDataToSync = false;
                	// A stored delta token combined with an empty delta list from mCloudManager
                	// means nothing changed, so reconciliation is skipped. With no token,
                	// reconciliation runs as a full sync.
                	if ((delta_sync_token != null) && (mCloudManager.getDeltaList(delta_sync_token).getNodes().isEmpty())) {
                		// We have a sync token and there are no changes to synchronize.
                		noDeltaDataToSync = true;
                	} 
                	logger.info("CloudStorageBase::sync(), noDeltaDataToSync = " + noDeltaDataToSync);
                	
                	if ((noDeltaDataToSync == false) && (this.syncMetadata)) {
                		// Only a successful reconciliation clears syncMetadata; a failure logs and
                		// returns through finally.
                		if (syncMetadata()) {
                			this.syncMetadata = false;
                		} else {
                			if (logger.error()) {
                				logger.error("can't sync directories");
                			}
            		    	return;
                		}
                	}
            	} catch (Exception e) {
                	if (logger.error()) {
                		logger.error("exception syncing metadata", e);
                	}
            	} finally {
            		// Whatever the outcome, the authorization state is broadcast unless a sign-in
            		// is in progress, syncRunning is released, and the device's per-type byte
            		// totals are recomputed from the local provider.
            		if (!this.isOngoingSignIn) {
    					broadcastAuthorizationState();
    				}
            		this.syncRunning.set(false);
            		final long endTime = System.currentTimeMillis();
            		setAllTypeData();
            		if (logger.info()) {
            			logger.info("::sync() took " + (endTime - startTime) + " millisecond(s)");
            		}
                }
            } else {
        		if (!this.isOngoingSignIn) {
					broadcastAuthorizationState();
				}
        		this.syncRunning.set(false);
        		final long endTime = System.currentTimeMillis();
        		setAllTypeData();
        		if (logger.info()) {
        			logger.info("::sync() took " + (endTime - startTime) + " millisecond(s)");
        		}
            }
        } else {
        	logger.debug("CloudStorageBase::sync() starting, has got signin intent? " + this.gotSignInIntent);
        }
    }

    /**
     * Sums _size over each synced type's local rows. Type number 1 goes to the image total and 3
     * to the video total, while every other type with columns (audio, document, directory) adds to
     * the remaining total; syncThisFirst is left out. The three totals are set on the device
     * object.
     */
    private void setAllTypeData() {
    	logger.info("setAllTypeData >>  ");
    	long image_length = 0;
    	long video_length = 0;
    	long etc_length   = 0;

    	for (MediaType x : MediaType.values()) {
    		if (x != this.syncThisFirst && x.columnNames != null) {
    			switch (x.aspMediaType) {
    			case 1: // image
    				image_length = getTotalMediaLength(x);
    				break;
    			case 3: // video
    				video_length = getTotalMediaLength(x);
    				break;
    			default:
    				etc_length += getTotalMediaLength(x);
    				break;
    			}
    		}
    	}
    	this.device.setImageInBytes(image_length);
    	this.device.setVideoInBytes(video_length);
    	this.device.setEtcInBytes(etc_length);
    }

    /**
     * Queries every row of the type's device URI and adds each row's _size. A null cursor gives 0,
     * and on an empty cursor isAfterLast is already true after moveToFirst, so the loop does not
     * run.
     */
    private long getTotalMediaLength(final MediaType mediaType) {
    	long total_length = 0;
    	final String[] columnNames = mediaType.columnNames;
    	final Uri uri = getDeviceContentUri(mediaType);
    	logger.info("getTotalMediaLength uri : " + uri.toString());

    	final Cursor c = this.contentResolver.query(uri, columnNames, null, null, null);
    	if (c != null) {
    		c.moveToFirst();
    		while (!c.isAfterLast()) {
    			total_length += getCursorLong(c, "_size");
    			c.moveToNext();
    		}
    		c.close();
    	}
    	logger.info("getTotalMediaLength >>  " + mediaType.toString() +" lenth = " + total_length);
    	return total_length;
    }

    @Override
    public String createDirectory(final String parentId, final String name) {
        final long startTime = System.currentTimeMillis();
        String result = null;
        try {
            // Root for Scloud Gateway is "/"
            String remoteParentPath;
            // "root" maps to "/"; any other parentId is used as the remote parent path as given.
            if (parentId.equals("root"))
            	remoteParentPath = "/";
            else
            	remoteParentPath = parentId;

            final String directoryPath = "/" + name;
            logger.info("::createDirectory starting, parentId = " + remoteParentPath + ", directoryName = " + directoryPath);
            
        	if (getAuthorization()) {
                    mCloudManager.createDirectory(remoteParentPath, directoryPath);
                    // Joins the parent and name, then collapses double slashes. E.g. parent "/"
                    // and name "New" give "//New" and then "/New", while parent "/Docs" gives
                    // "/Docs/New". The result stays null when unauthorized.
                    result = remoteParentPath + directoryPath;
                    result = result.replace("//", "/");
            }
                        
        	// A sync is requested whether or not the directory was created.
        	requestSync();
            logger.info("CloudStorageBase::createDirectory() returns " + result);            
        } catch (Exception e) {
        	// Any exception is logged and null is returned; the finally block still broadcasts.
        	e.printStackTrace();
            logger.info("CloudStorageBase::createDirectory() returns " + result);            
        } finally {        	
            broadcastAuthorizationState();

            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::createDirectory took " + (endTime - startTime) + " millisecond(s)");
            }
        }        
        
        return result;
    }

    @Override
    public void startUploadBatch() {
        // Snapshots the device's used capacity as the base that each upload in the batch adds to.
        this.uploadBatchStartTime = System.currentTimeMillis();
        if (logger.info()) {
            logger.info(">>>>>batch upload starting");
        }
        this.inUploadBatch = true;
        this.usedCapacity = this.device.getUsedCapacityInBytes();
    }

	@Override
	public UploadResult upload(final CloudDevice targetDevice, final File fileToUpload, final int mediaType, final String mimeType, 
			final String artist, final String album, final StreamProgressListener streamProgressListener) {
		// Ignores the target device, media type, artist and album, and uploads into the remote
		// root through the four-argument overload.
		return upload(null, fileToUpload, mimeType, streamProgressListener);
	}

	@Override
	public UploadResult upload(final String targetDirId, final File fileToUpload, final String mimeType, final StreamProgressListener streamProgressListener) {
	    
	    final long startTime = System.currentTimeMillis();
	    final String fileName = fileToUpload.getName();
	    
	    // The canonical path only feeds the log; "???" remains when it cannot be resolved.
	    String path = "???";
	    try {
	        path = fileToUpload.getCanonicalPath();
	    } catch (IOException e) {
	        // nothing doing
	    }
	    logger.info("CloudStorageBase::upload(\"" + path + "\") starting");	    
	    logger.info("CloudStorageBase::upload(), targetDirId = " + targetDirId);
	    logger.info("CloudStorageBase::upload(), fileName = " + fileName);
	    
	    try {
	    	final boolean authorized = getAuthorization();
	    	if (authorized) {
	    		// when uploading batch, device object is updated at the end of batch, but the ASP's upload method interface uses device.
	    		// therefore we are depending on upload calculation to keep track of in-batch capacity status for when upload batch.
	    		final long originalCapacity = fileToUpload.length();
	    		
	    		// Make parent path to upload (Root path for Gateway is "/").
	    		String remoteParentPath;
	    		// null or "root" in any letter case maps to "/"; any other id is taken as the
	    		// remote parent path.
	    		if (targetDirId == null || targetDirId.equalsIgnoreCase("root"))
	    			remoteParentPath = "/";	    			
	    		else 
	    			remoteParentPath = targetDirId;	    			
	    		
	    		// Serialized on mCloudManager, the same lock that copyFile and deleteFile(int,
	    		// ...) take.
	    		synchronized(mCloudManager) {
	    			mCloudManager.upload(fileToUpload, remoteParentPath, true, streamProgressListener);
				}
	    		
				// Outside a batch, the device's used capacity is updated at once and a sync is
				// requested. Inside a batch only the running total grows; e.g. two 4000-byte
				// uploads over a base of 10000 leave usedCapacity at 18000 for endUploadBatch to
				// apply.
				if (this.inUploadBatch == false) {
	    			this.usedCapacity += originalCapacity;
	    			this.device.setUsedCapacityInBytes(this.usedCapacity);
	    			requestSync();  // to get new metadata into our database
	    		} else {
	    			this.usedCapacity += originalCapacity;
	    		}
				
				return UploadResult.OK;
	        }
	    	return UploadResult.NOT_AUTHORIZED;
				
	    } catch (SCloudException e) {
            // Only SCloudException is mapped to OTHER; other runtime exceptions propagate after
            // the finally block has broadcast the authorization state.
            logger.error("CloudStorageBase::upload() error");
            e.printStackTrace();
            return UploadResult.OTHER;
    	} finally {	        
	        broadcastAuthorizationState();

	        final long endTime = System.currentTimeMillis();
	        
	        if (logger.info()) {
	            logger.info("::upload() took " + (endTime - startTime) + " millisecond(s)");
	        }
	    }
	}

	@Override
    public void endUploadBatch() {
        // Applies the accumulated capacity to the device and requests a single sync for the whole
        // batch; uploadBatchStartTime feeds only the duration log.
        final long endTime = System.currentTimeMillis();
        if (logger.info()) {
            logger.info(">>>>>batch upload took " + (endTime - this.uploadBatchStartTime) + " millisecond(s)");
        }
        this.inUploadBatch = false;

        this.device.setUsedCapacityInBytes(this.usedCapacity);
        requestSync();  // to get new metadata into our database
    }

    @Override
	public boolean isRangeDownloadSupported(){
		// Ranges reach CloudStream through the contentRange argument of getFile.
		return true;
	}

	@Override
    public CloudStreamInfo getFile(final String storageGatewayId) throws FileNotFoundException {
        // Delegates with no content range, as does the ASPFile overload below.
        return getFile(storageGatewayId, null);
    }

	@Override
    public CloudStreamInfo getFile(final ASPFile aspFile) throws FileNotFoundException {
        return getFile(aspFile, null);
    }

    @Override
    public CloudStreamInfo getFile(final ASPFile aspFile, final String contentRange) throws FileNotFoundException {
        // Builds the source media id from the parent's path and the file's name, and derives the
        // media type number through MediaType.forFile (0 when no matcher fits). It then goes
        // through getStorageGatewayFileId, so the id is encoded the same way as ids from other
        // callers.
        if (!(aspFile instanceof CloudFile)) {
            throw new FileNotFoundException("not a CloudFile!");
        }
        final CloudFile f = (CloudFile) aspFile;
        final Metadata.Id sourceMediaId = getSourceMediaId(f);
        if (sourceMediaId == null) {
            throw new FileNotFoundException("file does not have a sourceMediaId");
        }
        final String sourceId = sourceMediaId.toString();

        final MediaType mediaType = MediaType.forFile(f);
        int mediaTypeInt = 0;
        if (mediaType != null) {
            mediaTypeInt = mediaType.aspMediaType;
        }
        final CloudStreamInfo result = getFile(mediaTypeInt, sourceId, null, contentRange);
        
        return result;
    }

    @Override
    public CloudStreamInfo getFile(final int mediaType, final String sourceId, final String storageGatewayId) throws FileNotFoundException {
        return getFile(mediaType, sourceId, storageGatewayId, null);
    }

    @Override
    public CloudStreamInfo getFile(final int mediaType, final String sourceId, final String storageGatewayId, final String contentRange) throws FileNotFoundException {
        // if this storage uses Base64 encoding for streaming ids, do so
        final String streamingId = getStorageGatewayFileId(mediaType, sourceId, storageGatewayId);

        final CloudStreamInfo result = getFile(streamingId, contentRange);
        
        return result;
    }

    @Override
    public boolean copyFile(final String parentDirectoryId, final String sourceId, final String refDirectoryId, final String newTitle)
    {
        final long startTime = System.currentTimeMillis();
        boolean result_copyFile = false;
        
        // Without a new title (the app's folder call) the copy keeps the source's name.
        String newPath = "/" + (newTitle == null ? sourceId.substring(sourceId.lastIndexOf('/') + 1) : newTitle);
        // For a target other than "root", the name is appended to that directory id. E.g. sourceId
        // "/a/b.txt" with no title and target "/docs" gives "/docs/b.txt", while target "root"
        // gives "/b.txt". parentDirectoryId is not used.
        if (!refDirectoryId.equalsIgnoreCase("root"))
        	newPath = refDirectoryId + newPath;
        
        logger.info("CloudStorageBase::copyFile(" + sourceId + ") starting, targetPath = " + newPath);

        try {
            // The result is the authorization outcome unless copy throws, which turns it false;
            // the return value of copy itself is not consulted.
            result_copyFile = getAuthorization();
            if (result_copyFile)
            {
            	synchronized (mCloudManager) {
                	mCloudManager.copy(sourceId, newPath);
                	logger.info("CloudStorageBase::copyFile(" + sourceId + ") will return = " + result_copyFile);
            	}
            }
            
            requestSync();
        } catch (Exception e) {
        	e.printStackTrace();
        	result_copyFile = false;
        } finally {
            broadcastAuthorizationState();

            final long endTime = System.currentTimeMillis();
            logger.info("CloudStorageBase::copyFile(" + sourceId + ") took " + (endTime - startTime) + " millisecond(s)");
        }

        
        return result_copyFile;
    }

	@Override
	public boolean moveFile(final String parentIds, final String sourceId, final String targetIds) {
		logger.info("::moveFile(" + sourceId + ") starting");
        final long startTime = System.currentTimeMillis();
        boolean result = false;

        // Change to scloud gateway path
        String filename = sourceId.substring(sourceId.lastIndexOf("/") + 1);
        // Builds the destination from the target directory and the source's last path segment.
        // E.g. "/a/b.txt" moved to "/docs" gives "/docs/b.txt", and to "/" gives "/b.txt".
        // parentIds is not used.
        String movePath = "";
        if (!targetIds.equals("/"))
        	movePath = targetIds;        	
        movePath += "/" + filename;
        
        try {
            result = getAuthorization();
            if (result) {            	
            	// The result comes from mCloudManager.move; a sync is requested afterwards unless
            	// an exception is thrown, and exceptions are logged.
            	result = mCloudManager.move(sourceId, movePath);
            }
            
            requestSync();
        } catch (Exception e) {
            logger.error("::moveFile Failed : " + e.getMessage());
        } finally {
            broadcastAuthorizationState();

            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::moveFile(" + sourceId + ") took " + (endTime - startTime) + " millisecond(s)");
            }
        }
        return result;
	}

	@Override
	public boolean renameFile(final String parentId, final String sourceId, final String newTitle) {
        final long startTime = System.currentTimeMillis();
        boolean result = false;

        try {
        	// Make Target Path
        	String targetPath;
        	// At the root, the new path is "/" plus the title. Otherwise the title replaces the
        	// last segment of sourceId, e.g. "/docs/a.txt" renamed to "b.txt" gives "/docs/b.txt".
        	// parentId only selects which branch applies.
        	if (parentId.equals("root") || parentId.equals("/")) {
        		targetPath = "/" + newTitle;
        	} else {
	            targetPath = sourceId.substring(0, sourceId.lastIndexOf('/')+1) + newTitle;
        	}
        	if (logger.info())
        		logger.info("::renameFile(" + sourceId + ") starting, targetPath = " + targetPath);
        	
            result = getAuthorization();
            if (result) {
                // The service's move replaces a file at the target, so a name the folder holds is refused.
                final SCloudFile taken = mCloudManager.getFileInfo(targetPath);
                result = (taken == null || taken.getId() == null) && mCloudManager.move(sourceId, targetPath);
            }

            // A renamed source path is added to the context's deletedFiles while holding that
            // list's lock, just as deleteFile(int, ...) does.
            if (result) {
                //update deletedFiles list synchronized
	            synchronized (((AlibabaContext)this.context).deletedFiles) {
	            	((AlibabaContext)this.context).deletedFiles.add(sourceId);
	            }                
            }
            
            requestSync();
        } catch (Exception e) {
            logger.error("::renameFile Failed : " + e.getMessage());
            e.printStackTrace();
        } finally {
        	broadcastAuthorizationState();
	        	
	        final long endTime = System.currentTimeMillis();	        
	        if (logger.info()) {
	        	logger.info("::renameFile(" + sourceId + ") took " + (endTime - startTime) + " millisecond(s)");
		    }
        }
        return result;
	}
	
    @Override
    public int deleteFiles(final String directoryStorageGatewayId, final ASPFileSortType sortType, final String... storageGatewayFilesToDelete) throws InterruptedException, IOException {
        int result = 0;
        // An empty directory id deletes nothing and returns 0.
        if (StringUtils.isNotEmpty(directoryStorageGatewayId)) {
            // Looks the directory up in the database first and otherwise walks the path from root,
            // which throws IllegalArgumentException for a path that does not resolve.
            CloudDirectory directory = this.context.getDatabaseHelper().getDirectoryByCloudId(this.context, directoryStorageGatewayId);
            if (directory == null) {
                directory = getDirectoryNotInDatabase(directoryStorageGatewayId);
            }
            if (directory != null) {
                // holdFiles and releaseFiles bracket the deletions, and the release sits in
                // finally so it also runs on failure.
                directory.holdFiles();
                try {
                    // Deletes in order and stops at the first failure, so the result counts only
                    // the leading successes; e.g. three ids where the second fails return 1.
                    for (int i = 0; i < storageGatewayFilesToDelete.length; i++) {
                        final boolean deleted = deleteFileFromDirectory(directory, storageGatewayFilesToDelete[i]);
                        if (!deleted) {
                            break;
                        }
                        result++;
                    }
                } catch (Exception e) {
                    logger.error("::deleteFiles Failed to delete files: " + Arrays.toString(storageGatewayFilesToDelete) + " in directory:" + directoryStorageGatewayId, e);
                    // InterruptedException and IOException are rethrown after logging; any other
                    // exception ends the loop and the count so far is returned.
                    if (e instanceof InterruptedException) {
                        throw (InterruptedException) e;
                    }
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    }
                } finally {
                    directory.releaseFiles();
                }

                // notify change
                if (result > 0) {
                    // Observers of the directory's file list and directory info URIs are notified
                    // only when at least one file was deleted.
                    final ContentResolver resolver = getApplicationContext().getContentResolver();
                    resolver.notifyChange(CloudGatewayMediaStore.FileBrowser.FileList.getFileListUri(getCloudDevice().getId(), directoryStorageGatewayId), null);
                    resolver.notifyChange(CloudGatewayMediaStore.FileBrowser.DirectoryInfo.getDirectoryInfoUri(getCloudDevice().getId(), directoryStorageGatewayId), null);
                }
            }
        }
        return result;
    }

    public void blockWritingToDB() {
    	blockWritingToDB = true;
    }
    
    @Override
    public boolean isCloudStorageSyncRunning() {
    	return this.syncRunning.get();
    }
    
    protected boolean deleteFileFromDirectory(final CloudDirectory directory, final String storageGatewayId) throws Exception {
        // Only the last path segment of the decoded id is looked up in the given directory. A name
        // not found there counts as already gone and returns true, while an id that splits into
        // nothing, such as "/", returns false.
        final String decodedStorageGatewayId = decodeStorageGatewayFileId(storageGatewayId);
        final String[] pathParts = Metadata.Id.getFilePathFromSourceMediaId(decodedStorageGatewayId).split("\\/");

        boolean result = false;
        if (pathParts.length > 0) {
            final String name = pathParts[pathParts.length - 1];
            final CloudFile f = directory.getFile(name);
            if (f != null) {
                result = deleteFile(f);
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean deleteFile(final int mediaType, final String sourceUrl, final String sourceId) {
    	
        // Deletes by sourceId through mCloudManager under its lock; mediaType and sourceUrl are
        // not used. Any exception is logged and the method returns false.
        boolean deleted = false;
        
        try {
        	logger.info("CloudStorageBase::deleteFile(" + sourceId + ")");
        	    
        	synchronized(mCloudManager) {
	        	deleted = mCloudManager.delete(sourceId);
        	}

        	// A successful delete is recorded in the context's deletedFiles while holding that
        	// list's lock.
        	if (deleted) {
	        	//update deletedFiles list synchronized
	        	synchronized (((AlibabaContext)this.context).deletedFiles) {
	        		((AlibabaContext)this.context).deletedFiles.add(sourceId);
	        	}                
	        }
        	
        	logger.info("CloudStorageBase::deleteFile(" + sourceId + ") will return = " + deleted);
        	// The sync request follows either outcome of the delete, but is skipped when an
        	// exception is thrown.
        	requestSync();
        	
        } catch (Exception e) {
            if (logger.error()) {
                logger.error("exception deleting file", e);
                e.printStackTrace();
            }
        }
        return deleted;
    }
    
    public void deleteFileFromDB(final String cloudId) {
    	// Deletes local rows whose source_media_id equals cloudId from the device's generic files
    	// URI, which is what MediaType.none maps to in getDeviceContentUri; the count is only
    	// logged.
    	final String selection = "source_media_id= ?";
        final String[] selectionArgs = { cloudId };
        final ContentResolver cr = getContentResolver();
        final Uri deleteUri = getDeviceContentUri(MediaType.none);
        int result = cr.delete(deleteUri, selection, selectionArgs);
        logger.info("CloudStorageBase::deleteFileFromDB(), " + result + " files deleted");
    }
    
    public boolean deleteFile(final CloudFile fileToDelete) throws Exception {
        final long startTime = System.currentTimeMillis();
        boolean result;
        
        try {
            if (logger.info()) {
                logger.info("::deleteFile(" + fileToDelete.getCloudId() + ") starting");
            }
            // Deletes through the context, re-authorizing and retrying once on
            // CloudUnauthorizedException; a second such failure is logged. Other exceptions
            // propagate after the finally block.
            result = getAuthorization();
            if (result) {
                final T context = getContext();
                try {
                	result = context.deleteFile(fileToDelete);		            
                } catch (CloudUnauthorizedException e) {
                    if (logger.info()) {
                        logger.info("authorization lost, reauthorizing");
                    }
                    result = getAuthorization();
                    if (result) {
                        try {
                        	result = context.deleteFile(fileToDelete);
                        } catch (CloudUnauthorizedException e1) {
                            if (logger.error()) {
                                logger.error("delete file request not authorized after retry", e1);
                            }
                        }
                    }
                }
            }
            // On success, the file is also removed from its parent's in-memory listing.
            if (result) {
                final CloudDirectory parent = fileToDelete.getParent();
                if (parent != null) {
                    parent.removeFile(fileToDelete);
                }
            }
            requestSync();
       } finally {
           broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::deleteFile() took " + (endTime - startTime) + " millisecond(s)");
            }
        }
        return result;
       
    }
    
    @Override
    public boolean finishedDeleteGroup() {
    	// Always true.
    	return true;
    }
    
    

	 /**
	  * Cloud manager instance set in setApplicationContext; upload, copyFile and deleteFile(int,
	  * ...) synchronize on it.
	  */
	 public AlibabaCloudManager mCloudManager = null;
    //
    // -------------------------------------------------------------------
    // Provide methods to allow subclasses to access essential members
    // -------------------------------------------------------------------
    //

    public CloudDevice getCloudDevice() {
        return this.device;
    }

    public CloudStorageAppDelegate getStorageAppDelegate() {
        return this.appDelegate;
    }

    protected ContentResolver getContentResolver() {
        return this.contentResolver;
    }

    public Context getApplicationContext() {
        return this.appContext;
    }

    protected CloudDataModel getDataModel() {
        return this.dataModel;
    }

    protected StorageGatewayHelper getStorageGatewayHelper() {
        return this.storageGatewayHelper;
    }

    protected String getCallbackURL() {
        // Throws unless overridden. getAuthorization calls it when it starts OAuth, so OAuth
        // subclasses must override it together with getCallbackFilter.
        throw new UnsupportedOperationException();
    }

    /**
     * Intent filter for the call back URI. Used for intercepting the URI and do
     * post-authentication task.
     */
    protected IntentFilter getCallbackFilter() {
        throw new UnsupportedOperationException();
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void startOAuth() {};
    
    // -------------------------------------------------------------------
    // Storage and interpretation of File IDs
    // -------------------------------------------------------------------

    protected Metadata.Id getSourceMediaId(final CloudFile file) {
        final String metadataId = getMetadataId(file);
        return getSourceMediaId(file, metadataId);
    }

    protected Metadata.Id getSourceMediaId(final String cloudId) {
        // Wraps a bare cloud id with an empty directory part.
        return new Metadata.Id("", cloudId);
    }

    protected Metadata.Id getSourceMediaId(final CloudFile file, final String metadataId) {
        // A null metadataId throws. With a parent, the directory part is getMetadataId(parent),
        // which is the parent's path; without one it is "".
        if (metadataId == null) {
            throw new RuntimeException("metadataId is null!!!");
        }
        final CloudDirectory parent = file.getParent();
        final String directoryId;
        if (parent == null) {
            directoryId = "";
        } else {
            directoryId = getMetadataId(parent);
        }
        return new Metadata.Id(directoryId, metadataId);
    }

    protected String getMetadataId(final CloudDirectory directory) {
        return directory.getPath();
    }

    protected String getMetadataId(final CloudFile file) {
        // A null file gives "" rather than null.
        return file != null ? file.getName() : "";
    }

    public String getStorageGatewayFileId(final ASPFile aspFile) throws FileNotFoundException {
        // Same id derivation as getFile(ASPFile, String), returning the id without opening a
        // stream.
        if (!(aspFile instanceof CloudFile)) {
            throw new FileNotFoundException("not a CloudFile!");
        }
        final CloudFile f = (CloudFile) aspFile;
        final Metadata.Id sourceMediaId = getSourceMediaId(f);
        if (sourceMediaId == null) {
            throw new FileNotFoundException("file does not have a sourceMediaId");
        }
        final String sourceId = sourceMediaId.toString();

        final MediaType mediaType = MediaType.forFile(f);
        int mediaTypeInt = 0;
        if (mediaType != null) {
            mediaTypeInt = mediaType.aspMediaType;
        }
        return getStorageGatewayFileId(mediaTypeInt, sourceId, null);
    }

    public String getStorageGatewayFileId(final int mediaType, final String sourceId, final String storageGatewayId) {
        // Extracts the file path from sourceId and, when idsUseBase64, encodes its bytes as
        // URL-safe Base64 without line breaks. decodeStorageGatewayFileId reverses this with the
        // same flags, so both sides must keep them in step.
        String result = Metadata.Id.getFilePathFromSourceMediaId(sourceId);
        if (idsUseBase64()) {
            result = Base64.encodeToString(result.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return result;
    }

    protected String decodeStorageGatewayFileId(String storageGatewayId) {
        // Ids pass through unchanged when the subclass does not use Base64.
        if (idsUseBase64()) {
            storageGatewayId = new String(Base64.decode(storageGatewayId, Base64.URL_SAFE | Base64.NO_WRAP));
        }
        return storageGatewayId;
    }

    protected CloudFileBrowser getFileBrowser(final String storageGatewayId, final ASPFileSortType sortType, final String nameFilter, final boolean forceReload) throws InterruptedException, IOException {
        // Same path walk as getDirectoryNotInDatabase, then a browser is initialized on the
        // directory found, passing the caller's forceReload.
        final String decodedStorageGatewayId = decodeStorageGatewayFileId(storageGatewayId);

        CloudDirectory               directory = getRootDirectory();
        final String[]               pathParts = Metadata.Id.getFilePathFromSourceMediaId(decodedStorageGatewayId).split("\\/");

        for (int i = 0; i < pathParts.length; i++) {
            final String pathPart = pathParts[i];
            if (!StringUtils.isEmpty(pathPart)) {
                final CloudFile nextPart = directory.getFile(pathPart);
                if (!(nextPart instanceof CloudDirectory)) {
                    throw new IllegalArgumentException("invalid storageGatewayId: " + decodedStorageGatewayId);
                }
                directory = (CloudDirectory) nextPart;
            }
        }

        final CloudFileBrowser browser = (CloudFileBrowser) getCloudStorageFileBrowser();
        browser.init(directory, sortType, nameFilter, forceReload);
        return browser;
    }

    public CloudStreamInfo getFile(final String storageGatewayId, final String contentRange) throws FileNotFoundException, IllegalStateException {
        final String decodedStorageGatewayId = decodeStorageGatewayFileId(storageGatewayId);
        CloudStreamInfo result = null;
        final long startTime = System.currentTimeMillis();
        if (logger.info()) {
            logger.info("::getFile(" + decodedStorageGatewayId + ") starting, contentRange = " + contentRange);
        }
        try {
            // The download URL is requested before the authorization check.
            final String downloadUrl = mCloudManager.getDownloadURL(decodedStorageGatewayId);
            logger.info("CloudStorageBase::getFile(), downloadUrl = " + downloadUrl);
            if (getAuthorization()) {
                try {
                    // A transient CloudFile carries only the cloud id and download URL;
                    // CloudStream opens it with the given range, and the cast means context must
                    // be an HttpCloudContext.
                    final CloudFile f = new CloudFile(this.context, null, null);
                    f.setCloudId(decodedStorageGatewayId);
                    f.setDownloadURL(downloadUrl);
                    result = new CloudStream(logger, (HttpCloudContext) this.context, f, contentRange);
                } catch (CloudUnauthorizedException e) {
                    if (logger.info()) {
                        logger.info("authorization lost, reauthorizing");
                    }
                }
            }
        } catch (Exception e) {
            this.context.throwFileNotFoundException(e);
        } finally {
            broadcastAuthorizationState();
            final long endTime = System.currentTimeMillis();
            if (logger.info()) {
                logger.info("::getFile() took " + (endTime - startTime) + " millisecond(s)");
            }
        }
        return result;
    }

    // -------------------------------------------------------------------
    // Authorization
    // -------------------------------------------------------------------

    protected boolean bypassStorageGateway() {
        return this.bypassStorageGateway;
    }

    protected boolean getAuthorization() {
        logger.error("CloudStorageBase:: getAuthorization() called");
        try {
            this.numberOfAuthorizeRequests++;
            CloudStorageSync.SignInFailure failureReason = null;
            // A valid token in context settles the question at once. Otherwise
            // bypassStorageGateway chooses between asking the subclass through
            // getAuthorizationInDevice and going through the storage gateway; with neither, the
            // result stays false.
            boolean authorized = this.context.checkAccessToken();
            if (!authorized) {
                if (this.bypassStorageGateway) {
                    authorized = setAndCheckAuthorizationState(getAuthorizationInDevice());
                } else if (this.storageGatewayHelper != null) {
                    // Through the gateway, an existing gateway token is tried first. Failing that,
                    // OAuth types and USER_PASSWORD each run their own flow, and any other type
                    // stays unauthorized.
                    authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
                    if (!authorized) {
                        switch (this.authType) {
                            case OAUTH10:
                            case OAUTH20: {
                                // A token handed in by setAuthorizationToken is used only once:
                                // both it and the OAuth URL are cleared before verification, so a
                                // failed verification needs a fresh OAuth round.
                                final String token = this.authorizationToken;
                                if (token != null) {
                                    // a token came back from the OAuth flow; verify it once
                                    this.authorizationToken = null;
                                    this.oAuthURL = null;
                                    authorized = verifyAuthorizationWithStorageGateway(token);
                                    if (authorized) {
                                        authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
                                    }
                                } else if (this.uiCanLaunchOAuth) {
                                    // With no pending token, an OAuth URL is fetched only while
                                    // the UI allows launching and none is cached; a cached URL is
                                    // reused on later calls until a token arrives.
                                    if (this.oAuthURL == null) {
                                        authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
                                        if (!authorized) {
                                            if (logger.debug()) {
                                                logger.debug("getting OAUth URL");
                                            }
                                            this.callbackURL = getCallbackURL();
                                            logger.error("CloudStorageBase::getAuthorization(): callbackURL : " + this.callbackURL);
                                            StorageLoginInfo loginInfo = null;
                                            try {
                                                loginInfo = this.storageGatewayHelper.getOAuthURL(this.type.name, this.callbackURL);
                                            } catch (Exception e) {
                                                if (logger.error()) {
                                                    logger.error("exception getting OAuth URL", e);
                                                }
                                                // A failed URL request sets the state to DUNNO and
                                                // leaves oAuthURL null, so no browser is started.
                                                authorized = setAndCheckAuthorizationState(CloudContext.AuthorizationState.DUNNO);
                                            }
                                            if (loginInfo != null) {
                                                this.oAuthURL = loginInfo.getOAuthURL();
                                                logger.error("CloudStorageBase::getAuthorization(): oAuthURL : " + this.oAuthURL);
                                            }
                                        }
                                    } else if (logger.debug()) {
                                        logger.debug("already have OAuth URL");
                                    }
                                    // Each call in this state launches the OAuth browser again
                                    // with the cached URL, and authorized stays false until a
                                    // callback token comes in.
                                    if (this.oAuthURL != null) {
                                        if (logger.debug()) {
                                            logger.debug("starting OAuth");
                                        }
                                        startOAuth(this.oAuthURL, this.callbackURL);
                                    }
                                }
                                break;
                            }
                            case USER_PASSWORD: {
                                // Logs in with the credentials stored on the device; a missing
                                // account or password leaves authorized false with no failure
                                // reason.
                                final CloudDevice cloudDevice = getCloudDevice();
                                final String account = cloudDevice.getWebStorageUserId();
                                this.context.setEmail(account);
                                final String password = cloudDevice.getWebStoragePw();
                                if (account != null && password != null) {
                                    try {
                                        final StorageLoginInfo loginInfo = this.storageGatewayHelper.login(this.type.name, account, password);
                                        if (loginInfo != null) {
                                            // A successful gateway login still needs a token fetch
                                            // to count as authorized. A refused login sets state
                                            // NO and maps the gateway's reason to a SignInFailure
                                            // for the broadcast.
                                            if (loginInfo.isLoggedIn()) {
                                                this.context.setUserId(loginInfo.getLoginPeopleID());
                                                authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
                                            } else {
                                                setAndCheckAuthorizationState(CloudContext.AuthorizationState.NO);
                                                final StorageLoginInfo.LoginFailureType loginFailureReason = loginInfo.getLoginFailureReason();
                                                if (loginFailureReason == StorageLoginInfo.LoginFailureType.BAD_USERNAME_OR_PASSWORD) {
                                                    failureReason = CloudStorageSync.SignInFailure.INVALID_USERNAME_OR_PASSWORD;
                                                } else if (loginFailureReason == StorageLoginInfo.LoginFailureType.ACCOUNT_NOT_ACTIVATED) {
                                                    failureReason = CloudStorageSync.SignInFailure.ACCOUNT_NOT_ACTIVATED;
                                                } else {
                                                    failureReason = CloudStorageSync.SignInFailure.OTHER_FAILURE;
                                                }
                                            }
                                        }
                                    } catch (ConnectException e) {
                                        if (logger.error()) {
                                            logger.error("exception logging in with storage gateway", e);
                                        }
                                        // A connection error returns false directly and skips the
                                        // broadcast below; the finally log still runs.
                                        return false;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            logger.debug("CloudStorageBase::getAuthorization(), isOngoingSignIn = " + this.isOngoingSignIn);
            // failureReason is non-null only after a refused password login.
            if (!this.isOngoingSignIn) {
                broadcastAuthorizationState(failureReason);
            }
            return authorized;
        } finally {
            if (logger.debug()) {
                logger.debug(this.numberOfAuthorizeRequests + " getAuthorization() request(s); " + this.numberOfGetTokenRequests + " getToken() request(s)");
            }
        }
    }

    protected void broadcastAuthorizationState() {
        broadcastAuthorizationState(null);
    }

    protected void broadcastAuthorizationState(final CloudStorageSync.SignInFailure failureReason) {
        // The device's signed-in flag follows the context's state, true only for YES, and the
        // broadcast uses the action tied to that state; setIsSignedIn saves the device only when
        // the flag changes.
        final CloudContext.AuthorizationState authorizationState = getAuthorizationState();
        setIsSignedIn(authorizationState == CloudContext.AuthorizationState.YES);
        broadcastMessage(authorizationState.broadcast, failureReason);
    }

    protected void startOAuth(final String url, final String callbackURL) {
        logger.debug("CloudStorageBase::startOAuth(), url : " + url);
        logger.debug("CloudStorageBase::startOAuth(), callbackURL : " + callbackURL);
        startOAuth(url, callbackURL, false);
    }

    protected void startOAuth(final String url, final String callbackURL, final boolean clearCache) {
        // getCallbackFilter throws unless overridden.
        final IntentFilter callbackFilter = getCallbackFilter();
        startOAuth(url, callbackFilter, clearCache);
    }

    protected final String getName() {
        return this.type.name;
    }

    protected final T getContext() {
        return this.context;
    }

    protected void setAccessToken(final String token) {
        this.context.setAndCheckToken(token);
    }

    protected void setClientSecret(final String clientSecret) {
        this.context.setClientSecret(clientSecret);
    }

    protected void setExpiryDate(final Date expiryDate) {
        this.context.setExpiryDate(expiryDate);
    }

    protected CloudContext.AuthorizationState getAuthorizationState() {
        return this.context.getAuthorizationState();
    }

    public boolean setAndCheckAuthorizationState(final CloudContext.AuthorizationState authorizationState) {
        return this.context.setAndCheckAuthorizationState(authorizationState);
    }

    public boolean checkAuthorization() {
        return this.context.checkAuthorization();
    }

    /**
     * Stores a token for the next getAuthorization call, which verifies it with the gateway and
     * then clears it.
     */
    public final void setAuthorizationToken(final String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    protected final boolean verifyAuthorizationWithStorageGateway(final String authorizationToken) {
        boolean result;
        try {
            // Connection errors count as not verified.
            result = this.storageGatewayHelper.verifyToken(this.type.name, "", authorizationToken);
        } catch (ConnectException e) {
            if (logger.error()) {
                logger.error("exception verifying token", e);
            }
            result = false;
        }
        return result;
    }

    protected final CloudContext.AuthorizationState getAuthorizationFromStorageGateway() {
        this.numberOfGetTokenRequests++;
        // DUNNO when the gateway returns no info or the connection fails, NO when info arrives
        // without a token, and YES with a token. Token, secret and expiry are pushed into context
        // before the state is chosen.
        CloudContext.AuthorizationState result = CloudContext.AuthorizationState.DUNNO;
        try {
            final StorageAuthenticationInfo authenticationInfo = this.storageGatewayHelper.getToken("skydrive");
            if (authenticationInfo != null) {
                final String token = authenticationInfo.getAccessToken();
                final String tokenSecret = authenticationInfo.getAccessTokenSecret();
                final Date expiry = authenticationInfo.getExpiry();
                setAccessToken(token);
                setClientSecret(tokenSecret);
                setExpiryDate(expiry);
                if (token != null) {
                    result = CloudContext.AuthorizationState.YES;
                } else {
                    result = CloudContext.AuthorizationState.NO;
                }
            }
        } catch (ConnectException e) {
            if (logger.error()) {
                logger.error("exception getting token from storage gateway", e);
            }
        }
        return result;
    }

    protected final void startOAuth(final String url, final IntentFilter callbackFilter, final boolean clearCache) {
        // Sends a launch-browser broadcast with the URL, cache flag, callback filter and, when
        // known, the device id; without an app delegate nothing is sent.
        final CloudStorageAppDelegate delegate = getStorageAppDelegate();
        if (delegate != null) {
            if (logger.verbose()) {
                logger.verbose("starting OAuth: URL=" + url);
            }
            logger.info("CloudStorageBase:: startOAuth(), URL=" + url);
            final Intent intent = new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER");
            final Integer deviceId = getDeviceId();
            if (deviceId != null) {
                intent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId.intValue());
            }
            intent.putExtra("OAUTH1_URI", url);
            intent.putExtra("OAUTH1_CLEAR_CACHE", clearCache);
            intent.putExtra("OAUTH1_CALLBACK_FILTER", callbackFilter);
            delegate.sendBroadcastMessage(intent);
        }
    }

    protected final void setIsSignedIn(final boolean isSignedIn) {
        logger.info("CloudStorageBase::setisSignedIn(), isSignedIn = " + isSignedIn);
        final CloudDevice cloudDevice = getCloudDevice();
        if (cloudDevice.isWebStorageSignedIn() != isSignedIn) {
            cloudDevice.setWebStorageSignedIn(isSignedIn);
            getDataModel().updateDevice(cloudDevice);
        }
    }

    public final CloudDirectory getRootDirectory() {
        return this.rootDirectory;
    }

    protected final CloudDirectory getAppDirectory() {
        
        // If useRootForAppDirectory is true, appDirectory is same as rootDirectory
        if (this.useRootForAppDirectory) {
            this.appDirectory = this.rootDirectory;
        }
        logger.info("CloudStorageBase::getAppDirectory(), return = " + this.appDirectory);
        
        return this.appDirectory;
    }

    protected final void requestSync() {
        requestSync(true);
    }

    public final void requestSync(final boolean sync) {
        // ORs the flag into syncMetadata, so a false request never clears a pending true, then
        // asks the delegate to schedule a sync; without a delegate only the flag changes.
        this.syncMetadata |= sync;
        logger.info("CloudStorageBase:: requestSync() : syncMetadata? " + this.syncMetadata);
        if (this.appDelegate != null) {
            this.appDelegate.requestSync();
        }
    }

    protected final CloudDirectory getFilesDirectory() {
        return getAppSubdirectoryByName("Files");
    }

    protected final CloudDirectory getAppSubdirectoryByName(final String subdirName) {
        CloudDirectory result = null;
        // Null when sync has not yet set appDirectory, when no entry has that name, or when the
        // entry is a file.
        if (this.appDirectory != null) {
            CloudFile temp = this.appDirectory.getFile(subdirName);
            if ((temp != null) && (!temp.isDirectory()))
                temp = null;

            result = (CloudDirectory)temp;
            
        }
        return result;
    }

    @Override
    public void newToken(final String newToken) {
        // TokenListener callback that writes only when the value differs from the stored one, and
        // a null value removes the key. E.g. stored "a" with new null removes the entry, and
        // stored null with new "b" adds it.
        final SharedPreferences prefs = getSharedPreferences();
        final String oldToken = prefs.getString(ACCESS_TOKEN_ID, null);
        if (!StringUtils.equals(newToken, oldToken)) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (oldToken != null) {
                prefsEditor.remove(ACCESS_TOKEN_ID);
            }
            if (newToken != null) {
                prefsEditor.putString(ACCESS_TOKEN_ID, newToken);
            }
            prefsEditor.commit();
        }
    }

    @Override
    public void newClientSecret(final String newClientSecret) {
        // Same compare-then-replace rule as newToken, applied to the client secret.
        final SharedPreferences prefs = getSharedPreferences();
        final String oldClientSecret = prefs.getString(ACCESS_SECRET_ID, null);
        if (!StringUtils.equals(newClientSecret, oldClientSecret)) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (oldClientSecret != null) {
                prefsEditor.remove(ACCESS_SECRET_ID);
            }
            if (newClientSecret != null) {
                prefsEditor.putString(ACCESS_SECRET_ID, newClientSecret);
            }
            prefsEditor.commit();
        }
    }

    @Override
    public void newExpiryDate(final Date newExpiryDate) {
        // The expiry is stored as epoch milliseconds with 0 meaning none. A null date compares as
        // 0, so null with nothing stored writes nothing.
        final SharedPreferences prefs = getSharedPreferences();
        final long oldExpiryDate = prefs.getLong(EXPIRY_DATE_ID, 0);
        final long newExpiryTime = newExpiryDate != null ? newExpiryDate.getTime() : 0;
        if (newExpiryTime != oldExpiryDate) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (oldExpiryDate != 0) {
                prefsEditor.remove(EXPIRY_DATE_ID);
            }
            if (newExpiryDate != null) {
                prefsEditor.putLong(EXPIRY_DATE_ID, newExpiryDate.getTime());
            }
            prefsEditor.commit();
        }
    }

	@Override
	public void newRefreshToken(final String newToken) {
        // Same compare-then-replace rule as newToken, applied to the refresh token.
        final SharedPreferences prefs = getSharedPreferences();
        final String oldToken = prefs.getString(REFRESH_TOKEN_ID, null);
        if (!StringUtils.equals(newToken, oldToken)) {
        	final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (oldToken != null) {
                prefsEditor.remove(REFRESH_TOKEN_ID);
            }
            if (newToken != null) {
                 prefsEditor.putString(REFRESH_TOKEN_ID, newToken);
            }
            prefsEditor.commit();
        }
        
    }
    
    public void resetAccessTokenAndSecret() {
        if (logger.info()) {
            logger.info("resetAccessTokenAndSecret() called");
        }
        // Clears the fields on context directly, then removes each stored key in its own commit,
        // and only when that key is present.
        final SharedPreferences prefs = getSharedPreferences();
        this.context.accessToken = null;
        this.context.accessSecret = null;
        final String oldToken = prefs.getString(ACCESS_TOKEN_ID, null);
        final String oldSecret = prefs.getString(ACCESS_SECRET_ID, null);
        if ((oldToken != null)) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.remove(ACCESS_TOKEN_ID);

            prefsEditor.commit();
        }
        if ((oldSecret != null)) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.remove(ACCESS_SECRET_ID);

            prefsEditor.commit();
        }
    }

    public void resetRefreshToken() {
        if (logger.info()) {
            logger.info("resetRefreshToken() called");
        }
        // Same pattern as resetAccessTokenAndSecret, applied to the refresh token.
        final SharedPreferences prefs = getSharedPreferences();
        this.context.refreshToken = null;
        final String oldToken = prefs.getString(REFRESH_TOKEN_ID, null);
        if ((oldToken != null)) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.remove(REFRESH_TOKEN_ID);

            prefsEditor.commit();
        }
    }
    
    // Read the delta sync token stored in the preferences
    private String getDeltaSyncTokenFromPref() {
    	// Returns null when no token has been stored.
    	logger.info("CloudStorageBase:: getDeltaSyncTokenFromPref() called");
    	final SharedPreferences prefs = getSharedPreferences();
    	final String oldToken = prefs.getString(DELTA_SYNC_TOKEN_ID, null);
    	
    	return oldToken;
    }
    
    private void setDeltaSyncTokenToPref(final String newToken) {
    	logger.info("CloudStorageBase:: setDeltaSyncTokenToPref() called, token = " + newToken);
    	// Replaces the stored delta token, and a null token leaves the key removed; it commits on
    	// every call, even when nothing changed.
    	final SharedPreferences prefs = getSharedPreferences();
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        final String oldToken = getDeltaSyncTokenFromPref();
        if (oldToken != null) {
            prefsEditor.remove(DELTA_SYNC_TOKEN_ID);
        }
        if (newToken != null) {
            prefsEditor.putString(DELTA_SYNC_TOKEN_ID, newToken);
        }
        prefsEditor.commit();
    	
    }
    
    protected final void setMetadataUserId(final String newMetadataUserId) {
        // Only a change of id does anything. Failures while deleting the old metadata are logged
        // and the id still changes; moving from null to a user deletes nothing.
        if (!StringUtils.equals(this.metadataUserId, newMetadataUserId)) {
            final SharedPreferences prefs = getSharedPreferences();
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (this.metadataUserId != null) {
                // this means that we previously were signed into this storage type with another user, so we need to delete everything
                try {
                    this.device.deleteAllMetaData(this.contentResolver);
                } catch (Exception e) {
                    if (logger.error()) {
                        logger.error("exception deleting all metadata", e);
                    }
                }
                prefsEditor.remove(METADATA_USER_ID);
            }
            this.metadataUserId = newMetadataUserId;
            if (this.metadataUserId != null) {
                prefsEditor.putString(METADATA_USER_ID, this.metadataUserId);
            }
            prefsEditor.commit();
        }
    }


    protected final boolean loadFileMetadata(final CloudContext context, final CloudFile parentFile, final String operationName) {
        boolean result = false;	        
        
        // Loads metadata for parentFile through the given context, retrying once on
        // CloudUnauthorizedException. A file found deleted reports false, as does any other
        // exception. The check uses checkAuthorization, not getAuthorization.
        try {
	        if (checkAuthorization()) {	            
	            try {
	                result = context.loadFileMetaData(parentFile);	
	                final boolean        removed = parentFile.isDeleted();
	                if (removed) {
	                    result = false;
	                }
	            } catch (CloudUnauthorizedException e) {
	                if (logger.info()) {
	                    logger.info("authorization lost, reauthorizing");
	                }
	                if (checkAuthorization()) {
	                    try {
	                        result = context.loadFileMetaData(parentFile);
	                        final boolean        removed = parentFile.isDeleted();
	                        if (removed) {
	                            result = false;
	                        }
	                    } catch (CloudUnauthorizedException e1) {
	                        if (logger.error()) {
	                            logger.error(operationName + " request not authorized after retry", e1);
	                        }
	                    }
	                }
	            }	            
	        }
		} catch (Exception e) {
			// any other failure is reported as not loaded
			result = false;
		}

        return result;
    }

    protected final boolean loadDirectoryFiles(final CloudDirectory directory, final CloudContext.AddFileListener afl) throws Exception {
        // Delegates to context; exceptions propagate to the caller.
        final T context = getContext();
        return context.loadDirectoryFiles(directory, afl);
    }

    protected final Metadata getFileMetadata(final int aspMediaType, final String sourceId) {
        // Unknown type numbers give null; e.g. 3 resolves to video and 99 to null.
        final MediaType mediaType = MediaType.byAspMediaType(aspMediaType);
        return mediaType == null ? null : getFileMetadata(mediaType, sourceId);
    }

    protected final Metadata getFileMetadata(final MediaType mediaType, final String sourceId) {
        // Returns the first row whose source_media_id matches, marked UNSEEN. Types without
        // columns (none, caption, captionIndex) and a null cursor both give null.
        Metadata metadata = null;
        final ContentResolver cr = getContentResolver();
        final String[] columnNames = mediaType.columnNames;
        if (columnNames != null) {
            final Uri contentUri = getDeviceContentUri(mediaType);
            final String where = "source_media_id= ?";
            final Cursor c = cr.query(contentUri, columnNames, where, new String[]{sourceId}, null);
            if (c != null) {
                if (c.moveToFirst())
                    metadata = metadataFromCursor(mediaType, c, Metadata.State.UNSEEN);
                c.close();
            }
        }
        return metadata;
    }

    protected final ArrayList<Metadata> getChildrenMetadata(final MediaType mediaType, final String cloudId) {
        
    	// Every local row whose parent_cloud_id equals cloudId, in cursor order and marked UNSEEN.
    	// The list is empty when the type has no columns or the query returns no cursor.
    	logger.info("CloudStorageBase::getChildrenMetadata(), mediaType = " + mediaType + ", parentCloudId = " + cloudId);   
    	
    	ArrayList<Metadata> result = new ArrayList<Metadata>();
        final ContentResolver cr = getContentResolver();
        final String[] columnNames = mediaType.columnNames;
        if (columnNames != null) {
            final Uri contentUri = getDeviceContentUri(mediaType);
            final String where = "parent_cloud_id= ?";
            final Cursor c = cr.query(contentUri, columnNames, where, new String[]{cloudId}, null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    final Metadata metadata = metadataFromCursor(mediaType, c, Metadata.State.UNSEEN);
                    result.add(metadata);
                    c.moveToNext();
                }
                c.close();
            }
        }
        return result;
    }

    protected final void broadcastMessage(final String intentAction, final CloudStorageSync.SignInFailure errorMessage) {
        // Wraps the action in an intent with the device id and, when given, the sign-in failure
        // under a fixed extra key; without an app delegate nothing is sent.
        if (logger.debug()) {
            logger.debug("broadcasting message: " + intentAction);
        }
        if (this.appDelegate != null) {
            final Intent intent = new Intent(intentAction);
            if (this.device != null) {
                intent.putExtra("DEVICE_ID_EXTRA_KEY", this.device.getId());
            }
            if (errorMessage != null) {
                intent.putExtra("cloudmanager.com.bridatix.asp.sync.SIGNIN_ERROR_KEY", errorMessage);
            }
            this.appDelegate.sendBroadcastMessage(intent);
        } else {
            if (logger.debug()) {
                logger.debug("OOPS! no appDelegate!");
            }
        }
    }

    /**
     * Subclass hook used by getAuthorization when bypassStorageGateway is set; the state it
     * returns is stored through setAndCheckAuthorizationState.
     */
    protected abstract CloudContext.AuthorizationState getAuthorizationInDevice();

    private SharedPreferences getSharedPreferences() {
        // One private preferences file per storage type, named by type.name; needs appContext to
        // be set.
        final String name = this.type.name;
        SharedPreferences prefs = this.appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs;
    }

    private CloudDirectory initDirectory(final CloudDirectory parentDirectory, final String name) throws CloudUnauthorizedException {
    	// Returns the existing child with that name, or a new CloudDirectory object under the
    	// parent when there is none. An existing non-directory entry, or a null parent, gives
    	// null.
    	logger.info("CloudStorageBase::initDirectory(), parent = " + parentDirectory);
    	logger.info("CloudStorageBase::initDirectory(), sub dir name = " + name);
    	
        CloudDirectory result = null;
        if (parentDirectory != null) {
            
            CloudFile f = parentDirectory.getFile(name);   
            logger.info("CloudStorageBase::initDirectory(), file = " + f);
            
            if (f == null) {
                f = new CloudDirectory(parentDirectory.getContext(), parentDirectory, name);
                logger.info("CloudStorageBase::initDirectory(), new directory = " + f);
            }
            
            if ((f != null) && (!f.isDirectory())) {
                f = null;
            }

            result = (CloudDirectory)f;
        }

        return result;
    }
    
    private boolean syncMetadata() throws Exception {
        this.totalAdded = this.totalUnseen = this.totalUnchanged = this.totalChanged = 0;
        boolean result = true;
                
        int tryCount = 0;
        
        // When a first type is set and has columns, it is reconciled as a full sync before the
        // others, and a failure there skips the rest.
        final boolean needsSpecialSyncHandling = this.syncThisFirst != null && this.syncThisFirst.columnNames != null;
        if (needsSpecialSyncHandling) {
            result = syncMediaType(this.syncThisFirst, false);
        }
        
        if (result == true) {
            LOOP: while (true) {
                ((AlibabaContext)this.context).initCacheForSync();
                
                // Each pass runs as a delta sync when context still holds a delta token.
                // syncMediaType clears the token on failure, so after a failed delta pass the
                // retry runs as a full pass.
                boolean doDeltaSync = false;
                if (((AlibabaContext)this.context).getTokenForDeltaSync() != null) {
                	doDeltaSync = true;
                	tryCount++;
                } 
                
                for (MediaType x : MediaType.values()) {
                	
                	// Exclude two MediaTypes: syncThisFirst and having no columnNames 
                    final boolean meetSpecificConditions = needsSpecialSyncHandling && x == this.syncThisFirst || x.columnNames == null;
                    // By operator precedence this reads as (special && first) || no columns, so
                    // none, caption and captionIndex are always skipped, and the first type is
                    // skipped when it was handled above.
                    if (meetSpecificConditions) {
                        continue;
                    }
                    
                    logger.error("-------------------------------------------------------------------------------");
                    logger.error("                               Try to sync MediaType :" + x);                    
                    logger.error("-------------------------------------------------------------------------------");                    
                    
                    logger.error("doDeltaSync set " + doDeltaSync);
                    
                    // Types run in declaration order (image, audio, video, document, directory),
                    // and the first failure stops the pass.
                    result = syncMediaType(x, doDeltaSync);

                    if (!result) {
                    	break;
                    }
                }       
                
                // A failed pass after a delta sync attempt is retried
                if ((result == false) && doDeltaSync) {
                	// Only a failed delta pass loops. A failed full pass falls through, stores
                	// whatever token context holds (null after the failure, which removes the
                	// stored one), and returns false.
                	continue LOOP;
                } 
                
                // Persist the current delta sync token
                setDeltaSyncTokenToPref(((AlibabaContext)this.context).getTokenForDeltaSync());                
 
                break LOOP;
            }
        }
               
        // syncThisFirst is used by only one run and is cleared afterwards, unless an exception
        // escapes first.
        this.syncThisFirst = null;
        if (logger.debug()) {
            logger.debug("metadata totals: " + this.totalAdded + " added; " + this.totalUnseen + " unseen; " + this.totalUnchanged + " unchanged; " + this.totalChanged + " changed");
        }
        return result;
    }
    
    private boolean syncMediaType(final MediaType mediaType, boolean doDeltaSync) throws Exception {
        	
        // Loads the stored rows as the baseline: UNCHANGED for a delta sync, so rows the delta
        // does not touch stay, and UNSEEN for a full sync, so rows left unseen by the synchronizer
        // are deleted in postProcessMetadata.
        final Map<String, Metadata> aspMetadata = getMetadata(mediaType, doDeltaSync); //fileId, Metadata
        boolean result = aspMetadata != null;
        if (result) {
            this.metadataSynchronizer = new MetadataSynchronizer(this, mediaType, aspMetadata, this.appDirectory);
            result = this.metadataSynchronizer.sync();
            if (result) {
                postProcessMetadata(aspMetadata, mediaType, this.metadataSynchronizer.captionAndIndexFiles);
            } else {
            	// If fails, reset the deltaToken so the next attempt is a full sync
            	((AlibabaContext)this.context).setTokenForDeltaSync(null);
            }
            this.metadataSynchronizer = null;
        }
        return result;
    }

    private void postProcessMetadata(final Map<String, Metadata> aspMetadata, final MediaType mediaType, final Map<String, Metadata.Id> captionAndIndexFiles) {
        int added = 0, unseen = 0, unchanged = 0, changed = 0;

        final Iterator<Map.Entry<String, Metadata>> it = aspMetadata.entrySet().iterator(); //fileId, metadata
        
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        while (it.hasNext()) {
            final Map.Entry<String, Metadata> entry = it.next();
            final String fileId = entry.getKey();
            final Metadata metadata = entry.getValue();
            if (metadata != null) {
                // Caption matching runs for captioned types on every entry not left UNSEEN, and
                // can turn an UNCHANGED entry into CHANGED.
                if (metadata.state != Metadata.State.UNSEEN) {
                    if (mediaType.captioned) {
                        findCaptionAndIndex(metadata, captionAndIndexFiles);
                    }
                }

                final ContentResolver cr = getContentResolver();

                // ADDED inserts through the type's global content URI, CHANGED updates and UNSEEN
                // deletes by source_media_id on the device URI, and UNCHANGED writes nothing.
                switch (metadata.state) {
                    case ADDED:
                        ++added;
                        try {
                            final ContentValues values = metadata.toContentValues(mediaType, getDeviceId());
                            final ContentProviderOperation.Builder            builder = ContentProviderOperation.newInsert(mediaType.aspContentUri).withValues(values);
                            operations.add(builder.build());
                        } catch (Exception e) {
                            if (logger.error()) {
                                logger.error("exception inserting metadata", e);
                            }
                        }
                        break;
                    case UNSEEN:
                        ++unseen;
                        try {
                            final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(getDeviceContentUri(mediaType)).withSelection("source_media_id = ?", new String[]{metadata.id.toString()});
                            operations.add(builder.build());
                        } catch (Exception e) {
                            if (logger.error()) {
                                logger.error("exception deleting metadata", e);
                            }
                        }
                        break;
                    case UNCHANGED:
                        ++unchanged;
                        break;
                    case CHANGED:
                        ++changed;
                        try {
                            final ContentValues values = metadata.toContentValues(mediaType, getDeviceId());
                            final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getDeviceContentUri(mediaType)).withValues(values).withSelection("source_media_id = ?", new String[] { metadata.id.toString() });
                            operations.add(builder.build());
                            
                            // For audio rows with genres, the operation list is passed on, so
                            // genre member changes join the same batch.
                            if (metadata.genres != null) {
                                if (mediaType.aspMediaType == 2) { // audio
                                    ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(cr, operations, metadata.genres, getDeviceId(), metadata.id.toString());
                                }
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
                // Flushes at BULK_OPERATION_LIMIT. A failed batch is logged and its operations
                // dropped, because finally clears the list either way.
                if (operations.size() >= BULK_OPERATION_LIMIT) {
                    try {
                    	this.contentResolver.applyBatch(ASPMediaStore.AUTHORITY, operations);
                    } catch (final RemoteException re) {
                        if (logger.error()) {
                            logger.error("exception updating metadata", re);
                        }
                    } catch (final OperationApplicationException re) {
                        if (logger.error()) {
                            logger.error("exception updating metadata", re);
                        }
                    } finally {
                        operations.clear();
                    }
                }
            } else {
                if (logger.error()) {
                    logger.error("file " + fileId + " metadata not in Map<> when it should have been!");
                }
            }
        }
        // Whatever remains below the limit goes out as one last batch.
        final int size = operations.size();
        if (size > 0) {
            try {
            	this.contentResolver.applyBatch(ASPMediaStore.AUTHORITY, operations);
            } catch (final RemoteException re) {
                if (logger.error()) {
                    logger.error("exception updating metadata", re);
                }
            } catch (final OperationApplicationException re) {
                if (logger.error()) {
                    logger.error("exception updating metadata", re);
                }
            } finally {
                operations.clear();
            }
        }
        if (logger.debug()) {
            logger.debug(added + " added; " +  unseen + " unseen; " + unchanged + " unchanged; " + changed + " changed");
        }
        this.totalAdded += added;
        this.totalUnseen += unseen;
        this.totalUnchanged += unchanged;
        this.totalChanged += changed;
    }

    private void findCaptionAndIndex(final Metadata metadata, final Map<String, Metadata.Id> captionAndIndexFiles) {
        // For "clip.mp4" the base is "clip." and each caption type's extension is looked up in
        // captionAndIndexFiles. A type that needs an index is skipped unless base plus
        // indexExtension is also present, and a later matching type overwrites an earlier one.
        final String displayName = metadata.displayName;
        if (displayName != null) {
            final int lastDot = displayName.lastIndexOf('.');
            if (lastDot >= 0) {
                final String base = displayName.substring(0, lastDot + 1);

                for (Metadata.Caption.Type t : Metadata.Caption.Type.values()) {
                    final String captionFileName = base + t.extension;
                    final Metadata.Id captionFile = captionAndIndexFiles.get(captionFileName);
                    if (captionFile != null) {
                        Metadata.Id indexFile = null;
                        if (t.requiresIndex()) {
                            final String indexFileName = base + t.indexExtension;
                            indexFile = captionAndIndexFiles.get(indexFileName);
                            if (indexFile == null) {
                                continue;
                            }
                        }
                        final Metadata.Caption caption = new Metadata.Caption(t, captionFile, indexFile);

                        // An UNCHANGED entry becomes CHANGED only if the new caption differs from
                        // the stored one.
                        if (metadata.state == Metadata.State.UNCHANGED) {
                            if (!metadata.caption.equalTo(caption)) {
                                metadata.state = Metadata.State.CHANGED;
                            }
                        }
                        metadata.caption = caption;
                    }
                }
            }
        }
    }

    /**
     * Subclass choice read by getStorageGatewayFileId and decodeStorageGatewayFileId.
     */
    protected abstract boolean idsUseBase64();

    private Map<String, Metadata> getMetadata(final MediaType mediaType, boolean doingDeltaSync) {
        final Map<String, Metadata> directoryMetadata = new HashMap<String, Metadata>(); // fileId, metadata

        final ContentResolver cr = getContentResolver();
        final String[] columnNames = mediaType.columnNames;
        if (columnNames != null) {
            final Uri contentUri = getDeviceContentUri(mediaType);
            Cursor c = cr.query(contentUri, columnNames, null, null, null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    final Metadata metadata;
                    if (doingDeltaSync) {
                        metadata = metadataFromCursor(mediaType, c, Metadata.State.UNCHANGED);
                    } else {
                        metadata = metadataFromCursor(mediaType, c, Metadata.State.UNSEEN);
                    }
                    // Keyed by the source media id string, so among duplicate ids the last row
                    // wins.
                    directoryMetadata.put(metadata.id.toString(), metadata);
                    c.moveToNext();
                }
                c.close();
            }
            // Audio entries also get genres. The member query is sorted by source_media_id, so
            // each id's genres are contiguous, and a change of id flushes the collected list onto
            // the previous id. E.g. rows (rock, A), (pop, A), (jazz, B) give A {rock, pop} and B
            // {jazz}.
            if (mediaType.aspMediaType == 2) { // audio
                c = cr.query(ASPMediaStore.Audio.Genres.Members.getContentUriForDevice(getDeviceId().intValue()), new String[] {
                        "name", "source_media_id"
                }, null, null, "source_media_id");
                if (c != null) {
                    if (c.moveToFirst()) {
                        final ArrayList<String> genres = new ArrayList<String>();
                        String savedSourceMediaId = null;
                        do {
                            final String genre = c.getString(0);
                            final String sourceMediaId = c.getString(1);
                            if ((savedSourceMediaId != null) && (!savedSourceMediaId.equals(sourceMediaId))) {
                                final String[] sortedGenres = genres.toArray(new String[genres.size()]);
                                final Metadata metadata = directoryMetadata.get(savedSourceMediaId);
                                // Genre rows whose id has no metadata entry are dropped.
                                if (metadata != null) {
                                    metadata.genres = sortedGenres;
                                }
                                genres.clear();
                            }
                            savedSourceMediaId = sourceMediaId;
                            genres.add(genre);
                        } while (c.moveToNext());

                        if (genres.size() > 0) {
                            final Metadata metadata = directoryMetadata.get(savedSourceMediaId);
                            if (metadata != null) {
                                metadata.genres = genres.toArray(new String[genres.size()]);
                            }
                        }
                    }
                    c.close();
                }
            }
        }
        return directoryMetadata;
    }

    private Uri getDeviceContentUri(final MediaType mediaType) {
        // Device-scoped URI for each type; none, caption and captionIndex fall through to the
        // generic files URI.
        final int deviceId = getCloudDevice().getId();
        final Uri result;
        switch (mediaType) {
            case audio:
                result = ASPMediaStore.Audio.Media.getContentUriForDevice(deviceId);
                break;
            case image:
                result = ASPMediaStore.Images.Media.getContentUriForDevice(deviceId);
                break;
            case video:
                result = ASPMediaStore.Video.Media.getContentUriForDevice(deviceId);
                break;
            case document:
                result = ASPMediaStore.Documents.Media.getContentUriForDevice(deviceId);
                break;
            case directory:
                result = CloudGatewayMediaStore.Directory.Media.getContentUriForDevice(deviceId);
                break;
            default:
                result = ASPMediaStore.Files.getContentUriForDevice(deviceId);
                break;
        }
        return result;
    }
    
    private Metadata metadataFromCursor(final MediaType mediaType, final Cursor c, final Metadata.State state) {
    	// Columns are read by name, so absent columns give null or 0 rather than failing; only a
    	// missing source_media_id throws. "<unknown>" artist and album become null, and an empty
    	// album artist falls back to the artist.
    	final String sourceMediaId = getCursorString(c, "source_media_id");
    	
        if (sourceMediaId == null) {
            throw new RuntimeException("sourceMediaId is null");
        }
        final long length = getCursorLong(c, "_size");
        final String parentCloudId = getCursorString(c, "parent_cloud_id");
        String artist = getCursorString(c, "artist");
        artist = nullIfDefaultArtistName(artist);
        String albumArtist = getCursorString(c, "album_artist");
        albumArtist = nullIfDefaultArtistName(albumArtist);
        if (StringUtils.isEmpty(albumArtist)) {
            albumArtist = artist;
        }
        String album = getCursorString(c, "album");
        album = nullIfDefaultAlbumName(album);
        final long bitrate = getCursorLong(c, "bitrate");
        final String genre = getCursorString(c, "genre");
        final String composer = getCursorString(c, "composer");
        final String copyright = getCursorString(c, "copyright");
        final long date_added = getCursorLong(c, "date_added");
        final long date_modified = getCursorLong(c, "date_modified");
        final long datetaken = getCursorLong(c, "datetaken");
        final String displayName = getCursorString(c, "_display_name");
        final long duration = getCursorLong(c, "duration");
        final double latitude = getCursorDouble(c, "latitude");
        final double longitude = getCursorDouble(c, "longitude");
        final String mimeType = getCursorString(c, "mime_type");
        final String title = getCursorString(c, "title");
        final String thumbnailUri = getCursorString(c, "thumbnail_uri");
        final String fullUri = getCursorString(c, "full_uri");
        final String path = getCursorString(c, "_data");
        final String captionUri = getCursorString(c, "caption_uri");
        final String captionType = getCursorString(c, "caption_type");
        
        final String captionIndexUri = getCursorString(c, "caption_index_uri");
        
        return new Metadata(sourceMediaId, state, mediaType, length, parentCloudId, album, albumArtist, artist, bitrate,
                genre, composer, copyright, false, false, date_added, date_modified, datetaken, displayName, duration,
                latitude, longitude, mimeType, title, thumbnailUri, fullUri, path, captionType, captionUri, captionIndexUri);
    }

    private String nullIfDefaultArtistName(final String artist) {
        return StringUtils.equals("<unknown>", artist) ? null : artist;
    }

    private String nullIfDefaultAlbumName(final String album) {
        return StringUtils.equals("<unknown>", album) ? null : album;
    }

    private long getCursorLong(final Cursor c, final String columnName) {
        // getColumnIndex returns -1 for an absent column, which yields the default 0;
        // getCursorDouble and getCursorString follow the same rule with 0 and null.
        long result = 0;
        final int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            result = c.getLong(columnIndex);
        }
        return result;
    }

    private double getCursorDouble(final Cursor c, final String columnName) {
        double result = 0;
        final int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            result = c.getDouble(columnIndex);
        }
        return result;
    }

    private String getCursorString(final Cursor c, final String columnName) {
        String result = null;
        final int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            result = c.getString(columnIndex);
        }
        return result;
    }

    private String getDeviceIdAsString() {
        // "[unknown]" when no device is set; it appears only in the sync log.
        String result = "[unknown]";
        final Integer deviceId = getDeviceId();
        if (deviceId != null) {
            result = deviceId.toString();
        }
        return result;
    }
    
    private String getAccountByType(String type) {
    	logger.info("CloudStorageBase:: getAccountByType(), type = " + type);
    	
    	// Returns the name of the first account of that type, or null when there is none; needs
    	// the application context to be set.
    	String result = null;
    	Account[] accounts = null;
    	
    	AccountManager manager = AccountManager.get(getApplicationContext());
    	accounts = manager.getAccountsByType(type);

		if (accounts.length >= 1) {
			logger.info("CloudStorageBase:: getAccountByType(), account = " + accounts[0].name);
	    	result = accounts[0].name;
		}	
    	
    	return result;
    }

    protected Integer getDeviceId() {
        // Boxed so that a missing device reads as null; callers that call intValue() on the result
        // need a device to be set.
        Integer result = null;
        final CloudDevice clD = getCloudDevice();
        if (clD != null) {
            result = clD.getId();
        }
        return result;
    }

    public void setFileStorageGatewayId(final CloudFile result, final String string) {
    }
    
    
    //
    // Search
    //
    
    @Override
	public ArrayList<String> search(final String strSearch) {
    	// A null result makes it ask context once more, and the second result is returned as it
    	// is, possibly still null.
    	logger.info("CloudStorageBase::search() called");
        
        ArrayList<String> ret = getContext().search(strSearch);
        
        if (ret == null) {        	
        	logger.error("CloudStorageBase::search(), searchResult is null");
        	ret = getContext().search(strSearch);
        }
    	
    	return ret;
    }
    
    
    
   //
   // Get Children API
   //    
	public ArrayList<CloudFile> getChildren(final String fileId) {
    	// Builds CloudFiles from the local directory-table rows whose parent_cloud_id equals
    	// fileId; it reads only the content provider and makes no remote call.
    	logger.info("CloudStorageBase::getChildren(), targetDirId = " + fileId);
    	ArrayList<CloudFile> fileList = new ArrayList<CloudFile>();
		ArrayList<Metadata> metadateList = getChildrenMetadata(MediaType.directory, fileId);
		
		for (Metadata fileMeta : metadateList) {
			CloudFile cloudFile = getFileFromFileMeta(fileMeta);
			fileList.add(cloudFile);			
		}
		
        return fileList;
    }
    
 
    private CloudFile getFileFromFileMeta(final Metadata fileMeta) {
    	logger.debug("CloudStorageBase::getFileFromFileMeta(), --------- Added -----------------------------------------------");    	
    	CloudFile cloudFile;
    	
    	// Directory rows, recognized by DIR_MIMETYPE, become CloudDirectory objects with child
    	// counts and a total size computed from local rows; other rows take their stored length.
    	// The name starts as the title and is replaced by the display name at the end.
    	if (fileMeta.mimeType.equals(DIR_MIMETYPE)) {
    		logger.info("CloudStorageBase::getFileFromFileMeta(), Directory's metadata");
        	cloudFile = new CloudDirectory(this.context, null, fileMeta.title);        	
    	} else {
    		logger.info("CloudStorageBase::getFileFromFileMeta(), File's metadata");
            cloudFile = new CloudFile(this.context, null, fileMeta.title);      
    	}
    	   	
    	// The cloud id is the file-id part of the source media id, and both the created and
    	// last-modified times take dateModified.
    	cloudFile.setCloudId(Metadata.Id.getFileIdFromSourceMediaId(fileMeta.id.toString()));
    	logger.info("CloudStorageBase::getFileFromFileMeta(), # cloudId = " + cloudFile.getCloudId());
    	cloudFile.setCreated(fileMeta.dateModified);
    	logger.info("CloudStorageBase::getFileFromFileMeta(), # dateModified = " + cloudFile.getCreated());
    	cloudFile.setLastModified(fileMeta.dateModified);
    	logger.info("CloudStorageBase::getFileFromFileMeta(), # dateModified = " + cloudFile.getLastModifiedCloud());
    	cloudFile.setMimeType(fileMeta.mimeType);
    	logger.info("CloudStorageBase::getFileFromFileMeta(), # mimeType = " + cloudFile.getMimeType());
    	
    	if (cloudFile.getMimeType().equals(DIR_MIMETYPE)) {
    		ArrayList<Metadata> childList = getChildrenMetadata(MediaType.directory, cloudFile.getCloudId());
    		
    		cloudFile.setChildCount(childList.size());
    		cloudFile.setChildDirCount(getCountOfDirFromMetadataList(childList));
    		cloudFile.setLength(getTotalSizeOfChildFile(childList));
    		
    		logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR child count = " + cloudFile.getChildCount());
    		logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR child dir count = " + cloudFile.getChildDirCount());
    		logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR length = " + cloudFile.length());    		
    	} else {
        	cloudFile.setLength(fileMeta.length);
        	logger.info("CloudStorageBase::getFileFromFileMeta(), # length = " + cloudFile.length());
    	} 
    	    	
    	cloudFile.setName(fileMeta.displayName);
    	logger.info("CloudStorageBase::getFileFromFileMeta(), # name = " + cloudFile.getName());
    	
    	return cloudFile;    	
    }
    
    private int getCountOfDirFromMetadataList(final ArrayList<Metadata> childrenList) {
    	// Counts only direct children whose MIME type is DIR_MIMETYPE.
    	int retVal = 0;
    	for (Metadata metaData : childrenList) {
    		if (metaData.mimeType.equals(DIR_MIMETYPE)) {
    			retVal++;
    		}
    	}
    	return retVal;
    }
    
    private long getTotalSizeOfChildFile(final ArrayList<Metadata> childrenList) {
    	// Sums file lengths depth-first, recursing into each child directory by its source media
    	// id string. E.g. a folder holding a 100-byte file and a subfolder with two 50-byte files
    	// totals 200.
    	long retVal = 0;
    	for (Metadata metaData : childrenList) {
    		if (metaData.mimeType.equals(DIR_MIMETYPE)) {
    			ArrayList<Metadata> childList = getChildrenMetadata(MediaType.directory, metaData.id.toString());
        		retVal += getTotalSizeOfChildFile(childList);
    		} else {
    			retVal += metaData.length;    			
    		}
    	}
    	
    	return retVal;
    }

	public abstract long getMaximumFileSize();

    public enum MediaType {
        /**
         * Each constant carries a MIME matcher, its provider columns (null means the type is not
         * synced), its numeric type, a subdirectory name under the app directory, a content URI
         * and four flags. Declaration order matters: forFile returns the first matching constant,
         * and syncMetadata walks the constants in this order.
         */
        image(new MimeTypeMatcher("image/"), Metadata.imageColumns, 1, "Photos", ASPMediaStore.Images.Media.CONTENT_URI, false, false, true, true),
        audio(new MimeTypeMatcher("audio/"), Metadata.audioColumns, 2, "Music", ASPMediaStore.Audio.Media.CONTENT_URI, true, false, false, true),
        video(new MimeTypeMatcher("video/"), Metadata.videoColumns, 3, "Videos", ASPMediaStore.Video.Media.CONTENT_URI, false, true, true, true),
        document(new DocumentMatcher(), Metadata.documentColumns, 15, "Documents", ASPMediaStore.Documents.Media.CONTENT_URI, false, false, false, false),
        directory(new MimeTypeMatcher(DIR_MIMETYPE), Metadata.directoryColumns, 16, null, CloudGatewayMediaStore.Directory.Media.CONTENT_URI, false, false, false, false),
        /**
         * These three have no matcher and no columns, so forFile never returns them and syncs skip
         * them, yet their subdirectory names are still set up under the app directory during sync.
         */
        none(null, null, 0, "Files", null, false, false, false, false),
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

        MediaType(final CloudFileMediaTypeMatcher matcher, final String[] columnNames, final int aspMediaType, final String rootSubdirectoryName,
                final Uri aspContentUri, final boolean useAlbumArtistInPath, final boolean captioned, final boolean hasDateTaken, final boolean hasThumbnails) {
            this.matcher = matcher;
            this.columnNames = columnNames;
            this.aspMediaType = aspMediaType;
            this.rootSubdirectoryName = rootSubdirectoryName;
            this.aspContentUri = aspContentUri;
            this.useArtistAlbumInPath = useAlbumArtistInPath;
            this.captioned = captioned;
            this.hasDateTaken = hasDateTaken;
            this.hasThumbnails = hasThumbnails;
        }

        public static MediaType forFile(final CloudFile file) {
            // A null file, or no matching constant, gives null.
            if (file != null) {
                for (MediaType t : values()) {
                    if (t.matcher != null && t.matcher.matches(file)) {
                        return t;
                    }
                }
            }
            return null;
        }

        public static MediaType byAspMediaType(final int aspMediaType) {
            // Returns the first constant with that number; e.g. 2 gives audio, 13 gives caption
            // and 7 gives null.
            for (MediaType t : values()) {
                if (t.aspMediaType == aspMediaType) {
                    return t;
                }
            }
            return null;
        }

        private static class DocumentMatcher implements CloudFileMediaTypeMatcher {
            @Override
            public boolean matches(final CloudFile file) {
                // Any MIME type not containing "image", "video" or the directory type counts as a
                // document. forFile tries audio first, so audio files still map to audio.
                final String mimeType = file.getMimeType();
                return mimeType != null && !mimeType.contains("image") && !mimeType.contains("video") && !mimeType.contains(DIR_MIMETYPE);
            }
        }

        private static class MimeTypeMatcher implements CloudFileMediaTypeMatcher {
            private final String mimeType;

            public MimeTypeMatcher(final String mimeType) {
                this.mimeType = mimeType;
            }

            @Override
            public boolean matches(final CloudFile file) {
                // Prefix match, so "image/" covers "image/png"; the directory matcher uses the
                // whole DIR_MIMETYPE as its prefix.
                final String fileMimeType = file.getMimeType();
                return fileMimeType != null && fileMimeType.startsWith(this.mimeType);
            }
        }

        private interface CloudFileMediaTypeMatcher {
            boolean matches(CloudFile file);
        }
    }
}
