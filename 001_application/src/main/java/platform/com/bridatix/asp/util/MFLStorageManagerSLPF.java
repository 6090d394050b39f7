package platform.com.bridatix.asp.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.List;

/**
 * The storage volumes of the device and the folders where transferred files are put.
 */
public class MFLStorageManagerSLPF {

	private final StorageManager storageManager;

	public MFLStorageManagerSLPF(Context context) {
		storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	}

	public StorageVolume[] getVolumeList() {
		// StorageManager.getStorageVolumes needs API level 24.
		final List<StorageVolume> volumes = storageManager.getStorageVolumes();
		return volumes.toArray(new StorageVolume[volumes.size()]);
	}

	/**
	 * The state (Environment.MEDIA_*) of the volume that holds the path, or "unknown".
	 */
	public String getVolumeState(String path) {
		// getStorageVolume gives null for a path on no known volume, which becomes MEDIA_UNKNOWN.
		final StorageVolume volume = storageManager.getStorageVolume(new File(path));
		return volume == null ? Environment.MEDIA_UNKNOWN : volume.getState();
	}

	/**
	 * The external cache folder, or the internal one while no external storage is mounted.
	 */
	public static File getCacheDir(Context context) {
		final File dir = context.getExternalCacheDir();
		// getExternalCacheDir gives null while external storage is not mounted.
		return dir != null ? dir : context.getCacheDir();
	}

	public static File getStoragePicturesDirectory(boolean sdCard) {
		return getStorageDirectory(Environment.DIRECTORY_PICTURES, sdCard);
	}

	public static File getStorageVideosDirectory(boolean sdCard) {
		return getStorageDirectory(Environment.DIRECTORY_MOVIES, sdCard);
	}

	public static File getStorageMusicDirectory(boolean sdCard) {
		return getStorageDirectory(Environment.DIRECTORY_MUSIC, sdCard);
	}

	public static File getStorageDocumentsDirectory(boolean sdCard) {
		return getStorageDirectory(Environment.DIRECTORY_DOCUMENTS, sdCard);
	}

	public static File getStorageFilesDirectory(boolean sdCard) {
		return getStorageDirectory(Environment.DIRECTORY_DOWNLOADS, sdCard);
	}

	/**
	 * The named folder on the primary external storage, or on the removable card when asked for.
	 */
	private static File getStorageDirectory(String type, boolean sdCard) {
		// The folder is made on demand. mkdirs also returns false when the folder already exists,
		// so its result is not used and the path is returned either way.
		final File dir = sdCard ? new File(StorageStatusSLPF.getSDCardMemeryPath(), type) : Environment.getExternalStoragePublicDirectory(type);
		dir.mkdirs();
		return dir;
	}
}
