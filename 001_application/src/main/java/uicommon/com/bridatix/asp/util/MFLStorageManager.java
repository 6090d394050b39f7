package uicommon.com.bridatix.asp.util;

import android.content.Context;

import platform.com.bridatix.asp.util.MFLStorageManagerSLPF;

/**
 * The app's name for the platform's storage folders, MFLStorageManagerSLPF.
 */
public class MFLStorageManager extends MFLStorageManagerSLPF {

	/**
	 * Adds nothing: every storage call is the platform's.
	 */
	public MFLStorageManager(Context context) {
		super(context);
	}
}
