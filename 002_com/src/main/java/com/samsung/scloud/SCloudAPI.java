/*
 * Declares the contract a cloud storage client implements: authentication and login, user and
 * repository management, file and folder transfer and manipulation, change tracking, share links
 * and collaboration, version history, device profile, media streaming and file comments. Every
 * operation except setAuthToken declares the checked SCloudException, so callers must catch or
 * propagate it on each call. Transfer methods accept a ProgressListener, and the constants give
 * the codes for thumbnail requests, status values, provider names and share flags.
 */
package com.samsung.scloud;

import android.content.Context;

import com.samsung.scloud.data.Collaboration;
import com.samsung.scloud.data.Collaborator;
import com.samsung.scloud.data.Comment;
import com.samsung.scloud.data.Device;
import com.samsung.scloud.data.Metadata;
import com.samsung.scloud.data.Repository;
import com.samsung.scloud.data.RepositoryInfo;
import com.samsung.scloud.data.SCloudFile;
import com.samsung.scloud.data.SCloudFolder;
import com.samsung.scloud.data.SCloudNode;
import com.samsung.scloud.data.SCloudNodeList;
import com.samsung.scloud.data.SearchResult;
import com.samsung.scloud.data.ShareInfo;
import com.samsung.scloud.data.StreamingInfo;
import com.samsung.scloud.data.Update;
import com.samsung.scloud.data.User;
import com.samsung.scloud.data.Version;
import com.samsung.scloud.exception.SCloudException;
import com.samsung.scloud.response.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public interface SCloudAPI {
	
	/**
	 * Fields in an interface are implicitly public, static and final, so TAG and every constant
	 * below are compile-time values shared by any implementing class.
	 */
	final String TAG = "SCLOUD_SDK";
	
	/**
	 * Format codes reuse the values 0 and 1 that the size codes also use, so a format and a size
	 * cannot be told apart by value and each must go in its own getThumbnail parameter.
	 */
	static public final int THUMBNAIL_JPEG = 0;
	static public final int THUMBNAIL_PNG = 1;
	
	/**
	 * Size codes run from 0 for the largest size, 2048x1536, to 8 for the smallest, 64x64. Codes 6
	 * to 8 are square sizes.
	 */
	static public final int THUMBNAIL_2048x1536 = 0;
	static public final int THUMBNAIL_1024x768 = 1;
	static public final int THUMBNAIL_960x640 = 2;
	static public final int THUMBNAIL_640x480 = 3;
	static public final int THUMBNAIL_480x320 = 4;
	static public final int THUMBNAIL_320x240 = 5;
	static public final int THUMBNAIL_256x256 = 6;
	static public final int THUMBNAIL_128x128 = 7;
	static public final int THUMBNAIL_64x64 = 8;
	
	/**
	 * Status code 1 marks an unavailable service and 0 an unknown HTTP response code.
	 */
	static public final int STATUS_SERVICE_UNAVAILABLE = 1;
    static public final int STATUS_UNKNOWN_HTTP_RESPONSE_CODE = 0;
     
    /**
     * Provider identifiers are case-sensitive as written. Some are upper case with an underscore
     * and others are mixed case, so equals comparisons should use these constants.
     */
    static public final String SCLOUD_PROVIDER_SPC = "SPC";
    static public final String SCLOUD_PROVIDER_GOOGLE_DRIVE = "GOOGLE_DRIVE";
    static public final String SCLOUD_PROVIDER_BOX = "Box";
    static public final String SCLOUD_PROVIDER_DROPBOX = "Dropbox";
    static public final String SCLOUD_PROVIDER_ALIBABA = "Alibaba";
    static public final String SCLOUD_PROVIDER_BAIDU = "Baidu";
  
    public static final String DOWNLOAD_COMPLETED = "Download completed";
	public static final String DOWNLOAD_PROGRESS = "Download Progess";
	
	/**
	 * Share flags are distinct powers of two, so they combine with bitwise OR and are tested with
	 * AND. For example, an expiring password share is 0x1 | 0x2 = 0x3, and 0x3 &
	 * SHARE_HAS_NO_SHARE is 0.
	 */
	static public final int SHARE_HAS_EXPIRE = 0x00000001;
	static public final int SHARE_HAS_PASSWORD = 0x00000002;
	static public final int SHARE_HAS_NO_SHARE = 0x00000004;
	
	static public final String COLLABORATION_STATUS_PENDING = "pending";
	static public final String COLLABORATION_STATUS_ACCEPTED = "accepted";
	
	/***** PRE-OAUTH *****/
	
	void setAuthToken(String accessToken);
	/**
	 * Paired with setAuthToken, which takes the access token as a plain string; unlike that
	 * setter, the getter may throw SCloudException.
	 */
	String getAuthToken() throws SCloudException;

	/**
	 * startAuth takes an Android Context, while finishAuth takes no arguments and returns nothing.
	 * Anything finishAuth needs must therefore come from state the implementation keeps between
	 * the two calls.
	 */
	void startAuth(Context activityContext) throws SCloudException;
	void finishAuth() throws SCloudException;
	
	/***** END OF PRE-OAUTH *****/
	
	boolean isAuthSucceed() throws SCloudException;
	/**
	 * logout takes no arguments, so it acts on whatever session state the implementation holds.
	 */
	User login(String email, String password) throws SCloudException;
    void logout() throws SCloudException;	
    
	/***** USER *****/
	
	User getUserInfo() throws SCloudException;
	
	/***** REPOSITORY *****/
	
	Repository createRepository(String repositoryName, long repositoryQuota) throws SCloudException;
	/**
	 * Two creation overloads: one takes a name and a long quota, the other a whole Repository.
	 * Both return a Repository.
	 */
	Repository createRepository(Repository repository) throws SCloudException;
	
	/**
	 * Looks up a repository by name, whereas getRepositoryInfo takes no name and returns a
	 * RepositoryInfo instead.
	 */
	Repository getRepository(String repositoryName) throws SCloudException;
	
	RepositoryInfo getRepositoryInfo() throws SCloudException;
	
	/**
	 * Update overloads mirror createRepository: a name with a long quota, or a full Repository
	 * object.
	 */
	Repository updateRepository(String repositoryName, long repositoryQuota) throws SCloudException;
	Repository updateRepository(Repository repository) throws SCloudException;
	
	void deleteRepository(String repositoryName) throws SCloudException;
	/**
	 * Takes only a name and returns nothing, so any effect must be on state held by the
	 * implementation.
	 */
	void setActiveRepository(String repositoryName) throws SCloudException;
	
	/***** FILE/FOLDER *****/
	
	SCloudFolder getList(String pathName) throws SCloudException;
	
	SCloudFolder getFolderInfo(String remotePath) throws SCloudException;
	SCloudFile getFileInfo(String remotePath) throws SCloudException;
	
	/**
	 * These upload overloads differ only in the source type, an open FileInputStream or a File.
	 */
	SCloudFile putFile(FileInputStream source, String remotePath, String description, boolean autoUnzip, ProgressListener listener) throws SCloudException;
	SCloudFile putFile(File source, String remotePath, String description, boolean autoUnzip, ProgressListener listener) throws SCloudException;
	
	/**
	 * This overload drops the description and takes a convertClientRev string instead. Here
	 * autoUnzip comes before that string, not after it as in the two overloads above.
	 */
	SCloudFile putFile(File source, String remotePath, boolean autoUnzip, String convertClientRev, ProgressListener listener) throws SCloudException;
	/**
	 * Fetch a preview thumbnail of the file.
	 * @param format 	THUMBNAIL_JPEG/THUMBNAIL_PNG
	 * @param size 		THUMBNAIL_X
	 * @throws SCloudException
	 */
	SCloudFile getThumbnail(File fileName, String remotePath, int format, int size, ProgressListener listener) throws SCloudException;
	
	/**
	 * Download overloads: the first takes a revision string and the second omits it. Both take the
	 * local File as their first argument.
	 */
	void getFile(File file, String remotePath, String revision, boolean autoZip, ProgressListener listener) throws SCloudException;
	void getFile(File file, String remotePath, boolean autoZip, ProgressListener listener) throws SCloudException;
	/**
	 * Takes a list of remote paths but a single local File, plus an overwriteLocal flag.
	 */
	void getFilesAsZip(File file, List<String> listRemotePath, boolean overwriteLocal, ProgressListener listener) throws SCloudException;
	
	/**
	 * getMusicCoverArt names the remote file with a plain string, unlike the path-based transfer
	 * calls.
	 */
	void getMusicCoverArt(String fileName, File file) throws SCloudException;
	/**
	 * Returns a String for a path rather than transferring data to a local File.
	 */
	String getDownloadURL(String path) throws SCloudException;
	
	// Get Recycle Bin
	SCloudFolder getRecycleBin(String path) throws SCloudException;
	
	/**
	 * copy and move share one signature and return the general SCloudNode type rather than a file
	 * or folder type.
	 */
	SCloudNode copy(String fromPath, String toPath, boolean autoRename)throws SCloudException;
	SCloudNode move(String fromPath, String toPath, boolean autoRename)throws SCloudException;
	/**
	 * Create a folder in the repository
	 * @param newFolderPath: the full path of the new folder
	 * @return the newly created folder
	 * @throws SCloudException
	 */
	SCloudFolder makeFolder(String newFolderPath, String description) throws SCloudException;
	
	/**
	 * Takes a new name rather than a target path, unlike move, and also accepts autoRename.
	 */
	SCloudNode rename(String sourcePath, String newName, boolean autoRename)throws SCloudException;
	
	/**
	 * Reports its outcome as a boolean in addition to any exception it throws, so callers should
	 * check both.
	 */
	boolean delete(String remotePath) throws SCloudException;
	
    /**
     * Takes a folder scope, a query, an int result limit and a flag that selects content search.
     */
    SearchResult search(String folderPath, String query,int limit, boolean isContentSearch) throws SCloudException;  
    
    /**
     * makeFolder and the first two putFile overloads also take a description.
     */
    void setDescription(String remotePath, String description) throws SCloudException;
	
	void unsetDescription(String remotePath) throws SCloudException;
	
	// Restore item from recycle bin
	void restoreFromRecycleBin(String targetPath, String fromPath) throws SCloudException;
	
	Metadata getMetadata(String path) throws SCloudException;
	
	/**
	 * Change tracking takes two forms: getUpdate takes a numeric revision range as two longs,
	 * while getDeltaList takes a String timeID and returns a typed node list.
	 */
	ArrayList<Update> getUpdate(long fromRevision, long toRevision) throws SCloudException;
	SCloudNodeList<SCloudNode> getDeltaList(String timeID) throws SCloudException;
	/**
	 * Whole-list queries take an int sCloudType and a query string. The type parameter of the
	 * returned SCloudNodeList fixes whether the list holds files or folders.
	 */
	SCloudNodeList<SCloudFile> getWholeFileList(int sCloudType, String queryString) throws SCloudException;	
	SCloudNodeList<SCloudFolder> getWholeFolderList(int sCloudType, String queryString) throws SCloudException;
	
	/***** SHARE *****/
	
	ShareInfo createShareURL(String remotePath, String shareURLKey, long expiredTime) throws SCloudException;
	
	/**
	 * Share info lookup and removal are keyed by remote path. createShareURL also takes a key
	 * string and a long expiredTime, and removeShareURL reports success as a boolean.
	 */
	ShareInfo getShareURLInfo(String remotePath) throws SCloudException;
	boolean removeShareURL(String remotePath) throws SCloudException;
	
	/**
	 * Invitations take a remote path and a list of Collaborator entries. Collaborations are read
	 * back either all at once or for a single path.
	 */
	void inviteCollaborators(String remotePath, ArrayList<Collaborator> inviteList) throws SCloudException;;
	
    ArrayList<Collaboration> getCollaborations() throws SCloudException;
    Collaboration getCollaboration(String remotePath) throws SCloudException;
	/**
	 * Keyed by a long id rather than by the remote path used by the other collaboration calls.
	 */
	void removeCollaboration(long cBorationId) throws SCloudException;
	
    /***** VERSION CONTROL *****/
    ArrayList<Version> getVersions(String remotePath) throws SCloudException;
	/**
	 * Selects a version by a long timestamp and returns the same list type that getVersions
	 * returns.
	 */
	ArrayList<Version> makeCurrentVersion(String remotePath, long timeStamp) throws SCloudException;
	
	/***** DEVICE *****/
	
	Device getDeviceProfile() throws SCloudException; 
	/**
	 * Profile access works either on a whole Device object or on single string key-value pairs, in
	 * both get and set forms.
	 */
	String getDeviceProfile(String key) throws SCloudException;
	void setDeviceProfile(Device device) throws SCloudException;
	void setDeviceProfile(String key, String value) throws SCloudException;
	
	/**
	 * Takes no arguments, so it removes the profile for whatever device the implementation is
	 * bound to.
	 */
	void deleteDeviceProfile() throws SCloudException;
	
	/***** MEDIA *****/
	
	 String getMyCloudProvider() throws SCloudException;
	 /**
	  * Video streaming info takes a remote file name plus client and application type strings,
	  * while music needs only the remote path.
	  */
	 StreamingInfo getStreamingInfoForVideo(String remoteFileName, String clientType, String applicationType) throws SCloudException;
	 StreamingInfo getStreamingInfoForMusic(String remotePath) throws SCloudException;
	
	/***** COMMENTS *****/
	
	ArrayList<Comment> getComments(String remotePath) throws SCloudException;
	Comment addComment(String remoteFilePath, String commentText) throws SCloudException;
	/**
	 * Edits and removals need the long commentId of an existing comment as well as the file path,
	 * while addComment needs only the path and text.
	 */
	Comment editComment(String remoteFilePath, long commentId, String commentText) throws SCloudException;
    void removeComment(String remoteFilePath, long commentId) throws SCloudException;
}
