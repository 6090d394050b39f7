/*
 * Maps a tab name to a storage directory by comparing it case-insensitively with PHOTO, VIDEO,
 * MUSIC and DOC; any other value yields the general files directory.
 */
package platform.com.bridatix.asp.dws;

import java.io.File;

import platform.com.bridatix.asp.util.MFLStorageManagerSLPF;

public class RequestHelper {
    public static File getTargetDirectory(String currentTab) {
        // The files directory is fetched first as the default and replaced only on a match;
        // calling equalsIgnoreCase on the literal lets a null tab fall through without throwing.
        File targetDirectory = MFLStorageManagerSLPF.getStorageFilesDirectory(false);
        if ("PHOTO".equalsIgnoreCase(currentTab)) {
            targetDirectory = MFLStorageManagerSLPF.getStoragePicturesDirectory(false);
        } else if ("VIDEO".equalsIgnoreCase(currentTab)) {
            targetDirectory = MFLStorageManagerSLPF.getStorageVideosDirectory(false);
        } else if ("MUSIC".equalsIgnoreCase(currentTab)) {
            targetDirectory = MFLStorageManagerSLPF.getStorageMusicDirectory(false);
        } else if ("DOC".equalsIgnoreCase(currentTab)) {
            targetDirectory = MFLStorageManagerSLPF.getStorageDocumentsDirectory(false);
        }
        return targetDirectory;
    }
}
