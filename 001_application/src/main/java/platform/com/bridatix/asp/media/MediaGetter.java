package platform.com.bridatix.asp.media;

import android.os.ParcelFileDescriptor;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.FileNotFoundException;
import java.util.HashMap;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Base for single-media retrieval; openMedia() lets only one caller per AspMediaInfo run
 * getMedia() at a time.
 */
public abstract class MediaGetter {
    private static final String TAG= "mfl_MediaGetter";
    private static AspLogLevels.LogLevel LOG_LEVEL= AspLogLevels.LOGLEVEL_MEDIA_PROVIDER;

    private final AspMediaInfo mMediaInfo;

    private final ASPMediaStoreProvider mProvider;
    /**
     * Shared across all instances; keys rely on AspMediaInfo equality, and every access holds its
     * monitor.
     */
    private static HashMap<AspMediaInfo, AspGetMediaTask> mCurrTasks= new HashMap<AspMediaInfo, AspGetMediaTask>();

    /**
     * MediaGetter constructor.
     *
     * @param mediaInfo      The single item to retrieve the file descriptor for.
     * @param provider
     */
    public MediaGetter(AspMediaInfo mediaInfo, ASPMediaStoreProvider provider) {
        mMediaInfo= mediaInfo;
        mProvider= provider;
    }

    /**
     * @return an open FileDescriptor indicating the media contents, or throw an Exception otherwise.
     * @throws FileNotFoundException
     * @throws InterruptedException
     */
    public final ParcelFileDescriptor openMedia() throws FileNotFoundException, InterruptedException {
        AspGetMediaTask task= null;
        boolean found= true;

        // Loop until this caller registers its own task; waiters retry after being woken because
        // another waiter may win the slot first.
        while (found) {
            synchronized(mCurrTasks) {
                task= mCurrTasks.get(mMediaInfo);
                if( task == null ) {
                    // this is a unique task, and thus we are the master. do the work.
                    task= new AspGetMediaTask(mMediaInfo);
                    mCurrTasks.put(mMediaInfo, task);
                    found= false;
                }
            }

            if (found) {
                synchronized(task) {
                    // another caller is working on this media; wait for it, then try again
                    try {
                        // Interruption is logged and swallowed; the loop then checks the map
                        // again.
                        synchronized(mCurrTasks) {
                            if (mCurrTasks.get(mMediaInfo) != task) {
                                continue;
                            }
                        }
                        task.wait();
                    } catch (InterruptedException ie) {
                        if( LOG_LEVEL.value() <= Log.DEBUG ) {
                            Log.d(TAG, "::openMedia: InterruptedException", ie);
                        }
                    }
                }
            }
        }

        ParcelFileDescriptor result= null;
        try {
            task.setMediaGetter(this);
            result= getMedia();
        } finally {
            synchronized(mCurrTasks) {
                mCurrTasks.remove(mMediaInfo);
            }
            task.finish();
        }
        return result;
    }

    /**
     * Cancel pending or executing retrieval tasks.
     */
    public abstract void cancel();

    /**
     * @return an open FileDescriptor indicating the media contents, or throw an Exception otherwise.
     * @throws FileNotFoundException
     * @throws InterruptedException
     */
    protected abstract ParcelFileDescriptor getMedia() throws FileNotFoundException, InterruptedException;

    /**
     * @return the mediaInfo
     */
    public final AspMediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    /**
     * @return the provider
     */
    public final ASPMediaStoreProvider getProvider() {
        return mProvider;
    }

}
