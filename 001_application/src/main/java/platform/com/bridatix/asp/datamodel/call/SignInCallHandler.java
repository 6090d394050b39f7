/*
 * Handles the sign-in call by reading one boolean from the extras (false when absent) and passing
 * it to AccessManager's login for the given context.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import platform.com.bridatix.asp.framework.AccessManager;

public class SignInCallHandler implements CallHandler {
   @Override
   public boolean isPrivateOnly() {
      return false;
   }

   @Override
   public Bundle call(Context context, String method, String arg, Bundle extras) {
      boolean postFailureNotification = extras.getBoolean("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.SignIn.INTENT_ARG_POST_FAILURE_NOTIFICATION", false);
      AccessManager.getInstance(context).login(postFailureNotification);
      // No result bundle is returned, so the caller learns nothing here about whether login
      // succeeded.
      return null;
   }
}
