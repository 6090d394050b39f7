/*
 * Implemented by the fragment or activity that AsyncTaskFragment reports to on the main thread.
 */
package uicommon.com.bridatix.asp.ui;

public interface AsyncTaskWatcher {
    void onAsyncTaskStateChanged(AsyncTaskFragment fragment);
}
