/*
 * The support-library form of the platform task fragment. It is retained with no UI, runs one
 * AsyncTask from createAsyncTask, and reports state changes to a AsyncTaskWatcherSupportV4, which
 * is either the target fragment or the host FragmentActivity. start adds it under a tag, and the
 * task is launched once in onActivityCreated and kept across recreation. Lifecycle callbacks
 * toggle a lock-guarded uiReady flag that subclass tasks can wait on, and
 * notifyStateChangedSupportV4 reports only while that flag is set.
 */
package uicommon.com.bridatix.asp.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncTaskFragmentSupportV4 extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(AsyncTaskFragmentSupportV4.class);

    private final Lock uiReadyLock = new ReentrantLock();
    private final Condition uiReadyCondition = uiReadyLock.newCondition();

    private boolean uiReady;
    private AsyncTask<Bundle, ?, ?> asyncTask;

    /**
     * A v4 Fragment watcher becomes the target fragment and supplies its manager, a
     * FragmentActivity supplies its support manager, and any other watcher throws. Any fragment
     * already under the tag is removed in the same transaction that adds this one.
     */
    public void start(AsyncTaskWatcherSupportV4 watcher, String tag) {
        FragmentManager fragmentManager;
        if (watcher instanceof Fragment) {
            Fragment watcherFragment = (Fragment)watcher;
            setTargetFragment(watcherFragment, 0);
            fragmentManager = watcherFragment.getFragmentManager();
        } else if (watcher instanceof FragmentActivity) {
            fragmentManager = ((FragmentActivity)watcher).getSupportFragmentManager();
        } else {
            throw new IllegalArgumentException("watcher must be a v4.Fragment or an FragmentActivity");
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment oldFragment = fragmentManager.findFragmentByTag(tag);
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }
        transaction.add(this, tag).commit();
    }

    /**
     * Commits removal of this fragment from the given manager, which the caller supplies.
     */
    public void remove(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().remove(this).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate");
        super.onCreate(savedInstanceState);
        // Retaining keeps the task, flag and lock alive across activity recreation, so
        // onActivityCreated can find the task still set.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logger.trace("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        setUIReady(true);
        // Null only the first time; a recreated activity reattaches to the task that is already
        // running.
        if (asyncTask == null) {
            asyncTask = createAsyncTask();
            logger.trace("starting asyncTask {}", asyncTask);
            // Executes on the shared thread pool with the fragment arguments as parameters.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments());
        }
    }

    @Override
    public void onDetach() {
        logger.trace("onDetach");
        setUIReady(false);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        logger.trace("onDestroy");
        setUIReady(false);
        logger.trace("canceling asyncTask {}", asyncTask);
        // Interrupting cancel wakes a task waiting on the condition so that it can end.
        asyncTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        logger.trace("onPause");
        setUIReady(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        logger.trace("onResume");
        // The flag is set before notifying so the watcher hears about state changes that happened
        // while paused.
        setUIReady(true);
        super.onResume();
        notifyStateChangedSupportV4();
    }

    public AsyncTask<Bundle, ?, ?> getAsyncTask() {
        return asyncTask;
    }

    /**
     * Replaces the current task with a new one from createAsyncTask, cancelling the old one first
     * with interruption.
     */
    public void restart() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        asyncTask = createAsyncTask();
        logger.trace("restarting asyncTask {}", asyncTask);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments());
    }

    protected abstract AsyncTask<Bundle, ?, ?> createAsyncTask();

    /**
     * Only the transition to true signals, waking all waiters; going false leaves them blocked
     * until the next true.
     */
    private void setUIReady(boolean uiReady) {
        uiReadyLock.lock();
        try {
            this.uiReady = uiReady;
            if (uiReady) { // (re)send the signal
                uiReadyCondition.signalAll();
            }
        } finally {
            uiReadyLock.unlock();
        }
    }

    protected boolean isUIReady() {
        return uiReady;
    }

    /**
     * Together with the condition and isUIReady, lets subclass tasks wait under the lock until the
     * UI can take updates.
     */
    protected Lock getUIReadyLock() {
        return uiReadyLock;
    }

    protected Condition getUIReadyCondition() {
        return uiReadyCondition;
    }

    /**
     * On the main thread it calls the target fragment, or else the activity, as the watcher. From
     * a worker thread it reposts itself to the UI thread, and that repost checks the flag again
     * when it runs.
     */
    protected void notifyStateChangedSupportV4() {
        if (isUIReady()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Fragment targetFragment = getTargetFragment();
                AsyncTaskWatcherSupportV4 watcher;
                if (targetFragment != null) {
                    watcher = (AsyncTaskWatcherSupportV4)targetFragment;
                } else {
                    watcher = (AsyncTaskWatcherSupportV4)getActivity();
                }
                watcher.onAsyncTaskStateChangedSupportV4(AsyncTaskFragmentSupportV4.this);
            } else {
                // With no attached activity there is no UI thread to post to, so the notification
                // is dropped.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyStateChangedSupportV4();
                        }
                    });
                }
            }
        }
    }
}
