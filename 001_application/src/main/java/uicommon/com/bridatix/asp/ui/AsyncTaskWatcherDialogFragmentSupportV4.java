/*
 * The task fragment is reused or started in onActivityCreated and removed on cancel or dismiss. It
 * reports back to this dialog, which is passed to start as both watcher and target fragment.
 */
package uicommon.com.bridatix.asp.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Support-library dialog that owns an AsyncTaskFragmentSupportV4, reused across recreation under the
 * dialog's own tag.
 */
public abstract class AsyncTaskWatcherDialogFragmentSupportV4 extends DialogFragment implements AsyncTaskWatcherSupportV4 {

    private AsyncTaskFragmentSupportV4 asyncTaskFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getFragmentManager();
        // each dialog's own tag, so a second dialog does not take over the first one's task
        String tag = "asyncTaskFragment" + getTag();
        // A retained task fragment found under this tag means the dialog was recreated, so the
        // task keeps running instead of restarting.
        asyncTaskFragment = (AsyncTaskFragmentSupportV4)fm.findFragmentByTag(tag);
        if (asyncTaskFragment == null) {
            asyncTaskFragment = createAsyncTaskFragment();
            asyncTaskFragment.start(this, tag);
        }
    }

    /**
     * Does not call super. It drops the reference after removal so that a later dismiss does not
     * remove the task fragment a second time.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (asyncTaskFragment != null) {
            asyncTaskFragment.remove(getFragmentManager());
            asyncTaskFragment = null;
        }
    }

    /**
     * Runs the same cleanup as onCancel, then the normal dismissal.
     */
    @Override
    public void dismiss() {
        if (asyncTaskFragment != null) {
            asyncTaskFragment.remove(getFragmentManager());
            asyncTaskFragment = null;
        }
        super.dismiss();
    }

    protected abstract AsyncTaskFragmentSupportV4 createAsyncTaskFragment();

    protected AsyncTaskFragmentSupportV4 getAsyncTaskFragment() {
        return asyncTaskFragment;
    }
}
