package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import platform.com.sec.pcw.hybrid.model.ASPSignInFacade;
import platform.com.sec.pcw.hybrid.model.AppInfo;

/**
 * Answers GetSamsungAccountSignInIntent: the intent that opens the Samsung account sign-in, in
 * RESULT_INTENT. The app id and secret are the placeholders of platform.com.sec.pcw.service.AppInfo.
 */
public class GetSamsungAccountSignInIntentCallHandler implements CallHandler {

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        // A new facade is built on every call, and nothing is kept between calls.
        final ASPSignInFacade facade = new ASPSignInFacade(context, new AppInfo("nodejs", "YOUR_APP_ID", "YOUR_APP_SECRET"));
        final Bundle result = new Bundle();
        // The sign-in intent is returned as a Parcelable under RESULT_INTENT.
        result.putParcelable("com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetSamsungAccountSignInIntent.RESULT_INTENT",
                facade.getSecAccountSignIntent());
        return result;
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
