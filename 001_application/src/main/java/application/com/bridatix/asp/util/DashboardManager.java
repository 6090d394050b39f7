/*
 * Keeps the single list of dashboard cards and decides when each card type is checked and added. A
 * timer round, a delayed handler post or one of three local broadcasts all lead to
 * checkDashItemCondition, which starts at most one background check per card class name. A card
 * whose check passes comes back through onPostExecute to updateDashItem, which places it,
 * announces the change with a local broadcast and records in shared preferences that the card was
 * shown. removeDashItem clears that flag and can drop the class from later rounds. The first
 * getInstance call must come from a thread with a Looper, since the Handler binds to it.
 */
package application.com.bridatix.asp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import application.com.bridatix.asp.ui.dashboard.DashItem;
import application.com.bridatix.asp.ui.dashboard.DashItemCloudSignGuide;
import application.com.bridatix.asp.ui.dashboard.DashItemFactory;
import application.com.bridatix.asp.ui.dashboard.DashItemInfoWall;
import application.com.bridatix.asp.ui.dashboard.DashItemMemoryOptimizationGuide;
import application.com.bridatix.asp.ui.dashboard.DashItemPhotoWall;
import application.com.bridatix.asp.ui.dashboard.DashItemRedundantAutoUploadGuide;
import application.com.bridatix.asp.ui.dashboard.DashItemSafeBoxGuide;
import application.com.bridatix.asp.ui.dashboard.DashItemSwipeGuide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.framework.StorageProviderDatabaseHelper;
import platform.com.bridatix.asp.framework.StorageProviderInfo;

public class DashboardManager {
    private static final String TAG = DashboardManager.class.getSimpleName();
    
    /**
     * Extra key holding one of the EVENT_ codes in broadcasts sent with the
     * BROADCAST_DASHBOARD_EVENT action; only EVENT_REFRESH is sent from this class.
     */
    public static final String DASHBOARD_EVENT = "DashboardManager.DASHBOARD_EVENT";
    /**
     * Extra key for the list index of a card appended at the end; it is not set for the two card
     * types moved to the top.
     */
    public static final String DASHBOARD_POSITION = "DashboardManager.DASHBOARD_POSITION";
    public static final String BROADCAST_DASHBOARD_EVENT = "DashboardManager.BROADCAST_DASHBOARD_EVENT";

    /**
     * Shared preferences file of boolean entries keyed by card class name: true once the card has
     * been added, false again after it is removed.
     */
    public static final String PREFERENCES_NAME = "dashboard_manager_pref";

    public static final int EVENT_REFRESH = 1;
    public static final int EVENT_NO_ITEMS = 2;
    public static final int EVENT_ITEMS = 3;
    
    private static DashboardManager sInstance;
    private Handler mHandler;
    private Timer mTimer;
    /**
     * Body of one check round, which asks for a check of every registered class name; it runs only
     * through runTimerTask, under mTimerTasksLock.
     */
    private Runnable mTimerTask;
    /**
     * Keeps timer rounds and rounds started by a sign-in change from running at the same time.
     */
    private Lock mTimerTasksLock;
    /**
     * Makes posted CheckDashItemTask runs go one at a time.
     */
    private Lock mCheckDashItemTaskLock;
    private Context mContext;
    /**
     * Cards on show, in display order; guarded by synchronizing on the list itself.
     */
    private LinkedList<DashItem> dashItemList;
    /**
     * Class names each round checks, in this order; guarded by synchronizing on the list itself.
     */
    private ArrayList<String> dashItemClassArray;
    /**
     * Last background check started per class name, used to keep only one check per class in
     * flight.
     */
    private HashMap<String, AsyncTask<String, Void, DashItem>> checkConditionTaskMap;
    /**
     * Last known sign-in status per storage provider name, compared with the database on each
     * storage change broadcast.
     */
    private HashMap<String , Boolean> storageLoginStatusMap;

    /**
     * Creates the instance lazily under the class lock. The context of the first call is kept and
     * later contexts are ignored, but a null context throws on every call.
     */
    public static synchronized DashboardManager getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (sInstance == null) {
            sInstance = new DashboardManager(context);
        }

