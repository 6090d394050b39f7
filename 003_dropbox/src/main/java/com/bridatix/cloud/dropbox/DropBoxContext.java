/*
 * Runs the Dropbox Core API over signed requests from OAuth10CloudContext, with cloud ids being
 * slash paths under the "auto" root. A sync pass pages through /delta once: the first
 * loadDirectoryFiles call with a media type caches every entry in deltaData and advances
 * deltaCursor, and later calls in the same pass replay that cache. doFullSync clears the cursor
 * and cache, runs a MetadataSynchronizer for each media type that has columns, and batch-inserts
 * the results into the media store. Copy, move, rename, delete and create-folder all post through
 * fileOperation. content() reads and then releases every response.
 */
package com.bridatix.cloud.dropbox;

import android.content.ContentProviderOperation;

import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.dropbox.common.CloudDirectory;
import com.bridatix.cloud.dropbox.common.CloudFile;
import com.bridatix.cloud.dropbox.common.CloudStorageBase;
import com.bridatix.cloud.dropbox.common.CloudStream;
import com.bridatix.cloud.dropbox.common.Metadata;
import com.bridatix.cloud.dropbox.common.MetadataSynchronizer;
import com.bridatix.cloud.dropbox.common.OAuth10CloudContext;
import com.bridatix.cloud.dropbox.common.RequestAndResponse;
import com.bridatix.cloud.dropbox.common.RequestMethod;
import com.bridatix.cloud.dropbox.exception.CloudException;
import com.bridatix.cloud.dropbox.exception.CloudUnauthorizedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Dropbox session: OAuth 1.0 sign-in, account and quota, the delta-cursor sync, and the file
 * operations of the Core API (version 1). Cloud ids are paths. The hosts come from the system
 * properties dropbox.api.host, dropbox.web.host and dropbox.content.host (a host may carry its
 * scheme, e.g. "http://127.0.0.1:8080"); the app key and secret from dropbox.consumer.key and
 * dropbox.consumer.secret.
 */
public class DropBoxContext extends OAuth10CloudContext {
	/**
	 * Every API path starts with this version prefix; apiPath and fileOperation both build on it.
	 */
	private static final String PATH_BASE = "/1/";
	/**
	 * Sent as a path segment by apiPath and as the "root" form value by fileOperation.
	 */
	private static final String ROOT = "auto";

	/**
	 * The cursor from the last delta page. While it is null, the next delta request starts from
	 * nothing and returns the whole tree.
	 */
	private String deltaCursor;
	/**
	 * The [path, metadata] entries of the delta, fetched once per sync pass and shared by the
	 * media types.
	 */
	private List<JSONArray> deltaData;

	public DropBoxContext() {
		// Unset key or secret properties fall back to empty strings. The date pattern matches
		// strings such as "Sat, 21 Aug 2010 22:31:20 +0000".
		super(System.getProperty("dropbox.consumer.key", ""), System.getProperty("dropbox.consumer.secret", ""), "EEE, dd MMM yyyy HH:mm:ss Z");
	}

	@Override
	protected String getApiHost() {
		return System.getProperty("dropbox.api.host", "api.dropbox.com");
	}

	@Override
	protected String getWebHost() {
		return System.getProperty("dropbox.web.host", "www.dropbox.com");
	}

	/**
	 * Downloads, uploads and thumbnails go to this host, while metadata and file operations go to
	 * the API host.
	 */
	protected String getContentHost() {
		return System.getProperty("dropbox.content.host", "api-content.dropbox.com");
	}

	@Override
	protected String getPathBase() {
		return PATH_BASE;
	}

	/**
	 * The browser step is done once the callback carries our pending request token; a sync then
	 * trades it for the access token.
	 */
	@Override
	public AuthorizationState authorizationCallback(String token, String callbackURL, boolean bypassStorageGateway) {
		// Delegates to the two-argument overload; bypassStorageGateway plays no part.
		AuthorizationState state = authorizationCallback(token, callbackURL);
		// A sync is requested only after a successful callback, and only once a storage is
		// attached.
		if (state == AuthorizationState.YES && cloudStorage != null) {
			cloudStorage.requestSync(true);
		}
		return state;
	}

