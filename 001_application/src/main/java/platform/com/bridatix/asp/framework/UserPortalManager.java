/*
 * Sends device-management requests for the signed-in account to the user portal server and reads
 * its JSON replies. Each call builds a small XML body, posts it through executeSecurityPost and
 * treats the reply as failed when hasError flags it or an expected key is missing. Most calls
 * first need hasAuthInfo or getAuthInfo to return credentials with a user ID, and return false or
 * null without them. Enabling falls back to registering the device and retrying once. The
 * registered device list is cached in NetResourceCacheManager for up to twelve hours, and renaming
 * and enabling clear it. Country code, log flag and the China flag live in "slpf_pref_20", while
 * setDeviceInfo keeps its last-sent values in "slpf_device_20" so it sends only changes.
 */
package platform.com.bridatix.asp.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.util.Common;
import platform.com.bridatix.asp.util.DeviceUtilSLPF;
import platform.com.samsung.android.slinkcloud.NetResourceCacheManager;
import platform.com.samsung.android.slinkcloud.UserSettingsManager;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;
import platform.com.sec.pcw.service.DeviceIDProviderSLPF;

import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Holds no per-request fields: shared state lives in the static flags, the device list cache and
 * the two preference files, while mContext, getAccessManager, executeSecurityPost and hasError
 * come from FrameworkManager.
 */
public class UserPortalManager extends FrameworkManager {
	private static final String TAG = "mfl_UserPortalManager";
	/**
	 * A message is written only when this level's value is at or below the priority being logged,
	 * so the VERBOSE traces need the most permissive setting.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_TRANSPORT;

	private static UserPortalManager sInstance = null;
	/**
	 * When true, setDeviceInfo sends the radio addresses and tracks them under the "setmacs" key;
	 * it starts true.
	 */
	private static boolean SUPPORT_QUICKCONNECT2 = true;
	
