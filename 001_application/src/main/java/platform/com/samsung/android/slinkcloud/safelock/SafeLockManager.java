package platform.com.samsung.android.slinkcloud.safelock;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.support.v4.content.LocalBroadcastManager;

import com.android.securejpeg.SecureMedia;
import com.android.securejpeg.SecureMedia_Background;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.util.CloudGatewayMediaSetHelper;
import platform.com.samsung.android.slinkcloud.PhotoTakenEventManager;

import uicommon.com.bridatix.asp.util.Log;

/**
 * Locks and unlocks the local device's images with the master key that SafeLockKeyManager opened:
 * a locked image keeps its place, but its file shows only a placeholder face and holds the
 * original encrypted (SecureMedia.lock), and its row has is_lock = 1 with the key's hash. Each
 * call toggles: locked ids are unlocked, the others locked. The work runs in order on one worker;
 * SafeLockService shows its progress, and the ids still to do stay in the preferences until done,
 * so SafeLockRecoverService can queue them again after the process died.
 */
public class SafeLockManager {
    private static final String TAG = SafeLockManager.class.getSimpleName();

    private static final String PREFIX = "platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.";
    public static final String SAFELOCK_JUMP = PREFIX + "SAFELOCK_JUMP";
    public static final String SAFELOCK_CANCEL = PREFIX + "SAFELOCK_CANCEL";
    public static final String SAFELOCK_DONE = PREFIX + "SAFELOCK_DONE";
    public static final String BR_DASH_START = PREFIX + "BR_DASH_START";
    public static final String BR_DASH_DONE = PREFIX + "BR_DASH_DONE";
    public static final String BR_DASH_REFRESH = PREFIX + "BR_DASH_REFRESH";
    public static final String BR_POPUP = PREFIX + "BR_POPUP";

    private static final String PREF_NAME = "SafeLock";
    /**
     * The pending ids, split into locks and unlocks, kept so that the work can be queued again
     * after the process died.
     */
    private static final String ACTIVE_LOCK_TASK_KEY = "activeLockTaskKey";
    private static final String ACTIVE_UNLOCK_TASK_KEY = "activeUnlockTaskKey";
    /**
     * Ids whose lock state is being read from their files; each id leaves the set once it has been
     * read.
     */
    private static final String IS_LOCK_KEY = "isLockKey";
    /**
     * The number of unlocked camera images when the safe lock card was last put away.
     */
    private static final String DCM_EXCEED_COUNT_KEY = "dcmExceedCount";

    /** MediaStore ids of local images whose lock state is to be read after a sync. */
    public static final Vector<Integer> isLockWaitingQueue = new Vector<Integer>();

    /** Counts the lock state changes, so that screens know when to reload. */
    public static volatile int sRecnentChangeCount = 0;

    /** The camera images offered for locking, by id, and those being locked now. */
    public static final Map<Integer, SafeLockItemInfoView> safelockDCMMap = new ConcurrentHashMap<Integer, SafeLockItemInfoView>();
    public static final Map<Integer, SafeLockItemInfoView> safelockingDCMMap = new ConcurrentHashMap<Integer, SafeLockItemInfoView>();

    public static class SafeLockItemInfoView {
        public int id;
        /** 1 when locked. */
        public int lockFlag;
        /** The duplicate group of the image. */
        public int dupId;
        public int thumbOrientation;
        /** The web storage that holds the image ("dropbox", ...); null for this device's images. */
        public String deviceType;
    }

    private static SafeLockManager sInstance;

    private final Context mContext;
    /**
     * One worker thread, so tasks and lock-state reads run one at a time, in the order queued, and
     * never touch the same file at once.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /** Image id to true for a lock, false for an unlock, in the order asked. */
    private final Map<Integer, Boolean> mPending = new LinkedHashMap<Integer, Boolean>();