	/*
	 * Account and quota
	 */

	@Override
	public boolean getAccountInfo() {
		JSONObject info = accountInfo();
		if (info != null) {
			// A missing uid becomes the empty string, and a missing email becomes null.
			setUserId(info.optString("uid"));
			setEmail(info.optString("email", null));
		}
		return info != null;
	}

	@Override
	public boolean getQuotaInfo() {
		JSONObject info = accountInfo();
		if (info != null) {
			JSONObject quota = info.optJSONObject("quota_info");
			setQuota(quota.optLong("quota"));
			// The free space is the quota minus normal and shared use: a quota of 2000, normal use
			// of 500 and shared use of 300 gives 1200.
			setAvailable(quota.optLong("quota") - quota.optLong("normal") - quota.optLong("shared"));
		}
		return info != null;
	}

	/**
	 * Account info and quota info each make their own request. Any failure, parsing included, is
	 * logged and gives null, which makes the caller return false.
	 */
	private JSONObject accountInfo() {
		try {
			return new JSONObject(content(RESTRequest(RequestMethod.GET, getApiHost(), PATH_BASE + "account/info", null)));
		} catch (Exception e) {
			logger.error("DropBoxContext::accountInfo() failed", e);
			return null;
		}
	}

	/*
	 * Delta sync
	 */

	public String getDeltaCursor() {
		return deltaCursor;
	}

	public void setDeltaCursor(String deltaCursor) {
		this.deltaCursor = deltaCursor;
	}

	/**
	 * Passing null makes the next media-type load fetch the delta again from the current cursor.
	 */
	public void setDeltaData(List<JSONArray> deltaData) {
		this.deltaData = deltaData;
	}

	/**
	 * Fetches the whole tree as a delta from no cursor and writes a row for every file and folder
	 * into the media store; the cursor it ends with starts the next, incremental, sync.
	 */
	public boolean doFullSync() {
		// Both are cleared so that any delta fetched during this pass starts with no cursor and is
		// not answered from an earlier cache.
		deltaCursor = null;
		deltaData = null;
		try {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			for (CloudStorageBase.MediaType mediaType : CloudStorageBase.MediaType.values()) {
				// A media type without column names has no store table to fill, so it is skipped.
				if (mediaType.columnNames == null) {
					continue;
				}
				Map<String, Metadata> metadata = new HashMap<String, Metadata>();
				// Each media type gets a fresh map. A failing synchronizer ends the sync with
				// false, but batches already applied for earlier types stay in the store.
				if (!new MetadataSynchronizer(cloudStorage, mediaType, metadata, cloudStorage.getRootDirectory()).sync()) {
					return false;
				}
				for (Metadata added : metadata.values()) {
					operations.add(ContentProviderOperation.newInsert(mediaType.aspContentUri)
							.withValues(added.toContentValues(mediaType, cloudStorage.getDeviceId())).build());
					// Flushing whenever the list reaches BULK_OPERATION_LIMIT keeps every
					// applyBatch call bounded; the remainder goes out after the loop.
					if (operations.size() >= CloudStorageBase.BULK_OPERATION_LIMIT) {
						cloudStorage.getContentResolver().applyBatch(ASPMediaStore.AUTHORITY, operations);
						operations.clear();
					}
				}
			}
			if (!operations.isEmpty()) {
				cloudStorage.getContentResolver().applyBatch(ASPMediaStore.AUTHORITY, operations);
			}
			return true;
		} catch (Exception e) {
			logger.error("DropBoxContext::doFullSync() failed", e);
			// On failure the cursor is dropped so the next delta starts over instead of continuing
			// past entries that were never written.
			deltaCursor = null;
			return false;
		}
	}

