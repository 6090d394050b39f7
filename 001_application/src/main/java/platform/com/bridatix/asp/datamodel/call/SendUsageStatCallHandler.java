/*
 * Records a usage statistic, through the stats manager, for the media type given as the decimal
 * string argument, and returns null. The call is marked private-only, unlike the other handlers
 * here.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import platform.com.bridatix.asp.framework.StatsManager;

public class SendUsageStatCallHandler implements CallHandler {
    @Override
    public boolean isPrivateOnly() {
        return true;
    }

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        int mediaType;
        try {
            mediaType = Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            // A null or non-numeric arg is rethrown as IllegalArgumentException, so nothing is
            // recorded.
            throw new IllegalArgumentException("Invalid mediaType " + arg, e);
        }
        StatsManager.getInstance(context).recordUsageStat(mediaType, true);
        return null;
    }

}
