/*
 * Talks to a storage gateway service for the signed-in account and keeps a local database of cloud
 * storage providers in step with it. A single instance, built through getInstance, fixes a
 * region-dependent allow-list of provider names that the catalog parsing later filters against.
 * getStorageProviderList loads a provider catalog from a bundled asset or over HTTP.
 * parseStorageProviderResponse and parseServiceProvider turn that catalog into saved
 * StorageProviderInfo rows, mark unlisted rows forbidden, and can delete a local device whose
 * account no longer matches. Most remaining public methods wrap one gateway call: they read the
 * user ID from the access manager, stop early when it is null, post an XML body to a relative
 * ssg/websvc path and map the JSON or XML error reply to a result. A preference flag records
 * whether the account may add storage providers.
 */
package platform.com.bridatix.asp.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.StorageAuthenticationInfo;
import com.bridatix.asp.cloudstorage.api.sync.StorageGatewayHelper;
import com.bridatix.asp.cloudstorage.api.sync.StorageLoginInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.util.Common;
import platform.com.bridatix.asp.util.MFLEnvironmentSLPF;
import platform.com.bridatix.asp.util.XmlUtil2;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class StorageGatewayManager extends FrameworkManager implements StorageGatewayHelper {
	private static final String TAG = "mfl_StorageGatewayManager";
	/**
	 * Server error codes, compared as strings against the first /error/code text node of a failed
	 * reply. login maps the first four to a bad username or password failure, and verifyToken
	 * treats the fourth as an unverified e-mail.
	 */
	private static final String AuthLoginErrorSPAuthUserName = "21111";
	private static final String AuthLoginErrorSPAuthPassWord = "21112";
	private static final String AuthLoginErrorSPAuthUsernameOrPassword = "21113";
	private static final String AuthLoginErrorSPAuthNonExistentUser = "21114";
	private static final String AuthLoginErrorNonExistAccount = "21120";
	/**
	 * Error codes from the account creation call, which createAccount maps to duplicate ID and
	 * invalid e-mail results.
	 */
	private static final String AccountCreateErrorAlreadyExistID = "23210";
	private static final String AccountCreateErrorInvalidID = "23211";
	/**
	 * SharedPreferences key in the slpf_pref_20 file; an absent key reads as true.
	 */
	public static final String CAN_CLIENT_ADD_STORAGE_PROVIDER_FLAG = "ccas";

	/**
	 * Metadata keys in the provider database. PROVIDER_LIST_INITIALIZED is written as "true" at
	 * the end of each catalog parse that does not throw. CATALOG_HOST holds the catalog's host
	 * value when one is given.
	 */
	public static final String PROVIDER_LIST_INITIALIZED = "ProviderListInitialized";
	public static final String CATALOG_HOST = "CatalogHost";

	/**
	 * Parts of the catalog URL built by buildUrlForPossibleSpList, joined as host, then path, then
	 * an optional region folder, then this file name.
	 */
	private static final String SP_LIST_JSON = "/overrideStorageProvider.json";
	private static final String SP_LIST_HOST = "https://sp-list.cdn.example";
	private static final String SP_LIST_PATH = "/cloudmanager/android/plugins/v2";
	private static final String SP_LIST_CHINA_PATH = "/cn";
	private static final String SP_LIST_KOREA_PATH = "/kor";
	/**
	 * Exact Url values that make parseServiceProvider set the provider's country to JP or KR; any
	 * other Url leaves the country as it was.
	 */
	private static final String NDRIVE_KOREA_URL = "http://ndrive.naver.com";
	private static final String NDRIVE_JAPAN_URL = "http://ndrive.naver.jp";

	private static StorageGatewayManager sInstance;
	/**
	 * Allow-list of provider names filled by the constructor. It is static, but only the singleton
	 * writes it, and catalog entries whose SpName is not in it are skipped.
	 */
	private static final ArrayList<String> mPossibleSpList = new ArrayList<String>();
	/**
	 * Threshold for this class's logs: a message is written only when this level's value is at or
	 * below the message's level constant.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_TRANSPORT;

	/**
	 * Lazily creates the single instance under the class lock, so the allow-list is built once. A
	 * null context throws even when the instance already exists; any other context passed later is
	 * ignored.
	 */
	public static synchronized StorageGatewayManager getInstance(Context context) {
		if (context == null) throw new NullPointerException();
		if (sInstance == null) {
			sInstance = new StorageGatewayManager(context);
		}
		return sInstance;
	}

	private StorageGatewayManager(Context context) {
		super(context);
		try {
			// Clearing first keeps the static list from holding a name twice. China products allow
			// one provider, Korea products four and all others three. A failure in the region
			// checks is only printed, and whatever was added so far stays.
			mPossibleSpList.clear();
			if (MFLEnvironmentSLPF.isRunningOnChinaProduct()) {
				mPossibleSpList.add("alibaba");
			} else if (MFLEnvironmentSLPF.isRunningOnKoreaProduct()) {
				mPossibleSpList.add("googledrive");
				mPossibleSpList.add("onedrive");
				mPossibleSpList.add("dropbox");
				mPossibleSpList.add("ndrive");
			} else {
				mPossibleSpList.add("googledrive");
				mPossibleSpList.add("onedrive");
				mPossibleSpList.add("dropbox");

			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the local provider catalog. When a local-plugin flag is set or the app runs as
	 * cloud gateway, the bundled asset is parsed and the method returns without networking;
	 * otherwise the catalog is fetched over HTTP. Failures are logged, not thrown.
	 */
	public void getStorageProviderList() {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::getStorageProviderList:[START] ##");
		}
		// Stamped before loading begins, so it advances even when the fetch or the parse fails.
		StorageProviderInfo.sRecentCheckTime = System.currentTimeMillis();
		if(Common.USING_LOCAL_PLUGIN || IASPApplication2.NEED_TO_GET_PLUGIN_FROM_LOCAL || IASPApplication2.isCloudGateway()){
			try {
				// Asset parse errors are printed, and the method then returns without trying the
				// network.
				parseStorageProviderResponse(ServiceLocatorSLPF.get(IASPApplication2.class).getContentOfFileInAsset("clouds/overrideStorageProvider.json"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		Log.v(TAG, "::getStorageProviderList: Not using local plugin");
		try {
			String uri = buildUrlForPossibleSpList();
			URL targetUrl = new URL(uri);

			HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();
			// No request method is set, so the request is a plain GET.
			conn.setDoInput(true);

			conn.connect();

			// getInputStream throws an IOException for HTTP error statuses, which lands in the
			// catch below.
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();

			String line;
			// Lines are joined without separators, which still leaves valid JSON because line
			// breaks are only whitespace there.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			String response = sb.toString();
			conn.disconnect();

			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::getStorageProviderList: response = " + response);
			}
			if (response != null) {
				parseStorageProviderResponse(response);
			} else {
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::getStorageProviderList:"
							  + "Error getting storage provider list. Response from server was: "
							  + response);
				}
			}
		} catch (Exception e) {
			String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG,
						"::getStorageProviderList: getting storageProviderList failed because "
								+ errMessage, e);
			}
		}
	}

	/**
	 * Builds host plus path, then a region folder for China or Korea products, then the JSON file
	 * name. For a Korea product the path ends in /plugins/v2/kor/overrideStorageProvider.json;
	 * other non-China regions go straight from /v2 to the file name.
	 */
	private String buildUrlForPossibleSpList() {
		StringBuffer url = new StringBuffer(SP_LIST_HOST + SP_LIST_PATH);

		if (MFLEnvironmentSLPF.isRunningOnChinaProduct()) {
			url.append(SP_LIST_CHINA_PATH);
		} else if (MFLEnvironmentSLPF.isRunningOnKoreaProduct()) {
			url.append(SP_LIST_KOREA_PATH);
		}
		url.append(SP_LIST_JSON);

		Log.i(TAG, "::buildUrlForPossibleSpList() returns " + url);
		return url.toString();
	}

	/**
	 * Reads a whole text file into one string, with lines joined without line breaks. A missing or
	 * unreadable file yields an empty string, and a read error midway yields the lines read so
	 * far. The reader is closed quietly in every case.
	 */
	private String getContentFromFile(File overrideStorageListFile) {
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(overrideStorageListFile));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
		} catch (IOException e) {
			// return whatever was read before the error
		} finally {
			IOUtils.closeQuietly(br);
		}
		return text.toString();
	}

	/**
	 * Stores only the catalog host from a catalog reply. A missing Response object or an empty
	 * host leaves the metadata untouched, and malformed JSON throws.
	 */
	private void parseOverrideCatalogHost(final String response) throws JSONException {
		final StorageProviderDatabaseHelper databaseHelper = StorageProviderDatabaseHelper.getInstance(mContext);

		final JSONObject spList = new JSONObject(response).optJSONObject("Response");

		if (spList != null) {
			final String host = spList.optString(CATALOG_HOST);
			if (StringUtils.isNotEmpty(host)) {
				databaseHelper.saveOrUpdateMetaData(CATALOG_HOST, host);
			}
		}
	}

	/**
	 * Applies a catalog reply to the provider database. Every stored provider starts in a map
	 * keyed by name. Each allowed catalog entry is merged, saved and removed from the map, so the
	 * rows left over are ones the catalog omitted or the allow-list skipped, and those are logged
	 * out and marked forbidden. A reply without Response still sets the initialized flag.
	 */
	private void parseStorageProviderResponse(final String response) throws JSONException {
		final StorageProviderDatabaseHelper databaseHelper = StorageProviderDatabaseHelper.getInstance(mContext);

		final JSONObject spList = new JSONObject(response).optJSONObject("Response");

		if (spList != null) {
			final String host = spList.optString(CATALOG_HOST);
			if (StringUtils.isNotEmpty(host)) {
				databaseHelper.saveOrUpdateMetaData(CATALOG_HOST, host);
			}

			final ConcurrentHashMap<String, StorageProviderInfo> spNameToProviderMap = new ConcurrentHashMap<String, StorageProviderInfo>();
			final List<StorageProviderInfo> allProviders = databaseHelper.findAllStorageProviders();
			for (StorageProviderInfo storageProviderInfo : allProviders) {
				spNameToProviderMap.put(storageProviderInfo.getSpName(), storageProviderInfo);
			}

			// Both a ServicProvider array and a single ServicProvider object are accepted; the
			// object is only looked for when no array is present.
			final JSONArray serviceProviders = spList.optJSONArray("ServicProvider");
			if (serviceProviders != null) {

				for (int i = 0, len = serviceProviders.length(); i < len; i++) {
					final JSONObject serviceProviderJSON = serviceProviders.getJSONObject(i);
					// getString throws when an entry lacks SpName, which ends the whole parse
					// before the initialized flag is written.
					if (!mPossibleSpList.contains(serviceProviderJSON.getString("SpName"))) {
						Log.i("SGM", "Skip " + serviceProviderJSON.getString("SpName"));
						continue;
					}
					final StorageProviderInfo provider = parseServiceProvider(serviceProviderJSON);
					// The sort key is the entry's index in the full array, skipped entries
					// included. With a disallowed entry at index 0 and an allowed one at index 1,
					// the allowed one gets key 1.
					provider.setSortKey(i);
					// Removing the name marks this stored provider as confirmed by the catalog, so
					// the loop below leaves it alone.
					spNameToProviderMap.remove(provider.getSpName());
					databaseHelper.saveOrUpdate(provider);
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::getStorageProviderList: adding sp array item : "
								+ provider.getName());
					}
				}
			} else {
				final JSONObject serviceProviderJSON = spList.optJSONObject("ServicProvider");
				if (serviceProviderJSON != null) {
					if (!mPossibleSpList.contains(serviceProviderJSON.getString("SpName"))) {
						// Skip not allowed storagegateway
					} else {
						final StorageProviderInfo provider = parseServiceProvider(serviceProviderJSON);
						// A lone ServicProvider object always gets sort key 0.
						provider.setSortKey(0);
						spNameToProviderMap.remove(provider.getSpName());
						databaseHelper.saveOrUpdate(provider);
						if (LOG_LEVEL.value() <= Log.VERBOSE) {
							Log.v(TAG, "::getStorageProviderList: adding sp item 1 : "
									+ provider.getName());
						}
					}
				}
			}

			// set any not mentioned sp forbidden
			for (StorageProviderInfo provider : spNameToProviderMap.values()) {
				// Skipped names also stay in the map, so a provider outside the allow-list that
				// was stored earlier is forbidden here too.
				provider.setLoginStatus(false);
				provider.setForbidden(true);
				databaseHelper.saveOrUpdate(provider);
			}
		}

		// Written after every pass that did not throw, even one that saved no provider.
		databaseHelper.saveOrUpdateMetaData(PROVIDER_LIST_INITIALIZED, Boolean.toString(true));
	}

	/**
	 * Builds or updates one provider record from a catalog entry. IsOAuth, Type, Url and
	 * VersionOnDevice change the record only when non-empty, while the forbidden flag is reset
	 * every time. A missing SpName or Name throws JSONException.
	 */
	private StorageProviderInfo parseServiceProvider(final JSONObject serviceProvider)
				throws JSONException {
		final StorageProviderDatabaseHelper databaseHelper = StorageProviderDatabaseHelper.getInstance(mContext);
		final String name = serviceProvider.getString("SpName");
		// Reusing the stored row keeps its login state and any fields this entry leaves empty.
		StorageProviderInfo storageProviderInfo = databaseHelper.get(name);
		if (storageProviderInfo == null) {
			storageProviderInfo = new StorageProviderInfo();
			storageProviderInfo.setSpName(name);
		}
		storageProviderInfo.setName(serviceProvider.getString("Name"));
		// optBoolean reads true, or "true" in any case, as true and anything else as false. A
		// non-empty IsOAuth such as "yes" therefore sets OAuth to false.
		if (StringUtils.isNotEmpty(serviceProvider.optString("IsOAuth"))) {
			final boolean isOauth = serviceProvider.optBoolean("IsOAuth");
			storageProviderInfo.setOAuth(isOauth);
		}

		if (StringUtils.isNotEmpty(serviceProvider.optString("Type"))) {
			storageProviderInfo.setType(serviceProvider.optString("Type"));
		}

		if (StringUtils.isNotEmpty(serviceProvider.optString("Url"))) {
			if (NDRIVE_JAPAN_URL.equals(serviceProvider.optString("Url"))) {
				storageProviderInfo.setCountry("JP"); // japan
			} else if (NDRIVE_KOREA_URL.equals(serviceProvider.optString("Url"))) {
				storageProviderInfo.setCountry("KR");// korea
			}
		}

		// Only "false", in any case, forbids the provider. "False" forbids it, while "no", "true"
		// or an absent value allow it.
		final String applicableValue = serviceProvider.optString("Applicable");
		if (StringUtils.isNotEmpty(applicableValue)) {
			if ("false".equalsIgnoreCase(applicableValue)) {
				storageProviderInfo.setForbidden(true);
			} else {
				storageProviderInfo.setForbidden(false);
			}
		} else {
			storageProviderInfo.setForbidden(false);
		}

		// An empty VersionOnDevice keeps the stored value.
		final String versionOnDevice = serviceProvider.optString("VersionOnDevice");
		if (StringUtils.isNotEmpty(versionOnDevice)) {
			storageProviderInfo.setVersionOnDevice(versionOnDevice);
		}

        // A non-empty AccountID checks the local web storage device of this provider against the
        // account the server reports.
        final String accountID = serviceProvider.optString("AccountID");
        if(StringUtils.isNotEmpty(accountID)) {
            final DataModelSLPF dataModel = DataModelSLPF.getInstance();

            final List<DeviceSLPF> storageDevicesInDataModel = dataModel.getDevicesByType(CloudGatewayDeviceTransportType.WEB_STORAGE);
            for (DeviceSLPF device : storageDevicesInDataModel) {
                // Matches the device's web storage type against SpName, ignoring case. The loop
                // stops at the first match, whether or not that device was removed.
                if (name.equalsIgnoreCase(device.getWebStorageType())) {
                    // a different account is signed in on the server: drop the local one
                    if (device.getWebStorageUserId() != null && !accountID.equalsIgnoreCase(device.getWebStorageUserId())) {
                        try {
							// Reset and delete are tried separately, so a failed reset does not
							// stop the credentials being cleared and the device deleted.
							CloudStorageSync cloudStorageSync = device.getCloudStorageSync();
							if (cloudStorageSync != null) {
								Log.e(TAG, "::parseServiceProvider:cloudStorageSync.reset()");
								cloudStorageSync.reset();
							}
						} catch (Exception e) {
	                        if (LOG_LEVEL.value() <= Log.ERROR) {
	                            Log.e(TAG, "::parseServiceProvider:" + e.getMessage(), e);
	                        }
						}
                        device.setWebStorageUserId(null);
                        device.setWebStoragePw(null);
                        try {
                            Log.e(TAG, "::parseServiceProvider:device.delete()");
                            device.delete();
                        } catch (Exception e) {
                            if (LOG_LEVEL.value() <= Log.ERROR) {
                                Log.e(TAG, "::parseServiceProvider:" + e.getMessage(), e);
                            }
                        }
                    }
                    // only the first matching device is checked
                    break;
                }

            }
        }

		return storageProviderInfo;
	}

	/**
	 * Asks the storage gateway for the access token of the given storage provider.
	 *
	 * @param provider
	 *            name of the storage provider
	 * @return the token information, or null if none is available
	 * @throws ConnectException
	 *             if the user is not authorized or the request fails
	 */
	@Override
	public StorageAuthenticationInfo getToken(final String provider) throws ConnectException {
		StorageAuthenticationInfoImpl authInfo = null;
		String result = "";
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::getStorageGatewayToken:[START] ##");
		}
		// A missing user throws here instead of returning null, unlike most of the other gateway
		// calls in this class.
		final String userId = getAuthInfoUserID();
		if (userId == null) {
			throw new ConnectException(
					"failed to get token due to not authorized to access storage gateway");
		}

		// The provider name becomes a path segment; for provider x the path is
		// ssg/websvc/x/auth/getToken.json.
		final String uri = "ssg/websvc/" + provider + "/auth/getToken.json";
		try {
			// Build the request XML body
			final String requestXmlBody = new StringBuilder().append("<Request>").append("<UserID>")
						.append(userId).append("</UserID>").append("</Request>").toString();
			result = executeSecurityPost(uri, requestXmlBody);
			// A null result or an error reply falls through and returns null without throwing.
			if (result != null && !hasError(result)) {
				final JSONObject jsonObject = new JSONObject(result);
				final JSONObject response = jsonObject.optJSONObject("Response");
				if (response == null) {
					return authInfo;
				}

				final DataModelSLPF dataModel = DataModelSLPF.getInstance();
				final List<DeviceSLPF> storageDevicesInDataModel = dataModel.getDevicesByType(CloudGatewayDeviceTransportType.WEB_STORAGE);
				// Any web storage device of this provider that is not signed in makes the method
				// return null, even though the server issued a token.
				for (DeviceSLPF device : storageDevicesInDataModel) {
					if (provider.equalsIgnoreCase(device.getWebStorageType())) {
						Log.v(TAG, "getToken::" + device + "::isWebStorageSignedIn() :"
								  + device.isWebStorageSignedIn());
						if (!device.isWebStorageSignedIn()) {
							return authInfo;
						}
					}
				}

				final String accessToken = response.optString("AccessToken");
				final String accessTokenSecret = response.optString("TokenSecret");
				// optLong gives 0 when ExpireTime is absent, so the expiry then falls back to the
				// epoch.
				final Long expireTime = response.optLong("ExpireTime");
				final String lastLoginTime = response.optString("LastLoginTime");
				final String accountID = response.optString("AccountID");
				// ExpireTime is in seconds: a value of 1,700 becomes a Date 1,700,000 ms after the
				// epoch.
				final Date expiry = new Date(expireTime * 1000);

				if (accessToken != null) {
					authInfo = new StorageAuthenticationInfoImpl();
					authInfo.setAccessToken(accessToken);
					authInfo.setAccessTokenSecret(accessTokenSecret);
					authInfo.setExpiry(expiry);
					if (StringUtils.isNotEmpty(lastLoginTime)) {
						authInfo.setLastLoginTime(lastLoginTime);
					}

					if (StringUtils.isNotEmpty(accountID)) {
						authInfo.setAccountID(accountID);
					}

				}
			}
		} catch (final JSONException e) {
			// Parse errors, network errors and any other exception all surface as
			// ConnectException, each with its own message.
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getToken:Failed to parse response. [" + result + "] because "
							+ e.getMessage(), e);
			}
			throw new ConnectException("failed to get token due to JSON parse problem");
		} catch (final IOException e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getStorageGatewayToken: network problem : " + errMessage);
			}
			throw new ConnectException("failed to get token due to network problem: " + errMessage);
		} catch (final Exception e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getStorageGatewayToken:" + errMessage);
			}
			throw new ConnectException("failed to get token due to exception: " + e.getMessage());
		} finally {
			// Logs only whether a token came back, never its value.
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				if (authInfo != null) {
					Log.v(TAG, "::getStorageGatewayToken: token = [received]");
				} else {
					Log.v(TAG, "::getStorageGatewayToken: token = NO TOKEN");
				}
			}
		}
		return authInfo;
	}

	/**
	 * Verifies an OAuth token and verifier with the gateway. It returns true only when the reply
	 * has no error and carries a Response object, and false without a request when there is no
	 * user ID. The XML fields are escaped, and the token element is left out when token is null.
	 * Network errors become ConnectException; any other failure except the unverified-e-mail one
	 * is logged and yields false.
	 */
	@Override
	public boolean verifyToken(final String provider, final String token, final String oauthVerifier)
				throws ConnectException {
		boolean tokenVerified = false;
		String result = null;

		final String uri = "ssg/websvc/" + provider + "/auth/verifyToken.json";
		final String userId = getAuthInfoUserID();
		if (userId == null) {
			return tokenVerified;
		}
		try {
			// Build the request XML body
			final StringBuilder builder = new StringBuilder();
			builder.append("<Request>");
			builder.append("<UserID>");
			builder.append(StringEscapeUtils.escapeXml(userId));
			builder.append("</UserID>");
			if (token != null) {
				builder.append("<OauthToken>");
				builder.append(StringEscapeUtils.escapeXml(token));
				builder.append("</OauthToken>");
			}
			builder.append("<OauthVerifier>");
			builder.append(StringEscapeUtils.escapeXml(oauthVerifier));
			builder.append("</OauthVerifier></Request>");
			result = executeSecurityPost(uri, builder.toString());

			if (result != null && !hasError(result)) {
				final JSONObject response = new JSONObject(result).optJSONObject("Response");
				if (response != null) {
					tokenVerified = true;
				}
			}
			// handle EmailNotVerified Exception
			else if (result != null) {
				// Error replies are read as XML. Code 21114 becomes EmailNotVerifiedException; any
				// other code is only logged.
				final String errorCode = getValue(result, "/error/code/text()", "");
				if (StringUtils.equals(errorCode, AuthLoginErrorSPAuthNonExistentUser)) {
					throw new StorageGatewayHelper.EmailNotVerifiedException();
				}
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::verifyToken:ERROR: Unable to verify token. Response was: " + result);
				}
			} else {
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::verifyToken:ERROR: Unable to verify token. Response was: " + result);
				}
			}
		} catch (final StorageGatewayHelper.EmailNotVerifiedException e) {
			// Rethrown here so that the generic Exception handler below does not swallow it.
			throw e;
		} catch (final IOException e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::verifyToken: network problem : " + errMessage);
			}
			throw new ConnectException("failed to verify token due to network problem");
		} catch (final Exception e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::verifyToken:" + errMessage);
			}
		} finally {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::verifyToken: result = " + result);
			}
		}

		return tokenVerified;
	}

  /**
   * Runs an XPath expression over an XML body and returns the first matching node value, or
   * defaultValue when nothing matches. For example, /error/code/text() on a body of error, then
   * code, then 21114 gives "21114". An invalid expression throws.
   */
  public String getValue(final String responseBody, final String xpathExpression,
                         final String defaultValue) throws XPathExpressionException {
    final List<String> nodeValues = XmlUtil2.getNodeValues(responseBody, xpathExpression);
    return nodeValues.size() > 0 ? nodeValues.get(0) : defaultValue;
  }

	/**
	 * Only updates the local record: the stored provider, if any, is marked logged out and saved,
	 * and the result is always the string "false".
	 */
	@Override
	public String logout(final String provider) throws ConnectException {
		final String uri = "ssg/websvc/" + provider + "/auth/logout.json";
        IASPApplication2.traceStack();

        Log.v(TAG, "storageGateway-logout:no auth info, no storagegateway");

        final StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(mContext);

        final StorageProviderInfo providerInfo = providerDB.get(provider);
        if(providerInfo != null) {
            providerInfo.setLoginStatus(false);
            providerDB.saveOrUpdate(providerInfo);
        }

		return "false";
	}

	/**
	 * Returns the raw gateway reply for the provider's account info, unparsed. The result is null
	 * when no user is signed in or when the request fails, because every exception is logged and
	 * swallowed.
	 */
	public String accountInfo(final String provider) {
		String result = null;
		String userId = getAuthInfoUserID();
		if (userId == null) {
			return result;
		}
		try {
			final String uri = "ssg/websvc/" + provider + "/account/info/get.json";
			// Build the request XML body
			final String requestXmlBody = new StringBuilder().append("<Request>").append("<UserID>")
						.append(userId).append("</UserID>").append("</Request>").toString();
			result = executeSecurityPost(uri, requestXmlBody);
		} catch (final IOException e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::accountInfo: network problem : " + errMessage);
			}
		} catch (final Exception e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::accountInfo:" + errMessage);
			}
		} finally {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::accountInfo: result = " + result);
			}
		}
		return result;
	}

	/**
	 * Sets the account's default storage provider and returns Name from the reply's Response
	 * object, which is empty when Response has no Name. The result is null for a missing user, an
	 * error reply, a missing Response or a parse failure; only network errors throw
	 * ConnectException.
	 */
	public String setDefaultStorage(final String provider) throws ConnectException {
		String result = null;
		String userId = getAuthInfoUserID();
		if (userId == null) {
			return result;
		}

		final String uri = "ssg/websvc/multisp/account/setDefaultStorage.json";
		try {
			// Build the request XML body
			final String requestXmlBody = new StringBuilder().append("<Request>").append("<UserID>")
						.append(userId).append("</UserID>").append("<SpName>").append(provider)
						.append("</SpName>").append("</Request>").toString();
			final String response = executeSecurityPost(uri, requestXmlBody);
			if (response != null && !hasError(response)) {
				final JSONObject jsonResponse = new JSONObject(response).optJSONObject("Response");
				if (jsonResponse != null) {
					result = jsonResponse.optString("Name");
				}
			}
		} catch (final JSONException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::setDefaultStorage:Failed to parse response. [" + result
							+ "] because " + e.getMessage(), e);
			}
		} catch (final IOException e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::setDefaultStorage: network problem : " + errMessage);
			}
			throw new ConnectException("failed to set default Storage due to network problem");
		} catch (final Exception e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::setDefaultStorage:" + errMessage);
			}
		} finally {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::setDefaultStorage: response = " + result);
			}
		}

		return result;
	}

	/**
	 * Same request shape and result rules as setDefaultStorage, without the SpName element. It
	 * returns the reply's Response Name, or null for a missing user, an error reply or a parse
	 * failure, and throws ConnectException only for network errors.
	 */
	public String getDefaultStorage() throws ConnectException {
		String result = null;

		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::getDefaultStorage:[START] ##");
		}
		String userId = getAuthInfoUserID();
		if (userId == null) {
			return result;

		}
		final String uri = "ssg/websvc/multisp/account/getDefaultStorage.json";
		try {
			final String requestXmlBody = new StringBuilder().append("<Request>").append("<UserID>")
						.append(userId).append("</UserID>").append("</Request>").toString();
			final String response = executeSecurityPost(uri, requestXmlBody);
			if (response != null && !hasError(response)) {
				final JSONObject jsonResponse = new JSONObject(response).optJSONObject("Response");
				if (jsonResponse != null) {
					result = jsonResponse.optString("Name");
				}
			}
		} catch (final JSONException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getDefaultStorage:Failed to parse response. [" + result
							+ "] because " + e.getMessage(), e);
			}
		} catch (final IOException e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getDefaultStorage: network problem : " + errMessage);
			}
			throw new ConnectException("failed to get default Storage due to network problem");
		} catch (final Exception e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getDefaultStorage:" + errMessage);
			}
		} finally {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::getDefaultStorage: response = " + result);
			}
		}

		return result;
	}

	@Override
	public SignupResults createAccount(final String accountId, final String password)
				throws ConnectException {
		// The result starts as a general failure and keeps that value whenever parsing or an
		// unexpected exception stops the method early.
		SignupResults createResult = StorageGatewayHelper.SignupResults.RESULT_OTHER_FAILURE;

		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::createAccount:[START] ##");
		}
		// When no user ID is available, the result is RESULT_ALREADY_SIGNED_IN and no request is
		// made.
		String userId = getAuthInfoUserID();
		if (userId == null) {
			createResult = SignupResults.RESULT_ALREADY_SIGNED_IN;
			return createResult;
		}

		final String uri = "ssg/websvc/sugarsync/account/create.json";
		try {
			final String requestXmlBody = new StringBuilder().append("<Request>").append("<UserID>")
						.append(userId).append("</UserID>").append("<ID>")
						.append(StringEscapeUtils.escapeXml(accountId))
						.append("</ID>").append("<Password>")
						.append(StringEscapeUtils.escapeXml(password))
						.append("</Password>").append("</Request>").toString();
			final String response = executeSecurityPost(uri, requestXmlBody);
			// Codes 23210 and 23211 map to duplicate ID and invalid e-mail. Any other code is a
			// general failure, and so is a reply with no code node, because get(0) then throws
			// into the generic handler.
			if (response == null || hasError(response)) {
				final String errorCode = XmlUtil2.getNodeValues(response, "/error/code/text()")
							.get(0);
				if (AccountCreateErrorAlreadyExistID.equals(errorCode)) {
					createResult = SignupResults.RESULT_DUPLICATE_ID;
				} else if (AccountCreateErrorInvalidID.equals(errorCode)) {
					createResult = SignupResults.RESULT_INVALID_EMAIL;
				} else {
					createResult = SignupResults.RESULT_OTHER_FAILURE;
				}
			} else {
				// A success reply needs a Response object; without one the result stays a general
				// failure.
				final JSONObject jsonResponse = new JSONObject(response).optJSONObject("Response");
				if (jsonResponse != null) {
					final String loginPeopleID = jsonResponse.optString("LoginPeopleID");
					if (loginPeopleID != null) {
						createResult = SignupResults.RESULT_SUCCESS;
					}
				}
			}
		} catch (final JSONException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::createAccount:Failed to parse response. [" + createResult + "] because "
							+ e.getMessage(), e);
			}
		} catch (final IOException e) {
			// Only network errors leave this method as an exception.
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::createAccount: network problem : " + errMessage);
			}
			throw new ConnectException("failed to create Storage account due to network problem");
		} catch (final Exception e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::createAccount:" + errMessage);
			}
		} finally {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::createAccount: response = " + createResult);
			}
		}

		return createResult;
	}

	/**
	 * Reads the user ID from the access manager's auth info. It returns null when there is no auth
	 * info, and most gateway calls in this class check for that first.
	 */
	private String getAuthInfoUserID() {
		final AuthInfoSLPF authInfo = getAccessManager().getAuthInfo();
		return (authInfo != null) ? authInfo.getUserID() : null;
	}

	/**
	 * Starts a login with the gateway and returns the account details, plus the URL when the reply
	 * has an OAuth object. The body carries the escaped user ID, the default locale's language
	 * code such as "en", and the callback URL when given. Only network errors throw
	 * ConnectException.
	 */
	@Override
	public StorageLoginInfo getOAuthURL(final String provider, final String callbackURL) throws ConnectException {
		StorageLoginInfoImpl storageLoginInfo = null;

		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::getOAuthURL:[START]");
		}

		final String userId = getAuthInfoUserID();
		if (userId == null) {
			return storageLoginInfo;
		}

		final String uri = "ssg/websvc/" + provider + "/auth/login.json";
		String result = "";
		try {
			final StringBuilder builder = new StringBuilder();
			builder.append("<Request>");
			builder.append("<UserID>");
			builder.append(StringEscapeUtils.escapeXml(userId));
			builder.append("</UserID>");
			final Locale l = Locale.getDefault();
			final String langCode = l.getLanguage();
			Log.d(TAG, "::getOAuthURL:langCode : " + langCode);
			if (langCode != null) {
				builder.append("<LangCode>");
				builder.append(StringEscapeUtils.escapeXml(langCode));
				builder.append("</LangCode>");
			}
			if (callbackURL != null) {
				builder.append("<CallbackURL>");
				builder.append(StringEscapeUtils.escapeXml(callbackURL));
				builder.append("</CallbackURL>");
			}
			builder.append("</Request>");
			result = executeSecurityPost(uri, builder.toString());
			if (result != null && !hasError(result)) {
				// getJSONObject throws when Response is absent, and the generic handler logs that,
				// so the result is then null.
				final JSONObject response = new JSONObject(result).getJSONObject("Response");
				if (response != null) {
					storageLoginInfo = new StorageLoginInfoImpl();
					storageLoginInfo.setLoginPeopleID(response.optString("LoginPeopleID"));
					storageLoginInfo.setDisplayName(response.optString("DisplayName"));
					storageLoginInfo.setLoginUserName(response.optString("LoginUserName"));
					storageLoginInfo.setTotalAmount(response.optString("TotalAmount"));
					storageLoginInfo.setUsed(response.optString("Used"));
					storageLoginInfo.setUploadLimit(response.optString("UploadLimit"));

					final JSONObject oAuth = response.optJSONObject("OAuth");
					if (oAuth != null) {
						storageLoginInfo.setOAuthURL(oAuth.optString("URL"));
					}
				}
			}
		} catch (final IOException e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getOAuthURL: network problem : " + errMessage);
			}
			throw new ConnectException("failed to get OAuthURL due to network problem");
		} catch (final Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getOAuthURL: failed to retrieve the token", e);
			}
		} finally {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::getOAuthURL:retrieved the login result = " + result);
			}
		}
		return storageLoginInfo;
	}

	/**
	 * Logs in to a provider with optional credentials. A success reply returns isLogged true with
	 * the account details; an error reply returns isLogged false with a failure type. No user ID
	 * gives null without a request. Unlike getOAuthURL, a null reply, a reply without Response and
	 * any parse error all end in ConnectException.
	 */
	@Override
	public StorageLoginInfo login(final String provider, final String username, final String password) throws ConnectException {
		StorageLoginInfoImpl storageLoginInfo = null;

		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::login:[START]");
		}

		final String userId = getAuthInfoUserID();
		if (userId == null) {
			return storageLoginInfo;
		}

		final String uri = "ssg/websvc/" + provider + "/auth/login.json";
		String result = "";
		try {
			final StringBuilder builder = new StringBuilder();
			builder.append("<Request>");
			builder.append("<UserID>");
			builder.append(userId);
			builder.append("</UserID>");
			// Credentials are sent only when both are non-null; if either is missing, the request
			// carries just the user ID.
			if ((username != null) && (password != null)) {
				builder.append("<UserName>");
				builder.append(StringEscapeUtils.escapeXml(username));
				builder.append("</UserName>");
				builder.append("<Password>");
				builder.append(StringEscapeUtils.escapeXml(password));
				builder.append("</Password>");
			}
			builder.append("</Request>");
			result = executeSecurityPost(uri, builder.toString());
			if (result == null) {
				// ConnectException is an IOException, so this is caught below and rethrown with
				// the network-problem message.
				throw new ConnectException("No response from server.");
			}
			if (!hasError(result)) {
				final JSONObject response = new JSONObject(result).getJSONObject("Response");
				if (response != null) {
					storageLoginInfo = new StorageLoginInfoImpl();
					storageLoginInfo.setIsLogged(true);

					storageLoginInfo.setLoginPeopleID(response.optString("LoginPeopleID"));
					storageLoginInfo.setDisplayName(response.optString("DisplayName"));
					storageLoginInfo.setLoginUserName(response.optString("LoginUserName"));
					storageLoginInfo.setTotalAmount(response.optString("TotalAmount"));
					storageLoginInfo.setUsed(response.optString("Used"));
					storageLoginInfo.setUploadLimit(response.optString("UploadLimit"));

					final JSONObject oAuth = response.optJSONObject("OAuth");
					if (oAuth != null) {
						storageLoginInfo.setOAuthURL(oAuth.optString("URL"));
					}
				}
			} else {
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::login:Login Failed. Response: " + result);
				}
				// Map the server error code to a login failure type
				final String errorCode = XmlUtil2.getNodeValues(result, "/error/code/text()")
							.get(0);
				// A failed login still returns an object, so callers see isLogged false plus a
				// failure type instead of null.
				storageLoginInfo = new StorageLoginInfoImpl();
				storageLoginInfo.setIsLogged(false);
				if (AuthLoginErrorSPAuthUsernameOrPassword.equals(errorCode)) {
					storageLoginInfo.setLoginFailureType(StorageLoginInfo.LoginFailureType.BAD_USERNAME_OR_PASSWORD);
				} else if (AuthLoginErrorSPAuthUserName.equals(errorCode)) {
					storageLoginInfo.setLoginFailureType(StorageLoginInfo.LoginFailureType.BAD_USERNAME_OR_PASSWORD);
				} else if (AuthLoginErrorSPAuthPassWord.equals(errorCode)) {
					storageLoginInfo.setLoginFailureType(StorageLoginInfo.LoginFailureType.BAD_USERNAME_OR_PASSWORD);
				} else if (AuthLoginErrorSPAuthNonExistentUser.equals(errorCode)) {
					storageLoginInfo.setLoginFailureType(StorageLoginInfo.LoginFailureType.BAD_USERNAME_OR_PASSWORD);
				} else if (AuthLoginErrorNonExistAccount.equals(errorCode)) {
					storageLoginInfo.setLoginFailureType(StorageLoginInfo.LoginFailureType.OTHER_ERROR);
				} else {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::login:Unknown Error: " + result);
					}

					storageLoginInfo.setLoginFailureType(StorageLoginInfo.LoginFailureType.OTHER_ERROR);
				}
			}
		} catch (final IOException e) {
			final String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::login: network problem : " + errMessage);
			}
			throw new ConnectException("failed to get login due to network problem because: " + e.getMessage());
		} catch (final Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::login: failed to login", e);
			}
			throw new ConnectException("failed to get login due to network problem because: " + e.getMessage());
		} finally {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::login:retrieved the login result = " + result);
			}
		}
		return storageLoginInfo;
	}

	/**
	 * Asks the gateway for the account's storage provider list and updates the can-add flag from
	 * it. Nothing happens without a user ID. A null reply, an error reply or any exception is only
	 * logged, and the flag stays unchanged.
	 */
	public void checkClientAddStorageFromClient() {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::checkClientAddStorageFromMobile:[START] ##");
		}
		final String userId = getAuthInfoUserID();
		if (userId == null) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::checkClientAddStorageFromMobile:Abort storage provider check because Samsung account is not logged in yet.");
			}
			return;
		}
		try {
			final String uri = "ssg/websvc/multisp/account/getSPList.json";
			// Type is fixed to Storage for this list request.
			final String response = executeSecurityPost(uri, "<Request>" + "<UserID>" + userId + "</UserID>" + "<Type>Storage</Type>" + "</Request>");
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::getStorageProviderList: response = " + response);
			}
			if (response != null && !hasError(response)) {
				determineIfClientCanAddStorage(response);
			} else {
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::getStorageProviderList:"
								+ "Error getting storage provider list. Response from server was: "
								+ response);
				}
			}
		} catch (final Exception e) {
			try {
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::getStorageProviderList: Failed to process cloud storage list."
										+ e.getMessage(), e);
				}
			} catch (final Exception e1) {
				final String errMessage = e1.getMessage();
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::getStorageProviderList: error = " + errMessage, e1);
				}
			}
		}
	}

	/**
	 * The client can add storage when the reply lists at least one provider, either as a non-empty
	 * ServicProvider array or as a single object. An empty array, no ServicProvider or no Response
	 * gives false. Malformed JSON throws before the flag is touched.
	 */
	private void determineIfClientCanAddStorage(final String response) throws JSONException {
		boolean canClientAdd = false;
		final JSONObject spList = new JSONObject(response).optJSONObject("Response");

		if (spList != null) {
			final JSONArray serviceProviders = spList.optJSONArray("ServicProvider");
			if (serviceProviders != null) {
				if (serviceProviders.length() > 0) {
					canClientAdd = true;
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::determineIfClientCanAddStorage:  Client is allowed to add ");
					}
				}
			} else {
				final JSONObject serviceProviderJSON = spList.optJSONObject("ServicProvider");
				if (serviceProviderJSON != null) {
					canClientAdd = true;
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::determineIfClientCanAddStorage:  Client is allowed to add ");
					}
				}
			}
		}

		if (canClientAddStorage() != canClientAdd) {
			// Don't set the "client can add storage provider" property unless we need to.
			setCanClientAddStorage(canClientAdd);
		}
	}

	/**
	 * Reads the flag from the private slpf_pref_20 preferences; the result is true when it was
	 * never written.
	 */
	public boolean canClientAddStorage() {
		final SharedPreferences pref = mContext.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		return pref.getBoolean(CAN_CLIENT_ADD_STORAGE_PROVIDER_FLAG, true);
	}

	/**
	 * Writes the flag only when it differs from the stored value, using commit so the write
	 * finishes before the method returns. When nothing is stored yet, the default of true counts
	 * as the existing value.
	 */
	public void setCanClientAddStorage(final boolean newValue) {
		final SharedPreferences pref = ServiceLocatorSLPF.get(IASPApplication2.class).getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		final boolean existingValue = pref.getBoolean(CAN_CLIENT_ADD_STORAGE_PROVIDER_FLAG, true);
		if (existingValue != newValue) {
			final SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(CAN_CLIENT_ADD_STORAGE_PROVIDER_FLAG, newValue);
			editor.commit();
		}
	}

	/**
	 * Posts a user ID, token and token secret as a small JSON object to an absolute URL through
	 * the access manager, then logs the reply's Response object. The JSON is built by string
	 * concatenation, so the values go in as given. Every failure, including a reply without
	 * Response, is logged and not thrown, and nothing is returned.
	 */
	public void sendPocInfo(final String userId, final String token, final String tokenSecret) {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::sendPocInfo:[START]");
		}
		final String uri = "https://poc.sync-gateway.example/cloud/dropbox/token";
		String result = "";
		try {
			final StringBuffer strDrop = new StringBuffer("{ \"userId\":\""
						+ userId + "\",");
			strDrop.append("\"token\":\"" + token + "\",");
			strDrop.append("\"tokenSecret\":\"" + tokenSecret + "\"}");
			result = getAccessManager().executeSecurityPostAbsolutURL(uri,
						strDrop.toString(), null);
			if (result != null && !hasError(result)) {
				final JSONObject response = new JSONObject(result).getJSONObject("Response");
				if (response != null) {
		    	    Log.i("INFO", "sendPocInfo: result="+response);

				}
			}
		} catch (final Exception e) {
			final String errMessage = e.getMessage();
			Log.e(TAG, "::sendPocInfo: problem : " + errMessage);
		} finally {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::getOAuthURL:retrieved the login result = " + result);
			}
		}
	}
}
