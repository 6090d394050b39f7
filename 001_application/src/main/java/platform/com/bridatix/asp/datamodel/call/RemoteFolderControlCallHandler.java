/*
 * Carries out a provider call that creates, deletes, renames, moves or copies items on one device,
 * taking the path by the device's transport type. For web-storage devices the work goes to the
 * device's CloudStorageSync, after which the CachedFileBrowser delta layer or the
 * NetResourceCacheManager listing cache is brought in line. For local devices the command works on
 * java.io.File paths passed as Base64-encoded ids. call reads every argument from the extras and
 * always answers with a Bundle holding a boolean method_result, plus method_result_str once the
 * device is found.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.filebrowser.CachedFileBrowser;
import platform.com.samsung.android.slinkcloud.NetResourceCacheManager;

import uicommon.com.bridatix.asp.util.Log;

//CHECKSTYLE:OFF
public class RemoteFolderControlCallHandler implements CallHandler {
    private static final String TAG = "mfl_RMMCall";

    /**
     * Static, so shared by every instance; the web-storage delete command stores the last device
     * and source id it handled here.
     */
    private static DeviceSLPF devTmp = null;
    private static String folderIdTmp = null;
    private static Handler handlerForDelaying = null;

    public RemoteFolderControlCallHandler() {
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }

    /**
     * The id may be Base64 of the path or a raw path: if decoding throws, the id itself is used. A
     * missing file is left alone and a failed delete is only logged, so call checks existence
     * afterwards.
     */
    public void removeLocalFile(Context context, String strLocalFileId) {
        String localFilePath;
        try {
            localFilePath = new String(Base64.decode(strLocalFileId, 10));
        } catch (Exception e) {
            localFilePath = strLocalFileId;
        }

        try {
            File fdelete = new File(localFilePath);

            if (fdelete.exists()) {
                if (!fdelete.delete()) {
                    Log.e("ERROR", "file delete failed: local file id = " + strLocalFileId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same decode-or-fallback rule as the two file methods, used by call to find the file again
     * after a delete or rename.
     */
    private static String decodeLocalId(String strLocalFileId) {
        try {
            return new String(Base64.decode(strLocalFileId, 10));
        } catch (Exception e) {
            return strLocalFileId;
        }
    }

    /**
     * The new name is placed in the old file's parent directory, and media-store rows whose _data
     * equals the old path get the new path and display name; any exception ends the method without
     * a result.
     */
    public void renameLocalFile(Context context, String strLocalFileId, String strNewName) {
        String localFilePath;
        try {
            localFilePath = new String(Base64.decode(strLocalFileId, 10));
        } catch (Exception e) {
            localFilePath = strLocalFileId;
        }

        try {
            File frename = new File(localFilePath);
            if (frename.exists()) {
                String strDirName = frename.getParent();
                File newPath =new File(strDirName + "/" + strNewName);

                if (!frename.renameTo(newPath)) {
                    Log.e("ERROR", "file rename failed: local file id = " + strLocalFileId);
                }

                ContentValues values = new ContentValues();
                values.put("_data", newPath.getAbsolutePath());
                values.put("_display_name", strNewName);
                context.getContentResolver().update(CloudGatewayMediaStore.Files.CONTENT_URI, values, "_data = ?", new String[] {localFilePath});
            }
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {

        Bundle result = new Bundle();

        boolean bRet = false;
        String retStr = null;

        // Absent numeric extras read as 0 and absent strings as null; the long device id is
        // narrowed to int for the data-model lookup.
        long deviceId = extras.getLong("INTENT_ARG_DEVICEID");
        int nCommand = extras.getInt("INTENT_ARG_CMD");
        String parentDirectoryId = extras.getString("INTENT_ARG_PARENTDIRECTORYID");
        String sourceId = extras.getString("INTENT_ARG_SOURCEID");
        String newItem = extras.getString("INTENT_ARG_NEWITEM");

        DataModelSLPF dataModel = DataModelSLPF.getInstance();
        DeviceSLPF device = dataModel.getDeviceById((int) deviceId);
        // An unknown device answers false with no method_result_str key.
        if (device == null) {
            result.putBoolean("method_result", bRet);
            Log.i(TAG, "device is null for device id=" + deviceId + ",cmd=" + nCommand);
            return result;
        }

        Log.i(TAG, "RemoteFolderControlCallHandler called cmd=" + nCommand);
        // An exception in any command is printed and the reply carries whatever bRet and retStr
        // held at that moment.
        try {
            if (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
                CloudStorageSync cloudStorageSync = device.getCloudStorageSync();
                if (cloudStorageSync != null) {
                    // Commands: 1 = mkdir, 2 = delete, 3 = rename, 4 = move, 5 = copy
                    if (nCommand == 1) {
                        String newDirectoryName = newItem;
                        // If the delta layer already knows a directory with this name under this
                        // parent, its cached id is returned as success and no remote call is made.
                        retStr = CachedFileBrowser.deltaFileLayerFind((int) deviceId, newDirectoryName, parentDirectoryId);
                        if (retStr != null) {
                            Log.i("INFO", "cached cloud id is detected! name=" + newDirectoryName + ",parentid=" + parentDirectoryId);
                            bRet = true;
                        } else {
                            Log.i("INFO", "newDirectoryName=" + newDirectoryName + ",id=" + parentDirectoryId);
                            retStr = cloudStorageSync.createDirectory(parentDirectoryId, newDirectoryName);
                            if (retStr != null) {
                                Log.i("INFO", "returned FileID=" + retStr);
                                bRet = true;
                            }
                            if (retStr != null) {
                                // Recording the new directory lets a repeated mkdir with the same
                                // name and parent be answered from the cache.
                                CachedFileBrowser.deltaFileLayerAdd(device, context, newDirectoryName, parentDirectoryId, retStr, true);
                            }
                        }
                    } else if (nCommand == 2) {
                        bRet = cloudStorageSync.deleteFile(0, sourceId, sourceId);
                        devTmp = device;
                        folderIdTmp = sourceId;
                        if (bRet) {
                            // A successful delete drops the item from the delta layer so cached
                            // listings stop showing it.
                            CachedFileBrowser.deltaFileLayerRemove(devTmp.getId(), sourceId);
                        }
                        // Media-store image rows for this device and source id are removed only on
                        // success and when newItem starts with db_del; e.g. "db_del" qualifies,
                        // "x_db_del" does not.
                        if (bRet && newItem != null && newItem.indexOf("db_del") == 0) {
                            context.getContentResolver().delete(
                                    CloudGatewayMediaStore.Images.Media.CONTENT_URI, "(device_id=?) AND (source_media_id=?)",
                                    new String[]{deviceId + "", sourceId + ""});

                        }
                    } else if (nCommand == 3) {
                        String newName = newItem;
                        bRet = cloudStorageSync.renameFile(parentDirectoryId, sourceId, newName);
                        if (bRet) {
                            // The cached name changes only after the remote rename reports
                            // success.
                            CachedFileBrowser.deltaFileLayerRename(device, context, parentDirectoryId, sourceId, newName, false);
                        }
                    } else if (nCommand == 4) {
                        String newParentPath = newItem;
                        bRet = cloudStorageSync.moveFile(parentDirectoryId, sourceId, newParentPath);
                        // The cached listing of the source parent is cleared whether or not the
                        // move worked, so the next listing is fetched again; copy below does the
                        // same.
                        NetResourceCacheManager.getInstance(context).deleteCache("cachedfilelist://" + parentDirectoryId, null, (int) deviceId);
                    } else if (nCommand == 5) {
                        String newParentPath = newItem;
                        bRet = cloudStorageSync.copyFile(parentDirectoryId, sourceId, newParentPath, null);
                        NetResourceCacheManager.getInstance(context).deleteCache("cachedfilelist://" + parentDirectoryId, null, (int) deviceId);
                    }
                }
            } else if (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.LOCAL) {
                if (nCommand == 1) {
                    String newDirectoryName = newItem;
                    Log.i("INFO", "newDirectoryName=" + newDirectoryName + ",id=" + parentDirectoryId);

                    try {
                        // The parent id is decoded with no raw-path fallback, so an id that is not
                        // valid Base64 throws and leaves bRet false.
                        String localId = new String(Base64.decode(parentDirectoryId, 10));
                        File newFile = new File(localId, newDirectoryName);
                        // An existing directory is reused, so creating a name that is already
                        // present still reports success.
                        if (!newFile.exists()) {
                            newFile.mkdir();
                        }

                        String tmpPath = newFile.getAbsolutePath();
                        // The returned id is the Base64 of the new absolute path, using the same
                        // flags as the decode, so it can be passed back later as a parent or
                        // source id.
                        retStr = new String(Base64.encode(tmpPath.getBytes(), 10));
                        // Success means the path is a directory afterwards; a plain file already
                        // holding that name gives false.
                        bRet = newFile.isDirectory();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The parent's cached listing is cleared and a refresh broadcast even when
                    // creation failed.
                    NetResourceCacheManager.getInstance(context).deleteCache("cachedfilelist://" + parentDirectoryId, null, (int) deviceId);
                    device.broadcastDeviceRefresh(0);
                } else if (nCommand == 2) {
                    // A null or empty source id leaves bRet false; otherwise success means the
                    // decoded path no longer exists.
                    if (sourceId != null && !sourceId.isEmpty()) {
                        removeLocalFile(context, sourceId);
                        bRet = !new File(decodeLocalId(sourceId)).exists();
                    }
                } else if (nCommand == 3) {
                    String newName = newItem;
                    // The old File is built before renaming so the check after it can confirm the
                    // old path is gone and the new name exists beside it.
                    File oldFile = new File(decodeLocalId(sourceId));
                    renameLocalFile(context, sourceId, newName);
                    bRet = !oldFile.exists() && new File(oldFile.getParent(), newName).exists();
                    // Keeps the cached delta listing in step with the new local name.
                    CachedFileBrowser.deltaFileLayerRename(device, context, parentDirectoryId, sourceId, newName, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        result.putBoolean("method_result", bRet);
        // Only mkdir sets retStr, so every other command answers with a null string.
        result.putString("method_result_str", retStr);
        return result;
    }
}
