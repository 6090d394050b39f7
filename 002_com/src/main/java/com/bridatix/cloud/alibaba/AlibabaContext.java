/*
 * Maps the storage base's file operations onto the cloud manager, with full paths as ids, so
 * parent and child ids are computed from strings rather than looked up. Sync goes through
 * loadDirectoryFiles. initCacheForSync clears the cached delta; the first media type of a pass
 * then fetches the delta since tokenForDeltaSync and stores the new cursor, and later calls in the
 * same pass replay that cache. Renames and deletes add the old id to deletedFiles; the next delta
 * fetch turns those ids into deleted entries and empties the list, and every access to the list
 * holds its lock.
 */
package com.bridatix.cloud.alibaba;

import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.alibaba.common.CloudDirectory;
import com.bridatix.cloud.alibaba.common.CloudFile;
import com.bridatix.cloud.alibaba.common.CloudStorageBase;
import com.bridatix.cloud.alibaba.common.CloudStream;
import com.bridatix.cloud.alibaba.common.OAuth20CloudContext;
import com.bridatix.cloud.alibaba.exception.CloudUnauthorizedException;
import com.samsung.scloud.data.SCloudFile;
import com.samsung.scloud.data.SCloudNode;
import com.samsung.scloud.data.SCloudNodeList;
import com.samsung.scloud.exception.SCloudException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Alibaba cloud seen by CloudStorageBase. Ids are full paths ("/" is the root). Sign-in comes
 * from the cloud agent, so no OAuth page is used; every call goes through AlibabaCloudManager.
 * Metadata syncs from the delta list, whose cursor is the delta sync token.
 */
public class AlibabaContext extends OAuth20CloudContext {

	/**
	 * Handed to the base class as its date format.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String ROOT_PATH = "/";
	private static final String HOST = "api.cloud-storage.example";

	/** Ids deleted or renamed away here; the next sync reports them deleted. */
	public final List<String> deletedFiles = new ArrayList<String>();

	/**
	 * Null asks the manager for the whole list, so the first sync is full. After a successful
	 * fetch it holds the returned cursor.
	 */
	private String tokenForDeltaSync = null;
	// The delta of the current sync pass, fetched once and handed to every media type.
	private List<CloudFile> deltaCache = null;

	public AlibabaContext() {
		// Both nulls go to the base class; only the date format is given here.
		super(null, null, DATE_FORMAT);
	}

	private AlibabaCloudManager getCloudManager() {
		// cloudStorage is inherited and must be set before any call here reaches the manager.
		return cloudStorage.mCloudManager;
	}

	public String getRootDirectoryMetadataPath() {
		return ROOT_PATH;
	}

	public String getTokenForDeltaSync() {
		return tokenForDeltaSync;
	}

	public void setTokenForDeltaSync(String token) {
		tokenForDeltaSync = token;
	}

	public void initCacheForSync() {
		// Call at the start of each sync pass. Without it the next pass replays the previous delta
		// and never fetches new changes.
		deltaCache = null;
	}

	/** "/a/b.jpg" gives "/a", "/b.jpg" gives "/". */
	private static String parentPath(String path) {
		final int slash = path.lastIndexOf('/');
		// With no slash at all, lastIndexOf gives -1 and the parent is "/" as well.
		return slash <= 0 ? ROOT_PATH : path.substring(0, slash);
	}

	private static String childPath(String parent, String name) {
		// "/" and "x" give "/x"; "/a" and "x" give "/a/x", so a child of the root never gets a
		// double slash.
		return (parent.endsWith("/") ? parent : parent + "/") + name;
	}

	/** Fills the name and parent of a directory known by its cloud id; false when the cloud has no such entry. */
	public boolean getDirectoryMetadata(CloudDirectory directory) {
		final String path = directory.getCloudId();
		if (ROOT_PATH.equals(path)) {
			// The root is never looked up in the cloud and has an empty name.
			directory.setName("");
			return true;
		}
		final SCloudFile info = getCloudManager().getFileInfo(path);
		// Missing info and info without an id both mean there is no such entry.
		if (info == null || info.getId() == null) {
			return false;
		}
		// "/a/b" gives name "b", path "/a/b" and parent "/a".
		directory.setName(path.substring(path.lastIndexOf('/') + 1));
		directory.setPath(path);
		directory.setParentCloudId(parentPath(path));
		return true;
	}

	@Override
	public boolean getAccountInfo() {
		return getQuotaInfo();
	}

	/** The manager answers 0 for a signed-out account or a failed lookup, so a total of 0 fails. */
	@Override
	public boolean getQuotaInfo() {
		final long total = getCloudManager().getQuotaBytesTotal();
		if (total <= 0) {
			return false;
		}
		setQuota(total);
		// A total of 100 with 30 used leaves 70 available.
		setAvailable(total - getCloudManager().getQuotaBytesUsed());
		return true;
	}

