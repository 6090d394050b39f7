/*
 * Base class for a cloud storage connector that mirrors a cloud account's file tree into a
 * per-device media content provider and serves file operations against it. Callers first set the
 * device, delegate, resolver and data model; setApplicationContext then loads or creates the root
 * directory, and init copies tokens and the delta sync token from SharedPreferences into the
 * shared CloudContext, which several methods cast to OneDriveContext. getAuthorization runs before
 * remote calls: it tries the current access token, then the in-device, storage gateway, OAuth or
 * user/password routes, and broadcasts the resulting sign-in state. sync(), guarded by an
 * AtomicBoolean, refreshes quota and the app folders and runs syncMetadata, which replays a delta
 * from the stored token or rebuilds the tree, then writes inserts, updates and deletes to the
 * provider in batches. File browsing waits for a running sync, and most file changes request a
 * follow-up sync.
 */
package com.bridatix.cloud.onedrive.common;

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
import com.bridatix.asp.common.util.Log;
import com.bridatix.cloud.onedrive.OneDriveContext;
import com.bridatix.cloud.onedrive.exception.CloudUnauthorizedException;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Generic over the connector's CloudContext subclass T; several methods cast it to
 * OneDriveContext, so those paths need that class. As the context's TokenListener, this class
 * receives token, secret, expiry and refresh-token changes in newToken, newClientSecret,
 * newExpiryDate and newRefreshToken below, which persist them in SharedPreferences.
 */
public abstract class CloudStorageBase<T extends CloudContext> implements CloudStorageSync, CloudContext.TokenListener {
	/**
	 * Named after the constant name of the Type enum (for example ONE_DRIVE), not its lowercase
	 * name field, and handed to the context in the constructor so both log through the same
	 * instance.
	 */
	protected final Logger logger;

	/**
	 * Marker MIME type for folders: it drives the directory matcher, the folder check in
	 * renameFile and the folder-versus-file split when CloudFile objects are rebuilt from stored
	 * metadata.
	 */
	public static final String DIR_MIMETYPE = "vnd.asp.dir/dir";
	/**
	 * Pairs a numeric string id with a lowercase short name. The short name, read as the field
	 * type.name, names the SharedPreferences file and is the service name passed to the storage
	 * gateway; it differs from the enum method name(), so ONE_DRIVE has name() "ONE_DRIVE" but
	 * name "onedrive".
	 */
	public enum Type {
		SUGAR_SYNC("11", "sugarsync"),
		DROP_BOX("13", "dropbox"),
		N_DRIVE("14", "ndrive"),
		V_DISK("15", "vdisk"),
		SKY_DRIVE("17", "skydrive"),
		ONE_DRIVE("18", "onedrive"),
		BAIDU("21", "baidu");

		final String id;
		final String name;

		Type(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Linear scan over all constants; StringUtils.equals is null-safe, so an unknown id or
		 * null yields null instead of throwing. For example "18" returns ONE_DRIVE and "99"
		 * returns null.
		 */
		public static Type byId(String id) {
			for (Type t : values()) {
				if (StringUtils.equals(t.id, id)) {
					return t;
				}
			}

			return null;
		}
	}

	/**
	 * Each constant ties together a matcher, the provider columns to read, the numeric media code
	 * stored in the provider, the app subfolder name and the provider URI. Declaration order
	 * matters: forFile returns the first constant whose matcher accepts a file, so image, audio
	 * and video are tried before document and directory, and none, caption and captionIndex, which
	 * have no matcher, are never returned by forFile.
	 */
	public enum MediaType {
		/**
		 * The four trailing booleans are, in order, useAlbumArtistInPath, captioned, hasDateTaken
		 * and hasThumbnails; only image, audio and video set hasThumbnails, which is the flag
		 * getThumbnail checks.
		 */
		image(new MimeTypeMatcher("image/"), Metadata.imageColumns, 1, "Photos", ASPMediaStore.Images.Media.CONTENT_URI, false, false, true, true),
		audio(new MimeTypeMatcher("audio/"), Metadata.audioColumns, 2, "Music", ASPMediaStore.Audio.Media.CONTENT_URI, true, false, false, true),
		video(new MimeTypeMatcher("video/"), Metadata.videoColumns, 3, "Videos", ASPMediaStore.Video.Media.CONTENT_URI, false, true, true, true),
		document(new DocumentMatcher(), Metadata.documentColumns, 15, "Documents", ASPMediaStore.Documents.Media.CONTENT_URI, false, false, false, false),
		directory(new MimeTypeMatcher(DIR_MIMETYPE), Metadata.directoryColumns, 16, null, CloudGatewayMediaStore.Directory.Media.CONTENT_URI, false, false, false, false),
		none(null, Metadata.defaultColumns, 0, "Files", null, false, false, false, false),
		/**
		 * Caption types carry no matcher and no columns, so forFile never picks them,
		 * setAllTypeData and syncMetadata skip them, and getMetadata returns an empty map for
		 * them, though byAspMediaType(13) and (14) still find them.
		 */
		caption(null, null, 13, "Videos", null, false, false, false, false),
		captionIndex(null, null, 14, "Videos", null, false, false, false, false);

		public final CloudFileMediaTypeMatcher matcher;
		public final String[] columnNames;
		/**
		 * Numeric codes switched on elsewhere: 1 is image and 3 is video in setAllTypeData, 2
		 * triggers audio genre handling, and 0 is what callers pass when no type matches.
		 */
		public final int aspMediaType;
		public final String rootSubdirectoryName;
		public final Uri aspContentUri;
		public final boolean useArtistAlbumInPath;
		public final boolean captioned;
		public final boolean hasDateTaken;
		public final boolean hasThumbnails;

		/**
		 * The parameter useAlbumArtistInPath is stored in the field spelled useArtistAlbumInPath;
		 * both names refer to the same flag.
		 */
		MediaType(CloudFileMediaTypeMatcher matcher, String[] columnNames, int aspMediaType, String rootSubdirectoryName, Uri aspContentUri, boolean useAlbumArtistInPath, boolean captioned, boolean hasDateTaken, boolean hasThumbnails) {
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

		/**
		 * Accepts any file whose MIME type is non-null and contains none of image, audio, video or
		 * the folder marker, or any file whose name FileTypeHelper recognises as a document. The
		 * checks use contains, not a prefix, so "application/pdf" matches while
		 * "application/x-video-foo" does not, and a null MIME type can still match through the
		 * name test.
		 */
		private static class DocumentMatcher implements CloudFileMediaTypeMatcher {
			@Override
			public boolean matches(CloudFile file) {
				final String fileMimeType = file.getMimeType();
				return (null != fileMimeType && !fileMimeType.contains("image") && !fileMimeType.contains("audio") && !fileMimeType.contains("video") && !fileMimeType.contains(DIR_MIMETYPE)) || FileTypeHelper.isAspDocument(file.getName());
			}
		}

		/**
		 * Prefix match on the MIME type; a null type never matches. For the directory constant the
		 * prefix is the whole folder marker, so only that type or a longer string starting with it
		 * matches.
		 */
		private static class MimeTypeMatcher implements CloudFileMediaTypeMatcher {
			private final String mimeType;

			public MimeTypeMatcher(final String mimeType) {
				this.mimeType = mimeType;
			}

			@Override
			public boolean matches(CloudFile file) {
				final String fileMimeType = file.getMimeType();
				return null != fileMimeType && fileMimeType.startsWith(mimeType);
			}
		}

		private interface CloudFileMediaTypeMatcher {
			public boolean matches(CloudFile file);
		}

		/**
		 * Returns null for a null file or when no matcher accepts it; getFile and
		 * getStorageGatewayFileId turn that null into media code 0. Example: "video/mp4" fails the
		 * image and audio prefixes and returns video.
		 */
		public static MediaType forFile(CloudFile file) {
			MediaType mediaType = null;
			if (null != file) {
				for (MediaType type : values()) {
					if (null != type.matcher && type.matcher.matches(file)) {
						mediaType = type;
						break;
					}
				}
			}
			return mediaType;
		}

		/**
		 * First constant whose code equals the argument, or null when none does: 1 gives image, 0
		 * gives none, 99 gives null.
		 */
		public static MediaType byAspMediaType(int aspMediaType) {
			MediaType mediaType = null;
			for (MediaType mt : values()) {
				if (mt.aspMediaType == aspMediaType) {
					mediaType = mt;
					break;
				}
			}
			return mediaType;
		}
	}

	private static final String METADATA_USER_ID = "metadataUserId";
    /**
     * Runtime simple name of the concrete subclass, so getFile log lines show the subclass rather
     * than this base class.
     */
    private final String mClassName = this.getClass().getSimpleName();
    /**
     * Reset to false at the start of each sync() and set by blockWritingToDB(); while true,
     * syncMediaType still runs the synchronizer but skips postProcessMetadata, so no provider rows
     * are inserted, updated or deleted.
     */
    private boolean blockWritingToDB = false;

	private static final String DELTA_SYNC_TOKEN_ID = "deltaSyncToken";
	private static final String ACCESS_TOKEN_ID = "accessToken";
	private static final String ACCESS_SECRET_ID = "accessSecret";
	private static final String REFRESH_TOKEN_ID = "refreshToken";
	private static final String EXPIRY_DATE_ID = "expiryDate";
    /**
     * postProcessMetadata applies its pending ContentProviderOperations once 250 have accumulated,
     * then the remainder at the end, which keeps each applyBatch call bounded.
     */
    public static final int BULK_OPERATION_LIMIT = 250;
    private boolean synchingWithTreeTraversal = false;

    private static final String QUICK_SYNC_MODE = "quick_sync_mode";   // shared preference key
    /**
     * True by default, which makes getAuthorization ask the subclass through
     * getAuthorizationInDevice and skip the storage gateway, OAuth and user/password branches.
     */
    protected boolean bypassStorageGateway = true;
    /**
     * Loaded from preferences in init and persisted by saveQuickSyncmodeInfoToPref.
     */
    protected boolean quickSyncMode = false;
    /**
     * Thread blocked in getCloudStorageFileBrowser waiting for a sync; sync() interrupts it after
     * a successful metadata pass so the wait ends early. The finally block of that wait sets it
     * back to null.
     */
    private Thread fileBrowserThread = null;
    private CancellationSignal mCancellationSignal = null;
    /**
     * While true, getCloudStorageFileBrowser keeps waiting; sync() clears it as soon as
     * authorization succeeds.
     */
    protected boolean inTheMiddleOfSignIn = false;
    /**
     * Set by renameFile when a folder is renamed, holding its old and new full paths, and cleared
     * at the end of every syncMetadata pass, so only the sync that follows the rename sees it.
     */
    public RenameInfo renamedDirInfo = null;

    /**
     * Derives the new path by keeping everything up to and including the last slash of the old
     * path and appending the new name: "/Docs/old" with "new" gives "/Docs/new". An old path
     * without a slash gives lastIndexOf -1, substring(0, 0) is empty, and the new path is just the
     * new name.
     */
    public class RenameInfo {
        public String mOldPath = null;
        public String mNewPath = null;
        public String mNewName = null;
        public RenameInfo(String oldPath, String newName) {
            mNewName = newName;
            mOldPath = oldPath; //DIR_PATH/OLDNAME
            mNewPath = oldPath.substring(0, oldPath.lastIndexOf("/")+1) + mNewName;  // DIR_PATH/NEWNAME
        }
    }

    /**
     * Polled by the wait loop in getCloudStorageFileBrowser; once the signal reports cancellation
     * that method returns null without building a browser.
     */
    public void setCancellationSignal(CancellationSignal cancelSignal) {
        mCancellationSignal = cancelSignal;
    }
	/**
	 * Fixed at 0 and only reported in the sync start log line.
	 */
	private final int              cloudVersion   = 0;
	protected final Type type;
	protected final int version;
	protected final AuthType authType;
	protected final boolean supportsSignUp;
    /**
     * broadcastMessage, requestSync and startOAuth check this for null, but the metric logging in
     * the file operations and the Wi-Fi check in sync() call it directly, so it must be set before
     * those run.
     */
    CloudStorageAppDelegate appDelegate = null;
	/**
	 * Guards sync(): compareAndSet lets only one sync run at a time, and
	 * getCloudStorageFileBrowser and isCloudStorageSyncRunning read it to see whether one is in
	 * progress.
	 */
	private final AtomicBoolean    syncRunning    = new AtomicBoolean(false);
	private boolean terminated = false;
	protected final T context;

	/**
	 * When true the cloud root itself is the app directory and sync() creates no app folder or
	 * media subfolders.
	 */
	protected final boolean useRootForAppDirectory;
	CloudDevice device = null;
	ContentResolver contentResolver = null;
	Context appContext = null;
	CloudDataModel dataModel = null;
	StorageGatewayHelper storageGatewayHelper = null;
	private IntentFilter[] intentFilters;
	private String callbackURL = null;
	private String oAuthURL = null;
	protected String authorizationToken = null;
	/**
	 * -1 means no preferred size; setPreferredThumbnailSize replaces both values.
	 */
	protected int preferredThumbnailWidth = -1;
	protected int preferredThumbnailHeight = -1;
	private String metadataUserId;
	private boolean syncMetadata = true;
    private MediaType syncThisFirst = null;  // media type skipped by the sync loops; null by default
	/**
	 * Upload batch state: inUploadBatch suppresses per-file sync requests, usedCapacity is the
	 * running byte count snapshotted from the device in startUploadBatch, and uploadBatchStartTime
	 * feeds the duration logged by endUploadBatch.
	 */
	private boolean inUploadBatch = false;
	private long usedCapacity;
	private long uploadBatchStartTime;
	/**
	 * Counters reported only in the debug line at the end of getAuthorization; they grow for the
	 * object's lifetime.
	 */
	private long numberOfAuthorizeRequests = 0;
	private long numberOfGetTokenRequests = 0;
	/**
	 * Updated from the UI_STATE broadcast in onReceive; getAuthorization only fetches and launches
	 * an OAuth URL while this is true.
	 */
	private boolean uiCanLaunchOAuth = false;
	/**
	 * Non-null only while syncMediaType is running a synchronizer, which lets reset() abort it.
	 */
	private MetadataSynchronizer metadataSynchronizer;
	/**
	 * Loaded or created in setApplicationContext; appDirectory is resolved on each authorized sync
	 * and stays null until then unless the root doubles as app directory.
	 */
	protected CloudDirectory rootDirectory;
	protected CloudDirectory appDirectory;

