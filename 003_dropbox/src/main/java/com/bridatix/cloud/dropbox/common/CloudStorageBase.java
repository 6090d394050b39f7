/*
 * Connects one cloud account to the device's media database: it signs the account in, mirrors the
 * account's file metadata into content-provider tables, and carries out file operations on the
 * cloud side. The host injects the device, delegate, resolver, data model and gateway helper
 * through setters, then calls setApplicationContext, which loads the root directory, and then
 * init, which restores the persisted token, secret, metadata user id and delta cursor. sync() gets
 * authorization, account and quota, picks the upload folder, then runs a full or delta metadata
 * sync; the syncRunning flag keeps it to one run at a time and makes browsers wait for it. Every
 * file operation first calls getAuthorization, reauthorizes once if the context throws
 * CloudUnauthorizedException, and broadcasts the resulting sign-in state afterwards. Persistent
 * values live in a SharedPreferences file named after the storage type, and metadata rows are
 * written through ContentProviderOperation batches.
 */
package com.bridatix.cloud.dropbox.common;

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
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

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
import com.bridatix.cloud.dropbox.DropBoxContext;
import com.bridatix.cloud.dropbox.exception.CloudUnauthorizedException;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

// provides lots of commonly-needed functionality

@SuppressWarnings({ "ConstantConditions" })
public abstract class CloudStorageBase<T extends CloudContext> implements
		CloudStorageSync, CloudContext.AccessTokenListener {
	// Runtime simple name of the concrete subclass, not of this base class; it only prefixes log
	// lines.
	private final String mClassName = getClass().getSimpleName();

	// Mime type that marks directories: the directory MediaType matches it, DocumentMatcher
	// excludes it, and getFileFromFileMeta uses it to choose between CloudDirectory and CloudFile.
	public static final String DIR_MIMETYPE = "vnd.asp.dir/dir";

	// postProcessMetadata flushes its operation list once it holds at least this many entries. The
	// check runs after a whole entry, so an audio insert plus its genre inserts can push one batch
	// a little past 250.
	public static final int BULK_OPERATION_LIMIT = 250;

	// Keys inside the per-type SharedPreferences file returned by getSharedPreferences.
	private static final String METADATA_USER_ID = "metadataUserId";
	private static final String ACCESS_TOKEN_ID = "accessToken";
	private static final String ACCESS_SECRET_ID = "accessSecret";
	private static final String DELTA_CURSOR_ID = "deltaCursor";
	
	private boolean blockWritingToDB = false;

	// While true, getAuthorization takes the state from getAuthorizationInDevice and never calls
	// the storage gateway.
	protected boolean bypassStorageGateway = true;
	// Set when startOAuth broadcasts the browser-launch intent; reset() clears it.
	protected boolean waitingToGetOauthResponse = false;

	private final int cloudVersion = 0;
	protected final Logger logger;

	CloudDevice device = null;
	CloudStorageAppDelegate appDelegate = null;

	private IntentFilter[] intentFilters;

	// sync() claims this with compareAndSet, so a second concurrent call returns at once.
	// getCloudStorageFileBrowser polls it so a browser is never built while a sync is rewriting
	// the tree.
	private final AtomicBoolean syncRunning = new AtomicBoolean(false);

	private boolean terminated = false;
	// Non-null only while syncMediaType is running one media type, which is what lets reset()
	// abort a sync in progress.
	private MetadataSynchronizer metadataSynchronizer;

	ContentResolver contentResolver = null;
	Context appContext = null;

	CloudDataModel dataModel = null;

	StorageGatewayHelper storageGatewayHelper = null;

	// Account id the stored metadata belongs to, persisted under METADATA_USER_ID;
	// setMetadataUserId wipes device metadata when it changes from one non-null id to another.
	private String metadataUserId;

	protected final Type type;
	protected final int version;
	protected final AuthType authType;
	protected final boolean supportsSignUp;
	protected final boolean useRootForAppDirectory;

	protected final T context;

	// Cached between getAuthorization calls, so the gateway is asked for an OAuth URL only once
	// until a token arrives and clears it.
	private String callbackURL = null;
	private String oAuthURL = null;
	// Set by setAuthorizationToken after the OAuth callback; getAuthorization uses it once and
	// then sets it back to null.
	protected String authorizationToken = null;

	// Stays -1 until setPreferredThumbnailSize is called.
	protected int preferredThumbnailWidth = -1;
	protected int preferredThumbnailHeight = -1;

	// Starts true, so the first sync after construction always counts as a metadata sync.
	// requestSync ORs new requests into it, a quota change sets it, and only a successful metadata
	// sync clears it.
	private boolean syncMetadata = true;
	// Media type the delta loop and setAllTypeData skip; syncMetadata() sets it back to null when
	// it finishes.
	private MediaType syncThisFirst = null;

	// While a batch is open, uploads only add their length to usedCapacity, and endUploadBatch
	// writes the total to the device once. Example: 1000 bytes used at start, uploads of 200 and
	// 300 bytes, device set to 1500 at the end.
	private boolean inUploadBatch = false;
	private long uploadBatchStartTime;
	private long usedCapacity;
	// Counters that only feed the debug line at the end of getAuthorization.
	private long numberOfAuthorizeRequests = 0;
	private long numberOfGetTokenRequests = 0;

	// Per-sync totals: syncMetadata() zeroes them and each postProcessMetadata call adds its own
	// counts.
	private int totalAdded;
	private int totalUnseen;
	private int totalUnchanged;
	private int totalChanged;
	// Updated from the UI_STATE broadcast; getAuthorization fetches an OAuth URL and startOAuth
	// launches the browser only while it is true.
	private boolean uiCanLaunchOAuth = false;

	private CloudDirectory fileBrowserDirectory;

	private String mStorageGatewayId = null;
	
	// The logger is named after the enum constant (for example DROP_BOX) and handed to the context
	// before anything else, so context calls made during later setup can log.
	protected CloudStorageBase(final Type type, final int version,
			final AuthType authType, final boolean supportsSignUp,
			final T context, final boolean useRootForAppDirectory) {
		logger = new Logger(type.name());
		context.setLogger(logger);

		this.type = type;
		this.version = version;
		this.authType = authType;
		this.supportsSignUp = supportsSignUp;
		this.context = context;
		this.useRootForAppDirectory = useRootForAppDirectory;
	}

	@Override
	public void setCloudDevice(final CloudDevice device) {
		this.device = device;
	}

	@Override
	public void setStorageAppDelegate(final CloudStorageAppDelegate appDelegate) {
		this.appDelegate = appDelegate;
	}

	@Override
	public void setContentProvider(final ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	// Placeholder root used when the database has none; its cloud id is always "/" and it is the
	// app directory only if the subclass asked to use the root for that.
	protected CloudDirectory instantiateRootNotFoundInDatabase() {
		final CloudDirectory rootDirectory = new CloudDirectory(context, null, "");
		rootDirectory.setRoot(true);
		rootDirectory.setCloudId("/");// rootcloudid will be always "/"
		rootDirectory.setAppDirectory(useRootForAppDirectory);
		return rootDirectory;
	}

	// Must run before init(), because getSharedPreferences needs appContext, and before any
	// browsing or sync, because it sets the context's DatabaseHelper and rootDirectory.
	@Override
	public void setApplicationContext(final Context context) {
		this.appContext = context;
		logger.overrideLevel(context);

		final DatabaseHelper databaseHelper = new DatabaseHelper(this);
		this.context.setDatabaseHelper(databaseHelper);
		CloudDirectory rootDirectory = databaseHelper.getRootDirectory(this.context);

		// The placeholder is saved only when newly created; the path, description and cloud id set
		// below change the in-memory object on every call and are not saved again here.
		if (rootDirectory == null) {

			rootDirectory = instantiateRootNotFoundInDatabase();

			databaseHelper.saveOrUpdate(rootDirectory);
		}
		rootDirectory.setPath("/");
		rootDirectory.setDescription("user root directory");
		rootDirectory.setCloudId("/");// rootcloudid will be always "/"
		logger.debug(">>> CloudStorageBase - setApplicationContext - rootDirectory : " + rootDirectory);

		this.rootDirectory = rootDirectory;
	}

	@Override
	public void setDataModel(final CloudDataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void setStorageGatewayHelper(final StorageGatewayHelper helper) {
		this.storageGatewayHelper = helper;
	}

	// Restores persisted state into the context. Registering this object as token listener is what
	// makes later token changes reach newToken and be persisted. The cast to DropBoxContext limits
	// this base class to that context type.
	@Override
	public void init() {
		final SharedPreferences sharedPrefs = getSharedPreferences();
		metadataUserId = sharedPrefs.getString(METADATA_USER_ID, null);
		final String accessToken = sharedPrefs.getString(ACCESS_TOKEN_ID, null);
		final String accessSecret = sharedPrefs.getString(ACCESS_SECRET_ID, null);
		if (logger.debug()) {
			logger.debug("from persistence, token present: " + (accessToken != null) + "; secret present: " + (accessSecret != null));
		}

		context.setAndCheckAccessTokenAndSecret(accessToken, accessSecret);
		context.setAccessTokenListener(this);
		context.setCloudStorage(this);
		
		// A null cursor here makes the next syncMetadata() do a full sync.
		final String deltaCursor = sharedPrefs.getString(DELTA_CURSOR_ID, null);
		((DropBoxContext)context).setDeltaCursor(deltaCursor);
		logger.debug("CloudStorageBase:: init() called, deltaCursor: " + deltaCursor);
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public AuthType getAuthType() {
		return authType;
	}

	// Built lazily on first request; the device must already be set because one filter comes from
	// device.buildDeviceIntentFilterForAction.
	@Override
	public IntentFilter[] getIntentFilters() {
		if (intentFilters == null)
			initIntentFilters();

		return intentFilters;
	}

	public void initIntentFilters() {
		// Only OAuth account types also listen for the OAuth response and page-closed actions.
		switch (authType) {
		case OAUTH10:
		case OAUTH20:
			intentFilters = new IntentFilter[] {
					new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE"),
					new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTHWEBVIEW_CLOSED"),
					new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN"),
					device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")
			};
			break;
		default:
			intentFilters = new IntentFilter[] {
					new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN"),
					device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")
			};
			break;
		}
	}

	// A device refresh asks for a sync and marks metadata as needed only when REFRESH_FROM_KEY is
	// present; since requestSync ORs the flag, a refresh without that extra never cancels a
	// metadata sync that is already pending.
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (StringUtils.equals(action, "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")) {
			final boolean syncMetadata = intent.hasExtra("REFRESH_FROM_KEY");
			requestSync(syncMetadata);
		} else if (action.contentEquals("cloudmanager.com.fluent.asp.syn.UI_STATE")) {
			uiCanLaunchOAuth = intent.getBooleanExtra("cloudmanager.com.fluent.asp.syn.CAN_LAUNCH_OAUTH", false);
		}
	}

	@Override
	public boolean supportSignUp() {
		return supportsSignUp;
	}

	// Sign-up is never offered through this class; the call always throws.
	@Override
	public StorageGatewayHelper.SignupResults signup(final String accountId, final String password) {
		throw new RuntimeException(
				"device sign-up is not supported for this cloud storage type");
	}

	// Order matters: the running per-type sync is aborted first, then clearing the metadata user
	// id deletes all stored metadata (if an id was stored), tokens are cleared, and the null delta
	// cursor forces the next sync to be a full one. OAuth 1.0 contexts also drop their request
	// token before the local database is reset.
	@Override
	public void reset() {
		final long start = System.currentTimeMillis();
		try {
			if (logger.info()) {
				logger.info("::reset() starting");
			}

			waitingToGetOauthResponse = false;
			terminated = true;

			if (metadataSynchronizer != null) {
				metadataSynchronizer.abort();
			}

			setMetadataUserId(null);
			resetAccessTokenAndSecret();
			
			setDeltaCursorToPref(null);
			
			final T context = getContext();
			if ((context != null) && (context instanceof OAuth10CloudContext)) {
				if (logger.info()) {
					logger.info("::reset dropbox request token");
				}
				final OAuth10CloudContext oAuth2 = (OAuth10CloudContext) context;
				oAuth2.resetRequestTokenAndSecret();
			}
			
			this.context.getDatabaseHelper().reset();

		} finally {
			final long end = System.currentTimeMillis();
			if (logger.info()) {
				logger.info("::reset() took " + (end - start) + " millisecond(s)");
			}
		}
	}

	// Looks up the stored metadata row for the media id and opens its thumbnail URL; every failure
	// reaches the caller as FileNotFoundException, and the finally block broadcasts the
	// authorization state even then.
	@Override
	public InputStream getThumbnail(final ImageInfo aspImageInfo)
			throws FileNotFoundException {
		final long start = System.currentTimeMillis();
		try {
			final String mediaId = aspImageInfo.getSourceMediaId();
			if (mediaId == null) {
				throw new FileNotFoundException(
						"no mediaId in getThumbnail() request");
			}

			if (logger.info()) {
				logger.info("::getThumbnail(" + mediaId + ") starting");
			}

			final int mediaTypeInt = aspImageInfo.getMediaType();
			final MediaType mediaType = MediaType.byAspMediaType(mediaTypeInt);

			// Only image, audio and video have hasThumbnails set in MediaType, so document,
			// directory and the others are rejected here.
			if ((mediaType == null) || (!mediaType.hasThumbnails)) {
				throw new FileNotFoundException("invalid imageInfo media type: "
						+ mediaTypeInt);
			}

			final Metadata metadata = getFileMetadata(mediaType, mediaId);
			if (metadata == null) {
				throw new FileNotFoundException("invalid mediaId: " + mediaId);
			}

			final String thumbnailURL = metadata.thumbnailURI;
			if (thumbnailURL == null) {
				throw new FileNotFoundException("mediaId " + mediaId
						+ " hasr no thumbailURI");
			}

			// Any error from building or opening the URL, including a malformed one, is rethrown
			// as FileNotFoundException so callers handle one exception type.
			try {
				final URL url = new URL(thumbnailURL);
				return url.openStream();
			} catch (final Exception e) {
				throw new FileNotFoundException(e.getMessage());
			}

		} finally {
			broadcastAuthorizationState();

			final long end = System.currentTimeMillis();
			if (logger.info()) {
				logger.info("::getThumbnail() took " + (end - start)
						+ " millisecond(s)");
			}
		}
	}

	@Override
	public void setPreferredThumbnailSize(final int width, final int height) {
		this.preferredThumbnailWidth = width;
		this.preferredThumbnailHeight = height;
	}

	// Blocks in 500 ms steps while a sync runs, then resolves the directory: first from the
	// database by cloud id, then by walking the cached tree from root. An empty id browses with a
	// null directory and refresh on; here the forceReload argument is ignored and refresh is
	// always true.
	@Override
	public final ASPFileBrowser<?> getCloudStorageFileBrowser(String storageGatewayId, ASPFileSortType sort, String nameFilter, boolean forceReload) throws InterruptedException, IOException {
		logger.info("CloudStorageBase:: getCloudStorageFileBrowser(), storageGatewayId = " + storageGatewayId);
		logger.info("CloudStorageBase:: getCloudStorageFileBrowser(), nameFilter = " + nameFilter);
		logger.info("CloudStorageBase:: getCloudStorageFileBrowser(), forceReload = " + forceReload);
		
		// wait until a running sync has finished
		while (syncRunning.get()) {
			logger.debug("CloudStorageBase::getCloudStorageFileBrowser(), sync is running..");
			Thread.sleep(500);
		}
		
		CloudFileBrowser cloudStorageFileBrowser = null;
		
		// getDirectoryNotInDatabase returns the root or a directory found on the walk, or throws,
		// so the getFileBrowser branch below is reached only when no root directory is loaded.
		if (StringUtils.isNotEmpty(storageGatewayId)) {
			CloudDirectory directory;
			directory = context.getDatabaseHelper().getDirectoryByCloudId(context, storageGatewayId);
			
			if (directory == null) {
				directory = getDirectoryNotInDatabase(storageGatewayId);
			}
			
			logger.debug("CloudStorageBase::getCloudStorageFileBrowser(), target directory = " + directory);
				
			if (directory != null) {
				// The browser is null when authorization fails, and init() is then skipped.
				cloudStorageFileBrowser = (CloudFileBrowser) getCloudStorageFileBrowser();

				if (getFileBrowserDirectory() == null) {

				} else {
					logger.debug("directory.getPath() : " + directory.getPath());
					logger.debug("this.cloudStorage.getFileBrowserDirectory().getPath() : " + getFileBrowserDirectory().getPath());
					if (getFileBrowserDirectory().getPath().equalsIgnoreCase(directory.getPath())) {
					} else {
					}
				}
				if (cloudStorageFileBrowser != null) {
					cloudStorageFileBrowser.init(directory, sort, nameFilter, true);
				}
			} else {
				cloudStorageFileBrowser = getFileBrowser(storageGatewayId, sort, nameFilter, forceReload);
			}
		} else {
			final boolean refresh = true;
			cloudStorageFileBrowser = (CloudFileBrowser) getCloudStorageFileBrowser();
			cloudStorageFileBrowser.init(null, sort, nameFilter, refresh);
		}
	
		return cloudStorageFileBrowser;
	}

	protected CloudDirectory rootDirectory;
	protected CloudDirectory appDirectory;
	protected CloudDirectory uploadDirectory;

	// Non-CloudFile entries report 0 children; CloudFile instances return their cached count
	// without a cloud call.
	@Override
	public int getCountOfChild(final ASPFile file) {
		if (!(file instanceof CloudFile)) {
			return 0;
		}
		final CloudFile cloudFile = (CloudFile) file;
		
		return cloudFile.childCount;
	}

	@Override
	public int getCountOfChildDir(final ASPFile file) {
		if (!(file instanceof CloudFile)) {
			return 0;
		}
		final CloudFile cloudFile = (CloudFile) file;
		
	    return cloudFile.childDirCount;
	}
	
	// Decodes the gateway id, takes the path from it, and walks down from root one segment at a
	// time. Example: path "/a/b" splits into "", "a", "b"; the empty segment is skipped, then
	// root→a→b is returned. A missing or non-directory segment throws IllegalArgumentException; an
	// empty path returns the root itself.
	protected CloudDirectory getDirectoryNotInDatabase(final String storageGatewayId) throws InterruptedException, IOException {
		logger.debug(">>> CloudStorageBase getDirectoryNotInDatabase - storageGatewayId : " + storageGatewayId);
		final String decodedId = decodeStorageGatewayFileId(storageGatewayId);
		logger.info("CloudStorageBase::getDirectoryNotInDatabase() - decoded storageGatewayId : " + decodedId);
		
		CloudDirectory directory = null;
		directory = getRootDirectory();

		final String path = Metadata.Id.getFilePathFromSourceMediaId(decodedId);
		logger.info("CloudStorageBase::getDirectoryNotInDatabase(), path = " + path);
		final String[] idParts = path.split("\\/");
		for (int i = 0; i < idParts.length; i++) {
			final String part = idParts[i];
			if (StringUtils.isEmpty(part)) {
				continue;
			}

			final CloudFile file = directory.getFile(part);
			if ((file == null) || (!(file instanceof CloudDirectory))) {
				throw new IllegalArgumentException("invalid storageGatewayId: " + decodedId);
			}

			directory = (CloudDirectory) file;
		}
		
		return directory;
	}
	
	// Same walk as getDirectoryNotInDatabase, but instanceof also rejects null, and the browser is
	// initialised with the caller's forceReload.
	protected CloudFileBrowser getFileBrowser(String storageGatewayId, ASPFileSortType sort, String nameFilter, boolean forceReload) throws InterruptedException, IOException {
		final String decodedId = decodeStorageGatewayFileId(storageGatewayId);
		CloudDirectory directory = getRootDirectory();

		final String[] idParts = Metadata.Id.getFilePathFromSourceMediaId(decodedId).split("\\/");
		for (int i = 0; i < idParts.length; i++) {
			final String part = idParts[i];
			if (StringUtils.isEmpty(part)) {
				continue;
			}

			final CloudFile file = directory.getFile(part);
			if (!(file instanceof CloudDirectory)) {
				throw new IllegalArgumentException("invalid storageGatewayId: " + decodedId);
			}

			directory = (CloudDirectory) file;
		}

		CloudFileBrowser cloudStorageFileBrowser = (CloudFileBrowser) getCloudStorageFileBrowser();
		
		cloudStorageFileBrowser.init(directory, sort, nameFilter, forceReload);
		
		return cloudStorageFileBrowser;
	}

	// Returns a new browser on every call when authorized and null otherwise; the sign-in state is
	// broadcast in both cases.
	@Override
	public ASPFileBrowser<?> getCloudStorageFileBrowser() {
		CloudFileBrowser cloudStorageFileBrowser = null;

		final boolean authorized = getAuthorization();
		if (authorized) {
			cloudStorageFileBrowser = new CloudFileBrowser(this);
		}

		broadcastAuthorizationState();
		
		return cloudStorageFileBrowser;
	}

	@Override
	public void sync() {
		// Only one sync runs at a time; a call made while one is running is dropped, not queued.
		if (!syncRunning.compareAndSet(false, true)) {
			return;
		}

		final long start = System.currentTimeMillis();
		if (logger.info()) {
			logger.info("::sync() starting, connector version " + cloudVersion
					+ ", device ID " + getDeviceIdAsString());
			logger.info("CloudStorageBase::sync() starting, packed date: 20160812.0");
		}

		// Authorization failure skips everything and goes to the cleanup in the final else branch.
		boolean success = getAuthorization();

		if (success) {
			try {
				final T context = getContext();
				// Account info comes first because it gives the user id; storing it may wipe all
				// stored metadata if the account changed, before quota or files are read.
				success = context.getAccountInfo();
				if (!success) {
					if (logger.error()) {
						logger.error("can't get account info");
					}

				} else {
					final String userId = context.getUserId();
					setMetadataUserId(userId);
					device.setWebStorageUserId(userId);
					dataModel.updateDevice(device);

					success = context.getQuotaInfo();
					if (!success) {
						if (logger.error()) {
							logger.error("can't get quota info");
						}

					} else {
						final long capacity = context.getQuota();
						final long available = context.getAvailable();
						// Used space is derived, not read. Example: capacity 2000, available 500,
						// used 1500.
						final long used = capacity - available;

						if (logger.info()) {
							logger.info("user information:");
							logger.info("  user id   : " + userId);
							logger.info("  quota:");
							logger.info("    capacity: " + capacity);
							logger.info("    used    : " + used);
						}

						if (device != null) {
							logger.info("    getCapacityInBytes    : " + device.getCapacityInBytes());
							logger.info("    getUsedCapacityInBytes    : " + device.getUsedCapacityInBytes());

							// When capacity and used match the device, the metadata flag is left
							// as it was; any change forces a metadata sync, stores both values and
							// broadcasts CLOUD_STORAGE_CAPACITY_CHANGED.
							if ((device.getCapacityInBytes() == capacity)
									&& (device.getUsedCapacityInBytes() == used)) {
								if (syncMetadata) {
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
								
								syncMetadata = true;
								
								device.setCapacityInBytes(capacity);
								device.setUsedCapacityInBytes(used);
								broadcastMessage(
										"cloudmanager.com.bridatix.asp.sync.CLOUD_STORAGE_CAPACITY_CHANGED",
										null);
							}

						} else {
							if (logger.azzert()) {
								logger.azzert("no device! wtf? will sync metadata anyhow");
							}
							
							syncMetadata = true;
						}

						// When the account has an email, it replaces the user id stored on the
						// device a few lines earlier.
						final String email = context.getEmail();
						if (email != null) {
							device.setWebStorageUserId(email);
							dataModel.updateDevice(device);
						}

						// Upload folder choice: the root when useRootForAppDirectory is set;
						// otherwise the fixed-name folder under root, which is flagged and saved
						// as app directory; if that is absent, a second, alternative folder name;
						// if neither exists, the fixed-name folder is created. A match that is a
						// plain file leaves the result null.
						final String appDirectoryName = "/Samsung Link";
						CloudDirectory newAppDirectory = null;
						
						this.logger.error("CloudStorageBase::sync(), - this.useRootForAppDirectory : " + this.useRootForAppDirectory);
						this.logger.error("CloudStorageBase::sync(), - this.rootDirectory : " + this.rootDirectory);
						this.logger.error("CloudStorageBase::sync(), - this.uploadDirectory : " + this.uploadDirectory);
						
						if (this.useRootForAppDirectory) {
							newAppDirectory = rootDirectory;
						} else {
							CloudFile tmpCloudFile = rootDirectory.getFilePath(appDirectoryName);
							
							if (tmpCloudFile != null) {
								logger.debug("CloudStorageBase::sync(), - file != null");
								if (tmpCloudFile.isDirectory()) {
									newAppDirectory = (CloudDirectory) tmpCloudFile;
									newAppDirectory.setAppDirectory(true);
									getContext().getDatabaseHelper().saveOrUpdate(newAppDirectory);
								}
							} else {
								logger.debug("CloudStorageBase::sync(), - file == null");
								tmpCloudFile = rootDirectory.getFilePath("/AllShare Play");
								
								if (tmpCloudFile == null) {
									logger.debug("CloudStorageBase::sync(), - file == null 2");
									newAppDirectory = initDirectory(rootDirectory, appDirectoryName); 
								} else {
									if (tmpCloudFile.isDirectory()) {
										newAppDirectory = (CloudDirectory) tmpCloudFile;
									}
								}
							}
						}

						logger.debug("CloudStorageBase::sync(), uploadDirectory : " + uploadDirectory);
						// uploadDirectory receives the chosen folder, while appDirectory is always
						// the root, so the null check below tests the root, not the chosen folder.
						uploadDirectory = newAppDirectory;
						this.appDirectory = this.rootDirectory;
						this.logger.debug("CloudStorageBase::sync(), - this.appDirectory : " + this.appDirectory);
						this.logger.debug("CloudStorageBase::sync(), - this.uploadDirectory : " + this.uploadDirectory);

						if (appDirectory == null) {
							if (logger.error()) {
								logger.error("can't create Samsung Link directory");
							}

						} else {
							// The syncMetadata flag only changes the log lines above;
							// syncMetadata() runs on every sync that reaches this point, and only
							// its success clears the flag.
							success = this.syncMetadata();
							logger.info(mClassName + "::sync(), syncMetadata() returns = " + success);
							if (success) {
								syncMetadata = false;

							} else {
								if (logger.error()) {
									logger.error("can't sync directories");
								}
							}
						}
					}
				}
			} catch (final Exception e) {
				// Exceptions are logged and swallowed; the finally block still clears syncRunning,
				// so a failed sync never leaves browsers waiting.
				if (logger.error()) {
					logger.error("exception syncing metadata", e);
				}

			} finally {

				// Clearing syncRunning here releases callers waiting in
				// getCloudStorageFileBrowser; the per-type byte totals are recomputed only for a
				// signed-in device.
				broadcastAuthorizationState();

				syncRunning.set(false);
				final long end = System.currentTimeMillis();

				if (device.isWebStorageSignedIn()) {
					setAllTypeData();
				}
				if (logger.info()) {
					logger.info("::sync() took " + (end - start) + " millisecond(s)");
				}
			}
		} else {
			// Same cleanup as the finally block above, for the path where authorization failed
			// before the try.
			broadcastAuthorizationState();

			syncRunning.set(false);
			final long end = System.currentTimeMillis();

			if (device.isWebStorageSignedIn()) {
				setAllTypeData();
			}
			if (logger.info()) {
				logger.info("::sync() took " + (end - start) + " millisecond(s)");
			}
		}
	}

	// Snapshots used capacity from the device; uploads in the batch add to this local copy until
	// endUploadBatch writes it back.
	@Override
	public void startUploadBatch()
	{
		uploadBatchStartTime = System.currentTimeMillis();
		if (logger.info()) {
			logger.info(">>>>>batch upload starting");
		}

		inUploadBatch = true;
		usedCapacity = device.getUsedCapacityInBytes();
	}
	
	// Uploads into a directory named by a gateway id. A null id means the root; otherwise an
	// unsaved CloudDirectory carrying only the decoded path is built. The size check runs before
	// authorization, and the finally block logs an analytics event even on failure, which needs
	// appDelegate to be set.
	public UploadResult upload(final String targetDirId, final File file, final String mimeType, final StreamProgressListener listener) {
		final long start = System.currentTimeMillis();
		final String fileName = file.getName();
		if ( logger.info() ) {
			String canonicalPath = "???";
			try {
				canonicalPath = file.getCanonicalPath();
			} catch ( final IOException e ) {
				//ignore
			}
			logger.info("::upload_2(\"" + canonicalPath + "\") starting");
			logger.info("::upload-2(), targetDirId param = " + targetDirId);
		}

		final T context = getContext();

		try {
			final long length = file.length();

			// Example: limit 100, file 150 bytes → TOO_LARGE; with limit 0 any length passes.
			final long maximumFileSize = getMaximumFileSize(); // 0 means no
																// limit
			if ((maximumFileSize > 0) && (length > maximumFileSize)) {
				return UploadResult.TOO_LARGE;
			}

			CloudDirectory uploadDirectory = null;
			
			try{
				if (targetDirId == null) {
					uploadDirectory = getRootDirectory();
				} else {
					String decodedId = decodeStorageGatewayFileId(targetDirId);
					// Only the first doubled slash is collapsed, for example "//Photos/x" becomes
					// "/Photos/x".
					decodedId = decodedId.replaceFirst("//", "/");
					logger.info("CloudStorageBase::upload()_2, targetId to path = " + decodedId);
					uploadDirectory = new CloudDirectory(getContext(), null, null);
					uploadDirectory.setPath(decodedId);
				}
			} catch(Exception e){
				e.printStackTrace();
				return UploadResult.OTHER;
			}
			logger.info("CloudStorageBase::Upload()-2, uploadDirectory = " + uploadDirectory);
			boolean success = getAuthorization();
			if (!success) {
				return UploadResult.NOT_AUTHORIZED;
			}
			
			if (uploadDirectory == null) {
				if (logger.error()) {
					logger.error("CloudStorageBase::upload(), fail to set upload directory");
				}
				return UploadResult.OTHER;
			}
			
			try {
				success = context.uploadFile(uploadDirectory, context.sanitizeFileName(fileName), true, file, mimeType, listener);
			} catch (final CloudUnauthorizedException e) {
				return UploadResult.NOT_AUTHORIZED;
			}

			if (!success) {
				return UploadResult.OTHER;
			}

			// Outside a batch the device's used capacity is updated at once and a sync requested;
			// inside a batch only the local total grows and endUploadBatch does the rest.
			if (!inUploadBatch) {
				usedCapacity += length;
				device.setUsedCapacityInBytes(usedCapacity);

				requestSync();
			} else {
				usedCapacity += length;
			}
			
			return UploadResult.OK;
		} finally {

			// The broadcast is skipped while a batch is open; after the batch, endUploadBatch
			// requests a sync but does not broadcast.
			if (!inUploadBatch) {
				broadcastAuthorizationState();
			}

			final long end = System.currentTimeMillis();
			if (logger.info()) {
				logger.info("::upload()_2 took " + (end - start) + " millisecond(s)");
			}

			final Bundle params = new Bundle();
			params.putString("content_type", "cloud api usage");
			params.putString("item_id", "DropBox::upload");
			appDelegate.requestLogEvent("select_content", params);
		}
	}
	
	// Uploads into the media type's root subfolder under uploadDirectory (chosen in sync),
	// creating it if absent; for example an image goes to "Photos". Types with no subfolder name,
	// such as directory, or an unknown type number throw UnsupportedOperationException, which is
	// not caught here.
	@Override
	public UploadResult upload(final CloudDevice target, final File file, final int aspMediaType,
			final String mimeType, final String requestedArtist,
			final String requestedAlbum,
			final StreamProgressListener listener) {
		final long start = System.currentTimeMillis();
		final String fileName = file.getName();
		if (logger.info()) {
			String canonicalPath = "???";
			try {
				canonicalPath = file.getCanonicalPath();
			} catch (final IOException e) {
				// ignore
			}
			logger.info("::upload(\"" + canonicalPath + "\") starting");
		}

		final T context = getContext();

		try {
			final MediaType mediaType = MediaType.byAspMediaType(aspMediaType);
			if (mediaType == null) {
				throw new UnsupportedOperationException("invalid aspMediaType="
						+ aspMediaType);
			}
			
			final String initialDirectoryName = mediaType.rootSubdirectoryName;
			
			if (initialDirectoryName == null) {
				throw new UnsupportedOperationException("invalid aspMediaType="
						+ aspMediaType);
			}

			final long length = file.length();

			final long maximumFileSize = getMaximumFileSize(); // 0 means no
																// limit
			if ((maximumFileSize > 0) && (length > maximumFileSize)) {
				return UploadResult.TOO_LARGE;
			}

			boolean success = getAuthorization();
			if (!success) {
				return UploadResult.NOT_AUTHORIZED;
			}

			CloudDirectory uploadDirectory = null;
			
			try {
				logger.error("CloudStorageBase - upload  :  " + appDirectory.getName() + "/" + initialDirectoryName);
				logger.error("CloudStorageBase - upload  :  " + appDirectory.getPath() + "/" + initialDirectoryName);
				// This reads the uploadDirectory field that sync() sets, not the local variable of
				// the same name.
				uploadDirectory = initDirectory(this.uploadDirectory, initialDirectoryName);
			} catch (final CloudUnauthorizedException e) {
				// One reauthorization and one retry; a second CloudUnauthorizedException ends the
				// upload as NOT_AUTHORIZED.
				success = getAuthorization();
				if (!success) {
					return UploadResult.NOT_AUTHORIZED;
				}

				try {
					uploadDirectory = initDirectory(this.uploadDirectory, initialDirectoryName);
				} catch (final CloudUnauthorizedException e2) {
					if (logger.error()) {
						logger.error("upload request not authorized after retry",e2);
					}

					return UploadResult.NOT_AUTHORIZED;
				}
			}

			if (uploadDirectory == null) {
				if (logger.error()) {
					logger.error("can't initialize directory "+ initialDirectoryName);
				}

				return UploadResult.OTHER;
			}

			try {
				// Only audio has useArtistAlbumInPath set. Files go into a sanitised artist
				// folder; a missing, empty or "<unknown>" artist becomes "_unknown_", so an
				// untagged song lands in Music/_unknown_/.
				if (mediaType.useArtistAlbumInPath) // special case for audio files
				{
					String artist = nullIfDefaultArtistName(requestedArtist);
					if ((artist == null) || (artist.length() == 0)) {
						artist = "_unknown_";
					}

					String album = nullIfDefaultAlbumName(requestedAlbum);
					if (album == null) {
					} else if (album.length() == 0) {
					}

					final String artistDirectoryName = context.sanitizeFileName(artist);
					final CloudDirectory artistDirectory = initDirectory(uploadDirectory, artistDirectoryName);
					if (artistDirectory == null) {
						if (logger.error() && logger.error()) {
							logger.error("can't initialize directory " + initialDirectoryName + "/" + artistDirectoryName);
						}
						return UploadResult.CANT_CREATE_ARTIST_DIRECTORY;
					}

					uploadDirectory = artistDirectory;
				}

				success = context.uploadFile(uploadDirectory, context.sanitizeFileName(fileName), true, file, mimeType, listener);
			} catch (final CloudUnauthorizedException e) {
				return UploadResult.NOT_AUTHORIZED;
			}

			if (!success) {
				return UploadResult.OTHER;
			}

			if (!inUploadBatch) {
				usedCapacity += length;
				device.setUsedCapacityInBytes(usedCapacity);

				requestSync();
			} else {
				usedCapacity += length;
			}
			
			return UploadResult.OK;
		} finally {

			if (!inUploadBatch) {
				broadcastAuthorizationState();
			}

			final long end = System.currentTimeMillis();
			if (logger.info()) {
				logger.info("::upload() took " + (end - start) + " millisecond(s)");
			}
		}
	}

	// Writes the total gathered during the batch to the device and requests one sync for the whole
	// batch instead of one per file.
	@Override
	public void endUploadBatch()
	{
		final long current = System.currentTimeMillis();
		if (logger.info()) {
			logger.info(">>>>>batch upload took " + (current - uploadBatchStartTime) + " millisecond(s)");
		}

		inUploadBatch = false;
		device.setUsedCapacityInBytes(usedCapacity);

		requestSync();
	}

	@Override
	public boolean isRangeDownloadSupported() {
		return true;
	}

	// A null range means the whole file is fetched.
	public CloudStreamInfo getFile(final String targetId) throws FileNotFoundException {
		return getFile(targetId, null);
	}

	@Override
	public CloudStreamInfo getFile(final ASPFile file) throws FileNotFoundException {
		return getFile(file, null);
	}

	// Builds the source media id from the parent's path and the file's cloud id and passes that
	// same string as both source URL and media id; a file that no matcher recognises gets media
	// type 0.
	@Override
	public CloudStreamInfo getFile(final ASPFile file, final String contentRange)
			throws FileNotFoundException {
		
		logger.debug("CloudStorageBase:: getFile() called");
		
		if (!(file instanceof CloudFile)) {
			throw new FileNotFoundException("not a CloudFile!");
		}

		final CloudFile cloudFile = (CloudFile) file;
		final Metadata.Id sourceMediaId = getSourceMediaId(cloudFile);
		if (sourceMediaId == null) {
			throw new FileNotFoundException(
					"file does not have a sourceMediaId");
		}

		final String id = sourceMediaId.toString();
		final MediaType mediaType = MediaType.forFile(cloudFile);
		final int aspMediaType = (mediaType == null) ? 0 : mediaType.aspMediaType;

		final CloudStreamInfo retVal = getFile(aspMediaType, id, id, contentRange);

		return retVal;
	}

	@Override
	public CloudStreamInfo getFile(final int aspMediaType, final String sourceUrl, final String srcMediaId)
			throws FileNotFoundException {
		return getFile(aspMediaType, sourceUrl, srcMediaId, null);
	}

	// The media type and source URL are only logged; the fetch uses srcMediaId alone, and an
	// analytics event is logged after the fetch returns.
	@Override
	public CloudStreamInfo getFile(final int aspMediaType, final String sourceUrl, final String srcMediaId, final String contentRange)
			throws FileNotFoundException {
		logger.info(mClassName + "::getFile(ISSS), sourceUrl = " + sourceUrl + ", sourceId = " + srcMediaId + ", contentRange = " + contentRange);
		final CloudStreamInfo retVal = getFile(srcMediaId, contentRange);

		final Bundle params = new Bundle();
		params.putString("content_type", "cloud api usage");
		params.putString("item_id", "DropBox::getFile");
		appDelegate.requestLogEvent("select_content", params);

		return retVal;
	}

	// Returns how many files were deleted before the first failure. Example: three ids with the
	// second failing returns 1 and the third is never tried. Exceptions other than IOException and
	// InterruptedException are logged and swallowed, and the counts still drive the UI
	// notifications. An empty directory id returns 0.
	@Override
	public int deleteFiles(final String targetDirId, final ASPFileSortType sort, final String... storageGatewayFilesToDelete) throws InterruptedException, IOException{
		int numFilesDeleted = 0;
		if (StringUtils.isNotEmpty(targetDirId)) {
			CloudDirectory directory = context.getDatabaseHelper().getDirectoryByCloudId(context, targetDirId);

			if (directory == null) {
				directory = getDirectoryNotInDatabase(targetDirId);
			}

			if (directory != null) {
				// holdFiles is called on the directory before the loop, ahead of any per-file
				// lookup.
				directory.holdFiles();
				try {
					// Delete specified files
					for (int i = 0; i < storageGatewayFilesToDelete.length; ++i) {
						if (deleteFileFromDirectory(directory, storageGatewayFilesToDelete[i])) {
							++numFilesDeleted;
						} else {
							break;
						}
					}
				} catch (Exception e) {
					logger.error("::deleteFiles Failed to delete files: "+ Arrays.toString(storageGatewayFilesToDelete) +" in directory:"+targetDirId, e);
					if (e instanceof InterruptedException) {
						throw (InterruptedException) e;
					} else if (e instanceof IOException) {
						throw (IOException) e;
					}
				} finally {
				}

				// Both the file list and the directory info URIs for this device and directory are
				// notified, so the UI refreshes its listing and its counts.
				if (numFilesDeleted > 0) {
					// Update UI once
					final ContentResolver cr = this.getApplicationContext().getContentResolver();
					cr.notifyChange(CloudGatewayMediaStore.FileBrowser.FileList.getFileListUri(this.getCloudDevice().getId(), targetDirId), null);
					cr.notifyChange(CloudGatewayMediaStore.FileBrowser.DirectoryInfo.getDirectoryInfoUri(this.getCloudDevice().getId(), targetDirId), null);
				}
			}
		}
		return numFilesDeleted;
	}

	// Only the last segment of the decoded path is looked up, and only inside the given directory.
	// A name missing from that directory counts as deleted (true). A path of "/" splits into an
	// empty array and returns false.
	protected boolean deleteFileFromDirectory(final CloudDirectory directory, final String storageGatewayId) throws Exception {
		boolean retval = false;
		final String decodedId = decodeStorageGatewayFileId(storageGatewayId);
		final String path = Metadata.Id.getFilePathFromSourceMediaId(decodedId);

		final String[] idParts = path.split("\\/");
		if (idParts.length > 0) {
			final String fileName = idParts[idParts.length - 1];
			final CloudFile file = directory.getFile(fileName);
			
			if (file != null) {
				retval = deleteFile(file);
			} else {
				retval = true;
			}
		}
		return retval;
	}

	// Works on a detached CloudFile carrying only the cloud id, so there is no parent to update
	// locally; any exception is logged and reported as false.
	@Override
	public boolean deleteFile(final int aspMediaType, final String sourceUrl, final String sourceId) {
		logger.info("CloudStorageBase::deleteFile(int, String, String)");

		final String fileId = Metadata.Id.getFileIdFromSourceMediaId(sourceUrl);
		final CloudFile childFile = new CloudFile(getContext(), null, null);
		childFile.setCloudId(fileId);
		boolean retVal = false;

		try {
			retVal = deleteFile(childFile);
		} catch (final Exception e) {
			if (logger.error()) {
				logger.error("exception deleting file", e);
			}
		}

		return retVal;
	}

	// Authorizes, deletes, and on CloudUnauthorizedException reauthorizes and tries once more.
	// Success removes the file from its cached parent. A sync is requested even after a failed
	// delete, and the finally block logs an analytics event.
	public boolean deleteFile(CloudFile file) throws Exception {
		final long start = System.currentTimeMillis();
		boolean retVal = false;
		try {
			if (logger.info()) {
				final String cloudId = file.getCloudId();
				logger.info("CloudStorageBase::deleteFile(CloudFile), cloudId = " + cloudId + ", starting");
			}

			boolean success = getAuthorization();
			if (success) {
				final T context = getContext();
				try {
					success = context.deleteFile(file);
				} catch (final CloudUnauthorizedException e) {
					if (logger.info()) {
						logger.info("authorization lost, reauthorizing");
					}

					success = getAuthorization();
					if (success) {
						try {
							success = context.deleteFile(file);
						} catch (final CloudUnauthorizedException e2) {
							if (logger.error()) {
								logger.error("delete file request not authorized after retry", e2);
							}

							success = false;
						}
					}
				}
			}

			if (success) {
				final CloudDirectory parent = file.getParent();
				if (parent != null) {
					parent.removeFile(file);
				}
			}

			requestSync();

			retVal = success;
		} finally {
			broadcastAuthorizationState();

			final long end = System.currentTimeMillis();
			if (logger.info()) {
				logger.info("::deleteFile() took " + (end - start) + " millisecond(s)");
			}

			final Bundle params = new Bundle();
			params.putString("content_type", "cloud api usage");
			params.putString("item_id", "DropBox::deleteFile");
			appDelegate.requestLogEvent("select_content", params);
		}

		return retVal;
	}

	// No deferred work is kept between deletes, so a delete group always finishes at once.
	@Override
	public boolean finishedDeleteGroup() {
	
		return true;
	}

	public CloudDevice getCloudDevice() {
		return device;
	}

	protected CloudStorageAppDelegate getStorageAppDelegate() {
		return appDelegate;
	}

	public ContentResolver getContentResolver() {
		return contentResolver;
	}

	public Context getApplicationContext() {
		return appContext;
	}

	protected CloudDataModel getDataModel() {
		return dataModel;
	}

	protected StorageGatewayHelper getStorageGatewayHelper() {
		return storageGatewayHelper;
	}

	// OAuth subclasses must override both methods: getAuthorization calls getCallbackURL before
	// asking for an OAuth URL, and startOAuth calls getCallbackFilter.
	protected String getCallbackURL() {
		throw new UnsupportedOperationException();
	}

	protected IntentFilter getCallbackFilter() {
		throw new UnsupportedOperationException();
	}

	protected Metadata.Id getSourceMediaId( final CloudFile file) {
		final String metadataId = getMetadataId(file);
		return(getSourceMediaId(file, metadataId));
	}

	// The id pairs the parent's path with the file's own metadata id; with no parent the parent
	// part is "". A file whose cloud id is null throws RuntimeException here instead of returning
	// null.
	protected Metadata.Id getSourceMediaId( final CloudFile file, final String metadataId) {
		if (metadataId == null) {
			throw new RuntimeException("metadataId is null!!!");
		}

		
		final CloudDirectory parent = file.getParent();
		final String parentId;
		// parent is typed CloudDirectory, so the path overload of getMetadataId is chosen, not the
		// cloud id overload.
		if ( parent == null ) {
			parentId = "";
		} else {
			parentId = getMetadataId(parent);
		}

		return new Metadata.Id(parentId, metadataId);

	}

	protected String getMetadataId(final CloudDirectory directory) {
		return directory.getPath();
	}

	protected String getMetadataId(final CloudFile file) {
		return( file != null ? file.getCloudId() : "" );
	}

	protected abstract CloudContext.AuthorizationState getAuthorizationInDevice();

	// Converts a cached CloudFile to the id the gateway uses, by way of its source media id.
	@Override
	public String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException {
		if (!(file instanceof CloudFile)) {
			throw new FileNotFoundException("not a CloudFile!");
		}
		
		final CloudFile cloudFile = (CloudFile) file;
		final Metadata.Id sourceMediaId = getSourceMediaId(cloudFile);
		if (sourceMediaId == null) {
			throw new FileNotFoundException("file does not have a sourceMediaId");
		}

		final String sourceUrl = sourceMediaId.toString();
		final MediaType mediaType = MediaType.forFile(cloudFile);
		final int aspMediaType = (mediaType == null) ? 0 : mediaType.aspMediaType;

		return getStorageGatewayFileId(aspMediaType, sourceUrl, null);
	}

	// Keeps only the file path of the source URL and, when the subclass uses Base64 ids, encodes
	// it URL-safe without line breaks; srcMediaId is ignored. decodeStorageGatewayFileId reverses
	// this.
	@Override
	public String getStorageGatewayFileId(final int aspMediaType, final String sourceUrl, final String srcMediaId) {
		String retVal = Metadata.Id.getFilePathFromSourceMediaId(sourceUrl);
		if (idsUseBase64()) {
			retVal = Base64.encodeToString(retVal.getBytes(), Base64.URL_SAFE
					| Base64.NO_WRAP);
		}

		return retVal;
	}

	protected String decodeStorageGatewayFileId(String gatewayId) {
		if (idsUseBase64()) {
			gatewayId = new String(Base64.decode(gatewayId, Base64.URL_SAFE
					| Base64.NO_WRAP));
		}

		return gatewayId;
	}

	// Fetches a stream with one reauthorization retry; an unauthorized result yields null. Any
	// exception goes to context.throwFileNotFoundException, and the return after it applies only
	// if that method does not throw.
	public CloudStreamInfo getFile(final String fileId, final String contentRange) throws FileNotFoundException,
			IllegalStateException {
		CloudStreamInfo retVal = null;
		final long start = System.currentTimeMillis();
		if (logger.info()) {
			logger.info("::getFile(" + fileId + ") starting");
		}

		try {
			final boolean success = getAuthorization();
			if (success) {
				try {
					retVal = context.getFile(fileId, contentRange);
				} catch (final CloudUnauthorizedException e) {
					if (logger.info()) {
						logger.info("authorization lost, reauthorizing");
					}

					if (getAuthorization()) {
						retVal = context.getFile(fileId, contentRange);
					}
				}
			}
		} catch (final Exception e) {
			context.throwFileNotFoundException(e);
			return retVal;
		} finally {
			broadcastAuthorizationState();

			final long end = System.currentTimeMillis();
			if (logger.info()) {
				logger.info("::getFile() took " + (end - start) + " millisecond(s)");
			}
		}

		return retVal;
	}

	protected abstract boolean idsUseBase64();

	protected boolean bypassStorageGateway() {
		return bypassStorageGateway;
	}

	// Checks the context first and only falls back when that fails. With bypass on, the
	// device-side state decides. Otherwise the gateway token is tried, then per auth type: OAuth
	// uses a pending callback token once or starts the browser flow, and user/password logs in
	// with the device's stored credentials. A null gateway helper without bypass leaves the
	// account unauthorized.
	protected boolean getAuthorization() {
		try {
			numberOfAuthorizeRequests++;

			SignInFailure savedSignInFailure = null;

			boolean authorized = checkAuthorization();
			if (!authorized) {
				if (bypassStorageGateway) {
					// skip storage gateway on client authorization requests
					final CloudContext.AuthorizationState authorizationInDevice = getAuthorizationInDevice();
					authorized = setAndCheckAuthorizationState(authorizationInDevice);
				} else if (storageGatewayHelper != null) {
					authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
					if (!authorized) {
						final AuthType authType = this.authType;
						switch (authType) {
						case OAUTH10:
						case OAUTH20:
							// A pending token is used once: clearing it and the cached URL before
							// verifying means the next attempt fetches a fresh URL if this one
							// fails.
							final String token = authorizationToken;
							if (token != null) {
								authorizationToken = null;
								oAuthURL = null;

								authorized = verifyAuthorizationWithStorageGateway(token);

								if (authorized) {
									authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
								}
							} else if (uiCanLaunchOAuth) {
								// The URL is fetched only when none is cached, and the browser is
								// launched again with the cached URL on later calls.
								if (oAuthURL == null) {
									authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
									if (!authorized) {
										if (logger.debug()) {
											logger.debug("getting OAUth URL");
										}

										callbackURL = getCallbackURL();
										StorageLoginInfo info = null;
										try {
											info = storageGatewayHelper.getOAuthURL(getName(), callbackURL);
										} catch (final Exception e) {
											if (logger.error()) {
												logger.error("exception getting OAuth URL", e);
											}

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
						// Login needs both email and password on the device; if either is missing,
						// nothing is tried and the account stays unauthorized.
						case USER_PASSWORD: {
							final CloudDevice device = getCloudDevice();
							final String email = device.getWebStorageUserId();
							context.setEmail(email);

							final String pw = device.getWebStoragePw();
							if ((email != null) && (pw != null)) {
								try {
									final StorageLoginInfo loginInfo = storageGatewayHelper.login(getName(), email, pw);
									if (loginInfo != null) {
										if (loginInfo.isLoggedIn()) {
											final String userId = loginInfo.getLoginPeopleID();
											context.setUserId(userId);
											authorized = setAndCheckAuthorizationState(getAuthorizationFromStorageGateway());
										} else {
											setAndCheckAuthorizationState(CloudContext.AuthorizationState.NO);

											// Gateway failure reasons map to sign-in failures: bad
											// credentials and not-activated keep their meaning,
											// and a null or any other reason becomes
											// OTHER_FAILURE.
											final StorageLoginInfo.LoginFailureType failureType = loginInfo
													.getLoginFailureReason();
											if (failureType == null) {
												savedSignInFailure = SignInFailure.OTHER_FAILURE;
											} else if (failureType == StorageLoginInfo.LoginFailureType.BAD_USERNAME_OR_PASSWORD) {
												savedSignInFailure = SignInFailure.INVALID_USERNAME_OR_PASSWORD;
											} else if (failureType == StorageLoginInfo.LoginFailureType.ACCOUNT_NOT_ACTIVATED) {
												savedSignInFailure = SignInFailure.ACCOUNT_NOT_ACTIVATED;
											} else {
												savedSignInFailure = SignInFailure.OTHER_FAILURE;
											}
										}
									}
								} catch (final ConnectException e) {
									if (logger.error()) {
										logger.error("exception logging in with storage gateway", e);
									}

									// A connection error returns before the broadcast below, so
									// listeners hear nothing from this attempt; the finally block
									// still logs the counters.
									return false;
								}
							}

							break;
						}
						}
					}
				}
			}

			broadcastAuthorizationState(savedSignInFailure);
			return authorized;
		} finally {
			if (logger.debug()) {
				logger.debug(numberOfAuthorizeRequests + " getAuthorization() "+ "request(s); " + numberOfGetTokenRequests + " getToken() request(s)");
			}
		}

	}

	protected void broadcastAuthorizationState() {
		broadcastAuthorizationState(null);
	}
	
	// The device's signed-in flag follows the context state, YES meaning signed in, and is written
	// to the data model only when it changes; the broadcast action comes from the state itself.
	protected void broadcastAuthorizationState(SignInFailure savedSignInFailure) {
		final CloudContext.AuthorizationState state = getAuthorizationState();
		setIsSignedIn(state == CloudContext.AuthorizationState.YES);
		broadcastMessage(state.broadcast, savedSignInFailure);
	}

	protected void startOAuth(final String url, final String callbackURL) {
		startOAuth(url, callbackURL, false);
	}

	protected void startOAuth(final String url, final String callbackURL, final boolean clearCache) {
		final IntentFilter callbackFilter = getCallbackFilter();
		startOAuth(url, callbackFilter, clearCache);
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
	
	protected void setAccessTokenAndSecret(final String accessToken, final String accessSecret) {
		 context.setAndCheckAccessTokenAndSecret(accessToken, accessSecret);
	}

	protected CloudContext.AuthorizationState getAuthorizationState() {
		return context.getAuthorizationState();
	}
	
	public boolean setAndCheckAuthorizationState(final CloudContext.AuthorizationState state) {
		return context.setAndCheckAuthorizationState(state);
	}
	
	public boolean checkAuthorization() {
		return context.checkAuthorization();
	}

	final public void setAuthorizationToken(final String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	protected final boolean verifyAuthorizationWithStorageGateway(final String authorizationToken) {
		boolean retval;
		try {
			retval = storageGatewayHelper.verifyToken(getName(), "",
					authorizationToken);
		} catch (final ConnectException e) {
			if (logger.error()) {
				logger.error("exception verifying token", e);
			}

			retval = false;
		}

		return retval;
	}

	// Returns DUNNO when the gateway gives no token info or cannot be reached. A token info stores
	// its token and secret in the context and yields YES, or NO when the access token is null.
	protected final CloudContext.AuthorizationState getAuthorizationFromStorageGateway() {
		numberOfGetTokenRequests++;

		CloudContext.AuthorizationState result = CloudContext.AuthorizationState.DUNNO;

		try {
			final StorageAuthenticationInfo tokenInfo = storageGatewayHelper.getToken(getName());

			if (tokenInfo != null) {
				final String accessToken = tokenInfo.getAccessToken();
				final String accessTokenSecret = tokenInfo.getAccessTokenSecret();
				setAccessTokenAndSecret(accessToken, accessTokenSecret);
				if (accessToken != null) {
					result = CloudContext.AuthorizationState.YES;
				} else {
					result = CloudContext.AuthorizationState.NO;
				}
			}
		} catch (final ConnectException e) {
			if (logger.error()) {
				logger.error("exception getting token from storage gateway", e);
			}
		}

		return result;
	}

	// The browser launch intent carries the URL, cache flag, callback filter and, when known, the
	// device id. Without a delegate or UI permission, OAuth 1.0 contexts drop their request token
	// so the next attempt starts over.
	protected final void startOAuth(final String url, final IntentFilter callbackFilter, final boolean clearCache) {
		final CloudStorageAppDelegate appDelegate = getStorageAppDelegate();
		logger.info("CloudStorageBase::startOAuth(), appDelegate = " + appDelegate);
		logger.info("CloudStorageBase::startOAuth(), uiCanLaunchOAuth = " + uiCanLaunchOAuth);

		if ((appDelegate != null) && (uiCanLaunchOAuth)) {
			if (logger.verbose()) {
				logger.verbose("CloudStorageBase::startOAuth(), URL=" + url);
			}

			final Intent broadcastIntent = new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER");
			
			final Integer deviceId = getDeviceId();
			if (deviceId != null) {
				broadcastIntent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId.intValue());
			}
			
			broadcastIntent.putExtra("OAUTH1_URI", url);
			broadcastIntent.putExtra("OAUTH1_CLEAR_CACHE", clearCache);
			broadcastIntent.putExtra("OAUTH1_CALLBACK_FILTER", callbackFilter);
			appDelegate.sendBroadcastMessage(broadcastIntent);

			waitingToGetOauthResponse = true;

		} else {
			final T context = getContext();

			if ((context != null) && (context instanceof OAuth10CloudContext)) {
				if (logger.info()) {
					logger.info("CloudStorageBase::startOAuth(), reset dropbox request token");
				}
				final OAuth10CloudContext oAuth2 = (OAuth10CloudContext) context;
				oAuth2.resetRequestTokenAndSecret();
			}

		}
	}

	// Writes to the data model only on an actual change, avoiding an update on every broadcast.
	final protected void setIsSignedIn(final boolean isSignedIn) {
		final CloudDevice device = getCloudDevice();
		if (device.isWebStorageSignedIn() != isSignedIn) {
			device.setWebStorageSignedIn(isSignedIn);
			getDataModel().updateDevice(device);
		}
	}

	public boolean isSignedIn()
	{
		logger.info(mClassName + "::isSignedIn(), return = " + getCloudDevice().isWebStorageSignedIn());
		return (getCloudDevice().isWebStorageSignedIn());
	}
	
	final public CloudDirectory getRootDirectory() {
		return rootDirectory;
	}

	protected final CloudDirectory getAppDirectory() {
		return appDirectory;
	}

	protected final void requestSync() {
		requestSync(true);
	}

	// ORing means a request for metadata is never lost to a later request without it; the delegate
	// decides when sync() actually runs.
	public final void requestSync(boolean syncMetadata) {
		this.syncMetadata |= syncMetadata;
		if (appDelegate != null) {
			appDelegate.requestSync();
		}
	}

	final protected CloudDirectory getFilesDirectory() {
		return getAppSubdirectoryByName("Files");
	}

	// Looks under uploadDirectory, not appDirectory, and returns null before the first sync, when
	// the name is missing, or when it names a plain file.
	final protected CloudDirectory getAppSubdirectoryByName(String subdirectory) {
		logger.error(">>> CloudStorageBase getAppSubdirectoryByName dirName : " + subdirectory);
		logger.error(">>> CloudStorageBase getAppSubdirectoryByName this.appDirectory : " + appDirectory);
		logger.error(">>> CloudStorageBase getAppSubdirectoryByName this.uploadDirectory : " + uploadDirectory);
		
		CloudFile file = null;
		if (uploadDirectory != null) {
			file = uploadDirectory.getFile(subdirectory);
			if ((file != null) && (!file.isDirectory())) {
				file = null;
			}
		}
		return (CloudDirectory) file;
	}

	// Persists a changed token pair. Each old value is removed and the new one written only when
	// non-null, so a null token leaves the key absent; matching values skip the write entirely.
	@Override
	public void newToken(final String token, final String secret) {
		final SharedPreferences sharedPrefs = getSharedPreferences();
		final String accessToken = sharedPrefs.getString(ACCESS_TOKEN_ID, null);
		final String accessSecret = sharedPrefs.getString(ACCESS_SECRET_ID, null);
		if (!StringUtils.equals(token, accessToken) || !StringUtils.equals(secret, accessSecret)) {
			if (logger.debug()) {
				logger.debug("persisting token and secret");
			}

			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (accessToken != null) {
				editor.remove(ACCESS_TOKEN_ID);
			}
			if (token != null) {
				editor.putString(ACCESS_TOKEN_ID, token);
			}
			if (accessSecret != null) {
				editor.remove(ACCESS_SECRET_ID);
			}
			if (secret != null) {
				editor.putString(ACCESS_SECRET_ID, secret);
			}
			editor.commit();
		}
	}

	// Clearing from null to an id (first sign-in) keeps stored metadata; switching between two
	// different ids deletes it all first. A failed delete is logged and the new id is still
	// stored.
	protected final void setMetadataUserId(final String userId) {
		if (!StringUtils.equals(metadataUserId, userId)) {
			final SharedPreferences.Editor editor = getSharedPreferences().edit();
			if (metadataUserId != null) {
				// the account changed, so the stored metadata no longer applies
				try {
					device.deleteAllMetaData(contentResolver);
				} catch (final Exception e) {
					if (logger.error()) {
						logger.error("exception deleting all metadata", e);
					}
				}
				editor.remove(METADATA_USER_ID);
			}

			metadataUserId = userId;
			if (metadataUserId != null) {
				editor.putString(METADATA_USER_ID, metadataUserId);
			}
			editor.commit();
		}
	}

	// True only when authorized, the load succeeds and the file is not marked deleted. The retry
	// after CloudUnauthorizedException rechecks with checkAuthorization, which never contacts the
	// gateway. Any other exception yields false.
	protected final boolean loadFileMetadata(final CloudContext context, final CloudFile file, final String requestType) {
		try {
			boolean success = checkAuthorization();
			if (!success) {
				return success;
			}

			try {
				if (context.loadFileMetaData(file) && !file.isDeleted()) {
					return success;
				}
				return false;
			} catch (final CloudUnauthorizedException e) {
				if (logger.info()) {
					logger.info("authorization lost, reauthorizing");
				}

				success = checkAuthorization();
				if (!success) {
					return success;
				}

				try {
					if (context.loadFileMetaData(file) && !file.isDeleted()) {
						return success;
					}
					return false;
				} catch (final CloudUnauthorizedException e2) {
					if (logger.error()) {
						logger.error(requestType + " request not authorized after retry", e2);
					}
				}
			}

			return false;
		} catch (final Exception e) {
			return false;
		}
	}

	// Same rules as the variant above but uses this object's context; a second unauthorized error
	// is logged and reported as false.
	protected final boolean loadFileMetadata(final CloudFile file, final CloudContext.AddFileListener listener) {
		logger.error(">>> DropBoxContext - CloudStorageBase loadFileMetadata 2 " + file);
		boolean success;
		try {
			success = checkAuthorization();
			if (success) {
				try {
					if (getContext().loadFileMetaData(file) && !file.isDeleted()) {
						return success;
					}
					success = false;
				} catch (final CloudUnauthorizedException e) {
					if (logger.info()) {
						logger.info("authorization lost, reauthorizing");
					}
					logger.error("CloudStorageBase loadFileMetadata - authorization lost, reauthorizing : " + e);

					success = checkAuthorization();
					if (success) {
						try {
							if (getContext().loadFileMetaData(file) && !file.isDeleted()) {
								return success;
							}
							success = false;
						} catch (final CloudUnauthorizedException e2) {
							if (logger.error()) {
								logger.error("request not authorized after retry", e2);
							}
							success = false;
						}
					}
				}
			}
		} catch (final Exception e) {
			logger.error("CloudStorageBase loadFileMetadata - Exception : " + e);
			success = false;
		}

		return success;
	}

	protected final boolean loadDirectoryFiles(final CloudDirectory directory, final CloudContext.AddFileListener listener)
			throws Exception {
		return getContext().loadDirectoryFiles(directory, listener);
	}

	protected final boolean loadDirectoryFiles(final CloudDirectory directory, final CloudContext.AddFileListener listener,
			final MediaType mediaType) throws Exception {
		return getContext().loadDirectoryFiles(directory, listener, mediaType);
	}

	protected final Metadata getFileMetadata(final int aspMediaType, final String mediaId) {
		final MediaType mediaType = MediaType.byAspMediaType(aspMediaType);
		return (mediaType == null) ? null : getFileMetadata(mediaType, mediaId);
	}

	// Returns the first stored row with this source media id, with state UNSEEN, or null when
	// there is no row or the type has no columns (none, caption, captionIndex).
	public final Metadata getFileMetadata(final MediaType mediaType, final String mediaId) {
		Metadata metadata = null;

		final ContentResolver contentResolver = getContentResolver();
		final String[] columnNames = mediaType.columnNames;
		if (columnNames != null) {
			final Uri uri = getDeviceContentUri(mediaType);
			final Cursor cursor = contentResolver.query(uri, columnNames, "source_media_id= ?", new String[] { mediaId }, null);

			if (cursor != null) {
				if (cursor.moveToFirst())
					metadata = metadataFromCursor(mediaType, cursor, Metadata.State.UNSEEN);
				cursor.close();
			}
		}

		return metadata;
	}

	// Every stored row whose parent_cloud_id matches, each marked UNSEEN; empty when the type has
	// no columns or nothing matches.
	protected final ArrayList<Metadata> getChildrenMetadata(final MediaType mediaType, final String parentCloudId) {
		logger.info("CloudStorageBase::getChildrenMetadata(), mediaType = " + mediaType + ", parentCloudId = " + parentCloudId);
		final ArrayList<Metadata> metaList = new ArrayList<Metadata>();

		final ContentResolver contentResolver = getContentResolver();
		final String[] columnNames = mediaType.columnNames;
		if (columnNames != null) {
			final Uri uri = getDeviceContentUri(mediaType);
			final Cursor cursor = contentResolver.query(uri, columnNames, "parent_cloud_id= ?", new String[] { parentCloudId }, null);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					final Metadata metadata = metadataFromCursor(mediaType, cursor, Metadata.State.UNSEEN);
					metaList.add(metadata);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}

		return metaList;
	}

	// Without an app delegate nothing is sent; the device id and any sign-in failure ride along as
	// extras.
	protected final void broadcastMessage(final String intentAction, final SignInFailure failureReason) {
		if (logger.debug()) {
			logger.debug("broadcasting message: " + intentAction);
		}

		if (appDelegate != null) {
			final Intent intent = new Intent(intentAction);
			if (device != null) {
				intent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
			}
			if (failureReason != null) {
				intent.putExtra("cloudmanager.com.bridatix.asp.sync.SIGNIN_ERROR_KEY", failureReason);
			}
			appDelegate.sendBroadcastMessage(intent);
		} else if (logger.debug()) {
			logger.debug("OOPS! no appDelegate!");
		}
	}

	// One preferences file per storage type, named by the type's name field, so DROP_BOX uses
	// "dropbox".
	private SharedPreferences getSharedPreferences() {
		final String instanceName = type.name;
		final SharedPreferences preferences = appContext.getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 ** looks up or creates a named directory under a given parent.
	 **
	 ** @param parent The parent directory.
	 ** @param name The name of the directory to look up or create.
	 **
	 ** @return The CloudDirectory for the subdirectory.
	 */
	private CloudDirectory initDirectory(final CloudDirectory parent,
			final String name) throws CloudUnauthorizedException {
		// Returns the existing child when it is a directory, null when it is a plain file or
		// parent is null, and otherwise creates it in the cloud. Paths under "/" carry no leading
		// slash: "Music" under root gives "Music", and "Artist" under it gives "Music/Artist". A
		// null id from createDirectory yields null.
		logger.error("CloudStorageBase - initDirectory  :  " + (parent != null ? parent.getPath() : null) + "///////" + name);
		
		CloudDirectory directory = null;
		if (parent != null) {
			final CloudFile file = parent.getFile(name);
			logger.debug("CloudStorageBase - initDirectory  :  file " + file);

			if (file != null) {
				logger.debug("CloudStorageBase - initDirectory  :  file.isDirectory() " + file.isDirectory());
				if (file.isDirectory()) {
					directory = (CloudDirectory) file;
				}
			} else {
				directory = new CloudDirectory(parent.getContext(), parent,
						name);
				if (parent.getPath().equals("/"))
				{
					directory.setPath(name);
				}
				else
				{
					directory.setPath(parent.getPath() + "/" + name);
				}
				String retStr = getContext().createDirectory(directory);
				logger.debug("CloudStorageBase - initDirectory  :  directory = " + directory + " ;; created dir's id = " + retStr);

				if (retStr == null) {
					directory = null;
				}
			}
		}

		return directory;
	}

	// Delta data is cleared before and after so no stale batch leaks between syncs. A null cursor
	// means a full sync; otherwise media types run in enum order and stop at the first failure.
	// The cursor is persisted afterwards whether or not the sync succeeded.
	private boolean syncMetadata() throws Exception {
		logger.error("CloudStorageBase::syncMetadata()");
		
		totalAdded = 0;
		totalUnseen = 0;
		totalUnchanged = 0;
		totalChanged = 0;

		boolean success = true;
		((DropBoxContext)context).setDeltaData(null);
		if (((DropBoxContext)context).getDeltaCursor() == null) {
			// full sync.
			success = doFullSync();
		} else {
			// We already have data, so use delta cursor to get updated list.
			for (final MediaType mediaType : MediaType.values()) {
				if (mediaType == syncThisFirst) { // we've already synced this one, skip it
					continue;
				}
		
				if (mediaType.columnNames == null) // can't sync, skip this one
				{
					continue;
				}
			
				// sync the current type. If there's an error, let it propagate.
				success = syncMediaType(mediaType);
				if (!success) {
					break;
				}
			}
		}
		
		setDeltaCursorToPref(((DropBoxContext)context).getDeltaCursor());
		((DropBoxContext)context).setDeltaData(null);
		syncThisFirst = null;

		if (logger.debug()) {
			logger.debug("metadata totals: " + totalAdded + " added; " + totalUnseen +
					" unseen; " + totalUnchanged + " unchanged; " + totalChanged + " changed");
		}

		logger.error("CloudStorageBase::syncMetadata metadata totals: " + totalAdded + " added; " + totalUnseen +
				" unseen; " + totalUnchanged + " unchanged; " + totalChanged + " changed");
		return(success);
		
	}
	
	// Deletes every row for this device through the generic Files URI (MediaType.none) so that
	// nothing from the previous state survives, then lets the context fetch everything again.
	private boolean doFullSync() {
		logger.info(mClassName + "::doFullSync() called");
		
		//delete all media data first, before retrieving the full data
		deleteAllFileInfoFromDB();
		
		return ((DropBoxContext)context).doFullSync();
	}

	// Loads the stored rows as UNCHANGED, lets MetadataSynchronizer compare them with the cloud
	// and set each state, then writes the differences. The synchronizer reference is dropped
	// afterwards so reset() aborts only a sync in progress.
	private boolean syncMediaType( final MediaType mediaType) throws Exception {
		logger.info("------------------------------------------------------");
		logger.info("CloudStorageBase::syncMediaType : " + mediaType);
		logger.info("------------------------------------------------------");
		final Map<String, Metadata> aspMetadata = getMetadata(mediaType);
		boolean success = (aspMetadata != null);
		if (success) {
			metadataSynchronizer = new MetadataSynchronizer(this, mediaType,
					aspMetadata, appDirectory);
			success = metadataSynchronizer.sync();
			if (success) {
				postProcessMetadata(aspMetadata, mediaType,
						metadataSynchronizer.captionAndIndexFiles);
			}

			metadataSynchronizer = null;
		}
		
		return(success);
	}

	// Turns each entry's state into a provider operation: ADDED inserts, UNSEEN (stored but not
	// found in the cloud) deletes, CHANGED updates, UNCHANGED does nothing. A failed batch is
	// logged and cleared, so its operations are lost rather than retried.
	private void postProcessMetadata( final Map<String, Metadata> aspMetadata, final MediaType mediaType, final Map<String, Metadata.Id> captionAndIndexFiles) {
		int added = 0;
		int unseen = 0;
		int unchanged = 0;
		int changed = 0;

		final Iterator<Map.Entry<String, Metadata>> fileIterator = aspMetadata.entrySet().iterator();
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		while (fileIterator.hasNext()) {
			final Map.Entry<String, Metadata> thisFile = fileIterator.next();
			final String fileId = thisFile.getKey();
			final Metadata thisMetadata = thisFile.getValue();
			if ( thisMetadata != null) {
				// Captions are matched before the switch because finding a new or different
				// caption can turn UNCHANGED into CHANGED; only video has captioned set.
				if (thisMetadata.state != Metadata.State.UNSEEN) {
					if (mediaType.captioned) {
						findCaptionAndIndex(thisMetadata, captionAndIndexFiles);
					} 
				}

				final ContentResolver contentResolver = getContentResolver();
				switch (thisMetadata.state) {
				case ADDED:
					added++;
					try {
						final ContentValues add = thisMetadata.toContentValues(mediaType, getDeviceId());
						ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(mediaType.aspContentUri);
						
						op.withValues(add);
						operationList.add(op.build());

						// special case - set genres
						if ((thisMetadata.genres != null)
								&& (mediaType.aspMediaType == 2)) {
							// The back reference is the audio insert's position in the current
							// list, for example 3 when three operations came before it, so each
							// genre row gets the new audio id. This works because the flush check
							// runs only after the whole entry is queued.
							final int insertedAudioId = operationList.size() - 1;

							for (final String genre : thisMetadata.genres) {
								final ContentValues oneGenre = new ContentValues();
								oneGenre.put("name", genre);

								op = ContentProviderOperation
										.newInsert(ASPMediaStore.Audio.Genres.Members.CONTENT_URI);
								op.withValues(oneGenre);
								op.withValueBackReference(
										"audio_id",
										insertedAudioId);
								operationList.add(op.build());
							}
						}
					} catch (final Exception e) {
						if (logger.error()) {
							logger.error("exception inserting metadata", e);
						}
					}

					break;

				case UNSEEN:
					unseen++;
					try {
						ContentProviderOperation.Builder op = ContentProviderOperation
								.newDelete(getDeviceContentUri(mediaType))
								.withSelection("source_media_id = ?",
										new String[] { thisMetadata.id
												.toString() });
						operationList.add(op.build());
					} catch (final Exception e) {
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
						final ContentValues update = thisMetadata.toContentValues(mediaType, getDeviceId());
						ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(getDeviceContentUri(mediaType))
								.withValues(update)
								.withSelection("source_media_id = ?",
										new String[] { thisMetadata.id
												.toString() });
						operationList.add(op.build());

						// special case - set genres
						if ((thisMetadata.genres != null)
								&& (mediaType.aspMediaType == 2)) {
							ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(
									contentResolver, operationList,
									thisMetadata.genres, getDeviceId(),
									thisMetadata.id.toString());
						}
					} catch (final Exception e) {
						if (logger.error()) {
							logger.error("exception updating metadata", e);
						}
					}
					break;
				}

				// Flushing at the limit keeps each applyBatch call bounded; the list is cleared in
				// finally whether or not the batch succeeded.
				if (operationList.size() >= BULK_OPERATION_LIMIT) {
					try {
						this.contentResolver.applyBatch(
								ASPMediaStore.AUTHORITY, operationList);
					} catch (final RemoteException re) {
						if (logger.error()) {
							logger.error("exception updating metadata", re);
						}
					} catch (final OperationApplicationException aoe) {
						if (logger.error()) {
							logger.error("exception updating metadata", aoe);
						}
					} finally {
						operationList.clear();
					}
				}
			} else {
				if (logger.error()) {
					logger.error("file " + fileId + " metadata not in Map<> when it should have been!");
				}
			}
		}
		
		// flush bulk operation queue
		if (operationList.size() > 0) {
			try {
				this.contentResolver.applyBatch(ASPMediaStore.AUTHORITY, operationList);
			} catch (final RemoteException re) {
				if (logger.error()) {
					logger.error("exception updating metadata", re);
				}
			} catch (final OperationApplicationException aoe) {
				if (logger.error()) {
					logger.error("exception updating metadata", aoe);
				}
			} finally {
				operationList.clear();
			}
		}
		
		if (logger.debug()) {
			logger.debug(added + " added; " + unseen + " unseen; " + unchanged + " unchanged; " + changed + " changed");
		}
		
		// Adds this type's counts to the per-sync totals that syncMetadata() logs.
		totalAdded += added;
		totalUnseen += unseen;
		totalUnchanged += unchanged;
		totalChanged += changed;
	}

	// Builds the base name with its dot, for example "movie.mp4" gives "movie.", and tries each
	// caption extension on it. Types that need an index file are skipped when the index is
	// missing. Each match overwrites the caption, so the last matching type in enum order wins;
	// names without a dot are skipped.
	private void findCaptionAndIndex( final Metadata thisMetadata,
			final Map<String, Metadata.Id> captionAndIndexFiles) {
		final String fileName = thisMetadata.displayName;
		if (fileName != null) {
			final int lastDot = fileName.lastIndexOf('.');
			if (lastDot >= 0) {
				final String baseNameDot = fileName.substring(0, lastDot + 1);
				for (final Metadata.Caption.Type captionType : Metadata.Caption.Type
						.values()) {
					final String testCaptionFile = baseNameDot
							+ captionType.extension;
					final Metadata.Id captionId = captionAndIndexFiles
							.get(testCaptionFile);
					if (captionId != null) {
						Metadata.Id indexId = null;
						if (captionType.requiresIndex()) {
							final String testIndexFile = baseNameDot
									+ captionType.indexExtension;

							indexId = captionAndIndexFiles.get(testIndexFile);

							if (indexId == null) {
								continue;
							}
						}

						final Metadata.Caption caption = new Metadata.Caption(captionType, captionId, indexId);
						// An UNCHANGED entry becomes CHANGED when it had no caption before or the
						// new caption differs, so the update writes the caption columns.
						if (thisMetadata.state == Metadata.State.UNCHANGED) {
							if (thisMetadata.caption == null) {
								thisMetadata.state = Metadata.State.CHANGED;
							} else {
								if (thisMetadata.caption != null) {
									if (!thisMetadata.caption.equalTo(caption)) {
										thisMetadata.state = Metadata.State.CHANGED;
									}
								}
							}
						}

						thisMetadata.caption = caption;
					}
				}
			}
		}
	}

	// Images (type 1) and videos (type 3) are assigned, and every other type with columns adds to
	// etc. Example: audio 10 bytes, documents 5, directories 0 gives etc 15. Types without columns
	// (none, caption, captionIndex) are skipped.
	private void setAllTypeData() {
		logger.info("setAllTypeData >>  ");
		long image_length = 0;
		long video_length = 0;
		long etc_length = 0;

		for (final MediaType mediaType : MediaType.values()) {
			if (mediaType == syncThisFirst) { // we've already synced this one, skip it
				continue;
			}

			if (mediaType.columnNames == null) // can't sync, skip this one
			{
				continue;
			}

			switch (mediaType.aspMediaType) {
			case 1:
				image_length = getTotalMediaLength(mediaType);
				break;
			case 3:
				video_length = getTotalMediaLength(mediaType);
				break;
			default:

				etc_length += getTotalMediaLength(mediaType);
				break;
			}
		}
		device.setImageInBytes(image_length);
		device.setVideoInBytes(video_length);
		device.setEtcInBytes(etc_length);
	}

	// Sums _size over every stored row of the type; rows without that column count as 0.
	private long getTotalMediaLength(final MediaType mediaType) {
		long total_length = 0;
		final String[] columnNames = mediaType.columnNames;
		final Uri uri = getDeviceContentUri(mediaType);
		logger.info("getTotalMediaLength uri : " + uri.toString());

		final Cursor cursor = contentResolver.query(uri, columnNames, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				logger.info("getTotalMedia Name >>  title");
				total_length += getCursorLong(cursor, "_size");
				cursor.moveToNext();
			}
			cursor.close();
		}

		logger.info("getTotalMediaLength >>  " + mediaType.toString() + " lenth = " + total_length);

		return total_length;
	}

	// Maps the source media id string to the stored metadata, all marked UNCHANGED. For audio,
	// genre rows sorted by source_media_id are grouped by consecutive id. Example: (rock,A),
	// (pop,A), (jazz,B) gives A [rock, pop] and B [jazz]; genres for ids not in the map are
	// dropped.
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
					final Metadata thisMetadata = metadataFromCursor(mediaType, cursor, Metadata.State.UNCHANGED);
					directoryMetadata.put(thisMetadata.id.toString(), thisMetadata);
					cursor.moveToNext();
				}
				cursor.close();
			}

			// special case - for audio files, check for associated
			// genres
			if (mediaType.aspMediaType == 2) {
				cursor = contentResolver
						.query(ASPMediaStore.Audio.Genres.Members
								.getContentUriForDevice(getDeviceId()
										.intValue()), new String[] {
								"name",
								"source_media_id"
						}, null, null,
								"source_media_id");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						final ArrayList<String> genres = new ArrayList<String>();
						String currSourceMediaId = null;
						do {
							final String genreName = cursor.getString(0);
							final String sourceMediaId = cursor.getString(1);
							if ((currSourceMediaId != null)
									&& (!currSourceMediaId.equals(sourceMediaId))) {
								final String[] genreArray = genres
										.toArray(new String[genres.size()]);
								final Metadata metaData = directoryMetadata
										.get(currSourceMediaId);
								if (metaData != null) {
									metaData.genres = genreArray;
								}

								genres.clear();
							}

							currSourceMediaId = sourceMediaId;
							genres.add(genreName);
						} while (cursor.moveToNext());
						if (genres.size() > 0) {
							final Metadata metaData = directoryMetadata
									.get(currSourceMediaId);
							if (metaData != null) {
								metaData.genres = genres
										.toArray(new String[genres.size()]);
							}
						}
					}

					cursor.close();
				}
			}
		}

		return directoryMetadata;
	}
	
	// Removes every row for this device through the generic Files URI; doFullSync calls it before
	// refetching.
	public void deleteAllFileInfoFromDB() {
		final String where = "device_id= ?";
		final String[] selectionArg = new String[] { getDeviceId().toString() };

		ContentResolver contentResolver = getContentResolver();

		Uri uri = null;
		uri = getDeviceContentUri(MediaType.none);

		int count = contentResolver.delete(uri, where, selectionArg);
		logger.info(mClassName + "::deleteAllFileInfoFromDB(), deviceId = " + getDeviceId().
				toString() + ", " + count + "files deleted");
	}
	
	// Types without their own table (none, caption, captionIndex) fall to the generic Files URI
	// for the device.
	private Uri getDeviceContentUri(final MediaType mediaType) {
		final int deviceId = getCloudDevice().getId();
		Uri uri = null;

		switch (mediaType) {
		case audio:
			uri = ASPMediaStore.Audio.Media
					.getContentUriForDevice(deviceId);
			break;

		case image:
			uri = ASPMediaStore.Images.Media
					.getContentUriForDevice(deviceId);
			break;

		case video:			
			uri = ASPMediaStore.Video.Media
					.getContentUriForDevice(deviceId);
			break;

		case document:
			uri = ASPMediaStore.Documents.Media
					.getContentUriForDevice(deviceId);
			break;

		case directory:
			uri = CloudGatewayMediaStore.Directory.Media
					.getContentUriForDevice(deviceId);
			
			break;

		default:
			uri = ASPMediaStore.Files
					.getContentUriForDevice(deviceId);
			break;
		}
		return uri;
	}

	// Returns null when reading the source id throws; a null id, including a missing column,
	// throws RuntimeException. Missing numeric columns read as 0 and missing strings as null.
	// Album artist falls back to artist, so artist "X" with album artist "<unknown>" gives "X".
	private Metadata metadataFromCursor(final MediaType mediaType, final Cursor cursor, final Metadata.State state) {
		final String id;
		try {
			id = getCursorString(cursor, "source_media_id");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		if (id == null) {
			throw new RuntimeException("sourceMediaId is null");
		}

		final long length = getCursorLong(cursor, "_size");
		final String parentId = getCursorString(cursor, "parent_cloud_id");
		String artist = getCursorString(cursor, "artist");
		artist = nullIfDefaultArtistName(artist);

		String albumArtist = getCursorString(cursor,
				"album_artist");
		albumArtist = nullIfDefaultArtistName(albumArtist);

		if (StringUtils.isEmpty(albumArtist)) {
			albumArtist = artist;
		}

		String album = getCursorString(cursor, "album");
		album = nullIfDefaultAlbumName(album);

		final long dateAdded = getCursorLong(cursor, "date_added");
		final long lastModified = getCursorLong(cursor, "date_modified");
		final long dateTaken = getCursorLong(cursor, "datetaken");
		final String displayName = getCursorString(cursor, "_display_name");
		final long duration = getCursorLong(cursor, "duration");
		final double latitude = getCursorDouble(cursor, "latitude");
		final double longitude = getCursorDouble(cursor, "longitude");
		final String mimeType = getCursorString(cursor, "mime_type");
		final String title = getCursorString(cursor, "title");
		final String thumbnailURI = getCursorString(cursor, "thumbnail_uri");
		final String fullURI = getCursorString(cursor, "full_uri");
		final String captionURI = getCursorString(cursor, "caption_uri");
		final String captionType = getCursorString(cursor, "caption_type");
		final String captionIndexURI = getCursorString(cursor, "caption_index_uri");
		final Metadata data = new Metadata(
				id, state, mediaType, length, parentId, album, albumArtist, artist, dateAdded, lastModified, dateTaken, displayName,
				duration, latitude, longitude, mimeType, title, thumbnailURI, fullURI,
				captionType, captionURI, captionIndexURI);

		return data;
	}

	private String nullIfDefaultArtistName(final String artist) {
		if (StringUtils.equals("<unknown>", artist)) {
			return null;
		}
		return artist;
	}

	private String nullIfDefaultAlbumName(final String album) {
		if (StringUtils.equals("<unknown>", album)) {
			return null;
		}
		return album;
	}

	// getColumnIndex returns -1 for an absent column, which yields the default 0 instead of an
	// exception.
	private long getCursorLong(final Cursor cursor, final String columnName) {
		long aLong = 0;
		int index = cursor.getColumnIndex(columnName);
		if (index >= 0) {
			aLong = cursor.getLong(index);
		}
		return aLong;
	}

	private double getCursorDouble(final Cursor cursor, final String columnName) {
		double aDouble = 0.0;
		int index = cursor.getColumnIndex(columnName);
		if (index >= 0) {
			aDouble = cursor.getDouble(index);
		}
		return aDouble;
	}

	private String getCursorString(final Cursor cursor, final String columnName) {
		String result = null;
		int index = cursor.getColumnIndex(columnName);
		if (index >= 0) {
			result = cursor.getString(index);
		}
		return result;
	}

	// Falls back to "[unknown]" before a device is set; only used in the sync start log.
	private String getDeviceIdAsString() {
		String[] value = { "[unknown]" };
		final Integer deviceId = getDeviceId();

		if (deviceId != null) {
			value = new String[] { deviceId.toString() };
		}
		return value[0];
	}

	public Integer getDeviceId() {
		Integer value = null;

		final CloudDevice device = getCloudDevice();
		if (device != null) {
			value = device.getId();
		}
		return value;
	}

	public void setFileStorageGatewayId(CloudFile file, String gatewayId) {
	}
	
	// id is what byId matches; the name field (which hides Enum.name()) names the preferences file
	// and the gateway service, while the logger uses the constant name such as DROP_BOX.
	public enum Type {
		SUGAR_SYNC("11", "sugarsync"), 
		DROP_BOX("13", "dropbox"), 
		N_DRIVE("14", "ndrive"), 
		V_DISK("15", "vdisk"), 
		SKY_DRIVE("17", "skydrive"), 
		BAIDU("21", "baidu"),
		;

		final String id;
		final String name;

		Type(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Returns null for an unknown id, including null.
		 */
		static public Type byId(final String id) {
			for (final Type type : values()) {
				if (StringUtils.equals(type.id, id)) {
					return type;
				}
			}

			return null;
		}
	};

	// Prefix match on the mime type: "image/" matches "image/jpeg"; files with no mime type never
	// match.
	private static final class MimeTypeMatcher implements CloudFileMediaTypeMatcher {
		private final String mimeType;

		public MimeTypeMatcher(final String mimeType) {
			this.mimeType = mimeType;
		}

		@Override
		public boolean matches(final CloudFile file) {
			final String fileMimeType = file.getMimeType();
			return ((fileMimeType != null) && (fileMimeType.startsWith(mimeType)));
		}
	}

	// Accepts any non-null mime type that mentions no image, audio, video or directory, for
	// example "application/pdf", or any file name that FileTypeHelper treats as a document even
	// when its mime type is missing.
	private static final class DocumentMatcher implements CloudFileMediaTypeMatcher {
		@Override
		public boolean matches(final CloudFile file) {
			final String fileMimeType = file.getMimeType();
			return ((fileMimeType != null)
					&& (!fileMimeType.contains("image"))
					&& (!fileMimeType.contains("audio"))
					&& (!fileMimeType.contains("video"))
					&& (!fileMimeType.contains(DIR_MIMETYPE))) || FileTypeHelper
					.isAspDocument(file.getName());
		}
	}

	private interface CloudFileMediaTypeMatcher {
		public boolean matches(final CloudFile file);
	}

	// Constructor arguments in order: matcher, column names, type number, upload subfolder,
	// content URI, artist path, captioned, date taken, thumbnails. Type numbers are image 1, audio
	// 2, video 3, document 15, directory 16, none 0, caption 13, captionIndex 14.
	public enum MediaType {
		// IMPORTANT: the order of the entries in this list is significant,
		// because
		// more specific matchers have to come before (be higher in the list)
		// than more general matchers, so we know that we've got the most
		// specific
		// matching class

		image(new MimeTypeMatcher("image/"),
				Metadata.imageColumns, 1, "Photos",
				ASPMediaStore.Images.Media.CONTENT_URI, false,
				false, true, true),

		audio(new MimeTypeMatcher("audio/"),
				Metadata.audioColumns, 2, "Music",
				ASPMediaStore.Audio.Media.CONTENT_URI, true, false, false, true),

		video(new MimeTypeMatcher("video/"),
				Metadata.videoColumns, 3, "Videos",
				ASPMediaStore.Video.Media.CONTENT_URI, false, true, true, true),

		document(new DocumentMatcher(),
				Metadata.documentColumns, 15, "Documents",
				ASPMediaStore.Documents.Media.CONTENT_URI, false, false, false, false),

		directory(new MimeTypeMatcher(DIR_MIMETYPE),
				Metadata.directoryColumns, 16, null,
				CloudGatewayMediaStore.Directory.Media.CONTENT_URI, false, false, false, false),

		/**
		 * none, caption and captionIndex have no matcher or columns, so forFile never returns them
		 * and metadata sync skips them.
		 */
		none(null, null, 0, "Files", null,
				false, false, false, false),

		caption(null, null, 13, "Videos", null,
				false, false, false, false),

		captionIndex(null, null, 14,
				"Videos", null, false, false, false, false);

		public final String rootSubdirectoryName;
		public final boolean useArtistAlbumInPath;
		public final boolean captioned;
		public final boolean hasDateTaken;
		public final boolean hasThumbnails;
		public final String[] columnNames;
		public final int aspMediaType;
		public final Uri aspContentUri;
		public final CloudFileMediaTypeMatcher matcher;

		private MediaType(final CloudFileMediaTypeMatcher matcher,
				final String[] columnNames, final int aspMediaType,
				final String rootSubdirectoryName, final Uri aspContentUri,
				final boolean useArtistAlbumInPath, final boolean captioned,
				final boolean hasDateTaken, final boolean hasThumbnails) {
			this.matcher = matcher;
			this.columnNames = columnNames;
			this.aspMediaType = aspMediaType;
			this.rootSubdirectoryName = rootSubdirectoryName;
			this.aspContentUri = aspContentUri;
			this.useArtistAlbumInPath = useArtistAlbumInPath;
			this.captioned = captioned;
			this.hasDateTaken = hasDateTaken;
			this.hasThumbnails = hasThumbnails;
		}

		/**
		 * Returns the first type in enum order whose matcher accepts the file, or null for a null
		 * file or no match.
		 */
		static public MediaType forFile(final CloudFile file) {
			if (file != null) {
				for (final MediaType mediaType : values()) {
					if (mediaType.matcher != null && mediaType.matcher.matches(file)) {
						return mediaType;
					}
				}
			}

			return null;
		}

		/**
		 * Returns the first type with that number, or null; 0 gives none.
		 */
		static public MediaType byAspMediaType(final int aspMediaType) {
			for (final MediaType type : values()) {
				if (type.aspMediaType == aspMediaType) {
					return type;
				}
			}

			return null;
		}
	}

	// The uploads treat 0 as no limit and reject longer files as TOO_LARGE.
	public abstract long getMaximumFileSize();

	// Always returns a new empty list; search finds nothing at this level.
	public ArrayList<String> search(String keyword) {
		final ArrayList<String> searchResult = new ArrayList<String>();
		return searchResult;
	}

	// Stores the directory a browser is showing; getCloudStorageFileBrowser only reads it for
	// logging.
	public CloudDirectory getFileBrowserDirectory() {
		Log.d("CloudFileBrowser", ">>> CloudFileBrowser - getFileBrowserDirectory : " + this.fileBrowserDirectory);
		return this.fileBrowserDirectory;
	}
	public void setFileBrowserDirectory(CloudDirectory dir) {
		Log.d("CloudFileBrowser", ">>> CloudFileBrowser - setFileBrowserDirectory : " + dir);
		this.fileBrowserDirectory = dir;
	}

	// A null source id returns false without contacting the cloud. With no target directory id,
	// the context gets a null file object; with one, the directory must exist in the database or
	// the call returns false. Success requests a sync, and an analytics event is always logged.
	@Override
	public boolean copyFile(final String targetDirId, final String srcFileId, final String srcParentPath, final String desParentPath) {
		
		boolean success = false;
		if (srcFileId == null) {
			logger.info("CloudStorageBase::copyFile(), sourceId is null");
		}
		else {
			logger.info("CloudStorageBase::copyFile(" + srcFileId + ") starting");
			
			CloudFile tmpcloudFileObject = null;
			
			if (targetDirId == null) {
				
			} else {
				final CloudDirectory directory = this.context.getDatabaseHelper().getDirectoryByCloudId(this.context, targetDirId);
				if (directory == null) {
					logger.info("CloudStorageBase::copyFile(), wrong directory Id");
					return success;
				}
				// The looked-up file is replaced right away by an object naming the copy. The app
				// passes the source's folder first, the target folder third and the copy's name
				// fourth, or null to keep the source's name.
				directory.holdFiles();
				tmpcloudFileObject = directory.getFileByCloudId(srcFileId);
				
				tmpcloudFileObject = new CloudFile(getContext(), null, null);
				// Without a given name the copy keeps the source's last path segment: "/a/b.txt"
				// gives "b.txt".
				tmpcloudFileObject.setName(desParentPath != null ? desParentPath : srcFileId.substring(srcFileId.lastIndexOf("/") + 1));
				tmpcloudFileObject.setParentCloudId(srcParentPath);
			}
			try {
				success = getAuthorization();
				if (success) {
					final T context = getContext();
					success = context.copyFile(srcFileId, desParentPath, tmpcloudFileObject);

					requestSync();
				}
			}
			catch (final Exception e) {
				logger.error("exception copying file", e);
			}
			finally {
				broadcastAuthorizationState();

				// analytics
				final Bundle params = new Bundle();
				params.putString("content_type", "cloud api usage");
				params.putString("item_id", "DropBox::copyFile");
				this.appDelegate.requestLogEvent("select_content", params);
			}
		}
		return success;
	}

	// With no target directory id a detached file carrying only the cloud id is passed; otherwise
	// the file is taken from the database directory and may be null if it is not listed there.
	// Errors are logged and return false.
	@Override
	public boolean moveFile(final String targetDirId, final String srcFileId, final String desParentPath) {
		
		boolean success = false;
		if (srcFileId == null) {
			logger.info("CloudStorageBase::moveFile(), sourceId is null");
		}
		else {
			logger.info("CloudStorageBase::moveFile(" + srcFileId + ") starting");
			
			
			CloudFile cloudFile = null;
			
			if (targetDirId == null) {
				
				cloudFile = new CloudFile(getContext(), null, null);
				cloudFile.setCloudId(srcFileId);
			} else {
				final CloudDirectory directory = this.context.getDatabaseHelper().getDirectoryByCloudId(this.context, targetDirId);
				
				if (directory == null) {
					logger.info("CloudStorageBase::moveFile(), wrong directory Id");
					return success;
				}
				directory.holdFiles();
				cloudFile = directory.getFileByCloudId(srcFileId);
			}
			try {
				success = getAuthorization();
				if (success) {
					final T context = getContext();
					success = context.moveFile(srcFileId, desParentPath, cloudFile);

					requestSync();
				}
			}
			catch (final Exception e) {
				logger.error("exception moving file", e);
			}
			finally {
				broadcastAuthorizationState();

				// analytics
				Bundle params = new Bundle();
				params.putString("content_type", "cloud api usage");
				params.putString("item_id", "DropBox::moveFile");
				this.appDelegate.requestLogEvent("select_content", params);
			}
		}
		return success;
	}

	// A null parent id returns null at once; otherwise the returned value is the new directory's
	// id from the context, null on failure.
	@Override
	public String createDirectory(final String parentId, final String dirName) {
		
		String targetDirId = null;
		if (parentId == null) {
			logger.info("CloudStorageBase::createDirectory(), parentId is null");
		}
		else {
			boolean success = true;
			logger.info("CloudStorageBase::createDirectory(), parentId = "+ parentId + ", directory name to be created = " + dirName);
			try {
				success = getAuthorization();
				if (success) {
					final T context = getContext();
					final CloudDirectory newFolder = new CloudDirectory(context, null, dirName);
					
					// Avoids a doubled slash: "/" with "x" gives "/x", "/a" with "x" gives "/a/x".
					if (parentId.equals("/")) {
						newFolder.setPath(parentId + dirName);
					} else {
						newFolder.setPath(parentId + "/" + dirName);
					}
					targetDirId = context.createDirectory(newFolder);
					
					requestSync();
				}
			}
			catch (final Exception e) {
				logger.error("CloudStorageBase::createDirectory Failed : " + e.getMessage());
			}
			finally {
				broadcastAuthorizationState();

				// analytics
				final Bundle params = new Bundle();
				params.putString("content_type", "cloud api usage");
				params.putString("item_id", "DropBox::createDirectory");
				this.appDelegate.requestLogEvent("select_content", params);
			}
			logger.error("CloudStorageBase::createDirectory - returned dir's id = " + targetDirId);
		}
		
		
		return targetDirId;
	}
	
	// Despite its name, desParentPath is the new file name passed to the context; the target
	// directory id is not used.
	@Override
	public boolean renameFile(final String targetDirId, final String srcFileId, final String desParentPath) {
		
		boolean success = false;
		if (srcFileId == null) {
			logger.info("CloudStorageBase::renameFile(), sourceId is null");
		}
		else {
			logger.info("CloudStorageBase::renameFile(" + srcFileId + ") starting");
			
			CloudFile cloudFile = null;

			cloudFile = new CloudFile(getContext(), null, null);
			cloudFile.setName(desParentPath);
			try {
				success = getAuthorization();
				if (success) {
					final T context = getContext();
					success = context.renameFile(srcFileId, cloudFile);

					requestSync();
				}
			}
			catch (final Exception e) {
				logger.error("exception renaming file", e);
			}
			finally {
				broadcastAuthorizationState();

				// analytics
				final Bundle params = new Bundle();
				params.putString("content_type", "cloud api usage");
				params.putString("item_id", "DropBox::renameFile");
				this.appDelegate.requestLogEvent("select_content", params);
			}
		}
		return success;
	}
	
	@Override
	public void blockWritingToDB() {
		blockWritingToDB = true;
	}

	// True while sync() holds the flag, including its cleanup up to the point where the flag is
	// cleared.
	public boolean isCloudStorageSyncRunning() {
		return(syncRunning.get());
	}
	
	private String getDeltaCursorFromPref() {
		logger.debug("CloudStorageBase::getDeltaCursorFromPref() called");
		return getSharedPreferences().getString(DELTA_CURSOR_ID, null);
	}

	// Writing a null cursor removes the key, which SharedPreferences treats the same as remove, so
	// after reset() the next init() restores null and the next sync is full.
	private void setDeltaCursorToPref(final String deltaCursorId) {
		logger.debug("CloudStorageBase::setDeltaCursorToPref() called, deltaCursor: " + deltaCursorId);
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		
		if (getDeltaCursorFromPref() != null) {
			editor.remove(DELTA_CURSOR_ID);
		}
		
		if (DELTA_CURSOR_ID != null) {
			editor.putString(DELTA_CURSOR_ID, deltaCursorId);
		}
		
		editor.commit();
	}
	//------------------------------------------------------------------
	// for get children of container
	//------------------------------------------------------------------
	public ArrayList<CloudFile> getChildren(final String targetId) {
		
		// Only directory rows are read (the directory table), filtered by parent_cloud_id, and
		// each becomes a CloudFile or CloudDirectory through getFileFromFileMeta.
		logger.info("CloudStorageBase::getChildren(), targetDirId = " + targetId);
		
		ArrayList<CloudFile> children = new ArrayList<CloudFile>();
		
		ArrayList<Metadata> childrenMeta = getChildrenMetadata(MediaType.directory, targetId);
		
		//Convert MediaMetadata to CloudFile
		for (Metadata childMeta:childrenMeta) {
			children.add(getFileFromFileMeta(childMeta));
		}
		
		return children;
	}
	
	// The title only seeds the constructor; the display name replaces it below. The cloud id comes
	// from the stored source media id.
	public CloudFile getFileFromFileMeta(Metadata fileMeta) {
		
		logger.debug("CloudStorageBase::getFileFromFileMeta(), --------- Added -----------------------------------------------");
		
		CloudFile file;
		
		if (fileMeta.mimeType.equals(CloudStorageBase.DIR_MIMETYPE)) {
			logger.info("CloudStorageBase::getFileFromFileMeta(), Directory's metadata");
			file = new CloudDirectory(context, null, fileMeta.title);
		} else {
			logger.info("CloudStorageBase::getFileFromFileMeta(), File's metadata");
			file = new CloudFile(context, null, fileMeta.title);
		}
	
		file.setCloudId(Metadata.Id.getFileIdFromSourceMediaId(fileMeta.id.toString()));
		logger.info("CloudStorageBase::getFileFromFileMeta(), # cloudId = " + file.getCloudId());

		file.setCreated(fileMeta.dateTaken);
		logger.info("CloudStorageBase::getFileFromFileMeta(), # dateTaken = " + file.getCreated());

		file.setMimeType(fileMeta.mimeType);
		logger.info("CloudStorageBase::getFileFromFileMeta(), # mimeType = " + file.getMimeType());
		
		
		// A directory's length is its number of child directory rows, so a folder with three
		// subfolders reports 3; files keep their byte size.
		if (file.getMimeType().equals(CloudStorageBase.DIR_MIMETYPE)) {
			file.setLength(getChildrenMetadata(MediaType.directory, file.getCloudId()).size());
			logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR length = " + file.length());
		} else {
			file.setLength(fileMeta.length);
			logger.info("CloudStorageBase::getFileFromFileMeta(), # length = " + file.length());
		}
		
		file.setName(fileMeta.displayName);
		logger.info("CloudStorageBase::getFileFromFileMeta(), # name = " + file.getName());

		file.setLastModified(fileMeta.dateModified);
		logger.info("CloudStorageBase::getFileFromFileMeta(), # dateModified = " + fileMeta.dateModified);
		
		return file;
	}
	
}
