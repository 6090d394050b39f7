/*
 * Acts as the cloud context for OneDrive. The OAuth hooks give the base class its hosts, paths and
 * token parameters, and item operations send REST calls to /v1.0/drive/items/{id} with the access
 * token as a query parameter. toCloudFile turns each JSON item into a CloudFile or CloudDirectory,
 * and readPages follows paged listings. Metadata sync runs in one of two ways: a full walk, where
 * syncDirectoryWithBlockingQ lists one directory, writes its media rows in batches and queues its
 * subdirectories on cloudDirListQToSync, which must be assigned first; or a delta pass, where
 * initCacheForSync reads the changes once and doDeltaSync feeds them to each media type's
 * synchronizer.
 */
package com.bridatix.cloud.onedrive;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.onedrive.common.CloudDirectory;
import com.bridatix.cloud.onedrive.common.CloudFile;
import com.bridatix.cloud.onedrive.common.CloudStorageBase;
import com.bridatix.cloud.onedrive.common.CloudStream;
import com.bridatix.cloud.onedrive.common.JsonEntity;
import com.bridatix.cloud.onedrive.common.Metadata;
import com.bridatix.cloud.onedrive.common.MetadataSynchronizer;
import com.bridatix.cloud.onedrive.common.OAuth20CloudContext;
import com.bridatix.cloud.onedrive.common.RequestAndResponse;
import com.bridatix.cloud.onedrive.common.RequestMethod;
import com.bridatix.cloud.onedrive.exception.CloudException;
import com.bridatix.cloud.onedrive.exception.CloudUnauthorizedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneDrive through the Live sign-in (OAuth 2.0 code flow) and the OneDrive API v1.0, whose items
 * are known by id; "root" names the top folder. The system properties onedrive.login.host and
 * onedrive.api.host set the hosts (one may carry its scheme, e.g. "http://127.0.0.1:8080"), and
 * onedrive.client_id and onedrive.client_secret the app's registration.
 */
public class OneDriveContext extends OAuth20CloudContext {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String ROOT = "root";
    private static final String ROOT_PATH = "/drive/root:";
    private static final String TOKEN_PATH = "/oauth20_token.srf";
    private static final long COPY_POLL_MS = 500;

    /**
     * Cleared by initCacheForSync; syncDirectoryWithBlockingQ records each directory it has listed
     * under that directory's cloud id.
     */
    public final HashMap<String, CloudFile> cloudFilesMap_cache = new HashMap<String, CloudFile>();
    /**
     * The directories still to list. Every access in this class synchronizes on the queue, and it
     * must be assigned before a tree walk starts.
     */
    public Queue<CloudFile> cloudDirListQToSync = null;
    /**
     * Holds the changes read by the last initCacheForSync. It is replaced rather than appended to,
     * so each pass replays only its own changes.
     */
    public List<CloudFile> changedItems_cache = new ArrayList<CloudFile>();
    /**
     * Null means initCacheForSync reads no changes, so the pass walks the whole tree.
     */
    private String tokenForDeltaSync = null;

    public OneDriveContext() {
        super(System.getProperty("onedrive.client_id", ""), System.getProperty("onedrive.client_secret"), DATE_FORMAT);
    }

    // ---------- sign-in

    @Override
    public AuthorizationState authorizationCallback(String code, String callbackURL, boolean bypassStorageGateway) {
        // bypassStorageGateway plays no part; the two-argument callback handles the code.
        return authorizationCallback(code, callbackURL);
    }

    /**
     * The token endpoint takes the app's registration and the redirect URI with either grant, and
     * the authorization code or the refresh token under the grant's own name.
     */
    @Override
    protected String[] buildAccessTokenParms(String callbackURL, String grantType, String tokenKey, String token) {
        // The array holds name and value pairs. tokenKey names the code or refresh-token
        // parameter, and the requested scope goes on every token request.
        return new String[] {
                CLIENT_ID, consumerKey,
                CLIENT_SECRET, consumerSecret,
                REDIRECT_URI, callbackURL,
                GRANT_TYPE, grantType,
                tokenKey, token,
                "scope", getRequestedScope()
        };
    }

