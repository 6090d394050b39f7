package platform.com.bridatix.asp.datamodel;

import android.database.MatrixCursor;

/**
 * An empty cursor that holds a read lock of the provider from its creation until it is closed, so
 * that a reader sees no writes in between.
 */
public class ReadLockCursor extends MatrixCursor {
    private final ASPMediaStoreProvider mProvider;
    private Long mToken;

    public ReadLockCursor(ASPMediaStoreProvider provider) {
        super(new String[0], 0);
        mProvider = provider;
        // The lock is taken here and only close releases it, so the cursor must be closed.
        mToken = provider.readLock();
    }

    @Override
    public void close() {
        super.close();
        // Clearing the token under the lock makes a second or concurrent close unlock nothing.
        synchronized (this) {
            if (mToken != null) {
                mProvider.readUnlock(mToken);
                mToken = null;
            }
        }
    }
}
