/*
 * Keeps this app's ASPMediaStore tables for the local device in step with Android's MediaStore
 * images, videos, audio and documents. Content observers registered in doStart, and the broadcast
 * filters added to the superclass's own, request a sync. doSyncInner then picks one media type or
 * all of them. Each type goes through syncHelper into syncHelperInner, which walks the stored ASP
 * rows and the MediaStore rows side by side in id order and queues inserts, updates and deletes
 * plus journal records. A per-type CursorToValuesConverter decides whether a stored row is stale
 * and builds its replacement values. Every queued operation sits in mOperationsList and is sent
 * with applyBatch once OPERATION_LIMIT is reached or when a step ends, and audio sync adds a
 * second merge for genre membership.
 */
package platform.com.bridatix.asp.sync;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.common.util.IntVector;
import com.samsung.android.sdk.slinkcloud.CloudGatewayConstants;
import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DBFilterForFileTransferItem;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.JournalHelper;
import platform.com.bridatix.asp.datamodel.filebrowser.CachedFileCheckService;
import platform.com.bridatix.asp.dws.DWSUtils;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.util.AspCommonUtils;
import platform.com.bridatix.asp.util.Common;
import platform.com.bridatix.asp.util.ConstantsSLPF;
import platform.com.bridatix.asp.util.DebuggingTaskTimerSLPF;
import platform.com.bridatix.asp.util.UiUtilsSLPF;
import platform.com.samsung.android.slinkcloud.HeatManager;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import uicommon.com.bridatix.asp.util.Log;

public class LocalDeviceMetadataSyncManager extends DeviceMetadataSyncManager {
	private static final String SECRET_MODE_PATH = null;

	private static final String TAG = "mfl_LocalDeviceMetadataSyncManager";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_SYNC;
	/**
	 * Cached result of the disable-file check: 0 means not yet checked, -1 means the file was
	 * found and 1 means it was absent. Because the field is static, the file is looked at once per
	 * process.
	 */
	private static int LOCAL_SYNC_ENABLE_CHECK = 0;
	/**
	 * Count of MediaStore image rows seen by the most recent image sync. It stays -1 until an
	 * image sync gets a MediaStore cursor.
	 */
	public static int m_nImageSize = -1;


	private static final boolean DEMO_DONTUSE_CPU_CHECK = true;

  	private static final String DISABLE_LOCASYNC_PATH = "/mnt/sdcard/DISABLE_LOCAL_SYNC";
  
	private static final String[] DOCS_QUERY_SELECTION_ARGS;
	private static final String DOCS_QUERY_SELECTION;
	
	static {
		// Builds one "_data LIKE ?" clause per document extension, joined by OR, with a matching
		// "%.ext" argument in the same iteration order. For the extensions pdf and txt this gives
		// "_data LIKE ? OR _data LIKE ?" with the arguments "%.pdf" and "%.txt", so the documents
		// query keeps only paths ending in a listed extension.
		final Collection<String> extensions = FileTypeHelper.getAspDocumentExtensions();
		final ArrayList<String> selectionArgs = new ArrayList<String>(extensions.size());
		for (final String extension : extensions) {
			selectionArgs.add("%." + extension);
		}
		DOCS_QUERY_SELECTION_ARGS = selectionArgs.toArray(new String[selectionArgs.size()]);
		DOCS_QUERY_SELECTION = StringUtils.repeat("_data LIKE ?", " OR ", extensions.size());
	}
	
	// When to throttle
	public static final int HUGESAMPLEDEVICE_THRESHOLD = 3000;	
	public static final boolean USE_LOCALSYNC_THROTTLING = false; 
	private static final int LOW_MEM_LIMIT = 200;
	/**
	 * Pending operations are flushed with applyBatch once the shared list reaches this many
	 * entries, which bounds batch size in both the per-row merge and the genre merge.
	 */
	private static final int OPERATION_LIMIT = 500;
	private static class LowMemoryQueryParam
	{
		public long nStartOffset = 0;
		public long nCurOffset = 0;
	    public long nTotal = 0;
	    public Uri originalUri= null;
	    public String[] projection = null;
	    public String selection = null;
	    public String[] selectionArgs = null;
	    public String orgSortOrder = null;
	    public LowMemoryQueryParam(long paramTotal, Uri paramUri, String[] paramProjection,String paramSelection,String[] paramSelectionArgs, String paramSortOrder )
	    {
	    	nTotal = paramTotal;
	    	originalUri = paramUri;
	    	projection = paramProjection;
	    	selection = paramSelection;
	    	selectionArgs = paramSelectionArgs;
	    	orgSortOrder = paramSortOrder;
	    }
	}
	/**
	 * Returns true when local sync must not run. That is always the case when
	 * IASPApplication2.IS_CLOUD_GATEWAY is set; otherwise it depends on whether the disable file
	 * existed at the first check. Any cached value of 0 or below counts as disabled.
	 */
	static public boolean shouldDisableLocalSync() {
    	boolean isLs;
		if(IASPApplication2.IS_CLOUD_GATEWAY){
			isLs=true;
		}else
		{
		    if (LOCAL_SYNC_ENABLE_CHECK == 0) {
		        // local sync is disabled while this file is present on the SD card
			    File f = new File(DISABLE_LOCASYNC_PATH);
				if (f.exists()) {
					LOCAL_SYNC_ENABLE_CHECK = -1;
				}else{
					LOCAL_SYNC_ENABLE_CHECK = 1;
				}
			}

			isLs = LOCAL_SYNC_ENABLE_CHECK <= 0;
		}
    	
        return isLs;
	}

	private final ContentResolver contentResolver;

	/**
	 * Pending content-provider operations shared by every sync step in this class.
	 * applyOperationsList and the batch points in syncHelperInner and syncGenreMembers send them
	 * to ASPMediaStore.AUTHORITY and clear the list, and doSyncInner clears it again at the end so
	 * nothing carries into the next pass.
	 */
	private final ArrayList<ContentProviderOperation> mOperationsList =  new ArrayList<ContentProviderOperation>();
	/**
	 * Marker intents that select a single media type in doSyncInner. Intent does not override
	 * equals, so the comparison there is by identity: only these exact instances pick one type,
	 * and any other intent runs the full sync.
	 */
	private static final Intent SYNC_IMAGES_INTENT = new Intent("SYNC_IMAGES");
	private static final Intent SYNC_VIDEOS_INTENT = new Intent("SYNC_VIDEOS");
	private static final Intent SYNC_AUDIO_INTENT = new Intent("SYNC_AUDIO");
	private static final Intent SYNC_DOCUMENTS_INTENT = new Intent("SYNC_DOCUMENTS");
	/**
	 * Observers registered in doStart, kept here so doStop can unregister each one.
	 */
	private final Set<ContentObserver> contentObservers = new HashSet<ContentObserver>();
	private final MflNotificationManager notificationManager = ServiceLocatorSLPF.get(MflNotificationManager.class);
	private Context mContext = null;

	/**
	 * Slot positions in the three-element array returned by getCaptionInfo.
	 */
	private static final int CAPTION_TYPE = 0;
	private static final int CAPTION_URI = 1;
	private static final int CAPTION_INDEX_URI = 2;

	/**
	 * Keeps the resolver used for every query and batch, and the context used for sign-in checks,
	 * broadcasts and service starts.
	 */
	public LocalDeviceMetadataSyncManager(final Context context, final DeviceSLPF device) {
		super(context, device);
		contentResolver = context.getContentResolver();
		mContext = context;
	}


	/**
	 * Extends the superclass's filters with four more triggers: a refresh-all action, the go-home
	 * broadcast, a device refresh action scoped to this device through
	 * buildDeviceIntentFilterForAction, and the reverse-geolocation start broadcast.
	 */
	@Override
	protected Collection<IntentFilter> getSyncIntentFilters() {
		final Collection<IntentFilter> intentFilters = super.getSyncIntentFilters();
		intentFilters.add(new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL.SLPF_CLOUD"));
		intentFilters.add(new IntentFilter(IASPApplication2.BROADCAST_GO_HOME));
		intentFilters.add(device.buildDeviceIntentFilterForAction("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH.CLOUDLINK"));
		intentFilters.add(new IntentFilter(IASPApplication2.BROADCAST_START_REVERSE_GEO_LOC_SERVICE));
		return intentFilters;
	}

	/**
	 * Every sync request, including those posted by the content observers, is passed to
	 * syncDelayed with a 500 ms delay instead of running at once. The method is synchronized, so
	 * concurrent callers enter one at a time.
	 */
	@Override
	public synchronized void sync(final Intent intent) {
		syncDelayed(intent, 500L);
	}

	/**
	 * Registers one observer per MediaStore collection on the manager's handler, with
	 * notifyForDescendants set to true so changes to single item URIs also fire. Image and video
	 * changes always request a sync. Document and audio changes request one only while
	 * CloudGatewaySignInUtils reports a signed-in user.
	 */
	@Override
	protected void doStart(final Intent intent) {
		super.doStart(intent);

		Log.v(TAG, "::doStart() with intent:" + intent);
				
		ContentObserver observer = new ContentObserver(getHandler()) {
			@Override
			public void onChange(final boolean selfChange) {
				if (LOG_LEVEL.canLog(Log.VERBOSE)) {
					Log.v(TAG, "Received change notification for Documents.");
				}
				// Don't sync if we're not signed in to Cloud Link.
				if(CloudGatewaySignInUtils.getInstance(mContext).isSignedIn()) {
					sync(SYNC_DOCUMENTS_INTENT);	
				}
			}
		};
		
		contentResolver.registerContentObserver(ConstantsSLPF.ANDROID_MEDIA_STORE_DOCUMENTS_EXTERNAL_CONTENT_URI, true, observer);
		contentObservers.add(observer);
		
		
		observer = new ContentObserver(getHandler()) {
			@Override
			public void onChange(final boolean selfChange) {
				if (LOG_LEVEL.canLog(Log.VERBOSE)) {
					Log.v(TAG, "Received change notification for Images.");
				}
				sync(SYNC_IMAGES_INTENT);
			}
		};
		contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
		contentObservers.add(observer);

		observer = new ContentObserver(getHandler()) {
			@Override
			public void onChange(final boolean selfChange) {
				if (LOG_LEVEL.canLog(Log.VERBOSE)) {
					Log.v(TAG, "Received change notification for Video.");
				}
				sync(SYNC_VIDEOS_INTENT);
			}
		};
		contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
		contentObservers.add(observer);

		// add an audio change listener
		observer = new ContentObserver(getHandler()) {
			@Override
			public void onChange(final boolean selfChange) {
				if (LOG_LEVEL.canLog(Log.VERBOSE)) {
					Log.v(TAG, "Received change notification for Audio.");
				}
				// Don't sync if we're not signed in to Cloud Link.
				if(CloudGatewaySignInUtils.getInstance(mContext).isSignedIn()) {
					sync(SYNC_AUDIO_INTENT);
				}
				
			}
		};
		contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer);
		contentObservers.add(observer);
	}

