package com.samsung.android.sdk.slinkcloud;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CloudGatewayMediaStore {
	
	private static final String TAG = "mfl_ApiLib_" + CloudGatewayMediaStore.class.getSimpleName();

	/**
	 * Gates the warning, verbose and thumbnail error logs below. The error logs in getVersion and
	 * Files.deleteFile are written whatever its value. Being public and non-final, any caller can
	 * flip it at run time.
	 */
	public static boolean ENABLE_LOGGING = false;
	
	/**
	 * Every command here is sent as ContentResolver.call(CONTENT_URI, NAME, arg, extras). NAME
	 * selects the provider method, and a String argument or the extras Bundle carries the inputs
	 * under the nested class's keys. The reply Bundle carries results under KEY_RESULT,
	 * KEY_RESULT_STR or the class's own KEY_RESULT_* names. The helpers in this class treat a null
	 * reply as failure.
	 */
	public static class CallMethods {
		// Result codes for responses from CallMethods commands.
		public static final int RESULT_OK = 0;
		/**
		 * The timestamp helpers read KEY_RESULT with this as the default, so a reply that lacks
		 * KEY_RESULT counts as an error rather than success.
		 */
		public static final int RESULT_ERROR = -1;
		/**
		 * Carries a text result. GetSetting replies use it for the setting's type name, which
		 * Settings.getSettingTypeFromBundle parses into SettingType.
		 */
		public static final String KEY_RESULT_STR = "method_result_str";
		public static final String KEY_RESULT = "method_result";
		
		/**
		 * URI for general command services using Method command.
		 * call(CallMethods.CONTENT_URI, ...)
		 */
		public static final String PATH = "call_method";
		/**
		 * Built from AUTHORITY when CallMethods is first initialized, so a later setAuthority does
		 * not change it. Every call helper in this class targets this URI.
		 */
		public static final Uri CONTENT_URI = buildContentUri(PATH);
		
		public static class SignOutOfStorageService {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SignOutOfStorageService.NAME";
		}
		 
		public static class Is3boxSupported {
			public static final String NAME = "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.Is3boxSupported.NAME";
			public static final String EXTRA_SOURCE_DEVICE_ID = "com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_SOURCE_DEVICE_ID";
			public static final String EXTRA_TARGET_DEVICE_ID = "com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_TARGET_DEVICE_ID";
		}
		
		/**
		 * Files.deleteFile sends the row ID as the String call argument rather than through
		 * extras.
		 */
		public static class DeleteFile {
			public static final String NAME = "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.DeleteFile.NAME";
			public static final String INTENT_ARG_CONTENT_ID = "com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.GenerateWebProxyUri.INTENT_ARG_CONTENT_ID";
		}
		
		public static class GetScsCoreConfig {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetScsCoreConfig.NAME";
		}
		
		public static class GetAuthInfo {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAuthInfo.NAME";
		}

		public static class SetDeviceInfo {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetDeviceInfo.NAME";
		}
		
		public static class IsInitialized {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsInitialized.NAME";
		}
		
		public static class UpdateUserDeviceName {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.UpdateUserDeviceName.NAME";
			public static final String EXTRA_DEVICE_IMEI = "com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_IMEI";
			public static final String EXTRA_DEVICE_NAME = "com.samsung.android.sdk.slinkcloud.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_NAME";
		}

		public static class IsFileTransferInProgress {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsFileTransferInProgress.NAME";
		}

		public static class GetInitialSyncDoneDevices {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetInitialSyncDoneDevices.NAME";
		}

		/*
		 * Returns whether there is any auto upload work in progress.
		 */
		public static class IsAutoUploadInProgress {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsAutoUploadInProgress.NAME";
		}
		
		public static class SendUsageStat {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SendUsageStat.NAME";
		}
		
		//  The setting name is passed as the call argument.
		// 	On return, the value is found within the Bundle under CallMethods.GetSetting.VALUE.
		public static class GetSetting {
			
			/**
			 * Enum class for allowed/supported setting data types.
			 */
			public static enum SettingType { BOOLEAN, DOUBLE, FLOAT, INT, LONG, STRING };
			
			/**
			 * Settings.getBooleanSetting reads the reply value under VALUE. The deprecated
			 * Settings.getBoolean reads the type name from KEY_RESULT_STR and the value from
			 * KEY_RESULT instead.
			 */
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSetting.NAME";
			public static final String VALUE = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSetting.VALUE";
			
		}
		
		//  The setting name is passed as the call argument, and the value
		// 	within the extras Bundle under CallMethods.SetSetting.VALUE.
		public static class SetSetting {
			/**
			 * Settings.setSetting stores the boolean under VALUE in the extras and sends the
			 * setting name as the call argument. A null reply is reported as an unknown setting.
			 */
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSetting.NAME";
			public static final String VALUE = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSetting.VALUE";
			
		}
		
		/**
		 * The argument keys here are short plain strings, not the fully qualified form most
		 * commands use. Either kind is just a Bundle key read within one call.
		 */
		public static class UpdateMediaBookmark {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.UpdateMediaBookmark.NAME";
			public static final String INTENT_ARG_CONTENT_ID = "INTENT_ARG_CONTENT_ID";
			public static final String INTENT_ARG_BOOKMARK = "INTENT_ARG_BOOKMARK";
			public static final String INTENT_ARG_DURATION = "INTENT_ARG_DURATION";
		}
		
		/**
		 * Media.getImageUriBatch sends the content ID as a long under INTENT_ARG_CONTENT_ID and
		 * reads each of the four KEY_RESULT_* Uris from the reply. Any missing key leaves that Uri
		 * null.
		 */
		public static class GetImageUriInfo {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetImageUriInfo.NAME";
			public static final String INTENT_ARG_CONTENT_ID = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetImageUriInfo.INTENT_ARG_CONTENT_ID";
			public static final String KEY_RESULT_HTTP_PROXY_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetImageUriInfo.KEY_RESULT_HTTP_PROXY_URI";
			public static final String KEY_RESULT_SCS_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetImageUriInfo.KEY_RESULT_SCS_URI";
			public static final String KEY_RESULT_SAME_ACCESS_POINT_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetImageUriInfo.KEY_RESULT_SAME_ACCESS_POINT_URI";
			public static final String KEY_RESULT_LOCAL_FILE_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetImageUriInfo.KEY_RESULT_LOCAL_FILE_URI";
		}
		
		/**
		 * Audio.Media.getAudioUriBatch reads these the same way as GetImageUriInfo: a long content
		 * ID goes in, and up to four parcelable Uris come out.
		 */
		public static class GetAudioUriInfo {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAudioUriInfo.NAME";
			public static final String INTENT_ARG_CONTENT_ID = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAudioUriInfo.INTENT_ARG_CONTENT_ID";
			public static final String KEY_RESULT_HTTP_PROXY_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAudioUriInfo.KEY_RESULT_HTTP_PROXY_URI";
			public static final String KEY_RESULT_SCS_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAudioUriInfo.KEY_RESULT_SCS_URI";
			public static final String KEY_RESULT_SAME_ACCESS_POINT_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAudioUriInfo.KEY_RESULT_SAME_ACCESS_POINT_URI";
			public static final String KEY_RESULT_LOCAL_FILE_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAudioUriInfo.KEY_RESULT_LOCAL_FILE_URI";
		}
		 
		/**
		 * Unlike the image and audio replies, each access route arrives as a nested Bundle under a
		 * KEY_RESULT_*_INFO key. Inside each nested Bundle, the video, caption, caption index and
		 * optimized video Uris sit under the four URI keys. Video.Media.getVideoUriInfoBatch
		 * unpacks both levels.
		 */
		public static class GetVideoUriInfo {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.NAME";
			public static final String INTENT_ARG_CONTENT_ID = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.INTENT_ARG_CONTENT_ID";
			public static final String KEY_RESULT_VIDEO_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_VIDEO_URI";
			public static final String KEY_RESULT_CAPTION_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_CAPTION_URI";
			public static final String KEY_RESULT_CAPTION_INDEX_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_CAPTION_INDEX_URI";
			public static final String KEY_RESULT_OPTIMIZED_VIDEO_URI = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_OPTIMIZED_VIDEO_URI";
			public static final String KEY_RESULT_SCS_INFO = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_SCS_INFO";
			public static final String KEY_RESULT_SAME_ACCESS_POINT_INFO = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_SAME_ACCESS_POINT_INFO";
			public static final String KEY_RESULT_LOCAL_FILE_INFO = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_LOCAL_FILE_INFO";
			public static final String KEY_RESULT_HTTP_PROXY_INFO = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_HTTP_PROXY_INFO";
		}
		
		// Update the audio's last played timestamp.
		public static class UpdateAudioPlayedTimestamp {
			/**
			 * Both played-timestamp commands take the content ID and a time in whole seconds as
			 * longs. They report success as KEY_RESULT equal to RESULT_OK.
			 */
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.UpdateAudioPlayedTimestamp.NAME";
            public static final String INTENT_ARG_CONTENT_ID = "INTENT_ARG_CONTENT_ID";
            public static final String INTENT_ARG_PLAYED_TIMESTAMP = "INTENT_ARG_PLAYED_TIMESTAMP";
		}
		
		// Update the video's last played timestamp.
		public static class UpdateVideoPlayedTimestamp {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.UpdateVideoPlayedTimestamp.NAME";
            public static final String INTENT_ARG_CONTENT_ID = "INTENT_ARG_CONTENT_ID";
            public static final String INTENT_ARG_PLAYED_TIMESTAMP = "INTENT_ARG_PLAYED_TIMESTAMP";
		}

		public static class GetDatabaseIntegrityValue {
			/**
			 * getVersion sends this with no argument or extras and reads its String reply under
			 * KEY_RESULT.
			 */
			public static final String NAME = "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetDatabaseIntegrityValue.NAME";
		}

		public static class GetSignInStatus {
			public static final String NAME = "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetSignInStatus.NAME";
		}
		
		public static class IsUpgradeAvailable {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.IsUpgradeAvailable.NAME";
		}
		
		public static class GetUIAppAvailabilityInSamsungAppStore {
			public static final String NAME = "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetUIAppAvailabilityInSamsungAppStore.NAME";
		}
		
		public static class ClearDMRIP {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.ClearDMRIP.NAME";
            public static final String EXTRA_DEVICE_ID = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.ClearDMRIP.EXTRA_DEVICE_ID";
        }
        
		public static class SetAllowedDMRIP {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetAllowedDMRIP.NAME";
            public static final String EXTRA_IP = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_IP";
            public static final String EXTRA_DEVICE_ID = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_DEVICE_ID";
        }
		
		public static class TurnOnDevice {
	        public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.TurnOnDevice.NAME";
	    }
        
		public static class DeregisterDevice {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.DeregisterDevice.NAME";
        }
		
		public static class GetCloudStorageAccountInfo {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetCloudStorageAccountInfo.NAME";
			public static final String INTENT_ARG_PROVIDER_TYPE = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetCloudStorageAccountInfo.INTENT_ARG_PROVIDER_TYPE";
		}
		
		public static class CloudStorageListInfo {
	        public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CloudStorageListInfo.NAME";
	        public static final String INTENT_ARG_NEED_JSON = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CloudStorageListInfo.INTENT_ARG_NEED_JSON";
	    }
		
		public static class NetworkLockRequested {
	        public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.NetworkLockRequested.NAME";
	        public static final String INTENT_ARG_IS_RELEASE = "INTENT_ARG_IS_RELEASE";
	        public static final String INTENT_ARG_NEED_PUSH_WAKEUP = "INTENT_ARG_NEED_PUSH_WAKEUP"; 
	    }
		
		public static class SendWakeupPushInBackground {
	        public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SendWakeupPushInBackground.NAME";
	    }
		
		public static class GetDeviceInfo {
			public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetDeviceInfo.NAME";
		    public static final String INTENT_ARG_DEVICE_ID = "INTENT_ARG_DEVICE_ID";
		    public static final String INTENT_ARG_DEVICE_CMD = "INTENT_ARG_DEVICE_CMD";
		}
		
		public static class FileTransferSessionInfo {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.FileTransferSessionInfo.NAME";
            public static final String INTENT_ARG_DEVICE_ID = "INTENT_ARG_SESSION_ID";
        }

        public static class RequestNetworkRefresh {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.NAME";
            public static final String INTENT_ARG_DEVICE_ID = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID";
			public static final String INTENT_ARG_MEDIA_TYPE = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_MEDIA_TYPE";
        }
		
		public static class SignIn {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SignIn.NAME";
            public static final String INTENT_ARG_POST_FAILURE_NOTIFICATION = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SignIn.INTENT_ARG_POST_FAILURE_NOTIFICATION";
        }
		
		public static class GetSamsungAccountSignInIntent {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSamsungAccountSignInIntent.NAME";
            public static final String RESULT_INTENT = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSamsungAccountSignInIntent.RESULT_INTENT";
        }
		
		public static class SetSyncMediaTypePriority {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSyncMediaTypePriority.NAME";
            public static final String INTENT_ARG_MEDIA_TYPE = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetSyncMediaTypePriority.INTENT_ARG_MEDIA_TYPE";
        }
		
		public static class GetASP10FileBrowserErrorCode {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetASP10FileBrowserErrorCode.NAME";
        }
		
		public static class SetWifiOnly {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SetWifiOnly.NAME";
            public static final String INTENT_ARG_ENABLE_BOOLEAN = "INTENT_ARG_ENABLE_BOOLEAN";
            public static final String RET_ENABLE_BOOLEAN = "RET_ENABLE_BOOLEAN";
        }
		
		public static class MRRControl {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.MRRControl.NAME";
            public static final String INTENT_ARG_DEVICEID = "INTENT_ARG_DEVICEID";
            public static final String INTENT_ARG_CMD = "INTENT_ARG_CMD";
			public static final String INTENT_ARG_PARENTDIRECTORYID = "INTENT_ARG_PARENTDIRECTORYID";
			public static final String INTENT_ARG_SOURCEID = "INTENT_ARG_SOURCEID";
			public static final String INTENT_ARG_NEWITEM = "INTENT_ARG_NEWITEM";
        }
		
		public static class GetVersatileInformation {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetVersatileInformation.NAME";
            public static final String INTENT_ARG_DEVICEID = "INTENT_ARG_DEVICEID";
            public static final String INTENT_ARG_INFO_TYPE = "INTENT_ARG_INFO_TYPE";
        }
		
		public static class ProviderReservation {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.ProviderReservation.NAME";
        }
		
		public static class KeepServiceAlive {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.KeepServiceAlive.NAME";
            public static final String INTENT_ARG_PKGNAME = "INTENT_ARG_PKGNAME";
            public static final String INTENT_ARG_ENABLE_BOOLEAN = "INTENT_ARG_ENABLE_BOOLEAN";
        }
		
		public static class GetMultiThumbnails {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetMultiThumbnails.NAME";
            public static final String INTENT_CONTENTID_LIST = "CONTENTID_LIST";
        }
		
		public static class CancelFileTransfer {
            public static final String NAME = "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.CancelFileTransfer.NAME";
            public static final String INTENT_ARG_SESSION_ID = "INTENT_ARG_SESSION_ID";
        }
	}

	/**
	 * Wraps the GetSetting and SetSetting commands for boolean values. Each setting name below is
	 * passed verbatim as the call argument.
	 */
	public static class Settings {
		// VALUE: Boolean.
		/**
		 * Enable or disable optimization for videos.
		 */
		public static final String VIDEO_OPTIMIZATION =
				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.VIDEO_OPTIMIZATION";
		// Boolean.  Set false to disable receiving marketing push.
		/**
		 * Enable or disable receiving marketing push.
		 */
		public static final String MARKETING_PUSH = 
				"com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.Settings.MARKETING_PUSH";
		
		/**
		 * Get the a boolean setting value.
		 * @param cr ContentResolver for the call
		 * @param settingName settingName as one of the CloudGatewayMediaStore.Settings.* values above.
		 * @return the boolean value of the setting
		 */
		static boolean getBooleanSetting(ContentResolver cr, String settingName) {			
			// The setting name goes in the String argument slot, with no extras Bundle.
			Bundle result = cr.call(CallMethods.CONTENT_URI, CallMethods.GetSetting.NAME, settingName, null);
			// A null reply means the provider gave nothing back for this name. It is reported as
			// an unchecked IllegalArgumentException rather than the checked exception the
			// deprecated variant uses.
			if (result == null) {
				throw new IllegalArgumentException("Setting " + settingName + " not found in Samsung Link.");
			}
			// Bundle.getBoolean yields false when VALUE is absent, so a reply without the key
			// reads as false.
			return result.getBoolean(CallMethods.GetSetting.VALUE);
		}
		
		/**
		 * Set a boolean setting value.
		 * @param cr ContentResolver for the call
		 * @param settingName settingName as one of the CloudGatewayMediaStore.Settings.* values above.
		 * @param value setting value
		 */
		static void setSetting(ContentResolver cr, String settingName, boolean value) {			
			// The value travels in the extras under SetSetting.VALUE while the name is the
			// argument. Only the reply's presence is checked; its contents are ignored.
			Bundle bundle = new Bundle();
			bundle.putBoolean(CallMethods.SetSetting.VALUE, value);
			Bundle result = cr.call(CallMethods.CONTENT_URI, CallMethods.SetSetting.NAME,
					settingName, bundle);
			if (result == null) {
				throw new IllegalArgumentException("Setting " + settingName + " not found in Samsung Link.");
			}
		}
		
		/**
		 * Get a boolean setting. 
		 * @param cr ContentResolver for the call
		 * @param settingName setting name
		 * @deprecated Throws a SettingNotFoundException, to mirror Android.Provider.Settings class.   
		 * Use CloudGatewayMediaStore.Settings.getBooleanSetting() instead during typical usage
		 * @return the boolean value of the setting
		 * @throws android.provider.Settings.SettingNotFoundException if the setting can't be found.
		 */
		@Deprecated
		public static boolean getBoolean(ContentResolver cr, String settingName)
				throws android.provider.Settings.SettingNotFoundException {
			// Same request as getBooleanSetting. This variant also checks the declared type before
			// reading the value, and it signals every failure with SettingNotFoundException.
			Bundle result = cr.call(CallMethods.CONTENT_URI, CallMethods.GetSetting.NAME,
					settingName, null);
			
			if (result == null) {
				throw new android.provider.Settings.SettingNotFoundException("Setting " + settingName + " not found in Samsung Link.");
			}
			
			// A reply with KEY_RESULT_STR "BOOLEAN" returns the boolean under KEY_RESULT. "INT"
			// throws a message naming type INT. A missing name, or one such as "boolean" that
			// valueOf cannot parse, gives null and throws the internal-error message.
			CallMethods.GetSetting.SettingType settingType = getSettingTypeFromBundle(settingName, result);			
			if (settingType == CallMethods.GetSetting.SettingType.BOOLEAN) {
				return result.getBoolean(CallMethods.KEY_RESULT);
			} else if (settingType == null) {
				// Setting type missing or can't be parsed.
				throw new android.provider.Settings.SettingNotFoundException(
						"Internal error: Missing or unparsable type for setting " + settingName
						+ " in Samsung Link.");
			}
			// The setting is not a boolean.
			throw new android.provider.Settings.SettingNotFoundException("Samsung Link setting " + settingName + " is type "
					+ settingType + ", not a boolean.");
		}
		
		/**
		 * Helper for parsing the setting type from the result bundle.
		 * @param settingName setting name, for printing diagnostics only.
		 * @param result the result bundle to parse
		 * @return setting type, or null if error (null setting or couldn't parse setting type)
		 */
		private static CallMethods.GetSetting.SettingType getSettingTypeFromBundle(String settingName, Bundle result)
				throws android.provider.Settings.SettingNotFoundException {
			// Returns null both for a missing type string and for one that is not an exact,
			// case-sensitive enum constant name. The IllegalArgumentException from valueOf is
			// swallowed, with a warning only when logging is enabled.
			CallMethods.GetSetting.SettingType settingType = null;
			String settingTypeString = result.getString(CallMethods.KEY_RESULT_STR);
			
			if (settingTypeString != null) {
				try {
					settingType = CallMethods.GetSetting.SettingType.valueOf(settingTypeString);
				}
				catch (IllegalArgumentException ex) {
					if (ENABLE_LOGGING) Log.w(TAG, "Couldn't parse type " + settingTypeString +
						" for setting " + settingName + " in Samsung Link."); 
				}
			}
			return settingType;		
		}
	}
	
	/**
	 * Mutable, and read on every call of the build* helpers and of the FileBrowser URI checks, so
	 * its current value decides which provider they address. Static URI constants in nested
	 * classes copy it once instead.
	 */
	public static String AUTHORITY = "com.samsung.android.slinkcloud.provider.cloudgateway";
	
	/**
	 * Switches AUTHORITY and CloudGatewayConstants.TARGET_APK_PACKAGE together between two
	 * provider/package pairs. Only helpers that read AUTHORITY at call time follow the switch. A
	 * CONTENT_URI field that is already initialized keeps the old authority, so call this before
	 * those classes are first touched.
	 */
	public static void setAuthority(boolean isCloudManager) {
		if(isCloudManager){ 
			CloudGatewayConstants.TARGET_APK_PACKAGE = "com.samsung.android.cloudmanager";
			AUTHORITY = "com.samsung.android.slinkcloud.provider.cloudmanager";
		} else {
			CloudGatewayConstants.TARGET_APK_PACKAGE = "com.samsung.android.slinkcloud";
			AUTHORITY = "com.samsung.android.slinkcloud.provider.cloudgateway";
		}
	}
	
	/**
	 * The intent to hit for version change update.
	 */
	public static final String ACTION_VERSION_CHANGED_BROADCAST = "com.samsung.android.sdk.slinkcloud.VersionChanged";

	/**
	 * The querystring for limit. You can add this query with "android.net.Uri"
	 * method appendQueryParameter.
	 */
	public static final String QUERY_STR_LIMIT = "limit";

	protected static final Uri buildEntryIdUri(long id, String type) {
		return Uri.parse("content://" + AUTHORITY + "/" + type + "/entry/" + id);
	}

	protected static final Uri buildDeviceContentUri(long deviceId, String type) {
		return Uri.parse("content://" + AUTHORITY + "/" + type + "/device/" + deviceId);
	}

	/**
	 * Grouping endpoints hang off the table path: "image" gives .../image/datetaken_grouping here,
	 * and buildGroupByLocationUri gives .../image/location_grouping.
	 */
	protected static final Uri buildGroupByDateTakenUri(String type) {
		return Uri.parse("content://" + AUTHORITY + "/" + type + "/datetaken_grouping");
	}
	
	protected static final Uri buildGroupByLocationUri(String type) {
		return Uri.parse("content://" + AUTHORITY + "/" + type + "/location_grouping");
	}
	
	/**
	 * An empty or null groupField falls back to the plain table URI. Otherwise the field is
	 * escaped with Uri.encode, so "dup_id" on "image" gives .../image/general_grouping/dup_id, and
	 * characters such as spaces become percent escapes.
	 */
	protected static final Uri buildGeneralGroupingUri(String type, String groupField) {
		if (TextUtils.isEmpty(groupField)) {
			return buildContentUri(type);
		} else {
			return Uri.parse("content://" + AUTHORITY + "/" + type + "/general_grouping/" + Uri.encode(groupField));
		}
	}

	/**
	 * Same shape as buildGeneralGroupingUri but under general_grouping_best_device. The
	 * duplicate-reduced and burst-shot URIs of Images and Video use this form.
	 */
	protected static final Uri buildGeneralGroupingUriBestDevice(String type, String groupField) {
		if (TextUtils.isEmpty(groupField)) {
			return buildContentUri(type);
		} else {
			return Uri.parse("content://" + AUTHORITY + "/" + type + "/general_grouping_best_device/" + Uri.encode(groupField));
		}
	}

	/**
	 * Directory MIME type: "files" gives vnd.android.cursor.dir/vnd.samsunglink.files.
	 * buildEntryContentType gives the matching cursor.item type for one row.
	 */
	protected static final String buildContentType(String itemName) {
		return "vnd.android.cursor.dir/vnd.samsunglink." + itemName;
	}

	protected static final String buildEntryContentType(String itemName) {
		return "vnd.android.cursor.item/vnd.samsunglink." + itemName;
	}

	public static final Uri buildContentUri(String type) {
		return Uri.parse("content://" + AUTHORITY + "/" + type);
	}
	
	/**
	 * Public route to the protected entry builder, giving the same .../type/entry/id form.
	 */
	public static final Uri buildUriInternally(long id, String type) {
		return buildEntryIdUri(id, type);
	}
	
	/**
	 * Uses the file scheme with the authority as host and no path, unlike the content URIs above.
	 * It also reads AUTHORITY at call time.
	 */
	public static final Uri buildFileUri() {
		return Uri.parse("file://" + AUTHORITY);
	}
	
	public static String getMainAuthority() {
		return AUTHORITY;
	}

	/**
	 * Call method to retrieve the version of the database.
	 */
	public static String getVersion(Context context) {
		// Returns null in three cases: the call throws IllegalArgumentException, the reply is null
		// (logged regardless of ENABLE_LOGGING), or the reply lacks a String under KEY_RESULT.
		String result = null;
		Bundle bundle = null;
		try {
			bundle = context.getContentResolver().call(CallMethods.CONTENT_URI,
					CallMethods.GetDatabaseIntegrityValue.NAME, null, null);
		} catch (IllegalArgumentException e) {
			return result;			
		}
		
		if(bundle == null) {
			Log.e(TAG, "getVersion result is null");
			
		} else {
			result = bundle.getString(CallMethods.KEY_RESULT);
		}

		return result;
	}
	

	/**
	 * URIs and MIME types for the "files" table, whose column names are listed in FileColumns.
	 */
	public static class Files {
		public static final String PATH = "files";
		public static final String CONTENT_TYPE = buildContentType(PATH);
		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
		public static final Uri CONTENT_URI = buildContentUri(PATH);

		/**
		 * Takes an int device ID, widened to long by buildDeviceContentUri, unlike the long
		 * parameters of the other tables' helpers.
		 */
		public static Uri getContentUriForDevice(int deviceId) {
			return buildDeviceContentUri(deviceId, PATH);
		}

		public static Uri getEntryUri(long id) {
			return buildEntryIdUri(id, PATH);
		}
		
		/**
		 * The row ID is sent as a decimal string argument. An IllegalArgumentException from call
		 * is logged and swallowed, and the reply is discarded, so the caller gets no signal of
		 * success or failure.
		 */
		public static void deleteFile(Context context, long deviceRowId) {
			try {
				context.getContentResolver().call(CallMethods.CONTENT_URI,
						CallMethods.DeleteFile.NAME, String.valueOf(deviceRowId), null);
			} catch(IllegalArgumentException e) {
				Log.e(TAG, "::deleteFile maybe platform is disabled");
			}
		}
		
		public interface FileColumns extends CloudGatewayMediaStore.MediaColumns,
				CloudGatewayMediaStore.GeolocationColumns {
			/**
			 * Codes 1 to 3 follow Android's values, per the notes below. Codes 12 to 16 are this
			 * provider's own additions, so comparisons against Android's constants only cover the
			 * first three.
			 */
			public static final int MEDIA_TYPE_NONE = 0;
			
			// Android MediaStore.FileColumns.MEDIA_TYPE_IMAGE = 1;
			public static final int MEDIA_TYPE_IMAGE = 1;
			
			// Android MediaStore.FileColumns.MEDIA_TYPE_AUDIO = 2;
			public static final int MEDIA_TYPE_AUDIO = 2;
			
			// Android MediaStore.FileColumns.MEDIA_TYPE_VIDEO = 3;
			public static final int MEDIA_TYPE_VIDEO = 3;
			
			public static final int MEDIA_TYPE_ALBUM = 12;
			
			public static final int MEDIA_TYPE_ARTIST = 13;
			public static final int MEDIA_TYPE_GENRE = 14;
			
			public static final int MEDIA_TYPE_DOCUMENT = 15;   
			
			public static final int MEDIA_TYPE_DIRECTORY = 16;
			
			public static final String DATE_TAKEN = "datetaken";
			
			public static final String TITLE_KEY = "title_key";
			
			public static final String ORIENTATION = "orientation"; 
			
			public static final String TAGS = "tags";
			
			public static final String DESCRIPTION = "description";
			
			public static final String CATEGORY = "category";
			
			public static final String BOOKMARK = "bookmark";
			public static final String DURATION = "duration";
			public static final String BUCKET_ID = "bucket_id";
			public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
			public static final String IS_ALARM = "is_alarm";
			public static final String IS_MUSIC = "is_music";
			public static final String IS_NOTIFICATION = "is_notification";
			public static final String IS_RINGTONE = "is_ringtone";
			public static final String IS_PODCAST = "is_podcast";
			
			// Asset details - could be empty
			public static final String ALBUM = "album";
			public static final String ALBUM_ID = "album_id";
			public static final String ARTIST_ID = "artist_id";
			public static final String COMPOSER = "composer";
			public static final String TRACK = "track";
			public static final String YEAR = "year";
			public static final String ARTIST = "artist";
			
			public static final String RESOLUTION = "resolution";
			public static final String IS_PRIVATE = "isprivate";
			public static final String CAPTION_TYPE = "caption_type";
			public static final String LANGUAGE = "language";
			public static final String GROUP_ID = "group_id";
			public static final String PICASA_ID = "picasa_id";
			public static final String IS_PERSONAL = "is_personal";
			public static final String THUMB_DATA = "thumb_data";

			public static final String IS_LOCK = "is_lock";
			public static final String LOCKED_BY = "locked_by";
			public static final String LOCK_KEY_HASH = "lock_key_hash";

			public static final String CHILD_CNT = "childCnt";
			public static final String CHILD_DIR_CNT = "childDirCnt";
			
			public static final String IS_PLAYED = "isPlayed";
			
			public static final String MOST_PLAYED ="most_played";

			public static final String RECENTLY_PLAYED ="recently_played";

			public static final String LATITUDE = "latitude";

			public static final String LONGITUDE = "longitude";
		}
	}
	
	public static class Directory {
		/**
		 * Follows the per-table pattern: CONTENT_URI for the whole table, getContentUriForDevice
		 * for one device's rows and getEntryUri for one row, all under "directory".
		 */
		public static class Media implements DirectoryColumns {
			public static final String PATH = "directory";
			public static final String CROSS_DEVICE_PATH = "directory_cross_device";
			
			public static final String CONTENT_TYPE = buildContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
		}
		
		/**
		 * Adds bucket display name and personal flag on top of the shared MediaColumns set.
		 */
		public interface DirectoryColumns extends CloudGatewayMediaStore.MediaColumns {
			public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
			public static final String IS_PERSONAL = "is_personal";
		}
	}
	
	public static class Documents {
		/**
		 * Same per-table URI pattern as Directory.Media, under the "document" path.
		 */
		public static class Media implements DocumentColumns {
			public static final String PATH = "document";
			public static final String CROSS_DEVICE_PATH = "document_cross_device";
			
			public static final String CONTENT_TYPE = buildContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
		}
		
		public interface DocumentColumns extends CloudGatewayMediaStore.MediaColumns {
			public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
			public static final String IS_PERSONAL = "is_personal";
		}
	}
	
	public static class Video {
		
		/**
		 * Besides the table URIs, offers date-taken and location groupings and a duplicate-reduced
		 * grouping keyed on DUP_ID. It also wraps two provider calls: one for playback URIs and
		 * one for the played timestamp.
		 */
		public static class Media implements VideoColumns, CloudGatewayMediaStore.GeolocationColumns {

			public static final String PATH = "video";
			
			public static final String CONTENT_TYPE = buildContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static Uri getEntryUri(long id) {
				return CloudGatewayMediaStore.buildEntryIdUri(id, PATH);
			}
			
			public static Uri getGroupByDateTakenUri() {
				return buildGroupByDateTakenUri(PATH);
			}
			
			public static Uri getGroupByLocationUri() {
				return buildGroupByLocationUri(PATH);
			}
			
			/**
			 * 중복값 데이터들에 대해 latest device id값만 가져오는 쿼리입니다.
			 * @return
			 */
			public static Uri getDuplicateReducedUri() {
				// Expands to .../video/general_grouping_best_device/dup_id. DUP_ID comes from
				// MediaColumns through VideoColumns.
				return CloudGatewayMediaStore.buildGeneralGroupingUriBestDevice(Video.Media.PATH, DUP_ID);
			}
			
			/**
			 * Get a set of URIs related to this video from the cloud gateway processor.
			 * @param resolver A ContentResolver that will be used to retrieve URIs for various formats of data related to the video identified.
			 * @param contentId The id (MediaColumns._ID) of the video
			 * @return A VideoUriInfoBatch, or null if there was an error retrieving the URIs of the video file.
			 */
			public static VideoUriInfoBatch getVideoUriInfoBatch(ContentResolver resolver, long contentId) {
				// Capacity 1 fits the single content ID argument.
				Bundle args = new Bundle(1);
				args.putLong(CallMethods.GetVideoUriInfo.INTENT_ARG_CONTENT_ID, contentId);
				Bundle result = resolver.call(CallMethods.CONTENT_URI, CallMethods.GetVideoUriInfo.NAME, 
						null, args);
				// A null reply gives a null batch. Otherwise each of the four route bundles is
				// converted independently, so a route the provider left out appears as a null
				// VideoUriInfo while the others are still filled.
				return result != null ? new VideoUriInfoBatch(
						VideoUriInfo.createVideoUriInfo(
								result.getBundle(CallMethods.GetVideoUriInfo.KEY_RESULT_HTTP_PROXY_INFO)),
						VideoUriInfo.createVideoUriInfo(
								result.getBundle(CallMethods.GetVideoUriInfo.KEY_RESULT_SAME_ACCESS_POINT_INFO)),
						VideoUriInfo.createVideoUriInfo(
								result.getBundle(CallMethods.GetVideoUriInfo.KEY_RESULT_SCS_INFO)),
						VideoUriInfo.createVideoUriInfo(
								result.getBundle(CallMethods.GetVideoUriInfo.KEY_RESULT_LOCAL_FILE_INFO))) :
								null;
			}
			
			/**
			 * This set of VideoUriInfo's is returned by calling getVideoUriInfoBatch(resolver, videoId).
			 */
			public static class VideoUriInfoBatch {
				
				/**
				 * One VideoUriInfo per access route. Any of them may be null, so callers must
				 * check each before use.
				 */
				private final VideoUriInfo mHttpProxyUris;
				private final VideoUriInfo mSameAccessPointUris;
				private final VideoUriInfo mScsUris;
				private final VideoUriInfo mLocalUris;
				
				/**
				 * Private, so instances only come from getVideoUriInfoBatch. The parameter order
				 * is httpProxy, sameAccessPoint, scs, local, and the factory call above passes
				 * them in that order.
				 */
				private VideoUriInfoBatch(VideoUriInfo httpProxyUris, 
						VideoUriInfo sameAccessPointUris, 
						VideoUriInfo scsUris, 
						VideoUriInfo localFilePathUri) {
					mHttpProxyUris = httpProxyUris;
					mSameAccessPointUris = sameAccessPointUris;
					mScsUris = scsUris;
					mLocalUris = localFilePathUri;
				}
				
				public VideoUriInfo getHttpProxyUris() {
					return mHttpProxyUris;
				}
				
				public VideoUriInfo getSameAccessPointUris() {
					return mSameAccessPointUris;
				}
				
				public VideoUriInfo getScsUris() {
					return mScsUris;
				}
				
				public VideoUriInfo getLocalUris() {
					return mLocalUris;
				}
				
			}
			
			public static class VideoUriInfo {
				
				private final Uri videoUri;
				private final Uri captionUri;
				private final Uri captionIndexUri;
				private final Uri optimizedVideoUri;
				
				/**
				 * Each Uri is read independently, so a route bundle may fill some fields and leave
				 * others null, such as a video Uri with no caption Uri. The bundle must be
				 * non-null, which createVideoUriInfo ensures.
				 */
				private VideoUriInfo(Bundle b) {
					videoUri = (Uri) b.getParcelable(CallMethods.GetVideoUriInfo.KEY_RESULT_VIDEO_URI);
					captionUri = (Uri) b.getParcelable(CallMethods.GetVideoUriInfo.KEY_RESULT_CAPTION_URI);
					captionIndexUri = (Uri) b.getParcelable(CallMethods.GetVideoUriInfo.KEY_RESULT_CAPTION_INDEX_URI);
					optimizedVideoUri = (Uri) b.getParcelable(CallMethods.GetVideoUriInfo.KEY_RESULT_OPTIMIZED_VIDEO_URI);
				}
				
				/**
				 * Maps an absent route bundle to null rather than to an empty VideoUriInfo.
				 */
				private static VideoUriInfo createVideoUriInfo(Bundle b) {
					return b == null ? null : new VideoUriInfo(b);
				}
				
				public Uri getVideoUri() {
					return videoUri;
				}
				
				public Uri getCaptionUri() {
					return captionUri;
				}
				
				public Uri getCaptionIndexUri() {
					return captionIndexUri;
				}
				
				public Uri getOptimizedVideoUri() {
					return optimizedVideoUri;
				}
				
			}
			
			/**
			 * Integer division drops the milliseconds: 12,345,678 ms becomes 12,345 s. Returns
			 * true only when the reply exists and its KEY_RESULT int is RESULT_OK. A missing key
			 * falls back to RESULT_ERROR and yields false.
			 */
			public static boolean setVideoPlayedTimestamp(ContentResolver resolver, long id) {
				long millis = System.currentTimeMillis();
				long unixTime = millis / 1000L;
				Bundle args = new Bundle();
				args.putLong(CallMethods.UpdateVideoPlayedTimestamp.INTENT_ARG_CONTENT_ID, id);
				args.putLong(CallMethods.UpdateVideoPlayedTimestamp.INTENT_ARG_PLAYED_TIMESTAMP, unixTime);
				Bundle result = resolver.call(CallMethods.CONTENT_URI, CallMethods.UpdateVideoPlayedTimestamp.NAME, null, args);
				return (result != null && result.getInt(CallMethods.KEY_RESULT, CallMethods.RESULT_ERROR) == CallMethods.RESULT_OK);
			}
		}
		
		/**
		 * Every thumbnail operation delegates to ThumbnailUtility with the "video_thumbs" path.
		 * The thumbId and mediaId pair both names the row and keys the cancellable task.
		 */
		public static class Thumbnails implements ThumbnailColumns {

			public static final String PATH = "video_thumbs";

			public static final String CONTENT_TYPE = buildEntryContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
			
			public static final Uri CONTENT_URI = buildContentUri(PATH);
			
			public static Uri getEntryUri(long id) {
				return CloudGatewayMediaStore.buildEntryIdUri(id, PATH);
			}
			
			/**
			 * Convenience method to get a rescaled thumbnail ensuring that its size is less
			 * than the target dimensions.  Thumbnails are aspect-ratio maintained; no cropping is performed.
			 * @param resolver Retrieves and decodes the image.
			 * @param thumbId Thumbnail ID
			 * @param mediaId Group ID of the request
			 * @param targetWidth The expected width of the resulting bitmap
			 * @param targetHeight The expected height of the resulting bitmap
			 * @param skipCacheGet Skips SamsungLinkStore server cache query.
			 * @param skipCachePut Skips storing result to SamsungLinkStore server cache.
			 * @param bitmapDecodingOptions Options used for decoding.
			 * @return null if error or stopped by client; otherwise, a rescaled bitmap.
			 */
			static public Bitmap getThumbnail(ContentResolver resolver, long thumbId, long mediaId,
					int targetWidth, int targetHeight, boolean skipCacheGet, boolean skipCachePut,
					BitmapFactory.Options bitmapDecodingOptions) {
				// Passes the caller's decoding options straight through. They must be non-null,
				// and ThumbnailUtility rewrites their inJustDecodeBounds and inSampleSize fields,
				// leaving them changed after the call.
				return ThumbnailUtility.getThumbnailImage(resolver, Video.Thumbnails.PATH,
						thumbId, mediaId, targetWidth, targetHeight, skipCacheGet, skipCachePut, bitmapDecodingOptions);
			}

			/**
			 * Convenience method to get a thumbnail InputStream for the target dimensions.
			 * @see getThumbnail parameter definitions
			 */
			static public InputStream openThumbnailInputStream(ContentResolver resolver, long thumbId, long mediaId, 
					int targetWidth, int targetHeight, boolean skipCacheGet, boolean skipCachePut) throws FileNotFoundException {				
				// Returns null instead of throwing when the URI lookup or opening fails, because
				// ThumbnailUtility catches every exception on that path.
				return ThumbnailUtility.getThumbnailInputStream(resolver, Video.Thumbnails.PATH,
						thumbId, mediaId, targetWidth, targetHeight, skipCacheGet, skipCachePut);
			}
			
			/**
			 * Cancels the thumbnail job for thumbId and mediaId, if currently running via getThumbnail().
			 * @param mediaId Group ID of the request
			 */
			static public void cancelThumbnailRequest(ContentResolver resolver, long thumbId, long mediaId) {
				// Only has an effect while a matching getThumbnail or openThumbnailInputStream
				// call is registered. Otherwise nothing is sent to the provider.
				ThumbnailUtility.cancelThumbnailRequest(resolver, Video.Thumbnails.PATH, thumbId, mediaId);
			}
		}
		
		/**
		 * Combines Android's video column names with the provider's shared MediaColumns.
		 */
		public interface VideoColumns extends MediaStore.Video.VideoColumns, CloudGatewayMediaStore.MediaColumns {
			
			/**
			 *  String field representing the caption type of a video.
			 */
			public static final String CAPTION_TYPE = "caption_type";

			public static final String IS_PLAYED = "isPlayed";
			public static final String ORIENTATION = "orientation";
		}
	}
	
	public static class Images {
		/**
		 * Extends the Video.Media pattern with burst-shot groupings: BURST_ID and BURST_DUP_ID
		 * select the grouping field for general_grouping_best_device.
		 */
		public static class Media implements ImageColumns {
			public static final String PATH = "image";
			public static final String BURST_SHOT_PATH = "image_burst_shot";
			public static final String CROSS_DEVICE_PATH = "image_cross_device";
			public static final String CONTENT_TYPE = buildContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static Uri getEntryUri(long id) {
				return CloudGatewayMediaStore.buildEntryIdUri(id, PATH);
			}
			
			public static Uri getGroupByDateTakenUri() {
				return buildGroupByDateTakenUri(PATH);
			}
			
			public static Uri getGroupByLocationUri() {
				return buildGroupByLocationUri(PATH);
			}
						
			/**
			 * 중복값 데이터들에 대해 latest device id값만 가져오는 쿼리입니다.
			 * @return
			 */
			public static Uri getDuplicateReducedUri() {
				return CloudGatewayMediaStore.buildGeneralGroupingUriBestDevice(Images.Media.PATH, DUP_ID);
			}

			public static Uri getBurstShotGroupedUri() {
				// For example, .../image/general_grouping_best_device/burst_id.
				return CloudGatewayMediaStore.buildGeneralGroupingUriBestDevice(Images.Media.PATH, BURST_ID);
			}
			
			public static Uri getDuplicateReducedBurstShotGroupedUri() {
				return CloudGatewayMediaStore.buildGeneralGroupingUriBestDevice(Images.Media.PATH, BURST_DUP_ID);
			}
			
			/**
			 * Sends the content ID under GetImageUriInfo's key. A null reply gives null; otherwise
			 * the batch holds whichever of the four Uris the reply contained, each possibly null.
			 */
			public static ImagesUriBatch getImageUriBatch(ContentResolver contentResolver, long id) {
				Bundle args = new Bundle(1);
				args.putLong(CallMethods.GetImageUriInfo.INTENT_ARG_CONTENT_ID, id);
				Bundle result = contentResolver.call(CallMethods.CONTENT_URI, CallMethods.GetImageUriInfo.NAME, 
						null, args);
				// The argument order must match the ImagesUriBatch constructor: httpProxy, scs,
				// sameAccessPoint, local. All four are Uri, so swapping two would compile and
				// silently mislabel the routes.
				return result != null ? new ImagesUriBatch(
						(Uri) result.getParcelable(CallMethods.GetImageUriInfo.KEY_RESULT_HTTP_PROXY_URI),
						(Uri) result.getParcelable(CallMethods.GetImageUriInfo.KEY_RESULT_SCS_URI),
						(Uri) result.getParcelable(CallMethods.GetImageUriInfo.KEY_RESULT_SAME_ACCESS_POINT_URI),
						(Uri) result.getParcelable(CallMethods.GetImageUriInfo.KEY_RESULT_LOCAL_FILE_URI)) :
							null;
			}
			
			/**
			 * Immutable holder. Unlike VideoUriInfoBatch, each route here is one Uri rather than a
			 * set of video and caption Uris.
			 */
			public static class ImagesUriBatch {
				
				private final Uri mHttpProxyUri;
				private final Uri mScsUri;
				private final Uri mSameAccessPointUri;
				private final Uri mLocalUri;
				
				private ImagesUriBatch(Uri httpProxyUri, 
						Uri scsUri, 
						Uri sameAccessPointUri, 
						Uri localFilePathUri) {
					mHttpProxyUri = httpProxyUri;
					mScsUri = scsUri;
					mSameAccessPointUri = sameAccessPointUri;
					mLocalUri = localFilePathUri;
				}
				
				public Uri getHttpProxyUri() {
					return mHttpProxyUri;
				}
				
				public Uri getScsUri() {
					return mScsUri;
				}
				
				public Uri getSameAccessPointUri() {
					return mSameAccessPointUri;
				}
				
				public Uri getLocalUri() {
					return mLocalUri;
				}

			}
		}

		/**
		 * Same delegation as Video.Thumbnails, but with the "image_thumbs" path.
		 */
		public static class Thumbnails implements ThumbnailColumns {
			public static final String PATH = "image_thumbs";

			public static final String CONTENT_TYPE = buildEntryContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
			
			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getEntryUri(long id) {
				return CloudGatewayMediaStore.buildEntryIdUri(id, PATH);
			}

			/**
			 * Convenience method to get a rescaled thumbnail ensuring that its size is less than the target dimensions.
			 * Thumbnails are aspect-ratio maintained; no cropping is performed.
			 * 
			 * @param resolver
			 *            Retrieves and decodes the image.
			 * @param thumbId
			 *            Thumbnail ID
			 * @param mediaId
			 *            Group ID of the request
			 * @param targetWidth
			 *            The expected width of the resulting bitmap
			 * @param targetHeight
			 *            The expected height of the resulting bitmap
			 * @param skipCacheGet
			 *            Skips SamsungLinkStore server cache query.
			 * @param skipCachePut
			 *            Skips storing result to SamsungLinkStore server cache.
			 * @param bitmapDecodingOptions
			 *            Options used for decoding.
			 * @return null if error or stopped by client; otherwise, a rescaled bitmap.
			 */
			public static Bitmap getThumbnail(ContentResolver resolver, long thumbId, long mediaId, int targetWidth,
					int targetHeight, boolean skipCacheGet, boolean skipCachePut, BitmapFactory.Options bitmapDecodingOptions) {
				return ThumbnailUtility.getThumbnailImage(resolver, PATH, thumbId, mediaId, targetWidth,
						targetHeight, skipCacheGet, skipCachePut, bitmapDecodingOptions);
			}

			/**
			 * Convenience method to get a thumbnail InputStream for the target dimensions.
			 * 
			 * @see getThumbnail parameter definitions
			 */
			public static InputStream openThumbnailInputStream(ContentResolver resolver, long thumbId, long mediaId, int targetWidth,
					int targetHeight, boolean skipCacheGet, boolean skipCachePut) throws FileNotFoundException {
				return ThumbnailUtility.getThumbnailInputStream(resolver, PATH, thumbId, mediaId, targetWidth, targetHeight, skipCacheGet, skipCachePut);
			}

			/**
			 * Cancels the thumbnail job for thumbId and mediaId, if currently running via getThumbnail().
			 * 
			 * @param mediaId
			 *            Group ID of the request
			 */
			public static void cancelThumbnailRequest(ContentResolver resolver, long thumbId, long mediaId) {
				ThumbnailUtility.cancelThumbnailRequest(resolver, PATH, thumbId, mediaId);
			}
		}
		
		/**
		 * Merges Android image columns, the shared media columns and the geolocation fields.
		 */
		public interface ImageColumns extends MediaStore.Images.ImageColumns, CloudGatewayMediaStore.MediaColumns,
				CloudGatewayMediaStore.GeolocationColumns {
			public static final String GROUP_ID = "group_id";
		}
	}
	
	/**
	 * Used by Thumnails
	 */
	private static final class ThumbnailUtility {
		/**
		 * Looks up the running task by its "thumbId_mediaId" key; for example, 42 and 7 give
		 * "42_7". The probe task's zero size is irrelevant because only its key is used. When a
		 * task is found, it is unregistered and flagged cancelled, and the provider is told
		 * through a query on the entry URI with cancel=true and group_id.
		 */
		public static void cancelThumbnailRequest(ContentResolver resolver, String CONTENT_DIR_NAME, long thumbId,
				long mediaId) {
			ThumbnailTask search = new ThumbnailTask(thumbId, mediaId, 0, 0);
			ThumbnailTask task = ThumbnailUtility.sTaskMap.get(search.mHashKey);
			if (task != null) {
				ThumbnailUtility.sTaskMap.remove(task.mHashKey);
				// The loader checks this flag only between steps, so an open or decode already
				// under way runs to its end.
				task.mCancelled = true;

				// Send cancel request to content provider via query.
				Uri.Builder builder = CloudGatewayMediaStore.buildEntryIdUri(thumbId, CONTENT_DIR_NAME).buildUpon();
				builder.appendQueryParameter(ThumbnailColumns.QUERY_STR_CANCEL, Boolean.TRUE.toString());
				builder.appendQueryParameter(ThumbnailColumns.QUERY_STR_GROUP_ID, Long.toString(mediaId));
				// The query only serves as a signal; any cursor returned is closed at once without
				// being read.
				Cursor c = resolver.query(builder.build(), null, null, null, null);
				if (c != null) {
					c.close();
				}
			}
		}
		
		/**
		 * The column order is fixed because getThumbnailUri reads these by index 0 to 5.
		 * Reordering this array would mix up requested, thumbnail and full sizes.
		 */
		private static final String[] THUMB_PROJECTION = {
			ThumbnailColumns.WIDTH,
			ThumbnailColumns.HEIGHT,
			ThumbnailColumns.THUMB_WIDTH,
			ThumbnailColumns.THUMB_HEIGHT,
			ThumbnailColumns.FULL_WIDTH,
			ThumbnailColumns.FULL_HEIGHT
		};
		
		/**
		 * Shared across threads, and holds at most one task per key. A new request for the same
		 * key replaces the older entry. Each request removes its own entry with remove(key, task),
		 * so it never evicts a newer request's task.
		 */
		private static final ConcurrentHashMap<String, ThumbnailTask> sTaskMap = new ConcurrentHashMap<String, ThumbnailTask>();
		
		/**
		 * Per-request state. mWidth and mHeight start as the target size and may be lowered to the
		 * full image size. mActual* hold the stored thumbnail's size and mFull* the full image's;
		 * both stay 0 until known.
		 */
		static private class ThumbnailTask {
			public int mWidth;
			public int mHeight;
			public int mActualWidth = 0;
			public int mActualHeight = 0;
			public int mFullWidth = 0;
			public int mFullHeight = 0;
			private final String mHashKey;
			private boolean mCancelled = false;
			
			public ThumbnailTask(long id, long groupId, int width, int height) {
				// The key joins the two IDs with an underscore, so two requests differ only by
				// thumbId and mediaId, never by size.
				mHashKey = Long.toString(id) + "_" + Long.toString(groupId);
				mWidth = width;
				mHeight = height;
			}
		}
		
		/**
		 * Builds the request URI for one thumbnail. Unless skipCacheGet is set, it first queries
		 * the entry's cached sizes into the task. The returned URI carries width, height,
		 * skip_cache_get and skip_cache_put; if the task was cancelled, it is the bare entry URI.
		 */
		private static Uri getThumbnailUri(ThumbnailTask task, ContentResolver resolver, String CONTENT_DIR_NAME, 
				long thumbId, long mediaId, int targetWidth, int targetHeight, boolean skipCacheGet, boolean skipCachePut) {
			Uri result = CloudGatewayMediaStore.buildEntryIdUri(thumbId, CONTENT_DIR_NAME);
			// -1 means no cached size is known. That makes any non-negative task size look larger
			// and so forces skip_cache_get to true below.
			int requestedWidth = -1;
			int requestedHeight = -1;
			if (!skipCacheGet) {
				Cursor c = resolver.query(result, THUMB_PROJECTION, null, null, null);
				
				if (c != null) {
					if (c.moveToFirst()) {
						final int WIDTH_INDEX = 0;
						requestedWidth = c.getInt(WIDTH_INDEX);
						final int HEIGHT_INDEX = 1;
						requestedHeight = c.getInt(HEIGHT_INDEX);
						final int THUMB_WIDTH_INDEX = 2;
						task.mActualWidth = c.getInt(THUMB_WIDTH_INDEX);
						final int THUMB_HEIGHT_INDEX = 3;
						task.mActualHeight = c.getInt(THUMB_HEIGHT_INDEX);
						final int IMAGE_WIDTH_INDEX = 4;
						task.mFullWidth = c.getInt(IMAGE_WIDTH_INDEX);
						final int IMAGE_HEIGHT_INDEX = 5;
						task.mFullHeight = c.getInt(IMAGE_HEIGHT_INDEX);
					
						// Don't ask for more than the full image size.
						if (task.mFullWidth > 0 && task.mFullHeight > 0) {
							long targetImageArea = (long) task.mWidth * task.mHeight;
							long fullImageArea = (long) task.mFullWidth * task.mFullHeight;
						
							if (targetImageArea > fullImageArea) {
								task.mWidth = task.mFullWidth;
								task.mHeight = task.mFullHeight;							
							}
						}					
					}
					c.close();
				}
			}
			
			if (!task.mCancelled) {
				Uri.Builder b = result.buildUpon();
				b.appendQueryParameter(ThumbnailColumns.QUERY_STR_WIDTH, Integer.toString(targetWidth));
				b.appendQueryParameter(ThumbnailColumns.QUERY_STR_HEIGHT, Integer.toString(targetHeight));
				// The cache is bypassed when the caller asked, when no cached row was read, or
				// when the task size exceeds the cached requested size. For example, cached
				// 200x200 with a 320x240 task gives true, and with a 100x100 task gives false. The
				// width and height parameters carry the caller's original target, not the clamped
				// task size.
				b.appendQueryParameter(ThumbnailColumns.QUERY_STR_SKIP_CACHE_GET, Boolean.toString(skipCacheGet || task.mWidth > requestedWidth || task.mHeight > requestedHeight));
				b.appendQueryParameter(ThumbnailColumns.QUERY_STR_SKIP_CACHE_PUT, Boolean.toString(skipCachePut));
				result = b.build();
			}
			return result;			
		}
		
		/**
		 * Registers the task so cancelThumbnailRequest can reach it, resolves the URI, then opens
		 * it unless the task was cancelled meanwhile. A cancellation yields null. Any exception,
		 * including FileNotFoundException, is logged when enabled and also yields null.
		 */
		public static InputStream getThumbnailInputStream(ContentResolver resolver, String CONTENT_DIR_NAME, 
				long thumbId, long mediaId, int width, int height, boolean skipCacheGet, boolean skipCachePut) throws FileNotFoundException {
			ThumbnailTask task = new ThumbnailTask(thumbId, mediaId, width, height);
			sTaskMap.put(task.mHashKey, task);
			
			try {
				InputStream input = null;
				Uri result = getThumbnailUri(task, resolver, CONTENT_DIR_NAME, 
						thumbId, mediaId, width, height, skipCacheGet, skipCachePut);
				if (!task.mCancelled) {
					input = resolver.openInputStream(result);
				}
				return input;
			} catch (Exception e) {
				if (ENABLE_LOGGING) Log.e(TAG, "ThumbnailUtility.getThumbnailUri failed:", e);
				return null;
			}
			finally {
				// Removes only this task's own entry, leaving a newer request with the same key
				// registered.
				sTaskMap.remove(task.mHashKey, task);
				
			}
		}
		
		/**
		 * Resolves the URI and learns the thumbnail's actual size, either from the cached row or
		 * by decoding bounds once. It then picks a sample size, decodes, and scales down so the
		 * longest side is at most the larger task dimension. Returns null on cancellation, an
		 * unopenable stream, IOException or out-of-memory during decode.
		 */
		public static Bitmap getThumbnailImage(ContentResolver resolver, String CONTENT_DIR_NAME, 
				long thumbId, long mediaId, int targetWidth, int targetHeight, boolean skipCacheGet, boolean skipCachePut,
				BitmapFactory.Options bitmapDecodingOptions) {
			Bitmap ret = null;
			ThumbnailTask task = new ThumbnailTask(thumbId, mediaId, targetWidth, targetHeight);
			sTaskMap.put(task.mHashKey, task);

			try {
				Uri result = getThumbnailUri(task, resolver, CONTENT_DIR_NAME, 
				thumbId, mediaId, targetWidth, targetHeight, skipCacheGet, skipCachePut);
				// Taken after getThumbnailUri, so it reflects any clamp to the full image size.
				int maxRequestedRes = Math.max(task.mWidth, task.mHeight);
				InputStream stream = null;
				
				try {
					// A caller that already set inJustDecodeBounds skips sizing. The decode below
					// then only fills the options' out fields and returns no bitmap.
					if (!task.mCancelled && !bitmapDecodingOptions.inJustDecodeBounds) {
						// No cached thumbnail size is known, so the stream is opened once just to
						// read its dimensions and then closed.
						if (task.mActualWidth <= 0 || task.mActualHeight <= 0) {
							stream = resolver.openInputStream(result);
							if (stream == null) {
								if (ENABLE_LOGGING) Log.e(TAG, "Unable to open inputStream for bitmap. origId:" + thumbId);
								return null;
							}
							
							bitmapDecodingOptions.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(stream, null, bitmapDecodingOptions);
							task.mActualWidth = bitmapDecodingOptions.outWidth;
							task.mActualHeight = bitmapDecodingOptions.outHeight;
							stream.close();
							
							// Rebuilds the URI for the second open with the possibly clamped task
							// size and with skip_cache_get forced to false.
							Uri.Builder b = CloudGatewayMediaStore.buildEntryIdUri(thumbId, CONTENT_DIR_NAME).buildUpon();
							b.appendQueryParameter(ThumbnailColumns.QUERY_STR_WIDTH, Integer.toString(task.mWidth));
							b.appendQueryParameter(ThumbnailColumns.QUERY_STR_HEIGHT, Integer.toString(task.mHeight));
							b.appendQueryParameter(ThumbnailColumns.QUERY_STR_SKIP_CACHE_GET, Boolean.toString(false));
							b.appendQueryParameter(ThumbnailColumns.QUERY_STR_SKIP_CACHE_PUT, Boolean.toString(skipCachePut));
							result = b.build();
						}
						
						// For example, an actual size of 1024x768 with a task of 200x150 gives
						// 1024 / 200 = 5.12, rounded to 5 for inSampleSize. An actual size no
						// larger than the request keeps the factor at 1.
						int maxActualRes = (task.mActualWidth > task.mActualHeight) ? task.mActualWidth : task.mActualHeight;
						int scaleResolutionFactor = 1;
						
						if (maxActualRes > maxRequestedRes) {
							scaleResolutionFactor = Math.round((float)maxActualRes / maxRequestedRes);
						}
						
						scaleResolutionFactor = Math.max(scaleResolutionFactor, 1);						
						// Turns bounds-only mode back off so the following decode returns pixels.
						bitmapDecodingOptions.inJustDecodeBounds = false;
						bitmapDecodingOptions.inSampleSize = scaleResolutionFactor;
						
						if (ENABLE_LOGGING) Log.v(TAG, "::getThumbnailImage" + " scaleFactor:" + scaleResolutionFactor + " requested:" + task.mWidth + "x" + task.mHeight + " bitmap:" + task.mActualWidth + "x" + task.mActualHeight);
					}

					if (!task.mCancelled) {
						// Opened again even when sizing ran. When the stream is null, the decoded
						// result is dropped and ret becomes null.
						stream = resolver.openInputStream(result);						
						try {
							ret = BitmapFactory.decodeStream(stream, null, bitmapDecodingOptions);
							if (stream != null) {
								stream.close();
							}
							else {
								if (ENABLE_LOGGING) Log.e(TAG, "Unable to open inputStream for bitmap. origId:" + thumbId);
								ret = null;
							}
							
							if (ret != null) {
								// A second pass corrects what inSampleSize left over. A 256x192
								// decode against 200 gives adj 0.78125 and a 200x150 bitmap, and
								// the original is recycled once the copy exists.
								int longestSide = Math.max(ret.getWidth(), ret.getHeight());
								if (longestSide > maxRequestedRes) {
									float adj = (float)maxRequestedRes / longestSide;
									int newWidth;
									int newHeight;
									if (longestSide == ret.getWidth()){
										newWidth = maxRequestedRes;
										newHeight = (int)((float)ret.getHeight() * adj);
									} else {
										newWidth = (int)((float)ret.getWidth() * adj);
										newHeight = maxRequestedRes;
									}
									
									// If the short side rounds down to 0, as with 300x2 scaled to
									// a longest side of 1, the unscaled bitmap is kept rather than
									// creating a zero-sized one.
									if (newWidth > 0 && newHeight > 0) {
										Bitmap adjustedBitmap = Bitmap.createScaledBitmap(ret, newWidth, newHeight, false);
										ret.recycle();
										ret = adjustedBitmap;
									}
								}
							}

						} catch (OutOfMemoryError ex) {
							// Out of memory during decode or rescale is absorbed. ret keeps
							// whatever was produced before the failure: null if decoding failed,
							// or the unscaled bitmap if rescaling failed.
							if (ENABLE_LOGGING) {
								if (ret != null) {
									Log.e(TAG, "Unable to rescale bitmap. origId:" + thumbId, ex);
								}
								else {
									Log.e(TAG, "Unable to decode bitmap. origId:" + thumbId, ex);								
								}
							}
						}
					}
				} catch (IOException ex) {
					if (ENABLE_LOGGING) Log.e(TAG, "Unable to decode bitmap. origId:" + thumbId, ex);					
				} finally {
					// Closes a stream left open by an early return or exception; errors on close
					// are ignored.
					if (stream != null) {
						try {
							stream.close();
							stream = null;
						} catch (IOException ex) {}
					}
				}

			}
			finally {
				// Runs on every exit, including the early null return, so the task never stays
				// registered.
				sTaskMap.remove(task.mHashKey, task);
			}
			
			return ret;
		}
	}
	
	/**
	 * Result columns for thumbnail rows, plus the query parameter names that ThumbnailUtility
	 * appends to entry URIs.
	 */
	public interface ThumbnailColumns extends BaseSamsungLinkColumns {
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String THUMB_WIDTH = "thumb_width";
		public static final String THUMB_HEIGHT = "thumb_height";
		public static final String FULL_WIDTH = "full_width";
		public static final String FULL_HEIGHT = "full_height";
		public static final String ORIENTATION = "orientation";
		public static final String SIZE = "_size";
		
		// Query parameters for thumbnail requests.
		public static final String QUERY_STR_WIDTH = "width";
		public static final String QUERY_STR_HEIGHT = "height";
		public static final String QUERY_STR_SKIP_CACHE_GET = "skip_cache_get";
		public static final String QUERY_STR_SKIP_CACHE_PUT = "skip_cache_put";
		public static final String QUERY_STR_CACHE_ONLY = "cache_only";
		public static final String QUERY_STR_CANCEL = "cancel";
		public static final String QUERY_STR_GROUP_ID = "group_id";
	}
	
	public static class Audio {
		/**
		 * Audio (music) track.
		 */
		public static class Media implements AudioColumns {
			public static final String PATH = "audio";
			public static final String CROSS_DEVICE_PATH = "audio_cross_device";
			
			public static final String CONTENT_TYPE = buildContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
			
			/**
			 * Same request shape as Images.Media.getImageUriBatch, with the GetAudioUriInfo keys.
			 * A null reply gives null, and missing keys give null Uris.
			 */
			public static AudioUriBatch getAudioUriBatch(ContentResolver contentResolver, long id) {
				Bundle args = new Bundle(1);
				args.putLong(CallMethods.GetAudioUriInfo.INTENT_ARG_CONTENT_ID, id);
				Bundle result = contentResolver.call(CallMethods.CONTENT_URI, CallMethods.GetAudioUriInfo.NAME, 
						null, args);
				// The argument order matches the AudioUriBatch constructor: httpProxy, scs,
				// sameAccessPoint, local.
				return result != null ? new AudioUriBatch(
						(Uri) result.getParcelable(CallMethods.GetAudioUriInfo.KEY_RESULT_HTTP_PROXY_URI),
						(Uri) result.getParcelable(CallMethods.GetAudioUriInfo.KEY_RESULT_SCS_URI),
						(Uri) result.getParcelable(CallMethods.GetAudioUriInfo.KEY_RESULT_SAME_ACCESS_POINT_URI),
						(Uri) result.getParcelable(CallMethods.GetAudioUriInfo.KEY_RESULT_LOCAL_FILE_URI)) :
							null;
			}
			
			public static class AudioUriBatch {
				
				private final Uri mHttpProxyUri;
				private final Uri mScsUri;
				private final Uri mSameAccessPointUri;
				private final Uri mLocalUri;
				
				private AudioUriBatch(Uri httpProxyUri, 
						Uri scsUri, 
						Uri sameAccessPointUri, 
						Uri localFilePathUri) {
					mHttpProxyUri = httpProxyUri;
					mScsUri = scsUri;
					mSameAccessPointUri = sameAccessPointUri;
					mLocalUri = localFilePathUri;
				}
				
				public Uri getHttpProxyUri() {
					return mHttpProxyUri;
				}
				
				public Uri getScsUri() {
					return mScsUri;
				}
				
				public Uri getSameAccessPointUri() {
					return mSameAccessPointUri;
				}
				
				public Uri getLocalUri() {
					return mLocalUri;
				}
			}
			
			/**
			 * Sets the last played timestamp for the given audio item.  This will automatically use the current system time for the timestamp.
			 * @param resolver A ContentResolver used to call CallMethods.UpdateAudioPlayedTimestamp
			 * @param id The id (_ID) of the audio record
			 * @return true if the timestamp was successfully updated; false otherwise
			 */
			public static boolean setAudioPlayedTimestamp(ContentResolver resolver, long id) {
				// Same conversion as the video variant: the current milliseconds divided by 1000,
				// so 9,999 ms becomes 9 s.
				long millis = System.currentTimeMillis();
				long unixTime = millis / 1000L;
				Bundle args = new Bundle();
				args.putLong(CallMethods.UpdateAudioPlayedTimestamp.INTENT_ARG_CONTENT_ID, id);
				args.putLong(CallMethods.UpdateAudioPlayedTimestamp.INTENT_ARG_PLAYED_TIMESTAMP, unixTime);
				Bundle result = resolver.call(CallMethods.CONTENT_URI, CallMethods.UpdateAudioPlayedTimestamp.NAME, null, args);
				return (result != null && result.getInt(CallMethods.KEY_RESULT, CallMethods.RESULT_ERROR) == CallMethods.RESULT_OK);
			}
		}
		
		/**
		 * DEFAULT_ALBUM_NAME is the placeholder text "<unknown>"; Artists and Genres define the
		 * same placeholder.
		 */
		public static class Albums implements AlbumColumns {
			public static final String PATH = "album";
			public static final String CONTENT_TYPE = buildContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static final String DEFAULT_ALBUM_NAME = "<unknown>";
		}
		
		/**
		 * Builds on Android's album columns plus DEVICE_ID, not on the shared MediaColumns set.
		 */
		public interface AlbumColumns extends MediaStore.Audio.AlbumColumns, BaseSamsungLinkColumns {
			public static final String PHYSICAL_TYPE = "physical_type";
			public static final String TRANSPORT_TYPE = "transport_type";
			
			public static final String AUDIO_ID = "audio_id";
			public static final String ALBUM_ARTIST = "album_artist";
			public static final String ALBUM_ARTIST_KEY = "album_artist_key";			
			public static final String ALBUM_INDEX_CHAR = "album_index_char";
			
			public static final String THUMB_DATA = "thumb_data";
			
			public static final String ARTIST_ID = "artist_id";
			
			public static final String NUMBER_OF_DUP_REDUCED_SONGS = "num_dup_reduced_songs";
		}
		
		/**
		 * Audio cover art 
		 */
		public static class AlbumArt implements CloudGatewayMediaStore.ThumbnailColumns {
			public static final String PATH = "album_art";
			public static final String CONTENT_TYPE = buildEntryContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
			
			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getEntryUri(long _id) {
				return buildEntryIdUri(_id, PATH);
			}
			
			/**
			 * Convenience method to get a rescaled album art ensuring that its size is less
			 * than the target dimensions.  Thumbnails are aspect-ratio maintained; no cropping is performed.
			 * @param resolver Retrieves and decodes the image.
			 * @param albumArtId Album art ID
			 * @param genericGroupId A grouping used to cancel the request.  
			 * @param targetWidth The expected width of the resulting bitmap
			 * @param targetHeight The expected height of the resulting bitmap
			 * @param skipCacheGet Skips SamsungLinkStore server cache query.
			 * @param skipCachePut Skips storing result to SamsungLinkStore server cache.
			 * @param bitmapDecodingOptions Options used for decoding.
			 * @return null if error or stopped by client; otherwise, a rescaled bitmap.
			 */
			public static Bitmap getThumbnail(ContentResolver resolver, long albumArtId, 
					long genericGroupId, int targetWidth, int targetHeight, boolean skipCacheGet, boolean skipCachePut,
					BitmapFactory.Options bitmapDecodingOptions) {
				// genericGroupId plays the role of mediaId: together with albumArtId it forms the
				// task key, so cancelThumbnailRequest must be given the same pair.
				return ThumbnailUtility.getThumbnailImage(resolver, PATH,
						albumArtId, genericGroupId, targetWidth, targetHeight, skipCacheGet, skipCachePut, bitmapDecodingOptions);
			}

			/**
			 * Convenience method to get an album art InputStream for the target dimensions.
			 * @see getThumbnail parameter definitions
			 */
			public static InputStream openThumbnailInputStream(ContentResolver resolver, long albumArtId, 
					long genericGroupId, int targetWidth, int targetHeight, boolean skipCacheGet, boolean skipCachePut) throws FileNotFoundException {				
				return ThumbnailUtility.getThumbnailInputStream(resolver, PATH,
						albumArtId, genericGroupId, targetWidth, targetHeight, skipCacheGet, skipCachePut);
			}
			
			/**
			 * Cancels the album art job, if currently running via getThumbnail().
			 */
			public static void cancelThumbnailRequest(ContentResolver resolver, long albumArtId, long genericGroupId) {
				ThumbnailUtility.cancelThumbnailRequest(resolver, PATH, albumArtId, genericGroupId);
			}
		}
		
		public static class Artists implements ArtistColumns {
			public static final String PATH = "artist";
			
			public static final String CONTENT_TYPE = buildContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static final String DEFAULT_ARTIST_NAME = "<unknown>";
		}
				
		public interface ArtistColumns  extends MediaStore.Audio.ArtistColumns, BaseSamsungLinkColumns {			
			public static final String NUMBER_OF_DUP_REDUCED_TRACKS = "num_dup_reduced_tracks";		
			public static final String ALBUM_ID = "album_id";

			public static final String THUMB_DATA = "thumb_data";
			
			public static final String ARTIST_INDEX_CHAR = "artist_index_char";
		}
		
		public static class Genres implements GenresColumns {
			public static final String PATH = "genre";
			
			public static final String CONTENT_TYPE = buildContentType(PATH);

			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static final Uri CONTENT_URI = buildContentUri(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}
					
			public static final String DEFAULT_GENRE = "<unknown>";

			/**
			 * A subtable of genres representing the audio files in a genre.
			 */
			public static class Members implements AudioColumns {
				/**
				 * Sits under Genres with its own "genre_members" path, while its directory MIME
				 * type is built from the audio table's path.
				 */
				public static final String PATH = "genre_members";
				public static final String CONTENT_TYPE = buildContentType(Audio.Media.PATH);

				public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

				public static final Uri CONTENT_URI = buildContentUri(PATH);
				
				public static Uri getContentUriForDevice(long deviceId) {
					return buildDeviceContentUri(deviceId, PATH);
				}

				public static final String NAME = "name";
				public static final String AUDIO_ID = "audio_id";
				public static final String GENRE_ID = "genre_id";
				public static final String GENRE_KEY = "genre_key";
				public static final String GENRE_MAP_ID = "genre_map_id";
			}
		}
		
		public interface GenresColumns extends MediaStore.Audio.GenresColumns, BaseSamsungLinkColumns {
			public static final String ALBUM_ID = "album_id";
			
			public static final String ARTIST_ID = "artist_id";
			
			public static final String THUMB_DATA = "thumb_data";
			
			public static final String TITLE = "title";
			public static final String GENRE_KEY = "genre_key";
			public static final String DUP_REDUCED_COUNT = "dup_reduced_count";
		}
		
		/**
		 * Combines Android's audio columns with the shared MediaColumns and adds bitrate, DRM,
		 * genre and play-history names.
		 */
		public interface AudioColumns extends MediaStore.Audio.AudioColumns, CloudGatewayMediaStore.MediaColumns {
			public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";			
			public static final String IS_VBR = "isVBR";

			public static final String BITRATE = "bitrate";
			public static final String ALBUM_INDEX_CHAR = "album_index_char";
			public static final String ARTIST_INDEX_CHAR = "artist_index_char";
			public static final String HAS_DRM = "hasDrm";
			public static final String GENRE = "genre";
			public static final String COPYRIGHT = "copyright";
			
			public static final String RECENTLY_PLAYED = "recently_played";
			public static final String MOST_PLAYED = "most_played";
		}	
	}
	
	public static class FileBrowser {
		public static final String ROOT_DIRECTORY_ID = "ROOT";
		public static final String MIME_TYPE_DIR = "vnd.android.document/directory";
		
		public interface HomeSyncFlags {
			public static final int HOME_SYNC_SHARED = 0;
			public static final int HOME_SYNC_SECURE = 1;
			public static final int HOME_SYNC_PERSONAL = 2;
		}
		
		public interface FileBrowserColumns {
			
			public static final String _ID = "_id";
			
			public static final String MIME_TYPE = "mime_type";
			
			public static final String DISPLAY_NAME = "_display_name";
			
			public static final String FILE_ID = "document_id";
			
			public static final String LAST_MODIFIED = "last_modified";
			
			public static final String SIZE = "_size";
			
			public static final String LOCAL_DATA = "local_data";
			
			public static final String MEDIA_ID = "asp_media_id";
			
			public static final String ICON_ID = "icon";
			
			public static final String HOME_SYNC_FLAGS = "home_sync_flags";
		}
		
		/**
		 * Several names are copied from FileBrowserColumns, so both tables use identical column
		 * strings for them.
		 */
		public interface DirectoryInfoColumns {
			public static final String FILE_ID = "document_id";
			
			public static final String HOME_SYNC_FLAGS = FileBrowserColumns.HOME_SYNC_FLAGS;
			
			public static final String ICON_ID = FileBrowserColumns.ICON_ID;
			
			/**
			 * String file path
			 */
			public static final String PATH = "path";
			
			public static final String FILE_COUNT = "file_count";
			
			public static final String DISPLAY_NAME = FileBrowserColumns.DISPLAY_NAME;
			
			public static final String PARENT_ICON_ID = "parent_icon";
			
			public static final String PARENT_FILE_ID = "parent_id";
			
			public static final String PARENT_DISPLAY_NAME = "parent_display_name";
			
			public static final String PARENT_HOME_SYNC_FLAGS = FileBrowserColumns.HOME_SYNC_FLAGS;
		}
		
		public static class FileList2 implements FileBrowserColumns {
			public static final String PATH = "file_browser2";
			
			/**
			 * True for any URI of the current authority whose first segment is "file_browser2" and
			 * that has at least a device segment.
			 */
			public static boolean isFileListUri(Uri uri) {
				return isFileBrowserUri(uri, PATH);
			}
			
			/**
			 * Returns 0 when the URI is not a file_browser2 URI of the current authority.
			 */
			public static long getDeviceIdFromUri(Uri uri) {
				return FileBrowser.getDeviceIdFromUri(uri, PATH);
			}
			
			/**
			 * Can return null if directory ID is invalid.
			 */
			public static String getDirectoryIdFromUri(Uri uri) {
				return FileBrowser.getDirectoryIdFromUri(uri, PATH);
			}
			
			/**
			 * Obtain a URI for the files of a device in the given directory.
			 * @param deviceId Content provider device ID
			 * @param directoryId The directory ID; the URI is null if it can't be encoded.
			 * @return URI
			 */
			public static Uri getFileListUri(long deviceId, String directoryId) {
				return createFileBrowserUri(PATH, deviceId, directoryId);
			}
			
			public static Uri getDefaultFileListUri(long deviceId) {
				return createFileBrowserUri(PATH, deviceId, FileBrowser.ROOT_DIRECTORY_ID);
			}
			
			/*
			 * Builds the URI without a directory ID.
			 */
			public static Uri getDefaultFileListUriLegacy(long deviceId) {
				return createFileBrowserUri(PATH, deviceId);
			}
		}
		
		public static class FileList implements FileBrowserColumns {
			public static final String PATH = "file_browser";
			
			public static boolean isFileListUri(Uri uri) {
				return isFileBrowserUri(uri, PATH);
			}
			
			public static long getDeviceIdFromUri(Uri uri) {
				return FileBrowser.getDeviceIdFromUri(uri, PATH);
			}
			
			/**
			 * Can return null if directory ID is invalid.
			 */
			public static String getDirectoryIdFromUri(Uri uri) {
				return FileBrowser.getDirectoryIdFromUri(uri, PATH);
			}
			
			/**
			 * Obtain a URI for the files of a device in the given directory.
			 * @param deviceId Content provider device ID
			 * @param directoryId The directory ID; the URI is null if it can't be encoded.
			 * @return URI
			 */
			public static Uri getFileListUri(long deviceId, String directoryId) {
				return createFileBrowserUri(PATH, deviceId, directoryId);
			}
			
			public static Uri getDefaultFileListUri(long deviceId) {
				// FileList's default omits the directory segment, while FileList2's names ROOT.
				return createFileBrowserUri(PATH, deviceId);
			}
		}
		
		public static class DirectoryInfo implements DirectoryInfoColumns {
			public static final String PATH = "directory_info";
			
			public static boolean isDirectoryInfoUri(Uri uri) {
				return isFileBrowserUri(uri, PATH);
			}
			
			public static long getDeviceIdFromUri(Uri uri) {
				return FileBrowser.getDeviceIdFromUri(uri, PATH);
			}
			
			/**
			 * Can return null if directory ID is invalid.
			 */
			public static String getDirectoryIdFromUri(Uri uri) {
				return FileBrowser.getDirectoryIdFromUri(uri, PATH);
			}
			
			public static Uri getDirectoryInfoUri(long deviceId, String directoryId) {
				return createFileBrowserUri(PATH, deviceId, directoryId);
			}
			
			public static Uri getDefaultDirectoryInfoUri(long deviceId) {
				return createFileBrowserUri(PATH, deviceId);
			}
			
		}
		
		/**
		 * Adds no directory segment; the device ID is written in decimal.
		 */
		private static Uri createFileBrowserUri(String mediaPath, long deviceId) {			
			return Uri.parse("content://" + AUTHORITY + "/" + mediaPath + "/" + deviceId);
		}
		
		/**
		 * URLEncoder escapes the ID as form data, so "My Docs/a" becomes "My+Docs%2Fa" and stays a
		 * single path segment. Any exception, such as one from a null ID, yields a null URI.
		 */
		private static Uri createFileBrowserUri(String mediaPath, long deviceId, String directoryId) {		
			Uri result = null;
			String encodedDirectoryId = null;
			try {
				encodedDirectoryId = URLEncoder.encode(directoryId, "UTF-8");
			}
			catch (Exception ex) {
				return result;
			}
			result = Uri.parse("content://" + AUTHORITY + "/" + mediaPath + "/" + deviceId + "/" + encodedDirectoryId);
			return result;
		}
		
		/**
		 * Requires the authority to equal the current AUTHORITY, so URIs built before a
		 * setAuthority switch no longer match. For "file_browser", .../file_browser/3 is true,
		 * while .../file_browser alone has one segment and is false.
		 */
		private static final boolean isFileBrowserUri(Uri uri, String path) {
			if (uri != null && AUTHORITY.equals(uri.getAuthority())) {
				List<String> paths = uri.getPathSegments();
				if (paths != null && paths.size() > 1) {
					return paths.get(0).equals(path);
				}
			}
			return false;
		}
		
		private static final long getDeviceIdFromUri(Uri uri, String path) {
			long result = 0;
			if (uri != null && AUTHORITY.equals(uri.getAuthority())) {
				List<String> paths = uri.getPathSegments();
				if (paths != null && paths.size() > 1 && paths.get(0).equals(path)) {
					// Long.parseLong is not guarded, so a non-numeric second segment throws
					// NumberFormatException to the caller.
					result = Long.parseLong(paths.get(1));
				}
			}
			return result;
		}
		
		/**
		 * Reads the third segment, which Uri.getPathSegments has already decoded once, and
		 * URL-decodes it again. Fewer than three segments or a foreign URI give null, as does an
		 * unsupported encoding.
		 */
		private static final String getDirectoryIdFromUri(Uri uri, String path) {
			String result = null;
			if (uri != null && AUTHORITY.equals(uri.getAuthority())) {
				List<String> paths = uri.getPathSegments();
				if (paths != null && paths.size() > 2 && paths.get(0).equals(path)) {
					try {
						result = URLDecoder.decode(paths.get(2), "UTF-8");
					}
					catch (UnsupportedEncodingException ex) {
					} catch (IllegalArgumentException ex) {
						// Try to recover in case of bad escape sequence
						try {
							// Replace invalid escape sequences with the escape code for %: %25
							// Also replace + with %2B, otherwise it might be converted to a space
							String encodedUrl = paths.get(2).replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
							// For example, an ID "50%" arrives as the segment "50%", and the first
							// decode throws on the lone percent. The rewrite to "50%25" then
							// decodes back to "50%". Any failure here still leaves null.
							result = URLDecoder.decode(encodedUrl, "UTF-8");
						}
						catch (Exception ex2) {
						}
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Device table URIs, a per-device deletion broadcast filter, display-name fallback and icon
	 * loading.
	 */
	public static class Device implements DeviceColumns {
		
		public static final String ACTION_DEVICE_DELETED_BROADCAST = "com.samsung.android.sdk.slinkcloud.device.DeviceDeleted";
		
		public static final String PATH = "device";

		public static final String ICON_PATH = "device_icon";
		
		public static final String CONTENT_TYPE = buildContentType(PATH);

		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

		public static final Uri CONTENT_URI = buildContentUri(PATH);
		
		public static Uri getDeviceEntryUri(long deviceId) {
			return buildEntryIdUri(deviceId, PATH);
		}
		
		/**
		 * Matches ACTION_DEVICE_DELETED_BROADCAST only when the intent data has this device's
		 * scheme, host and exact entry path (for device 9, /device/entry/9) and the device
		 * directory MIME type. The content URI has no port, so getPort gives -1, passed on as the
		 * string "-1".
		 */
		public static IntentFilter buildDeviceDeletedBroadcastIntentFilterForDevice(long deviceId) {
			IntentFilter ret = new IntentFilter(ACTION_DEVICE_DELETED_BROADCAST);
			Uri deviceEntryUri = getDeviceEntryUri(deviceId);
			ret.addDataScheme(deviceEntryUri.getScheme());
			ret.addDataAuthority(deviceEntryUri.getHost(), String.valueOf(deviceEntryUri.getPort()));
			ret.addDataPath(deviceEntryUri.getPath(), PatternMatcher.PATTERN_LITERAL);
			try {
				ret.addDataType(CONTENT_TYPE);
			}
			catch (IntentFilter.MalformedMimeTypeException ex) {
				// A MIME type rejected by IntentFilter is rethrown as an unchecked
				// RuntimeException.
				throw new RuntimeException("Trouble creating intentFilter", ex);
			}
			return ret;
		}

		/**
		 * The device name will be the first non-null non-empty of the following values:
		 * 1) alias name
		 * 2) model name
		 * 3) model id
		 * @param c
		 * @return
		 */
		public static String getDisplayName(Cursor c) {
			// The cursor must sit on a row, and each column is looked up with
			// getColumnIndexOrThrow. A projection lacking ALIAS_NAME, or lacking a fallback column
			// that turns out to be needed, throws IllegalArgumentException.
			String ret = c.getString(c.getColumnIndexOrThrow(ALIAS_NAME));
			if (TextUtils.isEmpty(ret)) {
				String modelName = c.getString(c.getColumnIndexOrThrow(DEVICE_MODEL_NAME));
				if (!TextUtils.isEmpty(modelName)) {
					ret = modelName;
				}
				else {
					String modelId = c.getString(c.getColumnIndexOrThrow(DEVICE_MODEL_ID));
					if (!TextUtils.isEmpty(modelId)) {
						ret = modelId;
					}
					else {
						ret = null;
					}
				}
			}
			return ret;
		}

		// Attributes for device icon.
		public enum IconSize { SMALL, LARGE };
		public enum IconTheme { DARK, LIGHT };
		/**
		 * Obtain an icon bitmap for this device.
		 * @param context Context used to open the icon
		 * @param deviceId The device ID
		 * @param size The desired icon size.
		 * @param theme The desired icon theme.
		 * @param statusIds Icon states that apply; 0 or more ints.
		 * @return A bitmap representing the icon
		 * @throws FileNotFoundException
		 */
		public static Bitmap getDeviceIcon(Context context, long deviceId, IconSize size, IconTheme theme, int[] statusIds) throws FileNotFoundException {
			// For example, device 4 with SMALL, DARK and statusIds {1, 3} gives
			// .../device_icon/entry/4?size=SMALL&theme=DARK&state=1&state=3. An empty array adds
			// no state, and a null array throws NullPointerException.
			Uri deviceIconUri = buildEntryIdUri(deviceId, ICON_PATH); 
			Uri.Builder builder = deviceIconUri.buildUpon();
			builder.appendQueryParameter("size", size.name());
			builder.appendQueryParameter("theme", theme.name());
			for (int id : statusIds) {
				builder.appendQueryParameter("state", String.valueOf(id));
			}
			deviceIconUri = builder.build();
			// FileNotFoundException from opening propagates. The stream is closed in finally
			// whether or not decoding succeeds, and decodeStream returns null for data it cannot
			// decode.
			InputStream iconStream = context.getContentResolver().openInputStream(deviceIconUri);
			Bitmap ret;
			try {
				ret = BitmapFactory.decodeStream(iconStream);
			} finally {
				if (iconStream != null) {
					try {
						iconStream.close();
					} catch (IOException ex) {}
				}
			}
			return ret;
		}
	}
	
	/**
	 * The priority, physical-type and transport-type names alias MediaColumns, so device and media
	 * rows share those column strings.
	 */
	public interface DeviceColumns extends BaseColumns {
		/**
		 * Flag indicating that a device is or is not syncing.
		 */
		public static final String IS_SYNCING = "is_syncing";
		public static final String REGISTRATION_DATE = "registration_date";
		
		/**
		 * String field that can be null.
		 */
		public static final String ALIAS_NAME = "alias_name";
		public static final String WEB_STORAGE_TYPE = "web_storage_type";
		public static final String WEB_STORAGE_ACCOUNT_EXIST = "web_storage_is_signed_in_exist";
		
		public static final String WEB_STORAGE_IS_SIGNED_IN = "web_storage_is_signed_in_id";
		public static final String SUPPORTS_THREEBOX_TRANSFER = "supports_threebox_transfer";
		public static final String SUPPORTS_AUTO_ARCHIVE = "supports_auto_archive";
		public static final String WEB_STORAGE_ENABLE_SYNC = "web_storage_enable_sync";
		public static final String WEB_STORAGE_TOTAL_CAPACITY = "web_storage_total_capacity_id";
		public static final String WEB_STORAGE_IMAGE_CAPACITY = "web_storage_image_capacity_id";
		public static final String WEB_STORAGE_VIDEO_CAPACITY = "web_storage_video_capacity_id";
		public static final String WEB_STORAGE_ETC_CAPACITY = "web_storage_etc_capacity_id";
		
		public static final String  ADDRINFO_BLE = "mac_ble";
		public static final String  ADDRINFO_BT = "mac_bt";
		public static final String  ADDRINFO_WIFI = "mac_wifi";
		public static final String  ADDRINFO_WIFI_DR = "mac_wifi_direct";
		public static final String NETWORK_MODE_SORT = "network_mode_sort";
				
		public static final String DEVICE_MODEL_ID = "model_id";		

		public static final String DEVICE_MODEL_NAME = "model_name";
		
		/**
		 * Priority of device.
		 */
		public static final String DEVICE_PRIORITY = MediaColumns.DEVICE_PRIORITY;
		
		/** 
		 * Physical type of device.
		 */
		public static final String PHYSICAL_TYPE = MediaColumns.PHYSICAL_TYPE;
		
		/** 
		 * Transport type of device.
		 */
		public static final String TRANSPORT_TYPE = MediaColumns.TRANSPORT_TYPE;
		
		public static final String IS_ON_LOCAL_NETWORK = "is_on_local_network";
		public static final String LOCAL_IP_ADDRESS = "local_ip_address";
		
		public static final String NETWORK_MODE = "network_mode";
	}
	
	public interface StorageProviderColumns extends BaseColumns {
		public static final String NAME_KEY = "nameKey";
		public static final String SPNAME = "spName";
		public static final String COUNTRY = "country";
		public static final String LOGIN_STATUS = "loginStatus";
		public static final String KEY_ID = "id";
		public static final String IS_OAUTH = "isOAuth";
		public static final String SMALL_ICON = "smallIcon";
		public static final String LARGE_ICON = "largeIcon";
		public static final String MIDDLE_ICON = "middleIcon";
		public static final String LOGO_ICON = "logoIcon";
		public static final String FILESIZE = "filesize";
		public static final String IS_FORBIDDEN = "is_forbidden";
		
		public static final String SMALL_ICON_WHITE_THEME = "smallIconWhiteTheme";
		
		public static final String SMALL_ICON_BLACK_THEME = "smallIconBlackTheme";

		public static final String VERSION_ON_DEVICE = "versionOnDevice";
		public static final String VERSION_ON_SERVER = "versionOnServer";
		public static final String SUPPORTS_SIGNUP = "supportsSignup";
		public static final String SORT_KEY = "sort_key";
	}
	
	/**
	 * TABLE_NAME sits alongside the URI helpers, which use only PATH.
	 */
	public static class StorageProvider {
		public static final String TABLE_NAME = "STORAGE_PROVIDER";
		public static final String PATH = "storageProvider";
		public static final Uri CONTENT_URI = buildContentUri(PATH);
		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
		public static final String CONTENT_TYPE = buildContentType(PATH);

		public static Uri getEntryUri(long id) {
			return buildEntryIdUri(id, PATH);
		}
		
		public static Uri getContentUriForDevice(long deviceId) {
			return buildDeviceContentUri(deviceId, PATH);
		}
	}
	
	/**
	 * Adds DEVICE_ID to the _ID and _COUNT of BaseColumns. Many column interfaces here extend it,
	 * either directly or through MediaColumns.
	 */
	public interface BaseSamsungLinkColumns extends BaseColumns {
		/**
		 * Device ID -- to be used when querying, when a particular device must be known.
		 */
		public static final String DEVICE_ID = "device_id";
	}
	
	public interface ArchivedMediaColumns extends BaseSamsungLinkColumns {
		public static final String DATE_TAKEN = "datetaken";
	
		public static final String SIZE = "_size";
	
		// actual file/item display name
		public static final String DISPLAY_NAME = "_display_name";		
	}
	
	public static class ArchivedMedia {
		public static final String TABLE_NAME = "ARCHIVED_MEDIA";
		public static final String PATH = "archivedMedia";
		public static final Uri CONTENT_URI = buildContentUri(PATH);

		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
		public static final String CONTENT_TYPE = buildContentType(PATH);

		public static Uri getEntryUri(long id) {
			return buildEntryIdUri(id, PATH);
		}
		
		public static Uri getContentUriForDevice(long deviceId) {
			return buildDeviceContentUri(deviceId, PATH);
		}
	}
	
	/**
	 * DUP_ID, BURST_ID and BURST_DUP_ID double as the grouping fields that Images and Video pass
	 * to buildGeneralGroupingUriBestDevice.
	 */
	public interface MediaColumns extends MediaStore.MediaColumns, BaseSamsungLinkColumns {
		public static final String FILE_DIGEST = "file_digest";
		public static final String EXTERNAL_AUTO_UPLOAD_STATUS = "external_autoupload_status";		
		
		// Android MediaStore.MediaColumns.DATA
		public static final String _DATA = "_data";
		
		// Asp_ID retrieval
		public static final String ASP_ID = "asp_id";		
		public static final String FULL_URI = "full_uri";
		public static final String THUMB_WIDTH ="thumb_width";
		public static final String THUMB_HEIGHT ="thumb_height";
		public static final String TRANSPORT_TYPE = "transport_type";
		public static final String PHYSICAL_TYPE = "physical_type";
		public static final String THUMB_DATA = "thumb_data";
		public static final String INDEX_CHAR = "index_char";
		public static final String DUP_ID = "dup_id";
		public static final String BURST_ID = "burst_id";
		public static final String BURST_DUP_ID ="burst_dup_id";
		public static final String MEDIA_TYPE = "media_type";
		
		public static final String DEVICE_PRIORITY = "device_priority";
	}
	
	/**
	 * Standalone rather than extending BaseColumns. FileColumns, Video.Media and ImageColumns mix
	 * it in for the address fields.
	 */
	public interface GeolocationColumns {
		public static final String GEO_LOC_PREMISES = "geo_loc_premises";
		public static final String GEO_LOC_SUB_THOROUGHFARE = "geo_loc_sub_thoroughfare";
		public static final String GEO_LOC_THOROUGHFARE = "geo_loc_thoroughfare";
		public static final String GEO_LOC_SUB_LOCALITY = "geo_loc_sub_locality";
		public static final String GEO_LOC_LOCALITY = "geo_loc_locality";
		public static final String GEO_LOC_SUB_PROVINCE = "geo_loc_sub_province";
		public static final String GEO_LOC_PROVINCE = "geo_loc_province";
		public static final String GEO_LOC_COUNTRY = "geo_loc_country";
		public static final String GEO_LOC_LOCALE = "geo_loc_locale";
		public static final String GEO_LOC_FEATURE = "geo_loc_feature";
	}
}