	/**
	 * Reports the delta since the cursor to the listener: a file or folder that is there is added,
	 * one that has gone is removed.
	 */
	@Override
	public boolean loadDirectoryFiles(CloudFile directory, AddFileListener listener, CloudStorageBase.MediaType mediaType) throws Exception {
		// The delta is fetched only while no cache exists, so every media type in the same pass
		// sees the same entries.
		if (deltaData == null) {
			List<JSONArray> entries = new ArrayList<JSONArray>();
			JSONObject page;
			do {
				// The first request of a fresh sync carries no cursor parameter.
				String[] params = deltaCursor == null ? null : new String[] { "cursor", deltaCursor };
				page = new JSONObject(content(RESTRequest(RequestMethod.POST, getApiHost(), PATH_BASE + "delta", params)));
				JSONArray pageEntries = page.getJSONArray("entries");
				for (int i = 0; i < pageEntries.length(); i++) {
					entries.add(pageEntries.getJSONArray(i));
				}
				// The cursor moves forward with each page, and the loop goes on while the page
				// reports has_more.
				deltaCursor = page.getString("cursor");
			} while (page.optBoolean("has_more"));
			deltaData = entries;
		}
		for (JSONArray entry : deltaData) {
			String path = entry.getString(0);
			String parentPath = parentPath(path);
			// The parent is looked up among known directories by its path. When it is unknown, the
			// directory passed in stands in for it.
			CloudDirectory parent = getDatabaseHelper().getDirectoryByCloudId(this, parentPath);
			if (parent == null) {
				parent = (CloudDirectory) directory;
			}
			// An entry whose metadata is null marks a path that has been deleted.
			if (entry.isNull(1)) {
				// A deleted path that matches a known directory is reported as a directory.
				// Otherwise it is reported as a file whose type is guessed from its name.
				CloudFile gone = getDatabaseHelper().getDirectoryByCloudId(this, path);
				if (gone == null) {
					gone = new CloudFile(this, parent, name(path));
					gone.setMimeType(getMimeType(gone.getName(), null));
				} else {
					gone.setReallyDirectory(true);
					gone.setMimeType(CloudStorageBase.DIR_MIMETYPE);
				}
				gone.setCloudId(path);
				gone.setPath(path);
				gone.setParentCloudId(parentPath);
				gone.setDeleted(true);
				listener.removeFile(gone, parent);
			} else {
				// Any entry with metadata is reported through addFile, whether it is new or
				// changed.
				listener.addFile(toCloudFile(entry.getJSONObject(1), parent), parent);
			}
		}
		return true;
	}

	/**
	 * Lists one folder.
	 */
	@Override
	public boolean loadDirectoryFiles(CloudFile directory, AddFileListener listener) throws Exception {
		// With list=true the children come back under "contents". A reply without "contents" adds
		// nothing.
		JSONObject folder = metadata(directory.getCloudId(), true);
		JSONArray contents = folder.optJSONArray("contents");
		for (int i = 0; contents != null && i < contents.length(); i++) {
			listener.addFile(toCloudFile(contents.getJSONObject(i), (CloudDirectory) directory), (CloudDirectory) directory);
		}
		return true;
	}

	@Override
	public boolean loadFileMetaData(CloudFile file) throws Exception {
		JSONObject metadata = metadata(file.getCloudId(), false);
		// The fresh metadata is copied onto the existing instance, so references to it stay valid.
		file.copyFromFile(toCloudFile(metadata, file.getParent()));
		return true;
	}

	@Override
	public boolean getDirectoryCloudId(CloudDirectory directory) {
		// Paths serve as cloud ids, so no request is needed.
		directory.setCloudId(directory.getPath());
		return true;
	}

	private JSONObject metadata(String path, boolean list) throws Exception {
		// For the path "/a/b.jpg" the request path is "/1/metadata/auto/a/b.jpg".
		return new JSONObject(content(RESTRequest(RequestMethod.GET, getApiHost(), apiPath("metadata", path), new String[] { "list", String.valueOf(list) })));
	}

