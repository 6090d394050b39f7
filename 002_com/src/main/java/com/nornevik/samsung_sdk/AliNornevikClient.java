package com.nornevik.samsung_sdk;

import android.content.Context;
import android.content.Intent;

import com.nornevik.samsung_sdk.callback.MessageCallBack;
import com.nornevik.samsung_sdk.callback.ProgressListener;
import com.nornevik.samsung_sdk.entity.DocReview;
import com.nornevik.samsung_sdk.entity.DownloadEntity;
import com.nornevik.samsung_sdk.entity.DownloadUrlEntity;
import com.nornevik.samsung_sdk.entity.SCloudFile;
import com.nornevik.samsung_sdk.entity.SCloudFolder;
import com.nornevik.samsung_sdk.entity.SCloudNode;
import com.nornevik.samsung_sdk.entity.SCloudNodeList;
import com.nornevik.samsung_sdk.entity.SearchResult;
import com.nornevik.samsung_sdk.entity.StreamingInfo;
import com.nornevik.samsung_sdk.entity.User;
import com.nornevik.samsung_sdk.entity.Version;
import com.nornevik.samsung_sdk.exception.SCloudException;
import com.nornevik.samsung_sdk.log.Logger;
import com.nornevik.samsung_sdk.protocal.AliNornevikAccount;
import com.nornevik.samsung_sdk.protocal.AliNornevikDownload;
import com.nornevik.samsung_sdk.protocal.AliNornevikFile;
import com.nornevik.samsung_sdk.protocal.AliNornevikUpload;
import com.nornevik.samsung_sdk.service.MessageService;
import com.nornevik.samsung_sdk.service.PushService;
import com.nornevik.samsung_sdk.ui.SamsungContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * sdk 通信类
 *
 */
public class AliNornevikClient {
    private final static String TAG = AliNornevikClient.class.getSimpleName();
    private String mAccessToken = null;
    private String mRefreshToken = null;
    private AliNornevikFile apiFile;
    private AliNornevikDownload apiDownload;
    private AliNornevikAccount apiAccount;
    private AliNornevikUpload apiUpload;
    /**
     * The single instance is created eagerly at class load. The token fields and API helpers on
     * this instance are shared by every caller and are not synchronized.
     */
    private static final AliNornevikClient mSingle = new AliNornevikClient();
    private HashMap<String, MessageCallBack> callBacks;

    private AliNornevikClient() {
        if (callBacks == null) {
            callBacks = new HashMap<String, MessageCallBack>();
        }
    }

    public void removeAllObservers() {
        if (callBacks != null) {
            callBacks.clear();
            // After this call the map is null. It is recreated when addMsgObserverForName or
            // getMsgCallBacks is called.
            callBacks = null;
        }
    }

    public void removeObserverForName(String name) {
        if (callBacks != null) {
            if (callBacks.containsKey(name)) {
                // Removing an unknown name does nothing.
                callBacks.remove(name);
            }
        }
    }

    /**
     * An observer registered under an existing name replaces the previous one. The map is
     * recreated if it is null.
     */
    public void addMsgObserverForName(String name, MessageCallBack mCB) {
        if (callBacks == null) {
            callBacks = new HashMap<String, MessageCallBack>();
        }
        callBacks.put(name, mCB);
    }

    // notify out;
    public HashMap<String, MessageCallBack> getMsgCallBacks(
            MessageService service) {
        // This lazily recreates the map if removeAllObservers cleared it. The same mutable map is
        // returned, so changes by the caller affect this client's observer set.
        if (callBacks == null) {
            callBacks = new HashMap<String, MessageCallBack>();
        }
        return callBacks;
    }

    /**
     * return the single client instance
     *
     * @return return value
     */
    public static synchronized AliNornevikClient getInstance() {
        return mSingle;
    }

    /**
     * set auth token.
     *
     * @param sToken token
     */
    public void setAuthToken(final String sToken) {
        this.mAccessToken = sToken;
    }

    /**
     * return auth token.
     */
    public String getAuthToken() {
        return this.mAccessToken;
    }

    /**
     * return refresh token.
     */
    public String getRefreshToken() {
        return this.mRefreshToken;
    }

