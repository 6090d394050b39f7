/*
 * Answers questions about web storage providers and loads their icons, as a single instance per
 * process that holds the application context. Provider records come from
 * StorageProviderDatabaseHelper, and device presence comes from DataModelSLPF. For icons,
 * setStorageImg first checks a map the caller passes in, then marks the ImageView and starts a
 * background task that calls getWebStorageIcon. That method first reads a copy from the app cache
 * directory through getImageFromCache. If none is found, it loads the icon from bundled assets or
 * from the provider's icon URL and writes the result back to the cache.
 */
package platform.com.bridatix.asp.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.StorageProviderInfo;
import platform.com.bridatix.asp.util.Common;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Storage service type manager
 */
public class StorageTypeHelper {
	private static final String TAG = "mfl_" + StorageTypeHelper.class.getSimpleName();
	/**
	 * Each log call is guarded by comparing this level's value with a Log constant, so a lower
	 * value lets more verbose output through.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	
	private static StorageTypeHelper sInstance;
	
	public enum ImgType {
		ICON_SMALL, ICON_MED, ICON_LARGE, LOGO, ICON_SMALL_WHITE_THEME, ICON_SMALL_BLACK_THEME
	}

	/**
	 * A null context is rejected even when the instance already exists, and only the context from
	 * the first call is ever used.
	 */
	public static synchronized StorageTypeHelper getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}

		if (sInstance == null) {
			sInstance = new StorageTypeHelper(context);			
		}

		return sInstance;
	}
	
	private final Context context;

	private StorageTypeHelper(Context context) {
		// Keeps the application context so the long-lived singleton does not hold on to an
		// Activity or another short-lived context.
		this.context = context.getApplicationContext();
	}

	/**
	 * Looks up the provider record for the device's web storage type and returns false when there
	 * is no record; only the exact, case-sensitive country code "JP" gives true.
	 */
	public boolean isJapan(DeviceSLPF device) {
		
		StorageProviderDatabaseHelper db = StorageProviderDatabaseHelper.getInstance(context);
		StorageProviderInfo storageProvInfo = db.get(device.getWebStorageType());
		boolean result = false;
		
		if(storageProvInfo != null) 
		{
			String country = storageProvInfo.getCountry();
			result = "JP".equals(country);
		}		
				
		return result;
	}
	
	/**
	 * Returns a string resource id rather than text, chosen by isJapan, so it needs the same
	 * provider record lookup.
	 */
	public int getEmailNotVerifiedMessageId(DeviceSLPF device) {
		int message;
		if (isJapan(device)) {
			message = R.string.storage_ndrive_agree_jp;
		} else {
			message = R.string.storage_ndrive_agree;
		}
		return message;
	}

	/**
	 * Are there any supported storage types that have not been added to the
	 * data model?
	 * 
	 * @return {@code true} if at least one such storage type exists;
	 *         {@code false} otherwise.
	 */
	protected boolean isOtherStorageServiceAvailable() {
		boolean available = false;
		
		final StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(context);
		List<StorageProviderInfo> cloudStorageTypesSet = providerDB.findLoggedOutStorageProviders();

		// A null or empty list gives false. A logged-out provider counts only if it has a
		// non-empty on-device version and its name matches no web storage device already in the
		// data model.
		if (cloudStorageTypesSet != null && cloudStorageTypesSet.size() > 0) {
			for (final StorageProviderInfo spi : cloudStorageTypesSet) {
				if (!StringUtils.isEmpty(spi.getVersionOnDevice()) && storageDeviceAlreadyExistsInDataModel(spi.getSpName()) == null) {
					available = true;
					break;
				}
			}			
		}
		return available;
	}

	/**
	 * Does the data model contain one or more web storage services?
	 * 
	 * @return {@code true} if the data model contains one or more web storage
	 *         services; {@code false} otherwise.
	 */
	protected boolean dataModelContainsAtLeastOneWebStorage() {
		final DataModelSLPF dataModel = DataModelSLPF.getInstance();

		// Returns at the first WEB_STORAGE device, so an empty device list gives false.
		for (DeviceSLPF storageService : dataModel.getDevices()) {
			if (storageService.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Does this web storage type already exist in the data model?
	 * 
	 * @param webStorageType
	 * @return The first storage service object matching this web storage type
	 *         from the data model, or {@code null} if the specified type is
	 *         not already in the data model.
	 */
	protected DeviceSLPF storageDeviceAlreadyExistsInDataModel(String webStorageType) {
		final DataModelSLPF dataModel = DataModelSLPF.getInstance();
		List<DeviceSLPF> storageServices = new ArrayList<DeviceSLPF>();
		storageServices.clear();

		// First collects the WEB_STORAGE devices, then returns the first one whose type equals the
		// argument; a null argument matches nothing because equals(null) is false.
		for (DeviceSLPF deviceService : dataModel.getDevices()) {
			if (deviceService.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
				storageServices.add(deviceService);
			}
		}
		for (DeviceSLPF storageService : storageServices) {
			if (storageService.getWebStorageType().equals(webStorageType)) {
				return storageService;
			}
		}

		return null;
	}
	
	/**
	 * retrieves the storage icon from internal cache
	 */
	public static Bitmap getImageFromCache(ImgType imgType, String webStorageType) {

		Bitmap bitMapFile = null;
		IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);
		// Always reads from the application's cache directory, whatever directory a caller later
		// writes to.
		File cacheDir = aspApp.getCacheDir();

		File fileInput = createFileObject(cacheDir, imgType, webStorageType);

		FileInputStream fis = null;
		try {

			fis = new FileInputStream(fileInput);
			// decodeStream returns null for content it cannot decode, so both a bad file and a
			// missing file end as a null result.
			bitMapFile = BitmapFactory.decodeStream(fis);

		} catch (FileNotFoundException e) {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::getImageFromCache:" + e.getMessage() + ". Storage icon image not in the cache; will next attempt to retrieve from web.");
			}
		} catch (OutOfMemoryError oe) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getImageFromCache:out of memory.");
			}
		} finally {
			// A failed close is ignored, so a bitmap that was already decoded is still returned.
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {

			}
		}

		return bitMapFile;
	}



	
	/**
	 * Update imageView or imageButton, using cached icon if available.
	 * @param imgType
	 * @param webStorageType
	 * @param imageView			An instance of ImageView or ImageButton.
	 */
	public void setStorageImg(final ImgType imgType, final String webStorageType, final ImageView imageView) {
		// Passing a null map skips both the map lookup and the later map update.
		setStorageImg(imgType, webStorageType, imageView, null);
	}
	
	/**
	 * Update imageView or imageButton, using cached icon if available and not already in availableImages map.
	 * @param imgType
	 * @param webStorageType
	 * @param imageView			An instance of ImageView or ImageButton.
	 * @param availableImages 
	 */
	public void setStorageImg(final ImgType imgType, final String webStorageType, final ImageView imageView, final Map<String,Bitmap> availableImages) {
		
		// check availableImages cache
		if (imageView != null ) {
			// The map is keyed only by webStorageType, so a bitmap stored for one ImgType is
			// reused for any other ImgType of the same storage type.
			if(availableImages != null ){
				Bitmap b=availableImages.get(webStorageType);
				if(b != null){
					imageView.setImageBitmap(b);
					return;
				}
				
			}
			// check if already has task running for this.
			Object exists = imageView.getTag();
			if(exists != null) return;
			imageView.setTag(new Object()); 
		}
		final IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);
		final File cacheDir = aspApp.getCacheDir();
		
		// trigger async fetch of image and update image view
		final AsyncTask<Void, Void, Bitmap> getTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::setStorageImg:doInBackground webtype: "
							+ webStorageType + " imageView=" + imageView);
				}
				// Runs on a worker thread with forceUpdate false, so a cached file is used when
				// present.
				Bitmap imgBm = getWebStorageIcon(cacheDir, imgType, webStorageType, false);
				return imgBm;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Runs on the UI thread, so the view and the caller's map are updated from there.
				if (imageView != null && result != null) {
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::setStorageImg:onPostExecute webtype: "
								+ webStorageType + " imageView=" + imageView);
					}
					imageView.setImageBitmap(result);
					imageView.setTag(null); // clean up task flag
					
					if(availableImages != null){
						availableImages.put(webStorageType, result);
					}
				}
			}
		};
		// The thread-pool executor lets several tasks start side by side, but getWebStorageIcon is
		// synchronized on this instance, so their loads still run one at a time.
		getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Return the icon of the given type for the specified storage service type.
	 * 
	 * @param cacheDir
	 * 
	 * @return The requested icon, or {@code null} if the requested icon cannot
	 *         be obtained.
	 */
	public synchronized Bitmap getWebStorageIcon(File cacheDir,ImgType imgType,String webStorageType,boolean forceUpdate) {
		Bitmap bitMapFile = getImageFromCache(imgType,webStorageType);
		// With forceUpdate true, the cached copy is read but not used, and the icon is loaded
		// again from its source.
		if (forceUpdate || bitMapFile == null) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::getWebStorageIcon:get icon: " + cacheDir + "imageType: " + imgType + " storage type:" + webStorageType);
			}
	
			// If any of these three flags is set, icons come from bundled assets. For example,
			// type "abc" with ICON_MED gives the path clouds/icons/abc/med/abc.png.
			if(IASPApplication2.IS_CLOUD_GATEWAY ||Common.USING_LOCAL_PLUGIN || IASPApplication2.NEED_TO_GET_PLUGIN_FROM_LOCAL){
				
				String strFilePathInAssets = "";
				
				if (imgType == ImgType.ICON_SMALL) {
					strFilePathInAssets = "clouds/icons/"+webStorageType+"/small/"+webStorageType+".png"; 
				} else if (imgType == ImgType.ICON_SMALL_WHITE_THEME) {
					strFilePathInAssets = "clouds/icons/"+webStorageType+"/small/"+webStorageType+"_whitetheme.png";
				} else if (imgType == ImgType.ICON_SMALL_BLACK_THEME) {
					strFilePathInAssets = "clouds/icons/"+webStorageType+"/small/"+webStorageType+"_blacktheme.png";
				} else if (imgType == ImgType.ICON_MED) {
					strFilePathInAssets = "clouds/icons/"+webStorageType+"/med/"+webStorageType+".png";
				} else if (imgType == ImgType.ICON_LARGE) {
					strFilePathInAssets = "clouds/icons/"+webStorageType+"/large/"+webStorageType+".png";		
				} else if (imgType == ImgType.LOGO) {
					strFilePathInAssets = "clouds/icons/"+webStorageType+"/logo/"+webStorageType+".png";	
				} else {
					// Only reached by an ImgType value that has no path mapped here.
					throw new IllegalArgumentException("Unknown icon type: " + imgType);
				}
				
				Log.v(TAG, "::getWebStorageIcon: filepath : " + strFilePathInAssets);
		    	bitMapFile = getIconResourceFromAsset(strFilePathInAssets);
			}else{
				//get data from web
				final StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(context);
				final StorageProviderInfo cst = providerDB.get(webStorageType);
				if (cst == null) {
					Log.e(TAG, "::getWebStorageIcon: StorageProviderInfo is null! imageType: " + imgType + " storage type:" + webStorageType);
					return null;
				} else {
					String webSrcIcon;
					if (imgType == ImgType.ICON_SMALL) {
						webSrcIcon = cst.getSmallIconUrl();
					} else if (imgType == ImgType.ICON_SMALL_WHITE_THEME) {
						webSrcIcon = cst.getSmallIconWhiteThemeUrl();
					} else if (imgType == ImgType.ICON_SMALL_BLACK_THEME) {
						webSrcIcon = cst.getSmallIconBlackThemeUrl();
					} else if (imgType == ImgType.ICON_MED) {
						webSrcIcon = cst.getMedIconUrl();
					} else if (imgType == ImgType.ICON_LARGE) {
						webSrcIcon = cst.getLargeIconUrl();
					} else if (imgType == ImgType.LOGO) {
						webSrcIcon = cst.getLogoUrl();	
					} else {
						throw new IllegalArgumentException("Unknown icon type: " + imgType);
					}
					// A record with no URL for this image type is only logged, and the result
					// stays null, so nothing is cached.
					if (webSrcIcon != null) {
						bitMapFile = getIconResourceFromWeb(webSrcIcon);
					} else if (LOG_LEVEL.value() <= Log.INFO) {
						Log.i(TAG, "::getWebStorageIcon: Storage catalog does not define an icon for storage type:" + webStorageType + " and imageType: " + imgType);
					}
				}
			}
			
			// Writes the icon back as PNG, where the quality value is ignored because PNG is
			// lossless. The .bmp file name does not stop it from being read back, because
			// BitmapFactory detects the format from the content. This write uses the cacheDir
			// argument, while the read above uses the application cache directory.
			if (bitMapFile != null) {
				File fileOutput = createFileObject(cacheDir, imgType, webStorageType);
				FileOutputStream out;
				try {
					out = new FileOutputStream(fileOutput);
					bitMapFile.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
	
				} catch (FileNotFoundException e) {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::getWebStorageIcon:" + e.getMessage());
					}
				} catch (IOException e) {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::getWebStorageIcon:" + e.getMessage());
					}
				}
			}
		}
		
		return bitMapFile;
	}
	
	private static File createFileObject(final File cacheDir, final ImgType imgType, final String webStorageType) {
		// For example, ICON_SMALL with type "abc" gives storage_ICON_SMALL_abc.bmp, so each image
		// type has its own file for each storage type.
		final File file = new File(cacheDir, "storage_" + imgType + "_" + webStorageType + ".bmp");
		return file;
	}


	/**
	 * fetches the image icon from the current assets folder
	 * @param filepath
	 * @return the image icon
	 */
	private static Bitmap getIconResourceFromAsset(String filepath) {
		
		// Any failure, including an asset that does not exist, prints a stack trace and returns
		// null.
		Log.v(TAG,"::getIconResourceFromAsset: filepath : "+filepath);
		Bitmap bitmap = null;
		try{
			IASPApplication2 aspApp = ServiceLocatorSLPF.get(IASPApplication2.class);
			AssetManager am = aspApp.getAssets();
	        InputStream is=am.open(filepath);
	        bitmap = BitmapFactory.decodeStream(is);
	        is.close();
		}catch(Exception e){
			e.printStackTrace();
		}
    
        return bitmap;

	}

	
	/**
	 * Download the icon from the specified URL.
	 * 
	 * @param uri
	 * @return The requested icon, or {@code null} if the requested icon cannot
	 *         be obtained.
	 */
	private static Bitmap getIconResourceFromWeb(String uri) {
		Bitmap bitmap = null;
		URL myFileUrl;
		try {
			// A malformed URL is logged and gives null before any connection is made.
			myFileUrl = new URL(uri);
		} catch (MalformedURLException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getIconResourceFromWeb: MalformedURLException[" + uri + "]" + e.getMessage(), e);
			}
			return bitmap;
		}

		try {
			// Any IOException while connecting or reading is logged and gives null; a response
			// that cannot be decoded also gives null.
			HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);

		} catch (IOException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getIconResourceFromWeb: IOException: " + e.getMessage());
			}
		}
		return bitmap;
	}
	
	public boolean isStorageProviderListInitialized() {
		final StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(context);
		// Missing metadata defaults to "false", and parseBoolean gives true only for "true" in any
		// letter case, so any other stored value counts as not initialized.
		return Boolean.parseBoolean(providerDB.getMetaValue(
				"ProviderListInitialized", Boolean.FALSE.toString()));
	}
}
