package uicommon.com.bridatix.asp.ui;

/**
 * The support-library callback that AsyncTaskFragmentSupportV4 invokes on the main thread.
 */
public interface AsyncTaskWatcherSupportV4 {
    void onAsyncTaskStateChangedSupportV4(AsyncTaskFragmentSupportV4 fragment);
}
