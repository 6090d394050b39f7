/*
 * Identifies which known client app owns a process by matching its running process name against
 * package constants, and tags outgoing intents with this app's id. getClientApp turns a pid into a
 * name through getProcessNameFromPid, which scans the ActivityManager's list of running processes.
 * One instance per process is created lazily and holds the application context, so it does not
 * keep a caller's Activity alive.
 */
package com.samsung.android.sdk.slinkcloud;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class CloudGatewayCommonUtils {
    private static final String TAG = "mfl_ApiLib_" + CloudGatewayCommonUtils.class.getSimpleName();

    private static CloudGatewayCommonUtils mSInstance = null;

    private final Context mContext;
    private CloudGatewayConstants.ClientApp mClientApp = CloudGatewayConstants.ClientApp.NONE;


    private CloudGatewayCommonUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads cannot both see null and build two instances; the context
     * passed on later calls is ignored.
     */
    public static synchronized CloudGatewayCommonUtils getInstance(Context context) {
        if(mSInstance == null) {
            mSInstance = new CloudGatewayCommonUtils(context);
        }
        return mSInstance;
    }

    /**
     * Adds the application id extra (SLINK_UI_APP) to the given intent.
     * @param intent intent user is going to send.
     */
    public void addAppIdToIntent(Intent intent) {
        // Always puts the SLINK_UI_APP id, 200, whichever app actually calls this.
        intent.putExtra(CloudGatewayConstants.APPLICATION_ID, CloudGatewayConstants.ClientApp.SLINK_UI_APP.getValue());
    }

    /**
     * Checks the packages in a fixed order, and the first contained name wins. Because contains is
     * used on the lowercased name, a process named com.sec.android.gallery3d:remote still yields
     * GALLERY_APP. An unmatched name or an unknown pid gives NONE.
     */
    public CloudGatewayConstants.ClientApp getClientApp(int pid) {
        
        CloudGatewayConstants.ClientApp resultClientApp = CloudGatewayConstants.ClientApp.NONE;
        String processName = getProcessNameFromPid(pid);
        
        if(processName == null) {
            Log.w(TAG, "::getClientApp() : Unkown Client App");
        } else {
            Log.v(TAG, "::getClientApp() : processName : " + processName);
            if(processName.toLowerCase().contains(CloudGatewayConstants.SLINK_UI_APP_PACKAGE_NAME)) {
                resultClientApp = CloudGatewayConstants.ClientApp.SLINK_UI_APP;
            } else if(processName.toLowerCase().contains(CloudGatewayConstants.GALLERY_APP_PACKAGE_NAME)) {
                resultClientApp = CloudGatewayConstants.ClientApp.GALLERY_APP;
            } else if(processName.toLowerCase().contains(CloudGatewayConstants.VIDEO_APP_PACKAGE_NAME)
                    || processName.toLowerCase().contains(
                            CloudGatewayConstants.VIDEO_PLAYER_APP_PACKAGE_NAME)) {
                
                resultClientApp = CloudGatewayConstants.ClientApp.VIDEO_APP;
            } else if(processName.toLowerCase().contains(CloudGatewayConstants.MUSIC_APP_PACKAGE_NAME)) {
                resultClientApp = CloudGatewayConstants.ClientApp.MUSIC_APP;
            } else if(processName.toLowerCase().contains(CloudGatewayConstants.SAMSUNGLINK_EXAMPLE_APP_PACKAGE_NAME)) {
                resultClientApp = CloudGatewayConstants.ClientApp.SLINK_PLATFORM_SAMPLE_APP;
            } else {
                Log.w(TAG, "::getClientApp() : Unkown Client App");
            }
        }
        
        return resultClientApp;
    }

    public String getProcessNameFromPid(int givenPid) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lstAppInfo = null;
        lstAppInfo = am.getRunningAppProcesses();

        // getRunningAppProcesses can return null; the loop's NullPointerException is then caught
        // here and null is returned.
        try {
            // Returns the first entry with the pid; null means the pid is not among the processes
            // this call reports.
            for (ActivityManager.RunningAppProcessInfo ai : lstAppInfo) {
                if (ai.pid == givenPid) {
                    return ai.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the id of the current process.
     * 
     * @return process id.
     */
    public int getProcessId() {
        // The result can be passed to getClientApp to classify the current process.
        return android.os.Process.myPid();
    }
}
