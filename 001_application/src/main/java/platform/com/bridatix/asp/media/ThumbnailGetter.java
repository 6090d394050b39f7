/*
 * Lets at most one getter at a time work on a given ImageInfo key across the process. A static map
 * holds the task of whichever request owns each key; other requests wait on that task and retry
 * after the owner removes it and finishes. openThumbnail first takes the subclass's cached copy
 * when it is at least as large as requested, and otherwise calls getThumbnail.
 * openThumbnailFileDescriptor goes straight to getThumbnailFileDescriptor. cancel sets a flag that
 * both open methods check before starting work, and invokes the onCancelled hook for subclasses.
 */
package platform.com.bridatix.asp.media;

import android.os.ParcelFileDescriptor;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;

import java.io.FileNotFoundException;
import java.util.HashMap;

import platform.com.bridatix.asp.datamodel.ASPMediaStoreProvider;

import uicommon.com.bridatix.asp.util.FileImageInfo;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Base for classes that fetch thumbnails. Subclasses implement getThumbnail() to fetch the
 * actual thumbnail; openThumbnail() makes sure only one request per item runs at a time.
 */
public abstract class ThumbnailGetter {
    private static final String TAG= "mfl_ThumbnailGetter";
    private static AspLogLevels.LogLevel LOG_LEVEL= AspLogLevels.LOGLEVEL_CACHE;
 
    /**
     * Shared by all getters; every read and write of it happens while holding the map's own lock.
     */
    private final static HashMap<ImageInfo, AspThumbnailTask> mCurrTasks= new HashMap<ImageInfo, AspThumbnailTask>();
    
    private final ImageInfo mMediaInfo;
    private boolean mCancelled= false;
    private Thread mWorkingThread= null;
    
    public ThumbnailGetter(ImageInfo mediaInfo) {
        mMediaInfo= new ImageInfo(mediaInfo);
    }
    
    public final ImageInfo getMediaInfo() {
        return mMediaInfo;
    }
    
    /**
     * Cancel pending or executing retrieval tasks.
     */
    public final void cancel() {
    	// Calls after the first do nothing; the flag is also checked before either open method
    	// starts work.
    	if (!mCancelled) {
    		mCancelled= true;
    		onCancelled();
    	}
    }
    
    protected void onCancelled(){
    	
    }
    
    /**
     * Returns the thumbnail, using the cached copy when it is at least as large as requested.
     * 
     * @return a FileImageInfo object, or throw an Exception.
     */
    public final FileImageInfo openThumbnail() throws Exception {
        AspThumbnailTask task= null;
        boolean found= true;
        
        // A caller that finds another task for its key waits on it, then loops to look again; it
        // leaves the loop only after putting its own task in the map.
        while (found) {
            synchronized(mCurrTasks) {
                task= mCurrTasks.get(mMediaInfo);
                if( task == null ) {
                    // this is a unique task, and thus we are the master. do the work.
                    task= new AspThumbnailTask(mMediaInfo, this);
                    mCurrTasks.put(mMediaInfo, task);
                    found= false;
                }
            }
                
            if (found) {
                synchronized(task) {
                    // another caller is working on this item; wait for it, then try again
                    try {
                        // Checking under the task's lock skips the wait when the owning caller has
                        // already removed its entry.
                        if (isStillRunning(task)) {
                            task.wait();
                        }
                    } catch (InterruptedException ie) {
                        if( LOG_LEVEL.value() <= Log.DEBUG ) {
                            Log.d(TAG, "::openThumbnail: InterruptedException", ie);
                        }
                    }
                }
            }
        }
        
        FileImageInfo result= null;
        boolean skipFarFetch= false;
        try {
        	// Returning here still runs the finally block, so waiters are released, and skips the
        	// FileNotFoundException check, so a cancelled getter returns null.
        	if (mCancelled) {
        		return null;
        	}
        	// Visible to subclasses through getWorkingThread only while this request works.
        	mWorkingThread= Thread.currentThread();
            
            result= getCachedFileImageInfo();
            if (result != null) {
	        	ImageInfo resultInfo= result.getImageInfo();
	        	// E.g. a cached 200x150 copy against a 160x120 request passes both checks and
	        	// skips getThumbnail; a 320x240 request fails and fetches.
	        	if (resultInfo.getDesiredHeight() >= mMediaInfo.getDesiredHeight() 
	        			&& resultInfo.getDesiredWidth() >= mMediaInfo.getDesiredWidth()) {
	        		skipFarFetch= true;
	        	}
            }
                        
            if (!skipFarFetch) {
            	result= getThumbnail();
            } else {
            	if( LOG_LEVEL.value() <= Log.DEBUG ) {
            		Log.d(TAG, "::openThumbnail: skipping far fetch because file cache has acceptable copy");
            	}
            }
        } finally {
            // The entry is removed before the task is finished, so a woken waiter finds the map
            // free and becomes the new owner.
            synchronized(mCurrTasks) {
                mCurrTasks.remove(mMediaInfo);
            }
            task.finish();
            mWorkingThread= null;
        }
                
        // A null result, or one without a file, ends in FileNotFoundException.
        if( result == null || result.getFile() == null) {
        	throw new FileNotFoundException("openThumbnail: result = " + result + ", "+mMediaInfo);
        }
        
        return result;
    }

