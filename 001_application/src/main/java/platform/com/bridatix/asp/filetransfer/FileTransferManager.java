/*
 * Declares the app's file transfer manager. FileTransferManagerSingleton makes one instance of it
 * as a FileTransferManagerImpl. Callers start downloads, uploads and device-to-device transfers
 * from a cursor, an adapter, a file browser, a list of cloud files or a media set, and most of
 * these calls return a FileTransferTask. Callers then follow, cancel or retry the work by its
 * session id string. Registered listeners receive FileTransferInfo through notifyListeners.
 * SaveFilesSession objects are kept in a separate store from the tasks, through the put, get and
 * remove methods at the end. FileTransferService decides whether to stay in the foreground by
 * asking isTransferInProgress and getActiveSaveFilesSessionsCount.
 */
package platform.com.bridatix.asp.filetransfer;

import android.database.Cursor;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.util.LruCache;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.dws.SaveFilesSession;

/**
 * Downloads, uploads and moves files between devices as transfer sessions, and reports on them.
 * The broadcast actions below are local broadcasts.
 */
public interface FileTransferManager {
	/**
	 * Each action string starts with the interface's fully qualified name, and a receiver must
	 * register for the exact string, not just the short name.
	 */
	String CANCELED = "com.bridatix.asp.filetransfer.FileTransferManager.CANCELED";
	String RETRY = "com.bridatix.asp.filetransfer.FileTransferManager.RETRY";
	String TRANSFER_COMPLETED = "com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETED";
	String TRANSFER_COMPLETE_DEVICE_ID = "com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETE_DEVICE_ID";

	void restartUnfinishedTransferSession();
	void cleanupCacheFiles();
	void registerListener(FileTransferListener listener);
	void unregisterListener(FileTransferListener listener);
	/**
	 * The cancel methods differ only in scope: every session, one device's sessions, one media
	 * item of a device, one session id, or the auto-upload sessions.
	 */
	void cancelAll(boolean isDeleteSessionAfterCancel);
	void cancelAllForDevice(DeviceSLPF fromDevice);
	void cancelMediaForDevice(DeviceSLPF fromDevice, String mediaId);
	/**
	 * Takes the same session id string as cancel, retry and getActiveTask.
	 */
	boolean checkCancelable(String sessionId);
	void cancel(String sessionId, boolean isDeleteSessionAfterCancel);
	void cancelAllForAutoUpload();
	FileTransferTask retry(String sessionId);
	void notifyListeners(FileTransferInfo fileTransferInfo);
	void sendTaskCompletedNotification(FileTransferSession task);
	void sendTaskCompletedNotificationForAutoUpload(FileTransferSession task);
	/**
	 * Here position picks one row of the cursor, while downloadAll takes every row. The
	 * OnScanCompletedListener is Android's media scanner callback, passed on with the request.
	 */
	FileTransferTask download(Cursor cursor, int position, OnScanCompletedListener onScanCompletedListener, CloudGatewayFileTransferUtils.TransferOptions options);
	FileTransferTask downloadAll(Cursor cursor, DeviceSLPF fromDevice, OnScanCompletedListener scanListener, CloudGatewayFileTransferUtils.TransferOptions options);
	FileTransferTask upload(File fileToUpload, int mediaType, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options);
	FileTransferTask retryUpload(File fileToUpload, int mediaType, DeviceSLPF targetDevice, String premadeSession, CloudGatewayFileTransferUtils.TransferOptions options);
	FileTransferTask transferAll(Cursor cursor, DeviceSLPF sourceDevice, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options, boolean bIsController);
	FileTransferTask downloadAllSelected(ContentAdapter<?> contentAdapter, DeviceSLPF fromDevice, OnScanCompletedListener onScanCompletedListener, CloudGatewayFileTransferUtils.TransferOptions options);
	FileTransferTask downloadCloudFiles(List<StorageGatewayFileInfo> storageGatewayFileInfos, DeviceSLPF sourceDevice, CloudGatewayFileTransferUtils.TransferOptions options);
	/**
	 * This overload and both transfer overloads return void, unlike the other download and upload
	 * methods, so a caller gets no task to follow for them.
	 */
	void download(CloudGatewayMediaSet mediaSet, CloudGatewayFileTransferUtils.TransferOptions options);
	FileTransferTask download(CloudGatewayMediaSet mediaSet, OnScanCompletedListener scanListener, CloudGatewayFileTransferUtils.TransferOptions options);
	FileTransferTask upload(CloudGatewayMediaSet mediaSet, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options);
	void transfer(CloudGatewayMediaSet mediaSet, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options);
	void transfer(CloudGatewayMediaSet mediaSet, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options, String strPremadeSession);
	<T extends ASPFile> FileTransferTask transferAllSelected(ASPFileBrowser<T> fileBrowser, DeviceSLPF sourceDevice, DeviceSLPF targetDevice, CloudGatewayFileTransferUtils.TransferOptions options, boolean bIsController) throws InterruptedException, IOException;
	boolean isTransferInProgressForDevice(DeviceSLPF device);
	/**
	 * FileTransferService keeps its ongoing notification while this returns true.
	 */
	boolean isTransferInProgress();
	Set<FileTransferTask> getActiveTasks();
	FileTransferTask getActiveTask(String sessionId);
	/**
	 * An LruCache drops its least recently used entry once it is full, so a task put here can be
	 * gone when it is looked up later; getErrorOccurredCache behaves the same way.
	 */
	LruCache<String, FileTransferTask> getRetryCache();
	SaveFilesSession getSaveFilesSession(String sessionId);
	SaveFilesSession getRemovedSaveFilesSession(String sessionId);
	void putSaveFilesSession(SaveFilesSession session, boolean isAutoUpload);
	void removeSaveFilesSession(SaveFilesSession session);
	void removeAllSaveFileSessions();
	Collection<SaveFilesSession> getSaveFilesSessions();
	/**
	 * FileTransferService also stays in the foreground while this count is above zero, even when
	 * no transfer is in progress.
	 */
	int getActiveSaveFilesSessionsCount();
	boolean removeCanceledUploadTask(String strSessionID);
	LruCache<String, FileTransferTask> getErrorOccurredCache();
}
