/*
 * Handles a broadcast for its one recognised action by asking the service locator for the
 * application object and checking that its initialisation has finished; in the code shown it only
 * logs and starts no further work.
 */
package platform.com.samsung.android.slinkcloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class CloudSyncEventReceiver extends BroadcastReceiver {
   final static String ACTION_ONEDRIVE = "com.samsung.android.slinkcloud.CloudSyncEventReceiver";

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ( ACTION_ONEDRIVE.equals( action ) ){
         Log.i( "INFO", "CloudSyncEventReceiver recv one drive action");
         IASPApplication2 appObj =  ServiceLocatorSLPF.get(IASPApplication2.class);
         if(appObj != null) {
            if ( IASPApplication2.isAppInitDone ) {
               Log.i("INFO", "CloudSyncEventReceiver: start sync now!");
            }
         }
      }
   }
}