	/**
	 * Only stores its arguments and wires the logger into the context; nothing here needs an
	 * Android Context, so preferences and the database are unavailable until setApplicationContext
	 * and init are called.
	 */
	protected CloudStorageBase(Type type, int version, AuthType authType, boolean supportsSignUp, T context, boolean useRootForAppDirectory) {
		logger = new Logger(type.name());
		context.setLogger(logger);
		this.type = type;
		this.version = version;
		this.authType = authType;
		this.supportsSignUp = supportsSignUp;
		this.context = context;
		this.useRootForAppDirectory = useRootForAppDirectory;
	}

	public void setCloudDevice(CloudDevice device) {
		this.device = device;
	}

	public void setStorageAppDelegate(CloudStorageAppDelegate appDelegate) {
		this.appDelegate = appDelegate;
	}

	public void setContentProvider(ContentResolver contentProvider) {
		this.contentResolver = contentProvider;
	}

	/**
	 * Fallback root used when the database holds none: no parent, an empty name, and marked as app
	 * directory only when the root doubles as it. Subclasses can override it to build a different
	 * root.
	 */
	protected CloudDirectory instantiateRootNotFoundInDatabase() {
		final CloudDirectory directory = new CloudDirectory(context, null, "");
		directory.setRoot(true);
		directory.setAppDirectory(useRootForAppDirectory);
		return directory;
	}

	/**
	 * Must run before init and any database or preference use: it creates the DatabaseHelper,
	 * installs it in the context and loads the root directory. A missing root is created and saved
	 * at once, so later calls read it back from the database instead of building a new one.
	 */
	public void setApplicationContext(Context applicationContext) {
        logger.info("CloudStorageBase::setApplicationContext() called");
		this.appContext = applicationContext;
		logger.overrideLevel(applicationContext);

		final DatabaseHelper db = new DatabaseHelper(this);
		context.setDatabaseHelper(db);
		CloudDirectory directory = db.getRootDirectory(context);
		if (directory == null) {
            logger.info("CloudStorageBase::setApplicationContext(), rootDirectory is null");
			directory = instantiateRootNotFoundInDatabase();
			db.saveOrUpdate(directory);
		}
		directory.setDescription("user root directory");
		rootDirectory = directory;
	}

	public void setDataModel(CloudDataModel dataModel) {
		this.dataModel = dataModel;
	}

	public void setStorageGatewayHelper(StorageGatewayHelper storageGatewayHelper) {
		this.storageGatewayHelper = storageGatewayHelper;
	}

	/**
	 * Restores persisted state into the context: metadata user id, refresh token, quick sync mode
	 * and the delta sync token. The access token and secret are passed as null rather than read
	 * back, so the context starts without them, and the expiry date is read only to be logged.
	 * Requires setApplicationContext first, because getSharedPreferences reads appContext, and a
	 * OneDriveContext because of the final cast.
	 */
	public void init() {
		final SharedPreferences prefs = getSharedPreferences();

		metadataUserId = prefs.getString(METADATA_USER_ID, null);
		final String accessToken = null;
		final String accessSecret = null;
		final String refreshToken = prefs.getString(REFRESH_TOKEN_ID, null);
		final long expiryDateMS = prefs.getLong(EXPIRY_DATE_ID, 0L);
		if (logger.debug()) {
			logger.debug("CloudStorageBase::init():accessToken: " + accessToken);
			logger.debug("CloudStorageBase::init():accessSecret: " + accessSecret);
			logger.debug("CloudStorageBase::init():refreshToken: " + (refreshToken != null ? "<present>" : null));
			logger.debug("CloudStorageBase::init():expiryDate: " + expiryDateMS);
		}
		quickSyncMode = prefs.getBoolean(QUICK_SYNC_MODE, false);
		logger.info("CloudStorageBase init(), quickSyncMode = "+quickSyncMode);
		context.setCloudStorage(this);
		context.setAndCheckToken(accessToken);
		context.setClientSecret(accessSecret);
		context.setRefreshToken(refreshToken);
		context.setTokenListener(this);
        ((OneDriveContext) context).setTokenForDeltaSync(getDeltaSyncTokenFromPref());
	}

	public int getVersion() {
		return version;
	}

	public AuthType getAuthType() {
		return authType;
	}

	/**
	 * Built lazily on first call; device must already be set because one filter is built from it.
	 */
	public IntentFilter[] getIntentFilters() {
		if (intentFilters == null) {
			initIntentFilters();
		}
		return intentFilters;
	}

	/**
	 * OAuth 1.0 and 2.0 add a filter for the OAuth response action in front of the sign-in and
	 * device refresh filters that every auth type listens for.
	 */
	public void initIntentFilters() {
		switch (authType) {
		case OAUTH10:
        case OAUTH20:
			intentFilters = new IntentFilter[]{
				new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE"),
				new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN"),
                device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")
			};
			break;
		default:
			intentFilters = new IntentFilter[]{
				new IntentFilter("cloudmanager.com.bridatix.asp.sync.CLOUD_SIGNIN"),
                device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")
			};
			break;
		}
	}

	/**
	 * A device refresh broadcast requests a sync, with a metadata pass only when the intent
	 * carries the REFRESH_FROM_KEY extra; because requestSync ORs the flag, a refresh without it
	 * never cancels an earlier metadata request. The UI_STATE action records whether the UI may
	 * open the OAuth browser.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String intentAction = intent.getAction();
        if (StringUtils.equals(intentAction, "cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK")) {
			final boolean syncMetadata = intent.hasExtra("REFRESH_FROM_KEY");
			requestSync(syncMetadata);
        } else if (intentAction.contentEquals("cloudmanager.com.fluent.asp.syn.UI_STATE")) {
            uiCanLaunchOAuth = intent.getBooleanExtra("cloudmanager.com.fluent.asp.syn.CAN_LAUNCH_OAUTH", false);
        }
    }

	public boolean supportSignUp() {
		return supportsSignUp;
	}

	/**
	 * Every call throws; supportSignUp reports the flag given to the constructor.
	 */
	public StorageGatewayHelper.SignupResults signup(String accountId, String password) {
		throw new RuntimeException("device sign-up is not supported for this cloud storage type");
	}

	/**
	 * Tears down the account: aborts a running metadata synchronizer, clears the metadata user id,
	 * access token, secret, refresh token and delta sync token from memory and preferences, then
	 * resets the database. The elapsed time is logged in finally even if a step throws.
	 */
	public void reset() {
		long t = System.currentTimeMillis();
		try {
			if (logger.info()) {
				logger.info("::reset() starting");
			}
			terminated = true;
			if (null != metadataSynchronizer) {
				metadataSynchronizer.abort();
			}
			setMetadataUserId(null);

			resetAccessTokenAndSecret();
			resetRefreshToken();
            setDeltaSyncTokenToPref(null);
			context.getDatabaseHelper().reset();

		} finally {
			t = System.currentTimeMillis() - t;
			if (logger.info()) {
				logger.info("::reset() took " + t + " millisecond(s)");
			}
		}
	}

	/**
	 * Turns the media code into a MediaType, rejecting unknown codes and types without thumbnails,
	 * looks up the stored row by source media id and opens its thumbnail URL directly. Every
	 * failure, URL parsing and connection errors included, surfaces as FileNotFoundException; code
	 * 15 (document), for example, fails the hasThumbnails check. The caller owns and must close
	 * the returned stream, and the authorization state is broadcast in finally whatever the
	 * outcome.
	 */
	@Override
	public InputStream getThumbnail(ImageInfo aspImageInfo) throws FileNotFoundException {
		InputStream thumbnailStream = null;
		long t = System.currentTimeMillis();
		try {
			String mediaId = aspImageInfo.getSourceMediaId();
			if (null == mediaId) {
				throw new FileNotFoundException("no mediaId in getThumbnail() request");
			}

			if (logger.info()) {
				logger.info("::getThumbnail(" + mediaId + ") starting");
			}

			int mediaType = aspImageInfo.getMediaType();
			MediaType type = MediaType.byAspMediaType(mediaType);
			if (null == type || !type.hasThumbnails) {
				throw new FileNotFoundException("invalid imageInfo media type: " + mediaType);
			}

			Metadata metadata = getFileMetadata(type, mediaId);
			if (null == metadata) {
				throw new FileNotFoundException("invalid mediaId: " + mediaId);
			}

			String thumbnailURL = metadata.thumbnailURI;
			if (null == thumbnailURL) {
				throw new FileNotFoundException("mediaId " + mediaId + " hasr no thumbailURI");
			}

			try {
				URL url = new URL(thumbnailURL);
				thumbnailStream = url.openStream();
			} catch (Exception e) {
				throw new FileNotFoundException(e.getMessage());
			}
		} finally {
			broadcastAuthorizationState();
			t = System.currentTimeMillis() - t;
			if (logger.info()) {
				logger.info("::getThumbnail() took " + t + " millisecond(s)");
			}
		}

		return thumbnailStream;
	}

	/** Set the desired thumbnail size for the current request **/
	public void setPreferredThumbnailSize(int width, int height) {
		this.preferredThumbnailWidth = width;
		this.preferredThumbnailHeight = height;
	}

