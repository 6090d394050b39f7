package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

/**
 * Reports the error of the last remote file-browser request (0 when it succeeded), which
 * ASP10FileBrowser sets.
 */
public class GetASP10FileBrowserErrorCodeCallHandler implements CallHandler {
    /**
     * volatile makes a value set on one thread visible to calls on another. One value is shared by
     * all callers, and the last write wins.
     */
    private static volatile int sErrorCode = 0;

    public static void setErrorCode(int errorCode) {
        sErrorCode = errorCode;
    }

    public static void resetErrorCode() {
        sErrorCode = 0;
    }

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        final Bundle result = new Bundle();
        result.putInt("method_result", sErrorCode);
        return result;
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
