/*
 * Builds explicit intents that open a delete activity in the target package for the media
 * described by a CloudGatewayMediaSet, and passes single-row deletes on to
 * CloudGatewayMediaStore.Files. One lazily created instance per process keeps the application
 * context. Both intent builders set the same action and component, write the set's fields as
 * extras, and then add the app id.
 */
package com.samsung.android.sdk.slinkcloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CloudGatewayFileDeleteUtils {
	public final static String ACTION_DELETE_MODAL = "com.samsung.android.sdk.slinkcloud.filedelete.DeleteModal";

	private final Context context;
	
	private static CloudGatewayFileDeleteUtils sInstance;
	
	public static synchronized CloudGatewayFileDeleteUtils getInstance(Context context) {
		if (context == null) throw new NullPointerException("context is null");
		if (sInstance == null) sInstance = new CloudGatewayFileDeleteUtils(context);
		return sInstance;
	}
	
	private CloudGatewayFileDeleteUtils(Context context) {
		// Only the application context is kept, so the long-lived singleton does not hold on to a
		// caller's activity.
		this.context = context.getApplicationContext();
	}

	public Intent createModalDeleteActivityIntent(CloudGatewayMediaSet mediaSet) {
		Intent ret = new Intent(ACTION_DELETE_MODAL);
		ret.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE,
 "application.com.bridatix.asp.oldslpfui.DeleteActivity"));
		// mediaSet must be non-null. Its fields travel as separate extras that
		// CloudGatewayMediaSet.createFromIntent can rebuild, but writeToIntent leaves out the
		// client app id.
		mediaSet.writeToIntent(ret);
		CloudGatewayCommonUtils.getInstance(this.context).addAppIdToIntent(ret);
		return ret;
	}

	public void deleteOneFileWithDBChangeCall(int nDBId) {
		CloudGatewayMediaStore.Files.deleteFile(this.context, nDBId);
	}
	
	public Intent createModalDeleteActivityIntent(CloudGatewayMediaSet mediaSet, String title, boolean hideDlg) {
		Intent ret = new Intent(ACTION_DELETE_MODAL);
		ret.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE,
				"application.com.bridatix.asp.oldslpfui.DeleteActivity"));
		mediaSet.writeToIntent(ret);
		if (title != null) ret.putExtra("TITLE", title);
		// The hideDlg value is stored unchanged under the SHOWDLG key, which is the key the
		// receiving activity has to read.
		ret.putExtra("SHOWDLG", hideDlg);
		CloudGatewayCommonUtils.getInstance(this.context).addAppIdToIntent(ret);
		return ret;
	}
}
