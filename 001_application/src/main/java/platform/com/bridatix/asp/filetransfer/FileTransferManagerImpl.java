/*
 * Coordinates every file transfer the application runs. Public entry points turn cursors, files,
 * file-browser selections or media sets into a FileTransferTask. schedule() submits the task to an
 * executor and adds it to activeTasks. The task reports back through stateChanged(), which
 * persists in-progress and completed records, moves failed tasks into retryCache, refreshes
 * notifications and informs registered listeners. Cancel and retry requests arrive as direct calls
 * or as local broadcasts; activeTasks and retryCache are guarded by the reentrant tasksLock.
 * In-progress transfers are mirrored into shared preferences so restartUnfinishedTransferSession()
 * can resubmit them after a restart.
 */
package platform.com.bridatix.asp.filetransfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.LruCache;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.filebrowser.ASPFileBrowserManager;
import platform.com.bridatix.asp.datamodel.filebrowser.ASPFileProviderFactory;
import platform.com.bridatix.asp.datamodel.filebrowser.CachedFileProvider;
import platform.com.bridatix.asp.datamodel.filebrowser.LocalASPFileSLPF;
import platform.com.bridatix.asp.datamodel.filebrowser.LocalFileBrowser;
import platform.com.bridatix.asp.dws.SaveFilesSession;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.util.CloudGatewayMediaSetHelper;
import platform.com.bridatix.asp.util.MFLStorageManagerSLPF;
import platform.com.bridatix.asp.util.UiUtilsSLPF;

import uicommon.com.bridatix.asp.util.CachedExecutorService;
import uicommon.com.bridatix.asp.util.Log;

public class FileTransferManagerImpl implements FileTransferManager, FileTransferTaskListener {
	/**
	 * Notification id for the notice about a transfer lost in an earlier run, posted by the
	 * constructor; schedule() cancels it under the same tag when a new transfer starts.
	 */
	private static final int PREVIOUS_TRANSFER_FAILED_NOTIFICATION_ID = 1;

	/**
	 * Preference key for the boolean that updateInProgressPref() keeps in step with
	 * isTransferInProgress(); if it is still true when a new manager is built, the previous
	 * process stopped during a transfer.
	 */
	private static final String FILE_TRANSFER_IN_PROGRESS = "fileTransferInProgress";
	/**
	 * Preference key for the JSON array text of unfinished transfers; writeInProgressTaskRecord()
	 * writes it and restartUnfinishedTransferSession() reads it and then clears it.
	 */
	private static final String FILE_TRANSFER_INFO_ARRAY = "fileTransferInfoArray";

    private final Context context;
	/**
	 * Id for the single auto-upload summary notification; every summary reuses it with
	 * COMPLETED_TRANSFER_NOTIFICATION_TAG, so a new summary replaces the old one.
	 */
	private final int notificationID = 2;
	/**
	 * Id for per-session transfer notifications; their tag carries the session id, so each session
	 * keeps its own entry while sharing this id.
	 */
	private final int fileTransferNotificationID = 3;
	private static final Logger logger = LoggerFactory.getLogger(FileTransferManagerImpl.class);
	/**
	 * Working directory handed to download and cloud-to-cloud tasks; the constructor creates it
	 * and cleanupCacheFiles() empties it.
	 */
	private final File cacheDir;
	/**
	 * Runs tasks whose options do not set transferImmediately, one at a time in submission order.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	/**
	 * Runs tasks with transferImmediately set, each on its own pooled thread, so they do not wait
	 * behind the serial queue.
	 */
	private final ExecutorService executorMultiService = Executors.newCachedThreadPool();
	/**
	 * Single worker for completed-record inserts, so the database writes leave the calling thread
	 * but still happen in the order they were queued.
	 */
	private final ExecutorService dbExecutorService = Executors.newSingleThreadExecutor();
	/**
	 * Used as a concurrent set: key and value are the same listener, so registering one twice
	 * keeps a single entry, and iteration tolerates concurrent registration.
	 */
	private final ConcurrentMap<FileTransferListener, FileTransferListener> listeners = new ConcurrentHashMap<FileTransferListener, FileTransferListener>();
	/**
	 * Guards activeTasks and retryCache. Reentrancy matters here: cancelAllForDevice() and
	 * cancelAllForAutoUpload() call cancel(), and schedule() calls stateChanged(), all while
	 * already holding this lock.
	 */
	private final Lock tasksLock = new ReentrantLock();
	/**
	 * Failed, non-interrupted tasks parked by stateChanged(), keyed by session id, at most 10.
	 * Only eviction destroys a task; an explicit remove(), as in retry() and
	 * innerCancelAutoRetry(), hands the task back alive so it can be reset and rescheduled or
	 * cancelled.
	 */
	private final LruCache<String, FileTransferTask> retryCache = new LruCache<String, FileTransferTask>(10)
	{
		@Override
		protected void entryRemoved(boolean evicted, String key, FileTransferTask oldValue, FileTransferTask newValue) {
			if (evicted) {
				oldValue.destroy();
			}
		}
	};
	/**
	 * Holds up to 20 save sessions by id. cleanup() runs on every removal, not only on eviction:
	 * this includes remove() in removeSaveFilesSession(), evictAll() in
	 * removeAllSaveFileSessions(), and replacement by put(). Sessions moved to
	 * removedSaveFileSessions have therefore already been cleaned up.
	 */
	private final LruCache<String, SaveFilesSession> saveFileSessions = new LruCache<String, SaveFilesSession>(20) {
		@Override
		protected void entryRemoved(boolean evicted, String key, SaveFilesSession oldValue, SaveFilesSession newValue) {
			oldValue.cleanup();
		}
	};

    /**
     *  sessions that were removed, kept so they can still be looked up afterwards
     */
	private final LruCache<String, SaveFilesSession> removedSaveFileSessions = new LruCache<String, SaveFilesSession>(20);
	/**
	 * Session ids recorded by putCanceledTask(); removeCanceledUploadTask() reports each id once
	 * and then drops it. The stored value carries no meaning.
	 */
	private final LruCache<String, Integer> canceledUploadSession = new LruCache<String, Integer>(10);
	/**
	 * Auto-upload tasks that ended in error, keyed by session id, at most 10.
	 * cancelAllForAutoUpload() cancels and clears them, and retryAutoUpload() drops a single
	 * entry.
	 */
	private final LruCache<String, FileTransferTask> errorOccurredCache = new LruCache<String, FileTransferTask>(10);
	/**
	 * Tasks submitted by schedule() and not yet reported as finished to stateChanged(). Read and
	 * written under tasksLock, except in the two isTransferInProgress methods.
	 */
	private final Set<FileTransferTask> activeTasks = new HashSet<FileTransferTask>();
    /**
     * In-memory copy of the persisted list of unfinished transfers; every change is written back
     * whole under FILE_TRANSFER_INFO_ARRAY.
     */
    private final JSONArray fileTransferInfoArray = new JSONArray();
    /**
     * Main-thread handler that runs the auto-upload summary, either immediately or after
     * AUTOUPLOAD_NOTIFICATION_SHOW_TIME.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Remembers posted notification tags and ids, so the oldest can be cancelled once more than 40
	 * are queued; see pushAndPop.
	 */
	private final NotificationQueue<Notified> mNotificationQueue = new NotificationQueue<Notified>(20 * 2);
	/**
	 * Last auto-upload notification built by sendTaskCompletedNotificationForAutoUpload();
	 * showAutoUploadNotification posts whatever is stored here at the moment it runs.
	 */
	private Notification autoUploadNotification;
    private final AutoUploadNotificationRunnable showAutoUploadNotification = new AutoUploadNotificationRunnable();

    /**
     * Posts the auto-upload summary on the main thread. The two flags record whether the result
     * that scheduled it was a completion or a cancel. In those cases the shared counters are reset
     * to zero when it runs, so the next burst of uploads starts a fresh count.
     */
    class AutoUploadNotificationRunnable implements Runnable {
		boolean completedAction = false;
		boolean canceledAction = false;

		public boolean isCompletedAction() {
			return completedAction;
		}

		public void setCompletedAction(boolean completedAction) {
			this.completedAction = completedAction;
		}

		public boolean isCanceledAction() {
			return canceledAction;
		}

		public void setCanceledAction(boolean canceledAction) {
			this.canceledAction = canceledAction;
		}

		@Override
        public void run() {
			if (completedAction || canceledAction) {
				// getAndSet reads and clears in one step, so a count added by another thread
				// between the read and the reset is not lost. Example: 3 completed and 1 canceled
				// log a total of 4, and both counters become 0.
				final int completedCount = autoUploadCompletedCount.getAndSet(0);
				final int canceledCount = autoUploadCanceledCount.getAndSet(0);
				final int lastCount = completedCount + canceledCount;
				logger.debug("showAutoUploadNotification: reset completed count of AutoUpload (" + lastCount + "(completed:" + completedCount + ",canceled:"
						+ canceledCount + ") -> 0)");
			}
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancel the previous notification of the same ID and remove the existing tag from the queue
			final Notified notified = mNotificationQueue.pushAndPop(new Notified(COMPLETED_TRANSFER_NOTIFICATION_TAG, notificationID));
			if (notified != null) {
				notificationManager.cancel(notified.getTag(), notified.getId());
			}

			// Posting with the same tag and id replaces any summary already shown instead of
			// adding another one.
			notificationManager.notify(COMPLETED_TRANSFER_NOTIFICATION_TAG, notificationID, autoUploadNotification);
        }
	}

    /**
     * Compile-time switch; the constructor's recovery notice and stateChanged()'s completion
     * notice are produced only while it is true.
     */
    public static final boolean USE_NOTIFICATION = true;
	/**
	 * Static, so completed and canceled auto-upload counts are shared by every manager instance in
	 * the process until the summary runnable resets them.
	 */
	private static AtomicInteger autoUploadCompletedCount = new AtomicInteger(0);
	private static AtomicInteger autoUploadCanceledCount = new AtomicInteger(0);
	/**
	 * Delay before the summary runs after a completed or canceled auto upload. Each new result,
	 * and each new auto-upload schedule(), removes the pending post, so the summary appears one
	 * minute after the last result of a burst.
	 */
	private static final long AUTOUPLOAD_NOTIFICATION_SHOW_TIME = TimeUnit.MINUTES.toMillis(1);
	/**
	 * Base tag for transfer notifications; per-session notifications append the session id, and
	 * the auto-upload summary uses the tag as is.
	 */
	private static final String COMPLETED_TRANSFER_NOTIFICATION_TAG = "com.bridatix.asp.filetransfer.FileTransferManagerImpl.TRANSFER_NOTIFICATION_TAG";
	private BroadcastReceiver cancelReceiver;
	private BroadcastReceiver retryReceiver;

	/**
	 * Tag and id pair that identifies one posted notification, which is enough to cancel it later.
	 */
	private static class Notified {
		private final String tag;
		private final int id;

		public Notified(String tag, int id) {
			this.tag = tag;
			this.id = id;
		}

		public String getTag() {
			return tag;
		}

