/*
 * A retained fragment with no UI runs one AsyncTask built by a subclass factory and reports state
 * changes to a watcher, which is either the target fragment or the host activity. start adds it
 * under a tag and replaces any fragment already there. onActivityCreated creates and launches the
 * task only once, because the retained instance survives activity recreation. Lifecycle callbacks
 * toggle a uiReady flag guarded by a lock and condition that subclass tasks can wait on.
 * notifyStateChanged delivers callbacks only while that flag is set, moving to the main thread
 * when needed.
 */
package uicommon.com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncTaskFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(AsyncTaskFragment.class);

    private final Lock uiReadyLock = new ReentrantLock();
    private final Condition uiReadyCondition = uiReadyLock.newCondition();

    private boolean uiReady;
    private AsyncTask<Bundle, ?, ?> asyncTask;

    /**
     * The watcher's type decides the manager: a Fragment watcher becomes the target fragment and
     * supplies its manager, an Activity watcher supplies its own, and anything else throws.
     * Removing the old fragment and adding this one happen in one transaction.
     */
    public void start(AsyncTaskWatcher watcher, String tag) {
        FragmentManager fragmentManager;
        if (watcher instanceof Fragment) {
            Fragment watcherFragment = (Fragment)watcher;
            setTargetFragment(watcherFragment, 0);
            fragmentManager = watcherFragment.getFragmentManager();
        } else if (watcher instanceof Activity) {
            fragmentManager = ((Activity)watcher).getFragmentManager();
        } else {
            throw new IllegalArgumentException("watcher must be a Fragment or an Activity");
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment oldFragment = fragmentManager.findFragmentByTag(tag);
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }
        transaction.add(this, tag).commit();
    }

    /**
     * Clears uiReady first so that no state notification is delivered during removal; with a null
     * manager, only the flag is cleared.
     */
    public void remove(FragmentManager fragmentManager) {
        setUIReady(false);
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate");
        super.onCreate(savedInstanceState);
        // The retained instance keeps asyncTask and the lock across configuration changes, which
        // is why onActivityCreated checks for an existing task.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logger.trace("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        setUIReady(true);
        // Null only on the first attach; after recreation the running task is kept.
        if (asyncTask == null) {
            asyncTask = createAsyncTask();
            logger.trace("starting asyncTask {}", asyncTask);
            // Runs on the shared thread pool, with the fragment arguments passed as the task's
            // parameters.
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
        // cancel(true) interrupts the worker thread, so a task blocked in await on the condition
        // is woken.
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
        // The flag is set before notifying, so the call below passes the isUIReady check and the
        // watcher catches up on changes missed while paused.
        setUIReady(true);
        super.onResume();
        notifyStateChanged();
    }

    public AsyncTask<Bundle, ?, ?> getAsyncTask() {
        return asyncTask;
    }

    /**
     * Cancels the current task, if any, with interruption and starts a fresh one from
     * createAsyncTask, apart from the one-time start in onActivityCreated.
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
     * Setting true wakes every thread waiting on the condition; setting false wakes none, so
     * waiters keep blocking until the UI is ready again.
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
     * Exposed with the condition so subclass tasks can lock, loop on isUIReady and await before
     * touching the UI.
     */
    protected Lock getUIReadyLock() {
        return uiReadyLock;
    }

    protected Condition getUIReadyCondition() {
        return uiReadyCondition;
    }

    /**
     * On the main thread, the watcher is the target fragment when start got a Fragment, and
     * otherwise the activity, cast to AsyncTaskWatcher. From another thread the call is posted to
     * the UI thread, and it is dropped if there is no activity; the posted call checks isUIReady
     * again.
     */
    protected void notifyStateChanged() {
        if (isUIReady()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Fragment targetFragment = getTargetFragment();
                AsyncTaskWatcher watcher;
                if (targetFragment != null) {
                    watcher = (AsyncTaskWatcher)targetFragment;
                } else {
                    watcher = (AsyncTaskWatcher)getActivity();
                }
                watcher.onAsyncTaskStateChanged(AsyncTaskFragment.this);
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyStateChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns null before the first task is created.
     */
    public AsyncTask.Status getTaskStatus() {
        return asyncTask == null ? null : asyncTask.getStatus();
    }
}