        return sInstance;
    }

    private DashboardManager(final Context context) {
        mContext = context;
        mTimerTasksLock = new ReentrantLock();
        mTimerTask = new Runnable() {
            @Override
            public void run() {
                for (String className : dashItemClassArray) {
                    checkDashItemCondition(className);
                }
            }
        };

        mCheckDashItemTaskLock = new ReentrantLock();
        // Binds to the Looper of the calling thread, so delayed checks from checkDashItem run on
        // that thread; Android throws here if that thread has no Looper.
        mHandler = new Handler();

        // The lists and maps are built before the receivers are registered, so a broadcast never
        // finds them unset.
        initializeDashItemList();
        initializeStorageLoginStatusMap();
        // Three local receivers: storage sign-in changes, finished transfers and safe lock refresh
        // requests, each leading to new card checks.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mStorageChangedReceiver, new IntentFilter("cloudmanager.com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE.CLOUDLINK"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mTransferCompleteBroadcastReceiver, new IntentFilter("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETED"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mSafelockBroadcastReceiver, new IntentFilter("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.BR_DASH_REFRESH"));

    }

    public void startTimerTask() {
        // A cancelled Timer cannot take new tasks, so any old one is cancelled and a fresh Timer
        // is made; calling this twice leaves only one schedule.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runTimerTask();
            }
        };

        // The first round starts after 500 ms, then one every 10 * 60 * 1000 = 600000 ms, that is
        // ten minutes, on the Timer's own thread.
        mTimer.schedule(timerTask, 500, 10 * 60 * 1000);
    }

    /**
     * Cancels the schedule; mTimer keeps the cancelled object until startTimerTask replaces it.
     */
    public void stopTimerTask() {
        if (mTimer != null) {
            Log.d(TAG, "stopTimerTask");
            mTimer.cancel();
        }
    }

    private void runTimerTask() {
        // A round started by a storage change waits here for a timer round in progress, and the
        // other way round.
        mTimerTasksLock.lock();
        try {
            Log.d(TAG, "runTimerTask");
            mTimerTask.run();
        } catch (Exception e) {
            Log.d(TAG, "runTimerTask::" + e.getMessage());
        } finally {
            mTimerTasksLock.unlock();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Stops the schedule and unregisters the storage and safe lock receivers when the instance
        // is collected.
        stopTimerTask();

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStorageChangedReceiver);

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mSafelockBroadcastReceiver);
    }

    /**
     * Posts a single check of className to mHandler after delayTime milliseconds; the check itself
     * still runs in the background through checkDashItemCondition.
     */
    public void checkDashItem(String className, int delayTime) {
        CheckDashItemTask checkDashItemTask = new CheckDashItemTask(className);
        mHandler.postDelayed(checkDashItemTask, delayTime);
    }

    public int getDashItemCount() {
        int itemCount = 0;
        // Gives 0 while the list is unset.
        if(dashItemList != null) {
            synchronized (dashItemList) {
                itemCount = dashItemList.size();
            }
        }
        return itemCount;
    }

    /**
     * Counts the cards whose class name equals className; StringUtils.equals treats two nulls as
     * equal, so a null className matches cards with a null class name.
     */
    public int getDashItemCount(String className) {
        int itemCount = 0;
        if(dashItemList != null) {
            synchronized (dashItemList) {
                for (DashItem dashItem : dashItemList) {
                    if (StringUtils.equals(dashItem.getClassName(), className) == true) {
                        itemCount++;
                    }
                }
            }
        }

        return itemCount;
    }

    /**
     * Returns null instead of throwing for a position outside 0 to size - 1, for example -1 or
     * size.
     */
    public DashItem getDashItem(int position) {
        DashItem dashItem = null;
        if(dashItemList != null) {
            synchronized (dashItemList) {
                if(position >= 0 && position < dashItemList.size()) {
                    dashItem = dashItemList.get(position);
                }
            }
        }

        return dashItem;
    }

    /**
     * Returns the first card of the given class in display order, or null.
     */
    public DashItem getDashItem(String className) {
        DashItem dashItem = null;
        if(dashItemList != null) {
            synchronized (dashItemList) {
                for (DashItem item : dashItemList) {
                    if (StringUtils.equals(item.getClassName(), className) == true) {
                        dashItem = item;
                        break;
                    }
                }
            }
        }

        return dashItem;
    }

    public void swapDashItem(int fromPosition, int toPosition) {
        if(dashItemList != null) {
            synchronized (dashItemList) {
                // Collections.swap throws IndexOutOfBoundsException for a position out of range.
                Collections.swap(dashItemList, fromPosition, toPosition);
            }
        }
    }

    /**
     * Looks the card up by position and hands it to removeDashItem(DashItem). An out-of-range
     * position gives false, and any exception is logged and also gives false.
     */
    public boolean removeDashItem(int position) {
        boolean result = false;
        try {
            DashItem dashItem = getDashItem(position);
            if (dashItem != null) {
                result = removeDashItem(dashItem);
            }
        } catch (Exception e) {
            Log.d(TAG, "removeDashItem(position)::" + e.getMessage());
        }

        return result;
    }

    public boolean removeDashItem(DashItem targetItem) {
        boolean result = false;
        if(targetItem != null) {
            try {
                if(dashItemList != null) {
                    synchronized (dashItemList) {
                        // LinkedList.remove drops only the first card equal to targetItem and
                        // reports whether one was found.
                        result = dashItemList.remove(targetItem);
                    }
                }

                // The shown flag goes back to false only after a real removal, so the next time a
                // card of this class is added, updateDashItem logs the analytics event again.
                if(result == true) {
                    SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    if (pref != null) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(targetItem.getClassName(), false);
                        editor.apply();
                    }
                }

                // A card that reports checkRemove() true also loses its class name from the round
                // list, so later rounds stop checking it; ArrayList.remove takes out only the
                // first matching name.
                if(result == true && targetItem.checkRemove() == true && dashItemClassArray != null) {
                    synchronized (dashItemClassArray) {
                        dashItemClassArray.remove(targetItem.getClassName());
                    }
                }

            } catch (Exception e) {
                Log.d(TAG, "removeDashItem(dashItem)::" + e.getMessage());
            }
        }

        return result;
    }
    /**
     *  initializing -> 추가적인 dash 가 등록되어야함
     */
    private void initializeDashItemList() {
        dashItemClassArray = new ArrayList<String>();
        // Registration order is the order in which each timer round starts its checks.
        addDashItemClassArray(DashItemCloudSignGuide.class.getSimpleName());
        addDashItemClassArray(DashItemPhotoWall.class.getSimpleName());
        addDashItemClassArray(DashItemMemoryOptimizationGuide.class.getSimpleName());
        addDashItemClassArray(DashItemSafeBoxGuide.class.getSimpleName());
        addDashItemClassArray(DashItemSwipeGuide.class.getSimpleName());
        addDashItemClassArray(DashItemRedundantAutoUploadGuide.class.getSimpleName());

        addDashItemClassArray(DashItemInfoWall.class.getSimpleName());

        checkConditionTaskMap = new HashMap<String, AsyncTask<String, Void, DashItem>>();

        dashItemList = new LinkedList<DashItem>();
    }

    private void checkDashItemCondition(String className) {
        AsyncTask<String, Void, DashItem> checkConditionTask = checkConditionTaskMap.get(className);

        // A new check starts only when none exists for the class or the last one has FINISHED.
        // While one is PENDING or RUNNING the request is dropped, so repeated requests do not pile
        // up.
        if (checkConditionTask == null || checkConditionTask.getStatus() == AsyncTask.Status.FINISHED) {
            Log.d(TAG, "checkDashItemConditions:: Task created!, run : " + className);
            // THREAD_POOL_EXECUTOR lets checks of different classes run in parallel rather than
            // one after another on AsyncTask's serial default executor.
            checkConditionTask = new DashItemCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, className);
            checkConditionTaskMap.put(className, checkConditionTask);
        } else {
            Log.d(TAG, "checkDashItemConditions:: Task status is RUNNING or PENDING : " + className);
        }
    }

    /**
     * Duplicate names are kept. A second entry makes each round ask twice, and the second ask is
     * dropped while the first check is pending or running. ArrayList.add always returns true.
     */
    public boolean addDashItemClassArray(String dashItemClassName) {
        synchronized (dashItemClassArray) {
            return dashItemClassArray.add(dashItemClassName);
        }

    }

    /**
     * Called with a card whose check passed. A card not yet on show is placed, broadcast, flagged
     * as shown and counted in the badge, while a safe box card already on show only triggers a
     * refresh. The nested swapDashItem calls lock the same list monitor again, which Java allows
     * for the thread that already holds it.
     */
    public void updateDashItem(DashItem dashItem) {
        synchronized (dashItemList) {
            // contains uses equals, so whether a freshly built card counts as already shown
            // depends on DashItem's equals.
            if(dashItemList.contains(dashItem) == false) {
                Intent intent = new Intent(BROADCAST_DASHBOARD_EVENT);
                intent.putExtra(DASHBOARD_EVENT, EVENT_REFRESH);

                String dashItemName = dashItem.getClassName();

                if (StringUtils.equals(dashItemName, DashItemPhotoWall.class.getSimpleName())
                        || StringUtils.equals(dashItemName, DashItemCloudSignGuide.class.getSimpleName())) {

                    // move the newly added item to the top of the list
                    dashItemList.addLast(dashItem);
                    // Bubbles the new last card to index 0 while the others keep their order: [A,
                    // B, N] becomes [A, N, B] after swap(2, 1), then [N, A, B] after swap(1, 0).
                    for (int index = dashItemList.size() - 1; index > 0; index--) {
                        swapDashItem(index, index - 1);
                    }
                    // Cards moved to the top send only the refresh event, with no
                    // DASHBOARD_POSITION.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } else {
                    dashItemList.addLast(dashItem);
                    // The index is size - 1, since contains has just ruled out an earlier equal
                    // card.
                    intent.putExtra(DASHBOARD_POSITION, dashItemList.indexOf(dashItem));
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }

                SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                if (pref != null) {
                    boolean isShown = pref.getBoolean(dashItemName, false);
                    Log.d(TAG, "updateDashItem::" + dashItemName + ":: isShown : " + isShown);

                    // The analytics event and the true write happen only when the stored flag is
                    // still false; a name never stored reads as false and is logged once.
                    if (!isShown) {
                        AnalyticsManager.logEvent(mContext, "Add dashboard card", getDashboardCardName(dashItem));

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(dashItemName, true);
                        editor.apply();
                    }
                }

                // Sent after each newly added card.
                updateSpinnerBadge();
            } else if (StringUtils.equals(dashItem.getClassName(), DashItemSafeBoxGuide.class.getSimpleName())) {
                // the safe lock card on show is bound again, with the photos that its check just counted
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BROADCAST_DASHBOARD_EVENT).putExtra(DASHBOARD_EVENT, EVENT_REFRESH));
            }

            // Each photo wall update, new card or not, schedules another photo wall check 100 ms
            // later. A passing check comes back here, so the checks repeat until one fails or one
            // is still in flight.
            if (StringUtils.equals(dashItem.getClassName(), DashItemPhotoWall.class.getSimpleName())) {
                checkDashItem(DashItemPhotoWall.class.getSimpleName(), 100);
            }
        }
    }

    private void updateSpinnerBadge() {
        // Goes out as a local broadcast carrying the command name in the COMMAND extra.
        Intent keyIntent = new Intent("TO_APPLICATION_FROM_PLATFORM_API");
        keyIntent.putExtra("COMMAND", "updateSpinnerBadge");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(keyIntent);
    }

    private void initializeStorageLoginStatusMap() {
        // Takes a starting snapshot of each provider's sign-in status so the storage receiver can
        // tell which ones changed. A null or empty provider list leaves the map empty, and if a
        // name repeats, the last row wins.
        StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(mContext);
        List<StorageProviderInfo> cloudStorageTypesSet = providerDB.findAllStorageProviders();
        storageLoginStatusMap = new HashMap<String, Boolean>();
        if (cloudStorageTypesSet != null && cloudStorageTypesSet.size() > 0) {
            for (StorageProviderInfo spi : cloudStorageTypesSet) {
                String spName = spi.getSpName();
                boolean loginStatus = spi.isLoginStatus();
                synchronized (storageLoginStatusMap) {
                    storageLoginStatusMap.put(spName, loginStatus);
                }
            }
        }
    }

    private class CheckDashItemTask implements Runnable {
        String className;

        private CheckDashItemTask(String className) {
            this.className = className;
        }

        @Override
        public void run() {
            // Runs on mHandler's thread; the lock makes posted checks run one at a time.
            mCheckDashItemTaskLock.lock();
            try {
                checkDashItemCondition(className);
            } catch (Exception e) {
                Log.d(TAG, "CheckDashItemTask::" + e.getMessage());
            } finally {
                mCheckDashItemTaskLock.unlock();
            }
        }
    }

    /**
     * Builds the card of the given class and checks its condition in the background; a card
     * whose condition holds is added to the dashboard. A card that fails the check is left as is.
     */
    private class DashItemCheckTask extends AsyncTask<String, Void, DashItem> {
        @Override
        protected DashItem doInBackground(String... classNames) {
            // The factory builds the card for the name and may give null. checkItem runs here on a
            // pool thread, and only a card that passes is returned.
            DashItem dashItem = DashItemFactory.getDashItem(mContext, classNames[0]);
            return (dashItem != null && dashItem.checkItem()) ? dashItem : null;
        }

        @Override
        protected void onPostExecute(DashItem dashItem) {
            // onPostExecute runs on the main thread, so updateDashItem and its broadcasts happen
            // there.
            if (dashItem != null) {
                updateDashItem(dashItem);
            }
        }
    }

    private BroadcastReceiver mTransferCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each finished transfer asks for a memory optimization check 100 ms later.
            checkDashItem(DashItemMemoryOptimizationGuide.class.getSimpleName(), 100);
        }
    };

    private BroadcastReceiver mStorageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StorageProviderDatabaseHelper providerDB = StorageProviderDatabaseHelper.getInstance(mContext);
            // isExistLoginStorage means at least one provider is signed in now;
            // isChangedLoginStatus means at least one status differs from the snapshot.
            boolean isExistLoginStorage = false;
            boolean isChangedLoginStatus = false;

            if (providerDB != null) {
                List<StorageProviderInfo> cloudStorageTypesSet = providerDB.findAllStorageProviders();
                try {
                    if(cloudStorageTypesSet != null && cloudStorageTypesSet.size() > 0) {
                        for(StorageProviderInfo spi: cloudStorageTypesSet) {
                            if(spi != null) {
                                String spName = spi.getSpName();
                                boolean loginStatus = spi.isLoginStatus();
                                if(loginStatus == true) {
                                    isExistLoginStorage = true;
                                }

                                if(storageLoginStatusMap != null) {
                                    Boolean lastStatus;
                                    synchronized (storageLoginStatusMap) {
                                        // A provider that was not listed yet when the manager was
                                        // built (null here) is new: its status counts as changed.
                                        lastStatus = storageLoginStatusMap.get(spName);
                                        if(lastStatus == null || loginStatus != lastStatus) {
                                            Log.d(TAG, spName + ":: Login status is changed");
                                            storageLoginStatusMap.put(spName, loginStatus);
                                            isChangedLoginStatus = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With no provider signed in, the first memory optimization card on show is
                    // removed. The break right after the removal ends the loop before it can step
                    // through the changed list, which would throw ConcurrentModificationException.
                    if(isExistLoginStorage == false) {
                        if(dashItemList != null) {
                            for (DashItem dashItem : dashItemList) {
                                if (dashItem != null && StringUtils.equals(dashItem.getClassName(), DashItemMemoryOptimizationGuide.class.getSimpleName()) == true) {
                                    // getInstance returns this same instance, so the removal also
                                    // resets the card's shown flag.
                                    getInstance(mContext).removeDashItem(dashItem);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "StorageChangedReceiver::" + e.toString());
                }

                // Runs outside the try so a login change still triggers a full recheck of every
                // registered card even if the removal step failed; the cards on show are bound
                // again, since they show the storages and their sign-in state.
                if (isChangedLoginStatus == true) {
                    runTimerTask();
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BROADCAST_DASHBOARD_EVENT).putExtra(DASHBOARD_EVENT, EVENT_REFRESH));
                }
            }
        }
    };

    private BroadcastReceiver mSafelockBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A safe lock refresh request asks for a safe box check 100 ms later; if the check
            // passes while that card is on show, updateDashItem sends a refresh.
            checkDashItem(DashItemSafeBoxGuide.class.getSimpleName(), 100);
        }
    };

    /**
     * Maps a card class to the label used in the analytics event; an unknown class gives an empty
     * string. dashItem must not be null.
     */
    public String getDashboardCardName(DashItem dashItem) {
        String cardName = "";

        if (StringUtils.equals(dashItem.getClassName(), DashItemCloudSignGuide.class.getSimpleName()))
            cardName = "Cloud registration";
        else if (StringUtils.equals(dashItem.getClassName(), DashItemPhotoWall.class.getSimpleName()))
            cardName = "Photo wall";
        else if (StringUtils.equals(dashItem.getClassName(), DashItemMemoryOptimizationGuide.class.getSimpleName()))
            cardName = "Device Storage full";
        else if (StringUtils.equals(dashItem.getClassName(), DashItemSafeBoxGuide.class.getSimpleName()))
            cardName = "Image lock";
        else if (StringUtils.equals(dashItem.getClassName(), DashItemSwipeGuide.class.getSimpleName()))
            cardName = "Card swipe guide";
        else if (StringUtils.equals(dashItem.getClassName(), DashItemRedundantAutoUploadGuide.class.getSimpleName()))
            cardName = "Redundant automatic upload";
        else if (StringUtils.equals(dashItem.getClassName(), DashItemInfoWall.class.getSimpleName()))
            cardName = "Information wall";

        return cardName;
    }
}
