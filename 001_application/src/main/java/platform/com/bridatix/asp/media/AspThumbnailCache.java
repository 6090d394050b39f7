/*
 * Keeps a disk cache of thumbnail JPEGs, each paired with a hidden file holding a serialized
 * ImageInfo, plus an in-memory map from a "mediaType_contentId" key to a cache entry. getInstance
 * sizes the cache limit from free space on the data partition, allocates the shared read buffers
 * and calls init, which picks the base directory. putFile reserves a key in the map so only one
 * caller downloads it, streams the bytes to a per-thread temp file, checks that the bytes decode
 * as an image, moves the file into place, writes the info file and records the entry. Lookups go
 * through lckGetFileImageInfo, which reloads entries from disk on a miss. cleanOversizeCache
 * deletes the files with the oldest modification time, and getFileFromKey refreshes that time on
 * each hit. Smaller "st" thumbnails live in the same directory but never enter the map.
 */
package platform.com.bridatix.asp.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.util.AspFileUtilsSLPF;
import platform.com.bridatix.asp.util.CMHServiceInterface;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import uicommon.com.bridatix.asp.util.FileImageInfo;
import uicommon.com.bridatix.asp.util.Log;

public class AspThumbnailCache {
	// ============================================================================================
	// Constants
	// ============================================================================================
	private static final String TAG = "mfl_AspThumbnailCache";

	/**
	 * Decides which error and verbose messages putFile writes.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_CACHE;

	/** If the low memory situation is heavy, then delete the oldest files to obtain the new one.
	 * 	|<-  NoneRemoveSize    ->|
		|<-           MaxSize          ->|
		||||||||||||||||||||||||||||||||||
	 * 
	 */
	public static final boolean USE_AUTO_THUMBNAIL_CACHE = true;

	public static final boolean USE_SMALL_THUMBNAIL_DOWNLOADING = true;

	/**
	 * Static, but init rewrites it on each call; putFile reads it to decide whether to write the
	 * data path into the media store's thumb_data column.
	 */
	public static boolean USE_DCIM_THUMBNAIL_CACHE = false;

	/**
	 * Guards every read and write of mInfoCache, and callers of getThumbInfo must hold it.
	 */
	private final ReentrantLock mMapLock;
	/**
	 * An entry is either a reservation (objPrefetchImg set, objInfo null) or a finished entry
	 * (objInfo set).
	 */
	private final HashMap<String, ThumbnailInfo> mInfoCache;

	// Manages data file and info file as follows
	// .1_21399.info
	// 1_21399.jpg
	private static final String DATA_FILE_SUFFIX = ".jpg";
	/**
	 * Uses the same suffix as data files, so a small thumbnail differs only by its "st" prefix:
	 * "st1_21399.jpg" next to "1_21399.jpg".
	 */
	private static final String STHUMB_FILE_SUFFIX = ".jpg";
	private static final String INFO_FILE_SUFFIX = ".info";
	private static final String THUMB_CACHE_DIR = "thumb_cache";
	/**
	 * 15 minutes in milliseconds (900000); checkOversizeCacheInterval runs a cleanup at most this
	 * often.
	 */
	public static final long INTERVAL_CACHESIZE_CHECK = 15 * 60 * 1000;
	public static final int MEANINGFUL_IMAGE_SIZE_THRESHOLD = 200;
	/**
	 * Size of the buffer allocated on the spot when all shared read buffers are in use.
	 */
	private static final int BUFF_SIZE_FAST = 4096;

	// ============================================================================================
	// Fields
	// ============================================================================================
	private static AspThumbnailCache sInstance = null;

	private File mBaseDir;
	private File mAutoDownloadDir;
	/**
	 * Default values only; the constructor overwrites both fields.
	 */
	public int mMaxSize = 1000 * 1024 * 1024;
	public int mNormalSize = mMaxSize;
	/**
	 * Read without a lock by checkOversizeCacheInterval, so volatile; the starting value of 0
	 * makes the first putFile run a size check.
	 */
	private volatile long mLastTimeCacheCheck = 0;
	public static boolean mNeedCacheSizeCheck = false;

	public static final boolean NEED_THUMB_DATA_UPDATE = true;
	public static final String DCIM_THUMB_CACHE_DIR = "/storage/emulated/0/DCIM/.cloudthumbnails";
	private Context mContext = null;

	private AspThumbnailCache(int maxSize) {
		mMaxSize = maxSize;
		// The target size that cleanOversizeCache shrinks the cache to, for example 600 MiB max
		// giving 400 MiB; 600 MiB times 2 still fits in an int before the division.
		mNormalSize = maxSize * 2 / 3;
		mMapLock = new ReentrantLock();
		mInfoCache = new HashMap<String, ThumbnailInfo>(10000);
	}

	public static int MIN_WIDTH = 70;

	/**
	 * Synchronized, so only one instance and one set of shared buffers is ever built. The limit is
	 * 10% of free bytes, clamped to the range 200 MiB to 600 MiB: 4 GiB free gives about 410 MiB,
	 * 1 GiB free gives 102 MiB and is raised to 200 MiB. If StatFs throws, the free count stays 0
	 * and the limit becomes 200 MiB.
	 */
	public synchronized static AspThumbnailCache getInstance(Context context) {
		if(sInstance == null) {
			StatFs statFs =
					new StatFs(Environment.getDataDirectory().getAbsolutePath());
			long availableBlockCount = 0;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// The long getters exist only from API 18 on; the older branch casts the first
					// operand to long so the product is computed without int overflow.
					availableBlockCount = statFs.getAvailableBlocksLong()*statFs.getBlockSizeLong();
				}
				else {
					availableBlockCount = (long) statFs.getAvailableBlocks()*statFs.getBlockSize();
				}
			} catch (Exception ex) {
				ex.printStackTrace();		
			}
			// A double-to-int cast saturates at Integer.MAX_VALUE, so a very large free space
			// still ends up clamped to MaxSize below.
			int newSize = (int)(availableBlockCount*0.1 );
			int MaxSize = 600*1024*1024;
			int MinSize = 200*1024*1024;
			