    @Override
    protected String getAccessTokenPath() {
        return TOKEN_PATH;
    }

    @Override
    public String getRefreshAccessTokenPath() {
        return TOKEN_PATH;
    }

    @Override
    protected String getWebHost() {
        // The web sign-in pages also come from the login host, and both hosts use empty path
        // bases.
        return getLoginHost();
    }

    @Override
    protected String getWebPathBase() {
        return "";
    }

    @Override
    protected String getLoginHost() {
        return System.getProperty("onedrive.login.host", "login.live.com");
    }

    @Override
    protected String getLoginPathBase() {
        return "";
    }

    @Override
    protected String getApiHost() {
        return System.getProperty("onedrive.api.host", "api.onedrive.com");
    }

    @Override
    protected String getApiPathBase() {
        return "/v1.0";
    }

    @Override
    protected String getAuthorizePath() {
        return "/oauth20_authorize.srf";
    }

    @Override
    protected String getRequestedScope() {
        return "wl.signin wl.basic wl.offline_access wl.emails wl.skydrive_update wl.contacts_skydrive";
    }

    // ---------- account

    /**
     * Reads the drive's owner and quota; the available space is what the quota has remaining.
     */
    @Override
    public boolean getAccountInfo() {
        try {
            // A single GET of /v1.0/drive gives both owner and quota. Reading stops at the first
            // missing key, and values set before that key stay set.
            final JSONObject drive = new JSONObject(apiGetRequestContentString(getApiPathBase() + "/drive"));
            setUserId(drive.getJSONObject("owner").getJSONObject("user").getString("id"));
            final JSONObject quota = drive.getJSONObject("quota");
            setQuota(quota.getLong("total"));
            setAvailable(quota.getLong("remaining"));
            return true;
        } catch (Exception e) {
            logger.error("can't read the drive", e);
            return false;
        }
    }

    @Override
    public boolean getQuotaInfo() {
        // Reads the whole drive again, so this also refreshes the user id.
        return getAccountInfo();
    }

    // ---------- items

    public String getRootDirectoryMetadataPath() {
        return ROOT;
    }

    /**
     * Fills in the directory's name, path and parent; false when the id is not a folder.
     */
    public boolean getDirectoryMetadata(CloudDirectory directory) throws CloudException, JSONException {
        // The item is read without a parent, and its fields are copied into the directory even
        // when the item is not a folder.
        final CloudFile found = toCloudFile(new JSONObject(apiGetRequestContentString(itemPath(directory.getCloudId()))), null);
        directory.copyFromFile(found);
        return found.isDirectory();
    }

    @Override
    public boolean getDirectoryCloudId(CloudDirectory directory) {
        // a OneDrive directory is known by the id it was listed with
        return directory.getCloudId() != null;
    }

    @Override
    public boolean loadFileMetaData(CloudFile file) throws Exception {
        // The file keeps its own parent; only the item's fields are copied in.
        file.copyFromFile(toCloudFile(new JSONObject(apiGetRequestContentString(itemPath(file.getCloudId()))), file.getParent()));
        return true;
    }

    @Override
    public boolean loadDirectoryFiles(CloudFile directory, final AddFileListener listener) throws Exception {
        final CloudDirectory parent = (CloudDirectory) directory;
        // Every page of children is read on this thread and each item is reported in page order. A
        // failure throws, so a normal return is always true.
        readPages(itemPath(parent.getCloudId()) + "/children", null, page -> {
            for (JSONObject item : page) {
                listener.addFile(toCloudFile(item, parent), parent);
            }
        });
        return true;
    }

    public boolean isEmptyDirectory(String directoryCloudId) {
        try {
            // A file has no folder facet, so getJSONObject throws and the answer is false, the
            // same as for a failed request.
            return new JSONObject(apiGetRequestContentString(itemPath(directoryCloudId))).getJSONObject("folder").getInt("childCount") == 0;
        } catch (Exception e) {
            logger.error("can't read directory " + directoryCloudId, e);
            return false;
        }
    }

