/*
 * Static helpers for DLNA sharing: reading the Wi-Fi IPv4 address, probing the package manager for
 * share receivers and direct-play activities, logging gated by LOG_LEVEL, and nested constant
 * holders. Each lookup that needs a Context gets it from ServiceLocatorSLPF and returns a default
 * (null, false or 0) when it is missing. PCWMediaStore maps MIME types to DLNA content-features
 * strings and builds relative content, thumbnail and caption paths; it builds the thumbnail and
 * caption paths only while a Wi-Fi address exists. Discovery holds a peer id that is read and
 * written under a lock.
 */
package platform.com.bridatix.asp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class DLNAUtilsSLPF {

	private static final String TAG = "mfl_DLNAUtils";
	
	/**
	 * Only VERBOSE messages and unknown levels are checked against this; DEBUG through ERROR
	 * always print.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_DLNA;
	protected static final boolean DEFAULT_LOG_ON = true;


	/*********************************************************
	*                      Miscellaneous 
	*********************************************************/
	public static Context getContext() {
		// The application object from the service locator serves as the Context; each caller below
		// null-checks it.
		return ServiceLocatorSLPF.get(IASPApplication2.class);
	}

	/**
	 * Reports an address only for a connected Wi-Fi network; with mobile data alone, no context or
	 * any exception, the result is null.
	 */
	public static String getIPAddress() {
		String ip = null;
		Context context = getContext();
		if (context != null) {
			try {
				ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo nwInfo = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (nwInfo != null && nwInfo.isConnected()) {
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						int ipAddressValue = wifiInfo.getIpAddress();
						ip = getIpFromInt(ipAddressValue);
					}
				}
			} catch (Exception e) {
				printStackTrace("DLNAUtils", e);
			}
		}
		return ip;
	}

	private static String getIpFromInt(int i) {
		String ip = (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
				+ ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
		return ip;
	}

	/**
	 * Joins the entries with ", ", e.g. {"a","b"} gives "a, b", and an empty array gives "".
	 */
	public static String arrayToString(String[] strArray) {
		StringBuffer result = new StringBuffer();
		for (int i = 0, len = strArray.length; i < len; i++) {
			if (i != 0) {
				result.append(", ");
			}
			result.append(strArray[i]);
		}
		return result.toString();
	}

	/**
	 * inJustDecodeBounds reads only the image header, so no pixel memory is allocated; the result
	 * has the form "1920x1080".
	 */
	public static String getImageResolution(String imgPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opts);
		String resolution = opts.outWidth + "x" + opts.outHeight;
		return resolution;
	}



	/*********************************************************
	*                      Logging & StackTrace
	*********************************************************/

	public static void log(Object obj, String message) {
		log(obj, message, android.util.Log.INFO);
	}

	/**
	 * obj supplies the tag: a String is used as is, and any other object gives its simple class
	 * name, so an instance of Foo tags its messages "Foo".
	 */
	public static void log(Object obj, String message, int log_type) {	
		String tag = (obj instanceof String) ? (String) obj : obj.getClass().getSimpleName();

		switch (log_type) {
		case android.util.Log.VERBOSE:
			if (LOG_LEVEL.value() <= android.util.Log.VERBOSE) {
				Log.v(tag, message);
			}
			break;
		case android.util.Log.DEBUG:
			Log.d(tag, message);
			break;
		case android.util.Log.INFO:
			Log.i(tag, message);
			break;
		case android.util.Log.WARN:
			Log.w(tag, message);
			break;
		case android.util.Log.ERROR:
			Log.e(tag, message);
			break;
		default:
			// Unrecognized levels fall back to verbose and share its LOG_LEVEL gate.
			if (LOG_LEVEL.value() <= android.util.Log.VERBOSE) {
				Log.v(tag, message);
			}
			break;
		}
	}

	public static void printStackTrace(Object obj, Exception e) {
		// Only the cause is logged, not the trace or the exception's own message, so an exception
		// without a cause logs "Exception : null".
		log(obj, "Exception : " + e.getCause(), android.util.Log.WARN);
	}
	


	/*********************************************************
	*                      Version
	*********************************************************/
	public static String getSimpleServerVersion() {
		// The explicit receiver check wins: "v2" when that receiver exists, else "v1" when any
		// activity handles Allshare.ACTION, else "none".
		return isASFAllshareInstalled() ? "v2" : (isPcloudAllshareInstalled() ? "v1" : "none");
	}

	private static boolean isPcloudAllshareInstalled() {
		boolean returnSelection = false;
		Intent intent = new Intent();
		intent.setAction(Allshare.ACTION);
		Context context = getContext();
		if (context != null) {
			List<ResolveInfo> matches = context.getPackageManager()
					.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (matches.size() > 0) {
				returnSelection = true;
			}
		}
		return returnSelection;
	}

	private static boolean isASFAllshareInstalled() {
		boolean isInstalled = false;
		Intent intent = new Intent();
		intent.setAction(Allshare.ACTION);
		// The explicit component narrows the query to this one receiver class in this one package.
		intent.setComponent(new ComponentName("com.sec.android.app.allsharedmc","com.sec.android.app.allsharedmc.Receiver"));
		Context context = getContext();
		if (context != null) {
			PackageManager pkgManager = context.getPackageManager();
			List<ResolveInfo> matches = null;
			try {
				matches = pkgManager.queryBroadcastReceivers(intent,PackageManager.MATCH_DEFAULT_ONLY);
			} catch (RuntimeException e) {
				Log.e(TAG, "isASFAllshareInstalled: queryBroadcastReceivers failed with intent=" + intent + " Exception=" + e);
				e.printStackTrace();
			}
			if (null != matches) {
				if (matches.size() > 0) {
					DLNAUtilsSLPF.log("DLNAW", "\t matches.size : " + matches.size());
					isInstalled = true;
				}
			}
		}
		return isInstalled;
	}

	/*****************************************************
	*             DLNA Direct DMC Player
	*****************************************************/
	public static int isDirectDMCSupported(String nativePlayerType) {
		int resultAppList = 0;
		Log.e("DLNAW", "nativePlayerType : " + nativePlayerType);
		Intent intenti = new Intent();
		// All branches compare against PCWMediaStore constants; the image value is "PHOTO".
		if (nativePlayerType.equals(PCWMediaStore.IMAGE)) {
			intenti.setAction(Allshare.ACTION_DIRECTDMC_GALLERY);
			intenti.setType("application/gallery");
		} else if (nativePlayerType.equals(PCWMediaStore.AUDIO)) {
			// Music is the only case that carries a data URI; setDataAndType sets the URI and the
			// type together, since setType alone would clear the data.
			Uri appsUri = Uri.parse("content://com.samsung.android.sdk.slinkcloud/player/music");
			intenti.setAction(Allshare.ACTION_DIRECTDMC_MUSIC);
			intenti.setDataAndType(appsUri, "application/cloud");
		} else if (nativePlayerType.equals(PCWMediaStore.VIDEO)) {
			intenti.setAction(Allshare.ACTION_DIRECTDMC_VIDEO);
			intenti.setType("application/Videos");
		} else {
			// Unknown types return 0 before any package-manager query.
			return resultAppList;
		}

		Context context = getContext();
		if (context != null) {

			// Flags of 0 also count activities lacking the default category, unlike the
			// MATCH_DEFAULT_ONLY query above.
			List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intenti, 0);

			if (appList == null || appList.isEmpty() == true) {
				resultAppList = 0;
			} else {
				resultAppList = 1;
			}
		} else {
			Log.e("DLNAW", "\t intent context is null");
		}
		return resultAppList;
	} 








	public static void refreshChangeDisplayDevices() {
	}

	/**
	 * Returns bad only when all three checks fail: the transport is neither LOCAL nor WEB_STORAGE,
	 * the physical type is SPC, and the network is neither WIFI nor MOBILE_LTE. A LOCAL device is
	 * therefore never bad, whatever its network mode.
	 */
	private static boolean isBadConnectionToSourceDevice(DeviceSLPF deviceSLPF) {
		CloudGatewayNetworkMode networkMode = deviceSLPF.getDeviceNetworkMode();
		CloudGatewayDeviceTransportType deviceTransportType = deviceSLPF.getDeviceTransportType();
		boolean transportTypeIsGood = deviceTransportType == CloudGatewayDeviceTransportType.LOCAL ||
				deviceTransportType == CloudGatewayDeviceTransportType.WEB_STORAGE;
		boolean deviceTypeIsGood = deviceSLPF.getDevicePhysicalType() != CloudGatewayDevicePhysicalType.SPC;
		boolean networkModeIsGood = networkMode == CloudGatewayNetworkMode.WIFI || networkMode == CloudGatewayNetworkMode.MOBILE_LTE;
		return !(transportTypeIsGood || deviceTypeIsGood || networkModeIsGood);
	}

	public static void sendDMRIP(int objectID, String ip) {
	}

	public static void clearDMRIP(int objectID) {
	}

	/*********************************************************
	 *             Model classes                              
	 *********************************************************/

	/**
	 * Mime type for Native DLNA
	 */
	public static class MetaType {
		public static final String IMAGE = "PHOTO";
		public static final String AUDIO = "MUSIC";
		public static final String VIDEO = "VIDEO";
	}

	/**
	 * Contains PCW's UDN & Service Type used in cross home DLNA.
	 */
	public static class Discovery {
		public static final String PCW_DEVICE_TYPE = "urn:samsung.com:device:PCW:1";
		public static final String ROOT_DEVICE_TYPE = "upnp:rootdevice";
		public static final int START_DELAY_TIME = 30 * 1000;

		/**
		 * Guarded by mPeerIDLock, so an id set on one thread is seen by getPeerID on another.
		 */
		private static String mPeer_id = null;
		private static Object mPeerIDLock = new Object();

		public static String getPeerID() {
			synchronized(mPeerIDLock) {
				// A never-set or null id reads as "", so callers need no null check.
				return mPeer_id == null ? "" : mPeer_id;
			}
		}

		public static void setPeerID(String peerID) {
			synchronized(mPeerIDLock) {
				mPeer_id = peerID;
			}
		}
	}

	/**
	 * Contains keys that DLNA Allshare application uses for data exchange and their values.
	 */
	public static class Allshare {
		// Intent Action.
		public static final String ACTION = "PCloudIntent.SEND_MULTI";

		public static final String ACTION_DMR = "PCloudIntent.SEND_DMR";

		public static final String ACTION_NATIVE_ALLSHARE = "android.intent.action.native.ALLSHARE";

		public static final String ACTION_ASF_ALLSHARE = "android.intent.action.asf.ALLSHARE";

		public static final String ACTION_METADATA_ALLSHARE = "android.intent.action.metadata.ALLSHARE";

		public static final String ACTION_PCLOUD_ALLSHARE = "android.intent.action.pcw.ALLSHARE";

		public static final String ACTION_PERMISSION = "conv.svc.sec.nearby.MEDIACONTROL";
		
		// Key for Native DLNA Device = UDN
		public static final String DEVICEUDN_KEY = "DEVICEID"; // Device UDN key
		// Key for Native DLNA Meta URLs
		public static final String META_URLS_KEY = "PCloud.MetaURLs"; // Meta URLs key
		// Keys for direct DMC apps
		public static final String ACTION_DIRECTDMC_GALLERY = "com.android.gallery.DIRECT_DMC";
		public static final String ACTION_DIRECTDMC_MUSIC = "com.android.music.DIRECT_DMC";
		public static final String ACTION_DIRECTDMC_VIDEO = "PCLOUD.EXECUTE_DIRECT_DMC";


		// keys for normal Intent
		public static final String DEVICEIP_KEY = "DEVICEIP"; // Local device IP

		public static final String PACKAGE_NAME = "com.sec.android.app.dlna";
		public static final String ADDIN_NAME = PACKAGE_NAME + ".ui.AddinActivity";

		public static final String URLS_KEY = "PCloud.URLs"; // meta urls key

		public static final String META_LIST_KEY = "PCloud.MetaData";

		// Media scanner intent keys
		public static final String PARAM_UDN = "UDN";
		public static final String PARAM_META_URL = "META_URL";

		public static final String PARAM_CONTENT_URL = "CONTENT_URL";
		public static final String PARAM_CONTENT_VIEW = "CONTENT_VIEW";
		public static final String PARAM_CONTENT_ID = "CONTENT_ID";

		public static final String PARAM_DEVICEIP = "DEVICE_IP";
		public static final String PARAM_METADATA_LIST = "METADATA_LIST";
	}

	public static class PCWMediaStore {

		public static final String AUDIO = "MUSIC";

		public static final String IMAGE = "PHOTO";

		public static final String VIDEO = "VIDEO";

		public static final String THUMB_URI = "/api/pCloud/device/AllShare/thumbnail/";

		public static final String CONTENTS_URI = "/api/pCloud/device/AllShare/";

		public static final String CAPTION_URI = "/api/pCloud/device/AllShare/subtitle/";

		public static final String PROXY_URI = "/api/pCloud/forward/";

		public static final String MEDIA_PORT = "16716";
		
		/**
		 * Keys are MIME types plus the JPEG profile names that getContentFeaturesMIME returns for
		 * JPEG files. The map is filled once in the static block below and is only read
		 * afterwards.
		 */
		private static Map<String, String> mContentFeatures = new HashMap<String, String>();
		
		static {
			mContentFeatures.put("audio/mpeg",
					"DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("audio/3gpp",
					"DLNA.ORG_OP=01");
			mContentFeatures.put("audio/L16",
					"DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("audio/x-ms-wma",
					"DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("audio/vdn.dlna.adts",
					"DLNA.ORG_PN=AAC_ADTS_320;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
	
			mContentFeatures.put("JPEG_SM",
					"DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("JPEG_MED",
					"DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("JPEG_LRG",
					"DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("image/png",
					"DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
	
			mContentFeatures.put("video/mp4",
					"DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("video/3gpp",
					"DLNA.ORG_OP=01");
			mContentFeatures.put("video/x-ms-wmv",
					"DLNA.ORG_OP=01");
			mContentFeatures.put("video/mpeg",
					"DLNA.ORG_OP=01");
			mContentFeatures.put("video/avi",
					"DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0");		
		}
		
		/**
		 * A null, empty or unmapped key falls back to "DLNA.ORG_OP=01"; e.g. "audio/mpeg" yields
		 * the MP3 string and "audio/flac" yields the fallback.
		 */
		public static String getContentFeatures(String mime) {
			String rst = null;
			if (!TextUtils.isEmpty(mime)) {
				rst = mContentFeatures.get(mime);
			}
			if (rst == null) {
				rst = "DLNA.ORG_OP=01";
			}
			
			return rst;
		}
		
		/**
		 * For a JPEG MIME type with a path, it swaps the MIME for a size profile key that
		 * getContentFeatures can look up. Any other input is returned unchanged, null included.
		 */
		public static String getContentFeaturesMIME(final String path,  final String mime) {
			if ((!TextUtils.isEmpty(mime)) && (!TextUtils.isEmpty(path))) {
				if (("image/jpeg".equals(mime)) || ("image/jpg".equals(mime))) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					final int outputWidth = options.outWidth;
			        final int outputHeight = options.outHeight;
			        // Each step needs both the width and the height within its bound; 800x600
			        // fails 640x480 but fits 1024x768, giving "JPEG_MED".
			        if (160>=outputWidth && 160>=outputHeight) {
			            return "JPEG_SM";
			        }else if (640>=outputWidth && 480>=outputHeight) {
			            return "JPEG_SM";
			        }else if (1024>=outputWidth && 768>=outputHeight) {
			            return "JPEG_MED";
			        }else if (4096>=outputWidth && 4096>=outputHeight) {
			            return "JPEG_LRG";
			        }
			        // Images larger than 4096 in either dimension, e.g. 5000x3000, fail every step
			        // and are labelled "JPEG_LRG" here as well.
			        return "JPEG_LRG";
				}
			}
			return mime;
		}
		
		

		public static String getContentURI(String deviceHandle, String type) {
			// Builds a relative path only, with no host or port; e.g. ("12", "VIDEO") gives
			// "/api/pCloud/device/AllShare/12?type=VIDEO".
			String contentUri = CONTENTS_URI + deviceHandle + "?type=" + type;
			return contentUri;
		}

		public static String getThumbURI(String mediaID, String type) {
			String thumbnailURI = "";
			// The Wi-Fi address only gates the result: without one the path is "", and the address
			// never appears in the returned path.
			String ipAddress = getIPAddress();
			if (!TextUtils.isEmpty(ipAddress)) {
				thumbnailURI = THUMB_URI + mediaID + "?type=" + type;
			}
			return thumbnailURI;
		}

		public static String getCaptionURI(String mediaID, String type) {
			String captionURI = "";
			String ipAddress = getIPAddress();
			// As with thumbnails, a missing Wi-Fi address yields "" instead of a caption path.
			if (!TextUtils.isEmpty(ipAddress)) {
				captionURI = CAPTION_URI + mediaID + "?type=" + type;
			}
			return captionURI;
		}

	}

}