			if (newSize > MaxSize)
				newSize = MaxSize;
			else if (newSize < MinSize)
				newSize = MinSize;

			sInstance = new AspThumbnailCache(newSize);
						
			// The shared buffers must exist before any putFile call; each one is
			// StaticReadyBuff.FSZ bytes.
			sReadyBytes = new ArrayList<StaticReadyBuff>(READYBUFF_COUNT);
			for(int nCnt= 0; nCnt< READYBUFF_COUNT; nCnt++)
			{
				StaticReadyBuff tmpBlock = new StaticReadyBuff();
				tmpBlock.bUse = false;
				tmpBlock.buff =new byte[StaticReadyBuff.FSZ];
				sReadyBytes.add(tmpBlock);
			}			
		
			// The stored context is later used for content resolver queries and updates, so init
			// must run before copyCahedOnlyBitmap or putFile.
			sInstance.init(context);
		}
		return sInstance;
	}

	public boolean checkExternalCloudDirectory() {
		// Returns false only in gateway delta-update mode when the DCIM folder is missing and
		// mkdir fails; mBaseDir is switched to that folder only when this call created it.
		boolean bRet = true;
		if (IASPApplication2.isCloudGateway() && CMHServiceInterface.bUseCMHDeltaUpdate) {
			File tmpFile = new File(DCIM_THUMB_CACHE_DIR);
			if (!tmpFile.exists()) {
				if (tmpFile.mkdir()) {
					mBaseDir = tmpFile;
				} else {
					bRet = false;
				}
			}
		}
		return bRet;
	}

	public void init(Context context) {
		mContext = context;
		Log.i("INFO", "cache thumbnail init");
		// The same condition as checkExternalCloudDirectory decides whether thumbnails go to the
		// shared DCIM folder or to the app's private directory.
		if (IASPApplication2.isCloudGateway() && CMHServiceInterface.bUseCMHDeltaUpdate) {
			USE_DCIM_THUMBNAIL_CACHE = true;
		} else {
			USE_DCIM_THUMBNAIL_CACHE = false;
		}

		if (USE_DCIM_THUMBNAIL_CACHE) {
			// if cloudgateway, system thumbnail will be updated with this path
			mBaseDir = new File(DCIM_THUMB_CACHE_DIR);
			if (!mBaseDir.exists()) {
				mBaseDir.mkdir();
			}
		} else {
			// getDir creates the private directory if needed and returns it.
			mBaseDir = context.getDir(THUMB_CACHE_DIR, Context.MODE_PRIVATE);
		}
		Log.i("INFO", "cache thumbnail init end...");
	}

	public File getCacheDir() {
		return mBaseDir;
	}



	// ====================================
	// Mutex Process
	// ====================================

	private class ThumbnailInfo {
		/**
		 * Exactly one of the two fields is non-null: the first constructor makes a reservation,
		 * the second a finished entry, and updateFile turns a reservation into a finished entry.
		 */
		public FileImageInfo objInfo;
		public ImageInfo objPrefetchImg;

		public ThumbnailInfo(ImageInfo objImg) {// prefetching for reserve
			objInfo = null;
			objPrefetchImg = objImg;
		}

		public ThumbnailInfo(FileImageInfo objInfo) {// given
			this.objInfo = objInfo;
			objPrefetchImg = null;
		}

		public void updateFile(File objFile) {// after extracting
			// Builds the finished info from the reserved ImageInfo, so it must run on a
			// reservation or on an entry just built from an ImageInfo.
			objInfo = new FileImageInfo(objPrefetchImg, objFile);
			objPrefetchImg = null;
		}
	}

	// called from places with LCK
	private ThumbnailInfo getThumbInfo(String key)
	{
		// Does no locking itself; every caller in this class holds mMapLock around it.
		return mInfoCache.get(key);
	}

	private FileImageInfo lckGetFileImageInfo(String key)
	{
		FileImageInfo objRet = null;
		mMapLock.lock();
		try{
			ThumbnailInfo thumnailInfo = getThumbInfo(key);
			if (thumnailInfo != null) { // I found information
				objRet = thumnailInfo.objInfo;
				// the file may have been removed in the background after the entry was found
				if (objRet != null
						&& (objRet.getFile() == null
						|| objRet.getFile().exists() == false)) {
					Log.e(TAG, "lckGetFileImageInfo: no jpg file => delete item " + key);
					mInfoCache.remove(key);
					objRet = null;
				}
			}
			else
			{
				// first time looking => read field.
				final File dataFile = getDataFile(key);
				final File infoFile = getInfoFile(key);
               if (dataFile.exists() && infoFile.exists())
               {
            	   FileImageInfo fileImgInfo = new FileImageInfo(infoFile, dataFile);
				   ThumbnailInfo thumInfo = new ThumbnailInfo(fileImgInfo);
            	   mInfoCache.put(key, thumInfo);
            	   objRet = fileImgInfo;
               }
			}
		}
		finally {
			mMapLock.unlock();
		}
		return objRet;
	}

	private boolean lckCheckItemDeleted(String key)
	{
		mMapLock.lock();
		try {
			ThumbnailInfo objInfo = getThumbInfo(key);
			if (objInfo == null)
			{
				return true;
			}
		}
		finally {
			mMapLock.unlock();
		}
		return false;
	}

	private boolean lckReserveThumbnailWork(String key, ImageInfo imageInfo)
	{
		mMapLock.lock();
		try {
			ThumbnailInfo objInfo = null;
			objInfo = getThumbInfo(key);
			// Work is not registered if it exists, and registered if it does not.
			if (objInfo == null)
			{
				ThumbnailInfo newInfo = new ThumbnailInfo(imageInfo); // mark as reserved
				mInfoCache.put(key, newInfo);
				return true;
			}
			else
			{
				return false;
			}
		}
		finally {
			mMapLock.unlock();
		}
	}

	private FileImageInfo lckCheckPreviousWorkDone(String key)
	{
		mMapLock.lock();
		try
		{
			final ThumbnailInfo info = getThumbInfo(key);
			if (info != null
					&& info.objInfo != null) {
				return info.objInfo;
			}
			else {
				return null;
			}
		}
		finally {
			mMapLock.unlock();
		}
	}

	private FileImageInfo lckPostUpdateThumbInfo(String key, ImageInfo imageInfo, File destFile)
	{
		mMapLock.lock();
		try {
			final ThumbnailInfo info = getThumbInfo(key);
			ThumbnailInfo infoUpdated = null;
			if (info != null && info.objPrefetchImg != null)
			{
				// this occurs when a reservation was made
				infoUpdated = info;
				infoUpdated.updateFile(destFile);
			}
			else
			{
				// no entry in the map yet, so add one
				infoUpdated = new ThumbnailInfo(imageInfo);
				infoUpdated.updateFile(destFile);
				mInfoCache.put(key, infoUpdated);
			}
         return infoUpdated.objInfo;
		}
		finally {
			mMapLock.unlock();
		}
	}

	private void lckClearAllItemsFromMap()
	{
		mMapLock.lock();
		try
		{
			mInfoCache.clear();
		}
		finally {
			mMapLock.unlock();
		}
	}

	private void lckDeleteItemFromMap(String key)
	{
		mMapLock.lock();
		try
		{
			mInfoCache.remove(key);
		}
		finally {
			mMapLock.unlock();
		}
	}

	private void deleteRelatedFile(String key)
	{
		File infoFile = getInfoFile(key);
		if (infoFile != null && infoFile.exists()) {
			File dataFile = getDataFile(key);
			try {
				infoFile.delete();
				dataFile.delete();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// ====================================
	// OPERATIONS
	// ====================================
	public void setDevicePrefetchList(int deviceId, ArrayList<ImageInfo> sortedImageInfos) {
		// The method does nothing beyond this flag check.
		if (!USE_AUTO_THUMBNAIL_CACHE) return;
	}

	public void clearDevicePrefetchList(int deviceId) {
		// Removes only finished entries whose ImageInfo carries the given device id, together with
		// their files. Reservations and files never loaded into the map are left alone. Removal
		// goes through the iterator so the loop can keep walking the map.
		if (!USE_AUTO_THUMBNAIL_CACHE) return;
		if (mInfoCache == null || mInfoCache.isEmpty()) return;
		mMapLock.lock();
		try
		{
			Iterator<Map.Entry<String, ThumbnailInfo>> iter = mInfoCache.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String, ThumbnailInfo> pair = iter.next();
				String strKey = pair.getKey();
				ThumbnailInfo thumnailInfo = pair.getValue();
				if (thumnailInfo == null || thumnailInfo.objInfo == null) continue;
				ImageInfo objImg = thumnailInfo.objInfo.getImageInfo();
				if (objImg != null && objImg.getDeviceId() == deviceId)
				{
					deleteRelatedFile(strKey);
					iter.remove();
				}
			}
		}
		finally {
			mMapLock.unlock();
		}

	}

	/**
	 * @param imageInfo - ImageInfo object to retrieve from the cache
	 * @return FileImageInfo object, null if not in cache (will need to cache this file)
	 */
	public FileImageInfo getFile(ImageInfo imageInfo) {
		// Goes through getFileFromKey, so a hit also refreshes the file's modification time.
		String key = generateKey(imageInfo);
		return getFileFromKey(key);
	}

	public FileImageInfo getCachedOnly(long contentId, int mediaType) {
		// Unlike getFileFromKey this does not refresh the modification time, so reads through this
		// path do not delay the file's removal by cleanOversizeCache.
		String key = generateKey(contentId, mediaType);
		FileImageInfo result = lckGetFileImageInfo(key);
		if (result == null
				|| result.getImageInfo() == null
				|| result.getFile() == null
				|| result.getFile().exists() == false)
			result = null;
		return result;
	}

	public String getCachedOnlyBitmapPath(long contentId, int mediaType)
	{
		String strRet = null;
		FileImageInfo fileInfo = getCachedOnly(contentId, mediaType);
		if (fileInfo != null) {
			try {
				File file = fileInfo.getFile();
				strRet = file.getAbsolutePath();
			}
			catch (Exception ex) {
			}
		}
		return strRet;

	}

	public void restoreTmpThumbnail(long nGaraId, long nNewId, ContentValues values)
	{
		try
		{
			String oldKey = generateKey(nGaraId, 1);
			String newKey = generateKey(nNewId, 1);
			File tmpJpgFile = new File(mBaseDir, "c2c_" + oldKey +  DATA_FILE_SUFFIX);
			File tmpInfoFile = new File(mBaseDir, "." + "c2c_" + oldKey +  INFO_FILE_SUFFIX);

			File destFile = getDataFile(newKey);
			File infoFile = getInfoFile(newKey);
			if (tmpJpgFile.exists() && tmpInfoFile.exists())
			{
				AspFileUtilsSLPF.copyFile(tmpJpgFile, destFile);

				ImageInfo oldImageInfo = new FileImageInfo(tmpInfoFile, tmpJpgFile).getImageInfo();
				ImageInfo newImageInfo = new ImageInfo();
				newImageInfo.setDeviceId(oldImageInfo.getDeviceId());
				// The id is narrowed to int, so ids above Integer.MAX_VALUE wrap.
				newImageInfo.setContentId((int)nNewId);
				newImageInfo.setFullWidth(oldImageInfo.getFullWidth());
				newImageInfo.setThumbWidth(oldImageInfo.getThumbWidth());
				newImageInfo.setThumbHeight(oldImageInfo.getThumbHeight());
				newImageInfo.setMediaType(1);
				newImageInfo.setFullHeight(oldImageInfo.getFullHeight());

				ObjectOutputStream objectOutputStream = null;
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(infoFile);
					objectOutputStream = new ObjectOutputStream(fos);
					objectOutputStream.writeObject(newImageInfo);
				} catch (Exception e) {
				} finally {
					IOUtils.closeQuietly(objectOutputStream);
					IOUtils.closeQuietly(fos);
				}

				lckPostUpdateThumbInfo(newKey, newImageInfo, destFile);
				tmpJpgFile.delete();
				tmpInfoFile.delete();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean copyCahedOnlyBitmap(long contentId, long copyId, int mediaType, int nOrgDevId, int nNewDevId, boolean bRestoreLater, int orientation) {
		// Copies the thumbnail of contentId to the key of copyId, choosing a case by device id 1.
		// When neither id is 1, the cached pair is copied with the new device id. When the source
		// is 1, the image is decoded from its local path and re-encoded. When the target is 1, the
		// media store row is pointed at the cached file. Every path ends by returning true.
		try
		{
			if (nOrgDevId != 1 && nNewDevId!= 1) {
				FileImageInfo fileInfo = getCachedOnly(contentId, mediaType);
				try
				{
					if (fileInfo != null) {
						File file = fileInfo.getFile();
						file.getAbsolutePath();
						
						String key = generateKey(copyId, mediaType);
						File destFile = getDataFile(key);
						AspFileUtilsSLPF.copyFile(file, destFile);
						ImageInfo newImageInfo = new ImageInfo(fileInfo.getImageInfo());
						newImageInfo.setContentId((int)copyId);
						newImageInfo.setDeviceId(nNewDevId);
						ObjectOutputStream objectOutputStream = null;
						FileOutputStream fos = null;
						final File infoFile = getInfoFile(key);
						try {
							fos = new FileOutputStream(infoFile);
							objectOutputStream = new ObjectOutputStream(fos);
							objectOutputStream.writeObject(newImageInfo);
						} catch (Exception e) {
						} finally {
							IOUtils.closeQuietly(objectOutputStream);
							IOUtils.closeQuietly(fos);
						}

						lckPostUpdateThumbInfo(key, newImageInfo, destFile);

						// Keeps "c2c_" copies under the copyId key so restoreTmpThumbnail can
						// later move them to a final id.
						if (bRestoreLater) {
							File tmpJpgFile = new File(mBaseDir, "c2c_" + key + DATA_FILE_SUFFIX);
							File tmpInfoFile = new File(mBaseDir, "." + "c2c_" + key + INFO_FILE_SUFFIX);
							AspFileUtilsSLPF.copyFile(destFile, tmpJpgFile);
							AspFileUtilsSLPF.copyFile(infoFile, tmpInfoFile);
						}
					}
				} catch(Exception ex) {
				}
			} else if (nOrgDevId == 1) {
				Bitmap bmpOrg = null;
				String[] PROJECTION = new String[] { "_data" };
				String key = generateKey(copyId,  mediaType);

				File destFile = getDataFile(key);

				// Looks up the local file path of contentId, using the _data column of the app's
				// media store.
				final Cursor cursor = mContext.getContentResolver().query(ASPMediaStore.Files.CONTENT_URI, PROJECTION, "_id = ?",
						new String[]{contentId+""}, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					final String path = cursor.getString(0);
					Log.i("THUMB", "copy thumbnail local path="+path);
					if (!TextUtils.isEmpty(path)) {
						bmpOrg = BitmapFactory.decodeFile(path);
						if (orientation > 0 && bmpOrg != null) {
							Matrix matrix = new Matrix();
							// orientation is a rotation in degrees; it is applied only when
							// positive.
							matrix.postRotate(orientation);

							Bitmap bmpTmp = Bitmap.createScaledBitmap(bmpOrg,  bmpOrg.getWidth(),  bmpOrg.getHeight(), true);
							Bitmap rotatedBitmap = Bitmap.createBitmap(bmpTmp,  0,  0,  bmpTmp.getWidth(),  bmpTmp.getHeight(),  matrix,  true);
							bmpOrg.recycle();
							bmpOrg = rotatedBitmap;
							bmpTmp.recycle();
						}
						if (bmpOrg != null) {
							Log.i("THUMB", "decode first");
							int bmpWidth = bmpOrg.getWidth();
							int bmpHeight = bmpOrg.getHeight();
							// Clamping to 1 keeps the division below from dividing by zero.
							if (bmpWidth <= 0)
								bmpWidth = 1;
							if (bmpHeight <= 0)
								bmpHeight = 1;

							// Caps the width at 600 and keeps the aspect ratio: a 1200x900 image
							// gives 600x450 (600*900/1200), while a 400x300 image keeps its size.
							int extractWidth = (bmpWidth >600)? 600: bmpWidth;
							int extractHeight = bmpHeight;
							if (extractWidth >= 600) {
								extractHeight = extractWidth * bmpHeight / bmpWidth;
							}

							// Because the ratio matches the source, extractThumbnail only scales
							// here and crops nothing.
							Bitmap bmpTmp = ThumbnailUtils.extractThumbnail(bmpOrg, extractWidth, extractHeight);
							ByteArrayOutputStream bis = new ByteArrayOutputStream();
							if (bmpTmp != null) {
								bmpTmp.compress(Bitmap.CompressFormat.JPEG, 90, bis);
							}
							FileOutputStream fos = null;
							try {

								fos = new FileOutputStream(destFile);
								fos.write(bis.toByteArray());
							} catch (Exception e) {
							} finally {
								IOUtils.closeQuietly(bis);
								IOUtils.closeQuietly(fos);
							}
							Log.i("THUMB", "copy data second");

							// Records the decoded full size and the written thumbnail size, so
							// later readers know both without decoding.
							ImageInfo newImageInfo = new ImageInfo();
							newImageInfo.setDeviceId(nNewDevId);
							newImageInfo.setContentId((int)copyId);
							newImageInfo.setFullWidth(bmpWidth);
							newImageInfo.setThumbWidth(extractWidth);
							newImageInfo.setThumbHeight(extractHeight);
							newImageInfo.setMediaType(mediaType);
							newImageInfo.setFullHeight(bmpHeight);

							ObjectOutputStream objectOutputStream = null;
							final File infoFile = getInfoFile(key);
							try {
								fos = new FileOutputStream(infoFile);
								objectOutputStream = new ObjectOutputStream(fos);
								objectOutputStream.writeObject(newImageInfo);
							} catch (Exception e) {
							} finally {
								IOUtils.closeQuietly(objectOutputStream);
								IOUtils.closeQuietly(fos);
							}

							lckPostUpdateThumbInfo(key, newImageInfo, destFile);
							Log.i("THUMB", "update data third");
							if (bmpOrg != null && !bmpOrg.isRecycled())
								bmpOrg.recycle();
							if (bmpTmp != null && !bmpTmp.isRecycled())
								bmpTmp.recycle();
							if (bRestoreLater) {
								File tmpJpgFile = new File(mBaseDir, "c2c_" + key + DATA_FILE_SUFFIX);
								File tmpInfoFile = new File(mBaseDir, "." + "c2c_" + key + INFO_FILE_SUFFIX);
								AspFileUtilsSLPF.copyFile(destFile, tmpJpgFile);
								AspFileUtilsSLPF.copyFile(infoFile, tmpInfoFile);
							}
						}
					}
				}
				if (cursor != null)
					cursor.close();
			} else if (nNewDevId == 1) {
				// Only a cached thumbnail leads to the media store update; otherwise this branch
				// changes nothing.
				String strRet = null;

				FileImageInfo fileInfo = getCachedOnly(contentId, mediaType);
				if (fileInfo != null) {
					try {
						File file = fileInfo.getFile();
						strRet = file.getAbsolutePath();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					ContentValues updatevalues = new ContentValues();
					// Both thumb_data and _data of row copyId are set to the cached file path,
					// which is null if reading the path failed.
					updatevalues.put("thumb_data", strRet);

					updatevalues.put("_data", strRet);
					mContext.getContentResolver().update(CloudGatewayMediaStore.Files.CONTENT_URI, updatevalues, "_id = ?", new String[]{""+copyId});
					return true;
				}

			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}


	public Bitmap getCachedOnlyBitmap(long contentId, int mediaType, BitmapFactory.Options bitmapOptions) {
		// Same as the two-argument overload but decodes with the given options, for example for
		// sampling; it returns null on a miss or a decode failure.
		Bitmap bmpRet = null;
		FileImageInfo fileInfo = getCachedOnly(contentId, mediaType);
		if (fileInfo != null) {
			try {
				File file = fileInfo.getFile();
				bmpRet =  BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
			}
			catch (Exception ex) {
			}
		}
		return bmpRet;
	}

	public Bitmap getFastThumbnailForSinglAPK(ContentResolver cr, long dbId, int mediatype,
											  int kind, int desiredScaledWidth,
											  int desiredScaledHeight, BitmapFactory.Options bitmapOptions, int nDevID, boolean bForceToChange)
	{
		// Order of sources: the small "st" file (skipped when bForceToChange), then the cached
		// thumbnail when nDevID > 1, otherwise the gateway's thumbnail API. A result loaded
		// without error makes sure a small file exists, and the small file is the last fallback
		// when everything returns null. When not forced, an existing small file is returned even
		// if a larger size was asked for.
		Bitmap thumbResult = null;

		if (!bForceToChange)
		{
			Bitmap bmpSmall = getCachedSmallThumbnail(dbId, mediatype);
			if (bmpSmall != null) return bmpSmall;
		}


		Bitmap thumbnail = null;
		if (nDevID > 1)
			thumbnail = getCachedOnlyBitmap(dbId, mediatype, bitmapOptions);
		// Without a cached bitmap, ask the gateway for the thumbnail.
		boolean bLoadFailed = false;
		if (thumbnail != null) {
			try {
				if (desiredScaledWidth > 0 && desiredScaledHeight > 0) {
					// extractThumbnail center-crops to the requested size; the source is recycled
					// only when a new bitmap came back, so the returned bitmap is never recycled.
					thumbResult = ThumbnailUtils.extractThumbnail(thumbnail, desiredScaledWidth, desiredScaledHeight);
					if (thumbResult != thumbnail)
						thumbnail.recycle();
				}
				else {
					thumbResult = thumbnail;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				bLoadFailed = true;
			}
		}
		else {
			try {
				thumbResult = CloudGatewayThumbnailUtils.getThumbnailBitmap(cr, mediatype, dbId, null, kind, desiredScaledWidth, desiredScaledHeight, false, bitmapOptions);
			} catch (Exception ex) {
				ex.printStackTrace();
				bLoadFailed = true;
			}
		}

		// The small thumbnail is only saved when loading succeeded.
		if (!bLoadFailed) {
			boolean bExistSmall = false;

			try {
				// The small file uses the same "st" name as getCachedSmallThumbnail and
				// putSmallThumbnailFile.
				File file = getThumbFile("st" + mediatype + "_" + dbId);
				bExistSmall = file.exists();
				
			} catch (Exception ex) {
			}

			try {

				if (!bExistSmall && thumbResult != null)
				{
					// A MIN_WIDTH square crop (70x70) saved as JPEG at quality 90.
					Bitmap smallTempBitmap = ThumbnailUtils.extractThumbnail(thumbResult, MIN_WIDTH, MIN_WIDTH);
					File file = getThumbFile("st" + mediatype + "_" + dbId);
					FileOutputStream thumbnailOS = new FileOutputStream(file);
					if (smallTempBitmap != null) {
						smallTempBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailOS);
						smallTempBitmap.recycle();
					}
					thumbnailOS.flush();
					thumbnailOS.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (thumbResult == null) {
			// Also covers the forced case, where the small file was not tried first.
			Bitmap bmpSmall = getCachedSmallThumbnail(dbId, mediatype);
			if (bmpSmall != null)
				thumbResult = bmpSmall;
		}

		return thumbResult;
	}


	// Shared read buffers reused by putFile; a buffer is taken while bUse is set.
	private static final int READYBUFF_COUNT = 4;
	/**
	 * bUse marks a buffer as taken and is only read or written while synchronized on sReadyBytes.
	 * FSZ is 128 KiB, so four buffers take 512 KiB for the process lifetime.
	 */
	private static class StaticReadyBuff
	{
		public static final int FSZ = 131072;
		public byte[] buff = null;
		public boolean bUse = false;
	}
	public static ArrayList<StaticReadyBuff> sReadyBytes = null;


	/**
	 * 
	 * @param contentId
	 * @param mediaType
	 * @return already got bitmap or null
	 */
	public Bitmap getCachedOnlyBitmap(long contentId, int mediaType) {
		// Decodes the cached data file at full size, with no options; returns null on a miss or a
		// decode failure.
		Bitmap bmpRet = null;
		FileImageInfo fileInfo = getCachedOnly(contentId, mediaType);
		if (fileInfo != null) {
			try {
				File file = fileInfo.getFile();
				bmpRet =  BitmapFactory.decodeFile(file.getAbsolutePath());
			}
			catch (Exception ex) {
			}
		}
		return bmpRet;
	}
    public Bitmap getCachedSmallThumbnail(long contentId, int mediaType) {
    	// Reads the "st" file straight from disk; the map is not used, and cleanOversizeCache or
    	// clearCache can delete these files like any other.
    	Bitmap bmpRet = null;
    	try {
			File file = getThumbFile("st" + mediaType + "_" + contentId);
    		if (file.exists())
    		{
    			bmpRet =  BitmapFactory.decodeFile(file.getAbsolutePath());
    		}
		} catch (Exception ex) {
		}
		return bmpRet;
    }
	/**
	 * @param contentId
	 * @param mediaType
	 * @return FileImageInfo object, null if not in cache (will need to cache this file)
	 */
	public FileImageInfo getFile(long contentId, int mediaType) {
		// Builds the key from the id and type directly; otherwise the same as getFile(ImageInfo).
		String key = generateKey(contentId, mediaType);
		return getFileFromKey(key);
	}

	private FileImageInfo getFileFromKey(String key) {
		// A hit sets the data file's modification time to now, and cleanOversizeCache deletes
		// files with the oldest times first, so recently used thumbnails survive longer. Only the
		// data file is touched; the info file keeps its own time.
		FileImageInfo result = lckGetFileImageInfo(key);
		if (result == null
				|| result.getImageInfo() == null
				|| result.getFile() == null
				|| result.getFile().exists() == false)
			result = null;
		else {
			result.getFile().setLastModified(System.currentTimeMillis());
		}
		return result;
	}

	// ============================================================================================
	// Public Methods
	// ============================================================================================

	public String guessPath(long contentId, int mediaType) {
		// Returns where the data file for this id would be, whether or not it exists yet.
		String key = generateKey(contentId, mediaType);
		File destFile = getDataFile(key);
		return destFile.getAbsolutePath();
	}
	
	/**
	 * Puts the streaming data from the InputStream into the cache.
	 * @param imageInfo The ImageInfo identifying the cached item
	 * @param is The stream from which to cache
	 * @param contentLength expected number of bytes, or negative if unknown
	 * @return the cached item, or null on failure
	 */
	public FileImageInfo putFile(ImageInfo imageInfo, InputStream is, long contentLength) {

		// A failed download returns null and removes the reservation, but keeps a finished entry
		// whose data file still exists.
		final String key = generateKey(imageInfo);
		// May run the cleanup on the caller's thread, at most once per INTERVAL_CACHESIZE_CHECK.
		checkOversizeCacheInterval();
		FileImageInfo destFileImageInfo = null;
		File destFile = null;
        boolean error = false;
        boolean bNewWork = lckReserveThumbnailWork(key, imageInfo);
        if (bNewWork == false) {
        	Log.i(TAG, "::putFile wait for previous work on " + key);
			// Polls up to 10 times, 500 ms apart (about 5 s): it returns a finished entry, or
			// reserves the key itself when the first caller removed it. After the last poll it
			// falls through and downloads anyway.
			for(int nCnt = 0; nCnt < 10; nCnt++)
			{
 				if ((destFileImageInfo= lckCheckPreviousWorkDone(key))!= null)
 				{
 		        	Log.i(TAG, "::putFile done previous work on " + key);
                    return destFileImageInfo;
 				}
 				if (lckCheckItemDeleted(key))
 				{
 					bNewWork = lckReserveThumbnailWork(key, imageInfo);
 					if (!bNewWork)
 					{
 		        		Log.i(TAG, "::putFile previous work deleted but can't redownload " + key);
 						return null;
 					} else {
 		        		Log.i(TAG, "::putFile previous work deleted and redownload " + key);
 						break;
 					}
 				}
 				try {
 					Thread.sleep(500);
 				}
 				catch (Exception ex) {
 					// An interrupted sleep ends the wait with null.
 					return null;
 				}

 			}

        }
		// Named by thread id, for example "temp42.jpg", so downloads on different threads never
		// write the same temp file.
		File tempFile = getDataFile("temp" + Thread.currentThread().getId());
		destFile = getDataFile(key);

		FileOutputStream fos = null;
		StaticReadyBuff tmpBlock = null;
		try
		{
			fos = new FileOutputStream(tempFile);
			long read = 0L;
			int n = 0;
			// Takes the first free shared buffer; when all four are taken, n ends at
			// READYBUFF_COUNT and a fresh 4096-byte array is used instead.
			synchronized (sReadyBytes)
			{
				for(n = 0; n<READYBUFF_COUNT; n++)
				{
					tmpBlock = sReadyBytes.get(n);
					if (!tmpBlock.bUse)
					{
						tmpBlock.bUse = true;
						break;
					}
				}
				if (n>= READYBUFF_COUNT)
					tmpBlock = null;
			}
			byte[] readbytes = (tmpBlock == null) ? (new byte[BUFF_SIZE_FAST]) : tmpBlock.buff;

			// Reads until contentLength bytes have arrived, or to the end of the stream when
			// the length is unknown (negative).
			while (n>=0  && (read < contentLength || contentLength <0))
			{
				// n starts as the buffer index, which is never negative, so the loop runs at least
				// once unless contentLength is 0. A read of -1 at end of stream ends it, and a
				// known length stops it once that many bytes are in.
				n = is.read(readbytes);
				if (n>0)
				{
					read+=n;
					fos.write(readbytes,0,n);
				}

			}
			// A known length that the stream fell short of is an error, for example 8000 of 10000
			// bytes. A length of 0 writes an empty file, which the decode check below then
			// rejects.
			if (read < contentLength && contentLength > 0) {
				throw new IOException("Invalid length read from input stream.");
			}
		} catch (IOException e) {
			error = true;
			if (LOG_LEVEL.canLog(Log.ERROR)) {
				Log.e(TAG, "::putFile Error reading from stream for " + imageInfo, e);
			}
		} finally {
			IOUtils.closeQuietly(fos);
			// The buffer is released in finally so an exception cannot leave it marked as taken.
			if (tmpBlock != null) {
				synchronized (sReadyBytes) {
					tmpBlock.bUse = false;
				}
			}
		}

		fos = null; // Makes it next steps easier

		if (!error) {
			imageInfo = new ImageInfo(imageInfo);
			try
			{
				BitmapFactory.Options ops = new BitmapFactory.Options();
				// With inJustDecodeBounds, decodeFile only fills outWidth and outHeight and
				// returns no pixels, so this checks the download cheaply and records its real
				// size.
				ops.inJustDecodeBounds = true;
				Bitmap bmp = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), ops);
				if (ops.outWidth > 0 && ops.outHeight > 0) {
					imageInfo.setThumbWidth(ops.outWidth);
					imageInfo.setThumbHeight(ops.outHeight);
				} else
					throw new IOException("Unable to decode bounds from newly downloaded image.");
				if (bmp != null)
					bmp.recycle();
				
			} catch (Exception e) {
				error = true;
				if (LOG_LEVEL.canLog(Log.ERROR)) {
					Log.e(TAG, "::putFile Error for " + imageInfo, e);
				}
			}
			
		}

		if (!error) {
			// FileUtils.moveFile fails when the target exists, so an older data file is deleted
			// first.
			if (destFile.exists()) {
				if (!destFile.delete()) {
					error = true;
				}
			}

			if (!error) {
				try {
					FileUtils.moveFile(tempFile, destFile);
				} catch (IOException e) {
					Log.e(TAG, "::putFile Error moving temp file for " + imageInfo, e);
					error = true;
				}
			}
		}
		
		// A completed map entry is kept only while its data file exists, so an older good file
		// stays cached, and the reservation is released so waiters can retry.
		if (error) {
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
			// A reservation has a null objInfo, so lckCheckPreviousWorkDone returns null and the
			// entry is removed; waiting callers then see it gone and reserve the key themselves.
			if (!destFile.exists() || lckCheckPreviousWorkDone(key) == null)
			{
				lckDeleteItemFromMap(key);
			}
		} else {
			
			if (USE_DCIM_THUMBNAIL_CACHE) {
				int nId = imageInfo.getContentId();

				ContentValues cV = new ContentValues();
				cV.put("thumb_data", destFile.getAbsolutePath());
				// Points the image row's thumb_data at the new file, only in the DCIM mode chosen
				// by init.
				mContext.getContentResolver().update(CloudGatewayMediaStore.Images.Media.CONTENT_URI,
						cV, "_id = ?", new String[]{nId + ""});
			}

			if (imageInfo.getMediaType() == 1) {
				// Images (media type 1) are registered with SafeLockManager under their data file
				// path.
				SafeLockManager.getInstance(mContext).addIsLock(imageInfo.getContentId(), mBaseDir +"/"+key+DATA_FILE_SUFFIX, false);
			}

			ObjectOutputStream objectOutputStream = null;
			try {
				// The info file is written only after the data file is in place;
				// lckGetFileImageInfo needs both files to rebuild an entry from disk.
				fos = new FileOutputStream(getInfoFile(key));
				objectOutputStream = new ObjectOutputStream(fos);
				objectOutputStream.writeObject(imageInfo);
			} catch (Exception e) {
			} finally {
				IOUtils.closeQuietly(objectOutputStream);
				IOUtils.closeQuietly(fos);
			}
			if (destFile != null)
			{
				if (LOG_LEVEL.value() <= Log.VERBOSE)
				{
					Log.v(TAG, "::putFile:Adding to fileCache for " + imageInfo);
				}
				// Finishes the reservation made at the start, or adds an entry when this call did
				// not hold one.
				destFileImageInfo = lckPostUpdateThumbInfo(key,  imageInfo, destFile);
			}
		}
		return destFileImageInfo;
	}

	private File getInfoFile(String key) {
		// The leading dot hides the info file, for example ".1_21399.info" next to "1_21399.jpg".
		return new File(mBaseDir, "." + key + INFO_FILE_SUFFIX);
	}

	private File getDataFile(String key) {
		return new File(mBaseDir, key + DATA_FILE_SUFFIX);
	}

	private File getThumbFile(String key) {
		return new File(mBaseDir, key + STHUMB_FILE_SUFFIX);
	}

	/**
	 * Removes the item from the cache
	 * @param imageInfo
	 */
	public void remove(ImageInfo imageInfo) {
		// Files are deleted before the map entry, so a lookup in between finds the entry, sees its
		// file gone and drops it as well.
		String strKey = generateKey(imageInfo);
		deleteRelatedFile(strKey);
		lckDeleteItemFromMap(strKey);
	}

	/**
	 * Removes all items from the cache
	 */
	public void clearCache() {
		try
		{
			// cleanDirectory empties the base directory but keeps it; small thumbnails, "c2c_"
			// backups and temp files are removed too, since they share it.
			lckClearAllItemsFromMap();
			FileUtils.cleanDirectory(getCacheDir());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private String generateKey(long contentId, int mediaType) {
		// Media type first: type 1 and content 21399 give "1_21399".
		return mediaType + "_" + contentId;
	}

	private String generateKey(ImageInfo imageInfo) {
		return generateKey(imageInfo.getContentId(), imageInfo.getMediaType());
	}

	private long getThumbnailCacheDataSize() {

		long nTotalSize = 0;
		try {
			final File dir = new File(mBaseDir.getAbsolutePath());
			final File[] childFileList = dir.listFiles();
			if (childFileList == null)
				return 0;
			for (final File childFile : childFileList) {
				if (childFile.isDirectory()) {
					continue;
				}
				nTotalSize += childFile.length();
			}
		} catch (Exception e) {
			Log.e(TAG, "error during getThumbnailCacheDataSize e=" + e);
		}
		return nTotalSize;
	}

	public boolean checkOversizeCacheInterval() {
		final long nCurTime = System.currentTimeMillis();
		// The timestamp is set inside cleanOversizeCache, so a cleanup started from anywhere also
		// postpones the next interval check.
		if (mLastTimeCacheCheck + INTERVAL_CACHESIZE_CHECK < nCurTime) {
			cleanOversizeCache();
			return true;
		} else {
			return false;
		}

	}
	/**
	 * Deletes the oldest cache files until the cache is back to its normal size.
	 * @return always true
	 */
	public synchronized boolean cleanOversizeCache() {

		// Synchronized, so two cleanups never run at once. The timestamp is set before the size
		// check, so even a check that deletes nothing counts as done. The result is true in every
		// case.
		long nCurTime = System.currentTimeMillis();
		mLastTimeCacheCheck = nCurTime;
		long nTotalSize = getThumbnailCacheDataSize();
		// Cleanup starts only at or above mMaxSize and then goes down to mNormalSize: with a 600
		// MiB limit and 610 MiB used, the oldest files are deleted until 400 MiB or less remain.
		if (nTotalSize < mMaxSize) {
			Log.i(TAG, "cleanOversizeCache: no need to delete cache files" + " nTotalSize=" + nTotalSize
					+ ", mMaxSize=" + mMaxSize);
			return true;
		}

		int nLoopCount = 0;

		Log.i("INFO", "cleanOversizeCache: start job " + "nTotalSize=" + nTotalSize
				+ ", normalSize=" + mNormalSize);
		final long beginTime = nCurTime;
		try {
			final File fileCacheDir = new File(mBaseDir.getAbsolutePath());
			final File[] childFileList = fileCacheDir.listFiles();
			if (childFileList == null) {
				Log.i(TAG, "cleanOversizeCache: no thumbnail cache files return without clean");
				return true;
			}
			Arrays.sort(childFileList, new Comparator<File>() {
				// Sorts by ascending last-modified time, so the files not touched for the longest
				// are deleted first.
				@Override
				public int compare(File file1, File file2) {
					return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
				}
			});

			for (final File childFile : childFileList) {
				if (!childFile.isDirectory()) {
					final String strFileName = childFile.getName();
					nTotalSize -= childFile.length();
					// Deleting a data file leaves its map entry in place; lckGetFileImageInfo
					// drops such an entry the next time it finds the file gone.
					childFile.delete();

					int nIndex = strFileName.indexOf(INFO_FILE_SUFFIX);
					if (nIndex > 0) {
						String strKey = strFileName.substring(0, nIndex);
						lckDeleteItemFromMap(strKey);
					}
				}
				nLoopCount++;

				nCurTime = System.currentTimeMillis();
				// Stops at the target size or after 10 seconds, so a very large directory can stay
				// above the target until the next cleanup.
				if (nTotalSize <= mNormalSize || nCurTime > beginTime + 10000) {
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error during CheckCacheBackgroudJob e=" + e);
		}

		Log.i("INFO", "cleanOversizeCache reducing job done nLoopCount=" + nLoopCount + ", Size=" + nTotalSize);
		return true;
	}

	private void putSmallThumbnailFile(long dbId, int mediatype, Bitmap smallThumbnail) {
		// Writes the bitmap as a JPEG at quality 100 under the same "st" name that
		// getCachedSmallThumbnail reads; errors are only printed.
		File file = getThumbFile("st" + mediatype + "_" + dbId);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			smallThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
