/*
 * A Runnable that, when run, shows a short toast with the main_cert string, using the application
 * instance from the service locator as its context.
 */
package application.com.bridatix.asp.ui;

import android.widget.Toast;

import application.com.bridatix.asp.ASPApplication;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.ServiceLocator;

class CertToastRunnable implements Runnable {
   private final AttachmentActivity activity;

   CertToastRunnable(AttachmentActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      int rid = R.string.main_cert;

      Toast.makeText(ServiceLocator.get(ASPApplication.class), rid, Toast.LENGTH_SHORT).show();

   }
}