	/**
	 * Creates the instance lazily under the class lock; the context is used only on the first
	 * call, but a null context throws on every call, even after the instance exists.
	 */
	public static synchronized UserPortalManager getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException();
		}
		if (sInstance == null) {
			sInstance = new UserPortalManager(context);
		}
		// On staging builds a false QuickConnect flag is set back to true each time the instance
		// is requested.
		if ((SUPPORT_QUICKCONNECT2 == false) && (Common.IS_STAGING == true)) {
			SUPPORT_QUICKCONNECT2 = true;
		}
		return sInstance;
	}

	private UserPortalManager(Context context) {
		super(context);
	}

	/**
	 * Asks for the IUMEDIA server info of the signed-in user and returns the raw JSON text only
	 * when it parses and holds a "serverInfo" object; no user, an error reply, a parse failure or
	 * any exception all give null.
	 */
	public String getNTSServerInfo() {
		String response = null;
		String uri = "sup/device/getntsserverinfo.json";
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userId>").append(authInfo.getUserID()).append("</userId>");
				requestBuilder.append("<serverType>").append("IUMEDIA").append("</serverType>");
				requestBuilder.append("</pcwDevice>");

				String content = requestBuilder.toString();
				response = executeSecurityPost(uri, content);
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::getNTSServerInfo: response : " + response);
				}
				if ((response == null) || hasError(response)) {
					response = null;
				} else {
					JSONObject resultJson = new JSONObject(response);
					// Only the presence of "serverInfo" is checked; the caller gets the whole
					// reply text and must parse it again.
					JSONObject deviceLists = resultJson.optJSONObject("serverInfo");
					if (deviceLists == null) {
						response = null;
					}
				}
			} catch (Exception e) {
				response = null;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::getNTSServerInfo:problem getting NTS Settings: " + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::getNTSServerInfo: returning: " + response);
				}
			}
		} else {
			response = null;
		}
		return response;
	}
	
	/**
	 * Renames the device with the given physical address. The name is XML-escaped, e.g. "A&B" is
	 * sent as "A&amp;B", so the body stays well-formed. Success needs "result" equal to "success"
	 * in any case; optString gives an empty string for a missing key, which yields false.
	 */
	public boolean updateuserDeviceName(String deviceName, String deviceId) {
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			String uri = "sup/device/updateuserdevicename.json";
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<deviceName>").append(StringEscapeUtils.escapeXml(deviceName)).append("</deviceName>");
				requestBuilder.append("<devicePhysicalAddressText>").append(deviceId).append("</devicePhysicalAddressText>");
				requestBuilder.append("</pcwDevice>");

				String request = requestBuilder.toString();
				String response = executeSecurityPost(uri, request);
				if ((response != null) && !hasError(response)) {
					JSONObject resultJson = new JSONObject(response);
					// getJSONObject throws when "response" is absent, and the catch below turns
					// that into false.
					JSONObject responseJson = resultJson.getJSONObject("response");
					if (responseJson != null) {
						String isSuccess = responseJson.optString("result");
						if ("success".equalsIgnoreCase(isSuccess)) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::updateUserDeviceName:problem enabling user device : " + e.getMessage(), e);
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::updateUserDeviceName: returning : " + result);
				}
			}		
			
			// Only a confirmed rename drops the cached device list and broadcasts the refresh
			// action locally, so receivers reload names from the server instead of the stale
			// cache.
			if (result) {
				deleteUserDeviceListCache();
				Intent intent = new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_REFRESH.SLPF_CLOUD");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}

		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Posts a PC wake-up push for the device at the given physical address; returns true only on a
	 * "success" result and, unlike renaming, leaves the cached device list alone.
	 */
	public boolean turnOnDevice(String deviceId) {
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			String uri = "sup/device/sendpcwakeuppush.json";
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<devicePhysicalAddressText>").append(deviceId).append("</devicePhysicalAddressText>");
				requestBuilder.append("</pcwDevice>");

				String request = requestBuilder.toString();
				String response = executeSecurityPost(uri, request);
				if ((response != null) && !hasError(response)) {
					JSONObject resultJson = new JSONObject(response);
					JSONObject responseJson = resultJson.getJSONObject("response");
					if (responseJson != null) {
						String isSuccess = responseJson.optString("result");
						if ("success".equalsIgnoreCase(isSuccess)) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::updateUserDeviceName:problem enabling user device : " + e.getMessage(), e);
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::updateUserDeviceName: returning : " + result);
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Tries enableDevice, and on any non-success result registers the device and retries once: a
	 * wearable through addWearableDevice, any other device, null included, through addOSPDevice
	 * for the local device. An exception at any step ends the sequence with false.
	 */
	public boolean setDeviceEnable(DeviceSLPF device) {
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			try {
				// Try to enable
				result = enableDevice(device, authInfo);

				if (!result) {
					// The enable failed, possibly because the device is not
					// registered yet. Add the device and try to enable again.
					if ((device != null) && (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEARABLE)) {
						boolean addedWearable = addWearableDevice(device, authInfo);
						if (addedWearable) {
							result = enableDevice(device, authInfo);
						}
					} else {
						boolean addedOSP = addOSPDevice(authInfo);
						if (addedOSP) {
							result = enableDevice(device, authInfo);
						}
					}
				}
				
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::setDeviceEnable:problem enable user device", e);
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::setDeviceEnable: returning: " + result);
				}
			}	
			
			// Delete the cached device list even if the enable failed.
			deleteUserDeviceListCache();

		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * One disable attempt with no registration fallback; exceptions from disableDevice become
	 * false, and unlike setDeviceEnable the cached device list is kept.
	 */
	public boolean setDeviceDisable(DeviceSLPF device) {
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			try {
				result = disableDevice(device, authInfo);
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::setDeviceDisable:problem enable user device", e);
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::setDeviceDisable: returning: " + result);
				}
			}
			
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Builds one of two bodies. For a wearable the colons are stripped from the unique ID and
	 * "MAC:" is prefixed, e.g. "0A:1B:2C" becomes "MAC:0A1B2C". Otherwise the local device ID and
	 * its encrypted register ID are sent and the device argument plays no part. Network and JSON
	 * exceptions propagate to setDeviceEnable.
	 */
	private boolean enableDevice(DeviceSLPF device, AuthInfoSLPF authInfo) throws Exception {
		boolean result = false;
		String uri = "sup/device/setdeviceenable.json";
		String request;
		if ((device != null) && (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEARABLE)) {
			StringBuffer buf = new StringBuffer(device.getUniqueId().replaceAll(":", ""));
			String macAddress = "MAC:" + buf.toString();

			StringBuilder requestBuilder = new StringBuilder();
			requestBuilder.append("<pcwDevice>");
			requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
			requestBuilder.append("<devicePhysicalAddressText>").append(macAddress).append("</devicePhysicalAddressText>");
			requestBuilder.append("<enableFlag>").append("Y").append("</enableFlag>");
			requestBuilder.append("</pcwDevice>");

			request = requestBuilder.toString();
		} else {
			// An ID containing "ERROR" is sent as an empty element rather than as that text.
			String did = DeviceIDProviderSLPF.getEncryptedRegisterID(ServiceLocatorSLPF.get(IASPApplication2.class));
			if (did.contains("ERROR")) {
				did = "";
			}
			
			StringBuilder requestBuilder = new StringBuilder();
			requestBuilder.append("<pcwDevice>");
			requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
			requestBuilder.append("<devicePhysicalAddressText>").append(DeviceUtilSLPF.getDeviceID()).append("</devicePhysicalAddressText>");
			requestBuilder.append("<encryptedPhysicalAddressText>").append(did).append("</encryptedPhysicalAddressText>");
			requestBuilder.append("<enableFlag>").append("Y").append("</enableFlag>");
			requestBuilder.append("</pcwDevice>");

			request = requestBuilder.toString();
		}
		String response = executeSecurityPost(uri, request);
		if (response != null) {
			// Lowercasing the whole reply, values included, lets the keys "response" and "result"
			// match whatever case the server used, e.g. "Result":"SUCCESS" becomes
			// "result":"success".
			response = response.toLowerCase(Locale.US);
		}

		if ((response != null) && !hasError(response)) {
			JSONObject resultJson = new JSONObject(response);
			JSONObject responseJson = resultJson.getJSONObject("response");
			if (responseJson != null) {
				// getString throws when "result" is missing, so that case reaches the caller as an
				// exception, not as false.
				String isSuccess = responseJson.getString("result");
				if ("success".equalsIgnoreCase(isSuccess)) {
					result = true;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Same two request shapes and reply handling as enableDevice with enableFlag "N"; a change to
	 * the request format has to be made in both methods.
	 */
	private boolean disableDevice(DeviceSLPF device, AuthInfoSLPF authInfo) throws Exception {
		boolean result = false;
		String uri = "sup/device/setdeviceenable.json";
		String request;
		if ((device != null) && (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEARABLE)) {
			StringBuffer buf = new StringBuffer(device.getUniqueId().replaceAll(":", ""));
			String macAddress = "MAC:" + buf.toString();

			StringBuilder requestBuilder = new StringBuilder();
			requestBuilder.append("<pcwDevice>");
			requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
			requestBuilder.append("<devicePhysicalAddressText>").append(macAddress).append("</devicePhysicalAddressText>");
			requestBuilder.append("<enableFlag>").append("N").append("</enableFlag>");
			requestBuilder.append("</pcwDevice>");

			request = requestBuilder.toString();
		} else {
			String did = DeviceIDProviderSLPF.getEncryptedRegisterID(ServiceLocatorSLPF.get(IASPApplication2.class));
			if (did.contains("ERROR")) {
				did = "";
			}
			StringBuilder requestBuilder = new StringBuilder();
			requestBuilder.append("<pcwDevice>");
			requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
			requestBuilder.append("<devicePhysicalAddressText>").append(DeviceUtilSLPF.getDeviceID()).append("</devicePhysicalAddressText>");
			requestBuilder.append("<encryptedPhysicalAddressText>").append(did).append("</encryptedPhysicalAddressText>");
			requestBuilder.append("<enableFlag>").append("N").append("</enableFlag>");
			requestBuilder.append("</pcwDevice>");

			request = requestBuilder.toString();
		}
		String response = executeSecurityPost(uri, request);
		if (response != null) {
			response = response.toLowerCase(Locale.US);
		}

		if ((response != null) && !hasError(response)) {
			JSONObject resultJson = new JSONObject(response);
			JSONObject responseJson = resultJson.getJSONObject("response");
			if (responseJson != null) {
				String isSuccess = responseJson.getString("result");
				if ("success".equalsIgnoreCase(isSuccess)) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Registers a wearable under the signed-in user with service DEVAPP and the local device's
	 * peer ID as parent. The device and the data model's local device must be non-null. The MAC
	 * text is built as in enableDevice, so its physical address matches what enableDevice and
	 * disableDevice later send. Network and JSON errors are thrown to the caller.
	 */
	public boolean addWearableDevice(DeviceSLPF device, AuthInfoSLPF authInfo) throws IOException, JSONException {
		boolean result = false;
		String addUserDeviceUri = "sup/device/adduserdevice.json";

		StringBuffer buf = new StringBuffer(device.getUniqueId().replaceAll(":", ""));
		String macAddress = "MAC:" + buf.toString();

		DataModelSLPF dataModel = DataModelSLPF.getInstance();
		String hostPeerId = dataModel.getLocalDevice().getPeerId();

		StringBuilder addUserDeviceBuilder = new StringBuilder();
		addUserDeviceBuilder.append("<pcwDevice>");
		addUserDeviceBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
		addUserDeviceBuilder.append("<deviceTypeCode>").append("WEARABLE DEVICE").append("</deviceTypeCode>");
		addUserDeviceBuilder.append("<deviceModelID>").append(device.getDeviceModelId()).append("</deviceModelID>");
		// The unique ID goes out unchanged here, colons included, next to the stripped MAC form.
		addUserDeviceBuilder.append("<deviceUniqueID>").append(device.getUniqueId()).append("</deviceUniqueID>");
		addUserDeviceBuilder.append("<devicePhysicalAddressText>").append(macAddress).append("</devicePhysicalAddressText>");
		addUserDeviceBuilder.append("<deviceName>").append(StringEscapeUtils.escapeXml(device.getAliasName())).append("</deviceName>");
		addUserDeviceBuilder.append("<parentDevice>").append(hostPeerId).append("</parentDevice>");
		addUserDeviceBuilder.append("<service>DEVAPP</service>");
		addUserDeviceBuilder.append("</pcwDevice>");

		String addUserDeviceRequest = addUserDeviceBuilder.toString();
		
		String addOSPresponse = executeSecurityPost(addUserDeviceUri, addUserDeviceRequest);
		if (addOSPresponse != null) {
			addOSPresponse = addOSPresponse.toLowerCase(Locale.US);
		}
		if ((addOSPresponse != null) && !hasError(addOSPresponse)) {
			JSONObject responseOSPJson = new JSONObject(addOSPresponse);
			JSONObject response = responseOSPJson.getJSONObject("response");
			if (response != null) {
				String isSuccess = response.getString("result");
				if ("success".equalsIgnoreCase(isSuccess)) {
					result = true;
				}
			}
		} 
		
		return result;
	}
	
	/**
	 * Registers the local device, by DeviceUtilSLPF.getDeviceID, with the server. setDeviceEnable
	 * calls it before a retry and getUPRegisteredDeviceList calls it on error code DES-1602.
	 * Returns true only on a "success" result; network and JSON errors are thrown.
	 */
	public boolean addOSPDevice(AuthInfoSLPF authInfo) throws IOException, JSONException {
		boolean result = false;
		// Add the OSP to let cloud know about us
		String addOSPuri = "sup/device/addospdevice.json";

		StringBuilder addOSPBuilder = new StringBuilder();
		addOSPBuilder.append("<pcwDevice>");
		addOSPBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
		addOSPBuilder.append("<devicePhysicalAddressText>").append(DeviceUtilSLPF.getDeviceID()).append("</devicePhysicalAddressText>");
		addOSPBuilder.append("</pcwDevice>");

		String addOSPrequest = addOSPBuilder.toString();
		String addOSPresponse = executeSecurityPost(addOSPuri, addOSPrequest);
		if (addOSPresponse != null) {
			addOSPresponse = addOSPresponse.toLowerCase(Locale.US);
		}
		if ((addOSPresponse != null) && !hasError(addOSPresponse)) {
			JSONObject responseOSPJson = new JSONObject(addOSPresponse);
			JSONObject response = responseOSPJson.getJSONObject("response");
			if (response != null) {
				String isSuccess = response.getString("result");
				if ("success".equalsIgnoreCase(isSuccess)) {
					result = true;
				}
			}
		} 
		
		return result;		
	}
	
	
	/**
	 * Deletes the device record with service MULTI by physical address; a caught exception is
	 * logged at error level, whereas the other delete methods log at debug.
	 */
	public boolean deleteUserPC(String deviceId) {
		boolean result = false;
		String uri = "sup/device/deleteuserdevice.json";
		AuthInfoSLPF authInfo = getAccessManager().getAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<devicePhysicalAddressText>").append(deviceId).append("</devicePhysicalAddressText>");
				requestBuilder.append("<service>").append("MULTI").append("</service>");
				requestBuilder.append("</pcwDevice>");

				String request = requestBuilder.toString();
				String response = executeSecurityPost(uri, request);
				if ((response != null) && !hasError(response)) {
					JSONObject resultJson = new JSONObject(response);
					JSONObject responseJson = resultJson.getJSONObject("response");
					if (responseJson != null) {
						String isSuccess = responseJson.getString("result");
						if ("success".equalsIgnoreCase(isSuccess)) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::deleteUserPC:problem delete user PC: " + e.getMessage(), e);
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::deleteUserPC: returning: " + result);
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	
	/**
	 * Removes a mobile by sending enableFlag "N" to the enable endpoint rather than the delete
	 * endpoint, with only the given physical address and no encrypted address.
	 */
	public boolean deleteUserMobile(String deviceId) {
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().getAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			String uri = "sup/device/setdeviceenable.json";
			try {

				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<devicePhysicalAddressText>").append(deviceId).append("</devicePhysicalAddressText>");
				requestBuilder.append("<enableFlag>").append("N").append("</enableFlag>");
				requestBuilder.append("</pcwDevice>");

				String request = requestBuilder.toString();
				String response = executeSecurityPost(uri, request);
				if ((response != null) && !hasError(response)) {
					JSONObject resultJson = new JSONObject(response);
					JSONObject responseJson = resultJson.getJSONObject("response");
					if (responseJson != null) {
						String isSuccess = responseJson.getString("result");
						if ("success".equalsIgnoreCase(isSuccess)) {
							result = true;
						}
					}
				} else {
					// This failure line is written whatever LOG_LEVEL is set to.
					Log.d(TAG, "::deleteUserMobile: delete request to UP failed. Response: " + response);
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::deleteUserMobile:problem delete user mobile: " + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::deleteUserMobile: returning: " + result);
				}
			}
		} else {
			Log.d(TAG, "::deleteUserMobile: failed - authInfo or authInfo.getUserID() == null - authInfo: " + authInfo);
			result = false;
		}

		return result;
	}

	
	/**
	 * Uses the same delete endpoint as deleteUserPC but with service DEVAPP, the service
	 * addWearableDevice registers wearables under.
	 */
	public boolean deleteUserWearable(String deviceId) {
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().getAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			String uri = "sup/device/deleteuserdevice.json";
			try {

				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<devicePhysicalAddressText>").append(deviceId).append("</devicePhysicalAddressText>");
				requestBuilder.append("<service>").append("DEVAPP").append("</service>");
				requestBuilder.append("</pcwDevice>");

				String request = requestBuilder.toString();
				String response = executeSecurityPost(uri, request);
				if ((response != null) && !hasError(response)) {
					JSONObject resultJson = new JSONObject(response);
					JSONObject responseJson = resultJson.getJSONObject("response");
					if (responseJson != null) {
						String isSuccess = responseJson.getString("result");
						if ("success".equalsIgnoreCase(isSuccess)) {
							result = true;
						}
					}
				} else {
					Log.d(TAG, "::deleteUserWearable: delete request to UP failed. Response: " + response);
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::deleteUserWearable:problem delete user wearable device: " + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::deleteUserWearable: returning: " + result);
				}
			}
		} else {
			Log.d(TAG, "::deleteUserWearable: failed - authInfo or authInfo.getUserID() == null - authInfo: " + authInfo);
			result = false;
		}

		return result;
	}

	
	/**
	 * Counterpart of deleteUserMobile: sends enableFlag "Y" for any given physical address through
	 * the same endpoint.
	 */
	public boolean enableUserMobile(String deviceId) {
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			String uri = "sup/device/setdeviceenable.json";
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<devicePhysicalAddressText>").append(deviceId).append("</devicePhysicalAddressText>");
				requestBuilder.append("<enableFlag>").append("Y").append("</enableFlag>");
				requestBuilder.append("</pcwDevice>");

				String request = requestBuilder.toString();
				String response = executeSecurityPost(uri, request);
				if ((response != null) && !hasError(response)) {
					JSONObject resultJson = new JSONObject(response);
					JSONObject responseJson = resultJson.getJSONObject("response");
					if (responseJson != null) {
						// This reads the key "Result" with a capital letter, or "result" when that
						// is absent. The response is not lowercased in this method.
						String isSuccess = responseJson.has("Result") ? responseJson.getString("Result") : responseJson.getString("result");
						if ("success".equalsIgnoreCase(isSuccess)) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::deleteUserMobile:problem delete user mobile: " + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::deleteUserMobile: returning: " + result);
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	
	public String getUserDevice() {
		return null;
	}

	/**
	 * This path is both the request URI and the cache key, so fetching the device list and
	 * deleting its cache must keep using the same string.
	 */
	public static String getUserDeviceURL() { return "sup/device/getuserdevice.json"; }
	
	/**
	 * Twelve hours in seconds, 43200; a cached device list whose check time reaches this value is
	 * deleted before use.
	 */
	private static final long THROTTLE_THRESHOLD_SERVERCALL = TimeUnit.HOURS.toSeconds(12);

	/**
	 * Removes the entry keyed by the device list URL with the same null and 1 arguments
	 * getUPRegisteredDeviceList uses; any exception is only printed and never reaches the caller.
	 */
	public void deleteUserDeviceListCache () {
		try {
			Log.i("INFO", "deleteUserDeviceListCache " + getUserDeviceURL());
			NetResourceCacheManager.getInstance(mContext).deleteCache(getUserDeviceURL(),
					null, 1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Values for nCacheOpt: CACHE_NO skips reading the cache, CACHE_YES reads a live entry,
	 * CACHE_DEL deletes it before fetching. Any other number behaves like CACHE_NO.
	 */
	public final static int CACHE_NO = 0;
	public final static int CACHE_YES = 1;
	public final static int CACHE_DEL = 2;
	
	/**
	 * Returns the raw JSON device list, from cache or server, only when it holds a
	 * "deviceInfoList" object, else null. With CACHE_YES and a check time of 3600 the cached text
	 * is loaded; at 50000 the entry is deleted, refetched and saved again; with CACHE_NO and a
	 * live entry the server is asked but the entry is not rewritten.
	 */
	public String getUPRegisteredDeviceList(int nCacheOpt) {
		String response = null;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			String uri = getUserDeviceURL();
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n");
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("    <userId>").append(authInfo.getUserID()).append("</userId>\n");
				// The body carries the deviceTypeCode value WEARABLE DEVICE alongside the user ID.
				requestBuilder.append("<deviceTypeCode><deviceType>WEARABLE DEVICE</deviceType></deviceTypeCode></pcwDevice>\n");
				String content = requestBuilder.toString();

				boolean bCacheExist = false;
				try {
					// A value at or above the threshold forces CACHE_DEL whatever the caller
					// passed; a positive value below it marks a live entry; zero, a negative value
					// or an exception leaves bCacheExist false, so the server is asked.
					long last = NetResourceCacheManager.getInstance(mContext).getCheckTime(uri, null, 1);
					if (last >= THROTTLE_THRESHOLD_SERVERCALL) {
						Log.i("INFO", "getUPRegisteredDeviceList cache expired after " + last + " sec");
						nCacheOpt = CACHE_DEL;
					}
					else if (last > 0) {
						bCacheExist = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Clearing bCacheExist after the delete also lets the fresh reply be saved below.
				if (nCacheOpt == CACHE_DEL) {
					deleteUserDeviceListCache();
					bCacheExist = false;
				}

				if (nCacheOpt == CACHE_YES && bCacheExist) {
					try {
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						long length = NetResourceCacheManager.getInstance(mContext).loadCache(uri, null, 1, bao);
						// An empty load leaves response null, which falls through to the server
						// request.
						if (length > 0) {
							response = new String(bao.toByteArray());
							Log.i(TAG, "getUPRegisteredDeviceList cache hit");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (response == null) {
					// The server is asked whenever no cached text was loaded, whatever nCacheOpt
					// was.
					response = executeSecurityPost(uri, content);

					// A response is saved only when no valid entry existed before, so a live entry
					// is never overwritten. The saved text is the raw response; an error reply is
					// not saved, and the deviceInfoList check below comes after the save.
					if (response != null && !bCacheExist && !hasError(response)) {
						try {
							ByteArrayOutputStream bao = new ByteArrayOutputStream();
							bao.write(response.getBytes());
							NetResourceCacheManager.getInstance(mContext).saveCache(uri, null, 1, 1, bao, "application/json");
							Log.i(TAG, "getUPRegisteredDeviceList save cache to reduce server calls");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if ((response == null) || hasError(response)) {
					
					// A reply containing error code DES-1602 makes this method register the local
					// device through addOSPDevice; this call still returns null.
					if (response != null && StringUtils.contains(response, "<code>DES-1602</code>")) {
						addOSPDevice(authInfo);
					}
					
					response = null;
				} else {
					JSONObject resultJson = new JSONObject(response);
					// A cache hit goes through the same check, so cached text without
					// "deviceInfoList" gives null on every hit until the entry expires or is
					// deleted.
					JSONObject deviceLists = resultJson.optJSONObject("deviceInfoList");
					if (deviceLists == null) {
						response = null;
					} else {
						if (LOG_LEVEL.value() <= Log.VERBOSE) {
							Log.v(TAG, "::getUPRegisteredDeviceList:  received response : " + response);
						}							
					}
				}
			} catch (Exception e) {
				response = null;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::getUPRegisteredDeviceList:problem getting the registered device list." + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::getUPRegisteredDeviceList:returning: " + response);
				}
			}
		} else {
			Log.e(TAG, "getUPRegisteredDeviceList authInfo null!");
			response = null;
		}		
		return response;
	}

	/**
	 * Keys in the "slpf_pref_20" preferences, written by setCountryCodeToPref, setChineseCSCFlag
	 * and setLogFlag.
	 */
	public static final String PREF_COUNTRY_CODE = "countryCode";
	public static final String PREF_CHINESE_CSC_FLAG = "chinaCSC";
	public static final String PREF_FWK_DEVICE_USER_LOG_FLAG = "logFlag"; 
	
	/**
	 * Divisor for byte counts: 5,368,709,120 used bytes become 5120, and anything under 1,048,576
	 * becomes 0, which is never sent.
	 */
	private static final long ONE_MEGA_BYTES = 1024L * 1024L;
	/**
	 * Reports local device details but posts only when something changed since the last send: the
	 * notification setting, the joined radio address string, the client version, or used or total
	 * storage in MB, compared against values kept in "slpf_device_20". synchronized keeps two
	 * callers from interleaving the read-compare-commit of those keys.
	 */
	public synchronized String setDeviceInfo() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "::setUserDevice:reporting...");
		}
		String result = null;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			
			IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
			SharedPreferences pref = app.getSharedPreferences("slpf_device_20", Context.MODE_PRIVATE);

			String uri = "sup/device/setdeviceinfo";
			try {
				boolean sendRequest = false;
				// Edits gather here and are committed only when a request is sent.
				SharedPreferences.Editor editor = pref.edit();
				
				UserSettingsManager userSettingsManager = UserSettingsManager.getInstance(mContext);
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<deviceInfo>");
				requestBuilder.append("<dvcePhslAddrTxt>").append(DeviceUtilSLPF.getDeviceID()).append("</dvcePhslAddrTxt>");

				// With marketing push enabled, serviceNoti carries Y or N in every report, but
				// only a changed setting, reported by isNotificationChanged, forces a send.
				if (IASPApplication2.MARKETING_PUSH_ENABLED) {
					requestBuilder.append("<serviceNoti>");
					String marketingPushTxt = null;
					boolean marketingPushValue = false;
					if (userSettingsManager != null) {
						marketingPushValue = userSettingsManager.getMarketingPushEnabled();
					}
					if (marketingPushValue) {
						marketingPushTxt = "Y";
					} else if (!marketingPushValue) {
						marketingPushTxt = "N";
					}
					requestBuilder.append(marketingPushTxt);
					requestBuilder.append("</serviceNoti>");

					if (userSettingsManager != null) {
						// The changed flag is cleared here, before the server request, and the
						// agreement is broadcast at once through sendMarketingPushForSPP.
						if (userSettingsManager.isNotificationChanged()) {
							sendRequest = true;
							userSettingsManager.setNotificationChanged(false);
						}
					}

					if (sendRequest) {
						sendMarketingPushForSPP(marketingPushValue); // Send
																		// Marketing
																		// push
																		// to
																		// SPP.
					}
				}

				String strOldMacAddrs = "";
				DataModelSLPF dataModel = DataModelSLPF.getInstance();
				DeviceSLPF localDevice = dataModel.getLocalDevice();
				
				if (SUPPORT_QUICKCONNECT2 == true) {
					try {
						DeviceSLPF localDev = DataModelSLPF.getInstance().getLocalDevice();
						// checkMACInfo and commitChanges run before the address getters below are
						// read; a failure is only printed and the getters are still used.
						localDev.checkMACInfo();
						localDev.commitChanges();
					}catch (Exception e) {
						e.printStackTrace();
					}

					String strBT = localDevice.getAddrInfoBT();
					// Each address element is sent only when its value has more than one
					// character, so null and empty values are left out; unlike the version and
					// storage fields these go out in every sent report while QuickConnect is on.
					if ((strBT != null) && (strBT.length() > 1)) {
						requestBuilder.append("<BTAddress>").append(strBT).append("</BTAddress>");
					}
					String strBLE = localDevice.getAddrInfoBLE();
					if ((strBLE != null) && (strBLE.length() > 1)) {
						requestBuilder.append("<BLEAddress>").append(strBLE).append("</BLEAddress>");
					}
					String strWifi = localDevice.getAddrInfoWifi();
					if ((strWifi != null) && (strWifi.length() > 1)) {
						requestBuilder.append("<WiFiAddress>").append(strWifi).append("</WiFiAddress>");
					}
					String strWifiDirect = localDevice.getAddrInfoWifiDirect();
					if ((strWifiDirect != null) && (strWifiDirect.length() > 1)) {
						requestBuilder.append("<WiFiDirectAddress>").append(strWifiDirect).append("</WiFiDirectAddress>");
					}

					//Check saved mac address with current mac address
					String strMacAddrs = "-" +  strBT + "-" + strBLE + "-" + strWifi + "-" + strWifiDirect;
					
					// The joined string keeps a null address as the text "null", e.g. only BT "b1"
					// gives "-b1-null-null-null"; any difference from the stored "setmacs" value
					// forces a send and stores the new string.
					strOldMacAddrs = pref.getString("setmacs", "");

					Log.i("INFO", "strOldMacAddrs=" + strOldMacAddrs);
					Log.i("INFO", "strMacAddrs=" + strMacAddrs);
					if (!StringUtils.equals(strOldMacAddrs, strMacAddrs)) {
						sendRequest = true;
						editor.putString("setmacs", strMacAddrs);
					}
				}
				
				requestBuilder.append("</deviceInfo>");
				
				String strLastClientVersion = pref.getString("setcv", "");
				String strCurClientVersion = app.getVersion();
				
				// The version element is added only when it differs from "setcv" and is non-empty,
				// so an empty current version never triggers a send.
				if (!strLastClientVersion.equals(strCurClientVersion) && StringUtils.isNotEmpty(strCurClientVersion)) {
					sendRequest = true;
					requestBuilder.append("<clientVersion>").append(strCurClientVersion).append("</clientVersion>");
					editor.putString("setcv", strCurClientVersion);
				}
				
				// Stored counts default to 0, so the first non-zero MB value is always sent; a
				// count that rounds down to 0 is never sent or stored.
				long nLastFileStorage = pref.getLong("setfs", 0);
				long nFileStorage = localDevice.getUsedCapacityInBytes() / ONE_MEGA_BYTES;
				if ((nLastFileStorage != nFileStorage) && (nFileStorage > 0)) {
					sendRequest = true;
					requestBuilder.append("<fileStorage>").append(nFileStorage).append("</fileStorage>");
					editor.putLong("setfs", nFileStorage);
				}
				
				long nLastTStorage = pref.getLong("setts", 0);
				long nTStorage = localDevice.getCapacityInBytes() / ONE_MEGA_BYTES;
				if ((nLastTStorage != nTStorage) && (nTStorage > 0)) {
					sendRequest = true;
					requestBuilder.append("<totalStorage>").append(nTStorage).append("</totalStorage>");
					editor.putLong("setts", nTStorage);
				}
				
				requestBuilder.append("</pcwDevice>");

				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::setUserDevice:will send following request: " + requestBuilder.toString());
				}

				// When no trigger fired nothing is posted and nothing is committed, although the
				// body was still built and logged.
				if (sendRequest) {
					String response = executeSecurityPost(uri, requestBuilder.toString());
					if ((response == null) || hasError(response)) {
						// The update failed: keep the old MAC addresses so the
						// update is sent again later.
						if (SUPPORT_QUICKCONNECT2 == true) {
							editor.putString("setmacs", strOldMacAddrs);
						}
					}
					
					// The commit runs after success and failure alike, so a failed send still
					// records the new version and storage values; only "setmacs" is rolled back.
					editor.commit();
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::setUserDevice:  received response : " + response);
					}
				}
			} catch (Exception e) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::setUserDevice:problem setting device list." + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::setUserDevice:returning: " + result);
				}
			}
		} else {
			Log.w(TAG, "::setDeviceInfo no authInfo yet!");
			result = null;
		}

		return result;
	}

	/**
	 * Sends a wearable's model ID to the setdeviceinfo endpoint keyed by the given MAC text. The
	 * reply is not lowercased and getString("Result") needs the capitalized key; a missing key
	 * throws and the catch turns it into false.
	 */
	public boolean setWearableDeviceModelId(String deviceModelId, String macAddress) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "::setWearableDeviceModelId:reporting...");
		}		
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			
			String uri = "sup/device/setdeviceinfo";
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<deviceInfo>");
				requestBuilder.append("<devicePhysicalAddressText>").append(macAddress).append("</devicePhysicalAddressText>");
				requestBuilder.append("<dvceModelId>").append(deviceModelId).append("</dvceModelId>");
				requestBuilder.append("</deviceInfo>");
				requestBuilder.append("</pcwDevice>");
				
				String request = requestBuilder.toString();
				String response = executeSecurityPost(uri, request);
				if ((response != null) && !hasError(response)) {
					JSONObject resultJson = new JSONObject(response);
					JSONObject responseJson = resultJson.getJSONObject("response");
					if (responseJson != null) {
						String isSuccess = responseJson.getString("Result");
						if ("success".equalsIgnoreCase(isSuccess)) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::setWearableDeviceModelId:problem setting device list." + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::setWearableDeviceModelId:returning: " + result);
				}
			}
		} else {
			result = false;
		}	
		return result;
	}
	
	/**
	 * Treats a successful device list fetch as proof the token works: true needs credentials with
	 * a user ID and a list holding "deviceInfoList" from getUPRegisteredDeviceList with CACHE_NO.
	 * The fetch runs before the credential check here but returns null on its own when credentials
	 * are missing.
	 */
	public boolean isTokenValid() {
		boolean valid = false;
		String isValid = getUPRegisteredDeviceList(0);
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
				if (isValid != null) {
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::isTokenValid:  token is VALID");
					}							
					valid = true;
				} else {
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::isTokenValid:  token is INVALID");
					}							
				}
		}
		return valid;
	}

	/**
	 * Returns the name of the first account of that type from AccountManager, or null when there
	 * is none; with several accounts the array order decides.
	 */
	public String getSamsungAccount() {
		String emailID = null;
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);

		AccountManager am = AccountManager.get(app);
		
		Account[] accnts = am.getAccountsByType("com.osp.app.signin"); // 해당  type의  계정이 있는지 검사
		
		if (accnts.length > 0) {
			emailID = accnts[0].name;
		}
		return emailID;
	}

	/**
	 * Asks about the device's peer ID and returns true only when "result" is "ON" in any case, not
	 * "success"; a null device throws inside the try and yields false.
	 */
	public boolean getPeerInfo(DeviceSLPF device) {
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			String uri = "sup/device/getpeerinfo.json";
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userId>").append(authInfo.getUserID()).append("</userId>");
				requestBuilder.append("<peerId>").append(device.getPeerId()).append("</peerId>");
				requestBuilder.append("</pcwDevice>");

				String request = requestBuilder.toString();
				String response = executeSecurityPost(uri, request);
				if ((response != null) && !hasError(response)) {
					JSONObject resultJson = new JSONObject(response);
					JSONObject responseJson = resultJson.getJSONObject("response");
					if (responseJson != null) {
						String isSuccess = responseJson.getString("result");
						if ("ON".equalsIgnoreCase(isSuccess)) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::getPeerInfo:problem getPeerInfo: " + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::getPeerInfo: returning: " + result);
				}
			}
		}else {
			result = false;
		}

		return result;
	}

	/**
	 * Sends the wakeup push for the given device in the background.
	 */
	public void sendWakeupPushInBackground(final DeviceSLPF device) {
		
		// This check only logs; the push is queued whatever the transport type, and a null device
		// means every SLINK device, as in sendWakeupPush.
		if (device != null && !(CloudGatewayDeviceTransportType.SLINK == device.getDeviceTransportType()) && LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "can't send push wakeup to non enabled device: "+device.getPeerId());
		}
		
		// The work runs on the shared CachedExecutorService and its boolean result is dropped, so
		// callers learn nothing about success.
		CachedExecutorService.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// This sends a special wakeup push.
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "Sending wakeup push");
				}
				try  {
					sendWakeupPush(device);	
				} catch (Exception e) {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "Trouble sending wakeup push", e);
					}
				}
			}
		});
	}
	/**
	 * Sends the wakeup push to all devices in the background.
	 */
	public void sendWakeupPushInBackground() {	
		
		// Same as the single-device form with a null target; exceptions are logged on the worker
		// thread, not thrown.
		CachedExecutorService.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// This sends a special wakeup push.
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "Sending wakeup push");
				}
				try  {
					// a null device means all of the devices should be sent the wakeup push
					sendWakeupPush(null);	
				} catch (Exception e) {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "Trouble sending wakeup push", e);
					}
				}
			}
		});
	}


	/**
	 * Sends the wakeup push to the target device, or to all SLINK devices when
	 * the target is null.
	 * @return true if the server reported success
	 */
	public boolean sendWakeupPush(DeviceSLPF target) {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::sendWakeupPush: target : " + target);
		}		
		boolean result = false;
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null)) {
			String uri = "sup/device/sendwakeuppush.json";
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<deviceInfoList>");
				
				// Stays false when no device passes appendDeviceInfo's filter; then nothing is
				// posted and false is returned.
				boolean appendedOne = false;
				if (target != null) {
					if (appendDeviceInfo(requestBuilder, target)) {
						appendedOne = true;
					}
				} else {
					// for each enabled device append deviceInfo
					DataModelSLPF dataModel = DataModelSLPF.getInstance();
					// Every SLINK device from the data model is offered, but appendDeviceInfo
					// filters again, so a present phone or the local device is left out.
					for (DeviceSLPF device : dataModel.getDevicesByType(CloudGatewayDeviceTransportType.SLINK)) {
						if (appendDeviceInfo(requestBuilder, device)) {
							appendedOne = true;
						}
					}					
				}
				requestBuilder.append("</deviceInfoList>");
				requestBuilder.append("</pcwDevice>");

				if (appendedOne) {
					String request = requestBuilder.toString();
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::executeSecurityPost: uri : " + uri + " request:" + request);
					}
					String response = executeSecurityPost(uri, request);
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "::sendWakeupPush: response:" + response);
					}
					if ((response != null) && !hasError(response)) {
						JSONObject resultJson = new JSONObject(response);
						JSONObject responseJson = resultJson.getJSONObject("response");
						if (responseJson != null) {
							String isSuccess = responseJson.getString("result");
							if ("success".equalsIgnoreCase(isSuccess)) {
								result = true;
							}
						}
					}
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::getPeerInfo:problem getPeerInfo: " + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::getPeerInfo: returning: " + result);
				}
			}
		}else {
			result = false;
		}

		return result;
	}

    /**
     * Adds one deviceInfo element with IMEI and peer ID only for a phone, tablet or camera that is
     * neither present nor the local device, and reports whether it did; the device must be
     * non-null.
     */
    private boolean appendDeviceInfo(StringBuilder sb, DeviceSLPF device) {
    	boolean appended = false;
    	if ((device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.DEVICE_PHONE ||
    			device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.DEVICE_TAB ||
    			device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.CAMERA)
    			&& !device.isPresence() && !device.isLocalDevice()) {
			sb.append("<deviceInfo>");
			sb.append("<dvcePhslAddrTxt>").append(device.getImei()).append("</dvcePhslAddrTxt>");
			sb.append("<peerId>").append(device.getPeerId()).append("</peerId>");
			sb.append("</deviceInfo>");			
			appended = true;
    	}
		return appended;
	}

	/**
	 * Posts the local device's IMEI and type code to the check-event endpoint and returns true
	 * only for a "Y" result. A missing user or local device, or an UNKNOWN physical type, skips
	 * the request and gives false.
	 */
	public boolean checkEventDevice() {
		boolean result = false;
		DataModelSLPF dataModel = DataModelSLPF.getInstance();
		DeviceSLPF localDevice = dataModel.getLocalDevice();
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null) && (localDevice != null)) {
			if (localDevice.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.UNKNOWN) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::checkEventDevice: local device not set! " + localDevice);
				}
			} else {
			
				String uri = "sup/device/checkeventdevice.json";
				try {
					StringBuilder requestBuilder = new StringBuilder();
					requestBuilder.append("<pcwDevice>");
					requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
					requestBuilder.append("<devicePhysicalAddressText>").append(localDevice.getImei()).append("</devicePhysicalAddressText>");
					requestBuilder.append("<deviceTypeCode>").append(dataModel.getDeviceTypeCode(localDevice.getDevicePhysicalType())).append("</deviceTypeCode>");
					requestBuilder.append("</pcwDevice>");
	
					String request = requestBuilder.toString();
					String response = executeSecurityPost(uri, request);
					if ((response != null) && !hasError(response)) {
						JSONObject resultJson = new JSONObject(response);
						JSONObject responseJson = resultJson.getJSONObject("response");
						if (responseJson != null) {
							String isSuccess = responseJson.getString("result");
							if ("Y".equalsIgnoreCase(isSuccess)) {
								result = true;
							}
						}
					}
				} catch (Exception e) {
					result = false;
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "::checkEventDevice:problem promotion checkEventDevice: " + e.getMessage());
					}
				}
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::checkEventDevice: returning: " + result);
				}
			}
		}else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::checkEventDevice: not signed in! " + authInfo + ", localDevice: " + localDevice);
			}
			result = false;
		}

		return result;
	}

	/**
	 * Posts the local device's IMEI and type code to the add-event endpoint; unlike
	 * checkEventDevice it does not skip an UNKNOWN type. The data model's "PHONE DEVICE", in any
	 * case, is sent as "PHONE"; every other code is sent unchanged.
	 */
	public boolean addEventDevice() {
		boolean result = false;
		DataModelSLPF dataModel = DataModelSLPF.getInstance();
		DeviceSLPF localDevice = dataModel.getLocalDevice();
		AuthInfoSLPF authInfo = getAccessManager().hasAuthInfo();
		if ((authInfo != null) && (authInfo.getUserID() != null) && (localDevice != null)) {
			String uri = "sup/device/addeventdevice.json";
			String deviceTypecode = dataModel.getDeviceTypeCode(localDevice.getDevicePhysicalType());
			if (!StringUtils.isEmpty(deviceTypecode) && "PHONE DEVICE".equalsIgnoreCase(deviceTypecode)) {
				deviceTypecode = "PHONE";
			}
			try {
				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("<pcwDevice>");
				requestBuilder.append("<userID>").append(authInfo.getUserID()).append("</userID>");
				requestBuilder.append("<devicePhysicalAddressText>").append(localDevice.getImei()).append("</devicePhysicalAddressText>");
				requestBuilder.append("<deviceTypeCode>").append(deviceTypecode).append("</deviceTypeCode>");
				requestBuilder.append("</pcwDevice>");

				String request = requestBuilder.toString();
				String response = executeSecurityPost(uri, request);
				if ((response != null) && !hasError(response)) {
					JSONObject resultJson = new JSONObject(response);
					JSONObject responseJson = resultJson.getJSONObject("response");
					if (responseJson != null) {
						String isSuccess = responseJson.getString("result");
						if ("success".equalsIgnoreCase(isSuccess)) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				result = false;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::addEventDevice:problem promotion checkEventDevice: " + e.getMessage());
				}
			} finally {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "::addEventDevice: returning: " + result);
				}
			}
		}else {
			result = false;
		}

		return result;
	}

	/**
	 * Looks up the user bound to this device's ID and returns the country code of the first entry
	 * with a non-empty userId, updating the China flag on the way. Network and JSON errors are
	 * thrown to the caller, and no credentials are needed.
	 */
	public String getCountryCode() throws IOException, JSONException {
		String countryCode = null;
		
		String uri = "sup/device/getdeviceuser.json";
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<pcwDevice>");
		requestBuilder.append("<devicePhysicalAddressText>").append(DeviceUtilSLPF.getDeviceID()).append("</devicePhysicalAddressText>");
		requestBuilder.append("</pcwDevice>");
		
		String request = requestBuilder.toString();
		String response = executeSecurityPost(uri, request);
		if ((response != null) && !hasError(response)) {
			JSONObject resultJSON = new JSONObject(response);
			JSONArray userInfoList = resultJSON.optJSONArray("userInfoList");
			if (userInfoList != null) {
				for (int i = 0; i < userInfoList.length(); i++) {
					JSONObject userInfo = userInfoList.getJSONObject(i);
					if (userInfo != null) {
						String userId = userInfo.optString("userId");
						if (!StringUtils.isEmpty(userId)) {
							// optString gives an empty string for a missing countryCode, so a
							// found user always yields a non-null code, possibly empty.
							countryCode = userInfo.optString("countryCode");
							break;
						}
					}
				}
			} else {
				// A single user may arrive as an object whose "userInfo" child holds the fields
				// instead of as an array.
				JSONObject userInfoList1 = resultJSON.optJSONObject("userInfoList");
				if (userInfoList1 != null) {
					JSONObject userInfo = userInfoList1.optJSONObject("userInfo");
					if (userInfo != null) {
						String userId = userInfo.optString("userId");
						if (!StringUtils.isEmpty(userId)) {
							countryCode = userInfo.optString("countryCode");
						}
					}
				}
			}
		}
		
		// Only a found user updates the China flag: "CHN" in any case sets it, any other code,
		// empty included, clears it; with no user the stored value stays.
		if (countryCode != null) {
			if ("CHN".equalsIgnoreCase(countryCode)) {
				setChineseCSCFlag(true);
			} else {
				setChineseCSCFlag(false);
			}
		}
		
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::getCountryCode: returning: " + countryCode + ", response: " + response);
		}		
		return countryCode;
	}
	
	/**
	 * Same lookup as getCountryCode, also reading logFlag, and returns whether a user with a
	 * non-empty userId was found. Unlike getCountryCode it always updates the log flag and the
	 * stored country code, even when no user matched.
	 */
	public boolean getDeviceUser() throws IOException, JSONException {
		boolean signedIn = false;
		String countryCode = null;
		String logFlag = null;
		String uri = "sup/device/getdeviceuser.json";
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<pcwDevice>");
		requestBuilder.append("<devicePhysicalAddressText>").append(DeviceUtilSLPF.getDeviceID()).append("</devicePhysicalAddressText>");
		requestBuilder.append("</pcwDevice>");
		
		String request = requestBuilder.toString();
		String response = executeSecurityPost(uri, request);
		if ((response != null) && !hasError(response)) {
			JSONObject resultJSON = new JSONObject(response);
			JSONArray userInfoList = resultJSON.optJSONArray("userInfoList");
			if (userInfoList != null) {
				for (int i = 0; i < userInfoList.length(); i++) {
					JSONObject userInfo = userInfoList.getJSONObject(i);
					if (userInfo != null) {
						String userId = userInfo.optString("userId");
						if (!StringUtils.isEmpty(userId)) {
							signedIn = true;
							countryCode = userInfo.optString("countryCode");
							logFlag = userInfo.optString("logFlag");

							break;
						}
					}
				}
			} else {
				JSONObject userInfoList1 = resultJSON.optJSONObject("userInfoList");
				if (userInfoList1 != null) {
					JSONObject userInfo = userInfoList1.optJSONObject("userInfo");
					if (userInfo != null) {
						String userId = userInfo.optString("userId");
						if (!StringUtils.isEmpty(userId)) {
							signedIn = true;
							countryCode = userInfo.optString("countryCode");
							logFlag = userInfo.optString("logFlag");
						}
					}
				}
			}
		}

		// Only the text "true", in any case, turns logging on; no user or any other value turns it
		// off.
		if ("true".equalsIgnoreCase(logFlag)) {
			setLogFlag(true);
		} else {
			setLogFlag(false);
		}
		
		if (countryCode != null) {
			if ("CHN".equalsIgnoreCase(countryCode)) {
				setChineseCSCFlag(true);
			} else {
				setChineseCSCFlag(false);
			}
		}
		
		// Stores the found code, or null when no user matched.
		setCountryCodeToPref(countryCode);

		return signedIn;
	}	
	
	/**
	 * Reads the flag written by setChineseCSCFlag, false when none was stored.
	 */
	public boolean getChineseCSCFlag() {
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		return pref.getBoolean(PREF_CHINESE_CSC_FLAG, false);		
	}
	
	/**
	 * Writes only when the stored value differs; the read uses true as its default, so on empty
	 * preferences false is written while true is not.
	 */
	public void setChineseCSCFlag(boolean newValue) {
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20",	Context.MODE_PRIVATE);
		boolean existingValue = pref.getBoolean(PREF_CHINESE_CSC_FLAG, true);
		if (existingValue != newValue) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(PREF_CHINESE_CSC_FLAG, newValue);
			editor.commit();
		}		
	}	
	
	public boolean getLogFlag() {
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		return pref.getBoolean(PREF_FWK_DEVICE_USER_LOG_FLAG, false);		
	}
	
	/**
	 * Same compare-then-commit pattern as setChineseCSCFlag, applied to the log flag key.
	 */
	public void setLogFlag(boolean newValue) {
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20",	Context.MODE_PRIVATE);
		boolean existingValue = pref.getBoolean(PREF_FWK_DEVICE_USER_LOG_FLAG, true);
		if (existingValue != newValue) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(PREF_FWK_DEVICE_USER_LOG_FLAG, newValue);
			editor.commit();
		}		
	}	

	/**
	 * Returns the stored code, or null when none was stored.
	 */
	public String getCountryCodeFromPref() {
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		return pref.getString(PREF_COUNTRY_CODE, null);
	}

	/**
	 * Compares case-insensitively, so "chn" over a stored "CHN" causes no write; StringUtils
	 * treats two nulls as equal.
	 */
	public void setCountryCodeToPref(String newValue) {
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		SharedPreferences pref = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		String existingValue = pref.getString(PREF_COUNTRY_CODE, null);
		if (StringUtils.equalsIgnoreCase(existingValue, newValue)) {
			// Do nothing
		} else {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(PREF_COUNTRY_CODE, newValue);
			editor.commit();
		}
	}

	/**
	 * Broadcasts the marketing agreement as a system-wide intent rather than through
	 * LocalBroadcastManager: agreement 2 for consent, -2 for refusal, with a fixed package name
	 * and the platform version.
	 */
	private void sendMarketingPushForSPP(boolean agree) {
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		String SPP_USER_AGREEMENT_ACTION = "com.sec.spp.action.USER_AGREEMENT";
		
		Intent i = new Intent(SPP_USER_AGREEMENT_ACTION);
		i.putExtra("pkgName", "com.samsung.android.sdk.slinkcloud");
		if(agree){
			i.putExtra("agreement", 2);
		} else {
			i.putExtra("agreement", -2);
		}
		i.putExtra("version", app.getPlatformVersion());
		
		Log.d("spp", "sendPUSH :: agreement ::"+ agree + "  version::"+app.getPlatformVersion());
		mContext.sendBroadcast(i);
	}

}
