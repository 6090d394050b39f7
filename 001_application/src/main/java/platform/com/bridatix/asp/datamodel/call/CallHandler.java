package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

/**
 * Answers one method of ASPMediaStoreProvider.call; a private-only method is refused to callers
 * without the private permission.
 */
public interface CallHandler {

    /**
     * Returns the result Bundle; null means the method gives no result.
     */
    Bundle call(Context context, String method, String arg, Bundle extras);

    boolean isPrivateOnly();
}
