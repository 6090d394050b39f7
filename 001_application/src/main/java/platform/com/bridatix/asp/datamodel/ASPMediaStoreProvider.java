/*
 * Serves the application's media records as a ContentProvider over the SQLite database asp.db,
 * plus call() methods for settings, devices and transfers. A URI is matched to a pattern code, and
 * its first path segment selects a MediaInfo from MEDIA_TYPE_TO_INFO_MAP, which runs the query,
 * insert, update or delete. Reads hold a read token and writes a write token from the shared lock
 * mLock. Batch and bulk writes also run in one SQLite transaction that holds back change
 * notifications until commit. NotifySender throttles notifications per URI, and DatabaseHelper
 * builds and upgrades the schema, ordering views with DependancyGraph.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;
import android.util.Pair;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.call.CallHandler;
import platform.com.bridatix.asp.datamodel.call.DeleteCallHandler;
import platform.com.bridatix.asp.datamodel.call.FileTransferSessionCallHanlder;
import platform.com.bridatix.asp.datamodel.call.GetASP10FileBrowserErrorCodeCallHandler;
import platform.com.bridatix.asp.datamodel.call.GetAudioUriInfoCallHandler;
import platform.com.bridatix.asp.datamodel.call.GetCloudListHandler;
import platform.com.bridatix.asp.datamodel.call.GetCloudStorageAccountInfoHandler;
import platform.com.bridatix.asp.datamodel.call.GetImagesUriInfoCallHandler;
import platform.com.bridatix.asp.datamodel.call.GetMultiThumbnailsHandler;
import platform.com.bridatix.asp.datamodel.call.GetSamsungAccountSignInIntentCallHandler;
import platform.com.bridatix.asp.datamodel.call.GetUserSettingCallHandler;
import platform.com.bridatix.asp.datamodel.call.GetVersatileInformationCallHandler;
import platform.com.bridatix.asp.datamodel.call.GetVideoUriInfoCallHandler;
import platform.com.bridatix.asp.datamodel.call.IsAutoUploadInProgressCallHandler;
import platform.com.bridatix.asp.datamodel.call.IsFileTransferInProgressCallHandler;
import platform.com.bridatix.asp.datamodel.call.ProviderReservationCallHandler;
import platform.com.bridatix.asp.datamodel.call.RemoteFolderControlCallHandler;
import platform.com.bridatix.asp.datamodel.call.RequestNetworkRefreshCallHandler;
import platform.com.bridatix.asp.datamodel.call.SendUsageStatCallHandler;
import platform.com.bridatix.asp.datamodel.call.SetSyncMediaTypePriorityCallHandler;
import platform.com.bridatix.asp.datamodel.call.SetUserSettingCallHandler;
import platform.com.bridatix.asp.datamodel.call.SignInCallHandler;
import platform.com.bridatix.asp.datamodel.filebrowser.CachedFileBrowserCursor;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;
import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.bridatix.asp.framework.CloudManagerMainService;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.NTSLockService;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.UserPortalManager;
import platform.com.bridatix.asp.media.AspThumbnailCache;
import platform.com.bridatix.asp.ui.StorageSignInOutHelper;
import platform.com.bridatix.asp.util.CMHServiceInterface;
import platform.com.bridatix.asp.util.DLNAUtilsSLPF;
import platform.com.bridatix.asp.util.HandlerFactorySLPF;
import platform.com.bridatix.asp.util.TokenBasedReadWriteLock;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.util.Log;

public class ASPMediaStoreProvider extends ContentProvider {
    /**
     * sRecentChangeCount is a process-wide count of change requests. insert, bulkInsert, delete
     * and applyBatch raise it, and so do updates whose values do not carry is_lock.
     */
    private static final Logger logger = LoggerFactory.getLogger(ASPMediaStoreProvider.class);
    public static long sRecentChangeCount = 0;

    /**
     * Shared by every provider instance in the process. The first onCreate creates it and later
     * instances reuse it.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Also static and built once, because onCreate calls initProviderUri only while this is still
     * null.
     */
    private static UriMatcher URI_MATCHER;
    /**
     * Pattern codes returned by URI_MATCHER. The numbers only need to be distinct; the switch
     * statements in query, getType, getStreamTypes, openFile and the write methods decide which
     * codes each of them accepts.
     */
    protected static final int ASP_READ_LOCK_PATTERN = 21;

    protected static final int ASP_THUMBNAIL_CACHE_PATTERN = 14;
    protected static final int ASP_CLOUD_GATEWAY_STREAM_PATTERN = 28;

    protected static final int ASP_FILE_BROWSER_DIRECTORY_DEFAULT_PATTERN = 20;
    protected static final int ASP_FILE_BROWSER_DIRECTORY_PATTERN = 19;

    protected static final int ASP_FILE_BROWSER_DEFAULT_PATTERN = 17;
    protected static final int ASP_FILE_BROWSER_PATTERN = 18;
    protected static final int ASP_FILE_BROWSER_2_DEFAULT_PATTERN = 23;
    protected static final int ASP_FILE_BROWSER_2_PATTERN = 24;

    protected static final int ASP_STORAGE_PROVIDER_DB_QUERY_PATTERN = 27;

    protected static final int ASP_SEARCH_SUGGEST_PATTERN = 12;
    protected static final int ASP_INSIGHT_SEARCH_SUGGEST_PATTERN = 13;
    protected static final int ASP_INSIGHT_SEARCH_SUGGEST_ONLY_FILTER_PATTERN = 22;

    protected static final int ASP_SEARCH_SUGGEST_TAG_PATTERN = 25;
    protected static final int ASP_SEARCH_SUGGEST_FULL_TAG_PATTERN = 26;

    protected static final int ASP_CONTENT_PATTERN = 1;
    protected static final int ASP_ENTRY_PATTERN = 2;
    protected static final int ASP_DEVICE_CONTENT_PATTERN = 3;
    protected static final int ASP_DEVICE_ORPHAN_CLEANUP_PATTERN = 4;
    protected static final int ASP_TEMPORARY_FILES_PATTERN = 6;
    /**
     * Both deprecated groupings are still registered and getType accepts them. query has no case
     * for either code, so it throws IllegalArgumentException for them.
     */
    @Deprecated
    protected static final int ASP_UNIQUE_KEY_GROUPING_PATTERN = 7;
    @Deprecated
    protected static final int ASP_FILE_DIGEST_GROUPING_PATTERN = 8;
    /**
     * query groups rows by _id with the having clause keyword_type = MIN(keyword_type), so it
     * yields one row per file from keyword-joined views.
     */
    protected static final int ASP_FILE_ID_GROUPING_PATTERN = 9;
    protected static final int ASP_DATE_TAKEN_GROUPING_PATTERN = 10;
    protected static final int ASP_LOCATION_GROUPING_PATTERN = 11;
    protected static final int ASP_GENERAL_GROUPING_PATTERN = 15;
    protected static final int ASP_GENERAL_GROUPING_PATTERN_BEST_DEVICE = 16;
   
    private static final String CALL_METHOD_READ_LOCK_TOKEN = "CALL_METHOD_READ_LOCK_TOKEN";

    /**
     * These are indexes into Uri.getPathSegments(). For image/entry/42 the list is [image, entry,
     * 42]: segment 0 names the MediaInfo and segment 2 carries the id. Device, cleanup and general
     * grouping URIs use the same third position.
     */
    private static final int MEDIA_TYPE_PATH_SEGMENT = 0;
    private static final int ENTRY_ID_PATH_SEGMENT = 2;
    private static final int DEVICE_ID_PATH_SEGMENT = 2;
    private static final int GENERAL_GROUPING_PATH_SEGMENT = 2;

    /**
     * Keys are the first path segment of a content URI, and values are the MediaInfo singletons
     * that hold the per-type SQL logic.
     */
    private static ConcurrentHashMap<String, MediaInfo> MEDIA_TYPE_TO_INFO_MAP;
    /**
     * Maps the method string given to call() to its handler. It is wrapped unmodifiable, so it
     * cannot change after initProviderUri.
     */
    private static Map<String, CallHandler> METHOD_TO_CALL_HANDLER_MAP;
    public static final int LAT_LONG_ROUND_DECIMAL_PLACES = 2;

    /**
     * Fills the static media-type map, the URI matcher and the call-handler map. Each run replaces
     * all three, so it must run before any query or call reaches the provider; onCreate calls it
     * only while URI_MATCHER is null.
     */
    public static void initProviderUri() {
        MEDIA_TYPE_TO_INFO_MAP = new ConcurrentHashMap<String,MediaInfo>();
        MEDIA_TYPE_TO_INFO_MAP.put("device", DeviceMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("files", FilesMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("document", DocumentMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("directory", DirectoryMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("document_cross_device", CrossDeviceDocumentMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("image", ImageMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("image_cross_device", CrossDeviceImageMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("image_burst_shot", BurstShotImageMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("video", VideoMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("audio", AudioMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("audio_cross_device", CrossDeviceAudioMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("album", AlbumMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("artist", ArtistMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("genre", GenreMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("document_journal", DocumentJournalMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("audio_journal", AudioJournalMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("image_journal", ImageJournalMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("video_journal", VideoJournalMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("genre_members", GenreMembersMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("genre_members_sync", GenreMembersSyncMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("db_integrity", DbIntegrityMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("all", AllMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("fileTransferSessions", FileTransferSessionsMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("archivedMedia", ArchivedMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("keywords", KeywordsMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("file_keywords", KeywordMapMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("image_keywords", ImageKeywordMapMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("audio_keywords", AudioKeywordMapMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("video_keywords", VideoKeywordMapMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("document_keywords", DocumentKeywordMapMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("image_thumbs", ImageThumbnailMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("video_thumbs", VideoThumbnailMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("album_art", AlbumArtMediaInfo.getInstance());
        MEDIA_TYPE_TO_INFO_MAP.put("device_icon", DeviceIconMediaInfo.getInstance());  
        MEDIA_TYPE_TO_INFO_MAP.put("geolocation", GeoLocationMediaInfo.getInstance());

        // At each path level UriMatcher takes the first registered child that matches. That is why
        // the fixed first segments above are added before the bare '*' pattern further down.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "read_lock", ASP_READ_LOCK_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "thumb_cache/*", ASP_THUMBNAIL_CACHE_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, ASPMediaStore.TemporaryFiles.PATH + "/entry/*", ASP_TEMPORARY_FILES_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "cloudstream/*", ASP_CLOUD_GATEWAY_STREAM_PATTERN);
        // '#' accepts only digits and '*' accepts any single segment. directory_info/5 is the
        // default form, while directory_info/5/abc carries an extra trailing segment.
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "directory_info/#", ASP_FILE_BROWSER_DIRECTORY_DEFAULT_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "directory_info/#/*", ASP_FILE_BROWSER_DIRECTORY_PATTERN);
        // The older file_browser prefix is still matched, and query rewrites it to file_browser2
        // before parsing.
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "file_browser/#", ASP_FILE_BROWSER_DEFAULT_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "file_browser/#/*", ASP_FILE_BROWSER_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "file_browser2/#", ASP_FILE_BROWSER_2_DEFAULT_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "file_browser2/#/*", ASP_FILE_BROWSER_2_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "storageProvider/*", ASP_STORAGE_PROVIDER_DB_QUERY_PATTERN);
        // The regex and tag suggestion forms are each registered both with and without a trailing
        // segment, under separate codes.
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "search_suggest/search_suggest_regex_query/*", ASP_INSIGHT_SEARCH_SUGGEST_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "search_suggest/search_suggest_regex_query", ASP_INSIGHT_SEARCH_SUGGEST_ONLY_FILTER_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "search_suggest/search_suggest_query/*", ASP_SEARCH_SUGGEST_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "search_suggest/search_suggest_tag_query/*", ASP_SEARCH_SUGGEST_TAG_PATTERN);
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "search_suggest/search_suggest_tag_query", ASP_SEARCH_SUGGEST_FULL_TAG_PATTERN);
        // A bare '*' matches any single-segment path such as 'image', meaning the whole collection
        // of one media type.
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*", ASP_CONTENT_PATTERN);
        // Check the URI matches a seemingly valid pattern for date taken grouping
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*" + "/datetaken_grouping", 
                ASP_DATE_TAKEN_GROUPING_PATTERN);
        // Check the URI matches a seemingly valid pattern for file digest grouping
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*" + "/digest_grouping", 
                ASP_FILE_DIGEST_GROUPING_PATTERN);
        // Check the URI matches a seemingly valid pattern for unique key grouping
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*" + "/unique_grouping", 
                ASP_UNIQUE_KEY_GROUPING_PATTERN);
        // Check the URI matches a seemingly valid pattern for file id grouping
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*" + "/file_id_grouping", 
                ASP_FILE_ID_GROUPING_PATTERN);
        // Check the URI matches a seemingly valid pattern for location grouping
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*" + "/location_grouping", 
                ASP_LOCATION_GROUPING_PATTERN);
        // Check the URI matches a seemingly valid pattern entry access by ID
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*" + "/entry/#", 
                ASP_ENTRY_PATTERN);
        // Check the URI matches a seemingly valid pattern device content access by ID
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*" + "/device" + "/#", 
                ASP_DEVICE_CONTENT_PATTERN);
        // Check the URI matches a seemingly valid pattern for cleaning up content
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*" + "/cleanup" + "/#", 
                ASP_DEVICE_ORPHAN_CLEANUP_PATTERN);
        // Check the URI matches a seemingly valid pattern for general grouping
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*" + "/general_grouping" + "/*", 
                ASP_GENERAL_GROUPING_PATTERN);
        // Check the URI matches a seemingly valid pattern for general grouping on the best device
        URI_MATCHER.addURI(ASPMediaStore.AUTHORITY, "*/general_grouping_best_device/*", 
                ASP_GENERAL_GROUPING_PATTERN_BEST_DEVICE);

        // Create and initialize method to handler map
        Map<String, CallHandler> methodToCallHandlerTempMap = new HashMap<String, CallHandler>();
        // The keys are literal method-name strings. call() looks the incoming method up in this
        // map before trying its own if-else chain.
        methodToCallHandlerTempMap.put("com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.DeleteFile.NAME", new DeleteCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.NAME", new GetVideoUriInfoCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAudioUriInfo.NAME", new GetAudioUriInfoCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetImageUriInfo.NAME", new GetImagesUriInfoCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSetting.NAME", new GetUserSettingCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSetting.NAME", new SetUserSettingCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.NAME", new RequestNetworkRefreshCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SignIn.NAME", new SignInCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSamsungAccountSignInIntent.NAME", new GetSamsungAccountSignInIntentCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSyncMediaTypePriority.NAME", new SetSyncMediaTypePriorityCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetCloudStorageAccountInfo.NAME", new GetCloudStorageAccountInfoHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsAutoUploadInProgress.NAME", new IsAutoUploadInProgressCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsFileTransferInProgress.NAME", new IsFileTransferInProgressCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SendUsageStat.NAME", new SendUsageStatCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetASP10FileBrowserErrorCode.NAME", new GetASP10FileBrowserErrorCodeCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.FileTransferSessionInfo.NAME", new FileTransferSessionCallHanlder());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVersatileInformation.NAME", new GetVersatileInformationCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.MRRControl.NAME", new RemoteFolderControlCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.ProviderReservation.NAME", new ProviderReservationCallHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetMultiThumbnails.NAME", new GetMultiThumbnailsHandler());
        methodToCallHandlerTempMap.put("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CloudStorageListInfo.NAME", new GetCloudListHandler());
        METHOD_TO_CALL_HANDLER_MAP = Collections.unmodifiableMap(methodToCallHandlerTempMap);

    }

    @Override
    public boolean onCreate() {
        // The helper is static, so a second provider instance in the same process reuses the
        // database helper of the first.
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(getContext());
        }
        // The package name decides which flag is passed to CloudGatewayMediaStore.setAuthority.
        // This runs once, before initProviderUri registers its patterns under
        // ASPMediaStore.AUTHORITY.
        if (URI_MATCHER == null) {
            String strPackage = getContext().getPackageName();
            if (strPackage != null) {
                if (strPackage.equals("com.samsung.android.cloudmanager")) {
                    CloudGatewayMediaStore.setAuthority(true);
                    Log.i("INFO", "content provider: it's cloud manager");
                } else {
                    CloudGatewayMediaStore.setAuthority(false);
                    Log.i("INFO", "content provider: it's cloud gateway");
                    Log.i("INFO", "ASPMediaStore uri=" + ASPMediaStore.AUTHORITY);
                }
            }
            
            initProviderUri();
        }
        SQLiteDatabase db = null;
        try {
            // Opening the writable database runs DatabaseHelper.onCreate or onUpgrade when needed.
            // If opening fails, the provider reports false from onCreate.
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.e("mfl_ASPMediaStoreProvider", "onCreate, Exception = " + e.getMessage());
        }
        if (db == null)
            return false;

        // Every provider start marks all SLINK-transport devices as network mode OFF and rewrites
        // their priority. The inverse mask clears the network-mode bits, and the OR sets the
        // offline value while keeping the remaining bits of device_priority.
        db.execSQL("UPDATE DEVICES SET network_mode='" + CloudGatewayNetworkMode.OFF.toString()
                + "', device_priority=((" + DeviceSLPF.PRIORITY_NETWORK_MODE_INVERSE_MASK
                + " & device_priority) | " + DeviceSLPF.PRIORITY_OFFLINE_DEVICE_VALUE + ") WHERE transport_type='"
                + CloudGatewayDeviceTransportType.SLINK + "';");

        // DataModelSLPF receives this provider only after the database is open and the device rows
        // have been reset.
        DataModelSLPF.initInstance(this);

        // Listens for system locale changes so that the database locale follows the device locale.
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        Context ctx = getContext();
        ctx.registerReceiver(localChangeListener, filter);

        return true;
    }
    /**
     * On a locale change, sets the new default locale on the SQLite connection. It then notifies
     * the content URI built from an empty path, so observers requery and pick up the new sort
     * order.
     */
    public BroadcastReceiver localChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Locale updatedLocale = Locale.getDefault();
            resetDbLocale(updatedLocale);
            notifySender.notifyChange(ASPMediaStore.buildContentUri(""));
        }
    };
    private void resetDbLocale(Locale dbLocale) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.setLocale(dbLocale);
    }
    /**
     * Always false in this class. checkAccess therefore never throws, and the external-caller
     * debug logging in each entry point never runs; a subclass returning true enables both.
     */
    public boolean isExternalBinder() {
       return false;
    }
    
    /**
     * Throws SQLException only when all four hold: the access is a write or the MediaInfo is not
     * public API, the caller is external, private access is denied, and the thread has not entered
     * through PublicApiEntry. Example: an external read of a public MediaInfo passes, while a
     * write by the same caller fails unless its thread has entered.
     */
    private void checkAccess(MediaInfo info, boolean write) {
        if (((write) || (!info.isPublicApi())) && isExternalBinder() && (!doPrivateMethod(getContext())) && (!PublicApiEntry.hasEntered())) {
            logger.warn("External application {} is trying to access {}", Binder.getCallingUid(), info.getClass().getSimpleName());
            throw new SQLException("External access to " + info.getClass().getSimpleName() + " is forbidden");
        }
    }

    /**
     * Private access is granted to every caller unless IS_CLOUD_GATEWAY is set. In that mode the
     * calling process, or this one, must hold the PRIVATE_ACCESS permission.
     */
    private boolean doPrivateMethod(Context context) {
        if (!IASPApplication2.IS_CLOUD_GATEWAY) {
            return true;
        }
        if (context.checkCallingOrSelfPermission("com.samsung.android.sdk.slinkcloud.permission.PRIVATE_ACCESS") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Marks the current thread as inside public API, but only for external callers without private
     * access; other callers already pass checkAccess. It must be paired with
     * releasePrivateApiPermission on the same thread.
     */
    public void acquirePrivateApiPermission() {
        if (isExternalBinder()) {
            if (!doPrivateMethod(getContext())) {
                PublicApiEntry.enter();
            }
        }
    }

    /**
     * Counterpart of acquirePrivateApiPermission. It tests the same conditions so that enter and
     * leave stay paired.
     */
    public void releasePrivateApiPermission() {
        if (isExternalBinder()) {
            if (!doPrivateMethod(getContext())) {
                PublicApiEntry.leave();
            }
        }
    }

    /**
     * True in exactly the cases where checkAccess would let a non-public read through.
     */
    public boolean hasPrivateApiPermission(){
        return !isExternalBinder() || doPrivateMethod(getContext()) || PublicApiEntry.hasEntered();
    }

    /**
     * A per-thread record kept in a static list. equals and hashCode use only the owning thread,
     * so a fresh instance created on a thread finds that thread's stored entry. All access goes
     * through the static synchronized methods.
     */
    private static class PublicApiEntry {
        private final Thread mThread = Thread.currentThread();
        /**
         * Counts repeated enter calls after the first; a newly added entry starts at 0.
         */
        private int mCount = 0;
        
        private static ArrayList<PublicApiEntry> sEntered = new ArrayList<ASPMediaStoreProvider.PublicApiEntry>();
        
        /**
         * Builds a probe for the current thread and searches for it. The search is linear, so its
         * cost grows with the number of threads currently inside.
         */
        public static synchronized boolean hasEntered() {
            PublicApiEntry entry = new PublicApiEntry();
            return sEntered.contains(entry);
        }
        
        /**
         * A thread's first enter stores the probe itself. Later enters on the same thread
         * increment the stored entry's count.
         */
        public static synchronized void enter() {
            PublicApiEntry entry = new PublicApiEntry();
            final int found = sEntered.indexOf(entry);
            if (found >= 0) {
                entry = sEntered.get(found);
                entry.mCount++;
            } else {
                sEntered.add(entry);
            }
        }
        
        /**
         * Removes the thread's entry when its count is at most 1, otherwise decrements the count.
         * A thread with no entry is ignored.
         */
        public static synchronized void leave() {
            PublicApiEntry entry = new PublicApiEntry();
            final int found = sEntered.indexOf(entry);
            if (found >= 0) {
                entry = sEntered.get(found);
                if (entry.mCount <= 1) {
                    sEntered.remove(found);
                } else {
                    entry.mCount--;
                }
            }
        }

        @Override
        public int hashCode() {
            return mThread.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o != null) {
                if (o == this) {
                    result = true;
                } else if (o instanceof PublicApiEntry) {
                    final PublicApiEntry that = (PublicApiEntry)o;
                    result = that.mThread.equals(mThread);
                }
            }
            
            return result;
        }
    }

    /**
     * Turns the URI into where, group-by and having parts and hands them, under a read lock, to
     * the MediaInfo named by the first path segment. The storage-provider, temporary-file,
     * file-browser, read-lock and suggestion patterns build their own cursors and return early
     * without that lock. A 'limit' query parameter, as in image?limit=20, is passed on as the
     * limit clause.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (logger.isDebugEnabled() && isExternalBinder()) {
            logger.debug("external query for {}, {}, {}, {}, {}", uri, Arrays.toString(projection), selection, Arrays.toString(selectionArgs), sortOrder);
        }
        
        String joinClause = null;
        String groupByClause = null;
        String havingClause = null;
        // Only the entry pattern sets a real id. The value -1 tells handleQuery that no single
        // record was addressed.
        long recordId = -1;
        String limitClause = uri.getQueryParameter("limit");
        Cursor c = null;
        final int uriPattern = URI_MATCHER.match(uri);
        final List<String> segments = uri.getPathSegments();
        String mediaType = null;
        switch (uriPattern) {
        case ASP_STORAGE_PROVIDER_DB_QUERY_PATTERN:
        {
            // Answered by a separate database helper; when that helper is null, the cursor is
            // null.
            StorageProviderDatabaseHelper dbHelper = StorageProviderDatabaseHelper.getInstance(getContext());
            return dbHelper != null ? dbHelper.query(uri, projection, selection, selectionArgs, sortOrder) : null;
        }
        case ASP_CONTENT_PATTERN:
            mediaType = segments.get(MEDIA_TYPE_PATH_SEGMENT);
            break;
        case ASP_DATE_TAKEN_GROUPING_PATTERN:
            mediaType = segments.get(MEDIA_TYPE_PATH_SEGMENT);
            groupByClause = "date_code";
            break;
        case ASP_ENTRY_PATTERN:
            mediaType = segments.get(MEDIA_TYPE_PATH_SEGMENT);
            // The entry id becomes a bound argument appended after the caller's own arguments.
            // This matches the placeholder that is appended after the caller's selection further
            // down.
            joinClause = "_id=?";
            String argStr = segments.get(ENTRY_ID_PATH_SEGMENT);
            selectionArgs = addWhereArg(selectionArgs, argStr);
            // The id is also passed to handleQuery as a number. The '#' in the pattern means only
            // a digit segment reaches this line.
            recordId = Long.parseLong(argStr);
            break;
        case ASP_DEVICE_CONTENT_PATTERN:
            mediaType = segments.get(MEDIA_TYPE_PATH_SEGMENT);
            joinClause = "device_id=?";
            selectionArgs = addWhereArg(selectionArgs, segments.get(DEVICE_ID_PATH_SEGMENT));
            break;
        case ASP_TEMPORARY_FILES_PATTERN:
        {
            // Answered from the file itself rather than from the database.
            final File f = ASPMediaStore.TemporaryFiles.getFileForUri(uri);
            return new FileCursor(f);
        }
        case ASP_FILE_ID_GROUPING_PATTERN:
            mediaType = segments.get(MEDIA_TYPE_PATH_SEGMENT);
            groupByClause = "_id";
            havingClause = "keyword_type = MIN(keyword_type)";
            break;
        case ASPMediaStoreProvider.ASP_LOCATION_GROUPING_PATTERN:
            mediaType = segments.get(MEDIA_TYPE_PATH_SEGMENT);
            // Groups rows by the four place levels and keeps rows whose date_added equals the
            // group's latest, so each place is represented by its newest item.
            groupByClause = "geo_loc_country,geo_loc_province,geo_loc_locality,geo_loc_sub_locality";
            havingClause = "date_added=MAX(date_added)";
            break;
        // Sets a having clause and falls through. The best-device form therefore differs from
        // general grouping only by keeping rows whose device_priority equals the group minimum.
        case ASPMediaStoreProvider.ASP_GENERAL_GROUPING_PATTERN_BEST_DEVICE:
            havingClause = "device_priority = MIN(device_priority)";
            // Fall through
        case ASPMediaStoreProvider.ASP_GENERAL_GROUPING_PATTERN:
            mediaType = segments.get(MEDIA_TYPE_PATH_SEGMENT);
            // The third path segment becomes the GROUP BY column; for example,
            // image/general_grouping/bucket_id groups by bucket_id.
            groupByClause = segments.get(GENERAL_GROUPING_PATH_SEGMENT);
            break;
        case ASP_FILE_BROWSER_PATTERN:
        case ASP_FILE_BROWSER_DEFAULT_PATTERN:
        case ASP_FILE_BROWSER_2_PATTERN:
        case ASP_FILE_BROWSER_2_DEFAULT_PATTERN:
        {
            // Old-style URIs are rewritten to file_browser2 so that the FileList2 helpers below
            // can parse the device and directory ids from them.
            if ((uriPattern == ASP_FILE_BROWSER_PATTERN) || (uriPattern == ASP_FILE_BROWSER_DEFAULT_PATTERN)) {
                String strUri = uri.toString();
                strUri = strUri.replace("/file_browser/", "/file_browser2/");
                uri = Uri.parse(strUri);
                Log.e("AMF", "uri=" + uri);
            }
            long deviceID = CloudGatewayMediaStore.FileBrowser.FileList2.getDeviceIdFromUri(uri);
            String documentID = null;
            // Only the forms with a trailing segment carry a directory id. The default forms leave
            // documentID null and build the cursor for the device without one.
            if ((uriPattern == ASP_FILE_BROWSER_2_PATTERN) || (uriPattern == ASP_FILE_BROWSER_PATTERN)) {
                documentID = CloudGatewayMediaStore.FileBrowser.FileList2.getDirectoryIdFromUri(uri);
                if (documentID == null) {
                    Log.e("mfl_ASPMediaStoreProvider", "query(), documentID is NULL!!!!");
                    Log.e("mfl_ASPMediaStoreProvider", "query(), uri = " + uri);
                    return null;
                }
            }
            // If building the cursor is interrupted or hits an I/O error, the result is null.
            try {
                return new CachedFileBrowserCursor(getContext(), deviceID, documentID, projection, sortOrder, null, selection, selectionArgs);
            } catch (InterruptedException ex) {                
            } catch (final IOException ex) {                
            }
            return null;
        }
        // Thumbnail-cache URIs have no cursor form; openFile serves their bytes.
        case ASP_THUMBNAIL_CACHE_PATTERN:
            return null;
        // Stream URIs also return no cursor.
        case ASP_CLOUD_GATEWAY_STREAM_PATTERN:
            return null;
        case ASP_READ_LOCK_PATTERN:
            return new ReadLockCursor(this); 
        case ASP_SEARCH_SUGGEST_PATTERN:
        case ASP_INSIGHT_SEARCH_SUGGEST_PATTERN:
        case ASP_INSIGHT_SEARCH_SUGGEST_ONLY_FILTER_PATTERN:
        {
            c = null;
            // The suggestion cursor is built while the thread is marked as inside public API, so
            // any checkAccess reached during construction treats the thread that way. Exceptions
            // are printed and give a null cursor, and leave is still reached.
            PublicApiEntry.enter();
            try {
                c = new SearchSuggestCursor(uri, this, uriPattern);
            } catch(final Exception e) {
                e.printStackTrace();
            }
            PublicApiEntry.leave();
            return c;
        }
        case ASP_SEARCH_SUGGEST_TAG_PATTERN:
        case ASP_SEARCH_SUGGEST_FULL_TAG_PATTERN:
        {
            c = null;
            PublicApiEntry.enter();
            try {
                // Tag suggestions exist only when IS_SFINDER_NEW_VERSION is set; otherwise the
                // cursor stays null.
                if (IASPApplication2.IS_SFINDER_NEW_VERSION) {
                    c = new SearchSuggestTagCursor(uri, this);
                }
            } catch(final Exception e) {
                e.printStackTrace();
            }
            PublicApiEntry.leave();
            return c;
        }
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Construct the select clause
        if (mediaType != null) {
            // Reached only by the patterns that set mediaType. Every other case has already
            // returned or thrown.
            final MediaInfo info = MEDIA_TYPE_TO_INFO_MAP.get(mediaType);
            checkAccess(info, false);
            final Long token = readLock();
            try {
                // The caller's selection and the path filter are joined with AND, and the caller's
                // part is parenthesised so its own ORs stay grouped. For example, 'a=? OR b=?'
                // with _id=? becomes '(a=? OR b=?) AND _id=?', matching the argument order built
                // by addWhereArg.
                if (selection == null) {
                    selection = joinClause;
                } else if (joinClause != null) {
                    selection = "(" + selection + ") AND " + joinClause;
                }
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // The context carries the provider, database, URI, pattern code and lock that
                // handleQuery works with.
                MediaInfo.MediaInfoContext infoContext =
                        new MediaInfo.MediaInfoContext(this, db, uri, uriPattern, mLock);
                c = info.handleQuery(infoContext, projection, selection, selectionArgs,
                        sortOrder, groupByClause, havingClause, limitClause, recordId);
                if (c != null) {
                    // Registers the cursor on the requested URI so that later change notifications
                    // for it reach the cursor's observers.
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }
            } catch (final Throwable t) {
                // Any failure inside the MediaInfo is logged and answered with a null cursor
                // instead of being thrown to the caller. The finally block releases the read token
                // in every case.
                logger.error("Error in query for Uri: " + uri.toString(), t);
            } finally {
                readUnlock(token);
            }
        }

        return c;
    }

    /**
     * Returns one of three kinds of type: the MediaInfo's directory or entry MIME type for content
     * URIs, a file-based type for temporary and thumbnail files, or the search-suggestion item
     * type for two suggestion patterns. Any other URI throws.
     */
    @Override
    public String getType(Uri uri) {
        if (logger.isDebugEnabled() && isExternalBinder()) {
            logger.debug("external getType for uri {}", uri);
        }
        
        String mediaType = null;
        boolean isEntry = false;

        switch (URI_MATCHER.match(uri)) {
        case ASP_CONTENT_PATTERN:
        case ASP_DEVICE_CONTENT_PATTERN:
        case ASP_DATE_TAKEN_GROUPING_PATTERN:
        case ASP_UNIQUE_KEY_GROUPING_PATTERN:
        case ASP_FILE_DIGEST_GROUPING_PATTERN:
        case ASP_LOCATION_GROUPING_PATTERN:
        case ASP_GENERAL_GROUPING_PATTERN_BEST_DEVICE:
        case ASP_GENERAL_GROUPING_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            break;
        case ASP_TEMPORARY_FILES_PATTERN:
        case ASPMediaStoreProvider.ASP_THUMBNAIL_CACHE_PATTERN:
            // Thumbnail-cache URIs are also resolved through the TemporaryFiles helper, and the
            // type is derived from the file name.
            final File f = ASPMediaStore.TemporaryFiles.getFileForUri(uri);
            return FileTypeHelper.getMimeTypeForFile(f.getName(), null);
        case ASP_SEARCH_SUGGEST_PATTERN:
        case ASP_INSIGHT_SEARCH_SUGGEST_PATTERN:
            return "vnd.android.cursor.item/vnd.android.search.suggest";
        case ASP_ENTRY_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            isEntry = true;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        MediaInfo info = MEDIA_TYPE_TO_INFO_MAP.get(mediaType);
        checkAccess(info, false);
        return isEntry ? info.getEntryContentType() : info.getContentType();
    }

    @Override
    public String[] getStreamTypes(Uri url, String mimeTypeFilter) {
        if (logger.isDebugEnabled() && isExternalBinder()) {
            logger.debug("external getStreamTypes for uri {} and mimeTypeFilter {}", url, mimeTypeFilter);
        }
        
        String[] streamTypes = null;
        switch (URI_MATCHER.match(url)) {
        // Collection and grouping URIs have no stream form, so the result stays null.
        case ASP_CONTENT_PATTERN:
        case ASP_DATE_TAKEN_GROUPING_PATTERN:
        case ASP_LOCATION_GROUPING_PATTERN:
        case ASP_GENERAL_GROUPING_PATTERN:
            break;
        case ASP_THUMBNAIL_CACHE_PATTERN:
        case ASPMediaStoreProvider.ASP_TEMPORARY_FILES_PATTERN:
            final String type = getType(url);
            if (type != null) {
                streamTypes = new String[] {type};
            }
            break;
        // Entry stream types depend on the stored row, so the MediaInfo is asked under a read
        // lock. An unknown media type leaves the result null.
        case ASP_ENTRY_PATTERN:
            final String mediaType = url.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            final MediaInfo info = MEDIA_TYPE_TO_INFO_MAP.get(mediaType);
            if (info != null) {
                checkAccess(info, false);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                final Long token = readLock();
                try {
                    MediaInfo.MediaInfoContext infoContext =
                            new MediaInfo.MediaInfoContext(this, db, url, ASP_ENTRY_PATTERN, mLock);
                    streamTypes = info.getStreamContentType(infoContext);
                } finally {
                    readUnlock(token);
                }
            }
            break;
        }
        if (streamTypes != null) {
            final List<String> foundTypes = new ArrayList<String>();
            for (String streamType : streamTypes) {
                if (ClipDescription.compareMimeTypes(streamType, mimeTypeFilter)) {
                    foundTypes.add(streamType);
                }
            }
            streamTypes = foundTypes.toArray(new String[foundTypes.size()]);
        } else {
            streamTypes = null;
        }
        
        return streamTypes;
    }

    /**
     * Accepts only read mode. Entry URIs are opened by their MediaInfo, temporary files directly,
     * and thumbnails from the thumbnail cache directory; any other pattern throws
     * IllegalArgumentException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (logger.isDebugEnabled() && isExternalBinder()) {
            logger.debug("external openFile for uri {}", uri);
        }
        
        ParcelFileDescriptor pfd = null;
        if (!"r".equals(mode)) {
            throw new IllegalArgumentException("Content is read-only.");
        }
        
        Log.i("INFO", "openFile uri=" + uri);
        
        switch (URI_MATCHER.match(uri)) {
        case ASP_ENTRY_PATTERN:
            String mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            MediaInfo info = MEDIA_TYPE_TO_INFO_MAP.get(mediaType);
            if (info == null) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // The id is parsed before checkAccess runs; the '#' in the pattern keeps the segment
            // numeric.
            final long entryId = Long.parseLong(uri.getPathSegments().get(ENTRY_ID_PATH_SEGMENT));
            checkAccess(info, false);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Interrupted and other failures are caught here and leave pfd null, so the caller
            // receives null instead of an exception.
            try {
                pfd = info.openFile(new MediaInfo.MediaInfoContext(this, db, uri,
                                ASPMediaStoreProvider.ASP_ENTRY_PATTERN, mLock), entryId);
            } catch (InterruptedException e) {
                Thread.interrupted();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case ASP_TEMPORARY_FILES_PATTERN:
            pfd = ParcelFileDescriptor.open(ASPMediaStore.TemporaryFiles.getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
            break;
        case ASP_THUMBNAIL_CACHE_PATTERN:
        {
            AspThumbnailCache cache = AspThumbnailCache.getInstance(getContext());
            // The file name comes directly from the URI's last segment, so its canonical path is
            // checked to lie under the cache directory. A name such as '..', which resolves to the
            // parent directory, is rejected before anything is opened.
            final File cacheFile = new File(cache.getCacheDir(), uri.getLastPathSegment());
            try {
                // Appending '.' and canonicalising gives the directory path without a trailing
                // separator, so adding File.separator makes an exact prefix. A sibling path like
                // cache2/x therefore does not count as being inside cache.
                final String cacheDirPath = new File(cache.getCacheDir(), ".").getCanonicalPath();
                final String cacheFilePath = cacheFile.getCanonicalPath();
                if (!cacheFilePath.startsWith(cacheDirPath + File.separator)) {
                    throw new FileNotFoundException("Invalid thumbnail URI " + uri);
                }
            } catch (FileNotFoundException e) {
                // The FileNotFoundException raised by the check is rethrown unchanged. Any other
                // I/O error while resolving paths becomes a FileNotFoundException, so callers see
                // a single failure type.
                throw e;
            } catch (IOException e) {
                throw new FileNotFoundException("Unable to resolve thumbnail URI " + uri);
            }
            pfd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return pfd;
    }
        
    /**
     * Runs the whole request with the current thread marked as inside public API, and the finally
     * block releases the mark. Registered handlers are tried first, and private-only handlers are
     * refused for callers without private access. Names not in the map are matched in the if-else
     * chain below; unknown names fall through to ContentProvider.call.
     */
    @Override
    public Bundle call(String method, String request, Bundle extras) {
        if (logger.isDebugEnabled() && isExternalBinder()) {
            logger.debug("external call for method {} and arg {}", method, request);
        }
        
        Bundle response = null;
        
        PublicApiEntry.enter();

        try {
            // A refused private-only call is only logged, and the caller receives a null response
            // instead of an exception.
            CallHandler callHandler = METHOD_TO_CALL_HANDLER_MAP.get(method);
            if (callHandler != null) {
                if (callHandler.isPrivateOnly() && !doPrivateMethod(getContext())) {
                    logger.warn("Unauthorized call for method {}" , method);
                } else {
                    response = callHandler.call(getContext(), method, request, extras);
                }
            } else if ("com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetDatabaseIntegrityValue.NAME".equals(method)) {
                // Returns the db_integrity value files_table_validity, which
                // DatabaseHelper.onCreate sets to the creation time in milliseconds. The value
                // therefore changes whenever the database is created again.
                response = new Bundle();
                String dbIntegrityValue = ASPMediaStore.DatabaseIntegrity.getValue(getContext().getContentResolver(), "files_table_validity");
                response.putString("method_result", dbIntegrityValue);
            } else if ("com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetSignInStatus.NAME".equals(method)) {
                response = new Bundle();
                boolean isSignedIn = AccessManager.getInstance(getContext()).isSignedIn();
                response.putBoolean("method_result", isSignedIn);
            } else if ("com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.Is3boxSupported.NAME".equals(method)) {
                // This method needs both device ids. A missing id or an unknown device leaves the
                // bundle empty, with no method_result.
                response = new Bundle();
                if (!extras.containsKey("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_SOURCE_DEVICE_ID")) {
                    logger.warn("Call method {} missing required extra '{}'", method, "com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_SOURCE_DEVICE_ID");
                } else if (!extras.containsKey("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_TARGET_DEVICE_ID")) {
                    logger.warn("Call method {} missing required extra '{}'", method, "com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_TARGET_DEVICE_ID");
                } else {
                    long sourceDeviceId = extras.getLong("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_SOURCE_DEVICE_ID");
                    long targetDeviceId = extras.getLong("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_TARGET_DEVICE_ID");
                    DataModelSLPF dataModel = DataModelSLPF.getInstance();
                    // The ids arrive as long and are narrowed to int for the device lookup.
                    DeviceSLPF sourceDevice = dataModel.getDeviceById((int) sourceDeviceId);
                    DeviceSLPF targetDevice = dataModel.getDeviceById((int) targetDeviceId);
                    if (sourceDevice == null) {
                        logger.warn("Device {} does not exist", sourceDeviceId);
                    } else if (targetDevice == null) {
                        logger.warn("Device {} does not exist", targetDeviceId);
                    } else {
                        // Web storage to web storage is never supported. If exactly one side is
                        // web storage, the other side's cloud-storage three-box flag decides.
                        // Between two non-web devices, the source's three-box flag decides.
                        // Example: a phone sending to a web storage device asks the phone's
                        // isSupportsThreeBoxCloudStorageTransfer.
                        boolean isSupported;
                        if (sourceDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
                            if (targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
                                isSupported = false;
                            } else {
                                isSupported = targetDevice.isSupportsThreeBoxCloudStorageTransfer();
                            }
                        } else if (targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
                            isSupported = sourceDevice.isSupportsThreeBoxCloudStorageTransfer();
                        } else {
                            isSupported = sourceDevice.isSupportsThreeBoxTransfer();
                        }
                        response.putBoolean("method_result", isSupported);
                    }
                }
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.UpdateVideoPlayedTimestamp.NAME".equals(method)) {
                response = updateVideoPlayedTimestamp(extras);
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.UpdateAudioPlayedTimestamp.NAME".equals(method)) {
                response = updateAudioPlayedTimestamp(extras);
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsInitialized.NAME".equals(method)) {
                // Initialisation is queried through reflection only when IS_CLOUD_GATEWAY is
                // false. Otherwise, or when the class or method cannot be found, the result is
                // false.
                response = new Bundle();
                boolean isInitDone = false;
                
                if (!IASPApplication2.IS_CLOUD_GATEWAY) {
                    try {
                        Class<?> cls = Class.forName("d2d.com.samsung.net.nat.NetworkTraversal");
                        if (cls != null) {
                            Method isInitializedMethod = cls.getMethod("isNTSInitializedWithSingleton", Context.class);
                            if (isInitializedMethod != null) {
                                isInitDone = (Boolean)isInitializedMethod.invoke(null, getContext());                            
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                response.putBoolean("method_result", isInitDone);
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.NetworkLockRequested.NAME".equals(method)) {
                // This method returns no bundle. A release request unbinds the lock service and
                // clears the keep-alive flag. Otherwise the keep-alive flag is set, and either the
                // lock service is bound (when push wake-up is requested) or network traversal is
                // initialised in the background through reflection. Failures are printed and
                // ignored.
                if (!IASPApplication2.IS_CLOUD_GATEWAY) {
                    boolean withPushWakeupSupport = false;
                    boolean isReleaseRequest = false;
                    try {
                        if (extras != null) {
                            withPushWakeupSupport = extras.getBoolean("INTENT_ARG_NEED_PUSH_WAKEUP", false);
                            isReleaseRequest = extras.getBoolean("INTENT_ARG_IS_RELEASE", false);
                        }
                        if (isReleaseRequest) {
                            NTSLockService.onUnbind();
                            CloudManagerMainService.sKeepAliveServiceFromNativeApp = false;
                        } else {
                            CloudManagerMainService.sKeepAliveServiceFromNativeApp = true;
                            if (withPushWakeupSupport) {
                                NTSLockService.onBind(getContext());
                            } else {
                                Method m;
                                Class<?> networkTraversal = Class.forName("d2d.com.samsung.net.nat.NetworkTraversal");
                                if (networkTraversal != null) {
                                    m = networkTraversal.getMethod("initializeInBackground", Context.class, boolean.class);
                                    if (m != null) {
                                        m.invoke(null, getContext(), true);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.UpdateUserDeviceName.NAME".equals(method)) {
                // Renames a device through UserPortalManager and, on success, updates the cached
                // device's alias. Only private callers get an answer; others receive no bundle.
                if(doPrivateMethod(getContext()) == true) {
                    if (!extras.containsKey("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_NAME")) {
                        logger.warn("Call method {} missing required extra '{}'", method, "com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_NAME");
                    } else if (!extras.containsKey("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_IMEI")) {
                        logger.warn("Call method {} missing required extra '{}'", method, "com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_IMEI");
                    } else {
                        String deviceName = extras.getString("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_NAME");
                        String imei = extras.getString("com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_IMEI");
                        UserPortalManager upManager = UserPortalManager.getInstance(getContext());
                        response = new Bundle();
                        boolean isSuccess = upManager.updateuserDeviceName(deviceName, imei);
                        if (isSuccess == true) {
                            DataModelSLPF dataModel = DataModelSLPF.getInstance();
                            DeviceSLPF device = dataModel.getDeviceByImei(imei);
                            device.setAliasName(deviceName);
                        }
                        response.putBoolean("method_result", isSuccess);
                    }
                }
            } else if("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.TurnOnDevice.NAME".equals(method)) {
                if(doPrivateMethod(getContext()) == true) {
                    UserPortalManager upManager = UserPortalManager.getInstance(getContext());
                    response = new Bundle();
                    // The raw request string is passed on as the device to turn on.
                    boolean isSuccess = upManager.turnOnDevice(request);
                    response.putBoolean("method_result", isSuccess);
                }
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SendWakeupPushInBackground.NAME".equals(method)) {
                // Returns an empty bundle once the push request has been handed to
                // UserPortalManager; there is no result flag.
                if (doPrivateMethod(getContext()) == true) {
                    UserPortalManager upManager = UserPortalManager.getInstance(getContext());
                    response = new Bundle();
                    upManager.sendWakeupPushInBackground();
                }
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetDeviceInfo.NAME".equals(method)) {
                // Returns no bundle.
                if(doPrivateMethod(getContext()) == true) {
                    UserPortalManager upManager = UserPortalManager.getInstance(getContext());
                    upManager.setDeviceInfo();
                }
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetDeviceInfo.NAME".equals(method)) {
                // Only the 'media' command is answered, with the JSON from getDeviceMediaInfo. A
                // missing INTENT_ARG_DEVICE_ID reads as 0 from the Bundle.
                response = new Bundle();
                if ("media".equals(extras.getString("INTENT_ARG_DEVICE_CMD"))) {
                    response.putString("method_result_str", getDeviceMediaInfo(extras.getLong("INTENT_ARG_DEVICE_ID")));
                }
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SignOutOfStorageService.NAME".equals(method)) {
                if(doPrivateMethod(getContext()) == true) {
                    // The request string carries the device id; a non-numeric value throws
                    // NumberFormatException out of call().
                    int deviceId = Integer.parseInt(request);
                    DataModelSLPF dataModel = DataModelSLPF.getInstance();
                    DeviceSLPF device = dataModel.getDeviceById(deviceId);
                    StorageSignInOutHelper signOutHelper = new StorageSignInOutHelper(getContext());
                    signOutHelper.signOutOfStorageService(device);
                }
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAuthInfo.NAME".equals(method)) {
                if(doPrivateMethod(getContext()) == true) {
                    AccessManager accesss = AccessManager.getInstance(getContext());
                    response = new Bundle();
                    // If the encrypted auth info cannot be read, the bundle is returned without
                    // method_result.
                    try {
                            String authInfo = accesss.getEncryptedAuthInfo();
                            response.putString("method_result", authInfo);
                    } catch (Exception e) {
                            logger.error("::getEncryptedAuthInfo: unable to get authinfo.", e);
                    }
                }
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetAllowedDMRIP.NAME".equals(method)) {
                // Neither DMR IP method returns a bundle, and a missing device id reads as 0 from
                // the Bundle.
                String ip = extras.getString("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_IP");
                final int deviceId = extras.getInt("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_DEVICE_ID");
                DLNAUtilsSLPF.sendDMRIP(deviceId, ip);
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.ClearDMRIP.NAME".equals(method)) {
                final int deviceId = extras.getInt("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.ClearDMRIP.EXTRA_DEVICE_ID");
                DLNAUtilsSLPF.clearDMRIP(deviceId);
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetInitialSyncDoneDevices.NAME".equals(method)) {
                // Returns the device ids as an integer list under method_result.
                response = new Bundle();
                response.putIntegerArrayList("method_result", getInitialSyncDoneDevices());
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetWifiOnly.NAME".equals(method)) {
                // With extras, stores INTENT_ARG_ENABLE_BOOLEAN (true when absent) and returns an
                // empty bundle. Without extras, reads the stored flag (default true) and returns
                // it under RET_ENABLE_BOOLEAN. Both paths use the same preference file name.
                boolean bMethod_result = true;
                
                try {
                    response = new Bundle();
                    if (extras != null) {
                        bMethod_result = extras.getBoolean("INTENT_ARG_ENABLE_BOOLEAN", bMethod_result);
                        Log.i("INFO", "1 SetWifiOnly " + bMethod_result);            		
                        SharedPreferences.Editor editpref = getContext().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE).edit();
                        editpref.putBoolean("RET_ENABLE_BOOLEAN", bMethod_result);
                        editpref.commit();
                    }
                    else {
                        SharedPreferences prefs= ServiceLocatorSLPF.get(IASPApplication2.class).getSharedPreferences("slpf_pref_20",Context.MODE_PRIVATE);
                        bMethod_result = prefs.getBoolean("RET_ENABLE_BOOLEAN", true);
                        Log.i("INFO", "2 GetWifiOnly " + bMethod_result);
                        response.putBoolean("RET_ENABLE_BOOLEAN", bMethod_result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.KeepServiceAlive.NAME".equals(method)) {
                boolean bEnable = false;
                // A missing flag reads as false, which turns keep-alive off. The service is
                // started only when enabling and no instance exists.
                bEnable = extras.getBoolean("INTENT_ARG_ENABLE_BOOLEAN", bEnable);
                CloudManagerMainService.sKeepAliveServiceFromNativeApp = bEnable;
                if (!CloudManagerMainService.sInstanceExist && bEnable) {
                    final Intent intent = new Intent(getContext(), CloudManagerMainService.class);
                    getContext().startService(intent);
                } 
                
                response = new Bundle();
                response.putBoolean("RESULT", true);
            } else if("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CancelFileTransfer.NAME".equals(method)) {
                // Cancellation is only signalled here. When the transfer manager reports the
                // session as cancelable, a local broadcast carrying the session id is sent, and
                // method_result reports whether that happened.
                boolean isSuccess = false;
                if (extras != null) {
                    String compositeSessionId = extras.getString("INTENT_ARG_SESSION_ID");
                    if ((compositeSessionId != null) && (FileTransferManagerSingleton.getInstance(getContext()).checkCancelable(compositeSessionId))) {
                        isSuccess = true;
                        String sessionId = compositeSessionId;
                        Intent intent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
                        intent.putExtra("sessionId", sessionId);
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
                        lbm.sendBroadcast(intent);
                    }
                }
                response = new Bundle();
                response.putBoolean("method_result", isSuccess);
            } else {
                response = super.call(method, request, extras);
            }
        } finally {
            // Paired with the enter above, and runs even when a handler throws.
            PublicApiEntry.leave();
        }
        
        return response;
    }
    /**
     * The size and count of the device's photos, music, videos and documents, as JSON.
     */
    private String getDeviceMediaInfo(long deviceId) {
        // Runs one aggregate query per category, pairing names and media_type codes by index.
        // These are the same codes the IMAGES, AUDIO, VIDEOS and DOCUMENTS views filter on.
        final String[] names = {"photo", "music", "video", "document"};
        final int[] mediaTypes = {1, 2, 3, 15};
        final JSONObject info = new JSONObject();
        try {
            for (int i = 0; i < names.length; i++) {
                // TOTAL returns 0.0 instead of NULL when no rows match, so an empty category reads
                // as size 0 and count 0. Example: two photos of 100 and 250 bytes give size 350
                // and count 2.
                final Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT TOTAL(_size), COUNT(*) FROM FILES WHERE device_id = ? AND media_type = ?",
                        new String[] {String.valueOf(deviceId), String.valueOf(mediaTypes[i])});
                try {
                    cursor.moveToFirst();
                    info.put(names[i], new JSONObject().put("size", cursor.getLong(0)).put("count", cursor.getLong(1)));
                } finally {
                    cursor.close();
                }
            }
        } catch (JSONException e) {
            // A JSON error stops the loop, and the categories already added are still returned.
            logger.error("::getDeviceMediaInfo", e);
        }
        return info.toString();
    }

    /**
     * Reads the ids of SLINK and WEB_STORAGE devices and keeps those whose preference flag says
     * initial sync completion was notified. The key is the fixed prefix plus _DEVICE_ID_ and the
     * id, so device 5 is read under a key ending in _DEVICE_ID_5.
     */
    private ArrayList<Integer> getInitialSyncDoneDevices() {
        logger.trace("Enter ::getInitialSyncDoneDevices()");
        
        // query the ids of all SLINK and web storage devices
        ArrayList<Integer> results = new ArrayList<Integer>();
        final String[] fromColumns = { "_id" };
        final String where = "transport_type == ? OR (transport_type == ?)";
        final String[] whereArgs = { CloudGatewayDeviceTransportType.SLINK.name(), CloudGatewayDeviceTransportType.WEB_STORAGE.name() };
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.query("DEVICES", fromColumns, where, whereArgs,
                null, null, null, null);
        if (cursor != null) {
            final SharedPreferences prefs= ServiceLocatorSLPF.get(IASPApplication2.class).getSharedPreferences("slpf_pref_20",Context.MODE_PRIVATE);
            while (cursor.moveToNext()) {
                final int devID = cursor.getInt(0);
                final StringBuilder initialSyncComNotPrefKey = new StringBuilder();
                initialSyncComNotPrefKey.append("com.bridatix.asp.sync.AspCommonUtils.INITIAL_SYNC_COMPLETE_NOTIFIED_PREF_KEY")
                        .append("_DEVICE_ID_").append(devID);
                final Boolean isInitalSyncCompleteNotified = prefs.getBoolean(initialSyncComNotPrefKey.toString(), false);
                if (isInitalSyncCompleteNotified) {
                    results.add(devID);
                }
            }
            cursor.close();
        }

        logger.debug("::getInitialSyncDoneDevices() results:" + results.toString());
        
        return results; 
    }

    /**
     * Records a video play by setting isPlayed to the larger of the stored and reported
     * timestamps, so a late report with an older time does not move it back: stored 2000 and
     * reported 1500 keeps 2000. method_result is 0 after the update, and -1 when the timestamp
     * extra is absent or no row matches.
     */
    private Bundle updateVideoPlayedTimestamp(Bundle extras) {
        Bundle response = new Bundle();

        long entryId = extras.getLong("INTENT_ARG_CONTENT_ID", -1);
        Long timestamp = null;
        if (extras.containsKey("INTENT_ARG_PLAYED_TIMESTAMP")) {
            timestamp = extras.getLong("INTENT_ARG_PLAYED_TIMESTAMP", 0);
        }
        if (timestamp != null) {
            // The nested query and update pass through this provider's own checkAccess, so the
            // thread is marked as inside public API while they run.
            PublicApiEntry.enter();
            try {
                final ContentValues values = new ContentValues();
                final DeviceSLPF localDevice = DataModelSLPF.getInstance().getLocalDevice();
                Uri nativeDeviceUri = null;
                Cursor cursor = query(CloudGatewayMediaStore.Video.Media.getEntryUri(entryId), new String[] { "isPlayed",
                        "device_id", "source_media_id" }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        values.put("isPlayed", Math.max(timestamp, cursor.getLong(0)));
                        long deviceId = cursor.getLong(1);
                        // For rows from the local device, source_media_id is used as the id in the
                        // platform MediaStore video table, so the same play time is written there
                        // as well.
                        if (deviceId == localDevice.getId()) {
                            nativeDeviceUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(cursor.getString(2)));
                        }
                    }
                    cursor.close();
                }

                if (values.size() > 0) {
                    update(CloudGatewayMediaStore.Video.Media.getEntryUri(entryId), values, null, null);
                    response.putInt("method_result", 0);
                    if (nativeDeviceUri != null) {
                        // Update the video file provider entry on the native device
                        values.put("date_modified", System.currentTimeMillis() / 1000);
                        // date_modified is given in seconds, as MediaStore stores it. It is added
                        // after the provider update, so only the MediaStore row receives it.
                        getContext().getContentResolver().update(nativeDeviceUri, values, null, null);
                    }
                } else {
                    response.putInt("method_result", -1);
                    response.putString("method_result_str", "Record not found with entry id: " + entryId);
                }
            } finally {
                PublicApiEntry.leave();
            }
        } else {
            response.putInt("method_result", -1);
            response.putString("method_result_str", "Invalid arguments. Missing INTENT_ARG_PLAYED_TIMESTAMP.");
        }

        return response;
    }

    /**
     * Follows the same flow as the video version but for audio. most_played is incremented by one
     * per call (4 becomes 5), and recently_played keeps the later of the stored and reported
     * times.
     */
    private Bundle updateAudioPlayedTimestamp(Bundle extras) {
        Bundle response = new Bundle();

        long entryId = extras.getLong("INTENT_ARG_CONTENT_ID", -1);
        Long timestamp = null;
        if (extras.containsKey("INTENT_ARG_PLAYED_TIMESTAMP")) {
            timestamp = extras.getLong("INTENT_ARG_PLAYED_TIMESTAMP", 0);
        }
        if (timestamp != null) {
            PublicApiEntry.enter();
            try {
                final ContentValues values = new ContentValues();
                final DeviceSLPF localDevice = DataModelSLPF.getInstance().getLocalDevice();
                Uri nativeDeviceUri = null;
                Cursor cursor = query(CloudGatewayMediaStore.Audio.Media.getEntryUri(entryId), new String[] {
                        "recently_played", "most_played",
                        "device_id", "source_media_id" }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        values.put("most_played", cursor.getInt(1) + 1);
                        values.put("recently_played", Math.max(timestamp, cursor.getLong(0)));
                        long deviceId = cursor.getLong(2);
                        if (deviceId == localDevice.getId()) {
                            nativeDeviceUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(cursor.getString(3)));
                        }
                    }
                    cursor.close();
                }

                if (values.size() > 0) {
                    update(CloudGatewayMediaStore.Audio.Media.getEntryUri(entryId), values, null, null);
                    response.putInt("method_result", 0);
                    if (nativeDeviceUri != null) {
                        // Update the audio file provider entry on the native device
                        values.put("date_modified", System.currentTimeMillis() / 1000);
                        getContext().getContentResolver().update(nativeDeviceUri, values, null, null);
                    }
                } else {
                    response.putInt("method_result", -1);
                    response.putString("method_result_str", "Record not found with entry id: " + entryId);
                }
            } finally {
                PublicApiEntry.leave();
            }
        } else {
            response.putInt("method_result", -1);
            response.putString("method_result_str", "Invalid arguments. Missing INTENT_ARG_PLAYED_TIMESTAMP.");
        }

        return response;
    }

    /**
     * Collects the side effects of one SQLite transaction: per-MediaInfo data stored through
     * setTransactionData, and URIs to notify. SQLite calls onBegin, then onCommit or onRollback.
     * Notifications are sent only on commit, so observers are never told about rows that were
     * rolled back.
     */
    protected final class ASPMediaStoreProviderTransaction implements SQLiteTransactionListener {
        /**
         * Holds one pair per MediaInfo, matched by reference identity.
         */
        private final ArrayList<Pair<MediaInfo, Object>> mediaInfoTransactions = new ArrayList<Pair<MediaInfo, Object>>();
        /**
         * A set, so several writes to the same URI within one transaction queue only one
         * notification.
         */
        private final HashSet<Uri> mPendingNotificationUris = new HashSet<Uri>();
        private final SQLiteDatabase mDb;
        
        public ASPMediaStoreProviderTransaction(SQLiteDatabase db) {
            mDb = db;
        }

        /**
         * Must be paired with endTransaction in a finally block. Whether setTransactionSuccessful
         * was called before the end decides between commit and rollback.
         */
        public void beginTransaction() {
            mDb.beginTransactionWithListener(this);
        }

        public void setTransactionSuccessful() {
            mDb.setTransactionSuccessful();
        }

        public void endTransaction() {
            mDb.endTransaction();
        }

        @Override
        public void onBegin() {
            mediaInfoTransactions.clear();
            mPendingNotificationUris.clear();
        }

        @Override
        public void onCommit() {
            for (Pair<MediaInfo, Object> pair : mediaInfoTransactions) {
                // Each MediaInfo finishes its own work with the data it stored, before observers
                // are told about the change.
                pair.first.commitTransaction(ASPMediaStoreProvider.this, mDb, pair.second);
            }
            for (Uri uri : mPendingNotificationUris) {
                notifySender.notifyChange(uri);
            }
        }

        @Override
        public void onRollback() {
            for (Pair<MediaInfo, Object> pair : mediaInfoTransactions) {
                // On rollback only the MediaInfos are told; the queued URIs are never sent.
                pair.first.failedTransaction(ASPMediaStoreProvider.this, mDb, pair.second);
            }
        }

        /**
         * A linear scan with reference equality. It returns null when the MediaInfo stored nothing
         * in this transaction.
         */
        public Object getTransactionData(MediaInfo info) {
            Object result = null;
            for (Pair<MediaInfo, Object> pair : mediaInfoTransactions) {
                if (pair.first == info) {
                    result = pair.second;
                    break;
                }
            }
            return result;
        }

        /**
         * Replaces the existing pair for the same MediaInfo instead of adding a second one, so
         * each MediaInfo gets one commit or failure callback.
         */
        public void setTransactionData(MediaInfo info,
                Object transactionData) {
            final Pair<MediaInfo, Object> newPair = new Pair<MediaInfo, Object>(info, transactionData);
            boolean found = false;
            for (int transeIdx = 0; transeIdx < mediaInfoTransactions.size();
                    transeIdx++) {
                final Pair<MediaInfo, Object> pair =
                        mediaInfoTransactions.get(transeIdx);
                if (pair.first == info) {
                    mediaInfoTransactions.set(transeIdx, newPair);
                    found = true;
                    break;
                }
            }
            if (!found) {
                mediaInfoTransactions.add(newPair);
            }
        }

        public void putChangeUri(Uri uri) {
            mPendingNotificationUris.add(uri);
        }
    }

    /**
     * Schema version thresholds. Each upgrade step in DatabaseHelper.onUpgrade compares oldVersion
     * against one of these, and the newest equals DATABASE_VERSION.
     */
    private enum OldVersions {

        Ver20000 (20000),
        Ver30000 (30000),
        Ver30010 (30010),
        Ver30012 (30012),
        Ver30013(30013),
        Ver30014(30014),
        Ver30015 (30015),
        Ver30016 (30016),
        Ver30017 (30017);
        
        private int versionNum;
        
        OldVersions(int versionNum) {
            this.versionNum = versionNum;
        }

        public int getVersionNum() {
            return versionNum;
        }
    }
    
    /**
     * Opens asp.db and owns the schema: creation, step-wise upgrade, and a full wipe used both for
     * downgrades and for failed upgrades. Raising DATABASE_VERSION needs a new OldVersions entry
     * and a matching block in onUpgrade.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * onDowngrade also stamps this version after a wipe.
         */
        private static final int DATABASE_VERSION = 30017;

        /**
         * Held weakly so that the graph and its CREATE strings can be collected between schema
         * operations. getDependancyGraph rebuilds the graph once it has been cleared.
         */
        private WeakReference<DependancyGraph> mDependancyGraph;

        public DatabaseHelper(Context context) {
            super(context, "asp.db", null, DATABASE_VERSION);
        }
        
        private DependancyGraph getDependancyGraph() {
            DependancyGraph result = null;
            if (mDependancyGraph != null) {
                result = mDependancyGraph.get();
            }
            if (result == null) {
                result = new DependancyGraph();
                mDependancyGraph = new WeakReference<DependancyGraph>(result);
            }
            return result;
        }

        /**
         * Builds a fresh schema in this order: tables, indexes, triggers, db_integrity seed rows,
         * GEO_LOCATION rows copied from FILES, then views in dependency order. Views come after
         * the tables they select from. Finally the thumbnail cache is cleared, so no thumbnails
         * outlive the previous database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            DependancyGraph dependancyGraph = getDependancyGraph();
            dependancyGraph.createAllTables(db);
            
            // Create the indexes
            logAndExecCmd(db, createSingleFieldIndex("FILES_DEVICE_ID_IDX", "FILES", "device_id"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_SRC_MDA_IDX", "FILES", "source_media_id"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_DATE_ADDED_IDX", "FILES", "date_added"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_DATE_MOD_IDX", "FILES", "date_modified"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_DATE_TAKEN_IDX", "FILES", "datetaken"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_ARTIST_IDX", "FILES", "artist_id"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_ALBUM_IDX", "FILES", "album_id"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_MIME_TYPE_IDX", "FILES", "mime_type"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_SIZE_INDEX", "FILES", "_size"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_DUP_ID_IDX", "FILES", "dup_id"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_BURST_DUP_ID_IDX", "FILES", "burst_dup_id"));
            logAndExecCmd(db, createSingleFieldIndex("FILES_BURST_ID_IDX", "FILES", "burst_id"));
            logAndExecCmd(db, createAlbumIndex());
            logAndExecCmd(db, createArtistIndex());
            logAndExecCmd(db, createGenreIndex());
            logAndExecCmd(db, createSingleFieldIndex("GENRES_MAP_AUDIO_ID_IDX", "GENRE_MEMBERS", "audio_id"));
            logAndExecCmd(db, createSingleFieldIndex("GENRES_MAP_GENRE_ID_IDX", "GENRE_MEMBERS", "genre_id"));
            logAndExecCmd(db, createSingleFieldIndex("KEYWORDS_IDX", "KEYWORDS", "keyword"));
            logAndExecCmd(db, createSingleFieldIndex("KEYWORD_MAP_FILE_ID_IDX", "KEYWORD_MAP", "file_id"));
            logAndExecCmd(db, createSingleFieldIndex("KEYWORD_MAP_KEYWORD_ID_IDX", "KEYWORD_MAP", "keyword_id"));

            // Create table triggers
            logAndExecCmd(db, createFileDeleteTrigger());
            logAndExecCmd(db, createDeviceDeleteTrigger());
            logAndExecCmd(db, createGenreDeleteTrigger());
            logAndExecCmd(db, createKeywordDeleteTrigger());
            // The GEO_LOCATION index is created before any rows are copied into that table.
            logAndExecCmd(db, createSingleFieldIndex(
                    "GEO_LOCATION_GEO_LOC_LOCALE_IDX", "GEO_LOCATION",
                    "geo_loc_locale"));
            
            // files_table_validity holds the creation time in milliseconds and is the value
            // GetDatabaseIntegrityValue returns. The journal counters start at 0.
            insertIntoDbIntegrityTable(db, "files_table_validity", Long.valueOf(System.currentTimeMillis()).toString());
            insertIntoDbIntegrityTable(db, "image_journal_synced", "0");
            insertIntoDbIntegrityTable(db, "image_journal_dropped", "0");
            insertIntoDbIntegrityTable(db, "audio_journal_synced", "0");
            insertIntoDbIntegrityTable(db, "audio_journal_dropped", "0");
            insertIntoDbIntegrityTable(db, "video_journal_synced", "0");
            insertIntoDbIntegrityTable(db, "video_journal_dropped", "0");
            insertIntoDbIntegrityTable(db, "document_journal_synced", "0");
            insertIntoDbIntegrityTable(db, "document_journal_dropped", "0");

            // populate the GEO_LOCATION table from geolocation values already present in FILES
            insertIntoGeoLocationTable(db);
            
            // The full view list puts base views before the views built on them, so each CREATE
            // VIEW finds its sources already in place.
            ArrayList<String> dependancyList = dependancyGraph.getAllViewsDependancyList();
            dependancyGraph.createAllViewInDependancyList(db, dependancyList);

            AspThumbnailCache cache = AspThumbnailCache.getInstance(getContext());
            cache.clearCache();
        }
        
        private String createFileTransferSessionsTable() {
            return "CREATE TABLE IF NOT EXISTS  FILE_TRANSFER_SESSIONS (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT,state INTEGER,createdTime INTEGER,endTime INTEGER,sourceDeviceId INTEGER,targetDeviceId INTEGER,transferSize INTEGER,firstFileName TEXT,numFiles INTEGER,transferarchive INTEGER,numFilesSkipped INTEGER,currentTransferSize INTEGER, extraInfo TEXT)";
        }

        private String createArchivedMediaTable() {
            return "CREATE TABLE IF NOT EXISTS ARCHIVED_MEDIA (_id INTEGER PRIMARY KEY AUTOINCREMENT,device_id INTEGER,datetaken INTEGER,_size INTEGER,_display_name TEXT)";
        }

        /**
         * Wipes and recreates everything. The four media names are dropped first through
         * dropTableOrView. All views are then dropped in reverse dependency order, dependents
         * before their sources, followed by all tables, and onCreate rebuilds the schema.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.debug("Downgrading database from version {} to {}, which will destroy all old data",  oldVersion, newVersion);
            
            DependancyGraph dependancyGraph = getDependancyGraph();
            
            ArrayList<String> dependancyList = dependancyGraph.getAllViewsDependancyList();
            
            dropTableOrView(db, "IMAGES");
            dropTableOrView(db, "VIDEOS");
            dropTableOrView(db, "AUDIO");
            dropTableOrView(db, "DOCUMENTS");
            
            dependancyGraph.dropAllViewsInDependancyList(db, dependancyList);
            dependancyGraph.dropAllTables(db);
            
            onCreate(db);
            //We dropped everything, set the version to be current to avoid onUpgrade
            //attempts,
            db.setVersion(DATABASE_VERSION);
        }
        
        /**
         * In SQLite, DROP VIEW fails when the name belongs to a table, and that failure falls back
         * to DROP TABLE. So a name is removed whether the schema being wiped holds it as a view or
         * as a table.
         */
        private void dropTableOrView(SQLiteDatabase db, String name) throws SQLiteException {
            try {
                dropView(db, name);
            } catch (SQLiteException e) {
                // ignore and try dropping as a table.
                dropTable(db, name);
            }
        }

        /**
         * A version below 20000 is wiped through onDowngrade. Otherwise each block whose threshold
         * exceeds oldVersion adds its columns and marks the affected views; starting from 30014,
         * only the 30015, 30016 and 30017 blocks run. Marked views are dropped and recreated,
         * because the new view definitions select the added columns. Any SQLiteException falls
         * back to a full wipe.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A newVersion of 1 returns at once without touching the schema.
            if (newVersion == 1) {
                return;
            }
            if (oldVersion < OldVersions.Ver20000.getVersionNum()) {
                onDowngrade(db, oldVersion, newVersion);
                return;
            }
            
            // Databases older than 30010 set m_needToUpdateDuplication for the application.
            if(oldVersion < OldVersions.Ver30010.getVersionNum()) {
                IASPApplication2.m_needToUpdateDuplication = true;
            }
            
            try {
                DependancyGraph dependancyGraph = getDependancyGraph();
                ArrayList<String> viewChangeList = new ArrayList<String>();
    
                if (oldVersion < OldVersions.Ver30000.getVersionNum()) {
                    // mark the database as too old to upgrade
                    IASPApplication.isDbTooOld = true;
                }

                if (oldVersion < OldVersions.Ver30012.getVersionNum()) {
                    // add the is_loading column to the Files table
                    addColumnToTable(db, "FILES", 
                            "is_loading INTEGER");
                    // issue an alter table update command for the views
                 
                    dependancyGraph.markTableChanged("FILES", viewChangeList);
                    // Marking a view that is already in the list only returns its position. These
                    // explicit marks therefore add nothing when markTableChanged has already
                    // reached the view through FILES_DEVICES.
                    dependancyGraph.markViewChanged("ALL_MEDIA", viewChangeList);
                    dependancyGraph.markViewChanged("IMAGES", viewChangeList);
                    dependancyGraph.markViewChanged("VIDEOS", viewChangeList);
                }

                if (oldVersion < OldVersions.Ver30013.getVersionNum()) {
                    // add columns to DEVICES table
                    addColumnToTable(db, "DEVICES",
                            "web_storage_image_capacity_id INTEGER");
                    addColumnToTable(db, "DEVICES",
                            "web_storage_video_capacity_id INTEGER");
                    addColumnToTable(db, "DEVICES",
                            "web_storage_etc_capacity_id INTEGER");
                            
                    // add DEVICES table to viewChangeList for update.                
                    dependancyGraph.markTableChanged("DEVICES", viewChangeList);
                }

                
                if(oldVersion < OldVersions.Ver30014.getVersionNum()) {
                    addColumnToTable(db, "FILES",
                            "bitrate INTEGER");
                    addColumnToTable(db, "FILES",
                            "copyright TEXT");
                    addColumnToTable(db, "FILES",
                            "genre TEXT");
                    addColumnToTable(db, "FILES",
                            "hasDrm INTEGER");
                    addColumnToTable(db, "FILES",
                            "isVBR INTEGER");
                    dependancyGraph.markTableChanged("FILES", viewChangeList);
                    dependancyGraph.markViewChanged("ALL_MEDIA", viewChangeList);
                    dependancyGraph.markViewChanged("AUDIO", viewChangeList);
                }
                
                if(oldVersion < OldVersions.Ver30015.getVersionNum()) {
                    addColumnToTable(db, "FILES",
                            "album_artist TEXT");

                    dependancyGraph.markTableChanged("FILES", viewChangeList);
                    dependancyGraph.markViewChanged("ALL_MEDIA", viewChangeList);
                    dependancyGraph.markViewChanged("AUDIO", viewChangeList); 
                }
                
                if (oldVersion < OldVersions.Ver30016.getVersionNum()) {
                    // add columns to FILES table
                    addColumnToTable(db, "FILES",
                            "loadingsession TEXT");
                    addColumnToTable(db, "FILES",
                            "loading_link INTEGER");
                    // add FILES table to viewChangeList for update.                
                    dependancyGraph.markTableChanged("FILES", viewChangeList);
                    dependancyGraph.markViewChanged("ALL_MEDIA", viewChangeList);
                    dependancyGraph.markViewChanged("IMAGES", viewChangeList);
                    dependancyGraph.markViewChanged("VIDEOS", viewChangeList);
                }

                if (oldVersion < OldVersions.Ver30017.getVersionNum()) {
                    // add columns to DEVICES table
                    addColumnToTable(db, "DEVICES",
                            "max_num_tx_connection INTEGER");
                    addColumnToTable(db, "DEVICES",
                            "oAuth_webview_js TEXT");

                    // add DEVICES table to viewChangeList for update.
                    dependancyGraph.markTableChanged("DEVICES", viewChangeList);

                }

                // Dropping runs from the end of the list (dependents first) and creating runs from
                // the start (sources first). Example: [FILES_DEVICES, IMAGES,
                // IMAGE_KEYWORD_DETAIL] drops the keyword view first and creates FILES_DEVICES
                // first.
                dependancyGraph.dropAllViewsInDependancyList(db, viewChangeList);
                dependancyGraph.createAllViewInDependancyList(db, viewChangeList);
    
                // Set the database version
                db.setVersion(DATABASE_VERSION);
    
            } catch (SQLiteException eFromTheDb) {
                // something wrong with the database. Lets try wiping and creating from scratch
                logger.warn("Failed to upgrade database, will perform wipe.", eFromTheDb);
                // oldVersion and newVersion are passed on only for onDowngrade's log message.
                onDowngrade(db, oldVersion, newVersion);
            }
           
        }
        
        /**
         * Replaces the literal text 'null' with SQL NULL in one FILES column. colName is pasted
         * into the statement, so it must be a column name from this schema.
         */
        private void nullOutLiteralNullStringsInFilesTable(SQLiteDatabase db, String colName) throws SQLException {
            final String stmt =
                    "UPDATE FILES SET " + colName + "=NULL WHERE " + colName + "='null';";
            logAndExecCmd(db, stmt);
        }

        /**
         * SQLite's ALTER TABLE ADD COLUMN fails when the column already exists, and onUpgrade
         * turns that SQLiteException into a full wipe. Each column must therefore be added in
         * exactly one version block.
         */
        private void addColumnToTable(SQLiteDatabase db, String table, String column) {
            final String stmt = "ALTER TABLE " + table + " ADD COLUMN " + column + ";";
            logAndExecCmd(db, stmt);
        }

        private void dropTable(SQLiteDatabase db, String table) {
            final String stmt = "DROP TABLE IF EXISTS " + table + ";";
            logAndExecCmd(db, stmt);
        }
        private void dropView(SQLiteDatabase db, String table) {
            final String stmt = "DROP VIEW IF EXISTS " + table + ";";
            logAndExecCmd(db, stmt);
        }
        private void dropIndex(SQLiteDatabase db, String index) {
            final String stmt = "DROP INDEX IF EXISTS " + index + ";";
            logAndExecCmd(db, stmt);
        }
        private void dropTrigger(SQLiteDatabase db, String trigger) {
            final String stmt = "DROP TRIGGER IF EXISTS " + trigger + ";";
            logAndExecCmd(db, stmt);
        }
        /**
         * Every schema statement passes through here, and SQL errors propagate to the caller as
         * SQLException.
         */
        private void logAndExecCmd(SQLiteDatabase db, String command) {
            logger.debug("::logAndExecCmd:{}", command);
            db.execSQL(command);
        }

        /**
         * All four journal tables share this layout; only the name differs.
         */
        private String createJournalTable(String tableName) {
            return "CREATE TABLE IF NOT EXISTS " + tableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT,is_delete INTEGER,orig_journal_id INTEGER,timestamp INTEGER);";
        }

        private String createGenreTable() {
            return "CREATE TABLE IF NOT EXISTS GENRES (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,genre_key TEXT);";
        }
        
        private String createGenreMembersTable() {
            return "CREATE TABLE IF NOT EXISTS GENRE_MEMBERS(_id INTEGER PRIMARY KEY AUTOINCREMENT,audio_id INTEGER,genre_id INTEGER);";
        }

        /**
         * Gives one row per genre membership, joined to its audio row and genre, with a constant
         * media_type column.
         */
        private String createGenreAggregateView() {
            return "CREATE VIEW IF NOT EXISTS GENRES_AGGREGATE AS SELECT GENRES.*,GENRE_MEMBERS.audio_id,source_media_id,album_id,thumb_data,thumb_width,thumb_height,artist_id,thumbnail_uri,source_album_id,device_id,dup_id,title,14 AS media_type FROM (AUDIO INNER JOIN GENRE_MEMBERS ON AUDIO._id=GENRE_MEMBERS.audio_id) INNER JOIN GENRES ON GENRE_MEMBERS.genre_id=GENRES._id";
        }
        private String createGenreDetailView() {
            return "CREATE VIEW IF NOT EXISTS GENRE_MEMBERS_DETAIL AS SELECT AUDIO_DETAILS.*,audio_id,genre_id,GENRES.name,GENRES.genre_key,GENRE_MEMBERS._id AS genre_map_id FROM (AUDIO_DETAILS INNER JOIN GENRE_MEMBERS ON AUDIO_DETAILS._id=GENRE_MEMBERS.audio_id) INNER JOIN GENRES ON GENRE_MEMBERS.genre_id=GENRES._id";
        }

        /**
         * The left joins keep audio rows that belong to no genre, with NULL genre columns.
         * GENRE_MEMBERS_DETAIL uses inner joins and drops those rows.
         */
        private String createGenreSyncView() {
            return "CREATE VIEW IF NOT EXISTS GENRE_MEMBERS_SYNC AS SELECT AUDIO_DETAILS.*,audio_id,genre_id,GENRES.name,GENRES.genre_key,GENRE_MEMBERS._id AS genre_map_id FROM (AUDIO_DETAILS LEFT JOIN GENRE_MEMBERS ON AUDIO_DETAILS._id=GENRE_MEMBERS.audio_id) LEFT JOIN GENRES ON GENRE_MEMBERS.genre_id=GENRES._id";
        }

        /**
         * Lists genres with no member rows: the outer join leaves GENRE_MEMBERS._id NULL exactly
         * when nothing matches.
         */
        private String createGenreOrphanView() {
            return "CREATE VIEW IF NOT EXISTS GENRE_ORPHANS AS SELECT GENRES.* FROM GENRES LEFT OUTER JOIN GENRE_MEMBERS ON GENRES._id=GENRE_MEMBERS.genre_id WHERE GENRE_MEMBERS._id IS NULL;";
        }

        /**
         * Every FILES row with its device's priority, transport type and physical type. Files
         * whose device_id has no DEVICES row fall out of the inner join, and with it out of every
         * view built on this one.
         */
        private String createFilesDevicesView() {
            return "CREATE VIEW IF NOT EXISTS FILES_DEVICES AS SELECT FILES.*,device_priority,transport_type,physical_type FROM FILES INNER JOIN DEVICES ON FILES.device_id=DEVICES._id;";
        }
        
        /**
         * For LOCAL-transport files, gives one row per dup_id that maps it to an asp id and a
         * digest.
         */
        public String createCloudDuplicatesView() {
            return "CREATE VIEW IF NOT EXISTS CLOUD_DUPS AS SELECT dup_id AS local_dup_id,_id AS asp_id,file_digest AS file_digest FROM FILES_DEVICES WHERE transport_type='"
                    + CloudGatewayDeviceTransportType.LOCAL 
                    + "' GROUP BY dup_id;";
        }
        
        /**
         * device_priority defaults to Integer.MAX_VALUE, and the grouping views keep the minimum
         * priority, so a device without an explicit priority ranks last. The columns added by
         * onUpgrade also appear here, so fresh and upgraded schemas match.
         */
        private String createDevicesTable() {
            return "CREATE TABLE IF NOT EXISTS DEVICES (_id INTEGER PRIMARY KEY AUTOINCREMENT,peer_id TEXT,eimei BLOB,alias_name TEXT,transport_type TEXT DEFAULT '"
                    + CloudGatewayDeviceTransportType.UNKNOWN.name()
                    + "',device_priority INTEGER DEFAULT 2147483647,physical_type TEXT DEFAULT '"
                    + CloudGatewayDevicePhysicalType.UNKNOWN.name()
                    + "',model_name TEXT,model_id TEXT,web_storage_type TEXT,web_storage_account_id TEXT,web_storage_user_id TEXT,web_storage_pw_id TEXT,web_storage_email_id TEXT,web_storage_is_signed_in_id INTEGER,web_storage_total_capacity_id INTEGER,web_storage_used_capacity_id INTEGER,web_storage_image_capacity_id INTEGER,web_storage_video_capacity_id INTEGER,web_storage_etc_capacity_id INTEGER,sync_key_images TEXT,sync_key_audio TEXT,sync_key_videos TEXT,sync_key_documents TEXT,is_sync_server INTEGER,supports_push_notification INTEGER,is_hls_server INTEGER,is_ts_server INTEGER,server_sort_key INTEGER,device_unique_id TEXT,last_recv_image_journal_id INTEGER,last_recv_video_journal_id INTEGER,last_recv_music_journal_id INTEGER,last_recv_document_journal_id INTEGER,sync_server_supported_media_types TEXT,udn_wifi TEXT,udn_wifi_direct TEXT,is_remote_wakeup INTEGER,network_mode TEXT,is_on_local_network INTEGER,local_ip_address TEXT,is_syncing INTEGER,supports_auto_archive INTEGER,registration_date INTEGER,supports_threebox_transfer INTEGER,is_remote_wakeup_support INTEGER,smallest_drive_capacity INTEGER,host_peer_id TEXT,mac_bt TEXT,mac_ble TEXT,mac_wifi TEXT,mac_wifi_direct TEXT,network_mode_sort INTEGER,web_storage_is_signed_in_exist INTEGER,web_storage_enable_sync INTEGER,max_num_tx_connection INTEGER,oAuth_webview_js TEXT);";
        }
        
        /**
         * A single table for every media kind. media_type tells the kinds apart, and each per-kind
         * view selects its subset. Columns added in onUpgrade are listed here too, so a new
         * database matches an upgraded one.
         */
        private String createFilesTable() {
            return "CREATE TABLE IF NOT EXISTS FILES (_id INTEGER PRIMARY KEY AUTOINCREMENT,device_id INTEGER,source_media_id TEXT,date_added INTEGER,date_modified INTEGER,_data TEXT,mime_type TEXT,_size INTEGER,media_type INTEGER,full_uri TEXT,thumbnail_uri TEXT,_display_name TEXT,parent_cloud_id TEXT,title TEXT,index_char TEXT,dup_id INTEGER,burst_dup_id INTEGER,burst_id INTEGER,thumb_data TEXT,thumb_width INTEGER,thumb_height INTEGER,file_digest TEXT,file_digest_size INTEGER,file_digest_time INTEGER,external_autoupload_status TEXT,width INTEGER,height INTEGER,datetaken INTEGER,orientation INTEGER,bucket_id TEXT,bucket_display_name TEXT,latitude DOUBLE,longitude DOUBLE,geo_loc_locale TEXT,geo_loc_country TEXT,geo_loc_province TEXT,geo_loc_sub_province TEXT,geo_loc_locality TEXT,geo_loc_sub_locality TEXT,geo_loc_feature TEXT,geo_loc_thoroughfare TEXT,geo_loc_sub_thoroughfare TEXT,geo_loc_premises TEXT,geo_loc_last_timestamp INTEGER,geo_is_valid_map_coord INTEGER,description TEXT,isprivate INTEGER,picasa_id TEXT,group_id TEXT,album TEXT,artist TEXT,album_artist TEXT,category TEXT,language TEXT,resolution TEXT,tags TEXT,caption_type TEXT,caption_uri TEXT,caption_index_uri TEXT,isPlayed INTEGER,bookmark INTEGER,duration INTEGER,album_id INTEGER,source_album_id TEXT,artist_id INTEGER,composer TEXT,is_alarm INTEGER,is_music INTEGER,is_notification INTEGER,is_podcast INTEGER,is_ringtone INTEGER,title_key TEXT,track INTEGER,year INTEGER,recently_played INTEGER,most_played INTEGER,bitrate INTEGER,copyright TEXT,genre TEXT,hasDrm INTEGER,isVBR INTEGER,is_personal INTEGER,is_lock INTEGER DEFAULT 0, is_loading INTEGER DEFAULT 0,lock_key_hash BLOB,loadingsession TEXT,loading_link INTEGER DEFAULT 0,locked_by TEXT);";
        }
        private String createKeywordTable() {
            return "CREATE TABLE IF NOT EXISTS KEYWORDS (_id INTEGER PRIMARY KEY AUTOINCREMENT,keyword TEXT);";
        }
        /**
         * keyword_type defaults to 1. The file id grouping keeps the lowest keyword_type per file.
         */
        private String createKeywordMapTable() {
            return "CREATE TABLE IF NOT EXISTS KEYWORD_MAP (_id INTEGER PRIMARY KEY AUTOINCREMENT,file_id INTEGER,keyword_id INTEGER,keyword_type INTEGER DEFAULT 1);";
        }

        /**
         * Builds a view that joins keyword mappings to a media table or view on the given id
         * column. Example: (IMAGE_KEYWORD_DETAIL, IMAGES, _id) joins KEYWORD_MAP.file_id to
         * IMAGES._id, so only images that have keywords appear.
         */
        private String createKeywordDetailView(String viewName, String joinedMedia, String joinedMediaId) {
            StringBuilder query = new StringBuilder();
            query.append("CREATE VIEW IF NOT EXISTS " + viewName + " AS SELECT ");
            query.append(joinedMedia + ".*,");
            query.append("file_id,keyword_id,keyword_type,keyword,KEYWORD_MAP._id AS keyword_map_id");
            query.append(" FROM (KEYWORDS INNER JOIN KEYWORD_MAP ON KEYWORDS._id=keyword_id) INNER JOIN ");
            query.append(joinedMedia + " ON " + joinedMedia + "." + joinedMediaId + "=KEYWORD_MAP.file_id;");
            return query.toString();
        }

        private String createKeywordOrphanView() {
            return "CREATE VIEW IF NOT EXISTS KEYWORD_ORPHANS AS SELECT KEYWORDS.* FROM KEYWORDS LEFT OUTER JOIN KEYWORD_MAP ON KEYWORDS._id=KEYWORD_MAP.keyword_id WHERE KEYWORD_MAP._id IS NULL;";
        }

        /**
         * The media_type 1 rows of FILES_DEVICES. The column list is explicit, so a new FILES
         * column appears here only after this string is edited and the view is recreated.
         */
        private String createImagesView( ) {
            return "CREATE VIEW IF NOT EXISTS IMAGES AS SELECT _id,device_id,source_media_id,parent_cloud_id,bucket_display_name,bucket_id,date_added,date_modified,datetaken,description,_display_name,isprivate,latitude,longitude,geo_loc_locale,geo_loc_country,geo_loc_province,geo_loc_sub_province,geo_loc_locality,geo_loc_sub_locality,geo_loc_feature,geo_loc_thoroughfare,geo_loc_sub_thoroughfare,geo_loc_premises,geo_loc_last_timestamp,geo_is_valid_map_coord,mime_type,orientation,picasa_id,_size,title,index_char,width,height,thumbnail_uri,full_uri,_data,thumb_data,thumb_width,thumb_height,media_type,group_id,file_digest,file_digest_size,file_digest_time,external_autoupload_status,dup_id,burst_dup_id,burst_id,device_priority,transport_type,physical_type,is_lock,is_loading,loadingsession,loading_link FROM FILES_DEVICES WHERE media_type=1;";
        }
    
        /**
         * Gives one row per burst_dup_id. The HAVING clause compares device_priority with the
         * group minimum, the same test used by the best-device grouping URI.
         */
        private String createCrossDeviceImagesView( ) {
            return "CREATE VIEW IF NOT EXISTS CROSS_DEVICE_IMAGES AS SELECT * FROM IMAGES GROUP BY burst_dup_id HAVING device_priority = MIN(device_priority);";
        }
        /**
         * Applies the same test, grouped by burst_id.
         */
        private String createBurstShotImagesView( ) {
            return "CREATE VIEW IF NOT EXISTS BURST_SHOT_IMAGES AS SELECT * FROM IMAGES GROUP BY burst_id HAVING device_priority = MIN(device_priority);";
        }
        
        /**
         * Applies the same best-priority test to AUDIO_DETAILS, grouped by dup_id;
         * CROSS_DEVICE_DOCUMENTS does the same for documents.
         */
        private String createCrossDeviceAudioView( ) {
            return "CREATE VIEW IF NOT EXISTS CROSS_DEVICE_AUDIO AS SELECT * FROM AUDIO_DETAILS GROUP BY dup_id HAVING device_priority = MIN(device_priority);";
        }
 
        /**
         * VIDEOS is the media_type 3 subset and AUDIO the media_type 2 subset. AUDIO and DOCUMENTS
         * leave out the lock and loading columns that IMAGES and VIDEOS carry.
         */
        private String createVideoView( ) {
            return "CREATE VIEW IF NOT EXISTS VIDEOS AS SELECT _id,device_id,source_media_id,parent_cloud_id,album,artist,bookmark,bucket_display_name,bucket_id,category,date_added,date_modified,datetaken,description,_display_name,duration,isprivate,language,latitude,longitude,geo_loc_locale,geo_loc_country,geo_loc_province,geo_loc_sub_province,geo_loc_locality,geo_loc_sub_locality,geo_loc_feature,geo_loc_thoroughfare,geo_loc_sub_thoroughfare,geo_loc_premises,geo_loc_last_timestamp,geo_is_valid_map_coord,mime_type,resolution,_size,tags,title,index_char,width,height,orientation,thumbnail_uri,full_uri,_data,thumb_data,thumb_width,thumb_height,isPlayed,caption_uri,caption_type,caption_index_uri,media_type,file_digest,file_digest_size,file_digest_time,dup_id,burst_dup_id,burst_id,device_priority,transport_type,physical_type,is_lock,is_loading,loadingsession,loading_link FROM FILES_DEVICES WHERE media_type=3;";
        }

        private String createAudioView( ) {
            return "CREATE VIEW IF NOT EXISTS AUDIO AS SELECT _id,device_id,source_media_id,parent_cloud_id,source_album_id,bucket_display_name,album_id,album,artist_id,artist,bookmark,composer,date_added,date_modified,_display_name,duration,is_music,is_podcast,mime_type,_size,title,title_key,index_char,track,year,width,height,thumbnail_uri,full_uri,_data,recently_played,most_played,bitrate, copyright, genre, hasDrm, isVBR, media_type,file_digest,file_digest_size,file_digest_time,dup_id,burst_dup_id,burst_id,thumb_data,thumb_width,thumb_height,device_priority,transport_type,physical_type FROM FILES_DEVICES WHERE media_type=2;";
        }       

        private String createArtistTable() {
            return "CREATE TABLE IF NOT EXISTS ARTISTS (_id INTEGER PRIMARY KEY AUTOINCREMENT,artist TEXT,artist_key TEXT,artist_index_char TEXT);";
        }
        
        private String createAlbumTable() {
            return "CREATE TABLE IF NOT EXISTS ALBUMS (_id INTEGER PRIMARY KEY AUTOINCREMENT,album TEXT,album_artist TEXT,album_key TEXT,album_artist_key TEXT,album_index_char TEXT);";
        }
        
        /**
         * The left outer joins keep tracks whose artist or album id has no matching row; those
         * columns are then NULL.
         */
        private String createAudioDetailView( ) {
            return "CREATE VIEW IF NOT EXISTS AUDIO_DETAILS AS SELECT AUDIO.*,AUDIO.artist AS artist,artist_key,artist_index_char,AUDIO.album,album_key,album_artist,album_index_char FROM (AUDIO LEFT OUTER JOIN ARTISTS ON AUDIO.artist_id=ARTISTS._id) LEFT OUTER JOIN ALBUMS ON AUDIO.album_id=ALBUMS._id;";
        }
        
        /**
         * An inner join, so only artists with at least one audio row appear, once per track.
         */
        private String createArtistAggregateView( ) {
            return "CREATE VIEW IF NOT EXISTS ARTISTS_DETAIL AS SELECT ARTISTS.*,album_id,thumb_data,thumb_width,thumb_height,source_media_id,thumbnail_uri,source_album_id,device_id,dup_id,13 AS media_type FROM ARTISTS INNER JOIN AUDIO ON AUDIO.artist_id=ARTISTS._id;";
        }
        /**
         * Lists artists referenced by no FILES row; ALBUM_ORPHANS does the same for albums.
         */
        private String createArtistOrphanView( ) {
            return "CREATE VIEW IF NOT EXISTS ARTIST_ORPHANS AS SELECT ARTISTS.* FROM ARTISTS LEFT OUTER JOIN FILES ON ARTISTS._id=FILES.artist_id WHERE FILES._id IS NULL;";
        }
        private String createAlbumOrphanView( ) {
            return "CREATE VIEW IF NOT EXISTS ALBUM_ORPHANS AS SELECT ALBUMS.* FROM ALBUMS LEFT OUTER JOIN FILES ON ALBUMS._id=FILES.album_id WHERE FILES._id IS NULL;";
        }
    
        /**
         * Gives one row per audio track with its album and artist, so an album with many tracks
         * yields many rows.
         */
        private String createAlbumAggregateView( ) {
            return "CREATE VIEW IF NOT EXISTS ALBUM_DETAIL AS SELECT ALBUMS.*, ALBUMS._id AS album_id,ARTISTS._id AS artist_id,AUDIO.artist,artist_index_char,source_album_id,AUDIO.thumbnail_uri AS thumbnail_uri,thumb_data,thumb_width,thumb_height,AUDIO.year,device_id,dup_id,transport_type,physical_type,device_priority,12 AS media_type FROM (AUDIO LEFT OUTER JOIN ARTISTS ON artist_id=ARTISTS._id) INNER JOIN ALBUMS ON AUDIO.album_id=ALBUMS._id;";
        }
        
        /**
         * name is the primary key, so inserting an existing name fails. insertIntoDbIntegrityTable
         * logs that failure instead of throwing.
         */
        private String createDbIntegrityTable() {
            return "CREATE TABLE IF NOT EXISTS db_integrity(name TEXT PRIMARY KEY,value TEXT);";
        }

        /**
         * Both name and value are pasted between single quotes, so neither may contain a single
         * quote. Failures are logged and do not stop database creation.
         */
        private void insertIntoDbIntegrityTable(SQLiteDatabase db, String name, String value) {
            try {
                StringBuilder insertCommand = new StringBuilder();
                insertCommand.append("INSERT INTO db_integrity");
                insertCommand.append("(name,value) VALUES ");
                insertCommand.append("("); 
                insertCommand.append("'").append(name).append("'");
                insertCommand.append(","); 
                insertCommand.append("'").append(value).append("'");
                insertCommand.append(");");
                logAndExecCmd(db,insertCommand.toString());
            } catch (Exception e) {
                logger.error("::insertIntoDbIntegrityTable: Failed to insert into DB integrity table.", e);
            }
        }
        
           
        private String createArtistIndex( ) {
            return "CREATE INDEX IF NOT EXISTS ARTISTS_DEVICE_INDEX ON ARTISTS(artist);";
        }
        private String createAlbumIndex( ) {
            return "CREATE INDEX IF NOT EXISTS ALBUMS_DEVICE_IDX ON ALBUMS(album);";
        }
        private String createGenreIndex( ) {
            return "CREATE INDEX IF NOT EXISTS GENRES_DEVICE_IDX ON GENRES(name);";
        }
        
        /**
         * Example: (FILES_SIZE_INDEX, FILES, _size) yields CREATE INDEX IF NOT EXISTS
         * FILES_SIZE_INDEX ON FILES(_size);
         */
        private String createSingleFieldIndex(String idxName, String tableName, String colName) {
            StringBuilder query = new StringBuilder();
            query.append("CREATE INDEX IF NOT EXISTS " + idxName + " ON " + tableName + "(" + colName + ");");
            return query.toString();
        }
        /**
         * Deleting a device removes its files, which then fires on_file_delete for each of them.
         * SQLite fires triggers for rows that other triggers delete, so the whole chain runs.
         */
        private String createDeviceDeleteTrigger() {
            return "CREATE TRIGGER IF NOT EXISTS device_delete AFTER DELETE ON DEVICES FOR EACH ROW BEGIN DELETE FROM FILES WHERE device_id=OLD._id; END;";
        }
        /**
         * Removes a file's genre and keyword mappings. The genres and keywords themselves remain
         * and then show up in the orphan views.
         */
        private String createFileDeleteTrigger() {
            return "CREATE TRIGGER IF NOT EXISTS on_file_delete AFTER DELETE ON FILES FOR EACH ROW BEGIN DELETE FROM GENRE_MEMBERS WHERE audio_id=OLD._id; DELETE FROM KEYWORD_MAP WHERE file_id=OLD._id; END;";
        }
        private String createDocumentsView() {
            return "CREATE VIEW IF NOT EXISTS DOCUMENTS AS SELECT _id,device_id,source_media_id,parent_cloud_id,date_added,date_modified,_display_name,bucket_display_name,mime_type,_size,title,index_char,width,height,thumbnail_uri,full_uri,_data,media_type,file_digest,file_digest_size,file_digest_time,external_autoupload_status,dup_id,burst_dup_id,burst_id,thumb_data,thumb_width,thumb_height,device_priority,transport_type,physical_type,is_personal FROM FILES_DEVICES WHERE media_type=15;";
        }

        private String createCrossDeviceDocumentsView() {
            return "CREATE VIEW IF NOT EXISTS CROSS_DEVICE_DOCUMENTS AS SELECT * FROM DOCUMENTS GROUP BY dup_id HAVING device_priority = MIN(device_priority);";
        }
        /**
         * Deleting a genre also removes its membership rows; keyword_delete does the same for
         * keyword mappings.
         */
        private String createGenreDeleteTrigger() {
            return "CREATE TRIGGER IF NOT EXISTS genre_delete AFTER DELETE ON GENRES FOR EACH ROW BEGIN DELETE FROM GENRE_MEMBERS WHERE genre_id=OLD._id; END;";
        }
        
        private String createKeywordDeleteTrigger() {
            return "CREATE TRIGGER IF NOT EXISTS keyword_delete AFTER DELETE ON KEYWORDS FOR EACH ROW BEGIN DELETE FROM KEYWORD_MAP WHERE keyword_id=OLD._id; END;";
        }


        /**
         * Built on FILE_KEYWORD_DETAIL, which inner-joins KEYWORD_MAP, so only files with at least
         * one keyword appear, once per keyword. Artist and album names come from their own tables
         * through left joins.
         */
        private String createAllMediaView( ) {
            return "CREATE VIEW IF NOT EXISTS ALL_MEDIA AS SELECT FILE_KEYWORD_DETAIL._id AS _id, title, FILE_KEYWORD_DETAIL.device_id AS device_id, media_type, mime_type, _display_name, source_media_id, parent_cloud_id, full_uri, _data, thumbnail_uri, thumb_data, thumb_width, thumb_height, width, height, date_added, date_modified, _size, index_char, description, latitude, longitude, bucket_id, bucket_display_name, group_id, orientation, geo_loc_locale,geo_loc_country,geo_loc_province,geo_loc_sub_province,geo_loc_locality,geo_loc_sub_locality,geo_loc_feature,geo_loc_thoroughfare,geo_loc_sub_thoroughfare,geo_loc_premises,geo_loc_last_timestamp,geo_is_valid_map_coord,datetaken, bookmark, duration, caption_type, caption_uri, caption_index_uri, resolution, isPlayed, ARTISTS.artist AS artist, artist_id, artist_index_char, ALBUMS.album AS album, album_id, ALBUMS.album_artist AS album_artist, album_index_char, source_album_id, recently_played, most_played, bitrate, copyright, genre, hasDrm, isVBR, dup_id, burst_dup_id, burst_id, device_priority, transport_type, physical_type, file_digest, external_autoupload_status, keyword, keyword_type, keyword_id, keyword_map_id, is_personal FROM (FILE_KEYWORD_DETAIL LEFT OUTER JOIN ARTISTS ON FILE_KEYWORD_DETAIL.artist_id=ARTISTS._id) LEFT OUTER JOIN ALBUMS ON FILE_KEYWORD_DETAIL.album_id=ALBUMS._id;";
        }

        private String createGeoLocationTable() {
            logger.trace("Enter ::createGeoLocationTable()");
            return "CREATE TABLE IF NOT EXISTS GEO_LOCATION (_id INTEGER PRIMARY KEY AUTOINCREMENT,latitude DOUBLE,longitude DOUBLE,geo_loc_locale TEXT,geo_loc_country TEXT,geo_loc_province TEXT,geo_loc_sub_province TEXT,geo_loc_locality TEXT,geo_loc_sub_locality TEXT,geo_loc_feature TEXT,geo_loc_thoroughfare TEXT,geo_loc_sub_thoroughfare TEXT,geo_loc_premises TEXT);";
        }

        /**
         * Copies one row per distinct non-null geo_loc_locale from FILES; with GROUP BY, the other
         * columns come from one row of each group. Errors are logged rather than thrown, so
         * creation continues.
         */
        private void insertIntoGeoLocationTable(SQLiteDatabase db) throws SQLException {
            logger.trace("Enter ::insertIntoGeoLocationTable()");
            final String insertCmd = "INSERT INTO GEO_LOCATION(latitude,longitude,geo_loc_locale,geo_loc_country,geo_loc_province,geo_loc_sub_province,geo_loc_locality,geo_loc_sub_locality,geo_loc_feature,geo_loc_thoroughfare,geo_loc_sub_thoroughfare,geo_loc_premises) SELECT latitude,longitude,geo_loc_locale,geo_loc_country,geo_loc_province,geo_loc_sub_province,geo_loc_locality,geo_loc_sub_locality,geo_loc_feature,geo_loc_thoroughfare,geo_loc_sub_thoroughfare,geo_loc_premises FROM FILES WHERE geo_loc_locale IS NOT NULL GROUP BY geo_loc_locale";

            try {
                logger.trace("::insertIntoGeoLocationTable(): insertCmd:{}", insertCmd);
                logAndExecCmd(db, insertCmd);
            } catch (Exception e) {
                logger.error("::insertIntoGeoLocationTable: Failed to insert into GEO_LOCATION table.", e);
            }
        }


        /**
         * Two maps from a name to a pair of (dependents, CREATE statement). For a table the array
         * lists the views that read it; for a view it lists the views built on it. markViewChanged
         * orders names so each view precedes everything built on it, which lets callers create
         * forward and drop backward.
         */
        private class DependancyGraph {
            private final HashMap<String, Pair<String[], String>> mTableGraph = new HashMap<String, Pair<String[], String>>();
            private final HashMap<String, Pair<String[], String>> mViewGraph = new HashMap<String, Pair<String[], String>>();

            public DependancyGraph() {
                final String[] nil = new String[] { };
                // DEVICES lists only FILES_DEVICES. Marking that view reaches every media view
                // through the view graph.
                addToTableGraph("DEVICES", new String[] {"FILES_DEVICES"}, createDevicesTable());
                // FILES lists FILES_DEVICES plus the two orphan views that read FILES directly.
                // ALL_MEDIA and the media views are reached through FILES_DEVICES.
                addToTableGraph("FILES", new String[] {"FILES_DEVICES", "ALBUM_ORPHANS", "ARTIST_ORPHANS"}, createFilesTable());
                addToTableGraph("ALBUMS", new String[] {"ALBUM_DETAIL", "ALBUM_ORPHANS", "ALL_MEDIA", "AUDIO_DETAILS", "API_AUDIO_DETAILS"}, createAlbumTable());
                addToTableGraph("ARTISTS", new String[] {"ALBUM_DETAIL", "ARTISTS_DETAIL", "ARTIST_ORPHANS", "ALL_MEDIA", "AUDIO_DETAILS", "API_AUDIO_DETAILS"}, createArtistTable());
                addToTableGraph("GENRES", new String[] {"GENRES_AGGREGATE", "GENRE_ORPHANS", "GENRE_MEMBERS_DETAIL", "GENRE_MEMBERS_SYNC"}, createGenreTable());
                addToTableGraph("GENRE_MEMBERS", new String[] {"GENRE_MEMBERS_DETAIL", "GENRES_AGGREGATE", "GENRE_ORPHANS", "GENRE_MEMBERS_SYNC"}, createGenreMembersTable());                
                addToTableGraph("KEYWORDS", new String[] {"KEYWORD_ORPHANS", "FILE_KEYWORD_DETAIL"}, createKeywordTable());
                addToTableGraph("KEYWORD_MAP", new String[] {"FILE_KEYWORD_DETAIL", "KEYWORD_ORPHANS"}, createKeywordMapTable());                
                addToTableGraph("FILE_TRANSFER_SESSIONS", nil, createFileTransferSessionsTable());
                addToTableGraph("ARCHIVED_MEDIA", nil, createArchivedMediaTable());
                addToTableGraph("IMAGES_JOURNAL", nil, createJournalTable("IMAGES_JOURNAL"));
                addToTableGraph("VIDEOS_JOURNAL", nil, createJournalTable("VIDEOS_JOURNAL"));
                addToTableGraph("AUDIO_JOURNAL", nil, createJournalTable("AUDIO_JOURNAL"));
                addToTableGraph("DOCUMENTS_JOURNAL", nil, createJournalTable("DOCUMENTS_JOURNAL"));
                addToTableGraph("db_integrity",nil, createDbIntegrityTable());
                addToTableGraph("GEO_LOCATION", nil, createGeoLocationTable());

                // FILES_DEVICES is the root of most views: marking it reaches every media,
                // cross-device and keyword view, and ALL_MEDIA.
                addToViewGraph("FILES_DEVICES", new String[] {"IMAGES", "AUDIO", "VIDEOS", "DOCUMENTS", "CLOUD_DUPS", "FILE_KEYWORD_DETAIL"}, createFilesDevicesView());
                addToViewGraph("CLOUD_DUPS", nil, createCloudDuplicatesView());
                addToViewGraph("IMAGES", new String[] {"BURST_SHOT_IMAGES", "CROSS_DEVICE_IMAGES", "IMAGE_KEYWORD_DETAIL"}, createImagesView());
                addToViewGraph("AUDIO", new String[] {"ALBUM_DETAIL", "ARTISTS_DETAIL", "AUDIO_DETAILS", "GENRES_AGGREGATE"}, createAudioView());
                addToViewGraph("VIDEOS", new String[] {"VIDEO_KEYWORD_DETAIL"}, createVideoView());
                addToViewGraph("DOCUMENTS", new String[] {"CROSS_DEVICE_DOCUMENTS", "DOCUMENT_KEYWORD_DETAIL"}, createDocumentsView());
                addToViewGraph("AUDIO_DETAILS", new String[] {"CROSS_DEVICE_AUDIO", "GENRE_MEMBERS_DETAIL", "GENRE_MEMBERS_SYNC", "AUDIO_KEYWORD_DETAIL"}, createAudioDetailView());
                addToViewGraph("CROSS_DEVICE_IMAGES", nil, createCrossDeviceImagesView());
                addToViewGraph("BURST_SHOT_IMAGES", nil, createBurstShotImagesView());
                addToViewGraph("CROSS_DEVICE_AUDIO", nil, createCrossDeviceAudioView());
                addToViewGraph("CROSS_DEVICE_DOCUMENTS", nil, createCrossDeviceDocumentsView());
                addToViewGraph("KEYWORD_ORPHANS", nil, createKeywordOrphanView());
                addToViewGraph("ALBUM_DETAIL", nil, createAlbumAggregateView());
                addToViewGraph("ALBUM_ORPHANS", nil, createAlbumOrphanView());
                addToViewGraph("ARTISTS_DETAIL", nil, createArtistAggregateView());
                addToViewGraph("ARTIST_ORPHANS", nil, createArtistOrphanView());                
                addToViewGraph("GENRES_AGGREGATE", nil, createGenreAggregateView());
                addToViewGraph("GENRE_ORPHANS", nil, createGenreOrphanView());
                addToViewGraph("GENRE_MEMBERS_DETAIL", nil, createGenreDetailView());
                addToViewGraph("GENRE_MEMBERS_SYNC", nil, createGenreSyncView());
                addToViewGraph("FILE_KEYWORD_DETAIL", new String[] {"ALL_MEDIA"}, createKeywordDetailView("FILE_KEYWORD_DETAIL", "FILES_DEVICES", "_id"));
                addToViewGraph("AUDIO_KEYWORD_DETAIL", nil, createKeywordDetailView("AUDIO_KEYWORD_DETAIL", "AUDIO_DETAILS", "_id"));
                addToViewGraph("DOCUMENT_KEYWORD_DETAIL", nil, createKeywordDetailView("DOCUMENT_KEYWORD_DETAIL", "DOCUMENTS", "_id"));
                addToViewGraph("IMAGE_KEYWORD_DETAIL", nil, createKeywordDetailView("IMAGE_KEYWORD_DETAIL", "IMAGES", "_id"));
                addToViewGraph("VIDEO_KEYWORD_DETAIL", nil, createKeywordDetailView("VIDEO_KEYWORD_DETAIL", "VIDEOS", "_id"));
                addToViewGraph("ALL_MEDIA", nil, createAllMediaView());
            }

            /**
             * Rejects duplicate names and a name that lists itself. Longer cycles are not checked
             * here, so the graph must stay acyclic, or markViewChanged would recurse without end.
             */
            private void addToTableGraph(String key, String[] value, String createStatement) {
                if (mTableGraph.containsKey(key)) {
                    throw new IllegalStateException("Key: " + key + " already exists in dependency graph. Check your code.");
                }
                if (ArrayUtils.contains(value, key)) {
                    throw new IllegalArgumentException("Circular dependancy. Key: " + key + " cannot depend on itself. Check your code.");
                }
                mTableGraph.put(key, new Pair<String[], String>(value, createStatement));
            }

            private void addToViewGraph(String key, String[] value, String createStatement) {
                if (mViewGraph.containsKey(key)) {
                    throw new IllegalStateException("Key: " + key + " already exists in dependency graph. Check your code.");
                }
                if (ArrayUtils.contains(value, key)) {
                    throw new IllegalArgumentException("Circular dependancy. Key: " + key + " cannot depend on itself. Check your code.");
                }
                mViewGraph.put(key, new Pair<String[], String>(value, createStatement));
            }

            /**
             * A table never enters the view list itself. Instead it marks each view that reads it,
             * and those marks spread to the views built on them. An unknown table name throws.
             */
            public void markTableChanged(String name, ArrayList<String> dependancyList) {
                Pair<String[], String> value = mTableGraph.get(name);
                
                if (value == null) {
                    throw new IllegalArgumentException("Table: " + name + " not found in table graph.");
                }
                for (int index = 0; index < value.first.length; index++) {
                    markViewChanged(value.first[index], dependancyList);
                }
            }
            /**
             * Returns the view's position in the list, and a view already listed is left alone.
             * Otherwise its dependents are marked first and the view is inserted at the smallest
             * of their positions. Example with an empty list: VIDEOS marks VIDEO_KEYWORD_DETAIL,
             * which goes in at 0; VIDEOS is then inserted at 0, giving [VIDEOS,
             * VIDEO_KEYWORD_DETAIL].
             */
            public int markViewChanged(String name, ArrayList<String> dependancyList) {
                int result = dependancyList.indexOf(name);
                
                if (result < 0) {
                    result = Integer.MAX_VALUE;
                    Pair<String[], String> value = mViewGraph.get(name);
                    
                    if (value == null) {
                        throw new IllegalArgumentException("View: " + name + " not find in view graph.");
                    }
                    for (int index = 0; index < value.first.length; index++) {
                        int index2 = markViewChanged(value.first[index], dependancyList);
                        result = Math.min(result, index2);
                    }
                    // Integer.MAX_VALUE survives when the view has no dependents, and capping it
                    // by the list size turns the insert into an append.
                    result = Math.min(dependancyList.size(), result);
                    dependancyList.add(result, name);
                }
                return result;
            }
            /**
             * Marks every view. HashMap iteration order varies, but the result always keeps each
             * view ahead of those built on it.
             */
            public ArrayList<String> getAllViewsDependancyList() {
                ArrayList<String> result = new ArrayList<String>(mViewGraph.size()); 
                
                for (String name  : mViewGraph.keySet()) {
                    markViewChanged(name, result);
                }
                return result;                
            }

            /**
             * Order among tables does not matter, because no table statement refers to another
             * table.
             */
            public void createAllTables(SQLiteDatabase db) {
                for (String name  : mTableGraph.keySet()) {
                    Pair<String[], String> data = mTableGraph.get(name);
                    logAndExecCmd(db, data.second);
                }
            }
            public void createTable(SQLiteDatabase db, String tableName) {      
                Pair<String[], String> data = mTableGraph.get(tableName);
                logAndExecCmd(db, data.second);
            }
            public void dropAllTables(SQLiteDatabase db) {
                for (String name  : mTableGraph.keySet()) {
                   dropTable(db, name);
                }
            }
            /**
             * Walks from the end of the list so that views built on others are dropped before
             * their sources.
             */
            public void dropAllViewsInDependancyList(SQLiteDatabase db, ArrayList<String> dependancyList) throws SQLiteException {
                for (int index = dependancyList.size() - 1; index >= 0; index--) {
                    dropView(db, dependancyList.get(index));
                }
                
            }
            /**
             * Names without an entry in mViewGraph are skipped.
             */
            public void createAllViewInDependancyList(SQLiteDatabase db, ArrayList<String> dependancyList) throws SQLiteException {
                for (int index = 0; index < dependancyList.size(); index++) {
                    Pair<String[], String> data = mViewGraph.get(dependancyList.get(index));
                    if (data != null) {
                        logAndExecCmd(db, data.second);
                    }
                }
                
            }
        }
    }
    /**
     * Created with each provider instance. Its handler comes from HandlerFactorySLPF, so
     * notifications are delivered through that handler rather than on the calling thread.
     */
    private final NotifySender notifySender = new NotifySender();

    /**
     * Throttles ContentResolver.notifyChange per URI to one immediate send per THROTTLE_TIME, and
     * folds extra requests into a single delayed send.
     */
    private class NotifySender {
        private final Handler handler;
        private static final int NOTIFY = 1;
        private static final int NOTIFY_DELAYED = 2;
        private static final long THROTTLE_TIME = 1000L;
        private class HandlerCallback implements Handler.Callback {
            
            /**
             * Per-URI throttle state. delayedNotiScheduled prevents a second delayed send for the
             * same URI while one is pending.
             */
            private class Info {
                Uri uri;
                long lastSentTime;
                boolean delayedNotiScheduled;
            }
            
            /**
             * Remembers send times for up to ten URIs. An evicted URI starts over as if it had
             * never been sent, while a delayed message already queued still holds its Info.
             */
            private final LruCache<Uri, Info> uriToInfoMap = new LruCache<Uri, Info>(10);
            @Override
            public boolean handleMessage(Message msg) {
                final long currentTime = SystemClock.elapsedRealtime();
                boolean result = true;
                
                switch (msg.what) {
                case NOTIFY:
                {
                    final Uri uri = (Uri) msg.obj;
                    Info info = uriToInfoMap.get(uri);
                    if (info == null) {
                        info = new Info();
                        info.uri = uri;
                        uriToInfoMap.put(uri, info);
                    }
                    // Example: last sent at 10000 ms and a new request at 10300 ms gives timeDiff
                    // 300, so one send is scheduled 700 ms later. Requests arriving before it
                    // fires are dropped, because that send covers them. A new Info has
                    // lastSentTime 0, so timeDiff equals the elapsed time since boot.
                    final long timeDiff = currentTime - info.lastSentTime;
                    
                    logger.trace("lastTimeSent {}, timeDiff {}, uri {}", info.lastSentTime, timeDiff, uri);
                    if (timeDiff > THROTTLE_TIME) {
                        info.lastSentTime = currentTime;
                        sendNoti(info);
                    } else if (info.delayedNotiScheduled) {
                        logger.trace("ignoring noti for {}", uri);
                    } else {
                        final long delay = Math.min(Math.abs(THROTTLE_TIME - timeDiff), THROTTLE_TIME);
                        logger.trace("delaying noti for {} by {}", uri, delay);
                        info.delayedNotiScheduled = true;
                        handler.sendMessageDelayed(handler.obtainMessage(NOTIFY_DELAYED, info), delay);
                    }
                    break;
                }
                case NOTIFY_DELAYED:
                {
                    final Info info = (Info) msg.obj;
                    // The delayed send counts as a send, so a request within the next second is
                    // delayed again.
                    info.lastSentTime = currentTime;
                    info.delayedNotiScheduled = false;
                    sendNoti(info);
                    break;
                }
                default:
                    result = false;
                    break;
                }
                
                return result;
            }
            private void sendNoti(Info info) {
                logger.trace("Notifying change on URI: {}", info.uri);
                // Passing a null observer means every registered observer is notified.
                getContext().getContentResolver().notifyChange(info.uri, null);
            }
            
        }
        public NotifySender() {
            try {
                // If the handler cannot be started, provider construction fails with a
                // RuntimeException.
                handler = HandlerFactorySLPF.getInstance().start("NotifySender", new HandlerCallback());
            } catch (InterruptedException e) {
                throw new RuntimeException("Trouble starting handler for NotifySender", e);
            }
        }
        /**
         * Only queues a message; the actual send happens on the handler.
         */
        public void notifyChange(Uri uri) {
            handler.sendMessage(handler.obtainMessage(NOTIFY, uri));
        }
    }

    /**
     * Shared by reads, writes, shutdown, and the MediaInfo code that receives it in each
     * MediaInfoContext. Each acquire returns a token, which the matching unlock must be given.
     */
    private final TokenBasedReadWriteLock<Long> mLock = new TokenBasedReadWriteLock<Long>() {

        private long mLastGeneratedToken = 0;
        @Override
        protected Long generateNextToken() {
            // The first token is the current time in milliseconds, and later tokens count up from
            // it: T, T+1, T+2.
            if (mLastGeneratedToken == 0) {
                mLastGeneratedToken = System.currentTimeMillis();
            } else {
                mLastGeneratedToken++;
            }
            return mLastGeneratedToken;
        }
    };
    /**
     * The transaction of the batch or bulk insert in progress. While it is set,
     * notifyUriChangeInner queues URIs on it instead of sending them. It is set and cleared only
     * while the write lock is held.
     */
    private ASPMediaStoreProviderTransaction mCurrTransaction = null;
    
    protected Long readLock() {
        return mLock.readLock();
    }
    
    protected boolean readUnlock(Long token) {
        return mLock.readUnlock(token);
    }

    /**
     * Applies the operations in order. If any is a write, all of them run under the write lock
     * inside one SQLite transaction, so a failure rolls back the whole batch and notifications
     * wait for commit. A read-only batch uses the read lock and no transaction. Each operation can
     * use earlier results through the result array.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        
        ContentProviderResult[] result = null;
        
        if ((operations != null) && (operations.size() > 0)) {
            boolean inTrans = false;

            // Counts every operation, reads included.
            sRecentChangeCount += operations.size();
            for (int i = 0; i < operations.size(); i++) {
                ContentProviderOperation oper = operations.get(i);
                if (oper.isWriteOperation()) {
                    inTrans = true;
                    break;
                }
            }
            int index = 0;
            result = new ContentProviderResult[operations.size()];
            // Get the write lock if there are any pending writes
            Long token = null;
            if (inTrans) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                token = mLock.writeLock();
                mCurrTransaction = new ASPMediaStoreProviderTransaction(db);
            } else {
                // Opened only so that the database exists before the read-only operations run.
                dbHelper.getReadableDatabase();
                token = mLock.readLock();
            }
            try {
                if (inTrans) {
                    mCurrTransaction.beginTransaction();
                }
                try {
                    for (index = 0; index < operations.size(); index++) {
                        ContentProviderOperation operation = operations.get(index);
                        result[index] = operation.apply(this, result, index);
                    }
                    if (inTrans) {
                        mCurrTransaction.setTransactionSuccessful();
                    }
                } catch (final OperationApplicationException oae) {
                    // index still points at the failing operation, because the loop exits before
                    // incrementing.
                    final ContentProviderOperation failed = operations.get(index);
                    logger.debug("Error applying batch. Failed : " + failed, oae);
                    throw oae;
                } finally {
                    if (inTrans) {
                        // Ending without setTransactionSuccessful rolls the transaction back.
                        // Clearing the field lets later single writes notify directly again.
                        mCurrTransaction.endTransaction();
                        mCurrTransaction = null;
                    }
                }
            } finally {
                if (inTrans) {
                    mLock.writeUnlock(token);
                } else {
                    mLock.readUnlock(token);
                }
            }
        }
    
        return result;
    }
    /**
     * Accepts only collection URIs, and all rows go into one transaction. A row whose handleInsert
     * returns 0 or less is skipped rather than treated as fatal. After commit, the collection URI
     * and each inserting device's URI are notified once; five rows from devices 3 and 4 give three
     * notifications.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (logger.isDebugEnabled() && isExternalBinder()) {
            logger.debug("external bulkInsert for uri {}", uri);
        }
        int numAdded = 0;
        long rowId = -1;
        String mediaType = null;
        switch (URI_MATCHER.match(uri)) {
        case ASP_CONTENT_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            MediaInfo info = MEDIA_TYPE_TO_INFO_MAP.get(mediaType);
            checkAccess(info, true);
            final HashSet<Long> insertedDeviceIds = new HashSet<Long>();
            {
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                final Long lockToken = mLock.writeLock();
                try {
                    mCurrTransaction = new ASPMediaStoreProviderTransaction(db);
                    mCurrTransaction.beginTransaction();
                    try {
                        // This context also carries the current transaction, so the MediaInfo can
                        // attach its data and queued URIs to it.
                        final MediaInfo.MediaInfoContext infoContext = new MediaInfo.MediaInfoContext(
                            this, db, uri, ASP_CONTENT_PATTERN, mCurrTransaction, mLock);
                        
                        sRecentChangeCount += values.length;
                        
                        for (int index = 0; index < values.length; ++index) {
                            // A row without device_id adds no device-specific notification.
                            final Long deviceId = values[index].getAsLong("device_id");
                            rowId = info.handleInsert(infoContext, values[index], values[index]);
                            if (rowId > 0) {
                                if (deviceId != null) {
                                    insertedDeviceIds.add(deviceId);
                                }
                                CMHServiceInterface.checkAndInsertDBforCMHIntegration(getContext(), uri, values[index], rowId);
                                numAdded++;
                            }
                        }
                        mCurrTransaction.setTransactionSuccessful();
                    } finally {
                        mCurrTransaction.endTransaction();
                        mCurrTransaction = null;
                    }
                } finally {
                    mLock.writeUnlock(lockToken);
                }
            }
            if (numAdded > 0) {
                notifySender.notifyChange(info.getContentUri());
                for (Long deviceId : insertedDeviceIds) {
                    notifySender.notifyChange(info.getContentUriForDevice(deviceId));
                }
            }
            break;
        default:
            // Bulk insert is only supported for main content.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        return numAdded;
    }
    
    /**
     * Inserts one row under the write lock and returns its entry URI. It returns null when
     * insertion fails for any reason, and the failure is logged rather than thrown. Only
     * collection URIs are accepted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (logger.isDebugEnabled() && isExternalBinder()) {
            logger.debug("external insert for uri {}", uri);
        }
        
        ++ sRecentChangeCount;
        Uri newUri = null;
        long rowId = -1;
        String mediaType = null;
        switch (URI_MATCHER.match(uri)) {
        case ASP_CONTENT_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            MediaInfo info = MEDIA_TYPE_TO_INFO_MAP.get(mediaType);
            checkAccess(info, true);
            final Long deviceId = values.getAsLong("device_id");
            final Long lockToken = mLock.writeLock();
            try {
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                rowId = info.handleInsert(
                        new MediaInfo.MediaInfoContext(
                                this, db, uri, ASP_CONTENT_PATTERN, mLock), values, values);
                
                // A non-positive row id is turned into an exception, so the CMH hook is skipped
                // and the catch below handles it like any other failure.
                if (rowId <= 0) {
                    throw new Exception("Row ID is <= 0! " + rowId);
                }
                CMHServiceInterface.checkAndInsertDBforCMHIntegration(getContext(), uri, values, rowId);
            } catch (final Exception e) {
                logger.debug("Insert failed for uri: " + uri + " values: " + values, e);
            } finally {
                mLock.writeUnlock(lockToken);
            }
            if (rowId > 0) {
                newUri = info.getEntryUri(rowId);
                // A null URI means only the collection URI is notified, plus the device's URI when
                // device_id was given.
                notifyUriChange(null, info, (deviceId != null) ? Collections.singletonList(deviceId.toString()) : null);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return newUri;
    }
        
    /**
     * Builds a where clause from the path, adds the MediaInfo's media-type filter, and deletes
     * under the write lock. Example: image/device/7 with caller where 'title=?' and args {x}
     * becomes '(title=?) AND device_id=? AND media_type=?' with args {x, 7, f}, where f is
     * getFilteredMediaTypeArg().
     */
    @Override
    public int delete(Uri uri, String additionalWhere, String[] args) {
        if (logger.isDebugEnabled() && isExternalBinder()) {
            logger.debug("external delete for uri {}", uri);
        }
        
        sRecentChangeCount += 1;
        
        int rowsDeleted = 0;
        StringBuffer sb = null;
        boolean isCleanupPattern = false;
        int deviceId = -1;
        final ArrayList<String> deviceIds = new ArrayList<String>();
        final int patternMatch = URI_MATCHER.match(uri);
        String mediaType = null;
        switch (patternMatch) {
        case ASP_CONTENT_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            break;
        case ASP_ENTRY_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            sb = new StringBuffer("_id=?");
            final String entryId = uri.getPathSegments().get(ENTRY_ID_PATH_SEGMENT);
            args = addWhereArg(args, entryId);
            // Deleting a device row by id also counts that device as affected, so its device URI
            // is notified.
            if (mediaType.equals("device")) {
                deviceIds.add(entryId);
            }
            break;
        case ASP_DEVICE_CONTENT_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            sb = new StringBuffer("device_id=?");
            deviceId = Integer.parseInt(uri.getPathSegments().get(DEVICE_ID_PATH_SEGMENT));
            deviceIds.add(Integer.toString(deviceId));
            args = addWhereArg(args, uri.getPathSegments().get(DEVICE_ID_PATH_SEGMENT));
            break;
        case ASP_DEVICE_ORPHAN_CLEANUP_PATTERN:
            // Cleanup URIs pass the device id to handleOrphanCleanup, and skip both the media-type
            // filter and all notifications.
            isCleanupPattern = true;
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            deviceId = Integer.parseInt(uri.getPathSegments().get(DEVICE_ID_PATH_SEGMENT));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        final MediaInfo info = MEDIA_TYPE_TO_INFO_MAP.get(mediaType);
        checkAccess(info, true);

        // Apply any additional media type filtering
        if (!isCleanupPattern) {
            // Any media-type filter value is appended after the path arguments, in the same order
            // as its placeholder.
            final String mediaTypeFilter = info.getFilteredMediaTypeArg();
            if (mediaTypeFilter != null) {
                if (sb != null) {
                    sb.append(" AND media_type=?");
                } else {
                    sb = new StringBuffer("media_type=?");
                }
                args = addWhereArg(args, mediaTypeFilter);
            }
        }
        
        if (additionalWhere == null) {
            if (sb != null) {
                additionalWhere = sb.toString();
            } else {
                additionalWhere = null;
            }
        } else if (sb != null) {
            additionalWhere = "(" + additionalWhere + ") AND " + sb;
        }

        final Long lockToken = mLock.writeLock();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            final MediaInfo.MediaInfoContext infoContext =
                    new MediaInfo.MediaInfoContext(this, db, uri, patternMatch, mLock);
            if (isCleanupPattern) {
                rowsDeleted = info.handleOrphanCleanup(infoContext, additionalWhere, args, deviceId);
                    
            } else {
                // When the path names no device, the MediaInfo is asked which devices the where
                // clause covers, before those rows are deleted.
                if (deviceIds.size() == 0) {
                    info.getAffectedDeviceIds(infoContext, additionalWhere, args, deviceIds);
                }
                rowsDeleted = info.handleDelete(infoContext, additionalWhere, args, true);
                CMHServiceInterface.checkAndDeleteDBforCMHIntegration(getContext(), uri, additionalWhere, args);
            }
        } finally {
            mLock.writeUnlock(lockToken);
        }
        if ((rowsDeleted > 0) && (!isCleanupPattern)) {
            notifyUriChange(null, info, deviceIds);
            // Any delete that affected a device also notifies the content URI built from an empty
            // path.
            if (!deviceIds.isEmpty()) {
                notifyUriChange(ASPMediaStore.buildContentUri(""), null, null);
            }
        }
        return rowsDeleted;
    }

    /**
     * Returns a new array with argToAdd appended, or args itself when argToAdd is null. Examples:
     * {a} plus 5 gives {a, 5}, and null plus 5 gives {5}. Appending keeps bound arguments in the
     * same order as the placeholders appended to the selection.
     */
    private static String[] addWhereArg(final String[] args, final String argToAdd) {
        String[] result = args;
        if (argToAdd != null) {
            result = new String[(args == null) ? 1 : args.length + 1];
            if (args != null) {
                System.arraycopy(args, 0, result, 0, args.length);
            }
            result[result.length - 1] = argToAdd;
        }
        return result;
    }

    /**
     * Builds the where clause the same way as delete and updates through the MediaInfo under the
     * write lock. When any row changed, it notifies the given URI, the collection URI and each
     * affected device's URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String additionalWhere, String[] args) {
        if (logger.isDebugEnabled() && isExternalBinder()) {
            logger.debug("external update for uri {}", uri);
        }
        
        try {
            // Updates whose values carry is_lock do not count as recent changes.
            if (values != null && !values.containsKey("is_lock")) {
                ++sRecentChangeCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int rowsUpdated = 0;
        StringBuffer sb = null;
        long rowId = 0;
        final ArrayList<String> deviceIds = new ArrayList<String>();
        final int patternMatch = URI_MATCHER.match(uri);
        String mediaType = null;
        switch (patternMatch) {
        case ASP_CONTENT_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            break;
        case ASP_ENTRY_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            sb = new StringBuffer("_id=?");
            rowId = Long.parseLong(uri.getPathSegments().get(
                    ENTRY_ID_PATH_SEGMENT));
            // The id is parsed and formatted again, so the bound argument is plain digits.
            args = addWhereArg(args, Long.toString(rowId));
            break;
        case ASP_DEVICE_CONTENT_PATTERN:
            mediaType = uri.getPathSegments().get(MEDIA_TYPE_PATH_SEGMENT);
            sb = new StringBuffer("device_id=?");
            final String deviceIdSegment = uri.getPathSegments().get(DEVICE_ID_PATH_SEGMENT);
            deviceIds.add(deviceIdSegment);
            args = addWhereArg(args, deviceIdSegment);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        final MediaInfo info = MEDIA_TYPE_TO_INFO_MAP.get(mediaType);
        // Apply any additional media type filtering
        final String mediaTypeFilter = info.getFilteredMediaTypeArg();
        if (mediaTypeFilter != null) {
            if (sb != null) {
                sb.append(" AND media_type=?");
            } else {
                sb = new StringBuffer("media_type=?");
            }
            args = addWhereArg(args, mediaTypeFilter);
        }

        if (additionalWhere == null) {
            if (sb != null) {
                additionalWhere = sb.toString();
            } else {
                additionalWhere = null;
            }
        } else if (sb != null) {
            additionalWhere = "(" + additionalWhere + ") AND " + sb;
        }

        // checkAccess runs after the where clause is built but before the lock is taken.
        checkAccess(info, true);

        final Long lockToken = mLock.writeLock();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            final MediaInfo.MediaInfoContext infoContext =
                    new MediaInfo.MediaInfoContext(this, db, uri, patternMatch, mLock);
            rowsUpdated =
                    info.handleUpdate(infoContext, values, additionalWhere,
                            args, rowId, values);
            CMHServiceInterface.checkAndUpdateDBforCMHIntegration(getContext(), infoContext.uri, values, additionalWhere, args);
            // The affected devices come from the path first, then from a device_id in values, and
            // otherwise from the MediaInfo's lookup on the where clause.
            if (deviceIds.isEmpty()) {
                final String deviceId = values.getAsString("device_id");
                if (deviceId == null) {
                    info.getAffectedDeviceIds(infoContext, additionalWhere, args,
                            deviceIds);
                } else {
                    deviceIds.add(deviceId);
                }
            }

        } finally {
            mLock.writeUnlock(lockToken);
        }
        if (rowsUpdated > 0) {
            notifyUriChange(uri, info, deviceIds);
        }
        return rowsUpdated;
    }
    private void notifyUriChange(final Uri uri, final MediaInfo info,
            final Collection<String> deviceIds) {
        if (uri != null) {
            notifyUriChangeInner(uri);
        }
        if (info != null) {
            Uri temp = info.getContentUri();
            if ((uri == null) ||! uri.toString().startsWith(temp.toString())) {
                notifyUriChangeInner(temp);
            }
            if (deviceIds != null) {
                for (String deviceIdStr: deviceIds) {
                    // Device ids must be decimal strings; Long.parseLong throws otherwise.
                    final long deviceId = Long.parseLong(deviceIdStr);
                    temp = info.getContentUriForDevice(deviceId);
                    notifyUriChangeInner(temp);
                }
            }
        }
    }

    /**
     * Inside a batch or bulk insert, the URI waits in the transaction and is sent only on commit.
     * Otherwise it goes to the throttled sender at once.
     */
    private void notifyUriChangeInner(final Uri uri) {
        if (mCurrTransaction != null) {
            mCurrTransaction.putChangeUri(uri);
        } else {
            notifySender.notifyChange(uri);
        }
    }

    /**
     * Closes the shared helper while holding the write lock, so the close waits until no other
     * read or write token is held.
     */
    @Override
    public void shutdown() {
        final Long token = mLock.writeLock();
        try {
            dbHelper.close();
        } finally {
            mLock.writeUnlock(token);
        }
    }
}
