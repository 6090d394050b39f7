package uicommon.com.bridatix.asp.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that owns an AsyncTaskFragment and tears it down on cancel or dismiss.
 */
public abstract class AsyncTaskWatcherDialogFragment extends DialogFragment implements AsyncTaskWatcher {

    private static final Logger logger = LoggerFactory.getLogger(AsyncTaskWatcherDialogFragment.class);

    private AsyncTaskFragment asyncTaskFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logger.trace("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getFragmentManager();
        // each dialog's own tag, as a dialog that follows another (DownloadActivity's) must not take
        // over the task that the first one is removing
        String tag = "asyncTaskFragment" + getTag();
        // Finds the task fragment that survived a configuration change under this tag, so the
        // running task is reused instead of restarted.
        asyncTaskFragment = (AsyncTaskFragment)fm.findFragmentByTag(tag);
        if (asyncTaskFragment == null) {
            asyncTaskFragment = createAsyncTaskFragment();
            logger.trace("starting AsyncTaskFragment {}", asyncTaskFragment);
            asyncTaskFragment.start(this, tag);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        logger.trace("onCancel");
        if (asyncTaskFragment != null) {
            logger.trace("removing AsyncTaskFragment {} because the Dialog is canceled", asyncTaskFragment);
            asyncTaskFragment.remove(getFragmentManager());
            asyncTaskFragment = null;
        }
    }

    @Override
    public void dismiss() {
        logger.trace("dismiss");
        if (asyncTaskFragment != null) {
            logger.trace("removing AsyncTaskFragment {} because the DialogFragment is dismissed", asyncTaskFragment);
            asyncTaskFragment.remove(getFragmentManager());
            asyncTaskFragment = null;
        }
        super.dismiss();
    }

    protected abstract AsyncTaskFragment createAsyncTaskFragment();

    protected AsyncTaskFragment getAsyncTaskFragment() {
        return asyncTaskFragment;
    }
}
