/*
 * Uploads a queued batch of files to a web-storage device. Callers queue FileUploadInfo entries
 * with addTransfer, or count already finished ones with addCompletedTransfer, and then call
 * doTransfer. doTransfer supports only the web-storage transport. The upload waits for the storage
 * plugin, opens an upload batch and sends each file in queue order, reporting progress to the
 * shared StreamProgressListener. The batch is always ended, even when an upload fails.
 */
package platform.com.bridatix.asp.filetransfer;

import android.content.Context;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.util.AspLogLevels;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.util.AspFileUtilsSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class FileUploader {
	private static final String TAG = "mfl_FileUploader";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	private static final DataModelSLPF dataModel = DataModelSLPF.getInstance();

	public static class StorageUploadFileTooLargeException extends Exception {
		private static final long serialVersionUID = 8539180568086602460L;
	}

	public interface UploadCompleteListener {
		public abstract void onUploadComplete(FileUploadInfo uploadInfo);
	}

	/**
	 * Describes one file to upload. Completed entries are only counted toward progress, fileName
	 * renames the uploaded copy, and targetFolderID overrides the uploader-wide target directory.
	 */
	public static class FileUploadInfo {
		public boolean completed;
		public boolean skipTransfer = false;
		public boolean skipped;
		public boolean isDirectory = false;
		public File fileToUpload;
		public ASPFile aspDirectory = null ;
		public long dateTaken;
		public String mimeType;
		public String displayName;
		public String artist;
		public String album;
		public int mediaType;
		public boolean secondaryFile;
		public String groupId;
		public int dupId;

		public String relativeTargetPath = null;
		public String targetFolderID = null;    // target folder ID
		public String fileName = null; //target file name
		public int id = 0;
	}

	private boolean autoRetry;

	private final Context context;
	private final DeviceSLPF device;
	private final boolean autoUpload;
	private final StreamProgressListener streamProgressListener;
	private final UploadCompleteListener uploadCompleteListener;
	private final List<FileUploadInfo> uploads = new ArrayList<FileUploadInfo>();
	private int numberOfPrimaryFiles;
	private final String sessionId;
	private final boolean isPersonal;
	private final boolean secureTransfer;
	private String targetDirectoryPath = null;

	public FileUploader(Context context, DeviceSLPF device, boolean autoUpload, StreamProgressListener spl, UploadCompleteListener ucl, String sessionId, boolean isPersonal, boolean secureTransfer, String targetDirectoryPath) {
		// Only the application context is kept, so the uploader does not hold on to the caller's
		// context.
		this.context = context.getApplicationContext();
		this.device = device;
		this.autoUpload = autoUpload;
		this.streamProgressListener = spl;
		this.uploadCompleteListener = ucl;
		this.sessionId = sessionId;
		this.isPersonal = isPersonal;
		this.secureTransfer = secureTransfer;
		this.targetDirectoryPath = targetDirectoryPath ;
	}

	/**
	 * The primary-file count excludes secondary files. For example, adding one primary and one
	 * secondary file leaves two entries in uploads but a count of one.
	 */
	public void addTransfer(FileUploadInfo fileUploadInfo) {
		uploads.add(fileUploadInfo);
		if (!fileUploadInfo.secondaryFile) {
			numberOfPrimaryFiles++;
		}
	}

	/**
	 * Counts a finished primary file without queuing it, so this uploader never sends it again.
	 */
	public void addCompletedTransfer(FileUploadInfo fileUploadInfo) {
		if (!fileUploadInfo.secondaryFile) {
			numberOfPrimaryFiles++;
		}
	}

	public void doTransfer() throws Exception {
		// An empty queue does nothing, even for a device type that is not supported.
		if (uploads.size() != 0) {
			switch (device.getDeviceTransportType()) {
				case WEB_STORAGE:
					doWebStorageUpload();
					break;
				default:
					throw new RuntimeException("Upload not supported for device " + device);
			}
		}
	}

	/**
	 * Returns the private scratch directory ".tmp" under the app's external files directory. The
	 * ".nomedia" file keeps the media scanner from indexing the renamed copies made there; a
	 * failure to create it is only printed.
	 */
	private File getTargetPrivateDirectory() {
		File tmpF = new File(context.getExternalFilesDir(null), ".tmp");
		tmpF.mkdirs();

		File noMediaF = new File(tmpF, ".nomedia");
		if(!noMediaF.exists()) {
			try {
				noMediaF.createNewFile();
			} catch (IOException e) {
				  e.printStackTrace();
			}
		}

		return tmpF;
	}

	public void setAutoRetryOption(boolean bFlag) {
		this.autoRetry = bFlag;
	}

	private void doWebStorageUpload() throws Exception {
		// Blocks for up to the 30000 timeout and throws IOException if the plugin is still not
		// ready.
		final boolean isWebStorageReadyForTransfers = device.waitForWebStorageToBeReadyForTransfers(30000L);
		if (!isWebStorageReadyForTransfers) {
			throw new IOException("web storage failed to upload. Plugin is not ready.");
		}

		final CloudStorageSync cloudStorageSync = device.getCloudStorageSync();
		if (cloudStorageSync == null) {
			if (LOG_LEVEL.value() <= Log.ERROR)
				Log.e(TAG, "::doWebStorageUpload:Trying to upload to a device that is not found. [" + device + "]");
			throw new IllegalStateException("Device does not exist: " + device);
		}

		try {
			cloudStorageSync.startUploadBatch();
			for (FileUploadInfo fileUploadInfo : uploads) {
				// Already completed entries still report their full length, so the progress totals
				// include them.
				if (fileUploadInfo.completed) {
					streamProgressListener.bytesTransferred(fileUploadInfo.fileToUpload.length());
					continue;
				}

				String targetDirId = null ;
				// A per-file folder ID wins over the uploader-wide target path; when neither is
				// set, null is passed as the target.
				if ( fileUploadInfo.targetFolderID != null) {
					targetDirId = fileUploadInfo.targetFolderID;
				} else if ( this.targetDirectoryPath != null ) {
					targetDirId =  this.targetDirectoryPath;
				}

				// if fileName is none-null and different from origFile.getName() then change to fileUploadInfo.fileName
				boolean bNeedRemove = false;
				File tmpFileNew;
				// Renaming works by copying. For example, fileToUpload "a.jpg" with fileName
				// "b.jpg" is copied to .tmp/b.jpg, that copy is uploaded and then deleted. A
				// matching or null fileName uploads the original file.
				if ((fileUploadInfo.fileName != null && !fileUploadInfo.fileToUpload.getName().equals(fileUploadInfo.fileName))) {
					tmpFileNew = new File(getTargetPrivateDirectory(), fileUploadInfo.fileName);
					AspFileUtilsSLPF.copyFile(fileUploadInfo.fileToUpload, tmpFileNew);
					bNeedRemove = true;
				} else {
					tmpFileNew = fileUploadInfo.fileToUpload;
				}

				 Log.i("FTT", "fileuploader fileToUpload.getName()=" + fileUploadInfo.fileToUpload.getName() + ", fileUploadInfo.fileName=" + fileUploadInfo.fileName);

				final CloudStorageSync.UploadResult result = cloudStorageSync.upload(
						targetDirId,
						tmpFileNew,
						fileUploadInfo.mimeType,
						streamProgressListener);

				// Remove tmp files from private directory after uploading
				if ( bNeedRemove && tmpFileNew != null ) {
					tmpFileNew.delete();
				}

				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::doWebStorageUpload: result = " + result);
				// Any result other than OK aborts the whole loop. TOO_LARGE becomes
				// StorageUploadFileTooLargeException and anything else becomes an IOException.
				// Later entries are not attempted, and the completion listener is called only for
				// successful uploads.
				if (result != CloudStorageSync.UploadResult.OK) {
					if (result == CloudStorageSync.UploadResult.TOO_LARGE) {
						throw new StorageUploadFileTooLargeException();
					} else {
						Log.d(TAG, "::doWebStorageUpload: throw IOExcpetion and return " + result);
						throw new IOException("web storage upload failed: " + result);
					}
				} else {
					if (uploadCompleteListener != null) uploadCompleteListener.onUploadComplete(fileUploadInfo);
				}
			}
		} finally {
			// Runs both on success and on any exception thrown in the loop, so the batch is always
			// closed.
			cloudStorageSync.endUploadBatch();
		}
	}

	public String getSessionID() {
		return sessionId;
	}
}
