/*
 * Wraps a single cloud storage API client and the cloud agent's broadcast protocol behind one
 * process-wide instance, so callers can sign in, get a token, query account data and manage remote
 * files. Sign-in and token requests go out as broadcasts carrying this app's package name, and the
 * token that comes back is handed to the API client through setAuthToken. Most remote operations
 * first depend on the agent reporting the account available, then call the API client and turn
 * failures into null, zero or false. Thumbnails are fetched into a local cache folder and returned
 * as file streams. Uploads alone let their failures reach the caller.
 */
package com.bridatix.cloud.alibaba;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.cloud.alibaba.common.Logger;
import com.samsung.scloud.AlibabaAPI;
import com.samsung.scloud.data.SCloudFile;
import com.samsung.scloud.data.SCloudNode;
import com.samsung.scloud.data.SCloudNodeList;
import com.samsung.scloud.data.User;
import com.samsung.scloud.exception.SCloudAuthException;
import com.samsung.scloud.exception.SCloudException;
import com.samsung.scloud.exception.SCloudIOException;
import com.samsung.scloud.exception.SCloudInvalidParameterException;
import com.samsung.scloud.response.ProgressListener;
import com.sec.android.cloudagent.CloudStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** 
 * Helper for managing all Alibaba-related resources
 */

public class AlibabaCloudManager {

	protected static Logger logger = new Logger("Alibaba");

	public static final String CLOUD_ACTION_SIGNED_IN = "com.sec.android.cloudagent.ACTION_ACCOUNT_SIGNED_IN";
	public static final String CLOUD_ACTION_REQUEST_TOKEN = "com.sec.android.cloudagent.ACTION_REQUEST_TOKEN";
	public static final String CLOUD_ACTION_RESPONSE_TOKEN = "com.sec.android.cloudagent.ACTION_RESPONSE_TOKEN";
	public static final String CLOUD_ACTION_REQUEST_SIGNIN = "com.sec.android.cloudagent.ACTION_REQUEST_SIGNIN";

	public static final String CLOUD_EXTRA_RESULT = "result";
	public static final String AUTHTOKEN_KEY = "com.sec.android.cloudagent.alibaba.credential.tokenkey";
	public static final String AUTHTOKEN_SECRET = "com.sec.android.cloudagent.alibaba.credential.tokensecret";

	/**
	 * Cached thumbnails mirror the server path under this folder, each stored with a .jpg
	 * extension whatever the original type.
	 */
	private static final String ALIBABA_CLOUD_THUMBNAIL_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.sec.android.samsungcloud/cache/thumbs_1024";
	private static final String THUMBNAIL_FILE_EXTENSION = ".jpg";

	/**
	 * Holds the single shared instance; the context of the first getInstance call is the one kept.
	 */
	private static AlibabaCloudManager mAlibabaCloudManager = null;
	private AlibabaAPI mAlibabaCloudAPI = null;
	private Context mAppContext = null;

	/**
	 * Set to true by requestGetToken and changed only through setStateOfTokenBeingRequested, so it
	 * stays true until someone clears it.
	 */
	private boolean mIsTokenBeingRequested = false;
	/**
	 * Cached login id; it stays null until a lookup succeeds, so a failed lookup is retried on the
	 * next getUserId call.
	 */
	private String mUserId = null;

	private AlibabaCloudManager(Context appContext) {
		mAppContext = appContext;
		mAlibabaCloudAPI = AlibabaAPI.getInstance(appContext);
	}

	/**
	 * Later calls return the existing instance and ignore their appContext argument.
	 */
	public static AlibabaCloudManager getInstance(Context appContext) {
		if (mAlibabaCloudManager == null) {
			mAlibabaCloudManager = new AlibabaCloudManager(appContext);
		}
		return mAlibabaCloudManager;
	}

	/**
	 * Asks the Alibaba Cloud agent to start the sign-in procedure.
	 */
	public void requestSignIn() {
		logger.debug("AlibabaCloudManager::requestSignIn() called");
		Intent loginIntent = new Intent(CLOUD_ACTION_REQUEST_SIGNIN);
		loginIntent.putExtra("packageName", mAppContext.getPackageName());
		mAppContext.sendBroadcast(loginIntent);
	}