	/**
	 * Unregisters every observer added by doStart and empties the set before the superclass stops,
	 * so a later doStart begins from an empty set.
	 */
	@Override
	protected void doStop(final Intent intent) {
		for (final ContentObserver contentObserver : contentObservers) {
			contentResolver.unregisterContentObserver(contentObserver);
		}
		contentObservers.clear();

		super.doStop(intent);
	}

	/**
	 * Accepts every intent; the choice of what to sync is made in doSyncInner.
	 */
	@Override
	protected boolean shouldSync(final Intent intent) {
		return true;
	}
	
	/**
	 * Runs one sync pass in a fixed order. The disable check and the transfer-block check come
	 * first, then the media type chosen by the intent (or all types). After that comes the orphan
	 * keyword delete, which is queued only after the media batches have been applied, and finally
	 * remote notification and the follow-up services.
	 */
	@Override
	protected void doSyncInner(final Intent intent) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "Syncing local device metadata");
		}
		boolean bBlocked = false;
		if(shouldDisableLocalSync()) {
			Log.d(TAG, "local sync cancelled because disabled");
			return;
		}
		// A failure while reading the block state is printed and treated as not blocked, so the
		// sync goes ahead.
		try {
			bBlocked = DBFilterForFileTransferItem.getInstance().isDeviceSyncBlocked(device.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// While a file transfer blocks this device, the same intent is rescheduled 30 seconds
		// later rather than being dropped.
		if(bBlocked) {
			Log.i("SYNC", "skip cloud sync cause during transfer local device sync");
			syncDelayed(intent, TimeUnit.SECONDS.toMillis(30));
			return;
		}
		
		boolean notifyRemotesOfContentChange = false;
		try {
			// Each sync method returns true when it queued a change that remote devices should
			// hear about. The results are ORed together, so a single positive is enough.
			if (SYNC_IMAGES_INTENT.equals(intent)) {
				notifyRemotesOfContentChange |= syncImages();
			} else if (SYNC_VIDEOS_INTENT.equals(intent)) {
				notifyRemotesOfContentChange |= syncVideos();
			} else if (SYNC_AUDIO_INTENT.equals(intent)) {
				notifyRemotesOfContentChange |= syncAudio();
			} else if(SYNC_DOCUMENTS_INTENT.equals(intent)) {
				notifyRemotesOfContentChange |= syncDocuments();
			} else {
				notifyRemotesOfContentChange |= syncImages();
				notifyRemotesOfContentChange |= syncVideos();

				if (CloudGatewaySignInUtils.getInstance(mContext).isSignedIn()) {
					Log.v(TAG, "::doStart() isSignedIn is true -> Starting Audio and Document Synching");
					notifyRemotesOfContentChange |= syncAudio();
					notifyRemotesOfContentChange |= syncDocuments();
				}
			}
			// Queues a delete against this device's orphan-clean keywords URI and applies it
			// together with anything still pending.
			mOperationsList.add(ContentProviderOperation.newDelete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(device.getId())).build());
			applyOperationsList();
		} catch (final RemoteException re) {
			if (LOG_LEVEL.canLog(Log.ERROR)) {
				Log.e(TAG, "RemoteException thrown during sync.", re);
			}
		} catch (final OperationApplicationException aoe) {
			if (LOG_LEVEL.canLog(Log.ERROR)) {
				Log.e(TAG, "OperationApplicationException thrown during sync.", aoe);
			}
		}

		// Cleared unconditionally so that nothing queued during a failed pass is carried into the
		// next one.
		mOperationsList.clear();
		if (notifyRemotesOfContentChange) {
			notificationManager.recordChange();
		}
	
		// Starts DuplicationDetectService by explicit component in the
		// CloudGatewayConstants.TARGET_APK_PACKAGE package, unless the service's static bInUse
		// flag is set.
		if ( !DuplicationDetectService.bInUse )
		{
			final Intent dtIntent = new Intent("platform.com.bridatix.asp.sync.DuplicationDetectService.ACTION1");
			Log.i(TAG, "start DuplicationDetectService.ACTION from LocalSync");
			dtIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE, "platform.com.bridatix.asp.sync.DuplicationDetectService"));
			mContext.startService(dtIntent);
		}
		
		// A cached-file scan is requested on every pass that gets this far, including passes in
		// which a sync method failed.
		CachedFileCheckService.triggerScan(20L);
	}

	/**
	 * Syncs documents from the documents URI in ConstantsSLPF, limited by DOCS_QUERY_SELECTION to
	 * the listed extensions, with media type 15, no thumbnail cursor and the documents journal.
	 */
	private boolean syncDocuments() throws RemoteException, OperationApplicationException {
		final SelectionCriteriaStruct docSelection = new SelectionCriteriaStruct();
		docSelection.uri = ConstantsSLPF.ANDROID_MEDIA_STORE_DOCUMENTS_EXTERNAL_CONTENT_URI;
		docSelection.selection = DOCS_QUERY_SELECTION;
		docSelection.selectionArgs = DOCS_QUERY_SELECTION_ARGS;
		
		return syncHelper(new ASPMediaStore.Documents.Media(), docSelection, 15, new CursorToValuesConverter() {
			@Override
			public void convertColumnsToValues(final ContentValues values, final Cursor cursor, final Cursor thumbnailCursor) {
				final String data = getString(cursor, "_data");
				
				// if display name is not provided, fall back to the file name
				String displayName = getString(cursor, "_display_name");
				// For a _data ending in /Download/report.pdf with a null or empty display name,
				// the stored name becomes report.pdf.
				if (TextUtils.isEmpty(displayName)) {
					displayName = FilenameUtils.getName(data);
				}
				
				values.put("date_added", getLong(cursor, "date_added"));
				values.put("date_modified", getLong(cursor, "date_modified"));
				values.put("_display_name", displayName);
				values.put("mime_type", getString(cursor, "mime_type"));
				values.put("_size", getLong(cursor, "_size"));
				values.put("title", getString(cursor, "title"));
				values.put("full_uri", DWSUtils.makeDownloadUriFromPath(data));
				values.put("_data", data);
				// The bucket is the parent directory's name, so
				// /storage/emulated/0/Download/report.pdf gives Download. An empty path, or one
				// without a parent, leaves bucket_display_name null.
				String bucketName = null;
				if (StringUtils.isNotEmpty(data)) {
					final File dataFile = new File(data);
					if (dataFile.getParentFile() != null) {
						bucketName = dataFile.getParentFile().getName();
					}
				}
				values.put("bucket_display_name", bucketName);
			}
			
			// Documents compare only date_modified and _data. A change to title, size or MIME type
			// alone does not cause an update.
			@Override
			public int compare(final Cursor aspCursor, final Cursor androidMediaStoreCursor, final Cursor androidThumbCursor) {
				return areCommonDbFieldsEqual(aspCursor, androidMediaStoreCursor, androidThumbCursor) ? 0 : -1;
			}
		}, "_display_name", new ASPMediaStore.Documents.Journal(), null);
	}
	
	/**
	 * Syncs images with media type 1 and a thumbnail cursor sorted by IMAGE_ID, the same key the
	 * image rows are walked by, so syncMediaStoreCursors can advance it in step. No selection is
	 * set, so every external image row takes part unless syncHelperInner adds the tagged-only
	 * filter.
	 */
	private boolean syncImages() throws RemoteException, OperationApplicationException {
		final SelectionCriteriaStruct imageSelection = new SelectionCriteriaStruct();
		imageSelection.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		final SelectionCriteriaStruct thumbSelection = new SelectionCriteriaStruct();
		thumbSelection.uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		// idColumn is both the sort order of the thumbnail query and the column from which
		// syncHelperInner reads the id of the image a thumbnail belongs to.
		thumbSelection.idColumn = MediaStore.Images.Thumbnails.IMAGE_ID;
		thumbSelection.projection = new String[] {
			MediaStore.Images.Thumbnails.IMAGE_ID,
			MediaStore.Images.Thumbnails.DATA,
			MediaStore.Images.Thumbnails.WIDTH,
			MediaStore.Images.Thumbnails.HEIGHT
		};

		return syncHelper(new ASPMediaStore.Images.Media(), imageSelection, 1, new CursorToValuesConverter() {
			// Column indexes cached on the first compare call and reused for every later row. This
			// assumes both cursors keep the same column layout for the life of this converter.
			private int dateModifiedSlinkIndex;
			private int dataSlinkIndex;
			private int orientationSlinkIndex;
			private int longitudeSlinkIndex;
			private int latitudeSlinkIndex;
			private int thumbDataSlinkIndex;
			private int thumbWidthSlinkIndex;
			private int thumbHeightSlinkIndex;
			
			private int dateModifiedMediaStoreIndex;
			private int dataMediaStoreIndex;
			private int orientationMediaStoreIndex;
			private int longitudeMediaStoreIndex;
			private int latitudeMediaStoreIndex;
			
			private boolean indexesInitialized = false;
			
			// Options shared by every decode in this converter. inJustDecodeBounds makes
			// decodeFile fill only outWidth and outHeight without allocating pixels, and the 16 KB
			// inTempStorage buffer is reused across calls.
			private BitmapFactory.Options mFactoryOptions = new BitmapFactory.Options();			
			{
			  	 mFactoryOptions.inTempStorage = new byte[1024 * 16];
			     mFactoryOptions.inJustDecodeBounds = true;
			}
			
			@Override
			public void convertColumnsToValues(final ContentValues values, final Cursor cursor, final Cursor thumbnailCursor) {
				// Copies MediaStore image columns into ASP column names. getString, getLong,
				// getInteger and getDouble return null for absent columns, and the last three also
				// return null for NULL values, so those fields are stored as NULL.
				values.put("bucket_display_name", getString(cursor, MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				values.put("bucket_id", getString(cursor, MediaStore.Images.Media.BUCKET_ID));
				values.put("datetaken", getLong(cursor, MediaStore.Images.Media.DATE_TAKEN));
				values.put("description", getString(cursor, MediaStore.Images.Media.DESCRIPTION));
				values.put("isprivate", getInteger(cursor, MediaStore.Images.Media.IS_PRIVATE));
				values.put("latitude", getDouble(cursor, MediaStore.Images.Media.LATITUDE));
				values.put("longitude", getDouble(cursor, MediaStore.Images.Media.LONGITUDE));
				values.put("orientation", getInteger(cursor, MediaStore.Images.Media.ORIENTATION));
				values.put("orientation", getInteger(cursor, MediaStore.Images.Media.ORIENTATION));
				values.put("picasa_id", getString(cursor, MediaStore.Images.Media.PICASA_ID));
				values.put("date_added", getLong(cursor, MediaStore.Images.Media.DATE_ADDED));
				values.put("date_modified", getLong(cursor, MediaStore.Images.Media.DATE_MODIFIED));
				values.put("_display_name", getString(cursor, MediaStore.Images.Media.DISPLAY_NAME));
				values.put("mime_type", getString(cursor, MediaStore.Images.Media.MIME_TYPE));
				values.put("_size", getLong(cursor, MediaStore.Images.Media.SIZE));
				values.put("title", getString(cursor, MediaStore.Images.Media.TITLE));
				values.put("full_uri", DWSUtils.makeDownloadUriFromPath(getString(cursor, MediaStore.Images.Media.DATA)));
				values.put("_data", getString(cursor, MediaStore.Images.Media.DATA));

				String thumbnailDataPath = null;
				Integer thumbnailWidth = null;
				Integer thumbnailHeight = null;
				// thumbnailCursor is non-null only when syncMediaStoreCursors found a thumbnail
				// row with this image's id; otherwise the three thumb columns are written as NULL.
				if (thumbnailCursor != null) {
					thumbnailDataPath = getString(thumbnailCursor, MediaStore.Images.Thumbnails.DATA);
					thumbnailWidth = getInteger(thumbnailCursor, MediaStore.Images.Thumbnails.WIDTH);
					thumbnailHeight = getInteger(thumbnailCursor, MediaStore.Images.Thumbnails.HEIGHT);
				}
				values.put("thumb_data", thumbnailDataPath);
				values.put("thumb_width", thumbnailWidth);
				values.put("thumb_height", thumbnailHeight);

				// With no thumbnail file, the URI falls back to a path built from the MediaStore
				// _id: id 42 gives v1/images/thumbnail/42.
				if (StringUtils.isNotEmpty(thumbnailDataPath)) {
					values.put("thumbnail_uri", DWSUtils.makeDownloadUriFromPath(thumbnailDataPath));
				} else {
					values.put("thumbnail_uri", "v1/images/thumbnail/" + String.valueOf(getInteger(cursor, MediaStore.Images.Media._ID)));
				}

				int width = 0;
				int height = 0;
				if (UiUtilsSLPF.isJellyBeanOrLater()) {
					// On Jelly Bean, MediaStore supports the WIDTH and HEIGHT columns.
					width = CursorUtils.getInt(cursor, "width");
					height = CursorUtils.getInt(cursor, "height");
				}
				// if we failed to get the width/height from the cursor, decode only the bounds of the file
				if (width == 0 && height == 0) {
					// decodeFile with the bounds-only options reads just the image header. The
					// size is taken from mFactoryOptions, not from the return value.
					BitmapFactory.decodeFile(getString(cursor, MediaStore.Images.Media.DATA), mFactoryOptions);
					width = mFactoryOptions.outWidth;
					height = mFactoryOptions.outHeight;

				}

				values.put("width", width);
				values.put("height", height);

				// group_id is copied when the MediaStore cursor has such a column; otherwise
				// getString yields null.
				values.put("group_id", getString(cursor, "group_id"));
			}

			// Rows match only when date_modified, _data, orientation, longitude and latitude are
			// equal, and the stored thumbnail path, width and height equal those of the current
			// thumbnail row. A missing thumbnail row compares as a null path with zero size. The
			// method returns 0 for a match and -1 otherwise, and the caller only tests for
			// non-zero.
			@Override
			@SuppressWarnings("deprecation")
			public int compare(final Cursor aspCursor, final Cursor androidMediaStoreCursor, final Cursor androidThumbCursor) {
				boolean equal = false;

				// Indexes are looked up once per converter; getColumnIndex gives -1 for a missing
				// column.
				if(!indexesInitialized) {
					dateModifiedSlinkIndex = aspCursor.getColumnIndex("date_modified");
					dateModifiedMediaStoreIndex = androidMediaStoreCursor.getColumnIndex("date_modified");

					dataSlinkIndex = aspCursor.getColumnIndex("_data");
					dataMediaStoreIndex = androidMediaStoreCursor.getColumnIndex("_data");

					orientationSlinkIndex = aspCursor.getColumnIndex("orientation");
					orientationMediaStoreIndex = androidMediaStoreCursor.getColumnIndex("orientation");

					longitudeSlinkIndex = aspCursor.getColumnIndex("longitude");
					longitudeMediaStoreIndex = androidMediaStoreCursor.getColumnIndex("longitude");

					latitudeSlinkIndex = aspCursor.getColumnIndex("latitude");
					latitudeMediaStoreIndex = androidMediaStoreCursor.getColumnIndex("latitude");

					thumbDataSlinkIndex = aspCursor.getColumnIndex("thumb_data");
					thumbWidthSlinkIndex = aspCursor.getColumnIndex("thumb_width");
					thumbHeightSlinkIndex = aspCursor.getColumnIndex("thumb_height");
					indexesInitialized = true;
				}

				equal = (aspCursor.getLong(dateModifiedSlinkIndex) == androidMediaStoreCursor.getLong(dateModifiedMediaStoreIndex))
					&& (StringUtils.equals(aspCursor.getString(dataSlinkIndex), androidMediaStoreCursor.getString(dataMediaStoreIndex)))
					&& (aspCursor.getInt(orientationSlinkIndex) == androidMediaStoreCursor.getInt(orientationMediaStoreIndex))
					&& (aspCursor.getDouble(longitudeSlinkIndex) == androidMediaStoreCursor.getDouble(longitudeMediaStoreIndex))
					&& (aspCursor.getDouble(latitudeSlinkIndex) == androidMediaStoreCursor.getDouble(latitudeMediaStoreIndex));

				// Thumbnail fields are checked only after the column checks above have passed.
				if (equal) {
					final String thumbDataAsp = aspCursor.getString(thumbDataSlinkIndex);
					final int thumbWidthAsp = aspCursor.getInt(thumbWidthSlinkIndex);
					final int thumbHeightAsp = aspCursor.getInt(thumbHeightSlinkIndex);

					String thumbDataAndroid = null;
					int thumbWidthAndroid = 0;
					int thumbHeightAndroid = 0;
					if (androidThumbCursor != null) {
						thumbDataAndroid = getString(androidThumbCursor, MediaStore.Images.Thumbnails.DATA);
						thumbWidthAndroid = CursorUtils.getInt(androidThumbCursor, MediaStore.Images.Thumbnails.WIDTH);
						thumbHeightAndroid = CursorUtils.getInt(androidThumbCursor, MediaStore.Images.Thumbnails.HEIGHT);
					}

					equal = StringUtils.equals(thumbDataAndroid, thumbDataAsp) && thumbWidthAndroid == thumbWidthAsp && thumbHeightAndroid == thumbHeightAsp;
				}
				return equal ? 0 : -1;
			}
		}, MediaStore.Images.Media.DISPLAY_NAME, new ASPMediaStore.Images.Journal(), thumbSelection);
	}

	/**
	 * Syncs videos with media type 3 and a thumbnail cursor sorted by VIDEO_ID, writing to the
	 * video table and journal. Media type 3 also turns on the DRM extension skip on insert in
	 * syncHelperInner and, as with images, the tagged-only filter while signed out.
	 */
	private boolean syncVideos() throws RemoteException, OperationApplicationException {
		final SelectionCriteriaStruct videoSelection = new SelectionCriteriaStruct();
		videoSelection.uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		final SelectionCriteriaStruct thumbSelection = new SelectionCriteriaStruct();
		thumbSelection.uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
		thumbSelection.idColumn = MediaStore.Video.Thumbnails.VIDEO_ID;
		thumbSelection.projection = new String[] {
			MediaStore.Video.Thumbnails.VIDEO_ID,
			MediaStore.Video.Thumbnails.DATA,
			MediaStore.Video.Thumbnails.WIDTH,
			MediaStore.Video.Thumbnails.HEIGHT,
		};

		return syncHelper(new ASPMediaStore.Video.Media(), videoSelection, 3, new CursorToValuesConverter() {
			@Override
			public void convertColumnsToValues(final ContentValues values, final Cursor cursor, final Cursor thumbnailCursor) {
				// Resolution and path are read once. The path feeds full_uri, _data and the
				// caption lookup.
				final String videoRes = getString(cursor, MediaStore.Video.Media.RESOLUTION);
				final String videoDataPath = getString(cursor, MediaStore.Video.Media.DATA);
				
				values.put("album", getString(cursor, MediaStore.Video.Media.ALBUM));
				values.put("artist", getString(cursor, MediaStore.Video.Media.ARTIST));
				values.put("bookmark", getInteger(cursor, MediaStore.Video.Media.BOOKMARK));
				values.put("bucket_display_name", getString(cursor, MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
				values.put("bucket_id", getString(cursor, MediaStore.Video.Media.BUCKET_ID));
				values.put("category", getString(cursor, MediaStore.Video.Media.CATEGORY));
				values.put("datetaken", getLong(cursor, MediaStore.Video.Media.DATE_TAKEN));
				values.put("description", getString(cursor, MediaStore.Video.Media.DESCRIPTION));
				values.put("duration", getInteger(cursor, MediaStore.Video.Media.DURATION));
				values.put("isprivate", getInteger(cursor, MediaStore.Video.Media.IS_PRIVATE));
				values.put("language", getString(cursor, MediaStore.Video.Media.LANGUAGE));
				values.put("latitude", getDouble(cursor, MediaStore.Video.Media.LATITUDE));
				values.put("longitude", getDouble(cursor, MediaStore.Video.Media.LONGITUDE));
				values.put("resolution", videoRes);
				values.put("tags", getString(cursor, MediaStore.Video.Media.TAGS));
				values.put("date_added", getLong(cursor, MediaStore.Video.Media.DATE_ADDED));
				values.put("date_modified", getLong(cursor, MediaStore.Video.Media.DATE_MODIFIED));
				values.put("_display_name", getString(cursor, MediaStore.Video.Media.DISPLAY_NAME));
				values.put("mime_type", getString(cursor, MediaStore.Video.Media.MIME_TYPE));
				values.put("_size", getLong(cursor, MediaStore.Video.Media.SIZE));
				values.put("title", getString(cursor, MediaStore.Video.Media.TITLE));
				values.put("full_uri", DWSUtils.makeDownloadUriFromPath(videoDataPath));
				values.put("_data", videoDataPath);

				String thumbnailDataPath = null;
				Integer thumbnailWidth = null;
				Integer thumbnailHeight = null;
				if (thumbnailCursor != null) {
					thumbnailDataPath = getString(thumbnailCursor, MediaStore.Images.Thumbnails.DATA);
					thumbnailWidth = getInteger(thumbnailCursor, MediaStore.Images.Thumbnails.WIDTH);
					thumbnailHeight = getInteger(thumbnailCursor, MediaStore.Images.Thumbnails.HEIGHT);
				}
				values.put("thumb_data", thumbnailDataPath);
				values.put("thumb_width", thumbnailWidth);
				values.put("thumb_height", thumbnailHeight);

				if (StringUtils.isNotEmpty(thumbnailDataPath)) {
					values.put("thumbnail_uri", DWSUtils.makeDownloadUriFromPath(thumbnailDataPath));
				} else {
					// Fallback thumbnail URI built from the MediaStore _id, such as
					// v1/video/thumbnail/42 for id 42.
					values.put("thumbnail_uri", "v1/video/thumbnail/" + String.valueOf(getInteger(cursor, MediaStore.Video.Media._ID)));
				}

				Integer width = null;
				Integer height = null;
				// Resolution is parsed as WIDTHxHEIGHT after lower-casing, so 1920X1080 gives
				// width 1920 and height 1080. A value that does not split into exactly two parts
				// leaves both NULL. A non-numeric part throws NumberFormatException, which
				// syncHelper catches before retrying once.
				if (StringUtils.isNotEmpty(videoRes)) {
					final String rawRes = videoRes.toLowerCase(Locale.US);
					final String[] parsedRes = StringUtils.split(rawRes, 'x');
					if (parsedRes.length == 2) {
						width = Integer.parseInt(parsedRes[0]);
						height = Integer.parseInt(parsedRes[1]);
					}
				}

				values.put("width", width);
				values.put("height", height);

				// getCaptionInfo always returns three slots, each possibly null, so the three
				// caption columns are written even when no subtitle file exists.
				final String[] captionInfo = getCaptionInfo(videoDataPath);
				values.put("caption_type", captionInfo[CAPTION_TYPE]);
				values.put("caption_uri", captionInfo[CAPTION_URI]);
				values.put("caption_index_uri", captionInfo[CAPTION_INDEX_URI]);
				//sync recentlyplayed for local device items
				if (cursor.getColumnIndex("isPlayed") >= 0) {
					values.put("isPlayed", getLong(cursor, "isPlayed"));
				} 
			}

			// A video matches only when all of these agree with the stored row: date_modified and
			// _data, longitude and latitude (null-aware), the thumbnail path and size, isPlayed
			// where MediaStore has that column, and the caption files found on disk now. Because
			// captions are looked up again on every compare, adding or removing a subtitle file
			// next to an unchanged video still produces an update.
			@Override
			public int compare(final Cursor aspCursor, final Cursor androidMediaStoreCursor, final Cursor androidThumbCursor) {
				boolean areVideosEqual = false;

				areVideosEqual = areCommonDbFieldsEqual(aspCursor, androidMediaStoreCursor, null);
				// areDbDoublesEqual treats two NULLs as equal, and a NULL against a number as
				// different.
				areVideosEqual &= areDbDoublesEqual(aspCursor, "longitude", androidMediaStoreCursor, "longitude");
				areVideosEqual &= areDbDoublesEqual(aspCursor, "latitude", androidMediaStoreCursor, "latitude");
				if(areVideosEqual)
				{
				  final String thumbDataAsp = getString(aspCursor, "thumb_data");
				  final int thumbWidthAsp = CursorUtils.getInt(aspCursor, "thumb_width");
				  final int thumbHeightAsp = CursorUtils.getInt(aspCursor, "thumb_height");
				  String thumbDataAndroid = null;
				  int thumbWidthAndroid = 0;
				  int thumbHeightAndroid = 0;
				  if (androidThumbCursor != null) {
				  	thumbDataAndroid = getString(androidThumbCursor, MediaStore.Images.Thumbnails.DATA);
				  	thumbWidthAndroid = CursorUtils.getInt(androidThumbCursor, MediaStore.Images.Thumbnails.WIDTH);
					thumbHeightAndroid = CursorUtils.getInt(androidThumbCursor, MediaStore.Images.Thumbnails.HEIGHT);
				  }
				  areVideosEqual = StringUtils.equals(thumbDataAndroid, thumbDataAsp) && thumbWidthAndroid == thumbWidthAsp && thumbHeightAndroid == thumbHeightAsp;
				}
				//sync recentlyplayed for local device items
				if (areVideosEqual && (androidMediaStoreCursor.getColumnIndex("isPlayed") >= 0)) {
					areVideosEqual &= areDbLongsEqual(aspCursor, "isPlayed", androidMediaStoreCursor, "isPlayed");
				}
				if (areVideosEqual) {
					final String videoDataPath = getString(androidMediaStoreCursor, MediaStore.Video.Media.DATA);
					final String[] actualCaptionInfo = getCaptionInfo(videoDataPath);
					
					final String[] aspCaptionInfo = {
						getString(aspCursor, "caption_type"),
						getString(aspCursor, "caption_uri"),
						getString(aspCursor, "caption_index_uri")
					};

					// Caption info is recomputed from the MediaStore path, and null is replaced by
					// "" on both sides, so a missing caption on both sides counts as equal.
					for (int i = 0; i < actualCaptionInfo.length; ++i) {
						if (aspCaptionInfo[i] == null) {
							aspCaptionInfo[i] = "";
						}
						if (actualCaptionInfo[i] == null) {
							actualCaptionInfo[i] = "";
						}

						if (!aspCaptionInfo[i].equals(actualCaptionInfo[i])) {
							areVideosEqual = false;
							break;
						}
					}
				}
				return areVideosEqual ? 0 : -1;
			}
		}, MediaStore.Video.Media.DISPLAY_NAME, new ASPMediaStore.Video.Journal(), thumbSelection);
	}

	/**
	 * Looks for a subtitle file beside the video with the same base name and each extension in
	 * Common.CAPTION_EXTENSIONS, in array order, and the first file that exists decides. For
	 * /sdcard/Movies/clip.mp4 it tries /sdcard/Movies/clip followed by each extension. If that
	 * extension has a non-null entry in CAPTION_INDEX_EXTENSIONS, the index file must also exist,
	 * or all three slots stay null. A null path, or a file name without a dot, returns three
	 * nulls.
	 */
	@SuppressWarnings("deprecation")
	private String[] getCaptionInfo(final String videoPath) {
		// 0 == type, 1 == uri, 2 == indexUri
		final String[] typeAndUriAndIndexUri = new String[3];
		if (videoPath != null) {
			final File videoFile = new File(videoPath);

			String videoFileNoExt = videoFile.getName();
			final int lastDotIndex = videoFileNoExt.lastIndexOf('.');

			if (lastDotIndex >= 0) {
				videoFileNoExt = videoFileNoExt.substring(0, lastDotIndex);
				final File parentDir = videoFile.getParentFile();

				for (int i = 0; i < Common.CAPTION_EXTENSIONS.length; i++) {
					final File captionFile = new File(parentDir, videoFileNoExt + Common.CAPTION_EXTENSIONS[i]);
					if (captionFile.exists()) {
						File indexFile = null;
						if (Common.CAPTION_INDEX_EXTENSIONS[i] != null) {
							indexFile = new File(parentDir, videoFileNoExt + Common.CAPTION_INDEX_EXTENSIONS[i]);
						}

						if (indexFile == null || indexFile.exists()) {
							typeAndUriAndIndexUri[CAPTION_TYPE] = Common.CAPTION_TYPES[i];
							typeAndUriAndIndexUri[CAPTION_URI] = captionFile.getAbsolutePath();
							if (indexFile != null) {
								typeAndUriAndIndexUri[CAPTION_INDEX_URI] = indexFile.getAbsolutePath();
							}
						}
						// The search stops at the first caption file found, even when its required
						// index file is missing, so later extensions are not tried in that case.
						break;
					}
				}
			}
		}

		return typeAndUriAndIndexUri;
	}

	/**
	 * Syncs rows flagged as music or podcast with media type 2 and no thumbnail cursor; album art
	 * is looked up per row instead. After the media merge it queues orphan deletes for artists and
	 * albums, and rebuilds genre membership only when the merge reported a change. It then applies
	 * everything still pending before returning the merge result.
	 */
	@SuppressWarnings("deprecation")
    private boolean syncAudio() throws RemoteException, OperationApplicationException {
		final SelectionCriteriaStruct mediaStoreSelection = new SelectionCriteriaStruct();
		mediaStoreSelection.uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Both placeholders bind "1", so a row qualifies when either flag is 1.
		mediaStoreSelection.selection = MediaStore.Audio.Media.IS_MUSIC + "=? OR " + MediaStore.Audio.Media.IS_PODCAST + "=?";
		mediaStoreSelection.selectionArgs = new String[] {"1", "1"};
        
		final boolean somethingChanged = syncHelper(new ASPMediaStore.Audio.Media(), mediaStoreSelection, 2, new CursorToValuesConverter() {
			@Override
			public void convertColumnsToValues(final ContentValues values, final Cursor cursor, final Cursor thumbnailCursor) {
				values.put("album", getString(cursor, MediaStore.Audio.Media.ALBUM));
				values.put("artist", getString(cursor, MediaStore.Audio.Media.ARTIST));
				values.put("bookmark", getInteger(cursor, MediaStore.Audio.Media.BOOKMARK));
				values.put("composer", getString(cursor, MediaStore.Audio.Media.COMPOSER));
				values.put("duration", getInteger(cursor, MediaStore.Audio.Media.DURATION));
				values.put("is_music", getInteger(cursor, MediaStore.Audio.Media.IS_MUSIC));
				values.put("is_podcast", getInteger(cursor, MediaStore.Audio.Media.IS_PODCAST));
				// keep only the last three digits of the MediaStore track number
				values.put("track", getInteger(cursor, MediaStore.Audio.Media.TRACK) % 1000);
				values.put("year", getInteger(cursor, MediaStore.Audio.Media.YEAR));
				values.put("date_added", getLong(cursor, MediaStore.Audio.Media.DATE_ADDED));
				values.put("date_modified", getLong(cursor, MediaStore.Audio.Media.DATE_MODIFIED));
				values.put("_display_name", getString(cursor, MediaStore.Audio.Media.DISPLAY_NAME));
				values.put("mime_type", getString(cursor, MediaStore.Audio.Media.MIME_TYPE));
				values.put("_size", getLong(cursor, MediaStore.Audio.Media.SIZE));
				values.put("title", getString(cursor, MediaStore.Audio.Media.TITLE));
				
				// Album art comes from a separate Albums query keyed by ALBUM_ID. An empty or
				// missing path stores NULL in both thumbnail columns.
				final Integer albumId = getInteger(cursor, MediaStore.Audio.Media.ALBUM_ID);
				final String albumThumbPath = getPathToAlbumArtFile(albumId);
				if (StringUtils.isNotEmpty(albumThumbPath)) {
					values.put("thumbnail_uri", DWSUtils.makeDownloadUriFromPath(albumThumbPath));
					values.put("thumb_data", albumThumbPath);
				} else {
					values.put("thumbnail_uri", (String)null);
					values.put("thumb_data", (String)null);
				}
				
				String audioDataPath = getString(cursor, MediaStore.Audio.Media.DATA);
				values.put("full_uri", DWSUtils.makeDownloadUriFromPath(audioDataPath));
				values.put("_data", audioDataPath);

				values.put("source_album_id", getInteger(cursor, MediaStore.Audio.Media.ALBUM_ID).toString());
				// album_artist is filled from the track's ARTIST column.
				String periodicKeySet = getString(cursor, MediaStore.Audio.Media.ARTIST);
				values.put("album_artist", periodicKeySet);

				// sync up recently played and most played values
				if (cursor.getColumnIndex("recently_played") >= 0) {
					values.put("recently_played", getLong(cursor, "recently_played"));
				}
				if (cursor.getColumnIndex("most_played") >= 0) {
					values.put("most_played", getLong(cursor, "most_played"));
				}

				String bucketName = null;
				if (StringUtils.isNotEmpty(audioDataPath)) {
					final File dataFile = new File(audioDataPath);
					if (dataFile.getParentFile() != null) {
						bucketName = dataFile.getParentFile().getName();
					}
				}
				values.put("bucket_display_name", bucketName);

			}

			// Returns the ALBUM_ART value of the first matching album row, or an empty string when
			// the query returns no cursor or no row. Any cursor it gets is closed in finally.
			private String getPathToAlbumArtFile(Integer albumId) {
				Cursor albumArtCursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?", new String[] {String.valueOf(
						albumId)}, null);
				if (albumArtCursor == null) {
					return "";
				}

				try {
					if (albumArtCursor.moveToFirst()) {
						return albumArtCursor.getString(albumArtCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
					} else {
						return "";
					}
				} finally {
					albumArtCursor.close();
				}
			}

			// Audio matches on date_modified and _data, plus recently_played and most_played when
			// MediaStore exposes those columns. Each extra check replaces the flag rather than
			// ANDing into it, but it only runs while the flag is still true.
			@Override
			public int compare(final Cursor aspCursor, final Cursor androidMediaStoreCursor, final Cursor androidThumbCursor) {
				boolean areAudioEqual = false;

				areAudioEqual = areCommonDbFieldsEqual(aspCursor, androidMediaStoreCursor, null);
				
				// sync up recently played and most played values
				if (areAudioEqual && (androidMediaStoreCursor.getColumnIndex("recently_played") >= 0)) {
					areAudioEqual = areDbLongsEqual(aspCursor, "recently_played", androidMediaStoreCursor, "recently_played");
				}
				if (areAudioEqual && (androidMediaStoreCursor.getColumnIndex("most_played") >= 0)) {
					areAudioEqual = areDbIntegersEqual(aspCursor, "most_played", androidMediaStoreCursor, "most_played");
				}
				
				return areAudioEqual ? 0 : -1;
			}
			
		}, MediaStore.Audio.Media.DISPLAY_NAME, new ASPMediaStore.Audio.Journal(), null);
        // Prune out any artist or album records that no longer have audio records associated with them
        mOperationsList.add(ContentProviderOperation.newDelete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(getDevice().getId())).build());
		mOperationsList.add(ContentProviderOperation.newDelete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(getDevice().getId())).build());

		// The artist and album deletes queued above are sent with whichever flush comes first:
		// inside syncGenreMembers, or the applyOperationsList call below.
		if (somethingChanged) {
			syncGenreMembers();
		}

		applyOperationsList();
		return somethingChanged;
	}
	
	/**
	 * Reconciles genre membership by walking two lists sorted by audio id: MediaStore's
	 * all/members rows (audio_id, genre_id) and this device's ASP member rows, ordered by
	 * source_media_id as an integer. Each loop pass handles one audio id, collects the MediaStore
	 * genre names and the stored ASP genre keys for it, and rewrites that audio's genres only when
	 * the two sets differ. Orphan genres for the device are deleted at the end.
	 */
	@SuppressWarnings("deprecation")
	private void syncGenreMembers() throws RemoteException, OperationApplicationException {
		// Maps genre id to name and is filled first, because member rows carry only genre_id. Ids
		// missing from this map are dropped from an audio's genre list.
		final SparseArray<String> mediaStoreGenreMap = new SparseArray<String>(50);

		Cursor mediaStoreCursor = contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID}, null, null, 
				MediaStore.Audio.Genres._ID);
		if (mediaStoreCursor != null) {
			while (mediaStoreCursor.moveToNext()) {
				final String genreKey = mediaStoreCursor.getString(0);
				mediaStoreGenreMap.put(mediaStoreCursor.getInt(1), genreKey);
			}
			mediaStoreCursor.close();
			
			// The members-of-all-genres URI is the genres URI with all/members appended.
			final Uri.Builder builder = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.buildUpon();
			builder.appendPath("all");
			builder.appendPath("members");
			
			mediaStoreCursor = contentResolver.query(builder.build(), new String[] {"audio_id", "genre_id"}, null, null, "audio_id");
			if (mediaStoreCursor != null) {
				// Column positions used below: 0 is genre_key, 1 is audio_id and 2 is
				// source_media_id.
				final Cursor aspCursor = contentResolver.query(ASPMediaStore.Audio.Genres.Members.getSyncingUriForDevice(getDevice().getId()), new String[] {"genre_key", "audio_id", "source_media_id"}, null, null, "CAST (source_media_id as integer)");
				if (aspCursor != null) {
					final ArrayList<String> mediaStoreGenreList = new ArrayList<String>(5);
					final HashSet<String> aspGenreList = new HashSet<String>(5);

					int aspId = -1;
					int audioId = -1;

					boolean mediaStoreEnd = !mediaStoreCursor.moveToFirst();
					boolean aspEnd = !aspCursor.moveToFirst();

					boolean collectMediaStore;
					boolean collectAsp;

					while (!aspEnd || !mediaStoreEnd) {
						collectMediaStore = false;
						collectAsp = false;
						mediaStoreGenreList.clear();
						// "<unknown>" is a placeholder that survives only when this pass does not
						// collect a MediaStore side, that is, for an audio id present only in ASP;
						// collecting from MediaStore clears it first.
						mediaStoreGenreList.add("<unknown>");
						aspGenreList.clear();
						aspId = -1;
						audioId = -1;

						// Chooses which side to consume. Equal ids take both sides. A larger
						// MediaStore id means the ASP id has no MediaStore members, so only ASP is
						// read. A smaller one means an audio with no ASP rows, and aspId is reset
						// so the MediaStore id is used for the write. With MediaStore ids 4, 7 and
						// ASP ids 4, 5, the loop handles 4 on both sides, then 5 as ASP only, then
						// 7 as MediaStore only.
						if (aspEnd) {
							collectMediaStore = true;
							audioId = mediaStoreCursor.getInt(0);
						} else if (mediaStoreEnd) {
							collectAsp = true;
							aspId = CursorUtils.getInt(aspCursor, "source_media_id");
						} else if (mediaStoreEnd == false && aspEnd == false) {
							aspId = CursorUtils.getInt(aspCursor, "source_media_id");
							audioId = mediaStoreCursor.getInt(0);
							if (audioId == aspId) {
								collectMediaStore = true;
								collectAsp = true;
							} else if (audioId > aspId) {
								collectAsp = true;
							} else if (audioId < aspId) {
								collectMediaStore = true;
								aspId = -1;
							}
						}

						int mediaStoreNumGenres = 0;
						if (collectMediaStore) {
							mediaStoreGenreList.clear();

							// Consumes every member row for this audio id. The cursor is sorted by
							// audio_id, so those rows are adjacent, and each pass advances at
							// least one cursor, which is what ends the outer loop.
							while (mediaStoreEnd == false && audioId == mediaStoreCursor.getInt(0)) {
								final int genreId = mediaStoreCursor.getInt(1);
								final String foundGenre = mediaStoreGenreMap.get(genreId);
								if (foundGenre != null) {
									mediaStoreGenreList.add(foundGenre);
								}
								if (mediaStoreCursor.moveToNext() == false) {
									mediaStoreEnd = true;
								}
							}
						}

						if (collectAsp) {
							while (aspEnd == false && aspId == aspCursor.getInt(2)) {
								final String genre = aspCursor.getString(0);
								if (StringUtils.isNotEmpty(genre)) {
									aspGenreList.add(genre);
								}
								if (aspCursor.moveToNext() == false) {
									aspEnd = true;
								}
							}
						}

						mediaStoreNumGenres = mediaStoreGenreList.size();
						// Removes from the ASP set each MediaStore genre whose key is already
						// stored, and counts it off without changing the list itself. With
						// MediaStore genres Rock and Pop against a stored key for Rock, the count
						// drops to 1 and the ASP set becomes empty, so the audio is rewritten with
						// both Rock and Pop.
						for (int i = mediaStoreNumGenres - 1; i >= 0; i--) {
							final String genreKey = ASPMediaStore.Audio.Genres.keyFor(mediaStoreGenreList.get(i));
							if (aspGenreList.contains(genreKey)) {
								aspGenreList.remove(genreKey);
								mediaStoreNumGenres--;
							}
						}

						// A write happens when some MediaStore genre is not stored, or some stored
						// key is not in MediaStore. The full MediaStore list is passed, keyed by
						// aspId when it is positive and otherwise by the MediaStore audio id.
						if (mediaStoreNumGenres > 0 || aspGenreList.size() > 0) {
							ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(contentResolver, mOperationsList, mediaStoreGenreList.toArray(new String[mediaStoreGenreList.size()]), getDevice()
									.getId(), Integer.toString(aspId > 0 ? aspId : audioId));
							// Flushes at OPERATION_LIMIT to keep batches bounded.
							if (mOperationsList.size() >= OPERATION_LIMIT) {
								applyOperationsList();
							}
						}
					}

					mediaStoreCursor.close();
					aspCursor.close();

					// This device's orphan genres are deleted after all membership writes are
					// queued, and then the remainder is applied.
					final ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation.newDelete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(getDevice().getId()));
					mOperationsList.add(deleteBuilder.build());
					applyOperationsList();
				} else {
					mediaStoreCursor.close();
				}
			}
		}
	}

	/**
	 * Sends every pending operation as one batch to ASPMediaStore.AUTHORITY and clears the list in
	 * finally, so a failing batch is dropped rather than retried. An empty list makes no call.
	 */
	private void applyOperationsList() throws RemoteException, OperationApplicationException {
		if (mOperationsList.size() > 0) {
			try {
				contentResolver.applyBatch(ASPMediaStore.AUTHORITY, mOperationsList);
			} finally {
				mOperationsList.clear();
			}
		}
	}

	/**
	 * Runs syncHelperInner. RemoteException and OperationApplicationException propagate unchanged;
	 * on any other exception, pending operations are discarded and the call is tried once more. If
	 * the second attempt throws anything, including those two types, its pending operations are
	 * discarded too and false is returned.
	 */
	private boolean syncHelper(final ASPMediaStore.UriProvider mediaTableUriProvider, final SelectionCriteriaStruct mediaStoreSelectionStruct, final int mediaType,
		final CursorToValuesConverter cursorToValuesConverter, final String displayNameColumn, final ASPMediaStore.JournalColumns journalTableUriBuilder,
		final SelectionCriteriaStruct mediaThumbStoreSelectionStruct) throws RemoteException, OperationApplicationException {

		boolean syncHelperInner = false;
		
		try {
			syncHelperInner = syncHelperInner(mediaTableUriProvider, mediaStoreSelectionStruct, mediaType, cursorToValuesConverter, displayNameColumn, journalTableUriBuilder, mediaThumbStoreSelectionStruct);
		} catch (RemoteException re) {
			throw re;
	    } catch (OperationApplicationException aoe) {
			throw aoe;
		} catch (Exception e){
		  if (LOG_LEVEL.canLog(Log.WARN)) {
				Log.w(TAG, "Trouble syncing - trying one more time", e);
		  }
		  mOperationsList.clear();
		  try {
			  syncHelperInner = syncHelperInner(mediaTableUriProvider, mediaStoreSelectionStruct, mediaType, cursorToValuesConverter, displayNameColumn, journalTableUriBuilder, mediaThumbStoreSelectionStruct);
		  } catch (final Exception again) {
		  	if (LOG_LEVEL.canLog(Log.WARN)) {
			  	Log.w(TAG, "Trouble syncing - giving up", again);
		  	}
		  	mOperationsList.clear();
		  	syncHelperInner = false;
		  }
		}
		return syncHelperInner;
	}
	
	private Cursor moveToNextForLowMemory(Cursor ci,LowMemoryQueryParam objParam) {
		if( objParam == null )
		{
			return null;
		}
		if( objParam.nCurOffset >= objParam.nTotal )
		{
			if( ci != null )
			{
				ci.close();
			}
			Log.i("INFO", "next db query uri=" + objParam.originalUri);
			Log.i("INFO", "next db query end of counts nTotal="+ objParam.nTotal +",nCurOffset="+objParam.nCurOffset+",nStartOffset="+objParam.nStartOffset);
			
			return null;
		}
		
		objParam.nCurOffset++;
	
		if( ci != null )
		{
			ci.moveToNext();
			if( !ci.isBeforeFirst() && !ci.isAfterLast() )
			{
				return ci;
			}
			objParam.nStartOffset+=ci.getCount();//update offset;
			ci.close();
			ci=null;
			
		}
		if( ci == null )
		{	
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Uri uriPage = objParam.originalUri.buildUpon().encodedQuery("limit=" + objParam.nStartOffset + ","+LOW_MEM_LIMIT).build();
			ci = contentResolver.query(uriPage, objParam.projection, objParam.selection, objParam.selectionArgs, objParam.orgSortOrder);
			if( ci == null || ci.getCount()<= 0 )
			{
				if( ci != null )
				{
				    ci.close();
				}
			    ci = null;
			}else
			{
				ci.moveToFirst();
			}
		}
		return ci;
	}

	/**
	 * Merges one MediaStore collection into its ASP table for this device. Both cursors are sorted
	 * by media id: ASP by source_media_id cast to integer, MediaStore by idColumn. The loop steps
	 * them like a merge join: an id found only in MediaStore becomes an insert, an id in both is
	 * compared and updated if the converter reports a difference, and an id found only in ASP is
	 * deleted. When a journal is given, each change also queues a journal record.
	 */
	private boolean syncHelperInner(final ASPMediaStore.UriProvider mediaTableUriProvider, final SelectionCriteriaStruct mediaStoreSelectionStruct, final int mediaType, final CursorToValuesConverter cursorToValuesConverter, final String displayNameColumn,
                                    final ASPMediaStore.JournalColumns journalTableUriBuilder, final SelectionCriteriaStruct mediaStoreThumbStoreSelectionStruct) throws RemoteException, OperationApplicationException {					
		boolean notifyRemoteDevicesOfContentChange = false;
		Log.i(TAG, "Syncing " + mediaTableUriProvider.instanceGetContentUri().getLastPathSegment());
		final int deviceId = getDevice().getId();
		String securePath = SECRET_MODE_PATH;

		Cursor aspCursor = null;
		Cursor mediaStoreCursor = null;
		Cursor mediaThumbStoreCursor = null;
		
		LowMemoryQueryParam aspCursorParam =null;
		LowMemoryQueryParam mediaStorePathParam =null;
	
		// paged querying for low memory devices; never switched on
		boolean ispLowMem=false;
		
			
		final String sourceMediaIdColName = "source_media_id";
		// Positions, within the current batch, of the journal delete operations. After applyBatch,
		// their result counts decide whether deletions alone should notify remote devices. The
		// list is cleared after each batch because positions restart with the next one.
		final IntVector deleteOperationIndexes = new IntVector(OPERATION_LIMIT, 50, false, false);
		
		int thumbCursorIdIdx = -1;

		DebuggingTaskTimerSLPF taskTime = new DebuggingTaskTimerSLPF(TAG);
		taskTime.start( mediaTableUriProvider.instanceGetContentUri().getLastPathSegment() + " Local Media Sync");
		int insertCount = 0;
		int updateCount = 0;
		int deleteCount = 0;
		boolean isFirstTimeSync = false;
		try {
			String selection = null;
			// While signed out, images (1) and videos (3) are restricted on both sides to rows
			// that have latitude and longitude. Untagged rows are therefore absent from both
			// cursors and are neither inserted nor deleted.
			if (considerOnlyTaggedMediaFiles(mediaType)) {
				selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
			}

			Uri uri0 = mediaTableUriProvider.instanceGetContentUriForDevice(deviceId);
			// Casting to integer makes the ASP order numeric, matching MediaStore's integer ids;
			// sorted as text, 10 would come before 9.
			String orgSortOrder = "CAST (" + sourceMediaIdColName + " as integer)";
			aspCursor = contentResolver.query(uri0, null, selection, null, orgSortOrder);

			String mediaSelection = "latitude IS NOT NULL AND longitude IS NOT NULL";

			if (considerOnlyTaggedMediaFiles(mediaType)){
				// The struct's selection is extended in place. An existing selection is wrapped in
				// parentheses so that its ORs do not bind to the added AND.
				if (mediaStoreSelectionStruct.selection == null)
					mediaStoreSelectionStruct.selection = mediaSelection;
				else
					mediaStoreSelectionStruct.selection = "(" + mediaStoreSelectionStruct.selection + ") AND " + mediaSelection;
			}
	
			// A failed query on either side ends this type's sync with false and nothing queued.
			if (aspCursor == null) {
				if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "::syncHelper:Did not expect dbCursor to be NULL");
				return notifyRemoteDevicesOfContentChange;
			}
			aspCursor.moveToFirst();

			// Use Android's MediaStore database as the master cursor.
			mediaStoreCursor = contentResolver.query(mediaStoreSelectionStruct.uri, mediaStoreSelectionStruct.projection, mediaStoreSelectionStruct.selection, mediaStoreSelectionStruct.selectionArgs, mediaStoreSelectionStruct.idColumn);

			if (mediaStoreCursor == null) {
				if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "::syncHelper:Did not expect mediaStoreCursor to be null");
				return notifyRemoteDevicesOfContentChange;
			}
			Log.v(TAG, "Total " + mediaTableUriProvider.instanceGetContentUri().getLastPathSegment() + " count : " + mediaStoreCursor.getCount());
			// For images only, the MediaStore count is recorded in m_nImageSize.
			if (mediaType == 1) {
				m_nImageSize = mediaStoreCursor.getCount();
			}
			mediaStoreCursor.moveToFirst();
			// A first-time sync is one where MediaStore has rows and ASP has none for this device.
			// It decides whether inserted images are queued for SafeLockManager.
			isFirstTimeSync  = mediaStoreCursor.getCount() > 0 && aspCursor.getCount() == 0? true : false;

			// getColumnIndexOrThrow fails with IllegalArgumentException if the id column is
			// missing; syncHelper catches that and retries once.
			final int dbCursorSourceMediaIdIdx = aspCursor.getColumnIndexOrThrow(sourceMediaIdColName);

			final int mediaStoreCursorIdIdx = mediaStoreCursor.getColumnIndexOrThrow(mediaStoreSelectionStruct.idColumn);

			// The thumbnail query runs only for types that supply one. A null result means no
			// thumbnail row is ever matched.
			if (mediaStoreThumbStoreSelectionStruct != null) {
				mediaThumbStoreCursor = contentResolver.query(mediaStoreThumbStoreSelectionStruct.uri, mediaStoreThumbStoreSelectionStruct.projection,
					mediaStoreThumbStoreSelectionStruct.selection, mediaStoreThumbStoreSelectionStruct.selectionArgs,
					mediaStoreThumbStoreSelectionStruct.idColumn);
			}

			if (mediaThumbStoreCursor != null) {
				thumbCursorIdIdx = mediaThumbStoreCursor.getColumnIndexOrThrow(mediaStoreThumbStoreSelectionStruct.idColumn);
			}

			final boolean supportsGeoLocale = (aspCursor.getColumnIndex("geo_loc_locale") >= 0);
			Locale locale = Locale.getDefault();
			Log.v(TAG, "mediaStoreUri:" + mediaStoreSelectionStruct.uri + " MediaStore Record Count:" + mediaStoreCursor.getCount());
			Log.v(TAG, "aspStoreUri:" + mediaTableUriProvider.instanceGetContentUriForDevice(deviceId) + " ASP Record Count:" + aspCursor.getCount());

			if (ispLowMem) {
				aspCursorParam = new LowMemoryQueryParam(aspCursor.getCount(), uri0, null, selection, null, orgSortOrder);
				mediaStorePathParam = new LowMemoryQueryParam(mediaStoreCursor.getCount(), mediaStoreSelectionStruct.uri, mediaStoreSelectionStruct.projection, mediaStoreSelectionStruct.selection, mediaStoreSelectionStruct.selectionArgs, mediaStoreSelectionStruct.idColumn);
				aspCursor.close();
				mediaStoreCursor.close();
				aspCursor = moveToNextForLowMemory(null, aspCursorParam);
				mediaStoreCursor = moveToNextForLowMemory(null, mediaStorePathParam);
			}

			for (;;) {
				boolean isAspCursorOnRecord = false;
				boolean isMediaStoreCursorOnRecord = false;
				if( !ispLowMem )
				{
					// A cursor is on a record when it is neither before the first row nor after
					// the last one. An empty cursor stays before the first row, so it counts as
					// exhausted.
					isAspCursorOnRecord = !aspCursor.isBeforeFirst() && !aspCursor.isAfterLast();
					isMediaStoreCursorOnRecord = !mediaStoreCursor.isBeforeFirst() && !mediaStoreCursor.isAfterLast();
				}else
				{
					isAspCursorOnRecord = aspCursor != null ?true:false;
					isMediaStoreCursorOnRecord = mediaStoreCursor != null ?true:false;
				}
				
			
				final int opType;
		
				int sourceMediaId = -1;
				String sourceMediaIdStr = "";

				// opType 0 inserts the MediaStore row, 1 compares matching ids, and 2 deletes the
				// ASP row. With ASP ids 3, 5, 9 and MediaStore ids 3, 4, 9, 12, the loop compares
				// 3, inserts 4, deletes 5, compares 9 and inserts 12, then ends when both cursors
				// are exhausted.
				if (isAspCursorOnRecord) {
					final int aspSourceMediaId = aspCursor.getInt(dbCursorSourceMediaIdIdx);

					if (isMediaStoreCursorOnRecord) {
						sourceMediaId = mediaStoreCursor.getInt(mediaStoreCursorIdIdx);

						if (aspSourceMediaId == sourceMediaId) {
							opType = 1;
						} else if (aspSourceMediaId < sourceMediaId) {
							opType = 2;
							// For a delete, the id passed to the journal is the ASP one, not the
							// MediaStore id that was read.
							sourceMediaId = aspSourceMediaId;
						} else {
							opType = 0;
						}
					} else {
					opType = 2;
					sourceMediaId = aspSourceMediaId;
					}
				} else {
					if (isMediaStoreCursorOnRecord) {
						opType = 0;
						sourceMediaId = mediaStoreCursor.getInt(mediaStoreCursorIdIdx);
					} else  {
						break;
					}
				}
				sourceMediaIdStr = Integer.toString(sourceMediaId);
				
				
				switch (opType) {
				case 0: {
					// On a first-time sync, each inserted image id is added once to
					// SafeLockManager's waiting queue, which is started after the loop.
					if(isFirstTimeSync && mediaType == 1 && !SafeLockManager.isLockWaitingQueue.contains(sourceMediaId))
							SafeLockManager.getInstance(mContext).addIsLockWaitingQueue(sourceMediaId );

					final ContentValues newRow = new ContentValues();
					newRow.put("device_id", deviceId);
					newRow.put("source_media_id", sourceMediaId);
					// syncMediaStoreCursors is called only here and in the compare case, always
					// with rising ids, which its forward-only walk depends on.
					cursorToValuesConverter.convertColumnsToValues(newRow, mediaStoreCursor, syncMediaStoreCursors(sourceMediaId, mediaThumbStoreCursor, thumbCursorIdIdx));
					// A missing mime_type is filled in from the file path through FileTypeHelper
					// when _data is present.
					if (StringUtils.isEmpty(newRow.getAsString("mime_type")) && StringUtils.isNotEmpty(newRow.getAsString("_data"))) {
						newRow.put("mime_type", FileTypeHelper.getMimeTypeForFile(new File(newRow.getAsString("_data"))));
						
					}
					boolean bDrmVideo = false;
					String strFilePath = null;
					strFilePath = newRow.getAsString("_data");
					if(mediaType == 3 && StringUtils.isNotEmpty(strFilePath)){
						// DRM protected video files are not inserted
						String mimeType=null;
						// The value tested is the path's extension, such as dcf for /sdcard/a.dcf,
						// not a MIME type.
						mimeType = MimeTypeMap.getFileExtensionFromUrl(strFilePath);
						if(mimeType != null && (mimeType.equals("dm") || mimeType.equals("dcf") || mimeType.equals("pyv")|| mimeType.equals("pya") || mimeType.equals("wvm") || mimeType.equals("sm4"))){
							if (LOG_LEVEL.value() <= Log.VERBOSE)
								Log.d(TAG,"mimeType : " + mimeType + " is DRM file. ignoring");
							bDrmVideo = true;
						}
					}

					String strVideoPath1 = newRow.getAsString("_data");
					if ((securePath == null || (strVideoPath1 != null && !strVideoPath1.startsWith(securePath))) && !bDrmVideo) {
						// The insert goes to the table's content URI. The journal insert is queued
						// right after it, so both land in the same batch in that order.
						final ContentProviderOperation.Builder newRecordBuilder = ContentProviderOperation.newInsert(mediaTableUriProvider.instanceGetContentUri());
						newRecordBuilder.withValues(newRow);
						mOperationsList.add(newRecordBuilder.build());
						if (journalTableUriBuilder != null) {
							mOperationsList.add(JournalHelper.insertOperation(journalTableUriBuilder, sourceMediaIdStr));
						}
						
						final File dataFile = new File(getString(mediaStoreCursor, MediaStore.MediaColumns.DATA));
						// Any queued insert marks the result as a change for remote devices.
						notifyRemoteDevicesOfContentChange = true;
							insertCount++;
					} else {
						if (bDrmVideo && LOG_LEVEL.value() <= Log.VERBOSE) {
							Log.v(TAG, "(Local Device) Skipping media insert because of secure mode: " + mediaTableUriProvider.instanceGetContentUri().getLastPathSegment() + ": " + newRow.get(displayNameColumn) + " or drm video file.");
						}
					}

					if(ispLowMem)
					{
						mediaStoreCursor= moveToNextForLowMemory(mediaStoreCursor, mediaStorePathParam);
					}else
					{
						// An insert consumes only the MediaStore row; the ASP cursor stays where
						// it is for the next comparison.
						mediaStoreCursor.moveToNext();
					}
					break;
				}
				case 1: {
					boolean doReverseGeolocation = false;
					final Cursor syncedCursor = syncMediaStoreCursors(sourceMediaId, mediaThumbStoreCursor, thumbCursorIdIdx);
					// compare returns 0 for equal rows. Anything else rebuilds the full value set
					// from MediaStore and queues an update of the ASP row by its _id.
					if (cursorToValuesConverter.compare(aspCursor, mediaStoreCursor, syncedCursor) != 0) {
					
						// Any changed image is added to the SafeLockManager waiting queue, whether
						// or not this is a first-time sync.
						if(mediaType == 1 && !SafeLockManager.isLockWaitingQueue.contains(sourceMediaId))
							SafeLockManager.getInstance(mContext).addIsLockWaitingQueue(sourceMediaId );
					
					final ContentValues newRow = new ContentValues();
					newRow.put("device_id", deviceId);
					newRow.put("source_media_id", sourceMediaId);
					cursorToValuesConverter.convertColumnsToValues(newRow, mediaStoreCursor, syncedCursor);
					if (StringUtils.isEmpty(newRow.getAsString("mime_type")) && StringUtils.isNotEmpty(newRow.getAsString("_data"))) {
						newRow.put("mime_type", FileTypeHelper.getMimeTypeForFile(new File(newRow.getAsString("_data"))));
					}

					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "(Local Device) Updating " + mediaTableUriProvider.instanceGetContentUri().getLastPathSegment() + ": " + newRow.get(displayNameColumn));
					}

					// The update targets the existing ASP row's _id entry URI, and the journal
					// update is queued right after it.
					final ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newUpdate(mediaTableUriProvider.instanceGetEntryUri(getInteger(aspCursor, "_id").intValue()));
					updateBuilder.withValues(newRow);
					mOperationsList.add(updateBuilder.build());
					if (journalTableUriBuilder != null) {
						mOperationsList.add(JournalHelper.recordUpdateOperation(journalTableUriBuilder, sourceMediaIdStr));
					}
					notifyRemoteDevicesOfContentChange = true;
							updateCount++;
					}
					// code to add the media to the list for taking the reverse geo location
					if (doReverseGeolocation) {
						Integer isMapCoordValid = getInteger(aspCursor, "geo_is_valid_map_coord");
						if (AspCommonUtils.shouldStartReverseGeoLocationService()) {
							if ( isMapCoordValid == null || isMapCoordValid != 0) {
						Log.v(TAG, "::syncHelperInner() update case : sourceMediaIdStr added to geolocationList:" + sourceMediaIdStr);
							}
						}
					}
					if(ispLowMem)
					{
						aspCursor= moveToNextForLowMemory(aspCursor, aspCursorParam);
						mediaStoreCursor= moveToNextForLowMemory(mediaStoreCursor, mediaStorePathParam);
					}else
					{
						// A matched id advances both cursors.
						aspCursor.moveToNext();
						mediaStoreCursor.moveToNext();
					}
					break;
				}
				case 2: {
					if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "(Local Device) Deleting " + mediaTableUriProvider.instanceGetContentUri().getLastPathSegment() + ": " + getInteger(aspCursor, "_id"));
					// The ASP row is removed by its _id. Whether a delete notifies remote devices
					// is decided later, from the journal delete's result count, rather than here.
					final ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation.newDelete(mediaTableUriProvider.instanceGetEntryUri(getInteger(aspCursor, "_id").intValue()));
					mOperationsList.add(deleteBuilder.build());
					if (journalTableUriBuilder != null) {
						// The recorded index is the position the journal delete is about to take,
						// since it is appended right after.
						deleteOperationIndexes.append(mOperationsList.size());
						mOperationsList.add(JournalHelper.recordDeleteOperation(journalTableUriBuilder, sourceMediaIdStr));
					}
					deleteCount++;
					
					if(ispLowMem)
					{
						aspCursor= moveToNextForLowMemory(aspCursor, aspCursorParam);
					}else
					{
						// A delete consumes only the ASP row.
						aspCursor.moveToNext();
					}
					break;
				}
				default:
					break;
				}

				final int nOpNum = mOperationsList.size();
				// Flushes once the batch reaches OPERATION_LIMIT, checking the journal delete
				// results only if nothing else has flagged a change yet. A failed batch is still
				// cleared by finally, and the exception leaves the loop.
				if (nOpNum >= OPERATION_LIMIT ) {
					try {
						final ContentProviderResult[] operationResults = contentResolver.applyBatch(ASPMediaStore.AUTHORITY, mOperationsList);
						if (!notifyRemoteDevicesOfContentChange) {
							// Check the results of the delete operations to determine if we need to notify remote devices of the change (prevent false positives).
							for (int i = 0; i < deleteOperationIndexes.size(); ++i) {
								final int deleteOperationsIndex = deleteOperationIndexes.elementAt(i);
								// count is the number of rows the journal delete touched; a
								// positive count on any of them flags a change.
								if (operationResults[deleteOperationsIndex].count.intValue() > 0) {
									notifyRemoteDevicesOfContentChange = true;
									break;
								}
							}
						}
					} finally {
						mOperationsList.clear();
					}
					deleteOperationIndexes.removeAll();
				}
				// An overheated device stops the merge early. Operations queued so far are still
				// applied below, and the remaining rows are left for the next pass.
				if (HeatManager.getInstance(mContext).isDeviceOverheated()) {
		               Log.i("INFO", "Device is overheated high SIOP level, return during sync...");
		               break;
		            }
			}
			
		}finally {
			

			// Cursors are closed on every exit, including the early returns after a failed query.
			if (mediaThumbStoreCursor != null) {
				mediaThumbStoreCursor.close();
			}
			if (aspCursor != null) {
				aspCursor.close();
			}
			if (mediaStoreCursor != null) {
				mediaStoreCursor.close();
			}
		}

		// Final flush of whatever remains below the limit, with the same delete-result check.
		if (mOperationsList.size() > 0) {
			try {
				final ContentProviderResult[] operationResults = contentResolver.applyBatch(ASPMediaStore.AUTHORITY, mOperationsList);
				if (!notifyRemoteDevicesOfContentChange) {
					// Check the results of the delete operations to determine if we need to notify remote devices of the change (prevent false positives).
					for (int i = 0; i < deleteOperationIndexes.size(); ++i) {
						final int deleteOperationsIndex = deleteOperationIndexes.elementAt(i);
						if (operationResults[deleteOperationsIndex].count.intValue() > 0) {
							notifyRemoteDevicesOfContentChange = true;
							break;
						}
					}
				}
			} finally {
				mOperationsList.clear();
			}
		}

		// JournalHelper.purgeDeleteJournalRecords runs for this table's journal after all batches
		// have been applied.
		if (journalTableUriBuilder != null) {
			JournalHelper.purgeDeleteJournalRecords(contentResolver, journalTableUriBuilder);
		}
		taskTime.debug();
		
		Log.d(TAG, "insert: " + insertCount + " update: " + updateCount + " deleteCount: " + deleteCount);
		// the safe lock card counts the device's unlocked camera photos
		if (insertCount + updateCount + deleteCount > 0)
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(SafeLockManager.BR_DASH_REFRESH));
		
		// Any insert sends LOCAL_MEDIA_INSERTED as a local broadcast. On a first-time sync, the
		// SafeLockManager queue filled in the insert case is also started.
		if(insertCount > 0)
		{
			Intent updateLocalItemLastModifiedDate = new Intent("com.samsung.android.sdk.slinkcloud.LOCAL_MEDIA_INSERTED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(updateLocalItemLastModifiedDate);
			
			if (isFirstTimeSync && SafeLockManager.isLockWaitingQueue.size() > 0) {
				SafeLockManager.getInstance(mContext).startIsLockWaitingQueue();
			}
			
		}
		// Updates also start the queue, whether or not this is a first-time sync.
		if(updateCount > 0 && SafeLockManager.isLockWaitingQueue.size() > 0 )
			SafeLockManager.getInstance(mContext).startIsLockWaitingQueue();

		return notifyRemoteDevicesOfContentChange;
	}

	/**
	 * Advances the thumbnail cursor until its id is at least currentMediaStoreId, and returns the
	 * cursor only when the ids are equal, otherwise null. It never moves backwards, so callers
	 * must ask for ids in ascending order. With thumbnail ids 2, 4, 7, asking for 4 from the
	 * unpositioned cursor skips 2 and returns the cursor on 4. Asking next for 5 moves to 7 and
	 * returns null, leaving 7 ready for a later request.
	 */
	private Cursor syncMediaStoreCursors(final int currentMediaStoreId, final Cursor mediaThumbStoreCursor, final int thumbCursorIdIdx) {
		Cursor outCursor = null;
		if (mediaThumbStoreCursor != null) {
			int thumbStoreId = -1;
			boolean isThumbStoreCursorOnRecord = !mediaThumbStoreCursor.isBeforeFirst() && !mediaThumbStoreCursor.isAfterLast();
			for (;;) {
				if (isThumbStoreCursorOnRecord) {
					thumbStoreId = mediaThumbStoreCursor.getInt(thumbCursorIdIdx);
					if (thumbStoreId == currentMediaStoreId) {
						outCursor = mediaThumbStoreCursor;
					}
				}

				if (thumbStoreId >= currentMediaStoreId) {
					break;
				}

				// Once past the last row, the cursor reports no record and the walk ends, so later
				// calls return null after one failed moveToNext.
				if ((isThumbStoreCursorOnRecord = mediaThumbStoreCursor.moveToNext()) == false) {
					break;
				}
			}
		}

		return outCursor;
	}

	/**
	 * Returns null when the column is missing from the cursor or holds SQL NULL, so callers can
	 * store NULL instead of 0. getLong and getDouble below follow the same rule.
	 */
	@SuppressWarnings("deprecation")
    private Integer getInteger(final Cursor cursor, final String colName) {
		Integer result = null;
		final int columnIndex = cursor.getColumnIndex(colName);
		if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
			result = Integer.valueOf(cursor.getInt(columnIndex));
		}
		return result;
	}

	@SuppressWarnings("deprecation")
    private Long getLong(final Cursor cursor, final String colName) {
		Long result = null;
		final int columnIndex = cursor.getColumnIndex(colName);
		if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
			result = Long.valueOf(cursor.getLong(columnIndex));
		}
		return result;
	}

	@SuppressWarnings("deprecation")
    private Double getDouble(final Cursor cursor, final String colName) {
		Double result = null;
		final int columnIndex = cursor.getColumnIndex(colName);
		if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
			result = Double.valueOf(cursor.getDouble(columnIndex));
		}
		return result;
	}

	/**
	 * Returns null for a missing column; a present column's value is whatever Cursor.getString
	 * gives.
	 */
	@SuppressWarnings("deprecation")
    private String getString(final Cursor cursor, final String colName) {
		String result = null;
		final int columnIndex = cursor.getColumnIndex(colName);
		if (columnIndex != -1) {
			result = cursor.getString(columnIndex);
		}
		return result;
	}

	/**
	 * Null-aware equality through ObjectUtils.equals: two NULLs, or two missing columns, count as
	 * equal. The long and double variants below work the same way.
	 */
	private boolean areDbIntegersEqual(final Cursor lhsCursor, final String lhs, final Cursor rhsCursor, final String rhs) {
		return ObjectUtils.equals(getInteger(lhsCursor, lhs), getInteger(rhsCursor, rhs));
	}

	private boolean areDbLongsEqual(final Cursor lhsCursor, final String lhs, final Cursor rhsCursor, final String rhs) {
		return ObjectUtils.equals(getLong(lhsCursor, lhs), getLong(rhsCursor, rhs));
	}

	private boolean areDbDoublesEqual(final Cursor lhsCursor, final String lhs, final Cursor rhsCursor, final String rhs) {
		return ObjectUtils.equals(getDouble(lhsCursor, lhs), getDouble(rhsCursor, rhs));
	}

	private boolean areDbStringsEqual(final Cursor lhsCursor, final String lhs, final Cursor rhsCursor, final String rhs) {
		// first check if they're exactly equals, then check if they're both null or empty strings
		final String lhsString = getString(lhsCursor, lhs);
		final String rhsString = getString(rhsCursor, rhs);
		return StringUtils.equals(lhsString, rhsString) || (StringUtils.isEmpty(lhsString) && StringUtils.isEmpty(rhsString));
	}

	/**
	 * Shared test used by the converters: equal date_modified (null-aware) and equal _data, where
	 * NULL and "" count as equal. The thumbnail cursor argument is not consulted.
	 */
	private boolean areCommonDbFieldsEqual(final Cursor aspCursor, final Cursor androidMediaStoreCursor, final Cursor androidThumbCursor) {
		return areDbLongsEqual(aspCursor, "date_modified", androidMediaStoreCursor, "date_modified")
			&& areDbStringsEqual(aspCursor, "_data", androidMediaStoreCursor, "_data");
	}

	@Override
	protected boolean syncOnServiceCreate() {
		return true;
	}

	/**
	 * Per-type strategy used by syncHelperInner. compare returns 0 when the stored ASP row still
	 * matches the current MediaStore row and thumbnail row. convertColumnsToValues fills a full
	 * ASP row from the MediaStore row, reading thumbnail columns only when the thumbnail cursor is
	 * non-null.
	 */
	private interface CursorToValuesConverter {
		public int compare(Cursor aspCursor, Cursor androidMediaStoreCursor, Cursor androidThumbCursor);
		public void convertColumnsToValues(ContentValues values, Cursor androidMediaStoreCursros, Cursor androidThumbCursor);
	}
	
	/**
	 * Query description for a MediaStore source. idColumn defaults to _id and serves both as the
	 * sort order and as the column the media id is read from, which keeps the merge in
	 * syncHelperInner ordered.
	 */
	private static class SelectionCriteriaStruct {
		public Uri uri;
		public String[] projection;
		public String selection;
		public String idColumn = "_id";
		public String[] selectionArgs;
	}

	/**
	 * True only for media types 1 and 3 while CloudGatewaySignInUtils reports no sign-in; other
	 * types are not restricted.
	 */
	private boolean considerOnlyTaggedMediaFiles(int mediaType) {
		if ((mediaType == 1 || mediaType == 3)
				&& !CloudGatewaySignInUtils.getInstance(mContext).isSignedIn()) {
			Log.v(TAG, "::considerOnlyTaggedMediaFiles true");
			return true;
		}
	
		return false;
	}

	private void logAnalyticsDataForGeotaggedFiles(int mediaType) {
		Log.v(TAG, "Enter logAnalyticsDataForGeotaggedFiles mediaType:" + mediaType);
	}

	/**
	 * True when latitude and longitude are both non-NULL and not both exactly 0.0. A coordinate of
	 * 0.0 on only one axis still counts as valid.
	 */
	boolean isMapCoordinateValid(Cursor mediaStoreCursor) {
		boolean ret = false;
		if ((!CursorUtils.isNull(mediaStoreCursor, "longitude"))
				&& (!CursorUtils.isNull(mediaStoreCursor, "latitude"))) {
			Double latitude = getDouble(mediaStoreCursor, "latitude");
			Double longitude = getDouble(mediaStoreCursor, "longitude");
			if (latitude.equals(0.0) && longitude.equals(0.0)) {
				ret = false;
				Log.i(TAG, "isMapCoordinateValid(): return false - Invalid Map coordinates(0.0, 0.0)");
			} else {
				ret = true;
			}
		}
		
		return ret;
	}
	

}
