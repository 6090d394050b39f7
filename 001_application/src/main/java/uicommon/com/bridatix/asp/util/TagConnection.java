/*
 * Reports whether any installed activity can handle the SEND action in TAG_ACTION_SEND, by asking
 * the package manager for matching activities without starting any of them.
 */
package uicommon.com.bridatix.asp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class TagConnection {

	public static final String TAG = "TAG";
	public static final String TAG_ACTION_SEND = "com.samsung.allshare.presenter.action.SEND";
	public static final String TAG_ACTION_SEND_MULTIPLE = "com.samsung.allshare.presenter.action.SEND_MULTIPLE";
	/**
	 * TAG_TYPE_NORMAL reuses the value of TAG, so the two constants always hold the same string.
	 */
	public static final String TAG_TYPE_NORMAL = TAG;
	public static final String TAG_TYPE_SECURE = "TAG_SECURE";

	public static boolean hasTagApp(Context context) {

		boolean hasApp = false;
		PackageManager pm = context.getPackageManager();

		String action = TAG_ACTION_SEND;

		Intent intent = new Intent(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The wildcard MIME type lets the query match activities whose intent filters declare any
		// data type.
		intent.setType("*/*");
		List<ResolveInfo> info = pm.queryIntentActivities(intent, 0);

		// A null or empty result list leaves hasApp false.
		if (info != null && !info.isEmpty()) {
			hasApp = true;
		}

		return hasApp;
	}
}