	@Override
	public boolean getDirectoryCloudId(CloudDirectory directory) {
		if (directory.getCloudId() == null) {
			final CloudDirectory parent = directory.getParent();
			// A directory with no parent is the root; otherwise its id is the parent's id plus its
			// name, so "/a" and "b" give "/a/b". An existing id is kept, and the method always
			// returns true.
			directory.setCloudId(parent == null ? ROOT_PATH : childPath(parent.getCloudId(), directory.getName()));
		}
		return true;
	}

	@Override
	public boolean loadFileMetaData(CloudFile cloudFile) throws Exception {
		final SCloudFile info = getCloudManager().getFileInfo(cloudFile.getCloudId());
		if (info == null || info.getId() == null) {
			return false;
		}
		cloudFile.setLength(info.getSize());
		// The id is a path ending in the file name, so the type is judged from its extension.
		cloudFile.setMimeType(getMimeType(info.getId(), null));
		return true;
	}

	/**
	 * A directory that loads its own files gets its children out of the whole list. A sync gets the
	 * changes since the delta sync token: every entry of the whole list on a full sync, then what
	 * was added or deleted; the new cursor becomes the token.
	 */
	@Override
	public boolean loadDirectoryFiles(CloudFile directory, AddFileListener listener) throws Exception {
		if (listener == directory) {
			// The list is the whole cloud, so only entries whose parent path equals this
			// directory's id are kept.
			final SCloudNodeList<SCloudNode> all = getCloudManager().getDeltaList(null);
			if (all == null || all.getNodes() == null) {
				return false;
			}
			for (SCloudNode node : all.getNodes()) {
				if (node != null && node.getId() != null && parentPath(node.getId()).equals(directory.getCloudId())) {
					listener.addFile(toCloudFile(node, (CloudDirectory) directory), (CloudDirectory) directory);
				}
			}
			return true;
		}
		// Only the first media type of a pass fetches; the others replay the same list, so the
		// token advances once per pass.
		if (deltaCache == null) {
			final SCloudNodeList<SCloudNode> delta = getCloudManager().getDeltaList(tokenForDeltaSync);
			if (delta == null || delta.getNodes() == null) {
				// On failure neither the token nor deletedFiles changes, so the next pass asks for
				// the same changes again.
				return false;
			}
			final List<CloudFile> files = new ArrayList<CloudFile>();
			for (SCloudNode node : delta.getNodes()) {
				if (node != null && node.getId() != null) {
					files.add(toCloudFile(node, null));
				}
			}
			synchronized (deletedFiles) {
				for (String id : deletedFiles) {
					// Named from the part after the last slash and carrying the old id and the
					// deleted flag, so the sync removes it.
					final CloudFile gone = new CloudFile(this, null, id.substring(id.lastIndexOf('/') + 1));
					gone.setCloudId(id);
					gone.setDeleted(true);
					files.add(gone);
				}
				// Cleared under the same lock, so a rename or delete that runs meanwhile waits and
				// its id goes into the next fetch.
				deletedFiles.clear();
			}
			deltaCache = files;
			// Stored only after the list is built, so the next pass asks for the changes after
			// this one.
			tokenForDeltaSync = delta.getCursor();
		}
		for (CloudFile file : deltaCache) {
			listener.addFile(file, null);
		}
		return true;
	}

	private CloudFile toCloudFile(SCloudNode node, CloudDirectory parent) {
		final boolean folder = SCloudNode.TYPE_FOLDER.equals(node.getNodeType());
		// Folders become CloudDirectory so they can hold children; on the sync path the parent is
		// null.
		final CloudFile file = folder ? new CloudDirectory(this, parent, node.getName()) : new CloudFile(this, parent, node.getName());
		file.setCloudId(node.getId());
		file.setPath(node.getAbsolutePath());
		file.setParentCloudId(parentPath(node.getId()));
		file.setReallyDirectory(folder);
		file.setMimeType(folder ? CloudStorageBase.DIR_MIMETYPE : getMimeType(node.getName(), null));
		file.setLength(node.getSize());
		// The node gives one timestamp, so the creation time and both modification times take it.
		file.setCreated(node.getUpdatedTimestamp());
		file.setLastModified(node.getUpdatedTimestamp());
		file.setLastModifiedCloud(node.getUpdatedTimestamp());
		file.setDeleted(node.isDeleted());
		return file;
	}

	@Override
	public String createDirectory(CloudDirectory directory) throws CloudUnauthorizedException {
		final CloudDirectory parent = directory.getParent();
		final String parentId = parent == null ? ROOT_PATH : parent.getCloudId();
		// The name goes with a leading slash, relative to the parent id; the new id is built
		// locally rather than read back.
		if (getCloudManager().createDirectory(parentId, "/" + directory.getName()) == null) {
			return null;
		}
		directory.setCloudId(childPath(parentId, directory.getName()));
		return directory.getCloudId();
	}

