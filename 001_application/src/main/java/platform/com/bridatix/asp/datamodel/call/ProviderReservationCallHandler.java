/*
 * Records which callers have asked for the provider, keyed by the string argument, in a static map
 * shared by every handler instance. The first call for a key stores a reservation stamped with the
 * current time and posts a goHome request to the UI thread. Later calls for the same key only
 * refresh the timestamp. The reply is always a bundle with "result" true, even when the body
 * throws, because exceptions are caught and printed.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.util.UiUtilsSLPF;

//CHECKSTYLE:OFF
public class ProviderReservationCallHandler implements CallHandler {
    public static class ProviderReservation {
        public long nLastQueryTime = 0;
        public String strAppName;
    }

    /**
     * Static, so reservations outlive any single handler instance; this class adds entries and
     * never removes them.
     */
    static final HashMap<String, ProviderReservation> sProviderUsers = new HashMap<String, ProviderReservation>();

    public ProviderReservationCallHandler() {
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        try {
            ProviderReservation objRet;
            objRet = sProviderUsers.get(arg);
            if (objRet == null) {
                ProviderReservation newReservation = new ProviderReservation();
                newReservation.nLastQueryTime = System.currentTimeMillis();
                newReservation.strAppName = arg;
                sProviderUsers.put(arg, newReservation);
                // goHome runs only on the first call per key, never when an existing reservation
                // is refreshed.
                UiUtilsSLPF.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
                        app.goHome();
                    }
                });
            } else {
                objRet.nLastQueryTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("result", true);
        return bundle;
    }

}