    /**
     * Waits for sync and sign-in to settle, then picks the browser: an empty id browses the root,
     * an id found in the database browses that directory, "root" absent from the database falls
     * back to the root, and any other unknown id returns null. Null also comes from cancellation,
     * from having no delta sync token while nothing is running, or from authorization failing
     * inside getCloudStorageFileBrowser().
     */
    public final ASPFileBrowser<?> getCloudStorageFileBrowser(String storageGatewayId, ASPFileSortType sort, String nameFilter, boolean forceReload) throws InterruptedException, IOException {
        logger.info("CloudStorageBase::getCloudStorageFileBrowser(), storageGatewayId = " + storageGatewayId);
        logger.info("CloudStorageBase::getCloudStorageFileBrowser(), deltasync token = "+ ((OneDriveContext) context).getTokenForDeltaSync());
        logger.info("CloudStorageBase::getCloudStorageFileBrowser(), inTheMiddleOfSignIn = "+inTheMiddleOfSignIn);
        long cur = 0;
        long old = 0;

        try {
            // Waits until no sync is running, no sign-in is in progress, and a delta-sync token
            // exists. The check is made every 100 ms, and the wait is logged at most every 5 s.
            // Storing the current thread lets sync() interrupt the wait once the metadata is in
            // place. With no token and neither a sync nor a sign-in running, null is returned.
            while (syncRunning.get() || ((OneDriveContext) context).getTokenForDeltaSync() == null || inTheMiddleOfSignIn) {
                /**
                 * wait while a sync or sign-in is running or no delta sync token is known;
                 * an interrupt of this thread or a cancellation signal ends the wait
                 */
                if (!syncRunning.get() && !inTheMiddleOfSignIn && ((OneDriveContext) context).getTokenForDeltaSync() == null) {
                    return null;
                }
                cur = System.currentTimeMillis();
                if (cur > old + 5000) {
                    old = cur;
                    logger.debug("CloudStorageBase::getCloudStorageFileBrowser(), sync is running..");
                }
                fileBrowserThread = Thread.currentThread();
                // An interrupt that lands between sleeps is seen here and ends the loop; one that
                // lands during sleep throws InterruptedException below. Either way the method goes
                // on to build a browser rather than returning null.
                if (fileBrowserThread.isInterrupted()) {
                    fileBrowserThread = null;
                    break;
                }
                if (mCancellationSignal != null && mCancellationSignal.isCanceled()) {
                    logger.info("CloudStorageBase::canceled signal");
                    return null;
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            logger.debug("CloudStorageBase::getCloudStorageFileBrowser(), interrupted!!");
            fileBrowserThread = null;
        } finally {
            fileBrowserThread = null;
        }

		    ASPFileBrowser<?> cloudFileBrowser = null;
		    if (StringUtils.isNotEmpty(storageGatewayId)) {

                // Directories are looked up by cloud id in the local database, so a folder not yet
                // synced is not found here.
                CloudDirectory directory = context.getDatabaseHelper().getDirectoryByCloudId(context, storageGatewayId);
                logger.debug("CloudStorageBase::getCloudStorageFileBrowser(), directory from getDirectoryByCloudId() = "+ directory);
                if (directory == null) {
                    if (storageGatewayId.equals("root")) {
                        // root directory not found in the database
                        cloudFileBrowser = getCloudStorageFileBrowser();
                        // A null directory tells the browser to start at the root.
                        if (null != cloudFileBrowser) ((CloudFileBrowser) cloudFileBrowser).init(null, sort, nameFilter, true);
                    } else {
                        cloudFileBrowser = null;
                    }
                } else {
                    if (directory != null) {
                        cloudFileBrowser = getCloudStorageFileBrowser();
                        if (null != cloudFileBrowser) ((CloudFileBrowser) cloudFileBrowser).init(directory, sort, nameFilter, true);
                    } else {
                        cloudFileBrowser = getFileBrowser(storageGatewayId, sort, nameFilter, forceReload);
                    }
                }
            } else {
                cloudFileBrowser = getCloudStorageFileBrowser();
                if (null != cloudFileBrowser) ((CloudFileBrowser) cloudFileBrowser).init(null, sort, nameFilter, true);
		    }
		return cloudFileBrowser;
	}

	public int getCountOfChild(ASPFile f) {
		return f instanceof CloudFile ? ((CloudFile)f).childCount : 0;
	}

	public int getCountOfChildDir(ASPFile f) {
		return f instanceof CloudFile ? ((CloudFile)f).childDirCount : 0;
	}

	/**
	 * Resolves an encoded gateway id to a directory by walking its path from the root one segment
	 * at a time. Empty segments from a leading or doubled slash are skipped, so "/Music//Rock"
	 * visits Music then Rock, and an empty path returns the root. A segment that is missing or not
	 * a folder throws IllegalArgumentException.
	 */
	protected CloudDirectory getDirectoryNotInDatabase(final String storageGatewayId) throws InterruptedException, IOException {
		String decodedId = decodeStorageGatewayFileId(storageGatewayId);

		CloudFile file;
		CloudDirectory parentDirectory = getRootDirectory();
		String filePath = Metadata.Id.getFilePathFromSourceMediaId(decodedId);
		String[] filePathSegments = filePath.split("\\/");
		for (String filePathSegment : filePathSegments) {
			if (!StringUtils.isEmpty(filePathSegment)) {
				file = parentDirectory.getFile(filePathSegment);
				if (!(file instanceof CloudDirectory)) {
					throw new IllegalArgumentException("invalid storageGatewayId: " + decodedId);
				} else {
					parentDirectory = (CloudDirectory) file;
				}
			}
		}
		return parentDirectory;
	}

	/**
	 * Returns null when getAuthorization fails; the resulting state is broadcast either way so
	 * listeners learn the sign-in status.
	 */
	public ASPFileBrowser<?> getCloudStorageFileBrowser() {
		boolean authorized = getAuthorization();
		CloudFileBrowser rv = authorized ? new CloudFileBrowser(this) : null;
		broadcastAuthorizationState();

		return rv;
	}

	/**
	 * Full sync pass. compareAndSet makes a second concurrent call return at once without waiting.
	 * After authorization it refreshes account details and quota on the device, resolves or
	 * creates the app directory and its media subfolders, and runs syncMetadata unless the
	 * delegate blocks sync on Wi-Fi only. Both the authorized and unauthorized branches clear
	 * syncRunning and recompute the per-type byte totals before returning, the early return on a
	 * failed subfolder included.
	 */
	public void sync() {
		if (syncRunning.compareAndSet(false, true)) {
			long t = System.currentTimeMillis();
            blockWritingToDB = false;
			if (logger.info()) {
				logger.info("::sync() starting, connector version " + cloudVersion + ", device ID " + getDeviceIdAsString());
			}
            logger.info("CloudStorageBase::sync() starting, packed date: 20160728.0");

			boolean success = getAuthorization();

			if (success) {
				try {
					// Clearing the flag here lets a file browser waiting on it proceed once the
					// account is known to be authorized.
					inTheMiddleOfSignIn = false;
					T context = getContext();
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

						final long capacity = context.getQuota();
						final long available = context.getAvailable();
						// Used space is derived, not reported: a quota of 100 with 30 available
						// gives 70 used.
						final long used = capacity - available;
                        logger.info("CloudStorageBase: Sync() : quota capacity: " + capacity);
                        logger.info("CloudStorageBase: Sync() : quota used: " + used);

						if (null == device) {
							if (logger.azzert()) {
								logger.azzert("no device! wtf? will sync metadata anyhow");
							}
							syncMetadata = true;
						} else if (device.getCapacityInBytes() != capacity || device.getUsedCapacityInBytes() != used) {
							if (logger.info()) {
								logger.info("capacity and / or used changed, will sync metadata");
							}

							syncMetadata = true;
							device.setCapacityInBytes(capacity);
							device.setUsedCapacityInBytes(used);
							broadcastMessage("cloudmanager.com.bridatix.asp.sync.CLOUD_STORAGE_CAPACITY_CHANGED", null);
						} else if (syncMetadata) {
							if (logger.info()) {
								logger.info("capacity and used unchanged, will sync metadata anyhow");
							}
						} else {
							if (logger.info()) {
								logger.info("capacity and used unchanged, metadata will not be synched");
							}
						}

						// When the account has an email, it replaces the user id as the device's
						// web storage user id and the device is saved again.
						final String email = context.getEmail();
						if (email != null) {
							device.setWebStorageUserId(email);
							dataModel.updateDevice(device);
						}

						CloudDirectory directory = null;
						final String rootSubdirectoryName = "Samsung Link";
						// App directory resolution: the root when configured so; otherwise an
						// existing folder with the primary name, marked and saved as app
						// directory; otherwise an alternative folder name is checked, and only
						// when that is also absent is the primary folder created remotely. A
						// creation returning a null id, or a name taken by a plain file, leaves
						// appDirectory null.
						if (useRootForAppDirectory) {
							directory = rootDirectory;
						} else {
							CloudFile file = rootDirectory.getFile(rootSubdirectoryName);
							if (null != file) {
								if (file.isDirectory()) {
									directory = (CloudDirectory) file;
									directory.setAppDirectory(true);
									getContext().getDatabaseHelper().saveOrUpdate(directory);
								}
							} else {
								file = rootDirectory.getFile("AllShare Play");
								if (null == file) {
									directory = new CloudDirectory(rootDirectory.getContext(), rootDirectory, rootSubdirectoryName);
									directory.setAppDirectory(true);
									if (context.createDirectory(directory) == null) {
										directory = null;
									}
								} else if (file.isDirectory()) {
									directory = (CloudDirectory) file;
								}
							}
						}
						appDirectory = directory;

						if (null == appDirectory) {
							if (logger.error()) {
								logger.error("can't create Samsung Link directory");
							}
						} else {
							// Every constant with a subfolder name goes through initDirectory, so
							// Videos is requested three times (video, caption, captionIndex) and
							// the same folder comes back each time. A name held by a plain file
							// makes initDirectory return null and ends the sync; the finally block
							// still resets syncRunning.
							if (!useRootForAppDirectory) {
								for (MediaType type : MediaType.values()) {
									final String subdirectoryToCreate = type.rootSubdirectoryName;
									if (null != subdirectoryToCreate) {
										directory = initDirectory(appDirectory, subdirectoryToCreate);
										if (null == directory) {
											if (logger.error()) {
												logger.error("can't initialize directory " + subdirectoryToCreate);
											}
											return;
										}
									}
								}
							}

							// Forced to true here, so the capacity comparison above only decides
							// what is logged and broadcast; whenever execution gets this far a
							// metadata pass runs unless the Wi-Fi only option blocks it.
							syncMetadata = true;

							if (syncMetadata && !appDelegate.isSyncBlockedByWifiOnlyOption()) {
								if (syncMetadata()) {
									// Wakes a file browser blocked in getCloudStorageFileBrowser
									// now that fresh metadata is in the provider.
									if (null != fileBrowserThread) {
                                        fileBrowserThread.interrupt();
                                    }
								} else {
									if (logger.error()) {
										logger.error("can't sync directories");
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Any failure during the pass is logged and swallowed here, so the authorized
					// branch does not throw to the caller.
					if (logger.error()) {
						logger.error("exception syncing metadata", e);
					}
                } finally {
                    broadcastAuthorizationState();
                    syncRunning.set(false);
                    t = System.currentTimeMillis() - t;
                    setAllTypeData();
                    if (logger.info()) {
                        logger.info("::sync() took " + t + " millisecond(s)");
                    }
                }
			} else {
				// Unauthorized: no account or metadata work, but the same state broadcast, flag
				// reset and byte totals as the authorized branch.
				broadcastAuthorizationState();
				syncRunning.set(false);
				t = System.currentTimeMillis() - t;
	            setAllTypeData();
				if (logger.info()) {
					logger.info("::sync() took " + t + " millisecond(s)");
				}
			}
		}
	}

    /**
     * Recomputes per-category byte totals from the provider and stores them on the device object;
     * no updateDevice call is made here. Code 1 goes to images, 3 to videos, and every other type
     * with columns (audio, document, directory, none) adds into the other bucket: 5 MB of audio
     * plus 2 MB of documents gives 7 MB there. Any type held in syncThisFirst is left out.
     */
    private void setAllTypeData() {
        logger.info("setAllTypeData >>  ");
        long tIMG = 0;
        long tVIO = 0;
        long tETC = 0;
        for (MediaType mediaType : MediaType.values()) {
            if (mediaType != syncThisFirst && mediaType.columnNames != null) {
                switch (mediaType.aspMediaType) {
                    case 1:
                        tIMG = getTotalMediaLength(mediaType);
                        break;
                    case 3:
                        tVIO = getTotalMediaLength(mediaType);
                        break;
                    default:
                        tETC += getTotalMediaLength(mediaType);
                        break;
                }
            }
        }

        device.setImageInBytes(tIMG);
        device.setVideoInBytes(tVIO);
        device.setEtcInBytes(tETC);
    }

    /**
     * Sums the _size column across all of the device's rows for one type. A null cursor gives 0,
     * an empty cursor is after-last at once so the loop never runs, and a missing _size column
     * contributes 0 per row.
     */
    private long getTotalMediaLength(MediaType mediaType) {
        long totalLength = 0;
        final String[] columnsToFetch = mediaType.columnNames;
        final Uri uri = getDeviceContentUri(mediaType);
        logger.info("getTotalMediaLength uri : "+uri.toString());
        final Cursor cursor = contentResolver.query(uri, columnsToFetch, null /* selection */, null /* selectionArgs */, null/* sortOrder */);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String text = "title";
                logger.info("getTotalMedia Name >>  "+text);
                totalLength += getCursorLong(cursor, "_size");
                cursor.moveToNext();
            }
            cursor.close();
        }
        logger.info("getTotalMediaLength >>  "+mediaType.toString()+" lenth = "+totalLength);
        return totalLength;
    }

	/**
	 * Creates the folder under the parent found by cloud id and returns the new id, or null when
	 * unauthorized or when creation throws. A sync is requested after the attempt whether or not
	 * it succeeded, and the metric event is logged in finally.
	 */
	public String createDirectory(String parentId, String directoryName) {
		long t = System.currentTimeMillis();
		String newDirectoryId = null;
		try {
			if (logger.info()) {
				logger.info("::createDirectory starting, parentId = " + parentId + ", directoryName = " +directoryName);
			}

			if (getAuthorization()) {
				T context = getContext();
                // A parent not found in the database yields null, and the new CloudDirectory is
                // then built without a parent.
                CloudDirectory parentDirectory = context.getDatabaseHelper().getDirectoryByCloudId(context, parentId);
                logger.debug("::createDirectory starting, parentDirectory = "+parentDirectory);
				CloudDirectory directory = new CloudDirectory(context, parentDirectory, directoryName);
				newDirectoryId = context.createDirectory(directory);
			}
            requestSync();
            logger.info("CloudStorageBase::createDirectory() returns "+newDirectoryId);
		} catch (Exception e) {
			e.printStackTrace();
            logger.info("CloudStorageBase::createDirectory() returns "+newDirectoryId);
		} finally {
			broadcastAuthorizationState();
			t = System.currentTimeMillis() - t;
			if (logger.info()) {
				logger.info("::createDirectory took " + t + " millisecond(s)");
			}
            Bundle metrics = new Bundle();
            metrics.putString("content_type", "cloud api usage");
            metrics.putString("item_id", "OneDrive::createDirectory");
            appDelegate.requestLogEvent("select_content", metrics);
		}

		return newDirectoryId;
	}

	/**
	 * Snapshots the device's used bytes; uploads inside the batch add to this counter without
	 * requesting syncs, and endUploadBatch writes the total back and requests a single sync.
	 */
	@Override
	public void startUploadBatch() {
		uploadBatchStartTime = System.currentTimeMillis();
		if (logger.info()) {
			logger.info(">>>>>batch upload starting");
		}
		inUploadBatch = true;
		usedCapacity = device.getUsedCapacityInBytes();
	}

	/**
	 * Device, media code, artist and album are not passed on: the file goes to the null target
	 * directory with only its MIME type and progress listener.
	 */
	@Override
	public UploadResult upload(CloudDevice targetDevice, File fileToUpload, int aspMediaType, String mimeType,
			String artist, String album, StreamProgressListener streamProgressListener) {
		return upload(null, fileToUpload, mimeType, streamProgressListener);
	}

	/**
	 * Checks run in order: size limit (a maximum of zero or less means no limit, so a 150 MB file
	 * against a 100 MB maximum returns TOO_LARGE before any network call), authorization, then the
	 * sanitized upload. The authorized variable is reused for the upload result, so false from
	 * uploadFile gives OTHER while an unauthorized exception gives NOT_AUTHORIZED.
	 */
	@Override
	public UploadResult upload(String targetDirId, File fileToUpload, String mimeType, StreamProgressListener streamProgressListener) {
		long t = System.currentTimeMillis();

		String name = fileToUpload.getName();
		// Placeholder kept when getCanonicalPath fails; the path only appears in the log line.
		String filePath = "???";
		try {
			filePath = fileToUpload.getCanonicalPath();
		} catch (IOException e) {
		}
		logger.info("::upload(\"" + filePath + "\") starting");
		logger.info("CloudStorageBase::upload(), targetDirId param = "+ targetDirId);

		T context = getContext();
		try {
			long length = fileToUpload.length();

			long maxLength = getMaximumFileSize();
			if (maxLength > 0 && length > maxLength) {
				return UploadResult.TOO_LARGE;
            }

            boolean authorized = getAuthorization();
            if (!authorized) {
                return UploadResult.NOT_AUTHORIZED;
            }

			try {
				name = context.sanitizeFileName(name);
				authorized = context.uploadFile(targetDirId, name, true, fileToUpload, streamProgressListener);
			} catch (CloudUnauthorizedException e) {
				return UploadResult.NOT_AUTHORIZED;
            }

			if (!authorized) {
                return UploadResult.OTHER;
            } else if (!inUploadBatch) {
				usedCapacity += length;
				device.setUsedCapacityInBytes(usedCapacity);
				requestSync();
			}
			else {
				usedCapacity += length;
            }

			return UploadResult.OK;

		} finally {
			broadcastAuthorizationState();
			t = System.currentTimeMillis() - t;
			if (logger.info()) {
				logger.info("::upload() took " + t + " millisecond(s)");
			}
            Bundle metrics = new Bundle();
            metrics.putString("content_type", "cloud api usage");
            metrics.putString("item_id", "OneDrive::upload");
            appDelegate.requestLogEvent("select_content", metrics);
		}
	}

	/**
	 * Closes the batch opened by startUploadBatch: logs its duration, writes the accumulated used
	 * bytes to the device and requests one sync for all uploads in it.
	 */
	@Override
	public void endUploadBatch() {
		long t = System.currentTimeMillis()  - uploadBatchStartTime;
		if (logger.info()) {
			logger.info(">>>>>batch upload took " + t + " millisecond(s)");
		}

		inUploadBatch = false;

		device.setUsedCapacityInBytes(usedCapacity);
		requestSync();
	}

	@Override
	public boolean isRangeDownloadSupported() {
		return true;
	}

	@Override
	public CloudStreamInfo getFile(String storageGatewayFileId) throws FileNotFoundException {
		return getFile(storageGatewayFileId, null);
	}

	@Override
	public CloudStreamInfo getFile(ASPFile file) throws FileNotFoundException {
		return getFile(file, null);
	}

	/**
	 * Accepts only CloudFile; the source media id must exist, but the download itself goes by the
	 * file's cloud id through getFile(int, String, String, String), which uses only that id and
	 * the range.
	 */
	@Override
	public CloudStreamInfo getFile(ASPFile file, String contentRange) throws FileNotFoundException {
		if (!(file instanceof CloudFile)) {
			throw new FileNotFoundException("not a CloudFile!");
		}
		final CloudFile cloudFile = (CloudFile) file;
		final Metadata.Id sourceMediaIdObj = getSourceMediaId(cloudFile);

		if (null == sourceMediaIdObj) {
			throw new FileNotFoundException("file does not have a sourceMediaId");
        }

		final String sourceMediaId = sourceMediaIdObj.toString();
		final MediaType mediaType = MediaType.forFile(cloudFile);

		// A file no MediaType matches is passed as media code 0.
		final CloudStreamInfo streamInfo = getFile(null == mediaType ? 0 : mediaType.aspMediaType, sourceMediaId, cloudFile.getCloudId(), contentRange);

		return streamInfo;
	}

	@Override
	public CloudStreamInfo getFile(int aspMediaType, String sourceUrl, String sourceId) throws FileNotFoundException {
		return getFile(aspMediaType, sourceUrl, sourceId, null);
	}

	/**
	 * aspMediaType and sourceUrl only appear in the log line; the stream comes from
	 * getFile(sourceId, contentRange) and a metric event is logged after it returns.
	 */
	@Override
	public CloudStreamInfo getFile(int aspMediaType, String sourceUrl, String sourceId, String contentRange) throws FileNotFoundException {
		logger.info(mClassName + "::getFile(ISSS), sourceUrl = " + sourceUrl + ", sourceId = " + sourceId + ", contentRange = " + contentRange);

        CloudStreamInfo stream = getFile(sourceId, contentRange);
        Bundle metrics = new Bundle();
        metrics.putString("content_type", "cloud api usage");
        metrics.putString("item_id", "OneDrive::getFile");
        appDelegate.requestLogEvent("select_content", metrics);

        return stream;
	}

    /**
     * Removes every "//" from the source id before copying, so "a//b" becomes "ab";
     * parentDirectoryId takes no part. A sync is requested whether or not authorization succeeded,
     * exceptions are printed and the last value of rv is returned, and metrics are logged in
     * finally.
     */
    public boolean copyFile(String parentDirectoryId, final String sourceId, String newParentPath,
            String newName) {
        long t = System.currentTimeMillis();
        boolean rv = false;
        logger.info("CloudStorageBase::copyFile(" + sourceId + ") starting");

        try {
            rv = getAuthorization();
            if (rv) {
                String source = sourceId.replace("//", "");
                T context = getContext();
                rv = context.copyFile(source, newParentPath, newName);

                logger.info("CloudStorageBase::copyFile() will return = " + rv);
            }

            requestSync();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            broadcastAuthorizationState();
            t = System.currentTimeMillis() - t;
            logger.info("CloudStorageBase::copyFile(" + sourceId + ") took " + t
                    + " millisecond(s)");

            Bundle metrics = new Bundle();
            metrics.putString("content_type",
                    "cloud api usage");
            metrics.putString("item_id",
                    "OneDrive::copyFile");
            appDelegate.requestLogEvent("select_content",
                    metrics);
        }
        return rv;

    }

	/**
	 * The cached CloudFile is found through the parent directory's cloud id before authorizing, so
	 * the remote move gets the local object. An unknown directory id lands in the catch block and
	 * the method returns false without requesting a sync.
	 */
	public boolean moveFile(String directoryId, final String sourceId, String parentPath) {
		long t = System.currentTimeMillis();
		boolean rv = false;

		try {
			if (logger.info()) {
				logger.info("::moveFile(" + sourceId + ") starting");
			}

            CloudDirectory parentDir = context.getDatabaseHelper().getDirectoryByCloudId(context, directoryId);
            parentDir.holdFiles();
            CloudFile cloudFile = parentDir.getFileByCloudId(sourceId);

			rv = getAuthorization();
			if (rv) {
				T context = getContext();
				rv = context.moveFile(sourceId, parentPath, cloudFile);
			}
			requestSync();

		} catch (Exception e) {
            logger.error("::moveFile Failed : " + e.getMessage());
		}
        finally {
			broadcastAuthorizationState();
			t = System.currentTimeMillis() - t;
			if (logger.info()) {
				logger.info("::moveFile(" + sourceId + ") took " + t + " millisecond(s)");
			}
            Bundle metrics = new Bundle();
            metrics.putString("content_type", "cloud api usage");
            metrics.putString("item_id", "OneDrive::moveFile");
            appDelegate.requestLogEvent("select_content", metrics);
		}

		return rv;
	}

	/**
	 * With a directory id the cached CloudFile is renamed in memory before the remote call;
	 * without one a detached CloudFile carrying only the new name is used. After a successful
	 * rename of a folder, its stored full path feeds a RenameInfo that the next metadata sync can
	 * read: "/Docs/old" renamed to "new" records "/Docs/new".
	 */
	public boolean renameFile(String directoryId, final String sourceId, String newName) {
		long t = System.currentTimeMillis();
		boolean rv = false;

		try {
			if (logger.info()) {
				logger.info("::renameFile(" + sourceId + ") starting");
			}

            CloudFile cloudFile;

            if (directoryId != null) {
                CloudDirectory parentDir = context.getDatabaseHelper().getDirectoryByCloudId(context, directoryId);
                parentDir.holdFiles();
                cloudFile = parentDir.getFileByCloudId(sourceId);
                cloudFile.setName(newName);
            } else {
                cloudFile = new CloudFile(context, null, newName);
            }

			rv = getAuthorization();
			if (rv) {
				// Same "//" removal as copyFile before the id reaches the context.
				String source = sourceId.replace("//", "");
				rv = context.renameFile(source, cloudFile);
			}

			if(rv) {
				// The none type reads the device's generic Files table, so folders and files are
				// both found by source media id.
				Metadata fileMetadata = getFileMetadata(MediaType.none, sourceId);
				if((fileMetadata.mimeType).equalsIgnoreCase(DIR_MIMETYPE)) {
					if(fileMetadata.fullPath != null) {
						renamedDirInfo = new RenameInfo(fileMetadata.fullPath, newName);
					}
				}
			}
			requestSync();

		} catch (Exception e) {
            logger.error("::renameFile Failed : " + e.getMessage());
		}
        finally {
			broadcastAuthorizationState();
			t = System.currentTimeMillis() - t;
			if (logger.info()) {
				logger.info("::renameFile(" + sourceId + ") took " + t + " millisecond(s)");
			}
            Bundle metrics = new Bundle();
            metrics.putString("content_type", "cloud api usage");
            metrics.putString("item_id", "OneDrive::renameFile");
            appDelegate.requestLogEvent("select_content", metrics);
		}

		return rv;
	}

	/**
	 * Resolves the directory from the database, or by walking its path, which throws
	 * IllegalArgumentException for an invalid one, then deletes the listed files in order and
	 * stops at the first failure; the result counts deletions that succeeded before it. With three
	 * ids where the second fails, 1 is returned. Interrupted and IO exceptions are rethrown after
	 * logging, other exceptions only end the loop, and change notifications go out only when
	 * something was deleted. An empty directory id returns 0 at once.
	 */
	@Override
	public int deleteFiles(String storageGatewayDirectoryId, ASPFileSortType sortType, String... storageGatewayFilesToDelete) throws InterruptedException, IOException {
		int numFilesDeleted = 0;
		if (StringUtils.isNotEmpty(storageGatewayDirectoryId)) {
            CloudDirectory directory = context.getDatabaseHelper().getDirectoryByCloudId(context, storageGatewayDirectoryId);
			if (directory == null) {
                directory = getDirectoryNotInDatabase(storageGatewayDirectoryId);
			}
			if (directory != null) {
                // Paired with releaseFiles in the finally block so the directory's file list is
                // released even when a delete throws.
                directory.holdFiles();
				try {
					for (; numFilesDeleted < storageGatewayFilesToDelete.length; numFilesDeleted++) {
						boolean result = deleteFileFromDirectory(directory, storageGatewayFilesToDelete[numFilesDeleted]);
						if (!result) {
							break;
						}
					}
				} catch (Exception e) {
					logger.error("::deleteFiles Failed to delete files: " + Arrays.toString(storageGatewayFilesToDelete) + " in directory:" + storageGatewayDirectoryId, e);
					if (e instanceof InterruptedException) {
						throw (InterruptedException) e;
					} else if (e instanceof IOException) {
						throw (IOException) e;
					}
				} finally {
                    directory.releaseFiles();
				}
				if (numFilesDeleted > 0) {
					ContentResolver cr = getApplicationContext().getContentResolver();
					cr.notifyChange(CloudGatewayMediaStore.FileBrowser.FileList.getFileListUri(getCloudDevice().getId(), storageGatewayDirectoryId), null);
					cr.notifyChange(CloudGatewayMediaStore.FileBrowser.DirectoryInfo.getDirectoryInfoUri(getCloudDevice().getId(),storageGatewayDirectoryId), null);
				}
			}
		}
		return numFilesDeleted;
	}

    /**
     * Stays in force until the next sync() resets it; meanwhile synced metadata is not written to
     * the provider.
     */
    public void blockWritingToDB() {
        blockWritingToDB = true;
    }

    @Override
    public boolean isCloudStorageSyncRunning() {
        return syncRunning.get();
    }

    /**
     * Only the last path segment is used, as a name looked up in the given directory:
     * "/Photos/a.jpg" deletes a.jpg. A name not found counts as success, so files already gone do
     * not stop deleteFiles.
     */
    protected boolean deleteFileFromDirectory(CloudDirectory currentDirectory, String storageGatewayFileId) throws Exception {
        String decodedGatewayFileId = decodeStorageGatewayFileId(storageGatewayFileId);
        String filePath = Metadata.Id.getFilePathFromSourceMediaId(decodedGatewayFileId);
        String[] filePathSegments = filePath.split("\\/");
        CloudFile file;
        boolean result = false;
        if (filePathSegments.length > 0) {
            String fileName = filePathSegments[filePathSegments.length - 1];
            file = currentDirectory.getFile(fileName);
            if (file != null) {
                result = deleteFile(file);
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Deletes by cloud id alone through a detached CloudFile with no parent, so no in-memory
     * directory is updated; any exception is logged and gives false. The metric event is logged
     * after the attempt.
     */
    public boolean deleteFile(int aspMediaType, String sourceUrl,
            String sourceId) {
        logger.info("CloudStorageBase::deleteFile(ISS), sourceUrl = "
                + sourceUrl + ", sourceId = " + sourceId);
        CloudFile file = new CloudFile(getContext(), null, null);
        file.setCloudId(sourceId);
        boolean rv = false;

        try {
            rv = deleteFile(file);
        } catch (Exception e) {
            if (logger.error()) {
                logger.error("exception deleting file", e);
            }
        }
        Bundle metrics = new Bundle();
        metrics.putString("content_type",
                "cloud api usage");
        metrics.putString("item_id",
                "OneDrive::deleteFile");
        appDelegate.requestLogEvent("select_content",
                metrics);

        return rv;
    }

	/**
	 * On CloudUnauthorizedException the method reauthorizes once and retries; a second
	 * unauthorized error gives false, while other exceptions propagate after the finally block
	 * broadcasts the state. On success the file is removed from its parent's in-memory list, and a
	 * sync is requested whenever no exception escaped.
	 */
	public boolean deleteFile(CloudFile file) throws Exception {
		long t = System.currentTimeMillis();

		boolean rv;
		try {
			if (logger.info()) {
				String fileCloudId = file.getCloudId();
				logger.info("::deleteFile(" + fileCloudId + ") starting");
			}

			rv = getAuthorization();
			if (rv) {
				T context = getContext();
				try {
					rv = context.deleteFile(file);
				} catch (CloudUnauthorizedException e) {
					if (logger.info()) {
						logger.info("authorization lost, reauthorizing");
					}
					rv = getAuthorization();
					if (rv) {
						try {
							rv = context.deleteFile(file);
						} catch (CloudUnauthorizedException e2) {
							if (logger.error()) {
								logger.error("delete file request not authorized after retry", e2);
							}
							rv = false;
						}
					}
				}
			}

			if (rv) {
				CloudDirectory parentDirectory = file.getParent();
				if (null != parentDirectory) {
					parentDirectory.removeFile(file);
				}
			}

			requestSync();
		} finally {
			broadcastAuthorizationState();
			t = System.currentTimeMillis() - t;
			if (logger.info()) {
				logger.info("::deleteFile() took " + t + " millisecond(s)");
			}
		}

		return rv;
	}

	@Override
	public boolean finishedDeleteGroup() {
		return true;
	}

	/**
	 * When true, gateway file ids are path strings wrapped in URL-safe Base64; when false they are
	 * the plain paths.
	 */
	protected abstract boolean idsUseBase64();

	/**
	 * Per-file upload limit in bytes; zero or a negative value disables the size check in upload.
	 */
	public abstract long getMaximumFileSize();

	public CloudDevice getCloudDevice() {
		return device;
	}

	public CloudStorageAppDelegate getStorageAppDelegate() {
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

	/**
	 * Both callback accessors throw unless overridden; getAuthorization calls getCallbackURL and
	 * startOAuth calls getCallbackFilter on the OAuth gateway path, so a subclass using that path
	 * has to supply them.
	 */
	protected String getCallbackURL() {
		throw new UnsupportedOperationException();
	}

	protected IntentFilter getCallbackFilter() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The static type here is CloudFile, so getMetadataId picks the name overload even when the
	 * file is a directory; the parent is resolved by path in the overload below.
	 */
	protected Metadata.Id getSourceMediaId(CloudFile file) {
		final String metadataId = getMetadataId(file);
		return getSourceMediaId(file, metadataId);
	}
    public void setFileStorageGatewayId(CloudFile file, String filePath) {
    }
	/**
	 * An id with an empty parent part, built from the cloud id alone.
	 */
	protected Metadata.Id getSourceMediaId(String cloudId) {
		return new Metadata.Id("", cloudId);
	}

	/**
	 * Combines the parent's metadata id with this file's; a file without a parent gets an empty
	 * parent part. For a.jpg inside a directory whose path is /Photos, the parts are "/Photos" and
	 * "a.jpg". A null metadata id throws at once.
	 */
	protected Metadata.Id getSourceMediaId(CloudFile file, String metadataId) {
		if (metadataId == null) {
			throw new RuntimeException("metadataId is null!!!");
		}
		final String metadataParentId;
		{
			final CloudDirectory parent = file.getParent();
			// parent has the static type CloudDirectory, so Java overload resolution picks the
			// path-based getMetadataId here.
			metadataParentId = null == parent ? "" : getMetadataId(parent);
		}
		return new Metadata.Id(metadataParentId, metadataId);
	}

	protected String getMetadataId(CloudDirectory directory) {
		return directory.getPath();
	}

	/**
	 * A null file gives an empty id rather than throwing.
	 */
	protected String getMetadataId(CloudFile file) {
		return file != null ? file.getName() : "";
	}

	/**
	 * Same source media id and media code derivation as getFile(ASPFile, String), then handed to
	 * the string-based overload; only the path part of the id ends up in the result.
	 */
	@Override
	public String getStorageGatewayFileId(final ASPFile file) throws FileNotFoundException {
		if (!(file instanceof CloudFile)) {
			throw new FileNotFoundException("not a CloudFile!");
		}
		final CloudFile cloudFile = (CloudFile) file;
		final Metadata.Id sourceMediaIdObj = getSourceMediaId(cloudFile);

		if (null == sourceMediaIdObj) {
			throw new FileNotFoundException("file does not have a sourceMediaId");
        }

		final String sourceMediaId = sourceMediaIdObj.toString();
		final MediaType mediaType = MediaType.forFile(cloudFile);

		String storageGatewayFileId = getStorageGatewayFileId(null == mediaType ? 0 : mediaType.aspMediaType, sourceMediaId, null);

		return storageGatewayFileId;
	}

	/**
	 * Extracts the file path from the source media id and, when ids use Base64, encodes its bytes
	 * in the platform default charset with the URL-safe alphabet and no line wraps, so the id can
	 * sit in a URI. decodeStorageGatewayFileId reverses exactly this.
	 */
	@Override
	public String getStorageGatewayFileId(int aspMediaType, String sourceUrl, String sourceId) {
		String id = Metadata.Id.getFilePathFromSourceMediaId(sourceUrl);
		if (idsUseBase64()) {
			id = Base64.encodeToString(id.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		}

		return id;
	}

	/**
	 * Uses the same flags as the encoder; with idsUseBase64 false the id is returned unchanged.
	 */
	protected String decodeStorageGatewayFileId(String storageGatewayId) {
		if (idsUseBase64()) {
			storageGatewayId = new String(Base64.decode(storageGatewayId, Base64.URL_SAFE | Base64.NO_WRAP));
		}

		return storageGatewayId;
	}

	/**
	 * Same root-down path walk as getDirectoryNotInDatabase, then a browser initialised on the
	 * directory found, passing forceReload through; a missing or non-folder segment throws
	 * IllegalArgumentException.
	 */
	protected CloudFileBrowser getFileBrowser(String storageGatewayId, ASPFileSortType sort, String nameFilter, boolean forceReload) throws InterruptedException, IOException {
        CloudFile file;
        String decodedGatewayFileId = decodeStorageGatewayFileId(storageGatewayId);

        CloudDirectory directory = getRootDirectory();
        String filePath = Metadata.Id.getFilePathFromSourceMediaId(decodedGatewayFileId);
        String[] filePathSegments = filePath.split("\\/");
        for (String filePathSegment : filePathSegments) {
            if (!StringUtils.isEmpty(filePathSegment)) {
                file = directory.getFile(filePathSegment);
                if (!(file instanceof CloudDirectory)) {
                    throw new IllegalArgumentException("invalid storageGatewayId: " + decodedGatewayFileId);
                } else {
                    directory = (CloudDirectory) file;
                }
            }
        }

        CloudFileBrowser rv = (CloudFileBrowser) getCloudStorageFileBrowser();
        rv.init(directory, sort, nameFilter, forceReload);
        return rv;
	}

	/**
	 * Downloads by file id with an optional range. An unauthorized error triggers one
	 * reauthorization and one retry; any exception is handed to the context's
	 * throwFileNotFoundException. Returns null when authorization fails, and broadcasts the
	 * authorization state in finally.
	 */
	@Override
	public CloudStreamInfo getFile(String fileId, String contentRange) throws FileNotFoundException, IllegalStateException {
		CloudStreamInfo stream = null;
		long t = System.currentTimeMillis();
		if (logger.info()) {
			logger.info("::getFile(" + fileId + ") starting");
		}
		try {
			if (getAuthorization()) {
				try {
					stream = context.getFile(fileId, contentRange);
				} catch (CloudUnauthorizedException e) {
					if (logger.info()) {
						logger.info("authorization lost, reauthorizing");
					}
					if (getAuthorization()) {
						stream = context.getFile(fileId, contentRange);
					}
				}
			}
		} catch (Exception e) {
			context.throwFileNotFoundException(e);
		} finally {
			broadcastAuthorizationState();
			t = System.currentTimeMillis() - t;
			if (logger.info()) {
				logger.info("::getFile() took " + t + " millisecond(s)");
			}
		}

		return stream;
	}

	protected boolean bypassStorageGateway() {
		return bypassStorageGateway;
	}

	/**
	 * Subclass hook giving the authorization state when the storage gateway is bypassed.
	 */
	protected abstract CloudContext.AuthorizationState getAuthorizationInDevice();

	/**
	 * Returns true at once when the context's access token checks out. Otherwise, with
	 * bypassStorageGateway set, the in-device state decides; else, with a gateway helper, the
	 * gateway token is tried first and then, by authType, a pending OAuth token, an OAuth browser
	 * launch or a user/password login. With neither bypass nor a helper it returns false. Apart
	 * from the early return on a login connection failure, the state is broadcast before
	 * returning, with a sign-in failure reason when one was mapped.
	 */
	protected boolean getAuthorization() {
        logger.error("CloudStorageBase:: getAuthorization() called");

		CloudContext.AuthorizationState authState;
		SignInFailure failureReason = null;

		try {
			++numberOfAuthorizeRequests;
			boolean authorized = context.checkAccessToken();
			if (!authorized) {
				if (bypassStorageGateway) {
					authState = getAuthorizationInDevice();
					authorized = setAndCheckAuthorizationState(authState);
				} else if (null != storageGatewayHelper) {

					authState = getAuthorizationFromStorageGateway();
					authorized = setAndCheckAuthorizationState(authState);

					if (!authorized) {
						switch (authType) {
                            case OAUTH10:
                            case OAUTH20:
								// A token from setAuthorizationToken is used once: it and the
								// cached OAuth URL are cleared before verification, so a failed
								// verification needs a new OAuth round.
								String token = authorizationToken;
								if (null != token) {
									authorizationToken = null;
									oAuthURL = null;

									authorized = verifyAuthorizationWithStorageGateway(token);

									if (authorized) {
										authState = getAuthorizationFromStorageGateway();
										authorized = setAndCheckAuthorizationState(authState);
									}
								} else if (uiCanLaunchOAuth) {
									if (null == oAuthURL) {
										authState = getAuthorizationFromStorageGateway();
										authorized = setAndCheckAuthorizationState(authState);
										if (!authorized) {
											if (logger.debug()) {
												logger.debug("getting OAUth URL");
											}

											callbackURL = getCallbackURL();
                                            logger.error("CloudStorageBase::getAuthorization(): callbackURL : "+callbackURL);
											StorageLoginInfo loginInfo = null;
											try {
												loginInfo = storageGatewayHelper.getOAuthURL(type.name, callbackURL);
											} catch (Exception e) {
												if (logger.error()) {
													logger.error("exception getting OAuth URL", e);
												}

												// A failed URL fetch records DUNNO, and with
												// loginInfo still null no browser is started.
												authorized = setAndCheckAuthorizationState(CloudContext.AuthorizationState.DUNNO);
											}

											if (null != loginInfo) {
												oAuthURL = loginInfo.getOAuthURL();
                                                logger.error("CloudStorageBase::getAuthorization(): oAuthURL : "+oAuthURL);
                                            }
										}
									} else {
										if (logger.debug()) {
											logger.debug("already have OAuth URL");
										}
									}
									if (null != oAuthURL) {

										if (logger.debug()) {
											logger.debug("starting OAuth");
										}
									
										startOAuth(oAuthURL, callbackURL);
									}
								}
								break;
                            // Credentials come from the device. Without both user id and password
                            // no login is attempted and the result stays false; a connection
                            // failure returns false straight away without broadcasting.
                            case USER_PASSWORD:
                                CloudDevice device = getCloudDevice();
                                String userId = device.getWebStorageUserId();
                                context.setEmail(userId);
                                String password = device.getWebStoragePw();
                                if (userId != null && password != null) {
                                    StorageLoginInfo loginInfo;
                                    try {
                                        loginInfo = storageGatewayHelper.login(type.name, userId, password);
                                    } catch (ConnectException e) {
                                        if (logger.error()) {
                                            logger.error("exception logging in with storage gateway", e);
                                        }
                                        return false;
                                    }

                                    if (null != loginInfo) {
                                        if (loginInfo.isLoggedIn()) {
                                            userId = loginInfo.getLoginPeopleID();
                                            context.setUserId(userId);
                                            authState = getAuthorizationFromStorageGateway();
                                            authorized = setAndCheckAuthorizationState(authState);
                                        } else {
                                            // Login refused: the state becomes NO and the gateway
                                            // reason is mapped, so BAD_USERNAME_OR_PASSWORD
                                            // becomes INVALID_USERNAME_OR_PASSWORD,
                                            // ACCOUNT_NOT_ACTIVATED stays as is, and a null or
                                            // other reason becomes OTHER_FAILURE; the reason goes
                                            // out with the broadcast below.
                                            setAndCheckAuthorizationState(CloudContext.AuthorizationState.NO);
                                            StorageLoginInfo.LoginFailureType loginFailureReason = loginInfo.getLoginFailureReason();
                                            if (null == loginFailureReason) {
                                                failureReason = SignInFailure.OTHER_FAILURE;
                                            } else if (loginFailureReason == StorageLoginInfo.LoginFailureType.BAD_USERNAME_OR_PASSWORD) {
                                                failureReason = SignInFailure.INVALID_USERNAME_OR_PASSWORD;
                                            } else if (loginFailureReason == StorageLoginInfo.LoginFailureType.ACCOUNT_NOT_ACTIVATED) {
                                                failureReason = SignInFailure.ACCOUNT_NOT_ACTIVATED;
                                            } else {
                                                failureReason = SignInFailure.OTHER_FAILURE;
                                            }
                                        }
                                    }
                                }
                                break;
							default:
								break;
						}
					}
				}
			}

			broadcastAuthorizationState(failureReason);

			return authorized;
		} finally {
			if (logger.debug()) {
				logger.debug(numberOfAuthorizeRequests + " getAuthorization() request(s); " + numberOfGetTokenRequests + " getToken() request(s)");
			}
		}
	}

    public boolean setAndCheckAuthorizationState(CloudContext.AuthorizationState authorizationState) {
        return context.setAndCheckAuthorizationState(authorizationState);
    }
	protected void broadcastAuthorizationState() {
		broadcastAuthorizationState(null);
	}

	/**
	 * Reads the state from the context, keeps the device's signed-in flag in line with it (only
	 * YES counts as signed in) and broadcasts the state's own action, adding the failure reason
	 * when given.
	 */
	protected void broadcastAuthorizationState(SignInFailure failureReason) {
		CloudContext.AuthorizationState authState = getAuthorizationState();
		setIsSignedIn(authState == CloudContext.AuthorizationState.YES);
		broadcastMessage(authState.broadcast, failureReason);
	}

    /**
     * Convenience chain: this overload passes clearCache false, the next fetches the callback
     * filter, and the final overload sends the launch intent.
     */
    protected void startOAuth(String oAuthURL, String callbackURL) {
        logger.debug("CloudStorageBase::startOAuth(), url : " + oAuthURL);
        logger.debug("CloudStorageBase::startOAuth(), callbackURL : " + callbackURL);
        startOAuth(oAuthURL, callbackURL, false);
    }

	protected void startOAuth(String oAuthURL, String callbackURL, boolean clearCache) {
		IntentFilter callbackFilter = getCallbackFilter();
		startOAuth(oAuthURL, callbackFilter, clearCache);
	}

	protected final String getName() {
		return type.name;
	}

	protected final T getContext() {
		return context;
	}

	protected void setAccessToken(String accessToken) {
		context.setAndCheckToken(accessToken);
	}

	protected void setClientSecret(String clientSecret) {
		context.setClientSecret(clientSecret);
	}

	protected void setExpiryDate(Date date) {
		context.setExpiryDate(date);
	}

	protected CloudContext.AuthorizationState getAuthorizationState() {
		return context.getAuthorizationState();
	}

	public boolean checkAuthorization() {
		return context.checkAuthorization();
	}

	/**
	 * Stored for the next getAuthorization call on the OAuth gateway path, which consumes and
	 * clears it.
	 */
	public final void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	/**
	 * A connection failure counts as not verified instead of propagating.
	 */
	protected final boolean verifyAuthorizationWithStorageGateway(String token) {
		boolean authorized;
		try {
			authorized = storageGatewayHelper.verifyToken(type.name, "", token);
		} catch (ConnectException e) {
			authorized = false;
			if (logger.error()) {
				logger.error("exception verifying token", e);
			}
		}
		return authorized;
	}

	/**
	 * Copies token, secret and expiry from the gateway into the context, even when they are null,
	 * and maps a non-null token to YES and a null one to NO. A null answer from the gateway or a
	 * connection failure leaves the state DUNNO and the context untouched.
	 */
	protected final CloudContext.AuthorizationState getAuthorizationFromStorageGateway() {
		++numberOfGetTokenRequests;
		CloudContext.AuthorizationState authorizationState = CloudContext.AuthorizationState.DUNNO;
		StorageAuthenticationInfo authenticationInfo;
		try {
			authenticationInfo = storageGatewayHelper.getToken("skydrive");
			if (null != authenticationInfo) {
				String token = authenticationInfo.getAccessToken();
				String tokenSecret = authenticationInfo.getAccessTokenSecret();
				Date expiryDate = authenticationInfo.getExpiry();

				setAccessToken(token);
				setClientSecret(tokenSecret);
				setExpiryDate(expiryDate);
				if (null != token) {
					authorizationState = CloudContext.AuthorizationState.YES;
				} else {
					authorizationState = CloudContext.AuthorizationState.NO;
                }
			}
		} catch (ConnectException e) {
			if (logger.error()) {
				logger.error("exception getting token from storage gateway", e);
			}
		}
		return authorizationState;
	}

	/**
	 * No-op without an app delegate. Otherwise it broadcasts the launch-browser action with the
	 * URL, the clear-cache flag, the callback filter and, when a device is set, its id.
	 */
	protected final void startOAuth(String oAuthURL, IntentFilter callbackFilter, boolean clearCache) {
		CloudStorageAppDelegate appDelegate = getStorageAppDelegate();
		if (null != appDelegate) {
			if (logger.verbose()) {
				logger.verbose("starting OAuth: URL=" + oAuthURL);
			}
            logger.info("CloudStorageBase:: startOAuth(), URL=" + oAuthURL);

			Intent intent = new Intent("cloudmanager.com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER");
			Integer deviceId = getDeviceId();
			if (null != deviceId) {
				intent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId.intValue());
			}
			intent.putExtra("OAUTH1_URI", oAuthURL);
			intent.putExtra("OAUTH1_CLEAR_CACHE", clearCache);
			intent.putExtra("OAUTH1_CALLBACK_FILTER", callbackFilter);
			appDelegate.sendBroadcastMessage(intent);
		}
	}

	/**
	 * The data model is only updated when the flag actually changes, so repeated broadcasts of the
	 * same state cause no writes.
	 */
	protected final void setIsSignedIn(boolean isSignedIn) {
		CloudDevice device = getCloudDevice();

		if (device.isWebStorageSignedIn() != isSignedIn) {
			device.setWebStorageSignedIn(isSignedIn);
			getDataModel().updateDevice(device);
		}
	}

	/**
	 * Reads the device flag that broadcastAuthorizationState maintains, not the token.
	 */
	public boolean isSignedIn() {
        logger.info("CloudStorageBase::isSignedIn(), return = "+getCloudDevice().isWebStorageSignedIn());
		return getCloudDevice().isWebStorageSignedIn();
	}

	public final CloudDirectory getRootDirectory() {
		return rootDirectory;
	}

	/**
	 * Refreshes the field from rootDirectory when the root doubles as app directory; otherwise
	 * returns whatever the last sync resolved, possibly null.
	 */
	protected final CloudDirectory getAppDirectory() {
		if (useRootForAppDirectory) {
			appDirectory = rootDirectory;
		}
        logger.info("CloudStorageBase::getAppDirectory(), return = "+appDirectory);
		return appDirectory;
	}

	protected final void requestSync() {
		requestSync(true);
	}

	/**
	 * ORs the request into syncMetadata so a later call with false cannot drop an earlier metadata
	 * request, then asks the delegate for a sync when one is set.
	 */
	public final void requestSync(boolean syncMetadata) {
		this.syncMetadata |= syncMetadata;
		logger.info("CloudStorageBase:: requestSync() : syncMetadata? " + this.syncMetadata);
		if (appDelegate != null) {
			appDelegate.requestSync();
		}
	}

	/**
	 * "Files" is the subfolder name of the none media type.
	 */
	protected final CloudDirectory getFilesDirectory() {
		return getAppSubdirectoryByName("Files");
	}

	/**
	 * Null when there is no app directory, the name is absent, or it names a plain file; the check
	 * before the cast keeps the cast from failing.
	 */
	protected final CloudDirectory getAppSubdirectoryByName(String subDirName) {
		CloudDirectory result = null;
		if (null != appDirectory) {
			CloudFile file = appDirectory.getFile(subDirName);
			if (file != null && !file.isDirectory()) {
				file = null;
			}
			result = (CloudDirectory) file;
		}
		return result;
	}

	/**
	 * One private preferences file per type, named after the short name, e.g. "onedrive" for
	 * ONE_DRIVE; all token and sync keys live there.
	 */
	private SharedPreferences getSharedPreferences() {
		final String prefsName = type.name;
		return appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	private String getDeltaSyncTokenFromPref() {
		logger.info("CloudStorageBase:: getDeltaSyncTokenFromPref() called");
		SharedPreferences prefs = getSharedPreferences();
		String deltaSyncTokenFromSharedPref = prefs.getString(DELTA_SYNC_TOKEN_ID, null);
		return  deltaSyncTokenFromSharedPref;
	}
    /**
     * Removing and then putting in the same editor replaces the value; passing null leaves the key
     * removed. commit writes synchronously, so the token is stored before the method returns.
     */
    private void setDeltaSyncTokenToPref(String deltaSyncToken) {
		logger.info("CloudStorageBase:: setDeltaSyncTokenToPref() called");
		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor editor = prefs.edit();

		String deltaSyncTokenPref = getDeltaSyncTokenFromPref();

		if (deltaSyncTokenPref != null) {
			editor.remove(DELTA_SYNC_TOKEN_ID);
		}
		if (deltaSyncToken != null) {
            editor.putString(DELTA_SYNC_TOKEN_ID, deltaSyncToken);
		}
		editor.commit();
	}

	/**
	 * apply writes asynchronously, unlike the commit used for tokens.
	 */
	protected void saveQuickSyncmodeInfoToPref(boolean quickSyncMode){
        logger.info("CloudStorageBase::saveQuickSyncmodeInfoToPref(), quickSyncMode = "+quickSyncMode);
        final SharedPreferences prefs = getSharedPreferences();
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(QUICK_SYNC_MODE, quickSyncMode);
        editor.apply();
    }

	/**
	 * Writes only when the value differs, using the null-safe comparison; a null id removes the
	 * key.
	 */
	protected final void setMetadataUserId(String metadataUserId) {
		if (!StringUtils.equals(this.metadataUserId, metadataUserId)) {
			final SharedPreferences prefs = getSharedPreferences();
			final SharedPreferences.Editor editor = prefs.edit();

			if (this.metadataUserId != null) {
				editor.remove(METADATA_USER_ID);
			}
			this.metadataUserId = metadataUserId;
			if (this.metadataUserId != null) {
				editor.putString(METADATA_USER_ID, this.metadataUserId);
			}
			editor.commit();
		}
	}

	/**
	 * Called by the context when its access token changes; the preference is rewritten only when
	 * it differs, and a null token removes the key. The same pattern follows for client secret,
	 * expiry date and refresh token.
	 */
	@Override
	public void newToken(String accessToken) {
		final SharedPreferences prefs = getSharedPreferences();
		final String tokenPref = prefs.getString(ACCESS_TOKEN_ID, null);
		if (!StringUtils.equals(accessToken, tokenPref)) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (tokenPref != null) {
				editor.remove(ACCESS_TOKEN_ID);
			}
			if (accessToken != null) {
				editor.putString(ACCESS_TOKEN_ID, accessToken);
			}
			editor.commit();
		}
	}

	@Override
	public void newClientSecret(String clientSecret) {
		final SharedPreferences prefs = getSharedPreferences();
		final String clientSecretPref = prefs.getString(ACCESS_SECRET_ID, null);
		if (!StringUtils.equals(clientSecret, clientSecretPref)) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (clientSecretPref != null) {
				editor.remove(ACCESS_SECRET_ID);
			}
			if (clientSecret != null) {
				editor.putString(ACCESS_SECRET_ID, clientSecret);
			}
			editor.commit();
		}
	}

	/**
	 * Expiry is stored as epoch milliseconds with 0 meaning absent, so a null date against a
	 * stored 0 compares equal and nothing is written.
	 */
	@Override
	public void newExpiryDate(Date expiryDate) {
		final SharedPreferences prefs = getSharedPreferences();
		final long expiryDatePref = prefs.getLong(EXPIRY_DATE_ID, 0L);
		final long expiryDateMS = expiryDate != null ? expiryDate.getTime() : 0L;
		if (expiryDateMS != expiryDatePref) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (expiryDatePref != 0L) {
				editor.remove(EXPIRY_DATE_ID);
			}
			if (expiryDate != null) {
				editor.putLong(EXPIRY_DATE_ID, expiryDate.getTime());
			}
			editor.commit();
		}
	}

	@Override
	public void newRefreshToken(String refreshToken) {
		final SharedPreferences prefs = getSharedPreferences();
		final String refreshTokenPref = prefs.getString(REFRESH_TOKEN_ID, null);
		if (!StringUtils.equals(refreshToken, refreshTokenPref)) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (refreshTokenPref != null) {
				editor.remove(REFRESH_TOKEN_ID);
			}
			if (refreshToken != null) {
				editor.putString(REFRESH_TOKEN_ID, refreshToken);
			}
			editor.commit();
		}
	}

	/**
	 * Clears the token and secret both on the context fields and in preferences; each key is
	 * removed through its own editor and commit only when present.
	 */
	public void resetAccessTokenAndSecret() {
		if (logger.info()) {
			logger.info("resetAccessTokenAndSecret() called");
		}
		final SharedPreferences prefs = getSharedPreferences();
		context.accessToken = null;
		context.accessSecret = null;
		final String accessTokenPref = prefs.getString(ACCESS_TOKEN_ID, null);
		final String accessSecretPref = prefs.getString(ACCESS_SECRET_ID, null);
		if (accessTokenPref != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			editor.remove(ACCESS_TOKEN_ID);
			editor.commit();
		}
		if (accessSecretPref != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			editor.remove(ACCESS_SECRET_ID);
			editor.commit();
		}
	}

	/**
	 * Same as above for the refresh token alone.
	 */
	public void resetRefreshToken() {
		if (logger.info()) {
			logger.info("resetRefreshToken() called");
		}
		final SharedPreferences prefs = getSharedPreferences();
		context.refreshToken = null;
		final String refreshTokenPref = prefs.getString(REFRESH_TOKEN_ID, null);
		if (refreshTokenPref != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			editor.remove(REFRESH_TOKEN_ID);
			editor.commit();
		}
	}

    /**
     * Loads one file's metadata using checkAuthorization, which delegates to the context, instead
     * of getAuthorization, so none of the gateway, OAuth or broadcast steps run here. A file
     * reported deleted counts as failure, an unauthorized error gets one recheck and retry, and
     * any other exception gives false. source only labels the log line.
     */
    protected final boolean loadFileMetadata(CloudContext context, CloudFile file, String source) {
        boolean authorized;
        try {
            authorized = checkAuthorization();
            if (authorized) {
                try {
                    authorized = context.loadFileMetaData(file);
                    if (!authorized || file.isDeleted()) {
                        authorized = false;
                    }
                } catch (CloudUnauthorizedException e) {
                    if (logger.info()) {
                        logger.info("authorization lost, reauthorizing");
                    }
                    authorized = checkAuthorization();
                    if (authorized) {
                        try {
                            authorized = context.loadFileMetaData(file);
                            if (!authorized || file.isDeleted()) {
                                authorized = false;
                            }
                        } catch (CloudUnauthorizedException e2) {
                            if (logger.error()) {
                                logger.error(source + " request not authorized after retry", e2);
                            }
                            authorized = false;
                        }
                    } else {
                        authorized = false;
                    }
                }
            }
        } catch (Exception e) {
            // any exception counts as a failure
            authorized = false;
        }
        return authorized;
    }
    /**
     * Thin delegation to the context's directory loader with the given listener; exceptions
     * propagate to the caller.
     */
    protected final boolean loadDirectoryFiles(CloudDirectory directory, CloudContext.AddFileListener addFileListener) throws Exception {
        T context = getContext();
        return context.loadDirectoryFiles(directory, addFileListener);
    }

    /**
     * Unknown media codes give null without touching the provider.
     */
    protected final Metadata getFileMetadata(int mediaType, String cloudId) {
		MediaType type = MediaType.byAspMediaType(mediaType);
		return null == type ? null : getFileMetadata(type, cloudId);
	}

	/**
	 * Returns the first row matching the source media id. An empty cursor gives null.
	 */
	protected final Metadata getFileMetadata(MediaType mediaType, String cloudId) {
		Metadata result = null;
		final ContentResolver contentResolver = getContentResolver();
		final String[] columnsToFetch = mediaType.columnNames;
		// Types without columns, such as caption, return null without querying.
		if (null != columnsToFetch) {
			final Uri uri = getDeviceContentUri(mediaType);
			final Cursor cursor = contentResolver.query(uri, columnsToFetch, "source_media_id= ?", new String[]{cloudId},
					null/* sortOrder */);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					result = metadataFromCursor(mediaType, cursor, Metadata.State.UNSEEN);
				}
				cursor.close();
			}
		}

		return result;
	}

    /**
     * Reads every row of the given type whose parent_cloud_id equals the argument, all marked
     * UNSEEN. An empty list, never null, comes back when nothing matches or the type has no
     * columns.
     */
    protected final ArrayList<Metadata> getChildrenMetadata(MediaType mediaType, String parentDirCloudId) {
        logger.info("CloudStorageBase::getChildrenMetadata(), mediaType = "+mediaType+", parentCloudId = "+parentDirCloudId);
        ArrayList<Metadata> metaList = new ArrayList<Metadata>();
        final ContentResolver contentResolver = getContentResolver();
        final String[] columnsToFetch = mediaType.columnNames;
        if (null != columnsToFetch) {
            final Uri uri = getDeviceContentUri(mediaType);
            Cursor cursor = contentResolver.query(uri, columnsToFetch, "parent_cloud_id= ?", new String[]{parentDirCloudId}, null);
            if (null != cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Metadata result = metadataFromCursor(mediaType, cursor, Metadata.State.UNSEEN);
                    metaList.add(result);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return metaList;
    }

	/**
	 * Adds the device id when a device is set and the failure reason when given; without a
	 * delegate the message is only logged at debug level.
	 */
	protected final void broadcastMessage(String intentAction, SignInFailure signInFailure) {
		if (logger.debug()) {
			logger.debug("broadcasting message: " + intentAction);
		}

		if (null != appDelegate) {
			Intent intent = new Intent(intentAction);
			if (null != device) {
				intent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
			}
			if (null != signInFailure) {
				intent.putExtra("cloudmanager.com.bridatix.asp.sync.SIGNIN_ERROR_KEY", signInFailure);
			}
			appDelegate.sendBroadcastMessage(intent);
		} else if (logger.debug()) {
			logger.debug("OOPS! no appDelegate!");
		}
	}

	/**
	 * Returns an existing child folder of that name, or a new in-memory CloudDirectory under the
	 * parent when the name is absent. A plain file holding the name, or a null parent, gives null,
	 * which sync() treats as fatal.
	 */
	private CloudDirectory initDirectory(CloudDirectory rootDirectory, String subdirectoryName) throws CloudUnauthorizedException {
        logger.info("CloudStorageBase::initDirectory(), parent = "+rootDirectory);
        logger.info("CloudStorageBase::initDirectory(), sub dir name = "+subdirectoryName);
		CloudDirectory directory = null;
		if (null != rootDirectory) {
			CloudFile file = rootDirectory.getFile(subdirectoryName);
            logger.info("CloudStorageBase::initDirectory(), file = "+file);

			if (null != file) {
				if (file.isDirectory()) {
					directory = (CloudDirectory) file;
				} else {
					directory = null;
				}
			} else {
				directory = new CloudDirectory(rootDirectory.getContext(), rootDirectory, subdirectoryName);

                logger.info("CloudStorageBase::initDirectory(), new directory = "+directory);
			}
		}
		return directory;
	}

	private boolean isEmptyDirectory(String syncFromId) {
		String tEmptyDirId = syncFromId;
		if (tEmptyDirId == null) {
			tEmptyDirId = "root";
		}
		return ((OneDriveContext) context).isEmptyDirectory(tEmptyDirId);
	}

	/**
	 * Hands one directory to the context's queue-based sync.
	 */
	private boolean syncDirectory(CloudFile files) {
        logger.info("CloudStorageBase::syncDirectory(), targetDir = "+files);
		return ((OneDriveContext) context).syncDirectoryWithBlockingQ(files);
	}

	/**
	 * Runs one metadata sync, delta when the context holds a delta token and full tree traversal
	 * otherwise. A delta pass goes through the media types in declaration order, skipping none,
	 * syncThisFirst and types without columns. A failed pass repeats only once a delta token has
	 * been seen, re-initialising the cache and re-checking the token each time. The resulting
	 * token is saved to preferences, and the rename info and syncThisFirst are cleared on the way
	 * out.
	 */
	private boolean syncMetadata() throws Exception {
		boolean success = true;
		boolean doDeltaSync = false;

		int tryCountDeltaSync = 0;
		totalAdded = 0;
		totalUnseen = 0;
		totalUnchanged = 0;
		totalChanged = 0;

		if (success) {
			do {
				((OneDriveContext) context).initCacheForSync();
                doDeltaSync = false;
                if (((OneDriveContext) context).getTokenForDeltaSync() != null) {
                    doDeltaSync = true;
                    ++tryCountDeltaSync;
                }

                if (!doDeltaSync) {
                    success = syncWithTreeTraversal();
                } else {
                    // order counts every constant, skipped ones included, so it is 0 only at
                    // image, the first constant; from audio onward an empty changed-items cache
                    // ends the loop early with success.
                    int order = 0;
					for (MediaType mediaType : MediaType.values()) {
                        if (mediaType != MediaType.none && mediaType != syncThisFirst && mediaType.columnNames != null) {
                            logger.error("-------------------------------------------------------------------------------");
                            logger.error("                               Try to sync MediaType :" + mediaType);
                            logger.error("-------------------------------------------------------------------------------");
                            logger.error("doDeltaSync set " + doDeltaSync);

                            // if delta sync items are zero then sync is completed
                            if (order > 0) {
                                if (((OneDriveContext) getContext()).changedItems_cache.isEmpty()) {
                                    logger.info("no items to sync !!");
                                    success = true;
                                    break;
                                }
                            }
                            success = syncMediaType(mediaType, doDeltaSync);
                            if (!success) {
                                break;
                            }
                        }
                        ++order;
                    }
                }
			} while (!success && tryCountDeltaSync > 0); //only try deltasync when we have token

            // After a full traversal, a signed-in account asks the context for a delta token so
            // the next sync can be a delta pass.
            if (success && !doDeltaSync) {
                if (isSignedIn()) {
                    ((OneDriveContext) context).getTokenForDeltaSyncFromSP();
                }
            }

			// Persists whatever token the context now holds; a null token removes the stored one.
			setDeltaSyncTokenToPref(((OneDriveContext) context).getTokenForDeltaSync());
		}

		renamedDirInfo = null;
        syncThisFirst = null;
		if (logger.debug()) {
			logger.debug("metadata totals: " + totalAdded + " added; " + totalUnseen + " unseen; " + totalUnchanged + " unchanged; " + totalChanged + " changed");
		}
		return success;
	}

	/**
	 * Full rebuild: deletes every file row for the device, seeds the context's directory queue
	 * with the root, and hands directories from the queue to syncDirectory until the queue yields
	 * null or the account is no longer signed in. The queue and file cache are dropped afterwards,
	 * and the method returns true in every case.
	 */
	private boolean syncWithTreeTraversal() {

		synchingWithTreeTraversal = true;
		logger.info("CloudStorageBase::syncWithTreeTraversal() called");
		deleteAllFileInfoFromDB();
        ((OneDriveContext) context).cloudDirListQToSync = new LinkedList<>();
        ((OneDriveContext) context).cloudDirListQToSync.add(getRootDirectory());
        CloudFile targetDir;
		while (true) {
			if (isSignedIn()) {
				targetDir = getDirectoryToSync();
				if (targetDir == null) {
					break;
				}
				syncDirectory(targetDir);
			} else {
				break;
			}
		}
		synchingWithTreeTraversal = false;
        ((OneDriveContext) context).cloudDirListQToSync = null;
        ((OneDriveContext) context).cloudFilesMap_cache.clear();
		return true;
	}

	private CloudFile getDirectoryToSync() {
        logger.info("CloudStorageBase::getDirectoryToSync() called");
        return ((OneDriveContext) context).getDirectoryFromQtoSync();
	}

	private int totalAdded;
    private int totalUnseen;
    private int totalUnchanged;
    private int totalChanged;

    /**
     * Loads the stored rows for one type, then runs either the context's delta sync or a full
     * synchronizer pass against them. On success the resulting states are written to the provider
     * unless writing is blocked. The synchronizer field is cleared after the pass returns.
     */
    private boolean syncMediaType(MediaType mediaType, boolean doDeltaSync) throws Exception {
		final Map<String, Metadata> aspMetadata = getMetadata(mediaType, doDeltaSync);
		boolean success = null != aspMetadata;

		if (success) {
			metadataSynchronizer = new MetadataSynchronizer(this, mediaType, aspMetadata, appDirectory);

            if (doDeltaSync) {
                success = ((OneDriveContext) getContext()).doDeltaSync(metadataSynchronizer);
                logger.info("CloudStorageBase::syncMediaType(), doDeltaSync() returns = " + success);
            } else {
                success = metadataSynchronizer.sync();
            }
			if (success) {
                if (!blockWritingToDB) {
                    postProcessMetadata(aspMetadata, mediaType, metadataSynchronizer.captionAndIndexFiles);
                }
			}
            metadataSynchronizer = null;
		}

		return success;
	}

	/**
	 * Turns each entry's state into provider operations: ADDED becomes an insert into the type's
	 * content URI with values built for this device's id, UNSEEN a delete by source_media_id on
	 * the device URI, CHANGED an update by source_media_id plus audio genres for code 2, UNCHANGED
	 * nothing. Operations are applied in batches of up to 250 and the rest at the end; a failing
	 * batch is logged and dropped. The per-state counts are added to the pass totals.
	 */
	private void postProcessMetadata(Map<String, Metadata> aspMetadata, MediaType mediaType, Map<String, Metadata.Id> captionAndIndexFiles) {

		int added = 0, unseen = 0, unchanged = 0, changed = 0;
		// for each file, if we did not update it, update the DB appropriately
		final Iterator<Map.Entry<String, Metadata>> it = aspMetadata.entrySet().iterator();
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
		while (it.hasNext()) {
			final Map.Entry<String, Metadata> fileEntry = it.next();
			final String fileId = fileEntry.getKey();
			final Metadata metadata = fileEntry.getValue();
			if (null != metadata) {
				// Only captioned types (video) match caption files, and rows no longer seen are
				// skipped since they are about to be deleted; a new caption can turn UNCHANGED
				// into CHANGED here, before the switch reads the state.
				if (metadata.state != Metadata.State.UNSEEN && mediaType.captioned) {
					findCaptionAndIndex(metadata, captionAndIndexFiles);
				}
				final ContentResolver contentResolver = getContentResolver();
				switch (metadata.state) {
				case ADDED:
					++added;
					try {
						final ContentValues values = metadata.toContentValues(mediaType, getDeviceId());
						final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(mediaType.aspContentUri).withValues(values);
						operationList.add(builder.build());
					} catch (Exception e) {
						if (logger.error()) {
							logger.error("exception inserting metadata", e);
						}
					}
					break;
				case UNSEEN:
					++unseen;
					try {
						final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(getDeviceContentUri(mediaType))
								.withSelection("source_media_id = ?", new String[]{metadata.id.toString()});
						operationList.add(builder.build());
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
						final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getDeviceContentUri(mediaType)).withValues(values)
								.withSelection("source_media_id = ?", new String[]{metadata.id.toString()});
						operationList.add(builder.build());
						// audio genre
						if (null != metadata.genres && mediaType.aspMediaType == 2) {
							ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(contentResolver, operationList, metadata.genres, getDeviceId(),
									metadata.id.toString());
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

				// Flush point: once 250 operations are pending they are applied and the list is
				// cleared in finally, so a failed batch is not retried.
				if (operationList.size() >= BULK_OPERATION_LIMIT) {
					try {
						contentResolver.applyBatch(ASPMediaStore.AUTHORITY, operationList);
					} catch (RemoteException re) {
						if (logger.error()) {
							logger.error("exception updating metadata", re);
						}
					} catch (OperationApplicationException oae) {
						if (logger.error()) {
							logger.error("exception updating metadata", oae);
						}
					} finally {
						operationList.clear();
					}
				}
			} else if (logger.error()) {
				logger.error("file " + fileId + " metadata not in Map<> when it should have been!");
			}
		}
		if (operationList.size() > 0) {
			try {
				contentResolver.applyBatch(ASPMediaStore.AUTHORITY, operationList);
			} catch (RemoteException re) {
				if (logger.error()) {
					logger.error("exception updating metadata", re);
				}
			} catch (OperationApplicationException oae) {
				if (logger.error()) {
					logger.error("exception updating metadata", oae);
				}
			} finally {
				operationList.clear();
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
	 * Looks for caption files sharing the media file's base name. The base keeps the dot, so
	 * "movie.mp4" gives "movie." and each caption type's extension is appended to it. A type that
	 * needs an index is skipped unless its index file is also present. Names without a dot are
	 * ignored, and when several types match, the last matching type in the enum's order wins.
	 */
	private void findCaptionAndIndex(final Metadata metadata, final Map<String, Metadata.Id> captionAndIndexFiles) {
		final String fileName = metadata.displayName;
		if (null != fileName) {
			final int dotIndex = fileName.lastIndexOf('.');
			if (dotIndex >= 0) {
				final String nameBase = fileName.substring(0, dotIndex + 1);
				for (Metadata.Caption.Type type : Metadata.Caption.Type.values()) {
					final String captionFileName = nameBase + type.extension;
					final Metadata.Id captionSourceMediaId = captionAndIndexFiles.get(captionFileName);
					if (null != captionSourceMediaId) {
						Metadata.Id indexSourceMediaId = null;
						if (type.requiresIndex()) {
							final String captionIndexFileName = nameBase + type.indexExtension;
							indexSourceMediaId = captionAndIndexFiles.get(captionIndexFileName);
							if (null == indexSourceMediaId) {
								continue;
							}
						}
						final Metadata.Caption caption = new Metadata.Caption(type, captionSourceMediaId, indexSourceMediaId);
						// Marks an unchanged row as changed only when the caption actually
						// differs, so postProcessMetadata issues an update for it.
						if (metadata.state == Metadata.State.UNCHANGED && !metadata.caption.equalTo(caption)) {
							metadata.state = Metadata.State.CHANGED;
						}
						metadata.caption = caption;
					}
				}
			}
		}
	}

	/**
	 * Builds a map from source media id to stored metadata for one type. Delta sync starts every
	 * row as UNCHANGED, so only rows the delta touches are written; full sync starts them UNSEEN,
	 * so rows the synchronizer does not see are deleted. A later row with a duplicate id replaces
	 * the earlier one in the map.
	 */
	private Map<String, Metadata> getMetadata(MediaType mediaType, boolean doDeltaSync) {
		final Map<String, Metadata> result = new HashMap<>();
		final ContentResolver contentResolver = getContentResolver();
		final String[] columnsToFetch = mediaType.columnNames;
		if (null != columnsToFetch) {
			final Uri uri = getDeviceContentUri(mediaType);
			Cursor cursor = contentResolver.query(uri, columnsToFetch, null /* selection */, null /* selectionArgs */, null/* sortOrder */);
			if (null != cursor) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
                    Metadata meta;
                    if (doDeltaSync) {
                        meta = metadataFromCursor(mediaType, cursor, Metadata.State.UNCHANGED);
                    } else {
                        meta = metadataFromCursor(mediaType, cursor, Metadata.State.UNSEEN);
                    }
                    result.put(meta.id.toString(), meta);
					cursor.moveToNext();
				}

				cursor.close();
			}

			// Genre rows come sorted by source_media_id, so each run of equal ids is collected
			// into one array: rows (Rock, A), (Pop, A), (Jazz, B) give A [Rock, Pop] and B [Jazz].
			// The last run is attached after the loop, and ids not in the map are ignored.
			if (mediaType.aspMediaType == 2) {
				cursor = contentResolver.query(ASPMediaStore.Audio.Genres.Members.getContentUriForDevice(getDeviceId().intValue()),
						new String[]{"name", "source_media_id"}, null,
						null, "source_media_id");
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						String mediaId = null;
						final ArrayList<String> genresList = new ArrayList<>();
						do {
							final String genre = cursor.getString(0);
							final String genMediaId = cursor.getString(1);
							if (null != mediaId && !mediaId.equals(genMediaId)) {
								final String[] tmpArray = genresList.toArray(new String[genresList.size()]);
								final Metadata tmpMetadata = result.get(mediaId);
								if (null != tmpMetadata) {
									tmpMetadata.genres = tmpArray;
								}
								genresList.clear();
							}
							mediaId = genMediaId;
							genresList.add(genre);
						} while (cursor.moveToNext());

						if (genresList.size() > 0) {
							final Metadata tmpMetadata = result.get(mediaId);
							if (null != tmpMetadata) {
								tmpMetadata.genres = genresList.toArray(new String[genresList.size()]);
							}
						}
					}

					cursor.close();
				}
			}
		}

		return result;
	}

	/**
	 * Deletes every row for this device from the generic Files table; a device must be set, since
	 * its id is read directly.
	 */
	public void deleteAllFileInfoFromDB() {
		final String where = "device_id= ?";
		final String[] selectionArgs = new String[]{
				getDeviceId().toString()
		};

		final ContentResolver contentResolver = getContentResolver();
		final Uri uri = getDeviceContentUri(MediaType.none);

		int cnt = contentResolver.delete(uri, where, selectionArgs);

        logger.info("CloudStorageBase::deleteAllFileInfoFromDB(), deviceId = "+getDeviceId().toString()+", "+cnt+" files deleted");
    }

	/**
	 * Maps a type to its per-device provider URI; none, caption and captionIndex all fall to the
	 * generic Files URI.
	 */
	private Uri getDeviceContentUri(MediaType mediaType) {

		final int deviceId = getCloudDevice().getId();
		final Uri uri;
		switch (mediaType) {
		case image:
			uri = ASPMediaStore.Images.Media.getContentUriForDevice(deviceId);
			break;
		case audio:
			uri = ASPMediaStore.Audio.Media.getContentUriForDevice(deviceId);
			break;
		case video:
			uri = ASPMediaStore.Video.Media.getContentUriForDevice(deviceId);
			break;
		case document:
			uri = ASPMediaStore.Documents.Media.getContentUriForDevice(deviceId);
			break;
		case directory:
			uri = CloudGatewayMediaStore.Directory.Media.getContentUriForDevice(deviceId);
			break;
		default:
			uri = ASPMediaStore.Files.getContentUriForDevice(deviceId);
			break;
		}

		return uri;
	}

	/**
	 * Reads one cursor row into a Metadata with the given state. Absent columns read as null or 0,
	 * "<unknown>" artist and album become null, and an empty album artist falls back to the
	 * artist: album_artist "<unknown>" with artist "X" gives "X". A row without source_media_id
	 * throws.
	 */
	private Metadata metadataFromCursor(MediaType mediaType, Cursor cursor, Metadata.State state) {
		final String sourceMediaId = getCursorString(cursor, "source_media_id");
		if (null == sourceMediaId)
			throw new RuntimeException("sourceMediaId is null");
		final long size = getCursorLong(cursor, "_size");
		final String cloudIdForParent = getCursorString(cursor, "parent_cloud_id");
		final String bucketDisplayName = getCursorString(cursor, "bucket_display_name");
		String artist = getCursorString(cursor, "artist");
		artist = nullIfDefaultArtistName(artist);
		String albumArtist = getCursorString(cursor, "album_artist");
		albumArtist = nullIfDefaultArtistName(albumArtist);
		albumArtist = StringUtils.isEmpty(albumArtist) ? artist : albumArtist;
		String album = getCursorString(cursor, "album");
		album = nullIfDefaultAlbumName(album);
		final long bitrate = getCursorLong(cursor, "bitrate");

		final String genre = getCursorString(cursor, "genre");
		final String composer = getCursorString(cursor, "composer");
		final String copyright = getCursorString(cursor, "copyright");
		final long dateAdded = getCursorLong(cursor, "date_added");
		final long dateModified = getCursorLong(cursor, "date_modified");
		final long dateTaken = getCursorLong(cursor, "datetaken");
		final String displayName = getCursorString(cursor, "_display_name");
		final long duration = getCursorLong(cursor, "duration");
		final double latitude = getCursorDouble(cursor, "latitude");
		final double longitude = getCursorDouble(cursor, "longitude");
		final String mimeType = getCursorString(cursor, "mime_type");
		final String title = getCursorString(cursor, "title");
		final String thumbnailUri = getCursorString(cursor, "thumbnail_uri");
		final String fullUri = getCursorString(cursor, "full_uri");
		final String fullPath = getCursorString(cursor, "_data");

		// caption
		final String captionURI = getCursorString(cursor, "caption_uri");
		final String captionType = getCursorString(cursor, "caption_type");
		final String captionIndexURI = getCursorString(cursor, "caption_index_uri");

		final Metadata result = new Metadata(sourceMediaId, state, mediaType, size, cloudIdForParent, bucketDisplayName, album, albumArtist, artist, bitrate, genre, composer, copyright, false
				, false, dateAdded, dateModified, dateTaken,
				displayName, duration, latitude, longitude, mimeType, title, thumbnailUri, fullUri, fullPath, captionType, captionURI, captionIndexURI
		);
		return result;
	}

	private String nullIfDefaultArtistName(String artist) {
		return StringUtils.equals("<unknown>", artist) ? null : artist;
	}

	private String nullIfDefaultAlbumName(String album) {
		return StringUtils.equals("<unknown>", album) ? null : album;
	}

    /**
     * getColumnIndex returns -1 for a column the cursor lacks, which yields the default 0, so one
     * reader works for every type's column set. The two helpers below follow the same rule with
     * 0.0 and null.
     */
    private long getCursorLong(Cursor cursor, String columnName) {
        long value = 0L;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0)
            value = cursor.getLong(columnIndex);
        return value;
    }

    private double getCursorDouble(Cursor cursor, String columnName) {
        double value = 0L;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0)
            value = cursor.getDouble(columnIndex);
        return value;
    }

    private String getCursorString(Cursor cursor, String columnName) {
        String value = null;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0)
            value = cursor.getString(columnIndex);
        return value;
	}

	/**
	 * "[unknown]" stands in for the id in log text when no device is set.
	 */
	private String getDeviceIdAsString() {
		String rv = "[unknown]";
		Integer id = getDeviceId();
		if (null != id) {
			rv = String.valueOf(id);
		}
		return rv;
	}

	/**
	 * Null when no device is set; callers that call intValue or toString on the result need a
	 * device.
	 */
	public Integer getDeviceId() {
		Integer rv = null;
		CloudDevice device = getCloudDevice();
		if (null != device) {
			rv = Integer.valueOf(device.getId());
		}
		return rv;
	}

    // search a file which has the keyword in it.
    public ArrayList<String> search(String keyword) {
        logger.info("CloudStorageBase::search() called");
        // A null result is retried once; a second null is returned as is.
        ArrayList<String> searchResult = getContext().search(keyword);
        if (searchResult == null) {
            logger.error("CloudStorageBase::search(), searchResult is null");
            searchResult = getContext().search(keyword);
        }
        return searchResult;
    }

	// get a file or a directory which has the targetFileId as parent
	public ArrayList<CloudFile> getChildren(String targetFileId) {
		// Builds CloudFile objects for the folder table rows whose parent cloud id is the
		// argument.
		logger.info("CloudStorageBase::getChildren(), targetDirId = "+targetFileId);
        ArrayList<CloudFile> files = new ArrayList<>();
        ArrayList<Metadata> childrenMeta = getChildrenMetadata(MediaType.directory, targetFileId);
		for (Metadata meta: childrenMeta) {
            files.add(getFileFromFileMeta(meta));
		}
		return files;
	}

	/**
	 * Folders become CloudDirectory and everything else CloudFile. Creation time comes from
	 * dateTaken, the name is first set from the title and then replaced by the display name, and a
	 * folder's child counts and length come from its stored children, the length summed
	 * recursively through subfolders.
	 */
	private CloudFile getFileFromFileMeta(Metadata fileMeta) {
        logger.debug("CloudStorageBase::getFileFromFileMeta(), --------- Added -----------------------------------------------");
        CloudFile file;
        if (fileMeta.mimeType.equals(DIR_MIMETYPE)) {
            logger.info("CloudStorageBase::getFileFromFileMeta(), Directory's metadata");
            file = new CloudDirectory(context, null , fileMeta.title);
        } else {
            logger.info("CloudStorageBase::getFileFromFileMeta(), File's metadata");
            file = new CloudFile(context, null, fileMeta.title);
        }
        file.setCloudId(Metadata.Id.getFileIdFromSourceMediaId(fileMeta.id.toString()));
        logger.info("CloudStorageBase::getFileFromFileMeta(), # cloudId = "+file.getCloudId());
        file.setCreated(fileMeta.dateTaken);
        logger.info("CloudStorageBase::getFileFromFileMeta(), # dateTaken = "+file.getCreated());
        file.setMimeType(fileMeta.mimeType);
        logger.info("CloudStorageBase::getFileFromFileMeta(), # mimeType = "+file.getMimeType());

        if (file.getMimeType().equals(DIR_MIMETYPE)) {
            ArrayList<Metadata> childrenMetadata = getChildrenMetadata(MediaType.directory, file.getCloudId());
            file.setChildCount(childrenMetadata.size());
            file.setChildDirCount(getCountOfDirFromMetadataList(childrenMetadata));
            file.setLength(getTotalSizeOfChildFile(childrenMetadata));

            logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR child count = "+file.getChildCount());
            logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR child dir count = "+file.getChildDirCount());
            logger.info("CloudStorageBase::getFileFromFileMeta(), # DIR length = "+file.length());
        } else {
            file.setLength(fileMeta.length);
            logger.info("CloudStorageBase::getFileFromFileMeta(), # length = "+file.length());
        }
        file.setName(fileMeta.displayName);
        logger.info("CloudStorageBase::getFileFromFileMeta(), # name = "+file.getName());
        file.setLastModified(fileMeta.dateModified);
        logger.info("CloudStorageBase::getFileFromFileMeta(), # dateModified = " + fileMeta.dateModified);
        return file;
	}

    private int getCountOfDirFromMetadataList(ArrayList<Metadata> metadataList) {
        int retVal = 0;
        for (Metadata meta: metadataList) {
            if (meta.mimeType.equals(DIR_MIMETYPE)) {
                retVal++;
            }
        }
        return retVal;
    }

    /**
     * Recursive total: plain files add their length and folders add the total of their own
     * children, so a folder holding a 10-byte file and a subfolder with a 5-byte file gives 15.
     */
    private long getTotalSizeOfChildFile(ArrayList<Metadata> metadataList) {
        long retVal = 0;
        for (Metadata meta: metadataList) {
            if (!meta.mimeType.equals(DIR_MIMETYPE)) {
                retVal += meta.length;
            } else {
                ArrayList<Metadata> childrenMetadata = getChildrenMetadata(MediaType.directory, meta.id.toString());
                retVal += getTotalSizeOfChildFile(childrenMetadata);
            }
        }
        return retVal;
    }

    /**
     * True when the named class cannot be loaded, false when it can; any exception from the lookup
     * is swallowed and counted as not found.
     */
    public static boolean isCloudGateway() {
        Class tmpClass = null;
        try {
            tmpClass = Class.forName("application.com.sec.pcw.hybrid.update.UpdateUtil");  // for old gateway
        } catch (Exception e) {

        }
        boolean isGateway;
        if(tmpClass != null){
            isGateway = false;
        }else {
            isGateway = true;
        }
        Log.i("CM_OneDrive", "CloudStorageBase::isCloudGateway(), return " + isGateway);
        return isGateway;
    }
}