	private CloudFile toCloudFile(JSONObject metadata, CloudDirectory parent) {
		String path = metadata.optString("path");
		CloudFile file;
		// A folder becomes a CloudDirectory with the directory mime type. A file takes the
		// server's mime_type, or a type guessed from its name when the server gives none.
		if (metadata.optBoolean("is_dir")) {
			file = new CloudDirectory(this, parent, name(path));
			file.setReallyDirectory(true);
			file.setMimeType(CloudStorageBase.DIR_MIMETYPE);
		} else {
			file = new CloudFile(this, parent, name(path));
			file.setMimeType(metadata.optString("mime_type", getMimeType(name(path), null)));
		}
		file.setCloudId(path);
		file.setPath(path);
		file.setParentCloudId(parentPath(path));
		file.setLength(metadata.optLong("bytes"));
		// The modified date also fills created, since no creation time is read. lastModifiedCloud
		// gets the value divided by 1000, so 1282429880000 becomes 1282429880.
		long modified = dateStringToLong(metadata.optString("modified"));
		file.setLastModified(modified);
		file.setLastModifiedCloud(modified / 1000);
		file.setCreated(modified);
		file.setRevision(metadata.optString("rev", null));
		file.setHasThumbnail(metadata.optBoolean("thumb_exists"));
		file.setDeleted(metadata.optBoolean("is_deleted"));
		return file;
	}

	/*
	 * Files
	 */