		public int getId() {
			return id;
		}
	}

	/**
	 * Bounded FIFO of posted notifications. pushAndPop removes the head only when the size already
	 * exceeds the limit, so the list holds at most limit + 1 items. With limit 40, pushes 1 to 41
	 * return null and the 42nd returns the first item pushed.
	 */
	private static class NotificationQueue<E> extends LinkedList<E> {

		private static final long serialVersionUID = 1L;
		private final int limit;

		public NotificationQueue(int limit) {
			this.limit = limit;
		}

		public E pushAndPop(E object) {
			E removed = null;
			if (size() > limit) {
				removed = super.remove();
			}
			super.add(object);
			return removed;
		}
	}

	/**
	 * Creates the cache directory, optionally registers the cancel and retry receivers, and checks
	 * whether the last run left a transfer marked in progress. Callers that pass true must later
	 * call deRegisterReceiver() to unregister both receivers.
	 */
	public FileTransferManagerImpl(final Context context, final boolean registerBroadcastReceiver) {
		this.context = context;
		this.cacheDir = new File(MFLStorageManagerSLPF.getCacheDir(this.context), "filetransfer_cache");
		// The mkdirs() result is ignored, so a directory that already exists is accepted.
		this.cacheDir.mkdirs();

		if (registerBroadcastReceiver) {
			IntentFilter cancelFilter = new IntentFilter();
			cancelFilter.addAction("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
			cancelReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						// A missing sessionId extra gives null. In cancel(), null matches no
						// active task or save session, then reaches innerCancelAutoRetry(), where
						// a null id selects every auto-retrying task.
						String sessionId = bundle.getString("sessionId");
						boolean isDeleteSessionAfterCancel = bundle.getBoolean("isDeleteSessionAfterCancel", false);

						cancel(sessionId, isDeleteSessionAfterCancel);
					}
				}
			};
			LocalBroadcastManager.getInstance(context).registerReceiver(cancelReceiver, cancelFilter);

