/*
 * Turns the storage gateway's JSON account-info response into a StorageAccountInfo. It reads an
 * object under "Response" holding ID, DisplayName, a Space object with Total and Used, and a
 * FolderInfo object with Photo, Music, Video, Files and Documents ids. A StorageAccountInfo is
 * always returned, with only the fields found and non-empty set. Null input, error responses and
 * parse failures all come back as an unfilled object, with the failure logged rather than thrown.
 */
package application.com.bridatix.asp.util;

import com.bridatix.asp.common.util.AspLogLevels;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uicommon.com.bridatix.asp.util.Log;

public class StorageGatewayParser {
	private static final String TAG = "mfl_StorageGatewayParser";

	/**
	 * Messages are logged only when this level's value is at or below the message's level, so it
	 * gates both the error and verbose output below.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_VIEW;

	public static final String CATALOG_HOST = "CatalogHost";
	public static final String PROVIDER_LIST_INITIALIZED = "ProviderListInitialized";

	private static boolean hasError(String responseStr) {
		// An empty string is not counted as an error here; it then fails in the JSONObject
		// constructor and is handled by the JSONException branch.
		return !StringUtils.isEmpty(responseStr) && StringUtils.contains(responseStr, "<error>");
	}

	public static final String CAN_CLIENT_ADD_STORAGE_PROVIDER_FLAG = "ccas";

    public static StorageAccountInfo parseStorageAccountInfo(String accountInfoResponse) {
		StorageAccountInfo info = new StorageAccountInfo();
		try {
			if (accountInfoResponse != null && !hasError(accountInfoResponse)) {
				final JSONObject rootJsonObj = new JSONObject(accountInfoResponse);

				// The opt getters return null for a missing object and an empty string for a
				// missing value, which the isNotEmpty checks below turn into "leave unset".
				final JSONObject responseObject = rootJsonObj.optJSONObject("Response");

				if (responseObject != null) {
					String id = responseObject.optString("ID");
					if (StringUtils.isNotEmpty(id)) {
						info.setId(id);
					}

					String displayName = responseObject.optString("DisplayName");
					if (StringUtils.isNotEmpty(displayName)) {
						info.setDisplayName(displayName);
					}

					JSONObject spaceObject = responseObject.optJSONObject("Space");
					if (spaceObject != null) {
						String total = spaceObject.optString("Total");
						if (StringUtils.isNotEmpty(total)) {
							// Space totals are kept as the raw strings from the response, not
							// parsed into numbers.
							info.setTotalSpace(total);
						}

						String used = spaceObject.optString("Used");
						if (StringUtils.isNotEmpty(used)) {
							info.setUsedSpace(used);
						}
					}

					JSONObject folderInfoObject = responseObject.optJSONObject("FolderInfo");
					if (folderInfoObject != null) {
						String photoFolderId = folderInfoObject.optString("Photo");
						if (StringUtils.isNotEmpty(photoFolderId)) {
							info.setPhotoFolderInfo(photoFolderId);
						}

						String musicFolderId = folderInfoObject.optString("Music");
						if (StringUtils.isNotEmpty(musicFolderId)) {
							info.setMusicFolderInfo(musicFolderId);
						}

						String videoFolderId = folderInfoObject.optString("Video");
						if (StringUtils.isNotEmpty(videoFolderId)) {
							info.setVideoFolderInfo(videoFolderId);
						}

						String filesFolderId = folderInfoObject.optString("Files");
						if (StringUtils.isNotEmpty(filesFolderId)) {
							info.setFilesFolderInfo(filesFolderId);
						}
						// extract the Id for the documents folder
						String documentsFolderId = folderInfoObject.optString("Documents");
						if (StringUtils.isNotEmpty(documentsFolderId)) {
							info.setDocumentsFolderInfo(documentsFolderId);
						}
					}
				}
			}
		} catch (JSONException e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::accountInfo:Failed to parse response. [" + accountInfoResponse + "] because " + e.getMessage(), e);
			}
		} catch (Exception e) {
			// Catches anything else, such as a failure inside a setter, so the caller still
			// receives the partly filled info.
			String errMessage = e.getMessage();
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::accountInfo:" + errMessage);
			}
		} finally {
			// Runs on every path, so the final state of info is logged whether or not parsing
			// succeeded.
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::accountInfo: info = " + info);
			}
		}
		return info;
	}
}
