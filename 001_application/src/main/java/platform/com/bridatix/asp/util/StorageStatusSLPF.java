/*
 * Reports the space on the primary external storage and on a removable SD card, in bytes or as
 * JSON objects with "used" and "total" keys. Each figure comes from a StatFs on a path. The
 * primary path comes from Environment. The SD path comes from getSDCardMemeryPath, which looks for
 * a removable volume with subsystem "sd" and otherwise falls back to a fixed mount path.
 * getSDCardStatFS gates every SD figure, and a null StatFs makes the SD sizes zero. The combined
 * methods add the primary and SD figures.
 */
package platform.com.bridatix.asp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageVolume;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.ReflectionUtils;

import java.io.File;

import org.json.JSONObject;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class StorageStatusSLPF {

	private static final String TAG = "mfl_StorageStatus";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	@SuppressLint("SdCardPath")
	private static final String EXTERNAL_SD = "/mnt/sdcard/external_sd";
	private static final String EXTERNAL_SD_ICS = "/mnt/extSdCard";

	/**
	 * Read once when the class is initialised and used only to build the storage manager for
	 * volume queries.
	 */
	private static final Context mContext = ServiceLocatorSLPF.get(IASPApplication2.class);

	private static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static long getAvailableExternalMemorySize() {
		long size = 0;
		try {
			if (externalMemoryAvailable()) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize;
				long availableBlocks;
				// From Jelly Bean MR2 on, the long-returning StatFs getters are used; older
				// releases only offer the int getters.
				if (UiUtilsSLPF.isJellyBeanMR2OrLater()) {
					blockSize = stat.getBlockSizeLong();
					availableBlocks = stat.getAvailableBlocksLong();
				} else {
					blockSize = stat.getBlockSize();
					availableBlocks = stat.getAvailableBlocks();
				}
				// Both operands are long variables, so the product cannot overflow int even when
				// the int getters filled them.
				size = availableBlocks * blockSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	private static long getTotalExternalMemorySize() {
		long size = 0;
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			try {
				StatFs stat = new StatFs(path.getPath());
				long blockSize;
				long totalBlocks;
				if (UiUtilsSLPF.isJellyBeanMR2OrLater()) {
					blockSize = stat.getBlockSizeLong();
					totalBlocks = stat.getBlockCountLong();
				} else {
					blockSize = stat.getBlockSize();
					totalBlocks = stat.getBlockCount();
				}
				size = totalBlocks * blockSize;
			} catch (IllegalArgumentException e) {
				// Only IllegalArgumentException is caught here, so any other exception from StatFs
				// reaches the caller.
				return 0;
			}
		}
		return size;
	}

	private static long getAvailableSDCardMemorySize() {
		long size = 0;
		try {
			StatFs stat = getSDCardStatFS();
			if (stat == null) {
				return 0;
			} else {
				if (UiUtilsSLPF.isJellyBeanMR2OrLater()) {
					long blockSize = stat.getBlockSizeLong();
					long availableBlocks = stat.getAvailableBlocksLong();
					size = blockSize * availableBlocks;
				} else {
					int blockSize = stat.getBlockSize();
					int availableBlocks = stat.getAvailableBlocks();
					// The cast widens before multiplying, e.g. 4,096-byte blocks × 1,000,000
					// blocks = 4,096,000,000, which would overflow int.
					size = (long) blockSize * availableBlocks;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return size;
	}

	/**
	 * Returns null, and so zero SD sizes, when primary storage is not mounted or the SD path is
	 * missing or not writable. It also returns null when the SD path is the primary storage
	 * directory, which keeps the same volume from being counted twice in the combined totals.
	 */
	private static StatFs getSDCardStatFS() {
		StatFs stat = null;
		if (!externalMemoryAvailable()) {
			return stat;
		}
		File path = getSDCardMemeryPath();
		if (!path.exists()) {
			return stat;
		} else if (!path.canWrite()) {
			return stat;
		} else if (path.equals(Environment.getExternalStorageDirectory())) {
			return stat;
		}

		try {
			stat = new StatFs(path.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return stat;
	}

	private static long getTotalSDCardMemorySize() {
		long size = 0;
		try {
			StatFs stat = getSDCardStatFS();
			if (stat == null) {
				return 0;
			} else {
				if (UiUtilsSLPF.isJellyBeanMR2OrLater()) {
					long blockSize = stat.getBlockSizeLong();
					long totalBlocks = stat.getBlockCountLong();
					size = blockSize * totalBlocks;
				} else {
					int blockSize = stat.getBlockSize();
					int totalBlocks = stat.getBlockCount();
					size = (long) blockSize * totalBlocks;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return size;
	}

	public static File getSDCardMemeryPath() {
		File file = null;
		try {
			// Above Gingerbread MR1, the volume list is searched. Older releases use a helper for
			// the SD directory.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				MFLStorageManagerSLPF mStorageManager = new MFLStorageManagerSLPF(mContext);
				StorageVolume[] volumes = mStorageManager.getVolumeList();
				for (StorageVolume volume : volumes) {
					// The subsystem is read by reflection. The first removable "sd" volume wins.
					if ("sd".equals(ReflectionUtils.invoke(volume, "getSubSystem")) && volume.isRemovable()) {
						file = new File(volume.getPath());
						break;
					}
				}
			} else {
				file = MFLEnvironmentSLPF.getExternalStorageDirectorySd();
			}
		} catch (NoSuchMethodError e) {
			if (LOG_LEVEL.value() <= Log.ERROR)
				Log.e(TAG, "::getSDCardMemeryPath:", e);
		}
		// The fixed fallback path is picked by the same API check, so this method never returns
		// null.
		if (file == null) {
			String path = (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) ? EXTERNAL_SD_ICS : EXTERNAL_SD;
			file = new File(path);
		}
		return file;
	}

	public static JSONObject getExternalMemoryStatus() {
		JSONObject jStorage = new JSONObject();
		try {
			long free = getAvailableExternalMemorySize();
			long total = getTotalExternalMemorySize();
			long used = total - free;
			jStorage.put("used", used);
			jStorage.put("total", total);
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.VERBOSE)
				Log.v(TAG, "::getExternalMemoryStatus:" + e.getLocalizedMessage());
		}
		return jStorage;
	}

	public static JSONObject getSdcardMemoryStatus() {
		JSONObject jStorage = new JSONObject();
		try {
			long free = getAvailableSDCardMemorySize();
			long total = getTotalSDCardMemorySize();
			long used = total - free;
			jStorage.put("used", used);
			jStorage.put("total", total);
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.VERBOSE)
				Log.v(TAG, "::getSdcardMemoryStatus:" + e.getLocalizedMessage());
		}
		return jStorage;
	}

	/**
	 * usedIM actually holds the available primary size, so used is (total minus free) for each
	 * storage. For example, 32 GB total with 12 GB free and no SD card gives a used value of 20
	 * GB.
	 */
	public static JSONObject getTotalMemoryStatus() {
		JSONObject jStorage = new JSONObject();
		try {
			long usedIM = getAvailableExternalMemorySize();
			long totalIM = getTotalExternalMemorySize();
			long freeSD = getAvailableSDCardMemorySize();
			long totalSD = getTotalSDCardMemorySize();
			long used = ((totalIM - usedIM) + (totalSD - freeSD));
			long total = (totalIM + totalSD);
			jStorage.put("used", used);
			jStorage.put("total", total);
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.VERBOSE)
				Log.v(TAG, "::getTotalMemoryStatus:" + e.getLocalizedMessage());
		}
		return jStorage;
	}

	/**
	 * Same arithmetic as getTotalMemoryStatus, returned as a plain number, and 0 if anything
	 * throws.
	 */
	public static long getUsedCapacityInBytes() {
		long used = 0;
		try {
			long usedIM = getAvailableExternalMemorySize();
			long totalIM = getTotalExternalMemorySize();
			long freeSD = getAvailableSDCardMemorySize();
			long totalSD = getTotalSDCardMemorySize();
			used = ((totalIM - usedIM) + (totalSD - freeSD));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return used;
	}

	/**
	 * Sum of the two totals. There is no try block, so exceptions that the size helpers do not
	 * catch reach the caller.
	 */
	public static long getTotalCapacityInBytes() {
		long usedIM = getTotalExternalMemorySize();
		long used_sd = getTotalSDCardMemorySize();
		return usedIM + used_sd;
	}

	/**
	 * True exactly when getSDCardStatFS can open a StatFs on a distinct, writable SD path.
	 */
	public static boolean isSecondExternalAvailable() {
		StatFs stat = getSDCardStatFS();
		return !(stat == null);
	}

	/**
	 * Returns 1 if a volume whose path equals type (ignoring case) is "mounted" and 0 if it is
	 * found in any other state. It returns -1 on API 10 or lower, when no path matches, or on an
	 * exception. The state lookup uses the argument, not the volume's own path.
	 */
	public static int isVolumeMounted(String type) {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				MFLStorageManagerSLPF mStorageManager = new MFLStorageManagerSLPF(mContext);
				StorageVolume[] volumes = mStorageManager.getVolumeList();
				for (StorageVolume volume : volumes) {
					String vPath = volume.getPath();
					if (vPath.equalsIgnoreCase(type)) {
						String vState = mStorageManager.getVolumeState(type);
						if ("mounted".equals(vState)) {
							return 1;
						} else {
							return 0;
						}
					}
				}
			}
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR)
				Log.e(TAG, "::isVolumeMounted:", e);
		}
		return -1;
	}

}