			IntentFilter retryFilter = new IntentFilter();
			retryFilter.addAction("com.bridatix.asp.filetransfer.FileTransferManager.RETRY");
			retryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						String sessionId = bundle.getString("sessionId");
						boolean isAutoUpload = bundle.getBoolean("isAutoUpload", false);
						// The isAutoUpload extra picks the path. Normal sessions are rescheduled
						// from retryCache; auto uploads are dropped from errorOccurredCache and
						// announced by broadcast.
						if (!isAutoUpload) {
							retry(sessionId);
						} else {
							retryAutoUpload(sessionId);
						}
					}
				}
			};
			LocalBroadcastManager.getInstance(context).registerReceiver(retryReceiver, retryFilter);
		}
	    if (USE_NOTIFICATION) {
			SharedPreferences preferences = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		    // True here means the flag was never cleared, so a transfer was running when the
		    // previous process stopped.
		    boolean wasInProgress = preferences.getBoolean(FILE_TRANSFER_IN_PROGRESS, false);
		    if (wasInProgress) {

			    NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    /**
				 * make a quick notification
			     */
			    Notification.Builder notiBuilder = new Notification.Builder(context)
					    .setSmallIcon(R.drawable.indicator_cloudmanager)
					    .setTicker(this.context.getResources().getString(R.string.transfer_error_title_msg))
					    .setContentTitle(this.context.getResources().getString(R.string.transfer_error_title_msg))
					    .setContentText(this.context.getResources().getString(R.string.previous_transfer_error_msg))
					    .setAutoCancel(true);
			    // The notice only informs the user; it has no content intent and clears itself
			    // when touched.
			    Notification noti = notiBuilder.build();
			    // cancel the previous notification of the same ID and remove the existing tag from the queue
			    final String tag = FileTransferManagerImpl.class.getName();
			    final Notified notified = mNotificationQueue.pushAndPop(new Notified(tag, PREVIOUS_TRANSFER_FAILED_NOTIFICATION_ID));
			    if (notified != null) {
				    mNM.cancel(notified.getTag(), notified.getId());
			    }

			    /**
			     *  show the notification
			     */
			    mNM.notify(tag, PREVIOUS_TRANSFER_FAILED_NOTIFICATION_ID, noti);

			    // No tasks exist yet, so isTransferInProgress() is false and this resets the
			    // stored flag. The notice is therefore shown once per interrupted run.
			    updateInProgressPref();
			    // Starts FileTransferService without extras.
			    notifyService();
	    	}
        }//if (USE_NOTIFICATION)
	}

	/**
	 * Resubmits transfers that writeInProgressTaskRecord() recorded as unfinished. The work runs
	 * on a shared background executor after a five-second pause. Each record becomes a fresh
	 * transfer through CloudGatewayFileTransferUtils, with multi-source and cloud targets allowed
	 * and the move flag taken from bMove.
	 */
	@Override
	public void restartUnfinishedTransferSession() {
		try {
			CachedExecutorService.getInstance().execute(new Runnable() {

				@Override
				public void run() {

					int targetDeviceId;
					long[] sourceMediaIds;
					CloudGatewayFileTransferUtils.TransferOptions options;

					try {
						Thread.sleep(5000);

						IASPApplication2 objApp = ServiceLocatorSLPF.get(IASPApplication2.class);

						SharedPreferences sp = objApp.getSharedPreferences("slpf_pref_20",
								Context.MODE_PRIVATE);
						// The saved list is read first, then overwritten with an empty string and
						// committed before parsing. A record that fails to parse or transfer is
						// therefore not replayed on the next start.
						String transferTaskInfoArray = sp.getString(FILE_TRANSFER_INFO_ARRAY, null);
						SharedPreferences pref = objApp.getApplicationContext().getSharedPreferences("slpf_pref_20",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(FILE_TRANSFER_INFO_ARRAY, "");
						editor.commit();

						if (!TextUtils.isEmpty(transferTaskInfoArray)) {
							Log.d("ftrestore", "fileTransferInfoArray : " + transferTaskInfoArray);
							JSONArray tasks = new JSONArray(transferTaskInfoArray);
							for (int i = 0; i < tasks.length(); i++) {
								Log.d("ftrestore", "incomplete transfer task : " + tasks.getJSONObject(i).toString());
								options = new CloudGatewayFileTransferUtils.TransferOptions();
								targetDeviceId = tasks.getJSONObject(i).getInt("targetDeviceId");
								int numberOfFiles = tasks.getJSONObject(i).getInt("numberOfFiles");
								// Records with zero files are skipped; writeInProgressTaskRecord()
								// never writes them anyway.
								if (numberOfFiles != 0) {
									sourceMediaIds = new long[numberOfFiles];
									for (int j = 0; j < numberOfFiles; j++) {
										// The keys sourceMediaId0, sourceMediaId1 and so on mirror
										// the names writeInProgressTaskRecord() uses. Example: a
										// record with numberOfFiles 2 yields an array of the
										// values under sourceMediaId0 and sourceMediaId1.
										sourceMediaIds[j] = tasks.getJSONObject(i).getLong("sourceMediaId" + String.valueOf(j));
									}
									options.allowCloudStorageTargetDevice = true;
									options.multiSource = true;
									options.deleteSourceFilesWhenTransferIsComplete = tasks.getJSONObject(i).getBoolean("bMove");
									CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(sourceMediaIds);
									CloudGatewayFileTransferUtils.getInstance(objApp.getApplicationContext()).transferFiles(mediaSet, targetDeviceId, options);
								}
							}
						}

					} catch (Exception e) {
						// Any failure, such as malformed JSON or a missing key, ends the loop, and
						// records after the failing one are not resubmitted.
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the cache directory at once. After five seconds, on a background thread, it deletes
	 * media rows whose is_loading is 1 or more and resets rows with a negative is_loading to 0. If
	 * emptying the directory throws, the exception is logged and the database pass is not queued.
	 */
	@Override
	public void cleanupCacheFiles() {
		try {
			FileUtils.cleanDirectory(cacheDir);

			CachedExecutorService.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(5000);
						final IASPApplication2 objApp = ServiceLocatorSLPF.get(IASPApplication2.class);
						// The service locator may return null, in which case the database pass is
						// skipped.
						if (objApp != null) {
							objApp.getApplicationContext().getContentResolver()
									.delete(CloudGatewayMediaStore.Files.CONTENT_URI, "is_loading"
											+ " >= ?", new String[]{"1"});

							ContentValues cv = new ContentValues();
							cv.put("is_loading", 0);
							objApp.getApplicationContext().getContentResolver()
									.update(CloudGatewayMediaStore.Files.CONTENT_URI, cv, "is_loading" + " < ?",
											new String[]{"0"});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (IOException e) {
			logger.warn("Trouble cleaning up cache directory {}", cacheDir, e);
		} catch (IllegalArgumentException e) {
			logger.warn("Trouble cleaning up cache directory {}", cacheDir, e);
		}
	}

	@Override
	public void registerListener(FileTransferListener listener) {
		listeners.put(listener, listener);
	}

	@Override
	public void unregisterListener(FileTransferListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Only valid after construction with registerBroadcastReceiver set to true; otherwise both
	 * receivers are null.
	 */
	public void deRegisterReceiver() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cancelReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(retryReceiver);
	}

	/**
	 * this method should be called in "tasksLock"
	 */
	private void innerCancelAutoRetry(String sessionId, DeviceSLPF fromDevice, String mediaId) {
		// Cancels auto-retrying tasks in retryCache; call only while holding tasksLock. With no
		// device and no media id, every such task matches. With a device only, downloads match
		// when it is one of their sources and other tasks when it is their target. With both, the
		// task's content id must contain "deviceId.mediaId". A media id without a device matches
		// nothing, and a non-null sessionId further restricts the match to that session.
		if (IASPApplication2.FILE_TRANSFER_WITH_AUTO_RETRY > 0) {
			// Iterating a snapshot lets retryCache.remove() run inside the loop.
			for (FileTransferTask task : retryCache.snapshot().values()) {
				if (task.checkDuringAutoRetry()) {
					boolean checkCancel = false;
					if (fromDevice == null && mediaId == null) {
						checkCancel = true;
					} else if (fromDevice != null && mediaId == null) {
						if (task.isDownload()) {
							checkCancel = task.getSourceDevices().contains(fromDevice);
						} else {
							checkCancel = (fromDevice.equals(task.getTargetDevice()));
						}
					} else if (fromDevice != null && mediaId != null) {
						final String cacheMediaID = fromDevice.getId() + "." + mediaId;
						final String allContentIds = task.getContentId();
						if (allContentIds.contains(cacheMediaID)) {
							logger.debug("::cancelMediaForDevice: FOUND: {}, {}", cacheMediaID, task);
							checkCancel = true;
						}
					}
					if (checkCancel) {
						if (sessionId == null || task.getSessionId().equals(sessionId)) {
							// A web storage source device that is not signed in gets cancel(false)
							// on the task first, then cancel(true) below.
							if (fromDevice != null && fromDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)
									&& !fromDevice.isWebStorageSignedIn()) {
								task.cancel(false);
							}
							// The task is removed before it is cancelled; explicit removal skips
							// the destroy() in entryRemoved.
							retryCache.remove(task.getSessionId());
							logger.info("::cancelAll-SysDBGTest-cancel task for session id=" + task.getSessionId());
							task.cancel(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Cancels every active task, every auto-retrying task and every save session. Active tasks
	 * leave activeTasks here only when isDeleteSessionAfterCancel is true; otherwise they stay
	 * until stateChanged() sees them finish.
	 */
	@Override
	public void cancelAll(boolean isDeleteSessionAfterCancel) {
		tasksLock.lock();
		try {
			// The copy lets activeTasks change during the loop, including through calls made back
			// into this manager.
			HashSet<FileTransferTask> activeTasksSnapshot = new HashSet<FileTransferTask>(this.activeTasks);
			for (FileTransferTask task : activeTasksSnapshot) {
				task.cancel(isDeleteSessionAfterCancel);
				if (isDeleteSessionAfterCancel) {
					activeTasks.remove(task);
				}
			}

			innerCancelAutoRetry(null, null, null);
			// Save sessions are not cancelled directly; each gets a CANCELED broadcast with the
			// same extras the cancel receiver reads.
			for (SaveFilesSession savesession : saveFileSessions.snapshot().values()) {
				Intent cancelIntent = new Intent();
				cancelIntent.setAction("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
				cancelIntent.putExtra("sessionId", savesession.getSessionId());
				cancelIntent.putExtra("isDeleteSessionAfterCancel", isDeleteSessionAfterCancel);
				LocalBroadcastManager.getInstance(context).sendBroadcast(cancelIntent);
			}
		}
		finally {
			tasksLock.unlock();
		}
	}

	/**
	 * A null device does nothing, and the local device cancels everything. For any other device,
	 * it cancels active downloads whose sources include it and other tasks whose target it is, by
	 * session id, then the matching auto-retry tasks.
	 */
	@Override
	public void cancelAllForDevice(final DeviceSLPF fromDevice) {
		if(fromDevice == null) {
			return;
		}
		if (fromDevice.isLocalDevice()) {
			cancelAll(false);
		} else {
			tasksLock.lock();
			try {
				HashSet<FileTransferTask> activeTasksSnapshot = new HashSet<FileTransferTask>(this.activeTasks);
				for (FileTransferTask task : activeTasksSnapshot) {
					Boolean checkDevice = false;
					if(task.isDownload()) {
						checkDevice = task.getSourceDevices().contains(fromDevice);
					} else {
						checkDevice = (fromDevice.equals(task.getTargetDevice()));
					}
					if (checkDevice) {
						cancel(task.getSessionId(), false);
					}
				}
				innerCancelAutoRetry(null, fromDevice, null);
			}
			finally {
				tasksLock.unlock();
			}
		}
	}

	/**
	 * Cancels the first active task whose content id contains "deviceId.mediaId", for example
	 * "7.1234" for device 7 and media id "1234", and returns without touching auto-retry tasks.
	 * Otherwise it checks auto-retry tasks with the same key. fromDevice must not be null, because
	 * its id is read before the lock.
	 */
	@Override
	public void cancelMediaForDevice(final DeviceSLPF fromDevice,
	                                 final String mediaId) {
		final String cacheMediaID = fromDevice.getId() + "." + mediaId;
		tasksLock.lock();
		try {
			HashSet<FileTransferTask> activeTasksSnapshot = new HashSet<FileTransferTask>(this.activeTasks);
			for (FileTransferTask task : activeTasksSnapshot) {
				final String allContentIds = task.getContentId();
				if (allContentIds.contains(cacheMediaID)) {
					logger.debug("::cancelMediaForDevice: FOUND: {}, {}", cacheMediaID, task);
					cancel(task.getSessionId(), false);
					// Returning inside try still runs the finally block, so the lock is released.
					return;
				}
			}
			innerCancelAutoRetry(null, fromDevice, mediaId);
		}
		finally {
			tasksLock.unlock();
		}
		// Logged whenever no active task matched, even if an auto-retry task was cancelled above.
		logger.trace("::cancelMediaForDevice: NOT FOUND: {}", cacheMediaID);
	}

	/**
	 * checks whether the session can be canceled or not.
	 */
	@Override
	public boolean checkCancelable(String sessionId) {
		// The result is false for an unknown session. Tasks with more than two files are always
		// cancelable; tasks with one or two files are cancelable only while progress is at most
		// 90. Example: a single file at 95 returns false, and at 90 it returns true.
		boolean bRet = false;

		tasksLock.lock();
		try {
			FileTransferTask taskToCancel = null;
			for (FileTransferTask task : this.activeTasks) {
				if (task.getSessionId().equals(sessionId)) {
					taskToCancel = task;
					break;
				}
			}
			if (taskToCancel == null) {
				bRet = false;
			}
			// Multi file can be canceled
			else if (taskToCancel.getNumberOfFiles() > 2) {
				bRet = true;
			}
			// Last 10% of a single file cannot be canceled
			else if (taskToCancel.getProgress() > 90) {
			}
			// Single file can be canceled
			else {
				bRet = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			tasksLock.unlock();
		}

		return bRet;
	}

	/**
	 * Cancels one session by id, looking first in activeTasks, then among save sessions, then
	 * among auto-retrying tasks; an auto-upload active task skips the auto-retry step. Runs under
	 * tasksLock, and the lock's reentrancy lets stateChanged() be called from inside.
	 */
	@Override
	public void cancel(String sessionId, boolean isDeleteSessionAfterCancel) {
		Log.i("INFO", "cancel task is 1, sessionId=" + sessionId);
		tasksLock.lock();
		try {
			FileTransferTask taskToCancel = null;
			for (FileTransferTask task : this.activeTasks) {
				if (task.getSessionId().equals(sessionId)) {
					taskToCancel = task;
					break;
				}
			}
			Log.i("INFO", "cancel task is 2, sessionId=" + sessionId);
			if (taskToCancel != null) {
				Log.i("INFO", "isDeleteSessionAfterCancel sessionId=" + sessionId);
				taskToCancel.cancel(isDeleteSessionAfterCancel);
				// A task that is no longer in progress and never started its transfer is passed to
				// stateChanged() here, so records, notifications and listeners are updated for it
				// now. The exception is a remote-cancelled task that is not an auto upload.
				if (!taskToCancel.isInProgress() && !taskToCancel.isTransferStarted()
						&& (!taskToCancel.isRemoteCancel() || taskToCancel.isAutoUpload())) {
					stateChanged(taskToCancel);
				}

				requestCancelToOtherDevices(taskToCancel);
			}
			else {
				// see if we can find a saveFilesTask.
				for (SaveFilesSession savesession : saveFileSessions.snapshot().values()) {
					if (savesession.getSessionId().equals(sessionId)) {
						Log.i("INFO", "cancelling savesession sessionId=" + sessionId);
						Intent cancelIntent = new Intent();
						cancelIntent.setAction("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
						cancelIntent.putExtra("sessionId", savesession.getSessionId());
						cancelIntent.putExtra("isDeleteSessionAfterCancel", isDeleteSessionAfterCancel);
						LocalBroadcastManager.getInstance(context).sendBroadcast(cancelIntent);
					}
				}
			}

			if (taskToCancel != null && taskToCancel.isAutoUpload()) {
                Log.i("INFO", "cancel task is null, sessionId=" + sessionId);
			}
			else {
				// With a null sessionId, every auto-retrying task matches in
				// innerCancelAutoRetry().
				innerCancelAutoRetry(sessionId, null, null);
			}
		}
		finally {
			tasksLock.unlock();
		}
		Log.i("INFO", "cancel task is 3, sessionId=" + sessionId);
	}

	private void requestCancelToOtherDevices(final FileTransferTask taskToCancel) {
	}

	/**
	 * Cancels active auto-upload tasks by session id and cancels auto-upload tasks in
	 * errorOccurredCache without deleting their sessions. It then empties that cache, including
	 * entries that were not auto uploads.
	 */
	@Override
	public void cancelAllForAutoUpload() {
		tasksLock.lock();
		try {
			HashSet<FileTransferTask> activeTasksSnapshot = new HashSet<FileTransferTask>(this.activeTasks);
			for (FileTransferTask task : activeTasksSnapshot) {
				if (task.isAutoUpload()) {
					cancel(task.getSessionId(), false);
				}
			}

			for (FileTransferTask task : errorOccurredCache.snapshot().values()) {
				if (task.isAutoUpload()) {
					task.cancel(false);
				}
			}
			removeAllErrorOccurredCache();
		}
		finally {
			tasksLock.unlock();
		}
	}

	/**
	 * Takes the failed task out of retryCache, resets it and schedules it again under the same
	 * session id. Returns null and logs when the id is unknown, for example after the entry was
	 * evicted past the 10-entry limit.
	 */
	@Override
	public FileTransferTask retry(final String sessionId) {
		tasksLock.lock();
		try {
			FileTransferTask retryTask = retryCache.remove(sessionId);
			if (retryTask != null) {
				retryTask.reset();
				logger.debug("::retry: transferId: {}, {}, retryCache.size: {}", sessionId, retryTask, retryCache.size());
				schedule(retryTask);
				return retryTask;
			}
			else {
				logger.warn("::retry: unknown transferId: {}, retryCache.size: {}", sessionId, retryCache.size());
			}
		}
		finally {
			tasksLock.unlock();
		}
		return null;
	}

	@Override
	public void notifyListeners(FileTransferInfo fileTransferInfo) {
		// keySet() of a ConcurrentHashMap is a live, weakly consistent view, so listeners may
		// register or unregister during the loop without an exception.
		Set<FileTransferListener> snapshot = listeners.keySet();
		for (FileTransferListener listener : snapshot) {
			listener.transferStateChanged(fileTransferInfo);
		}
	}

	@Override
	public void bytesTransferred(long numberOfBytes) {
		// no need to do anything here
	}

	/**
	 * Central callback for task progress. A finished task leaves activeTasks and is either kept in
	 * retryCache if it failed without interruption or recorded as completed once; a
	 * TRANSFER_COMPLETED broadcast and a notification follow. While in progress, the first call
	 * persists a restart record, and the first visible call starts the service and shows the
	 * in-progress notification. Every call ends by sending a FileTransferInfo snapshot to all
	 * listeners.
	 */
	@Override
	public void stateChanged(FileTransferTask task) {
		if (!task.isInProgress()) {
			// A remote cancel of a normal transfer is routed through cancel() first. cancel() does
			// not call back into stateChanged() for such a task, so this does not recurse.
			if (task.isRemoteCancel() && !task.isAutoUpload()) {
				cancel(task.getSessionId(), false);
			}
			// The task is dropped from the restart list before the lock, whatever the outcome, so
			// a finished or failed task is never resubmitted after a restart.
			removeInProgressTaskRecord(task.getSessionId());
			tasksLock.lock();
			try {
				activeTasks.remove(task);
				// Tasks that failed without being interrupted go to retryCache, which keeps them
				// for retry() and counts them in isTransferInProgress() while they auto-retry.
				// Interrupted tasks count as cancelled and get a completed record.
				if (task.errorOccurred() && !task.isInterrupted()) {
					retryCache.put(task.getSessionId(), task);
				}
				else {
					// The written flag stops repeated final reports from inserting more than one
					// row. Hidden transfers are never recorded, and sessions cancelled with
					// deletion are marked written without a row.
					if (!task.getHasWrittenComplete() && !task.isHideTransferStatus()) {
						if (!task.isDeleteSessionAfterCancel()) {
							writeCompletedTaskRecord(task);
						}
						else {
							task.setHasWrittenComplete(true);
						}
					}
				}

				// The stored flag is refreshed after the removal above, so it can turn false here.
				if (!task.isHideTransferStatus()) {
					updateInProgressPref();

					notifyService(task.isAutoUpload(), task.getOptions().deleteSourceFilesWhenTransferIsComplete);
				}
			}
			finally {
				tasksLock.unlock();
			}
			Intent broadcastIntent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETED");
			// getTargetDevice() must not be null here, because the broadcast carries its id.
			broadcastIntent.putExtra("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETE_DEVICE_ID", task.getTargetDevice().getId());
			LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
			mgr.sendBroadcast(broadcastIntent);
			
			/**
			 * send a transfer completed Notification
			 */
			if (USE_NOTIFICATION && !task.isHideTransferStatus() && !task.isAutoUpload()) {
				// Auto uploads and hidden transfers get no final notification from this method.
				sendTaskCompletedNotification(task);
			}
		}
		else {
			// task is still in progress - so lets write an in-progress task record
			if (!task.getHasWrittenInProgress()) {
				// Written at most once per task; schedule() triggers the first call before the
				// task runs.
				writeInProgressTaskRecord(task);
			}
			if (!task.getHasNotifiedServiceOfStart() && !task.isHideTransferStatus()) {
				task.setHasNotifiedServiceOfStart(true);
				notifyService(task.isAutoUpload(), task.getOptions().deleteSourceFilesWhenTransferIsComplete);

				// Show in-progress Notification
				if (Build.VERSION.SDK_INT != 19) {
                    // The in-progress notification is skipped on API level 19. Which method builds
                    // it depends on auto upload, and both end early unless isNotificationUse()
                    // accepts the state.
                    if (task.isAutoUpload()) {
                        sendTaskCompletedNotificationForAutoUpload(task);
                    } else {
                        sendTaskCompletedNotification(task);
                    }
				}
			}
		}

		// Built on every call, finished or not, so listeners see each progress step as well as the
		// final state.
		FileTransferInfo fileTransferInfo = new FileTransferInfo(task.getSessionId(), task.getNumberOfFiles(), task.getTotalBytesToTransfer(),
				task.getBytesTransferred(), task.getProgress(), task.isInProgress(), task.errorOccurred(), task.isInterrupted(), task.isDownload(),
				task.getDownloadedFiles(), task.isAutoUpload(), task.isDeviceFull(), task.isMaxFileSizeExceeded(), true,
				false, task.isTransferStarted(), task.isTargetOffline());
		notifyListeners(fileTransferInfo);
	}

	/**
	 * Sends a notification showing the state of the transfer. This is called while it's in progress and also
	 * once it completes
	 *
	 * @param task - the transfer session
	 */
	@Override
	public void sendTaskCompletedNotification(FileTransferSession task) {
		// Does nothing when IASPApplication2.IS_CLOUD_GATEWAY is set. A content intent for the
		// transfer list screen is prepared only when Log.isLoggable() is true, and a completed
		// transfer replaces it with one that opens the transferred contents. The notification is
		// posted under a tag ending in the session id, so each session updates its own entry.
		if (IASPApplication2.IS_CLOUD_GATEWAY) {
			return;
		}

		// save the pendingIntent for later use
		PendingIntent pendingContentIntent = null;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (com.bridatix.asp.common.util.Log.isLoggable()) {
			Intent notificationIntent = new Intent("com.samsung.android.sdk.slinkcloud.filetransfer.FileTransferList");
			String packageName = context.getPackageName();
			notificationIntent.setComponent(new ComponentName(packageName, "application.com.bridatix.asp.oldslpfui.FileTransferListActivity"));
			notificationIntent.putExtra("isAutoUpload", task.isAutoUpload());
			notificationIntent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", task.isUiAppTheme());
			pendingContentIntent = PendingIntent.getActivity(context, notificationIntent.hashCode(), notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		// Build the notification indicating the result of the transfer
		int contentTextId;
		int smallIconId;
		int tickerTextId;
		// See getTaskResult() for how the task's flags map to a state.
		ASPMediaStore.FileTransferState taskResult = getTaskResult(task);
		String taskDescription = null;
		boolean complete = false;
		switch (taskResult) {
			// In-progress and pending states reuse the completed strings. They are posted only
			// when isNotificationUse() allows it: a task that is not single-file and whose
			// currentFileIndex is not 0.
			case IN_PROGRESS:
			case PENDING:
                contentTextId = R.string.file_transfer_completed;
                smallIconId = R.drawable.indicator_cloudmanager;
                tickerTextId = R.string.file_transfer_completed;
				break;

            case COMPLETE:
                smallIconId = R.drawable.indicator_cloudmanager;

                tickerTextId = R.string.file_transfer_completed;
                if (task.isTransferTypeMove()) {
                    contentTextId = R.string.noti_files_move_complete;
                } else {
                    contentTextId = R.string.noti_files_copy_complete;
                }

                // in case of completion, we want to point the user to the transferred contents
                Intent notificationIntent = new Intent("com.samsung.android.sdk.slinkcloud.filetransfer.FileTransferList");
                String packageName = context.getPackageName();
                notificationIntent.setComponent(new ComponentName(packageName, "application.com.bridatix.asp.ui.ContentsActivity"));
                notificationIntent.putExtra("action", "FILE_TRANSFER_SERVICE");
                notificationIntent.putExtra("targetDeviceId", task.getTargetDevice().getId());
                notificationIntent.putExtra("transferTab", task.getTab());
                // The first file name is passed only for the IMAGE tab, and getTab() must not be
                // null.
                if (task.getTab().equals("IMAGE")) {
                    notificationIntent.putExtra("firstFileName", task.getFirstFileName());
                }
                pendingContentIntent = PendingIntent.getActivity(context, notificationIntent.hashCode(), notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                complete = true;
                break;

            case CANCELLED:
                contentTextId = R.string.noti_transfer_cancelled;
                smallIconId = R.drawable.indicator_cloudmanager;
                tickerTextId = R.string.quickpanel_transfer_cancel;
                break;

            case ERROR:
                smallIconId = R.drawable.indicator_cloudmanager;

                tickerTextId = R.string.transfer_error_title_msg;
                if (task.isTransferTypeMove()) {
                    contentTextId = R.string.noti_files_move_failed;
                } else {
                    contentTextId = R.string.noti_files_copy_failed;
                }
                break;

            default:
                // Not reached with the four states getTaskResult() returns; it rejects any other
                // enum value.
                throw new IllegalStateException("Expected task to be complete, but it was: " + taskResult.name());
        }

        // States that fail isNotificationUse() post nothing and do not start the service either.
        if (isNotificationUse(task, taskResult)) {
			notifyService(task.isAutoUpload());
			// The completed count is the total when complete, otherwise currentFileIndex minus
			// one. Example: 5 files with currentFileIndex 3 give 2 completed out of 5, and an
			// error at index 1 gives 0.
			int completedFiles = complete ? task.getNumberOfFiles() : task.getCurrentFileIndex() - 1;
			taskDescription = UiUtilsSLPF.buildFileTransferTaskDescription(task.getFirstFileName(), completedFiles, task.getNumberOfFiles(), false, task.isTransferTypeMove());

			logger.info("sendTaskCompletedNotification: fileTransfer " + taskResult.name());

			Resources resources = context.getResources();
			final Notification.Builder notiBuilder = new Notification.Builder(this.context);
			notiBuilder.setTicker(resources.getString(tickerTextId));
			notiBuilder.setContentTitle(taskDescription);
			notiBuilder.setContentText(resources.getString(contentTextId));
			notiBuilder.setSmallIcon(smallIconId);
			if (pendingContentIntent != null) {
				notiBuilder.setContentIntent(pendingContentIntent);
				notiBuilder.setAutoCancel(true);
			}
			notiBuilder.setOngoing(false);
			Notification noti = null;
			// On Jelly Bean or later the notification gets low priority and is built with build();
			// older releases use getNotification().
			if (UiUtilsSLPF.isJellyBeanOrLater()) {
				notiBuilder.setPriority(Notification.PRIORITY_LOW);
				noti = notiBuilder.build();
			}
			else {
				noti = notiBuilder.getNotification();
			}

			// cancel the previous notification of the same ID and remove the existing tag from the queue
			final String tag = COMPLETED_TRANSFER_NOTIFICATION_TAG + task.getSessionId();
			final Notified notified = mNotificationQueue.pushAndPop(new Notified(tag, fileTransferNotificationID));
			if (notified != null) {
				notificationManager.cancel(notified.getTag(), notified.getId());
			}

			// Posting under the same tag and fileTransferNotificationID replaces this session's
			// earlier in-progress notification.
			notificationManager.notify(tag, fileTransferNotificationID, noti);
        }
	}

	/**
	 * Builds the auto-upload summary and hands it to showAutoUploadNotification instead of posting
	 * it directly. Completed and canceled results increase static counters. The summary shows
	 * successes over the total seen so far, and a result that is neither counts one extra task.
	 */
	@Override
	public void sendTaskCompletedNotificationForAutoUpload(FileTransferSession task) {

		if (IASPApplication2.IS_CLOUD_GATEWAY) {
			return;
		}

		// save the pendingIntent for later use
		PendingIntent pendingContentIntent = null;

		if (com.bridatix.asp.common.util.Log.isLoggable()) {

			Intent notificationIntent = new Intent("com.samsung.android.sdk.slinkcloud.filetransfer.FileTransferList");
			notificationIntent.setComponent(new ComponentName(context.getPackageName(), "application.com.bridatix.asp.oldslpfui.FileTransferListActivity"));
			notificationIntent.putExtra("isAutoUpload", task.isAutoUpload());
			notificationIntent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", task.isUiAppTheme());
			pendingContentIntent = PendingIntent.getActivity(context, notificationIntent.hashCode(), notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		// Build the notification indicating the result of the transfer
		int smallIconId = R.drawable.indicator_cloudmanager;
		int tickerTextId = R.string.auto_uploading_completed;
		int contentTextId = R.string.auto_uploading_completed;
		ASPMediaStore.FileTransferState taskResult = getTaskResult(task);
		boolean complete = false;
		boolean cancel = false;
		switch (taskResult) {
			case IN_PROGRESS:
			case PENDING:
				contentTextId = R.string.file_transfer_completed;
				smallIconId = R.drawable.indicator_cloudmanager;
				tickerTextId = R.string.file_transfer_completed;
				// Auto uploads never notify while in progress or pending; only other tasks
				// continue past this point.
				if (task.isAutoUpload()) {
					return;
				}
				break;

            case COMPLETE:
                smallIconId = R.drawable.indicator_cloudmanager;
                tickerTextId = R.string.auto_uploading_completed;
                contentTextId = R.string.auto_uploading_completed;
                complete = true;
                break;

            case CANCELLED:
                smallIconId = R.drawable.indicator_cloudmanager;
                tickerTextId = R.string.auto_uploading_completed;
                contentTextId = R.string.auto_uploading_completed;
                cancel = true;
                break;

            case ERROR:
                smallIconId = R.drawable.indicator_cloudmanager;

                tickerTextId = R.string.auto_uploading_error;
                contentTextId = R.string.auto_uploading_error;
                break;

            default:
                throw new IllegalStateException("Expected task to be complete, but it was: " + taskResult.name());
        }

        if (!isNotificationUse(task, taskResult)) {
			return;
		}

		// For auto-upload tasks this returns without starting the service.
		notifyService(task.isAutoUpload());
		String taskDescription = null;

		int successCount = 0;
		if (complete) {
			successCount = autoUploadCompletedCount.incrementAndGet();
		}
		else {
			successCount = autoUploadCompletedCount.get();
		}

		int canceledCount = 0;
		if (cancel) {
			canceledCount = autoUploadCanceledCount.incrementAndGet();
		}
		else {
			canceledCount = autoUploadCanceledCount.get();
		}

		// Example: after two completions and one cancel, an ERROR result gives successCount 2,
		// canceledCount 1 and taskNum 4, because the failing task itself is added. A third
		// completion would instead give 3 out of 4.
		int taskNum = successCount + canceledCount;
		if (!complete && !cancel) {
			taskNum += 1;
		}

		taskDescription = UiUtilsSLPF.buildFileTransferTaskDescription(task.getFirstFileName(), successCount, taskNum, /*bMixedMedia*/false);

		logger.info("sendTaskCompletedNotification: autoUpload " + taskResult.name());

		Resources resources = context.getResources();
		final Notification.Builder notiBuilder = new Notification.Builder(this.context);
		notiBuilder.setTicker(resources.getString(tickerTextId));
		notiBuilder.setContentTitle(taskDescription);
		notiBuilder.setContentText(resources.getString(contentTextId));
		notiBuilder.setSmallIcon(smallIconId);
		if (pendingContentIntent != null) {
			notiBuilder.setContentIntent(pendingContentIntent);
			notiBuilder.setAutoCancel(true);
		}
		notiBuilder.setOngoing(false);
		Notification noti = null;
		if (UiUtilsSLPF.isJellyBeanOrLater()) {
			notiBuilder.setPriority(Notification.PRIORITY_LOW);
			noti = notiBuilder.build();
		}
		else {
			noti = notiBuilder.getNotification();
		}
		autoUploadNotification = noti;

		// Any pending summary is dropped first, so only the newest notification is posted; the
		// flags then decide whether the counters reset when it runs.
		mHandler.removeCallbacks(showAutoUploadNotification);
		showAutoUploadNotification.setCompletedAction(complete);
		showAutoUploadNotification.setCanceledAction(cancel);
		// Completed or canceled results wait one minute, which lets a burst of uploads collapse
		// into one summary; errors are shown at once.
		if (complete || cancel) {
			// after one minute
			mHandler.postDelayed(showAutoUploadNotification, AUTOUPLOAD_NOTIFICATION_SHOW_TIME);
		}
		else {
			// immediately
			mHandler.post(showAutoUploadNotification);
		}
	}

    /**
     * True for COMPLETE, CANCELLED and ERROR. For in-progress or pending, it is true only when the
     * task does not have exactly one file and currentFileIndex is not 0. Example: 3 files at index
     * 2 give true; 3 files at index 0, or any single-file task, give false.
     */
    private boolean isNotificationUse(final FileTransferSession session, final ASPMediaStore.FileTransferState task) {
		return task.equals(ASPMediaStore.FileTransferState.COMPLETE) || task.equals(ASPMediaStore.FileTransferState.CANCELLED) ||
				task.equals(ASPMediaStore.FileTransferState.ERROR) ||
				(session.getNumberOfFiles() == 1 || (session.getCurrentFileIndex() == 0 && session.getNumberOfFiles() != 1)) == false;
    }

	/**
	 * Order matters: in-progress wins over interrupted, and interrupted wins over error. Within
	 * in-progress, a started transfer maps to PENDING and one not yet started maps to IN_PROGRESS.
	 */
	private ASPMediaStore.FileTransferState getTaskResult(FileTransferSession task) {
        ASPMediaStore.FileTransferState taskResult;
		if (task.isInProgress()) {
            if (task.isTransferStarted()) {
                taskResult = ASPMediaStore.FileTransferState.PENDING;
            } else {
                taskResult = ASPMediaStore.FileTransferState.IN_PROGRESS;
            }
        } else if (task.isInterrupted()) {
			taskResult = ASPMediaStore.FileTransferState.CANCELLED;
		} else if (task.errorOccurred()) {
			taskResult = ASPMediaStore.FileTransferState.ERROR;
		} else {
			taskResult = ASPMediaStore.FileTransferState.COMPLETE;
		}
        return taskResult;
	}

    /**
     * @deprecated not used
     */
    @Deprecated
    private Cursor getAutoUploadCompletedTask() {
        String selection = "transferarchive" + "=? AND " + "state" + " IN (?)";
        Cursor cursor = context.getContentResolver().query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, selection, new String[] { "1",
                ASPMediaStore.FileTransferState.COMPLETE.toString() }, "endTime DESC");
        return cursor;
	}

	/**
	 * Queues one row in FileTransferSessions describing the finished session. The row is CANCELLED
	 * if the task was interrupted, COMPLETE otherwise, and carries timing, sizes, file counts and
	 * the target device name in extraInfo.
	 */
	private void writeCompletedTaskRecord(final FileTransferTask task) {
		final ContentValues values = new ContentValues();
		if (task.isInterrupted()) {
			ASPMediaStore.FileTransferState.CANCELLED.toContentValues(values);
		}
		else {
			ASPMediaStore.FileTransferState.COMPLETE.toContentValues(values);
		}
		values.put("uuid", task.getSessionId());
		values.put("createdTime", task.getCreatedTime());
		values.put("endTime", System.currentTimeMillis());
		// The source device id is 0 when there is no source device, that device's id when there is
		// one, and -98 when there are several.
		long sourceDeviceId = 0;
		Set<DeviceSLPF> sourceDevices = task.getSourceDevices();
		if (sourceDevices.size() > 1) {
			sourceDeviceId = -98L;
		}
		else if (sourceDevices.size() == 1) {
			sourceDeviceId = sourceDevices.iterator().next().getId();
		}
		values.put("sourceDeviceId", sourceDeviceId);
		values.put("targetDeviceId", task.getTargetDevice().getId());
		values.put("transferSize", task.getTotalBytesToTransfer());
		values.put("firstFileName", task.getFirstFileName());
		values.put("numFiles", task.getNumberOfFiles());
		values.put("transferarchive", task.isAutoUpload() ? 1 : 0);
		values.put("numFilesSkipped", task.getNumberOfSkippedFiles());
		values.put("currentTransferSize", task.getBytesTransferred());
		JSONObject extraInfo = new JSONObject();
		// If the JSON cannot be built, extraInfo is left out but the row is still inserted.
		try {
			extraInfo.put("targetDeviceName", task.getTargetDevice().getDisplayName());
			values.put("extraInfo", extraInfo.toString());
		}
		catch (JSONException e) {
			logger.error("writeCompletedTaskRecord: error occurred while writing extra info : " + e.getMessage());
		}

		// values is final and is not touched after this point, so the background insert sees the
		// complete set.
		dbExecutorService.execute(new Runnable() {

			@Override
			public void run() {
				context.getContentResolver().insert(ASPMediaStore.FileTransferSessions.CONTENT_URI, values);
			}
		});
		// Set before the insert has run, so a second final report through stateChanged() cannot
		// queue a duplicate row.
		task.setHasWrittenComplete(true);

		if (task.isAutoUpload() && !task.isInterrupted()) {
			logger.debug("writeCompletedTaskRecord: isAutoUpload");
		}
	}

	/**
	 * Appends a restart record for the task to fileTransferInfoArray and commits the whole array
	 * to preferences. It then marks the task so the record is written only once.
	 */
	private void writeInProgressTaskRecord(FileTransferTask task) {
		int numFiles = task.getNumberOfFiles();
		if (numFiles == 0) {
			// nothing to record
			return;
		}

		// lets write a "in-progress" task into SharedPreferences to support persistent file transfer
        JSONObject fileTransferInfo = new JSONObject();
        // A JSON error leaves a partly filled record, which is still appended and saved;
        // restartUnfinishedTransferSession() fails when it reaches the missing keys.
        try {
			fileTransferInfo.put("transferType", task.getTransferType());
            // save sessionId, targetDeviceId, numberOfFiles, sourceMediaIds
        	fileTransferInfo.put("sessionId", task.getSessionId());
            fileTransferInfo.put("targetDeviceId", task.getTargetDevice().getId());
            fileTransferInfo.put("numberOfFiles", numFiles);

			for (int i=0; i<numFiles; i++) {
	            Log.d("PersistentFileTransfer", "sourceMediaId : " + task.getSourceMediaId(i));
	            fileTransferInfo.put("sourceMediaId" + String.valueOf(i), task.getSourceMediaId(i));
			}
            fileTransferInfo.put("bMove", task.getOptions().deleteSourceFilesWhenTransferIsComplete);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
	    Log.d("persistentFileTransfer", "file transfer info : " + fileTransferInfo);
        fileTransferInfoArray.put(fileTransferInfo);
	    Log.d("persistentFileTransfer", "file transfer info array : " + fileTransferInfoArray.toString());
		SharedPreferences pref = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(FILE_TRANSFER_INFO_ARRAY, fileTransferInfoArray.toString());
		// commit() writes synchronously, so the record is stored before schedule() submits the
		// task.
		editor.commit();

		task.setHasWrittenInProgress(true);
	}

	/**
	 * Removes records whose sessionId matches and rewrites the stored array, even when nothing
	 * matched. Errors are printed and leave the stored value unchanged.
	 */
	private void removeInProgressTaskRecord(String sessionId) {
		// Need to remove the task from the SharedPreferences
		try {
			SharedPreferences pref = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
			for (int i = 0; i < fileTransferInfoArray.length(); i++) {
				Log.d("persistentFileTransfer", "completed transfer task : " + fileTransferInfoArray.getJSONObject(i).toString());
				// remove it if find the same sessionId
				if (fileTransferInfoArray.getJSONObject(i).getString("sessionId").equals(sessionId)) {
					fileTransferInfoArray.remove(i);
				}
            }
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(FILE_TRANSFER_INFO_ARRAY, fileTransferInfoArray.toString());
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a task. It marks the task in progress and reports that through stateChanged(), which
	 * updates the restart record and listeners. It then submits the task to the serial or pooled
	 * executor, chosen by transferImmediately, and adds it to activeTasks. All of this runs under
	 * tasksLock, so a worker that finishes quickly and reports through stateChanged() waits for
	 * the lock until the task is in activeTasks.
	 */
	private void schedule(FileTransferTask task) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new transfer clears the notice about a transfer lost in an earlier run.
        notificationManager.cancel(FileTransferManagerImpl.class.getName(), PREVIOUS_TRANSFER_FAILED_NOTIFICATION_ID);

		tasksLock.lock();
		try {
			task.setInProgress(true);
			stateChanged(task);

            Future<?> future;
            if (task.getOptions().transferImmediately) {
                future = executorMultiService.submit(task);
            } else {
                future = executorService.submit(task);
            }
			// The future is stored on the task before it joins activeTasks; the task may already
			// be running on a worker at this point.
			task.setFuture(future);
			activeTasks.add(task);

			task.sendStatusBroadcastForNativeApplication(0);

			updateInProgressPref();

			// now if we aren't hiding transfer status we will inform the user that it's started
			if (!task.isHideTransferStatus()) {
				task.setHasNotifiedServiceOfStart(true);

				notifyService(task.isAutoUpload(), task.getOptions().deleteSourceFilesWhenTransferIsComplete);
			}

			// A new auto upload drops any summary waiting to be shown. The counters are not reset,
			// so the next summary includes the earlier results.
			if (task.isAutoUpload()) {
                mHandler.removeCallbacks(showAutoUploadNotification);
            }
		}
		finally {
			tasksLock.unlock();
		}
	}

	/**
	 * Starts FileTransferService without extras for any kind of transfer; it does nothing when
	 * IS_CLOUD_GATEWAY is set.
	 */
	private void notifyService() {
		if (IASPApplication2.IS_CLOUD_GATEWAY) {
			return;
		}

		Context appContext = context.getApplicationContext();
		Intent serviceIntent = new Intent(appContext, FileTransferService.class);
		context.startService(serviceIntent);
	}

	/**
	 * Same as notifyService() but skips auto uploads.
	 */
	private void notifyService(boolean isAutoUpload) {
		if (isAutoUpload) {
			return;
		}

		if (IASPApplication2.IS_CLOUD_GATEWAY) {
			return;
		}

		Context appContext = context.getApplicationContext();
		Intent serviceIntent = new Intent(appContext, FileTransferService.class);
		context.startService(serviceIntent);
	}
    /**
     * Also skips auto uploads, and adds the move flag as the bMove extra.
     */
    private void notifyService(boolean isAutoUpload, boolean bMove) {
        if (isAutoUpload) {
            return;
        }

        if (IASPApplication2.IS_CLOUD_GATEWAY) {
            return;
        }

        Context appContext = context.getApplicationContext();
        Intent serviceIntent = new Intent(appContext, FileTransferService.class);
        serviceIntent.putExtra("bMove", bMove);
        context.startService(serviceIntent);
    }

	/**
	 * Used for auto-upload save sessions: it clears the auto-upload summary currently shown and
	 * starts the service with isAutoUpload set.
	 */
	private void notifyServiceWithData() {
		if (IASPApplication2.IS_CLOUD_GATEWAY) {
			return;
		}

		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(COMPLETED_TRANSFER_NOTIFICATION_TAG, notificationID);

		Context appContext = context.getApplicationContext();
		Intent serviceIntent = new Intent(appContext, FileTransferService.class);
		serviceIntent.putExtra("isAutoUpload", true);
		context.startService(serviceIntent);
	}

	/**
	 * Downloads a single cursor row. The cursor must be able to move to position; otherwise a
	 * RuntimeException is thrown before any task is built.
	 */
	@Override
	public FileTransferTask download(Cursor cursor, int position, OnScanCompletedListener onScanCompletedListener, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::download(cursor, position, scanListener, options)");
		boolean moved = cursor.moveToPosition(position);
		if (!moved) {
			throw new RuntimeException("Failed to move cursor to position " + position);
		}
		DownloadTask downloadTask = new DownloadTask(context, this, onScanCompletedListener, cacheDir, options);
		downloadTask.addTask(cursor, true);
		schedule(downloadTask);
		return downloadTask;
	}

	@Override
	public FileTransferTask downloadAll(Cursor cursor, DeviceSLPF fromDevice, OnScanCompletedListener scanListener, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::downloadAll(cursor, fromDevice:{}, scanListener, options)", fromDevice.getDisplayName());
		// The local device is always the target, and transferAll() picks the task type from the
		// device pair.
		return transferAll(cursor, fromDevice, getLocalDevice(), scanListener, options, /*isController*/true);
	}

	private DeviceSLPF getLocalDevice() {
		return DataModelSLPF.getInstance().getLocalDevice();
	}

	@Override
	public FileTransferTask upload(File fileToUpload, int mediaType, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::upload(fileToUpload, mediaType:{}, targetDevice:{},  options)", mediaType, targetDevice);
		UploadTask uploadTask = new UploadTask(context, targetDevice, this, options);
		uploadTask.addTask(fileToUpload, mediaType);
		schedule(uploadTask);
		return uploadTask;
	}

	@Override
	public FileTransferTask retryUpload(File fileToUpload, int mediaType, DeviceSLPF targetDevice, String premadeSession, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::retryUpload(fileToUpload, mediaType:{}, targetDevice:{}, sessionId:{}, options)", mediaType, targetDevice,
				premadeSession);
		UploadTask uploadTask = new UploadTask(context, targetDevice, this, premadeSession, options);
		uploadTask.addTask(fileToUpload, mediaType);
		schedule(uploadTask);
		return uploadTask;
	}

	@Override
	public FileTransferTask transferAll(Cursor cursor, final DeviceSLPF sourceDevice, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options, boolean bIsController) {
		logger.trace("Enter ::transferAll(cursor, sourceDevice:{}, targetDevice:{}, options, isController:{})", sourceDevice, targetDevice, bIsController);
		return transferAll(cursor, sourceDevice, targetDevice, /*onScanCompletedListener*/null, options, bIsController);
	}

	/**
	 * Builds a task for the device pair, adds every cursor row and schedules it. An empty cursor
	 * throws IllegalArgumentException, so no empty task is scheduled from here, and the cursor is
	 * left past its last row.
	 */
	private FileTransferTask transferAll(Cursor cursor, final DeviceSLPF sourceDevice, DeviceSLPF targetDevice, OnScanCompletedListener onScanCompletedListener, CloudGatewayFileTransferUtils.TransferOptions options, boolean bIsController) throws IllegalArgumentException {
		logger.trace("Enter ::transferAll(cursor, sourceDevice:{}, targetDevice:{}, onScanCompletedListener, options,isController:{})", sourceDevice, targetDevice, bIsController);
		if (cursor.getCount() == 0) {
			throw new IllegalArgumentException(cursor + " is empty");
		}

		FileTransferTask task = buildFileTransferTask(sourceDevice, targetDevice, onScanCompletedListener, options, bIsController, null);

		if (cursor.moveToFirst()) {
			do {
				task.addTask(cursor, true);
			}
			while (cursor.moveToNext());
		}

		schedule(task);
		return task;
	}

	/**
	 * Chooses the task class from the device pair. Both local gives LocalDeviceCopyTask, a local
	 * target gives a download, and a local source gives an upload that syncs when complete. Every
	 * other pair, web storage to web storage included, gives a C2CTransferTask that syncs when
	 * complete.
	 */
	private FileTransferTask buildFileTransferTask(final DeviceSLPF sourceDevice, DeviceSLPF targetDevice, OnScanCompletedListener onScanCompletedListener,
	                                               CloudGatewayFileTransferUtils.TransferOptions options, boolean bIsController, String strPremadeSession) {
		logger.trace("Enter ::buildFileTransferTask(sourceDevice:{}, targetDevice:{}, onScanCompletedListener, options, bIsController:{})", sourceDevice, targetDevice, bIsController);
		final FileTransferTask task;
		if (targetDevice.isLocalDevice() && sourceDevice.isLocalDevice()) {
			task = new LocalDeviceCopyTask(context, targetDevice, this, options);
		} else if (targetDevice.isLocalDevice()) {
			// download
			task = new DownloadTask(context, this, onScanCompletedListener, cacheDir, options, strPremadeSession);
			task.setTransferType(bIsController, /*download*/true, /*isDeleteFiles*/false);
		} else if (sourceDevice.isLocalDevice()) {
			// upload
			task = new UploadTask(context, targetDevice, this, strPremadeSession, options);
			task.setSyncWhenComplete(true);
			task.setTransferType(bIsController, /*download*/false, /*isDeleteFiles*/false);
		} else if (sourceDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE) && targetDevice.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
			task = new C2CTransferTask(context, targetDevice, this, onScanCompletedListener, cacheDir, options, strPremadeSession);
			task.setSyncWhenComplete(true);
		} else {
			task = new C2CTransferTask(context, targetDevice, this, onScanCompletedListener, cacheDir, options, strPremadeSession);
			task.setSyncWhenComplete(true);
		}
		return task;
	}

	/**
	 * Chooses the task for a media set. A local target always gives a download, and the source is
	 * not looked up. Otherwise the source comes from the media set; null means the set spans
	 * several devices, which is allowed only with options.multiSource and otherwise throws
	 * IllegalArgumentException. The media set's client app id is copied onto every task.
	 */
	private FileTransferTask buildFileTransferTask(CloudGatewayMediaSet mediaSet, final DeviceSLPF targetDevice, OnScanCompletedListener onScanCompletedListener,
	                                               CloudGatewayFileTransferUtils.TransferOptions options, boolean bIsController, String strPremadeSession) {
		logger.trace("Enter ::buildFileTransferTask(mediaSet:{}, targetDevice:{}, onScanCompletedListener, options, bIsController:{})", mediaSet, targetDevice, bIsController);
		final FileTransferTask task;
		DeviceSLPF sourceDevice;
		if (targetDevice.isLocalDevice()) {
			task = new DownloadTask(context, this, onScanCompletedListener, cacheDir, options, strPremadeSession);
			task.setTransferType(bIsController, /*download*/true, /*isDeleteFiles*/false);
		}
		else {
			CloudGatewayMediaSetHelper slinkMediaSetHelper = new CloudGatewayMediaSetHelper();
			sourceDevice = slinkMediaSetHelper.getSourceDevice(context.getContentResolver(), mediaSet, DataModelSLPF.getInstance());
			logger.trace("::buildFileTransferTask() : sourceDevice:{}", sourceDevice);
			if (sourceDevice == null) {
				// multiple source devices
				if(options.multiSource) {
				task = new C2CTransferTask(context, targetDevice, this, onScanCompletedListener, cacheDir, options, strPremadeSession);
				} else {
					throw new IllegalArgumentException("can't upload or 3box transfer from multiple source devices");
				}
			}
			else if (sourceDevice.isLocalDevice()) {
				// upload
				task = new UploadTask(context, targetDevice, this, strPremadeSession, options);
				task.setTransferType(bIsController, /*download*/false, /*isDeleteFiles*/false);
			}
			else {
				// web storage to web storage or device to device
				task = new C2CTransferTask(context, targetDevice, this, onScanCompletedListener, cacheDir, options, strPremadeSession);
			}
			task.setSyncWhenComplete(true);
		}
		logger.trace("::buildFileTransferTask() : ClientAppId:{}", mediaSet.getCloudGatewayPlatformClientAppId());
		task.setCloudGatewayPlatformClientAppId(mediaSet.getCloudGatewayPlatformClientAppId());
		return task;
	}

	@Override
	public FileTransferTask downloadAllSelected(ContentAdapter<?> contentAdapter, DeviceSLPF fromDevice, OnScanCompletedListener onScanCompletedListener, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::downloadAllSelected(contentAdapter, fromDevice:{}, onScanCompletedListener, options)", fromDevice);
		// Uses the adapter's selection cursor, so an empty selection throws
		// IllegalArgumentException from transferAll().
		return transferAll(contentAdapter.getSelectionCursor(), fromDevice, this.getLocalDevice(), onScanCompletedListener, options, /*isController*/true);
	}

	@Override
	public FileTransferTask downloadCloudFiles(List<StorageGatewayFileInfo> storageGatewayFileInfos, final DeviceSLPF sourceDevice, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::downloadCloudFiles(storageGatewayFileInfos, sourceDevice, options)");
		// Every file info is added with the same source device; an empty list schedules a task
		// with no files.
		DownloadTask downloadTask = new DownloadTask(context, this, /*OnScanCompletedListener*/null, cacheDir, options);
		for (StorageGatewayFileInfo storageGatewayFileInfo : storageGatewayFileInfos) {
			downloadTask.addTask(storageGatewayFileInfo, sourceDevice);
		}
		schedule(downloadTask);
		return downloadTask;
	}

	@Override
	public void download(CloudGatewayMediaSet mediaSet, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::download(mediaSet, options)");
		DataModelSLPF dataModel = DataModelSLPF.getInstance();
		// The built task is discarded, and failures are only logged by transfer().
		transfer(mediaSet, dataModel.getLocalDevice(), options);
	}

	@Override
	public FileTransferTask download(CloudGatewayMediaSet mediaSet, OnScanCompletedListener scanListener, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::download(mediaSet, OnScanCompletedListener, options)");
		DataModelSLPF dataModel = DataModelSLPF.getInstance();
		return transfer(mediaSet, dataModel.getLocalDevice(), scanListener, options, /*strPremadeSession*/null);
	}

	/**
	 * Returns null when buildFileTransferTask() rejects the media set, after logging the
	 * IllegalArgumentException.
	 */
	@Override
	public FileTransferTask upload(CloudGatewayMediaSet mediaSet, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::upload(mediaSet, targetDevice:{}, options)", targetDevice);
		FileTransferTask uploadTask = null;
		try {
			uploadTask = transfer(mediaSet, targetDevice, /*scanListener*/null, options, /*strPremadeSession*/null);
		} catch (IllegalArgumentException e) {
			logger.error("upload IllegalArgumentException", e);
		}
		return uploadTask;
	}

	@Override
	public void transfer(CloudGatewayMediaSet mediaSet, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options) {
		logger.trace("Enter ::transfer(mediaSet, targetDevice:{}, options)", targetDevice);
		try {
			transfer(mediaSet, targetDevice, /*scanListener*/null, options, /*strPremadeSession*/null);
		} catch (IllegalArgumentException e) {
			logger.error("transfer IllegalArgumentException", e);
		}
	}

	@Override
	public void transfer(CloudGatewayMediaSet mediaSet, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options, String strPremadeSession) {
		logger.trace("Enter ::transfer(mediaSet, targetDevice:{}, options)", targetDevice);
		try {
			transfer(mediaSet, targetDevice, /*scanListener*/null, options, strPremadeSession);
		} catch (IllegalArgumentException e) {
			logger.error("transfer IllegalArgumentException", e);
		}
	}

	/**
	 * Shared path for the media-set entry points: build the task with this manager as controller,
	 * then fill and schedule it.
	 */
	private FileTransferTask transfer(CloudGatewayMediaSet mediaSet, DeviceSLPF targetDevice, OnScanCompletedListener scanListener, CloudGatewayFileTransferUtils.TransferOptions options, String strPremadeSession) {
		logger.trace("Enter ::transfer(mediaSet, targetDevice:{}, scanListener, options)", targetDevice);
		FileTransferTask task = buildFileTransferTask(mediaSet, targetDevice, scanListener, options, /*bIsController*/true, strPremadeSession);
		transfer(task, mediaSet);
		return task;
	}

	/**
	 * Converts a media set of local file paths into a file-browser media set over device id 1L,
	 * listing files by storage gateway id, with include set and newest first. The parent directory
	 * comes from the first path only. Example: "/sdcard/DCIM/a.jpg" gives parent "/sdcard/DCIM"; a
	 * path whose only slash is at index 0, or that has none, leaves the parent null.
	 */
	public static CloudGatewayMediaSet transformFromLocalFilePathToFileBrowserSet(CloudGatewayMediaSet orgMediaSet) {
		String[] localFilePaths = orgMediaSet.getLocalFilePaths();
		String[] fileSelections = new String[localFilePaths.length];
		String strParentDirID = null;

		Log.i("FTT", "transformFromLocalFilePathToFileBrowserSet start");
		for (int nCnt = 0; nCnt < localFilePaths.length; nCnt++) {
			if (nCnt == 0) {
				final int nLastIndex = localFilePaths[0].lastIndexOf("/");
				if (nLastIndex > 0) {
					strParentDirID = localFilePaths[0].substring(0, nLastIndex);

					LocalASPFileSLPF aspFile = new LocalASPFileSLPF(new File(strParentDirID));
					strParentDirID = LocalFileBrowser.getStorageGatewayId(aspFile);
				}
			}

			LocalASPFileSLPF aspFile = new LocalASPFileSLPF(new File(localFilePaths[nCnt]));
			fileSelections[nCnt] = LocalFileBrowser.getStorageGatewayId(aspFile);

			Log.i("FTT", "transformFromLocalFilePathToFileBrowserSet strParentDirID=" + strParentDirID + ",fileSelections=" + fileSelections[nCnt]);
		}

		return CloudGatewayMediaSet.createFromFileBrowserIds(1L, strParentDirID, fileSelections, /*include*/true, "last_modified"
				+ " DESC");
	}

	/**
	 * Fills the task from one of three kinds of media set and then schedules it. Local file paths
	 * become local files or directories, and a file-list URI is resolved through a loaded file
	 * browser. Any other set is queried row by row, with a media store fallback for uploads that
	 * found nothing. The task is scheduled even if nothing was added.
	 */
	private void transfer(final FileTransferTask task, CloudGatewayMediaSet mediaSet) {
		logger.trace("Enter FileTransferManagerImpl::transfer(task, mediaSet).....>>");
		final DataModelSLPF datamodel = DataModelSLPF.getInstance();
		if (mediaSet.isLocalFilePathsMediaSet()) {
			logger.trace("Enter FileTransferManagerImpl::transfer(task, mediaSet), localFilePathsMediaSet");
			// Local paths are always attributed to device id 1L, the same id
			// transformFromLocalFilePathToFileBrowserSet() uses.
			final DeviceSLPF sourceDevice = datamodel.getDeviceById(1L);
			for (String filePath : mediaSet.getLocalFilePaths()) {
				logger.debug("transfer(task, mediaSet), local file path = " + filePath);
				ASPFile file = new LocalASPFileSLPF(new File(filePath));
				if (!file.isDirectory()) {
					logger.trace("transfer(task, mediaSet), NOT Directory");
					task.addTask(file, sourceDevice);
				} else {
					logger.trace("transfer(task, mediaSet), Directory");
					// Directories use the four-argument addTask() with the directory name and no
					// intermediate directories.
					task.addTask(file, sourceDevice, file.getName(), /* intermediateDirectories */null);
				}
			}
		} else if (CloudGatewayMediaStore.FileBrowser.FileList.isFileListUri(mediaSet.getUri())) {
            final DeviceSLPF sourceDevice = datamodel.getDeviceById(CloudGatewayMediaStore.FileBrowser.FileList.getDeviceIdFromUri(mediaSet
                    .getUri()));
			logger.trace("FileTransferManagerImpl::transfer():sourceDevice:{}", sourceDevice);
			String storageDirectoryId = CloudGatewayMediaStore.FileBrowser.FileList.getDirectoryIdFromUri(mediaSet.getUri());
			ASPFileSortType sortType = ASPFileSortType.getSortTypeFromCursorSortOrder(mediaSet.getSortOrder());
			ASPFileBrowserManager.ASPFileBrowserReference fileBrowserRef = null;
			int nCheckFileCount = 0;
			
			if (sortType == null) {
				sortType = ASPFileSortType.getDefaultSortType();
			}
			
			Log.i("INFO", "transfer using filebrowser mediaset!");
			
			try {
				boolean bCachedFileList = true;
				final ASPFileProvider fileProvider = ASPFileProviderFactory.getFileProviderForDevice(context, sourceDevice);

                // Cached providers of web storage devices are switched to a non-blocking browser
                // before the directory is loaded.
                if (fileProvider instanceof CachedFileProvider && sourceDevice.getWebStorageType() != null) {
                    CachedFileProvider newProvider = (CachedFileProvider) fileProvider;
                    newProvider.setNonBlockingBrowser();
                }

                fileBrowserRef = ASPFileBrowserManager.getInstance().getLoadedFileBrowser2(fileProvider, storageDirectoryId, sortType, null, bCachedFileList, null);

				if (fileBrowserRef != null) {
					// The ids are copied before sorting, so sorting cannot reorder the array
					// getIds() returned; binarySearch needs the sorted copy.
					String[] sortedIds = mediaSet.getIds().clone();
					Arrays.sort(sortedIds);
					ASPFileBrowser<?> fileBrowser = fileBrowserRef.getFileBrowser();

					int count = fileBrowser.getCount();
					Log.i("INFO", "file cnt=" + count);
					for (int ix = 0; ix < count; ix++) {
						final ASPFile file = fileBrowser.getFile(ix);
						if (!file.isDirectory()) {
							String fileId = fileProvider.getStorageGatewayFileId(file);
							Log.i("INFO", "file id=" + fileId);
							// An entry is selected when its found-in-list result equals isInclude:
							// with include, listed ids are taken; with exclude, every unlisted
							// entry is taken. Example: ids {"b","a"} sort to ["a","b"], and file
							// "a" is added when include is true and skipped when it is false.
							if ((Arrays.binarySearch(sortedIds, fileId) >= 0) == mediaSet.isInclude()) {
								task.addTask(file, sourceDevice);
								nCheckFileCount++;

								Log.i("INFO", "file:nCheckFileCount=" + nCheckFileCount);
							}
						}
						else {
							String directoryId = fileProvider.getStorageGatewayFileId(file);
							Log.i("INFO", "dir id=" + directoryId);
							if ((Arrays.binarySearch(sortedIds, directoryId) >= 0) == mediaSet.isInclude()) {
								directoryId = fileProvider.getStorageGatewayFileId(file);
								task.addTask(file, sourceDevice, file.getName(), /* intermediateDirectories */null);
								nCheckFileCount++;

								Log.i("INFO", "directory:task.nFolderNumber=" + task.nFolderNumber);
							}
						}
						
						// With include set, the scan stops once as many entries have been added as
						// ids were listed; exclude sets always scan the whole directory.
						if (mediaSet.isInclude() && nCheckFileCount >= sortedIds.length) {
							break;
						}
					}
				}
			} catch (Exception e) {
				logger.error("Unable to initiate FileBrowser based transfer for:" + mediaSet, e);
			}
			finally {
				// The browser reference is released even when loading or scanning throws.
				if (fileBrowserRef != null) {
					ASPFileBrowserManager.getInstance().releaseLoadedFileBrowser(fileBrowserRef, sourceDevice.getId(), storageDirectoryId, sortType,
                            null, null);
				}
				try {
					// A task that received no files still gets the source device, so later device
					// checks on it see a source.
					if (task.getSourceDevices().size() == 0) {
						task.addSourceDevice(sourceDevice);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//from Files
			task.mFromFileTab = true;
		}
		else {
			boolean isCloudGatewayUri = mediaSet.isCloudGatewayUri();
			// A single-element array lets the anonymous handler set the flag from inside the
			// callback.
			final boolean[] recordsFound = new boolean[1];
			recordsFound[0] = false;

			Log.i("INFO", "transfer using unknown mediaset!");

			CloudGatewayMediaSetHelper slinkMediaSetHelper = new CloudGatewayMediaSetHelper();
			slinkMediaSetHelper.runQueries(context.getContentResolver(), mediaSet, /*sort order*/null,
                    new CloudGatewayMediaSetHelper.CursorRowHandler() {
				@Override
				public boolean handleCursorRow(Cursor cursor) {
                    logger.trace("Enter FileTransferManagerImpl::CursorRowHandler::handleCursorRow(cursor)");
					task.addTask(cursor, isCloudGatewayUri);
					recordsFound[0] = true;
					return true;
				}
			});

			// Only uploads fall back to the media store query, and only when the first query
			// produced no rows and the set is a media store set.
			if (!recordsFound[0] && (task instanceof UploadTask) && slinkMediaSetHelper.isMediaStoreSet(mediaSet)) {
				slinkMediaSetHelper.runMediaStoreQueries(context.getContentResolver(), mediaSet.getIds(),
                        /*sort order*/null, new CloudGatewayMediaSetHelper.CursorRowHandler() {
					@Override
					public boolean handleCursorRow(Cursor cursor) {
						Log.i("INFO", "transfer using mediastore mediaset");
						task.addTask(cursor, false);
						return true;
					}
				});
			}
		}
		// onBuildTaskEnd() runs before schedule(), so the task is fully built when it starts.
		if (task != null) {
			task.mIsFileList = true;
			task.onBuildTaskEnd();
			this.schedule(task);
		}
		if (task != null && task.isAutoUpload()) {
			// Starting an auto upload clears the whole errorOccurredCache.
			removeAllErrorOccurredCache();
		}
	}

	@Override
	public <T extends ASPFile> FileTransferTask transferAllSelected(ASPFileBrowser<T> fileBrowser, DeviceSLPF sourceDevice, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options, boolean bIsController) throws InterruptedException, IOException {
		return transferAllSelected(fileBrowser, sourceDevice, targetDevice, /*onScanCompletedListener*/null, options, bIsController);
	}

	/**
	 * Adds each selected index of the browser and skips indexes whose getFile() returns null. A
	 * selection with nothing valid still schedules a task.
	 */
	private <T extends ASPFile> FileTransferTask transferAllSelected(ASPFileBrowser<T> fileBrowser, DeviceSLPF sourceDevice, DeviceSLPF targetDevice, OnScanCompletedListener onScanCompletedListener, CloudGatewayFileTransferUtils.TransferOptions options, boolean bIsController) throws InterruptedException, IOException {
		logger.trace("Enter ::transferAllSelected(fileBrowser, sourceDevice:{}, targetDevice:{}, onScanCompletedListener, options)", sourceDevice, targetDevice);
		FileTransferTask task = buildFileTransferTask(sourceDevice, targetDevice, onScanCompletedListener, options, bIsController, null);

		Iterator<Integer> selectedFileIndexes = fileBrowser.getSelectedFileIndexes();
		while (selectedFileIndexes.hasNext()) {
			Integer index = selectedFileIndexes.next();
			T file = fileBrowser.getFile(index);
			if (file != null) {
				task.addTask(file, sourceDevice);
			}
		}
		schedule(task);
		return task;
	}

	/**
	 * Reports whether any active task has the device as a source or as its target. It reads
	 * activeTasks without tasksLock; any exception during the walk is printed, and the answer
	 * found so far is returned.
	 */
	@Override
	public boolean isTransferInProgressForDevice(DeviceSLPF device) {
		boolean result = false;
        if (activeTasks != null && device != null) {
            try {
                for (FileTransferTask task : this.activeTasks) {
                    if (task.getSourceDevices().contains(device) || device.equals(task.getTargetDevice())) {
                        result = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		return result;
	}

	/**
	 * True while any task in retryCache is auto-retrying, any task is active, or any save session
	 * reports itself in progress. The loop stops at the first auto-retrying task, because one is
	 * enough.
	 */
	@Override
	public boolean isTransferInProgress() {
		boolean result = true;
		int nAutoRetryCount = 0;

		for (FileTransferTask task : this.retryCache.snapshot().values()) {
			if (task.checkDuringAutoRetry()) {
				nAutoRetryCount++;
				break;
			}
		}
		if (nAutoRetryCount <= 0 && activeTasks.isEmpty() && getActiveSaveFilesSessionsCount() <= 0) {
			result = false;
		}
		return result;
	}

	/**
	 * Writes the flag only when it differs from the stored value, so a call that changes nothing
	 * only reads.
	 */
	private void updateInProgressPref() {
		SharedPreferences preferences = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		boolean pref = preferences.getBoolean(FILE_TRANSFER_IN_PROGRESS, false);
		if (pref != isTransferInProgress()) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(FILE_TRANSFER_IN_PROGRESS, isTransferInProgress());
			editor.commit();
		}
	}

	/**
	 * Returns a copy taken under tasksLock, so callers can iterate it while tasks start and
	 * finish.
	 */
	@Override
	public Set<FileTransferTask> getActiveTasks() {
		tasksLock.lock();
		try {
			return new HashSet<FileTransferTask>(activeTasks);
		}
		finally {
			tasksLock.unlock();
		}
	}

	@Override
	public FileTransferTask getActiveTask(String sessionId) {
		tasksLock.lock();
		try {
			for (FileTransferTask task : activeTasks) {
				if (task.getSessionId().equals(sessionId)) {
					return task;
				}
			}
		}
		finally {
			tasksLock.unlock();
		}
		return null;
	}

	/**
	 * Returns the live cache, not a copy, so changes made by the caller affect retry() and
	 * isTransferInProgress().
	 */
	@Override
	public LruCache<String, FileTransferTask> getRetryCache() {
		return this.retryCache;
	}

	@Override
	public SaveFilesSession getSaveFilesSession(String sessionId) {
		return saveFileSessions.get(sessionId);
	}

	/**
	 * Looks up sessions moved aside by removeSaveFilesSession(); they stay findable until 20 newer
	 * ones push them out.
	 */
	@Override
	public SaveFilesSession getRemovedSaveFilesSession(String sessionId) {
		return removedSaveFileSessions.get(sessionId);
	}

	/**
	 * The isAutoUpload argument decides the path. True clears the auto-upload summary and starts
	 * the service with isAutoUpload; false starts the service unless the session itself is an auto
	 * upload. A session with an existing id replaces the old one, whose cleanup() then runs.
	 */
	@Override
	public void putSaveFilesSession(SaveFilesSession session, boolean isAutoUpload) {
		saveFileSessions.put(session.getSessionId(), session);
		if (isAutoUpload) {
			notifyServiceWithData();
		}
		else {
			notifyService(session.isAutoUpload());
		}
	}

	/**
	 * The session is cleaned up by the cache's entryRemoved on removal and then stored in
	 * removedSaveFileSessions for later lookups.
	 */
	@Override
	public void removeSaveFilesSession(SaveFilesSession session) {
		saveFileSessions.remove(session.getSessionId());
		removedSaveFileSessions.put(session.getSessionId(), session);
		this.notifyService();
	}

	@Override
	public void removeAllSaveFileSessions() {
		// evictAll() triggers cleanup() for every session through entryRemoved.
		saveFileSessions.evictAll();
	}

	@Override
	public Collection<SaveFilesSession> getSaveFilesSessions() {
		return saveFileSessions.snapshot().values();
	}

	/**
	 * Counts only sessions whose isInProgress() is true; finished sessions still held in the cache
	 * are ignored.
	 */
	@Override
	public int getActiveSaveFilesSessionsCount() {
		int activeSaveSessions = 0;
		for (SaveFilesSession saveFilesSession : getSaveFilesSessions()) {
			if (saveFilesSession.isInProgress()) {
				activeSaveSessions++;
			}
		}
		return activeSaveSessions;
	}

	private void putCanceledTask(String strSessionID) {
		canceledUploadSession.put(strSessionID, 0);
	}

	/**
	 * Returns true once for an id recorded by putCanceledTask() and removes it, so a second call
	 * for the same id returns false.
	 */
	@Override
	public boolean removeCanceledUploadTask(String strSessionID) {
		boolean bRet = false;

		Integer objTmp = canceledUploadSession.remove(strSessionID);
		if (objTmp != null) {
			logger.info("-SysDBGTest::removeCanceledUploadTask-" + strSessionID);
			bRet = true;
		}
		else {
			logger.info("-SysDBGTest::no old session=" + strSessionID);
		}

		return bRet;
	}

	/**
	 * @return the errorOccurredCache
	 */
	@Override
	public LruCache<String, FileTransferTask> getErrorOccurredCache() {
		return errorOccurredCache;
	}

	/**
	 * errorOccurredCache has no entryRemoved override, so evictAll() only drops the entries and
	 * does not destroy the tasks.
	 */
	public void removeAllErrorOccurredCache() {
		this.errorOccurredCache.evictAll();
	}

	/**
	 * Forgets the failed entry and broadcasts an auto-upload state change with pressedRetryButton
	 * set; nothing is rescheduled here.
	 */
	public void retryAutoUpload(String sessionId) {
		errorOccurredCache.remove(sessionId);

		Intent intent = new Intent("com.samsung.android.sdk.slinkcloud.AUTO_UPLOAD_STATE_CHANGED");
		intent.putExtra("pressedRetryButton", true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
