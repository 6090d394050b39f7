/*
 * Shares loaded ASPFileBrowser instances between callers through a process-wide singleton map
 * keyed by device, directory, sort type, filter, selection and a non-blocking flag. Callers go
 * through getLoadedFileBrowser3, which the other getters forward to; it waits for another thread's
 * load, reuses a loaded browser or loads one itself outside the lock. Each caller must later call
 * releaseLoadedFileBrowser with matching key values. Two counts are kept: one per map entry,
 * guarded by mLock, and one per browser reference, which destroys the browser when it reaches
 * zero. A change on an observed URI marks the entry for reload on the next request, and browser
 * data changes are re-broadcast as URI notifications.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import uicommon.com.bridatix.asp.util.Log;

public class ASPFileBrowserManager {
    /**
     * Entry lifecycle: STATE_LOADING while one thread builds the browser, STATE_LOADED once a
     * browser is attached, and STATE_NONE when there is none, after a failed first load or after a
     * clear.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOADED = 2;

    /**
     * The holder idiom creates the singleton lazily and thread-safely through JVM class
     * initialization, on the first getInstance call.
     */
    private static class InstanceHolder {
        public static final ASPFileBrowserManager sInstance = new ASPFileBrowserManager();
    }

    /**
     * Read and written only while mLock is held.
     */
    private final HashMap<MapKey, MapValue> mFileBrowserMap = new HashMap<MapKey, MapValue>();
    /**
     * Guards the map and every MapValue's state and counters; each entry's condition comes from
     * this lock, so a waiting thread gives up the lock while it waits.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    // content observers are notified on the main thread
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts the holders of one browser instance, starting at 1 for its creator; the release that
     * brings the count to 0 destroys the browser.
     */
    public static class ASPFileBrowserReference {
        private int mRefCount = 0;
        private final ASPFileBrowser<?> mFileBrowser;

        public ASPFileBrowserReference(ASPFileBrowser<?> fileBrowser) {
            mFileBrowser = fileBrowser;
            mRefCount = 1;
        }

        public ASPFileBrowser<?> getFileBrowser() {
            return mFileBrowser;
        }

        private synchronized void acquire() {
            mRefCount++;
        }

        /**
         * A release at 0 does nothing, so extra releases cannot destroy the browser twice or push
         * the count below zero.
         */
        private synchronized void release() {
            if (mRefCount > 1) {
                mRefCount--;
            } else if (mRefCount == 1) {
                mRefCount = 0;
                if (mFileBrowser != null) {
                    mFileBrowser.destroy();
                }
            }
        }
    }

    /**
     * Identifies a shareable browser. hashCode leaves out selection, so keys that differ only by
     * selection share a hash and are told apart by equals.
     */
    private static class MapKey {
        public final long deviceId;
        public final String directoryId;
        public final ASPFileSortType sortType;
        public final String filter;
        public final String selection;
        /**
         * Computed lazily and cached; 0 means not yet computed, so a real hash of 0 is simply
         * rebuilt on each call.
         */
        private int mHashCode = 0;
        public boolean isNonBlockingBrowser = false;
        public MapKey(long deviceId, String directoryId, ASPFileSortType sortType, String filter, String selection) {
            this.deviceId = deviceId;
            this.directoryId = directoryId;
            this.sortType = sortType;
            this.filter = filter;
            this.selection = selection;
        }
        /**
         * Must be called before the key is first hashed, because the cached hash includes this
         * flag.
         */
        public void setNonBlockingBrowser() {
            isNonBlockingBrowser = true;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof MapKey) {
                MapKey other = (MapKey) o;
                // All six parts have to match: device id and sort type with ==, the flag directly,
                // and the three strings null-safely through StringUtils.equals, where two nulls
                // count as equal.
                if (deviceId == other.deviceId && sortType == other.sortType) {
                    if (!StringUtils.equals(directoryId, other.directoryId)) {
                        result = false;
                    } else if (!StringUtils.equals(filter, other.filter)) {
                        result = false;
                    } else if(isNonBlockingBrowser != other.isNonBlockingBrowser) {
                        result = false;
                    } else if (!StringUtils.equals(selection, other.selection)) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            if (mHashCode == 0) {
                HashCodeBuilder builder = new HashCodeBuilder();
                builder.append(deviceId);
                builder.append(directoryId);
                builder.append(sortType);
                builder.append(filter);
                builder.append(isNonBlockingBrowser);
                mHashCode = builder.toHashCode();
            }
            return mHashCode;
        }
    }

    /**
     * Bookkeeping for one key: load state, how many callers hold the entry, whether the next
     * request must reload, the condition that waiters block on, and the observers that tie the
     * browser to its content URIs.
     */
    private static class MapValue {
        public int state = STATE_NONE;
        /**
         * Starts at 1 because the thread that creates the entry already holds it.
         */
        public int refCount = 1;
        /**
         * True at creation and after every change on the observed URI; the next
         * getLoadedFileBrowser3 call for this key reads it to decide whether to reload.
         */
        public boolean forceRefresh = true;
        public final Condition condition;
        private Uri[] uris = null;
        private ASPFileBrowserReference fileBrowserRef;
        private final ContentResolver contentResolver;
        private final ContentObserver contentObserver;
        private final DataSetObserver dataSetObserver;


        public MapValue(ContentResolver contentResolver, Condition condition, Handler handler) {
            this.condition = condition;
            this.contentResolver = contentResolver;
            // Runs on the main-thread handler passed in and only sets the flag; no reload happens
            // until a browser for this key is requested again.
            contentObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    forceRefresh = true;
                }
            };
            // Any change or invalidation in the browser's data re-notifies every stored URI, so
            // listeners on those URIs hear about it.
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    doUriNotifications();
                }

                @Override
                public void onInvalidated() {
                    doUriNotifications();
                }
            };
        }

        private void doUriNotifications() {
            if (uris != null) {
                for (Uri uri : uris) {
                    Log.i("INFO", "doUriNotifications uri=" + uri);
                    contentResolver.notifyChange(uri, null);
                }
            }
        }

        public void setFileBrowser(ASPFileBrowserReference fileBrowserRef, Uri[] uris) {
            // Swapping in a different browser clears the old one but restores refCount, since
            // callers of the entry still hold it; clearFileBrowser has also set state to
            // STATE_NONE, which the caller overwrites afterwards.
            if (fileBrowserRef != this.fileBrowserRef) {
                if (this.fileBrowserRef != null) {
                    int savedRefCount = refCount;
                    clearFileBrowser();
                    refCount = savedRefCount;
                }
                this.fileBrowserRef = fileBrowserRef;
                if (fileBrowserRef != null) {
                    this.fileBrowserRef.getFileBrowser().registerDataSetObserver(dataSetObserver);
                    this.uris = uris;
                    // Only uris[0] is observed for content changes, and only when it is present;
                    // uris[1] receives notifications but is never observed.
                    if (uris != null && uris[0] != null) {
                        contentResolver.registerContentObserver(uris[0], false, contentObserver);
                    }
                }
            }
        }

        /**
         * Also resets refCount to 0 and state to STATE_NONE, so a caller that keeps using the
         * entry must restore these, as setFileBrowser does for refCount.
         */
        public void clearFileBrowser() {
            if (fileBrowserRef != null) {
                fileBrowserRef = null;
                contentResolver.unregisterContentObserver(contentObserver);
            }
            uris = null;
            refCount = 0;
            state = STATE_NONE;
        }
    }

    /**
     * Get an instance of ASPFileBrowserManager.
     */
    public static ASPFileBrowserManager getInstance() {
        return InstanceHolder.sInstance;
    }

    private ASPFileBrowserManager() {

    }

    public ASPFileBrowserReference getLoadedFileBrowser(ASPFileProvider fileProvider, String directoryId, ASPFileSortType sortType, String filter)
            throws InterruptedException, IOException {
        return getLoadedFileBrowser2(fileProvider, directoryId, sortType, filter, false, null);
    }

    /**
     * An empty directoryId or ROOT yields two URIs: [0] is the list URI of the browser's current
     * directory when both a result and a provider are given, otherwise null, and [1] is the
     * default list URI or ROOT's own list URI. Any other id yields a single URI for that
     * directory. An exception is printed and whatever was built so far is returned, possibly with
     * null slots.
     */
    public static Uri[] getUriArray(String directoryId, long deviceId, ASPFileProvider fileProvider, ASPFileBrowserReference result) {
        Uri[] rc = null;
        try {
            if (StringUtils.isEmpty(directoryId)) {
                rc = new Uri[2];
                rc[1] = CloudGatewayMediaStore.FileBrowser.FileList2.getDefaultFileListUri(deviceId);
                if (result != null && fileProvider != null) {
                    rc[0] = CloudGatewayMediaStore.FileBrowser.FileList2.getFileListUri(deviceId,
                            fileProvider.getStorageGatewayFileId(result.getFileBrowser().getCurrentDirectory()));
                } else {
                    rc[0] = null;
                }
            } else if ("ROOT".equals(directoryId)) {
                rc = new Uri[2];
                rc[1] = CloudGatewayMediaStore.FileBrowser.FileList2.getFileListUri(deviceId, directoryId);
                if (result != null && fileProvider != null) {
                    rc[0] = CloudGatewayMediaStore.FileBrowser.FileList2.getFileListUri(deviceId,
                            fileProvider.getStorageGatewayFileId(result.getFileBrowser().getCurrentDirectory()));
                } else {
                    rc[0] = null;
                }
            } else {
                rc = new Uri[1];
                rc[0] = CloudGatewayMediaStore.FileBrowser.FileList2.getFileListUri(deviceId, directoryId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * Get a loaded ASPFileBrowser for the given directory of the provider's device. Browsers with the same key are shared
     * and reference counted; a browser is (re)loaded when none exists yet or a refresh was requested.
     */
    public ASPFileBrowserReference getLoadedFileBrowser3(ASPFileProvider fileProvider, String directoryId, ASPFileSortType sortType, String filter, boolean isFileList2, String selection, String[] selectionArgs, String strOrgSortOption)
            throws InterruptedException, IOException {
        ASPFileBrowserReference result = null;
        if (fileProvider.getCloudDevice() == null) {
            result = null;
        } else {
            long deviceId = fileProvider.getCloudDevice().getId();
            Log.i("INFO", "getID=" +fileProvider.getCloudDevice().getId() +",storageFileId=" +directoryId +",sortType=" +sortType +",filter=" +filter +",isFileList2=" +isFileList2);
            String strKeySel = selection;
            // Only the first selection argument joins the key, e.g. selection "a=?" with args "x"
            // and "y" gives "a=?&x"; a null selection stays null even when arguments are given.
            if (strKeySel != null && selectionArgs != null && selectionArgs.length > 0) {
                strKeySel += "&" + selectionArgs[0];
            }
            final MapKey searchKey = new MapKey(fileProvider.getCloudDevice().getId(), directoryId, sortType, filter, strKeySel);
            // FileList2 requests get their own entry, separate from blocking requests with
            // otherwise equal parameters.
            if (isFileList2) {
                searchKey.setNonBlockingBrowser();
            }
            MapValue valueToLoad = null;
            // lockInterruptibly lets a caller blocked here give up with InterruptedException
            // before it touches the map.
            mLock.lockInterruptibly();
            try {
                MapValue value = mFileBrowserMap.get(searchKey);
                if (value != null) { // existing entry, so increase the ref count
                    // The count is raised before any waiting, so this caller already counts as a
                    // holder while it sleeps.
                    value.refCount++;
                    // State is checked again after every wake-up, so even the timed FileList2 wait
                    // keeps looping until the loader finishes, and spurious wake-ups are covered
                    // as well.
                    while (true) {
                        if (value.state == STATE_LOADING) {
                            // another thread is loading the File Browser, so wait for the loading to be done
                            if (isFileList2)
                                value.condition.awaitNanos(120000000); // 0.12 seconds
                            else
                                value.condition.await();
                        } else {
                            break;
                        }
                    }
                    result = value.fileBrowserRef;
                    if (result == null || value.forceRefresh) {
                        // no file browser loaded yet, or a refresh was requested, so reload it
                        valueToLoad = value;
                    }
                } else {
                    // The new entry starts counted for this caller, with forceRefresh true, and
                    // its condition belongs to mLock.
                    valueToLoad = new MapValue(fileProvider.getApplicationContext().getContentResolver(), mLock.newCondition(), mHandler);
                    mFileBrowserMap.put(searchKey, valueToLoad);
                }

                if (valueToLoad != null) {
                    // this thread loads the file browser
                    valueToLoad.state = STATE_LOADING;
                    // Clearing the flag before the load means a content change that arrives during
                    // the load causes another reload on a later request.
                    valueToLoad.forceRefresh = false;
                }
            } finally {
                mLock.unlock();
            }

            // Loading runs outside the lock, so other keys stay usable while same-key callers wait
            // on the condition.
            if (valueToLoad != null) {
                try {
                    result = createAndLoadASPFileBrowser(fileProvider, directoryId, sortType, strOrgSortOption, filter, selection, selectionArgs);
                } catch (Throwable th) {
                    mLock.lock();
                    try {
                        Uri[] rc = getUriArray(directoryId, deviceId, fileProvider, result);
                        valueToLoad.setFileBrowser(result, rc);
                        valueToLoad.state = (result == null) ? STATE_NONE : STATE_LOADED;
                    } catch (Exception e) {
                        Log.i("INFO", "error during setURI in filebrowser");
                        e.printStackTrace();
                    } finally {
                        valueToLoad.condition.signalAll();
                        mLock.unlock();
                    }
                    throw th;
                }
                mLock.lock();
                try {
                    // On success the new reference replaces any previous browser of the entry, and
                    // the notification URIs are built from its current directory.
                    Uri[] rc = getUriArray(directoryId, deviceId, fileProvider, result);
                    valueToLoad.setFileBrowser(result, rc);
                    valueToLoad.state = (result == null) ? STATE_NONE : STATE_LOADED;
                } catch (Exception e) {
                    Log.i("INFO", "error during setURI in filebrowser");
                    e.printStackTrace();
                } finally {
                    // wake up threads waiting for the load to finish
                    valueToLoad.condition.signalAll();
                    mLock.unlock();
                }
            } else {
                // share the already loaded file browser
                if (result != null) {
                    // Each sharer raises the reference's own count, and each such increment is
                    // undone by the release in releaseLoadedFileBrowser.
                    result.acquire();
                }
            }
        }
        return result;
    }

    public ASPFileBrowserReference getLoadedFileBrowser2(ASPFileProvider fileProvider, String directoryId, ASPFileSortType sortType, String filter,
                                                         boolean isFileList2, String strOrgSortOption)
            throws InterruptedException, IOException {
        return getLoadedFileBrowser3(fileProvider, directoryId, sortType, filter, isFileList2, null, null, strOrgSortOption);
    }

    /**
     * Release the ASPFileBrowserReference for the given key. Do not use the file browser after passing it to this method,
     * unless you are sure that its ref count is greater than 1, as it may be destroyed.
     *
     * @param fileBrowserRef
     * @param deviceId
     * @param directoryId
     * @param sortType
     * @param filter
     * @param selection
     */
    public void releaseLoadedFileBrowser(ASPFileBrowserReference fileBrowserRef, long deviceId, String directoryId,
                                         ASPFileSortType sortType, String filter, String selection) {
        // The key must be rebuilt from the values used when the browser was obtained, with
        // selection as the combined key string; the non-blocking flag is taken from whether the
        // browser's class is exactly CachedFileBrowser.
        final MapKey searchKey = new MapKey(deviceId, directoryId, sortType, filter, selection);

        if (fileBrowserRef != null) {
            ASPFileBrowser<?> objRet = fileBrowserRef.getFileBrowser();
            if(objRet != null && objRet.getClass() == CachedFileBrowser.class) {
                searchKey.setNonBlockingBrowser();
            }
            // The reference is released outside mLock, separately from the entry count handled
            // below.
            fileBrowserRef.release();
            Log.i("INFO", "fileBrowserRef.mRefCount=" + fileBrowserRef.mRefCount);
        }
        mLock.lock();
        try {
            MapValue found = mFileBrowserMap.get(searchKey);

            // When no entry matches, for example because the key values differ, only the reference
            // release above takes effect.
            if (found != null) {
                if (found.refCount > 1) {
                    found.refCount--;
                } else if (found.refCount == 1) { // last reference, so remove the entry
                    found.clearFileBrowser();
                    found.refCount = 0;
                    found.state = STATE_NONE;
                    // Waiters woken here see STATE_NONE and leave their wait loop.
                    found.condition.signalAll();
                    mFileBrowserMap.remove(searchKey);
                }
                Log.i("INFO", "mFileBrowserMap.check refCount=" + found.refCount +", frbowserSize=" +mFileBrowserMap.size());
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Creates and loads the ASPFileBrowser with the given provider, directory, sort type and filter.
     *
     * @param fileProvider
     * @param directoryId
     * @param sortType
     * @param strOrgSortOption
     * @param filter
     * @param selection
     * @param selectionArgs
     * @return
     * @throws InterruptedException
     * @throws IOException
     */
    private ASPFileBrowserReference createAndLoadASPFileBrowser(ASPFileProvider fileProvider, String directoryId, ASPFileSortType sortType, String strOrgSortOption, String filter, String selection, String[] selectionArgs) throws InterruptedException, IOException {
        ASPFileBrowserReference result = null;

        if (fileProvider != null) {
            ASPFileBrowser<?> browser;
            // CachedFileProvider gets the extended call, which carries the original sort option
            // and the selection; other providers get the plain call without them, and both calls
            // pass true for the reload flag.
            if (fileProvider instanceof CachedFileProvider) {
                CachedFileProvider tmpProvider = (CachedFileProvider) fileProvider;
                browser = tmpProvider.getCloudStorageFileBrowser2(directoryId, sortType, filter, true, strOrgSortOption, selection, selectionArgs);
            } else {
                browser = fileProvider.getCloudStorageFileBrowser(directoryId, sortType, filter, true);
            }
            if (browser != null) {
                result = new ASPFileBrowserReference(browser);
                // An empty browser skips this, since the last index would be -1.
                if (browser.getCount() > 0) {
                    // load the last item
                    browser.getFile(browser.getCount() - 1);
                }
            }
        }

        // Null when the provider is null or returns no browser, which makes the caller set the
        // entry to STATE_NONE.
        return result;
    }
}