    /**
     * set reftresh token.
     *
     */
    public void setRefreshToken(final String sRefreshToken) {
        this.mRefreshToken = sRefreshToken;
    }

    /**
     * auth result finish
     *
     */
    public void finishAuth() {
        // Reads the result Intent that the SamsungContext login activity stores in a static field.
        // Calling this before that activity has produced a result throws IllegalStateException,
        // not a checked exception.
        final Intent data = SamsungContext.result;
        if (data == null) {
            throw new IllegalStateException();
        }

        final String access_token = data.getStringExtra("accesstoken");
        if (access_token == null || access_token.length() == 0) {
            throw new IllegalArgumentException(
                    "Invalid result intent passed in. Missing access token.");
        }
        final String refresh_token = data.getStringExtra("refreshtoken");
        if (refresh_token == null || refresh_token.length() == 0) {
            throw new IllegalArgumentException(
                    "Invalid result intent passed in. Missing access secret.");
        }
        // Both tokens are assigned only after both checks pass. A result that is missing either
        // token leaves the previous token pair unchanged.
        mAccessToken = access_token;
        mRefreshToken = refresh_token;
    }

    public void startPushMessageService(final Context sContext) {
        if (sContext != null) {
            // getUserInfo makes a network call, so it runs on a new thread rather than the
            // caller's thread. The push service starts only if a user with a non-null uid comes
            // back.
            new Thread() {
                @Override
                public void run() {
                    User user = getUserInfo();
                    Logger.e(TAG, "uid ====== " + (user != null ? user.getUid() : null));
                    if (user != null && user.getUid() != null) {
                        // pushService url
                        PushService.actionStart(sContext.getApplicationContext(), "http://push.example:80", user.getUid(), "YOUR_APP_KEY", "YOUR_APP_SECRET", 5000000L);
                    }
                }
            }.start();
        }
    }

    public void stopPushMessageService(final Context sContext) {
        if (sContext != null) {
            PushService.actionStop(sContext);
        }
    }