	/**
	 * Is Alibaba Cloud account signed in ?
	 * @return true if signed in
	 */
	public boolean isAlibabaCloudAccountIsSignin() {
		// Any exception from the availability check is swallowed and reported as not signed in.
		boolean bResult = false;
		try {
			bResult = CloudStore.API.isCloudAvailable(mAppContext);
			logger.debug("AlibabaCloudManager::isAlibabaCloudAccountIsSignin(), return :" + bResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	/**
	 * Request Alibaba Cloud token to communicate with Alibaba Cloud components.
	 * Token will be broadcasted from Alibaba Cloud agent module
	 * {@link #CLOUD_ACTION_RESPONSE_TOKEN}
	 */
	public void requestGetToken() {
		String packageName = mAppContext.getPackageName();
		Intent gettokenintent = new Intent(CLOUD_ACTION_REQUEST_TOKEN);
		gettokenintent.putExtra("packageName", packageName);
		logger.debug("AlibabaCloudManager::requestGetToken() : packageName " + packageName);
		mAppContext.sendBroadcast(gettokenintent);
		// The flag is raised only after the broadcast has gone out; no reply is awaited here.
		setStateOfTokenBeingRequested(true);
	}

	/**
	 * set token value which broadcasted from the Alibaba Cloud agent module.
	 * @param key  token key
	 * @param secret token secret (not used)
	 */
	public void setAuthToken(String key, String secret) {
		logger.debug("AlibabaCloudManager::setAuthToken() called");
		// Only the key reaches the API client; the secret argument is dropped.
		mAlibabaCloudAPI.setAuthToken(key);
	}

	public void setStateOfTokenBeingRequested(boolean param) {
		logger.debug("AlibabaCloudManager::setStateOfTokenBeingRequested(), param = " + param);
		mIsTokenBeingRequested = param;
	}

	public boolean getStatusOfTokenBeingRequested() {
		logger.debug("AlibabaCloudManager::getStatusOfTokenBeingRequested() returns " + mIsTokenBeingRequested);
		return mIsTokenBeingRequested;
	}

	/**
	 * 
	 * @return the Alibaba Cloud domain account's id used in Alibaba Cloud page.
	 */
	public String getUserId() {
		logger.debug("AlibabaCloudManager::getUserId(), mUserId = " + mUserId);
		// The remote lookup runs only while no id is cached and the account is available; a null
		// user makes getLoginId throw, which the catch turns into a null result.
		if (mUserId == null) {
			User user = null;
			boolean bAlibabaCloudAccountIsSignin = isAlibabaCloudAccountIsSignin();
			if (bAlibabaCloudAccountIsSignin) {
				try {
					user = mAlibabaCloudAPI.getUserInfo();
					mUserId = user.getLoginId();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		logger.debug("AlibabaCloudManager::getUserId() returns mUserId = " + mUserId);
		return mUserId;
	}

	public long getQuotaBytesTotal() {
		long retVal = 0;
		boolean bAlibabaCloudAccountIsSignin = isAlibabaCloudAccountIsSignin();
		// Each call asks the server for user info again; the result is 0 when signed out or when
		// the lookup fails, so 0 cannot tell an empty quota from an error.
		if (bAlibabaCloudAccountIsSignin) {
			try {
				retVal = mAlibabaCloudAPI.getUserInfo().getQuotaBytesTotal();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		logger.debug("AlibabaCloudManager::getQuotaBytesTotal() returns = " + retVal);
		return retVal;
	}

	public long getQuotaBytesUsed() {
		long retVal = 0;

		boolean bAlibabaCloudAccountIsSignin = isAlibabaCloudAccountIsSignin();
		if (bAlibabaCloudAccountIsSignin) {
			try {
				retVal = mAlibabaCloudAPI.getUserInfo().getQuotaBytesUsed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		logger.debug("AlibabaCloudManager::getQuotaBytesUsed() returns = " + retVal);
		return retVal;
	}

	public SCloudFile getFileInfo(String cloudId) {
		logger.info("AlibabaCloudManager::getFileInfo() called");
		SCloudFile fInfo = null;
		try {
			// Returns null when the API call throws.
			fInfo = mAlibabaCloudAPI.getFileInfo(cloudId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fInfo;
	}

	/**
	 * get SCloudNode list from Alibaba Cloud
	 */
	public SCloudNodeList<SCloudNode> getDeltaList(String alibabaCloudDeltaCursor) {
		logger.info("AlibabaCloudManager::getDeltaList() called");
		SCloudNodeList<SCloudNode> deltaList = null;
		try {
			// The cursor is passed through unchanged; null comes back when the API call throws.
			deltaList = mAlibabaCloudAPI.getDeltaList(alibabaCloudDeltaCursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deltaList;
	}

	/**
	 * Download Thumbnail Image and cached it into local storage for cursor If
	 * thumbnail exist in Alibaba Cloud, it will download thumbnail image from
	 * Alibaba Cloud If not, it will return null cursor.
	 */
	public InputStream downloadThumbnail(String serverPath, int mediaType) {
		InputStream cursor = null;
		logger.info("AlibabaCloudManager::downloadThumbnail(), download Thumbnail serverPath: " + serverPath + ",  mediaType: " + mediaType);

		// 1. Check thumbnail's cache dir
		if ((mediaType == 1) || (mediaType == 3)) {
			String fileName = serverPath;

			// Only the last dot is stripped, and only when it is not the first character. For
			// example "/Photos/cat.png" becomes "/Photos/cat", so the cache file is the folder
			// plus "/Photos/cat.jpg".
			int idx = serverPath.lastIndexOf(".");
			if (idx > 0) {
				fileName = serverPath.substring(0, idx);
			}

			String cacheFilePath = ALIBABA_CLOUD_THUMBNAIL_FOLDER + fileName + THUMBNAIL_FILE_EXTENSION;
			File cacheFile = new File(cacheFilePath);
			// An existing cache file is reused as is, with no check against the server copy.
			if (!cacheFile.exists()) {
				logger.info("AlibabaCloudManager::downloadThumbnail(), cacheFile NOT exists, " + cacheFile);

				// Create the folder, if not exists
				String folderPath = cacheFilePath.substring(0, cacheFilePath.lastIndexOf("/"));
				File folderFile = new File(folderPath);
				if (!folderFile.exists()) {
					folderFile.mkdirs();
				}
				
				// a.Make thumbnail and caching to Cache folder
				try {
					// Type 3 goes through the video thumbnail call and every other accepted type
					// through the plain one; both write straight into cacheFile.
					if (mediaType == 3) {
						mAlibabaCloudAPI.getVideoThumbnail(cacheFile, serverPath, 1, 0, new ProgressListener() {
							@Override
							public void onException(SCloudException e) {
								logger.error("AlibabaCloudManager::downloadThumbnail(), onException() - " + e.getMessage());
							}

							@Override
							public void onUpdate(String remotePath, int state, long bytesTransferred) {
								logger.error("AlibabaCloudManager::downloadThumbnail(), onUpdate() - " + remotePath + ", statusTransferOngoing: " + state + ", progress: " + bytesTransferred);
							}
						});
					} else {
						mAlibabaCloudAPI.getThumbnail(cacheFile, serverPath, 1, 0, new ProgressListener() {
							@Override
							public void onException(SCloudException e) {
								logger.error("AlibabaCloudManager::downloadThumbnail(), onException() - " + e.getMessage());
							}

							@Override
							public void onUpdate(String remotePath, int state, long bytesTransferred) {
								logger.error("AlibabaCloudManager::downloadThumbnail(), onUpdate() - " + remotePath + ", statusTransferOngoing: " + state + ", progress: " + bytesTransferred);
							}
						});
					}
				} catch (SCloudInvalidParameterException e) {
					logger.error(e.getMessage());
				} catch (SCloudAuthException e) {
					logger.error(e.getMessage());
				} catch (SCloudIOException e) {
					logger.error(e.getMessage());
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			} else {
				logger.info("AlibabaCloudManager::downloadThumbnail(), cacheFile exists, " + cacheFile);
			}

			try {
				// b.After caching, bring a stream to the cached Thumbnail file
				logger.info("AlibabaCloudManager::downloadThumbnail(), cacheFilePath = " + cacheFilePath);
				// If the download left no file, this throws, the exception is logged, and null is
				// returned. A stream that is returned belongs to the caller, who must close it.
				FileInputStream fs = new FileInputStream(cacheFilePath);
				cursor = fs;
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		return cursor;
	}

	public String createDirectory(String parentId, String folderName) {
		logger.info("AlibabaCloudManager::createDirectory(), parentId = " + parentId + ", folderName = " + folderName);
		String cloudId = null;
		try {
			// The API takes the name first and the parent second, the reverse of this method's
			// parameters.
			cloudId = mAlibabaCloudAPI.makeFolder(folderName, parentId).getId();
		} catch (SCloudException e) {
			e.printStackTrace();
		}
		logger.info("AlibabaCloudManager::createDirectory(), returned cloudId = " + cloudId);
		return cloudId;
	}

	public boolean delete(String path) {
		boolean isDeleted = false;
		try {
			// Only the three listed SCloud exceptions are caught and give false; other exceptions
			// reach the caller.
			isDeleted = mAlibabaCloudAPI.delete(path);
			logger.info("AlibabaCloudManager::delete(), path = " + path + ", isDeleted = " + isDeleted);
		} catch (SCloudInvalidParameterException e) {
			e.printStackTrace();
		} catch (SCloudAuthException e) {
			e.printStackTrace();
		} catch (SCloudIOException e) {
			e.printStackTrace();
		}
		return isDeleted;
	}
	
	public String getDownloadURL(String filePath) {
		String downloadURL = null;
		try {
			// Returns null when the API call throws.
			downloadURL = mAlibabaCloudAPI.getDownloadURL(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return downloadURL;
	}

	public void upload(File sourcefile, String serverPath, boolean overwrite, final StreamProgressListener progressListener) throws SCloudException {
		// The size is read once before the transfer starts, and every progress update is scaled
		// against it.
		final long fileLength = sourcefile.length();

		ProgressListener listener = new ProgressListener() {
			@Override
			public void onUpdate(String filePath, int state, long progress) {

				logger.info("AlibabaCloudManager::upload onUpdate(), file = " + filePath + ", statusTransferOngoing = " + state + ", progress = " + progress);
				// Zero-length files and a null listener forward nothing. For example, with
				// fileLength 2000 and progress 25, the listener receives 500 bytes.
				if ((progressListener != null) && (fileLength > 0)) {
					// progress is a percentage of the file length
					long bytesTransferred = (fileLength * progress) / 100;
					progressListener.bytesTransferred(bytesTransferred);
				}

			}

			@Override
			public void onException(SCloudException e) {
				logger.error("AlibabaCloudManager::upload onException() e : " + e.getMessage());
			}
		};

		// Unlike the other operations here, upload failures are not caught; SCloudException
		// propagates to the caller, and an upload that the API reports failed (null) throws one.
		if (mAlibabaCloudAPI.putFile(sourcefile, serverPath, overwrite, "", listener) == null) {
			throw new SCloudIOException("upload of " + sourcefile.getName() + " failed");
		}
	}

	/**
	 * rename as Alibaba Cloud filename rule
	 */
	public boolean rename(String serverPath, String newName, boolean overwrite) {
		try {
			// Any SCloudException gives false; otherwise the rename counts as done, since its
			// return value is not checked.
			mAlibabaCloudAPI.rename(serverPath, newName, overwrite);
		} catch (SCloudException e) {
			logger.error("AlibabaCloudManager::rename() return false");
			e.printStackTrace();
			return false;
		}
		logger.error("AlibabaCloudManager::rename() return true");
		return true;
	}

	public boolean copy(String from, String to) {
		boolean retVal = true;
		logger.error("AlibabaCloudManager::copy(), from = " + from + ", to = " + to);
		try {
			// Success means only that no SCloudException was thrown; the third argument is always
			// true here.
			mAlibabaCloudAPI.copy(from, to, true);
		} catch (SCloudException e) {
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

	public boolean move(String from, String to) {
		boolean retVal = true;
		logger.error("AlibabaCloudManager::move(), from = " + from + ", to = " + to);
		try {
			// As in copy, the result is false only when an SCloudException is thrown, and the
			// third argument is always true.
			mAlibabaCloudAPI.move(from, to, true);
		} catch (SCloudException e) {
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

}