    /**
     * The range goes on as the request's Range header, e.g. "bytes=0-99".
     */
    @Override
    public CloudStreamInfo getFile(String fileCloudId, String range) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
        // The access token goes in the content URL's query string.
        return new CloudStream(logger, this, buildURL(getApiHost(), itemPath(fileCloudId) + "/content", new String[]{ACCESS_TOKEN, accessToken}), null, range);
    }

    /**
     * A simple upload of the whole file into the directory (the top folder for null).
     */
    @Override
    public boolean uploadFile(String destinationDirectoryId, String newFileName, boolean overwriteIfExists, File srcFile,
            StreamProgressListener progressListener) throws CloudUnauthorizedException {
        // For example, directory "abc" and name "x.jpg" give
        // "/v1.0/drive/items/abc:/x.jpg:/content", and the PUT sends the whole file as its body.
        final String path = itemPath(destinationDirectoryId == null ? ROOT : destinationDirectoryId) + ":/" + newFileName + ":/content";
        try {
            // conflictBehavior "fail" turns an existing name into an error, which is logged and
            // gives false; "replace" overwrites the existing file.
            RESTRequest(RequestMethod.PUT, getApiHost(), path, new String[]{ACCESS_TOKEN, accessToken, "@name.conflictBehavior", overwriteIfExists ? "replace" : "fail"},
                    srcFile, getMimeType(newFileName, null), progressListener).consumeResponse();
            return true;
        } catch (CloudUnauthorizedException e) {
            // The unauthorized case is rethrown before the general CloudException catch, so it
            // reaches the caller instead of becoming false.
            throw e;
        } catch (CloudException e) {
            logger.error("can't upload " + newFileName, e);
            return false;
        }
    }

    @Override
    public boolean uploadFile(CloudDirectory directory, String newFileName, Boolean overwriteIfExists, File srcFile, String sourceId,
            StreamProgressListener progressListener) throws CloudUnauthorizedException {
        // sourceId is not used. overwriteIfExists is unboxed, so a null there throws.
        return uploadFile(directory.getCloudId(), newFileName, overwriteIfExists, srcFile, progressListener);
    }

    /**
     * Creates the folder in its parent and returns its id; null when that fails.
     */
    @Override
    public String createDirectory(CloudDirectory directory) throws CloudUnauthorizedException {
        try {
            // An empty folder object marks the new item as a folder. The parent must already have
            // a cloud id, and a directory without a parent ends in the catch and gives null.
            final JSONObject folder = new JSONObject().put("name", directory.getName()).put("folder", new JSONObject());
            return new JSONObject(jsonRequest(RequestMethod.POST, itemPath(directory.getParent().getCloudId()) + "/children", folder).getResponseContent()).getString("id");
        } catch (CloudUnauthorizedException e) {
            throw e;
        } catch (Exception e) {
            logger.error("can't create directory " + directory.getName(), e);
            return null;
        }
    }

    @Override
    public boolean deleteFile(CloudFile file) throws Exception {
        // Failures are not caught here; they reach the caller as exceptions.
        apiDeleteRequest(itemPath(file.getCloudId())).consumeResponse();
        return true;
    }

    /**
     * The file keeps its place and takes the name the given file carries.
     */
    @Override
    public boolean renameFile(String fileCloudId, CloudFile file) {
        // A PATCH of the name alone, which gives false on any failure.
        return updateItem(fileCloudId, "name", file.getName());
    }

    @Override
    public boolean renameDirectory(CloudDirectory directory, String newName) {
        return updateItem(directory.getCloudId(), "name", newName);
    }

    @Override
    public boolean moveFile(String fileCloudId, String newParentId, CloudFile file) {
        // Moving is a PATCH of the parent reference, such as {"parentReference":{"id":"p"}}, so
        // the file keeps its name.
        return updateItem(fileCloudId, "parentReference", new JSONObject(Collections.singletonMap("id", newParentId)));
    }

    /**
     * The service copies in the background; the copy has succeeded when the monitor it names says
     * so. A null name keeps the source's.
     */
    @Override
    public boolean copyFile(String fileCloudId, String newParentId, String newName) {
        try {
            final JSONObject copy = new JSONObject().put("parentReference", new JSONObject(Collections.singletonMap("id", newParentId)));
            if (newName != null) {
                copy.put("name", newName);
            }
            // The Location header names the monitor URL, which is then polled without the access
            // token.
            final RequestAndResponse rr = jsonRequest(RequestMethod.POST, itemPath(fileCloudId) + "/action.copy", copy);
            final String monitor = rr.response.getFirstHeader("Location").getValue();
            rr.consumeResponse();
            String status = new JSONObject(RESTRequest(RequestMethod.GET, monitor).getResponseContent()).optString("status");
            // Polls every COPY_POLL_MS (500 ms) until the status is completed or failed; a missing
            // or any other status keeps it polling.
            while (!"completed".equals(status) && !"failed".equals(status)) {
                Thread.sleep(COPY_POLL_MS);
                status = new JSONObject(RESTRequest(RequestMethod.GET, monitor).getResponseContent()).optString("status");
            }
            return "completed".equals(status);
        } catch (Exception e) {
            // An interrupt during the sleep also ends here and gives false.
            logger.error("can't copy " + fileCloudId, e);
            return false;
        }
    }

    /**
     * The ids of the items whose names or contents match, anywhere in the drive; null when the
     * search fails.
     */
    @Override
    public ArrayList<String> search(String searchString) {
        final ArrayList<String> ids = new ArrayList<String>();
        try {
            // Matches from every page are collected before the list is returned.
            readPages(getApiPathBase() + "/drive/root/view.search", new String[]{"q", searchString}, page -> {
                for (JSONObject item : page) {
                    ids.add(item.optString("id"));
                }
            });
            return ids;
        } catch (Exception e) {
            logger.error("can't search", e);
            return null;
        }
    }

    /**
     * The URL of the large thumbnail, which needs no token; null when the request fails. A file
     * without thumbnails has an empty list of sets, which throws a JSONException.
     */
    public String getUrlOfThumbnails(CloudFile file) throws JSONException {
        final String content;
        try {
            content = apiGetRequestContentString(itemPath(file.getCloudId()) + "/thumbnails");
        } catch (CloudException e) {
            logger.error("can't read the thumbnails of " + file.getCloudId(), e);
            return null;
        }
        // Takes the large size of the first thumbnail set.
        return new JSONObject(content).getJSONArray("value").getJSONObject(0).getJSONObject("large").getString("url");
    }

    @Override
    protected InputStream getThumbnailStream(CloudFile file) throws FileNotFoundException {
        try {
            // A null URL from getUrlOfThumbnails makes new URL throw, so every failure here
            // becomes a FileNotFoundException.
            return new URL(getUrlOfThumbnails(file)).openStream();
        } catch (Exception e) {
            throwFileNotFoundException(e);
            return null;
        }
    }

    // ---------- metadata sync

    public void setTokenForDeltaSync(String token) {
        tokenForDeltaSync = token;
    }

    public String getTokenForDeltaSync() {
        return tokenForDeltaSync;
    }

    /**
     * Asks the service for a token that stands for now, so that the next sync reads only the
     * changes made after the tree walk.
     */
    public void getTokenForDeltaSyncFromSP() {
        try {
            // The page listener ignores the items, since only the returned delta token matters. On
            // failure the old token stays.
            setTokenForDeltaSync(readPages(getApiPathBase() + "/drive/root/view.delta", new String[]{TOKEN, "latest"}, page -> { }));
        } catch (Exception e) {
            logger.error("can't get a delta token", e);
        }
    }

    /**
     * Starts a sync pass. With a delta token the changes since it are read here, once for all media
     * types, and the token moves on; a token the service no longer knows (410) is dropped, so the
     * pass walks the whole tree instead.
     */
    public void initCacheForSync() {
        // Both caches are emptied first, so a failed delta read leaves no changes to replay.
        cloudFilesMap_cache.clear();
        changedItems_cache = new ArrayList<CloudFile>();
        if (tokenForDeltaSync != null) {
            final List<CloudFile> changes = new ArrayList<CloudFile>();
            try {
                // The returned token replaces the old one. If the last page carried none, the
                // token becomes null and the next pass walks the tree.
                tokenForDeltaSync = readPages(getApiPathBase() + "/drive/root/view.delta", new String[]{TOKEN, tokenForDeltaSync}, page -> {
                    for (JSONObject item : page) {
                        // The top folder's own item carries the root facet and is left out.
                        if (!item.has(ROOT)) {
                            changes.add(toCloudFile(item, null));
                        }
                    }
                });
                // Changes are stored only when every page was read, so a failure partway through
                // keeps none of them.
                changedItems_cache = changes;
            } catch (CloudException e) {
                logger.error("can't read the changes", e);
                // Errors other than 410 keep the token, so the next pass asks for the same changes
                // again.
                if (e.response != null && e.response.getStatusLine().getStatusCode() == 410) {
                    tokenForDeltaSync = null;
                }
            } catch (JSONException e) {
                logger.error("can't read the changes", e);
            }
        }
    }

    /**
     * Hands the changes read by initCacheForSync to the synchronizer of one media type.
     */
    public boolean doDeltaSync(MetadataSynchronizer synchronizer) {
        // Each media type's synchronizer receives every change, and its addFile drops those of
        // other types. No parent directory is passed.
        for (CloudFile file : changedItems_cache) {
            synchronizer.addFile(file, null);
        }
        updateRenamedDirPath(synchronizer);
        return true;
    }

    public CloudFile getDirectoryFromQtoSync() {
        // poll returns null when the queue is empty.
        synchronized (cloudDirListQToSync) {
            return cloudDirListQToSync.poll();
        }
    }

    /**
     * Lists one directory of the tree walk: the pages are read on their own thread while this one
     * writes each page to the media store and queues the subdirectories. False when the listing
     * fails.
     */
    public boolean syncDirectoryWithBlockingQ(CloudFile targetDir) {
        final CloudDirectory directory = (CloudDirectory) targetDir;
        // Pages pass from the listing thread to this one. An empty list is the end marker, which
        // is why empty pages are never queued.
        final LinkedBlockingQueue<List<JSONObject>> pages = new LinkedBlockingQueue<List<JSONObject>>();
        final AtomicBoolean listed = new AtomicBoolean(false);
        new Thread(() -> {
            try {
                readPages(itemPath(directory.getCloudId()) + "/children", null, page -> {
                    if (!page.isEmpty()) {
                        pages.add(page);
                    }
                });
                // This is set before the end marker is queued, and the queue hands it over, so the
                // read after the loop sees it.
                listed.set(true);
            } catch (Exception e) {
                logger.error("can't list " + directory, e);
            } finally {
                // an empty page ends the listing
                pages.add(Collections.<JSONObject>emptyList());
            }
        }, "OneDrive listing").start();
        try {
            // take blocks until the next page arrives. The end marker is added in finally, so the
            // loop ends even when listing fails; two pages followed by the marker give two writes.
            for (List<JSONObject> page = pages.take(); !page.isEmpty(); page = pages.take()) {
                final List<CloudFile> files = new ArrayList<CloudFile>();
                for (JSONObject item : page) {
                    final CloudFile file = toCloudFile(item, directory);
                    if (file.isDirectory()) {
                        // When a stored directory already exists for that cloud id, the stored one
                        // is queued instead of the new object.
                        final CloudDirectory stored = getDatabaseHelper().findOrSaveDirectory((CloudDirectory) file);
                        synchronized (cloudDirListQToSync) {
                            cloudDirListQToSync.add(stored);
                        }
                    }
                    files.add(file);
                }
                writeFilelistToDB(files);
            }
        } catch (InterruptedException e) {
            return false;
        }
        // The directory is recorded even when the listing failed; the return value tells the
        // caller which happened.
        cloudFilesMap_cache.put(directory.getCloudId(), directory);
        return listed.get();
    }

    private void writeFilelistToDB(List<CloudFile> files) {
        // Nothing is written while the storage is signed out.
        if (!cloudStorage.isSignedIn()) {
            return;
        }
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (CloudFile file : files) {
            final CloudStorageBase.MediaType mediaType = CloudStorageBase.MediaType.forFile(file);
            // Folders and files without a media type give no row.
            if (mediaType != null) {
                final Metadata metadata = new Metadata(new Metadata.Id(file.getCloudId()), Metadata.State.ADDED, mediaType, file.length(),
                        file.getParentCloudId(), file.getParentName(), null, null, null, 0, null, null, null, false, false, file.getCreated() / 1000,
                        file.getLastModifiedCloud(), file.getDateTaken(), file.getName(), file.getDuration(), file.getLatitude(), file.getLongitude(),
                        file.getMimeType(), file.getName(), file.getThumbnailURL(), file.getCloudId(), file.getPath(), null, null, null);
                operations.add(ContentProviderOperation.newInsert(mediaType.aspContentUri)
                        .withValues(metadata.toContentValues(mediaType, cloudStorage.getDeviceId())).build());
            }
        }
        // Applies the inserts in slices of BULK_OPERATION_LIMIT: with a limit of 100, 250
        // operations go as 0-99, 100-199 and 200-249. A failed slice is logged and the later
        // slices still run.
        for (int i = 0; i < operations.size(); i += CloudStorageBase.BULK_OPERATION_LIMIT) {
            try {
                cloudStorage.getContentResolver().applyBatch(ASPMediaStore.AUTHORITY,
                        new ArrayList<ContentProviderOperation>(operations.subList(i, Math.min(operations.size(), i + CloudStorageBase.BULK_OPERATION_LIMIT))));
            } catch (RemoteException | OperationApplicationException e) {
                logger.error("exception inserting metadata", e);
            }
        }
    }

    /**
     * A renamed folder's changes do not list what lies below it, so the stored paths under its old
     * path move to the new one, e.g. "/A/x" becomes "/B/x"; the trailing slash keeps "/AB/x" out.
     */
    private void updateRenamedDirPath(MetadataSynchronizer synchronizer) {
        if (cloudStorage.renamedDirInfo == null) {
            return;
        }
        final String oldPath = cloudStorage.renamedDirInfo.mOldPath;
        for (Metadata metadata : synchronizer.aspMetadata.values()) {
            if (metadata.fullPath != null && metadata.fullPath.startsWith(oldPath + PATH_SEPARATOR)) {
                metadata.fullPath = cloudStorage.renamedDirInfo.mNewPath + metadata.fullPath.substring(oldPath.length());
                // Only direct children get the new parent name. For new path "/B", "/B/x" has its
                // last separator at index 2, equal to the path's length, while "/B/C/x" does not.
                if (metadata.fullPath.lastIndexOf(PATH_SEPARATOR) == cloudStorage.renamedDirInfo.mNewPath.length()) {
                    metadata.parentName = cloudStorage.renamedDirInfo.mNewName;
                }
                // Every entry whose path moved is marked CHANGED, whatever state it had before.
                metadata.state = Metadata.State.CHANGED;
            }
        }
    }

    // ---------- requests

    private String itemPath(String cloudId) {
        // For example, "abc" gives "/v1.0/drive/items/abc".
        return getApiPathBase() + "/drive/items/" + cloudId;
    }

    private RequestAndResponse jsonRequest(RequestMethod method, String path, JSONObject body) throws CloudException, UnsupportedEncodingException {
        // The token goes in the query string and the body is sent as JSON.
        return RESTRequest(method, getApiHost(), path, new String[]{ACCESS_TOKEN, accessToken}, new JsonEntity(body));
    }

    private boolean updateItem(String cloudId, String name, Object value) {
        try {
            // Sends a one-field object, such as {"name":"new.jpg"}.
            jsonRequest(RequestMethod.PATCH, itemPath(cloudId), new JSONObject().put(name, value)).consumeResponse();
            return true;
        } catch (Exception e) {
            logger.error("can't change " + name + " of " + cloudId, e);
            return false;
        }
    }

    /**
     * Reads a listing page by page, following @odata.nextLink, and hands on each page's items.
     * Returns the @delta.token of the last page, or null when the listing has none.
     */
    private String readPages(String path, String[] params, Consumer<List<JSONObject>> pageListener) throws CloudException, JSONException {
        String url = buildURL(getApiHost(), path, params);
        String deltaToken = null;
        while (url != null) {
            // The token is added to every page URL, next links included, joined with "&" when the
            // URL already has a query.
            final String signedUrl = url + (url.contains("?") ? "&" : "?") + urlencode(new String[]{ACCESS_TOKEN, accessToken});
            final JSONObject page = new JSONObject(RESTRequest(RequestMethod.GET, signedUrl).getResponseContent());
            final JSONArray values = page.getJSONArray("value");
            final List<JSONObject> items = new ArrayList<JSONObject>();
            for (int i = 0; i < values.length(); i++) {
                items.add(values.getJSONObject(i));
            }
            pageListener.accept(items);
            // The fallback keeps the previous token when a page has none. A first page with a next
            // link and a last page carrying token "t" return "t".
            url = page.optString("@odata.nextLink", null);
            deltaToken = page.optString("@delta.token", deltaToken);
        }
        return deltaToken;
    }

    /**
     * Children of the top folder are known by their parent's path, since the folder's own id is
     * not "root"; their parent id becomes "root". Paths are the ones below the top folder, e.g.
     * "/A/b.jpg".
     */
    private CloudFile toCloudFile(JSONObject item, CloudDirectory parent) {
        final String name = item.optString("name");
        // A folder facet marks a directory. Deleted items from a delta read are still built, with
        // isDeleted set.
        final boolean isDirectory = item.has("folder");
        final CloudFile file = isDirectory ? new CloudDirectory(this, parent, name) : new CloudFile(this, parent, name);
        file.setCloudId(item.optString("id"));
        file.setReallyDirectory(isDirectory);
        file.setDeleted(item.has("deleted"));
        final JSONObject facet = item.optJSONObject("file");
        file.setMimeType(isDirectory ? CloudStorageBase.DIR_MIMETYPE : facet != null ? facet.optString("mimeType", null) : null);
        // A missing size reads as 0.
        file.setLength(item.optLong("size"));
        file.setCreated(dateStringToLong(item.optString("createdDateTime")));
        file.setLastModified(dateStringToLong(item.optString("lastModifiedDateTime")));
        // The cloud modification time is the same value as the item's modification time.
        file.setLastModifiedCloud(file.lastModified());
        final JSONObject parentReference = item.optJSONObject("parentReference");
        final String parentPath = parentReference == null ? null : parentReference.optString("path", null);
        // No parentReference gives the parent id "". A parent path of "/drive/root:" gives "root";
        // otherwise the reference's own id is used.
        file.setParentCloudId(parentReference == null ? "" : ROOT_PATH.equals(parentPath) ? ROOT : parentReference.optString("id"));
        if (parentPath != null && parentPath.startsWith(ROOT_PATH)) {
            // A parent path of "/drive/root:/A" gives path "/A/b.jpg" and parent name "A", and
            // "/drive/root:" gives "/b.jpg" and parent name "/". Other parent paths leave path and
            // parent name unset.
            final String directoryPath = parentPath.substring(ROOT_PATH.length());
            file.setPath(directoryPath + PATH_SEPARATOR + name);
            file.setParentName(directoryPath.isEmpty() ? PATH_SEPARATOR : directoryPath.substring(directoryPath.lastIndexOf(PATH_SEPARATOR) + 1));
        }
        return file;
    }
}