    /**
     * login success.
     *
     */
    public boolean isAuthSuccess() {
        final Intent data = SamsungContext.result;
        String mToken = null, mSecretkey = null;
        if (data != null) {
            mToken = data.getStringExtra("accesstoken");
            mSecretkey = data.getStringExtra("refreshtoken");
            // Empty strings count as missing, matching the checks in finishAuth. This method only
            // inspects the Intent and never stores the tokens.
            if (null != mToken && !mToken.equals("") && null != mSecretkey
                    && !mSecretkey.equals(""))
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * reference android activity.
     *
     */
    public void startAuth(Context context) {
        // The login activity is launched only while no access token is held. Once a token is set,
        // this call does nothing, even if that token has expired.
        if (mAccessToken == null) {
            Intent it = new Intent(context, SamsungContext.class);
            it.putExtra("action", "login");
            context.startActivity(it);
        }
    }

    /**
     * create inner remote directory, parent directory must exist
     *
     * @param folderName name
     * @param parentPath parent path
     */
    public SCloudFolder makeFolder(String folderName, String parentPath) {
        // Every call re-applies the current access token before the request. A token changed by
        // setAuthToken therefore takes effect on the next call without rebuilding the helper.
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        SCloudFolder sf = apiFile.makeFolder(folderName, parentPath);
        if (sf.getCode() == 200 && "ok".equalsIgnoreCase(sf.getStatus())) {
            // The folder info lookup joins parentPath and folderName with no separator. The
            // caller's parentPath must therefore already end with the path separator. For example,
            // "/docs/" with "a" looks up "/docs/a".
            SCloudFolder folderInfo = getFolderInfo(parentPath + folderName);
            // A code of 0 from the info lookup is taken to mean the lookup itself succeeded. The
            // detailed folder is then returned with the make call's 200 code and "ok" status. Any
            // other outcome returns the raw make result.
            if (folderInfo.getCode() == 0) {
                folderInfo.setCode(sf.getCode());
                folderInfo.setStatus("ok");
                return folderInfo;
            }
        }
        return sf;
    }

    /**
     * get user info
     *
     */
    public User getUserInfo() {
        if (apiAccount == null) {
            apiAccount = new AliNornevikAccount();
        }
        apiAccount.setAccessToken(mAccessToken);
        return apiAccount.getUserInfo();
    }

    /**
     * get file list
     *
     * @param path remote string path
     */
    public SCloudFolder getList(String path) {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        return apiFile.getFileList(path, null);
    }

    /**
     * copy from path to topath
     *
     * @param fromPath remote string path
     * @param toPath   destination path
     */
    public SCloudNode copy(String fromPath, String toPath) {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        return apiFile.copy(fromPath, toPath);
    }

    /**
     * move from path to topath
     *
     * @param fromPath remote string path
     * @param toPath   destination path
     */
    public SCloudNode move(String fromPath, String toPath) {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        return apiFile.move(fromPath, toPath);
    }

    /**
     * rename file
     *
     * @param path    remote string path
     * @param newName new name
     */
    public SCloudNode rename(String path, String newName) {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        return apiFile.rename(path, newName);
    }

    /**
     * delete remote file path
     *
     * @param path remote string path
     */
    public boolean delete(String path) throws SCloudException {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        return apiFile.delete(path);
    }

    /**
     * get folder info
     *
     * @param path remote string path
     */
    public SCloudFolder getFolderInfo(String path) {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        // The cast assumes the helper returns an SCloudFolder when its flag is true. Any other
        // type throws ClassCastException.
        return (SCloudFolder) apiFile.getFolderOrFileInfo(path, true);
    }

    /**
     * get file info
     *
     * @param path remote string path
     */
    public SCloudFile getFileInfo(String path) {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        // The cast assumes the helper returns an SCloudFile when its flag is false.
        return (SCloudFile) apiFile.getFolderOrFileInfo(path, false);
    }

    /**
     * get file download url
     *
     * @param path    remote string path
     * @param name    file name
     * @param rev     custom revision
     */
    public String getDownloadURL(String path, String name, String rev)
            throws SCloudException {
        if (apiDownload == null) {
            apiDownload = new AliNornevikDownload();
        }
        apiDownload.setAccessToken(mAccessToken);
        DownloadUrlEntity downloadEntity = apiDownload.getDownloadUrl(path, name, rev);
        // Only a 302 redirect counts as success, because the download URL is carried in the
        // redirect. Any other code raises SCloudException with the server's message.
        if (downloadEntity.getCode() != 302) {
            throw new SCloudException(downloadEntity.getErrorMsg());
        }
        return downloadEntity.getDownloadUrl();
    }

    /**
     * get file version
     *
     * @param remotePath remote string path
     */
    public ArrayList<Version> getVersion(String remotePath) throws SCloudException {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        return apiFile.getHistoryFileInfo(remotePath);
    }

    /**
     * search files
     *
     * @param path     remote path
     * @param query    search query
     * @param fileNum  file num limit
     * @param isRecyle isRecyle
     */
    public SearchResult search(String path, String query, int fileNum, boolean isRecyle) {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        return apiFile.search(path, query, fileNum, isRecyle);
    }

    /**
     * get file from remote
     *
     * @param dstFile          local file
     * @param srcPath          remote path
     * @param version          file version
     * @param progressListener ProgressListener
     */
    public void getFile(File dstFile, String srcPath, String version, ProgressListener progressListener) throws SCloudException {
        if (apiDownload == null) {
            apiDownload = new AliNornevikDownload();
        }
        apiDownload.setAccessToken(mAccessToken);
        DownloadEntity downloadEntity = apiDownload.download(dstFile, srcPath, version, dstFile.getName(), progressListener);
        // Any code other than 200 is turned into SCloudException. The local file name is passed as
        // the download name, so dstFile must already name the target file.
        if (downloadEntity.getCode() != 200) {
            throw new SCloudException(downloadEntity.getErrorMsg());
        }
    }

    /**
     * get file from remote
     *
     * @param dstFile          local file
     * @param srcPath          remote path
     * @param progressListener ProgressListener
     */
    public void getFile(File dstFile, String srcPath, ProgressListener progressListener) throws SCloudException {
        if (apiDownload == null) {
            apiDownload = new AliNornevikDownload();
        }
        apiDownload.setAccessToken(mAccessToken);
        // This overload passes a null version to the download call, unlike the version-taking
        // overload.
        DownloadEntity downloadEntity = apiDownload.download(dstFile, srcPath, null, dstFile.getName(), progressListener);
        if (downloadEntity.getCode() != 200) {
            throw new SCloudException(downloadEntity.getErrorMsg());
        }
    }

    /**
     * create new file from local
     *
     * @param srcFile          local file
     * @param newName          newName
     * @param destinationPath  destination path
     * @param progressListener progressListener
     * @return createfile info
     */
    public SCloudFile putFile(File srcFile, String newName, String destinationPath,
                              ProgressListener progressListener) {
        if (apiUpload == null) {
            apiUpload = new AliNornevikUpload();
        }
        apiUpload.setAccessToken(mAccessToken);
        // This overload passes a null parent revision to the upload call.
        return apiUpload.upload(srcFile, newName, destinationPath, null, progressListener);
    }

    /**
     * create new file from local
     *
     * @param srcFile          local file
     * @param newName          newName
     * @param destinationPath  destination path
     * @param parentRev        parent revision
     * @param progressListener progressListener
     * @return createfile info
     */
    public SCloudFile putFile(File srcFile, String newName, String destinationPath,
                              String parentRev, ProgressListener progressListener) {
        if (apiUpload == null) {
            apiUpload = new AliNornevikUpload();
        }
        apiUpload.setAccessToken(mAccessToken);
        return apiUpload.upload(srcFile, newName, destinationPath, parentRev, progressListener);
    }

    /**
     * get thumbnail
     *
     * @param srcFile          local file
     * @param path             remote path
     * @param thumbnail_tpye   thumbnail type
     * @param thumbnail_format thumbnail format
     * @param progressListener ProgressListener
     */

    public SCloudFile getThumbnail(File srcFile, String path, int thumbnail_tpye, int thumbnail_format, ProgressListener progressListener) {
        if (apiDownload == null) {
            apiDownload = new AliNornevikDownload();
        }
        apiDownload.setAccessToken(mAccessToken);
        // thumbnail_format is accepted but not passed to the download call.
        return apiDownload.downloadThumbnail(srcFile, path, thumbnail_tpye, progressListener);
    }

    /**
     * get streaming info
     *
     * @param remotePath       remotePath
     * @param screenResolution screen resolution
     * @param connectionType   connection type
     */
    public StreamingInfo getStreamingInfoForVideo(String remotePath, String screenResolution, String connectionType) {
        if (apiDownload == null) {
            apiDownload = new AliNornevikDownload();
        }
        apiDownload.setAccessToken(mAccessToken);
        return apiDownload.getStreamingInfoForVideo(remotePath, screenResolution, connectionType);
    }

    /**
     * get whole folder list
     */
    public SCloudNodeList<SCloudFolder> getWholeFolderList() {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        return apiFile.getWholeFolderList();
    }

    /**
     * get delta list
     *
     * @param opSeq opSeq
     */
    public SCloudNodeList<SCloudNode> getDeltaList(int opSeq) {
        if (apiFile == null) {
            apiFile = new AliNornevikFile();
        }
        apiFile.setAccessToken(mAccessToken);
        return apiFile.getDeltaList(opSeq);
    }

    /**
     * get video thumbnail
     *
     * @param srcFile          local file
     * @param path             path
     * @param progressListener progressListener
     */
    public SCloudFile getVideoThumbnail(File srcFile, String path, ProgressListener progressListener) {
        if (apiDownload == null) {
            apiDownload = new AliNornevikDownload();
        }
        apiDownload.setAccessToken(mAccessToken);
        return apiDownload.downloadVideoThumbnail(srcFile, path, progressListener);
    }

    /**
     * get docreview
     *
     * @param path path
     */
    public DocReview getDocReview(String path) {
        if (apiDownload == null) {
            apiDownload = new AliNornevikDownload();
        }
        apiDownload.setAccessToken(mAccessToken);
        return apiDownload.downloadDocReview(path);
    }

}