	@Override
	public boolean renameDirectory(CloudDirectory directory, String fileName) throws CloudUnauthorizedException {
		return renameFile(fileName, directory);
	}

	@Override
	public boolean renameFile(String newFileName, CloudFile cloudFile) {
		final String id = cloudFile.getCloudId();
		// A rename is a move to a sibling path: "/a/b.jpg" renamed to "c.jpg" moves to "/a/c.jpg".
		final boolean moved = getCloudManager().move(id, childPath(parentPath(id), newFileName));
		if (moved) {
			synchronized (deletedFiles) {
				// The old path no longer exists, so the next sync reports it deleted.
				deletedFiles.add(id);
			}
		}
		return moved;
	}

	@Override
	public boolean deleteFile(CloudFile cloudFile) throws Exception {
		final boolean deleted = getCloudManager().delete(cloudFile.getCloudId());
		if (deleted) {
			synchronized (deletedFiles) {
				deletedFiles.add(cloudFile.getCloudId());
			}
		}
		return deleted;
	}

	@Override
	protected InputStream getThumbnailStream(CloudFile cloudFile) throws FileNotFoundException {
		final CloudStorageBase.MediaType type = CloudStorageBase.MediaType.forFile(cloudFile);
		// A file whose media type cannot be told asks with type 0.
		final InputStream stream = getCloudManager().downloadThumbnail(cloudFile.getCloudId(), type == null ? 0 : type.aspMediaType);
		if (stream == null) {
			throw new FileNotFoundException("no thumbnail for " + cloudFile.getCloudId());
		}
		return stream;
	}

	@Override
	public CloudStreamInfo getFile(String cloudId, String range) throws FileNotFoundException, IllegalStateException, CloudUnauthorizedException {
		final String url = getCloudManager().getDownloadURL(cloudId);
		// The range is passed through to the stream unchanged.
		return new CloudStream(logger, this, url, getMimeType(cloudId, null), range);
	}

	@Override
	public boolean uploadFile(CloudDirectory directory, String fileName, Boolean overwrite, File file, String mime_type,
			StreamProgressListener listener) throws CloudUnauthorizedException {
		// No directory means the root, and a null overwrite counts as true.
		return upload(directory == null ? ROOT_PATH : directory.getCloudId(), file, overwrite == null || overwrite, listener);
	}

	@Override
	public boolean uploadFile(String cloudId, String fileName, boolean createNewRevision, File inFile, StreamProgressListener listener)
			throws CloudUnauthorizedException {
		return upload(cloudId, inFile, createNewRevision, listener);
	}

	private boolean upload(String parentId, File file, boolean overwrite, StreamProgressListener listener) {
		try {
			// Any SCloudException is logged and turned into false; the manager gets the parent id,
			// not the file name argument.
			getCloudManager().upload(file, parentId, overwrite, listener);
			return true;
		} catch (SCloudException e) {
			if (logger.error()) {
				logger.error("upload of " + file + " failed", e);
			}
			return false;
		}
	}

	@Override
	public boolean copyFile(String fromCloudId, String toCloudId, String fileName) {
		// The target is the destination directory's id joined with the given name.
		return getCloudManager().copy(fromCloudId, childPath(toCloudId, fileName));
	}

	@Override
	public boolean moveFile(String oldFileId, String newParentCloudId, CloudFile cloudFile) {
		return getCloudManager().move(oldFileId, childPath(newParentCloudId, cloudFile.getName()));
	}

	/** The service offers no search through AlibabaAPI, so nothing is found. */
	@Override
	public ArrayList<String> search(String query) {
		return new ArrayList<String>();
	}

	@Override
	public AuthorizationState authorizationCallback(String token, String callbackURL, boolean forceRefresh) {
		// forceRefresh is dropped; the two-argument form handles the callback.
		return authorizationCallback(token, callbackURL);
	}

	@Override
	protected String getAuthorizePath() {
		return "oauth/authorize";
	}

	@Override
	protected String getRequestedScope() {
		return "";
	}

	@Override
	protected String getApiHost() {
		return HOST;
	}

	@Override
	protected String getWebHost() {
		return HOST;
	}

	@Override
	protected String getLoginHost() {
		return HOST;
	}

	@Override
	protected String getWebPathBase() {
		return "/";
	}

	@Override
	protected String getApiPathBase() {
		return "/1/";
	}

	@Override
	public String getRefreshAccessTokenPath() {
		return "oauth/access_token";
	}

	@Override
	protected String getLoginPathBase() {
		return "/";
	}
}