    private SafeLockManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that two first callers get the same instance.
     */
    public static synchronized SafeLockManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SafeLockManager(context);
        }
        return sInstance;
    }

    /**
     * Toggles the lock of the images with these provider ids; returns {to lock, to unlock}. Ids
     * that are no local image are skipped.
     */
    public int[] addMediaStoreIds(int[] ids) {
        int[] count = new int[2];
        final List<Integer> added = new ArrayList<Integer>();
        synchronized (mPending) {
            for (int id : ids) {
                Cursor cursor = query("_id = ?", String.valueOf(id));
                if (cursor == null) {
                    continue;
                }
                try {
                    // A missing row (not a local image) is skipped, and so is an id already
                    // pending, so a second request during the work queues no opposite toggle.
                    if (cursor.moveToFirst() && !mPending.containsKey(id)) {
                        // Any is_lock other than 1 means the image gets locked.
                        boolean lock = cursor.getInt(cursor.getColumnIndexOrThrow("is_lock")) != 1;
                        mPending.put(id, lock);
                        added.add(id);
                        // count[0] counts locks and count[1] counts unlocks.
                        count[lock ? 0 : 1]++;
                    }
                } finally {
                    cursor.close();
                }
            }
            // Stored under the same lock as the change, so the saved sets always match mPending.
            storeActiveTasks();
        }
        if (count[0] > 0) {
            // The dashboard hears only of locks being started.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BR_DASH_START));
        }
        // Queued outside the lock. runTask reads the id's kind from mPending when it runs, so a
        // cancel made before then drops the id.
        for (final Integer id : added) {
            mWorker.execute(new Runnable() {
                @Override
                public void run() {
                    runTask(id);
                }
            });
        }
        return count;
    }

    /** Toggles the lock of the images of a media set of the provider, as addMediaStoreIds. */
    public int[] addMediaSet(CloudGatewayMediaSet mediaSet) {
        final List<Integer> ids = new ArrayList<Integer>();
        new CloudGatewayMediaSetHelper().runQueries(mContext.getContentResolver(), mediaSet, new String[] {"_id"},
                new CloudGatewayMediaSetHelper.CursorRowHandler() {
                    @Override
                    public boolean handleCursorRow(Cursor cursor) {
                        ids.add(cursor.getInt(0));
                        return true;
                    }
                });
        int[] array = new int[ids.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ids.get(i);
        }
        return addMediaStoreIds(array);
    }

    /**
     * Reads this device's unlocked camera images into safelockDCMMap; true when there are more of
     * them than when the safe lock card was last removed.
     */
    public boolean isShowDcm() {
        Map<Integer, SafeLockItemInfoView> items = new LinkedHashMap<Integer, SafeLockItemInfoView>();
        // Local, unlocked images whose path lies under the camera folder.
        Cursor cursor = query("_data LIKE ? AND is_lock != 1", PhotoTakenEventManager.DEFAULT_CAMERA_FOLDER + "/%");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    SafeLockItemInfoView item = new SafeLockItemInfoView();
                    item.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    item.dupId = cursor.getInt(cursor.getColumnIndexOrThrow("dup_id"));
                    item.thumbOrientation = cursor.getInt(cursor.getColumnIndexOrThrow("orientation"));
                    items.put(item.id, item);
                }
            } finally {
                cursor.close();
            }
        }
        // retainAll drops the entries that are no longer unlocked camera images. putAll replaces
        // the rest with freshly read items, whose lockFlag is 0.
        safelockDCMMap.keySet().retainAll(items.keySet());
        safelockDCMMap.putAll(items);
        int exceedCount = prefs().getInt(DCM_EXCEED_COUNT_KEY, 0);
        if (items.size() < exceedCount) {
            // Images locked or deleted since lower the mark, so new photos show the card again.
            prefs().edit().putInt(DCM_EXCEED_COUNT_KEY, items.size()).apply();
        }
        // With a mark of 10, 12 unlocked images show the card; 8 images lower the mark to 8 and
        // hide it.
        return items.size() > exceedCount;
    }

    /** Keeps the safe lock card away until more unlocked camera images appear than now. */
    public void storeDcmExceedCount() {
        // Counts the map as isShowDcm last read it, not a fresh query.
        prefs().edit().putInt(DCM_EXCEED_COUNT_KEY, getUnlockedDCMIds().length).apply();
    }

    public static int[] getUnlockedDCMIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (SafeLockItemInfoView item : safelockDCMMap.values()) {
            if (item.lockFlag != 1) {
                ids.add(item.id);
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /** The number of locks and unlocks asked for and not done yet. */
    public int getStartedSafeLockItemCount() {
        synchronized (mPending) {
            // Includes the task now running, which leaves mPending only when it is done.
            return mPending.size();
        }
    }

    /** Drops the locks (or unlocks) that have not started. */
    public void doCancel(boolean isLocking) {
        synchronized (mPending) {
            // Removes every entry of that kind. Their runnables stay queued but return at once,
            // since the id is no longer pending. A task already running finishes.
            mPending.values().removeAll(Arrays.asList(isLocking));
            storeActiveTasks();
        }
    }

    /** Reads the lock state of the images with these provider ids ("1,2,3") from their files. */
    public void addIsLock(String mediaIds) {
        // Empty pieces, as from "1,,2" or a trailing comma, are skipped; a piece that is not a
        // number throws NumberFormatException.
        for (String id : mediaIds.split(",")) {
            if (id.length() > 0) {
                addIsLockId(Integer.parseInt(id));
            }
        }
    }

    /** Reads the lock state of an image whose thumbnail was just cached at thumbPath. */
    public void addIsLock(int contentId, String thumbPath, boolean wait) {
        addIsLockId(contentId);
    }

    public void addIsLockWaitingQueue(int mediaStoreId) {
        isLockWaitingQueue.add(mediaStoreId);
    }

    /** Reads the lock state of the local images queued during a sync. */
    public void startIsLockWaitingQueue() {
        final Integer[] sourceIds;
        // The queue is copied and cleared under its own lock, so an id added meanwhile waits for
        // the next run instead of being lost.
        synchronized (isLockWaitingQueue) {
            sourceIds = isLockWaitingQueue.toArray(new Integer[0]);
            isLockWaitingQueue.clear();
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                for (Integer sourceId : sourceIds) {
                    // The queue holds source media ids; each is matched to the local row through
                    // source_media_id.
                    Cursor cursor = query("source_media_id = ?", String.valueOf(sourceId));
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                readIsLock(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
        });
    }

    public HashSet<String> getHashSetFromPrefs(String key) {
        Set<String> set = prefs().getStringSet(key, null);
        // A copy, because the set that getStringSet returns must not be changed.
        return set == null ? null : new HashSet<String>(set);
    }

    /** The clean thumbnail kept inside a locked image, or null when it can't be opened. */
    public byte[] doCleanThumb(int id) {
        // A missing row or an unreadable file ends in the catch, and the method returns null.
        String path = getPath(id);
        try {
            byte[] locked = FileUtils.readFileToByteArray(new File(path));
            // The buffer is sized for the largest thumbnail; size[0] receives the actual length,
            // which the result is cut to.
            byte[] thumb = new byte[SecureMedia.getCleanThumb_getSize(locked)];
            int[] size = new int[1];
            if (SecureMedia.getCleanThumb(locked, thumb, size, 0, 0) == 0) {
                return Arrays.copyOf(thumb, size[0]);
            }
        } catch (Exception e) {
            Log.e(TAG, "doCleanThumb: " + e.getMessage());
        }
        return null;
    }

    /** The placeholder face that a locked local image shows without the password, or null. */
    public byte[] doCropThumb(int id, String path, int deviceId) {
        // Only the local device's images carry the face.
        if (path == null || deviceId != DataModelSLPF.getInstance().getLocalDevice().getId()) {
            return null;
        }
        try {
            byte[] locked = FileUtils.readFileToByteArray(new File(path));
            // A non-zero result means the file is not a locked image.
            if (SecureMedia.getMetaInfo(locked, new byte[16]) != 0) {
                return null;
            }
            // the face ends where the encrypted original and its 32-byte trailer begin
            return Arrays.copyOf(locked, locked.length - SecureMedia.unlock_getSize(locked) - 32);
        } catch (IOException e) {
            Log.e(TAG, "doCropThumb: " + e.getMessage());
            return null;
        }
    }

    private void addIsLockId(final int id) {
        // Added before the read is queued and removed by readIsLock, so the set lists the reads
        // still to do.
        addToPrefs(IS_LOCK_KEY, id, true);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                readIsLock(id);
            }
        });
    }

    private void readIsLock(int id) {
        String path = getPath(id);
        // A row whose file is gone keeps its values, but its id still leaves the set.
        if (path != null && new File(path).exists()) {
            byte[] hash = new byte[16];
            // 0 means the file is locked; the hash then holds the key's hash, which goes into the
            // row.
            boolean locked = SecureMedia.getMetaInfo(path, hash) == 0;
            updateRow(id, locked, locked ? hash : null);
        }
        addToPrefs(IS_LOCK_KEY, id, false);
    }

    private void runTask(int id) {
        Boolean lock;
        int left;
        synchronized (mPending) {
            // Read under the lock. left still counts this task.
            lock = mPending.get(id);
            left = mPending.size();
        }
        if (lock == null) {
            return; // canceled
        }
        // The service hears of the task before its file work starts.
        notifyService(lock, left, SAFELOCK_CANCEL, id);
        String path = getPath(id);
        int ret = -1;
        // A row with no path gets ret -1 and ends in the failure popup.
        if (path != null) {
            // A file already in the asked state (a task cut off after its file was done) is kept.
            boolean isLocked = SecureMedia.getMetaInfo(path, new byte[16]) == 0;
            ret = lock == isLocked ? 0 : lock ? SecureMedia.lock(path, path, background()) : SecureMedia.unlock(path, path);
        }
        Log.d(TAG, (lock ? "lock " : "unlock ") + id + " : " + ret);
        if (ret == 0) {
            // The row is re-read from the file, not from ret, so it matches what is on disk.
            readIsLock(id);
            // A rescan, because the file's content changed in place.
            MediaScannerConnection.scanFile(mContext, new String[] {path}, null, null);
        } else {
            // On failure the row stays as it was, and the id still leaves mPending below.
            Intent popup = new Intent(BR_POPUP);
            popup.putExtra("SafeLockManager.imageId", id);
            popup.putExtra("SafeLockManager.errTitle", lock ? R.string.lock_files : R.string.unlock_files);
            popup.putExtra("SafeLockManager.errMsg", R.string.failed_to_copy);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(popup);
        }
        synchronized (mPending) {
            // Removed only after the file work, so a process death during a task leaves its id
            // saved for recovery.
            mPending.remove(id);
            storeActiveTasks();
            left = mPending.size();
        }
        // Only the last task to finish sends the done broadcasts.
        if (left == 0) {
            notifyService(lock, 0, SAFELOCK_DONE, id);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(SAFELOCK_DONE));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BR_DASH_REFRESH));
        }
    }

    private void notifyService(boolean isLocking, int left, String action, int id) {
        Intent intent = new Intent(mContext, SafeLockService.class);
        intent.putExtra("notiTitle", mContext.getString(isLocking ? R.string.lock_files : R.string.unlock_files));
        intent.putExtra("notiDetail", String.valueOf(left));
        intent.putExtra("isLocking", isLocking);
        intent.putExtra("action", action);
        intent.putExtra("imageid", id);
        mContext.startService(intent);
    }

    /** The plain face that a locked image shows, which SecureMedia puts the thumbnail on. */
    private Bitmap background() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SecureMedia_Background.mk_background_image(mContext.getResources(), 0, null, null, out);
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }

    private void updateRow(int id, boolean locked, byte[] keyHash) {
        ContentValues values = new ContentValues();
        values.put("is_lock", locked ? 1 : 0);
        // On unlock the hash and locked_by are written as null, clearing both columns.
        values.put("lock_key_hash", keyHash);
        values.put("locked_by", locked ? mContext.getPackageName() : null);
        mContext.getContentResolver().update(CloudGatewayMediaStore.Images.Media.CONTENT_URI, values, "_id = ?",
                new String[] {String.valueOf(id)});
        sRecnentChangeCount++;
    }

    private String getPath(int id) {
        Cursor cursor = query("_id = ?", String.valueOf(id));
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
        } finally {
            cursor.close();
        }
    }

    /** Rows of the local device's images. */
    private Cursor query(String selection, String... args) {
        long localId = DataModelSLPF.getInstance().getLocalDevice().getId();
        // The local device id is appended after the caller's arguments, to match the order of the
        // placeholders: ("_id = ?", "7") becomes {"7", "3"} when the local device id is 3.
        String[] withDevice = Arrays.copyOf(args, args.length + 1);
        withDevice[args.length] = String.valueOf(localId);
        // The caller's selection is parenthesised so that an OR in it stays inside the device
        // filter.
        return mContext.getContentResolver().query(CloudGatewayMediaStore.Images.Media.CONTENT_URI,
                new String[] {"_id", "_data", "is_lock", "dup_id", "orientation"}, "(" + selection + ") AND device_id = ?", withDevice, null);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private void storeActiveTasks() {
        Set<String> lock = new HashSet<String>();
        Set<String> unlock = new HashSet<String>();
        for (Map.Entry<Integer, Boolean> task : mPending.entrySet()) {
            (task.getValue() ? lock : unlock).add(String.valueOf(task.getKey()));
        }
        // commit, not apply: the sets are on disk before this returns, so a process death right
        // after still finds them.
        prefs().edit().putStringSet(ACTIVE_LOCK_TASK_KEY, lock).putStringSet(ACTIVE_UNLOCK_TASK_KEY, unlock).commit();
    }

    /**
     * Synchronized on the manager, apart from mPending's lock, because the caller's thread and the
     * worker both change the set through a read, change and write.
     */
    private synchronized void addToPrefs(String key, int id, boolean add) {
        HashSet<String> set = getHashSetFromPrefs(key);
        if (set == null) {
            set = new HashSet<String>();
        }
        // Written only when the set actually changed.
        if (add ? set.add(String.valueOf(id)) : set.remove(String.valueOf(id))) {
            prefs().edit().putStringSet(key, set).commit();
        }
    }
}
