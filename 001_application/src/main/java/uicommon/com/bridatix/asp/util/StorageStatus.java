package uicommon.com.bridatix.asp.util;

import platform.com.bridatix.asp.util.StorageStatusSLPF;

/**
 * The app's name for the platform's storage figures, StorageStatusSLPF.
 */
public class StorageStatus extends StorageStatusSLPF {
}