    protected abstract FileImageInfo getThumbnail() throws Exception;
    
    protected final int getRequestedScaleWidth() {
        return mMediaInfo.getDesiredWidth();
    }

    protected final int getRequestedScaleHeight() {
        return mMediaInfo.getDesiredHeight();
    }
    
    /**
     * Same one-owner-per-key protocol as openThumbnail, but with no cached-copy check, the
     * arguments passed straight through, and a null result returned rather than thrown.
     */
    public final ParcelFileDescriptor openThumbnailFileDescriptor(ASPMediaStoreProvider provider, boolean getFromCache, boolean putInCache, boolean readCacheOnly, long groupId) throws FileNotFoundException, InterruptedException {
        AspThumbnailTask task= null;
        
        boolean found= true;
        while (found) {
            synchronized(mCurrTasks) {
                task= mCurrTasks.get(mMediaInfo);
                if( task == null ) {
                    task= new AspThumbnailTask(mMediaInfo, this);
                    mCurrTasks.put(mMediaInfo, task);
                    found= false;
                }
            }
                
            if (found) {
                synchronized(task) {
                    // another caller is working on this item; wait for it, then try again
                    try {
                        if (isStillRunning(task)) {
                            task.wait();
                        }
                    } catch (InterruptedException ie) {
                        if( LOG_LEVEL.value() <= Log.DEBUG ) {
                            Log.d(TAG, "::openThumbnail: InterruptedException", ie);
                        }
                    }
                }
            }
        }
        
        ParcelFileDescriptor result= null;
        try {
        	if (mCancelled) {
        		return null;
        	}       	
        	
        	result= getThumbnailFileDescriptor(provider, getFromCache, putInCache, readCacheOnly, groupId);
        } finally {
            synchronized(mCurrTasks) {
                mCurrTasks.remove(mMediaInfo);
            }
            if (task != null) {
            	task.finish();
            }
        }
                        
        return result;
    }

    private boolean isStillRunning(AspThumbnailTask task) {
        synchronized(mCurrTasks) {
            // Compares by identity, so a newer task for the same key counts as a different task.
            return mCurrTasks.get(mMediaInfo) == task;
        }
    }

    protected Thread getWorkingThread() {
    	return mWorkingThread;
    }
    
    // returns a cached copy if one can be loaded quickly, null otherwise
    public abstract FileImageInfo getCachedFileImageInfo();

    protected abstract ParcelFileDescriptor getThumbnailFileDescriptor(ASPMediaStoreProvider provider, boolean getFromCache, boolean putInCache, boolean readCacheOnly, long groupId) throws FileNotFoundException, InterruptedException;
}