	@Override
	public CloudStreamInfo getFile(String cloudId, String range) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
		// Downloads go to the content host with no query, as in "/1/files/auto/a/b.jpg".
		String url = buildURL(getContentHost(), apiPath("files", cloudId), null);
		return new CloudStream(logger, this, url, getMimeType(name(cloudId), null), range);
	}

	@Override
	public boolean uploadFile(CloudDirectory parentDirectory, String filename, Boolean overwrite, File sourceFile, String mimeType,
			StreamProgressListener listener) throws CloudUnauthorizedException {
		try {
			String path = join(parentDirectory.getPath(), filename);
			// The file is the request body. A null overwrite flag is sent as the text "null".
			content(RESTRequest(getContentHost(), apiPath("files_put", path), new String[] { "overwrite", String.valueOf(overwrite) }, sourceFile, mimeType, listener));
			return true;
		} catch (CloudUnauthorizedException e) {
			throw e;
		} catch (CloudException e) {
			logger.error("DropBoxContext::uploadFile() failed", e);
			return false;
		}
	}

	@Override
	public boolean deleteFile(CloudFile file) throws Exception {
		// Unlike copy and move, a failed delete propagates its exception to the caller.
		fileOperation("delete", "path", file.getCloudId());
		return true;
	}

	/**
	 * The new instance names the copy's folder and name; without one the target is the copy's
	 * full path.
	 */
	@Override
	public boolean copyFile(String sourceCloudId, String targetCloudId, CloudFile newInstance) {
		// A parent of "/a" and a name of "b.jpg" give the target "/a/b.jpg".
		String target = newInstance != null ? join(newInstance.getParentCloudId(), newInstance.getName()) : targetCloudId;
		return fileOperationSucceeds("copy", "from_path", sourceCloudId, "to_path", target);
	}

	/**
	 * Moves the file into the folder targetCloudId, keeping its name.
	 */
	@Override
	public boolean moveFile(String sourceCloudId, String targetCloudId, CloudFile newInstance) {
		// The source "/a/b.jpg" moved to "/c" gives "/c/b.jpg".
		return fileOperationSucceeds("move", "from_path", sourceCloudId, "to_path", join(targetCloudId, name(sourceCloudId)));
	}

	@Override
	public boolean renameFile(String sourceCloudId, CloudFile file) {
		// A rename is a move within the same folder: "/a/b.jpg" renamed to "c.jpg" goes to
		// "/a/c.jpg", and "/b.jpg" goes to "/c.jpg".
		return fileOperationSucceeds("move", "from_path", sourceCloudId, "to_path", join(parentPath(sourceCloudId), file.getName()));
	}

	@Override
	public boolean renameDirectory(CloudDirectory directory, String newName) throws CloudUnauthorizedException {
		// The new CloudFile only carries the new name. Errors come back as false from renameFile.
		return renameFile(directory.getPath(), new CloudFile(this, null, newName));
	}

	/**
	 * Returns the new folder's id, its path, or null when it could not be made.
	 */
	@Override
	public String createDirectory(CloudDirectory directory) throws CloudUnauthorizedException {
		try {
			// join gives the path a leading slash, so "x" and "/x" both become "/x". The path the
			// server returns becomes the folder's cloud id.
			String path = fileOperation("create_folder", "path", join("/", directory.getPath())).getString("path");
			directory.setCloudId(path);
			return path;
		} catch (CloudUnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("DropBoxContext::createDirectory() failed", e);
			return null;
		}
	}

	/**
	 * Logs any exception, unauthorized included, and reports it as false.
	 */
	private boolean fileOperationSucceeds(String operation, String... params) {
		try {
			fileOperation(operation, params);
			return true;
		} catch (Exception e) {
			logger.error("DropBoxContext::" + operation + " failed", e);
			return false;
		}
	}

	private JSONObject fileOperation(String operation, String... params) throws Exception {
		// The caller's pairs follow root=auto, so ("path", "/x") becomes {"root", "auto", "path",
		// "/x"}.
		String[] form = new String[params.length + 2];
		form[0] = "root";
		form[1] = ROOT;
		System.arraycopy(params, 0, form, 2, params.length);
		return new JSONObject(content(RESTRequest(RequestMethod.POST, getApiHost(), PATH_BASE + "fileops/" + operation, form)));
	}

	/*
	 * Thumbnails
	 */

	public InputStream getThumbnailStream(String path, ThumbnailFormat format, ThumbnailSize size) throws FileNotFoundException, CloudUnauthorizedException {
		// Format and size are sent by their enum names, for example format=jpeg&size=m.
		String url = buildURL(getContentHost(), apiPath("thumbnails", path), new String[] { "format", format.name(), "size", size.name() });
		return new CloudStream(logger, this, url, "image/" + format.name(), null).getInputStream();
	}

	@Override
	protected InputStream getThumbnailStream(CloudFile cloudFile) throws FileNotFoundException {
		try {
			// The thumbnail is always a JPEG at size m (128 by 128).
			return getThumbnailStream(cloudFile.getCloudId(), ThumbnailFormat.jpeg, ThumbnailSize.m);
		} catch (CloudUnauthorizedException e) {
			// The override cannot throw CloudUnauthorizedException, so it is reported as
			// FileNotFoundException carrying the same message.
			throw new FileNotFoundException(e.getMessage());
		}
	}

	enum ThumbnailFormat {
		jpeg,
		png,
	}

	enum ThumbnailSize {
		xs(32, 32),
		s(64, 64),
		m(128, 128),
		l(640, 480),
		xl(1024, 768),
		;

		public final int width;
		public final int height;

		ThumbnailSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * The first size, in declared order, at least as wide and as tall as asked; xl for
		 * anything larger.
		 */
		public static ThumbnailSize floor(int width, int height) {
			// The sizes are checked from smallest to largest: 100×100 gives m. 500×600 skips l,
			// which is only 480 tall, and gives xl. Anything over 1024×768 falls through to xl.
			for (ThumbnailSize size : values()) {
				if (size.width >= width && size.height >= height) {
					return size;
				}
			}
			return xl;
		}
	}

	/*
	 * Paths
	 */

	private String apiPath(String call, String path) {
		// The call "files" with the path "/a/b.jpg" gives "/1/files/auto/a/b.jpg". A path without
		// a leading slash gets one.
		return PATH_BASE + call + "/" + ROOT + join("/", path);
	}

	/**
	 * The finally block releases the connection even when reading the body fails.
	 */
	private static String content(RequestAndResponse response) throws CloudException {
		try {
			return response.getResponseContent();
		} finally {
			response.consumeResponse();
		}
	}

	/**
	 * "/" for an item at the top, else the path up to the last "/".
	 */
	private static String parentPath(String path) {
		int slash = path.lastIndexOf('/');
		// "/a/b" gives "/a", while "/b" and "b" both give "/".
		return slash <= 0 ? "/" : path.substring(0, slash);
	}

	private static String name(String path) {
		// "/a/b.jpg" gives "b.jpg". A path without a slash comes back whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Joins a folder path and a name or relative path with a single "/".
	 */
	private static String join(String folder, String name) {
		// One leading slash is removed from the name: "/a/" with "/b" and "/a" with "b" both give
		// "/a/b".
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}
}
