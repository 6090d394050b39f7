package platform.com.bridatix.asp.filetransfer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DBFilterForFileTransferItem;
import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.filebrowser.LocalASPFileSLPF;
import platform.com.bridatix.asp.filetransfer.FileUploader.FileUploadInfo;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.media.BaseDeleteMediaAsyncTask;
import platform.com.bridatix.asp.media.DeleteAudioMediaAsyncTask;
import platform.com.bridatix.asp.media.DeleteDocumentMediaAsyncTask;
import platform.com.bridatix.asp.media.DeleteImageMediaAsyncTask;
import platform.com.bridatix.asp.media.DeleteVideoMediaAsyncTask;
import platform.com.bridatix.asp.media.IDeleteProgress;

import uicommon.com.bridatix.asp.util.Log;

class UploadTask extends FileTransferTask implements FileUploader.UploadCompleteListener
{
	private static final Logger logger = LoggerFactory.getLogger(UploadTask.class);

	private final ArrayList<FileUploader.FileUploadInfo> filesToUpload = new ArrayList<FileUploadInfo>(3);
	private FileUploader fileUploader;
	private Context context = null;

	/**
	 * Number of caption entries added next to their videos; getNumberOfFiles() subtracts it.
	 */
	private int numberOfCaptionFiles;
	private int numSkipped;


	public UploadTask(Context context, DeviceSLPF targetDevice, FileTransferTaskListener taskListener, CloudGatewayFileTransferUtils.TransferOptions options)
	{
		super(context, targetDevice, taskListener, options);
		this.context = context;
	}

	public UploadTask(Context context, DeviceSLPF targetDevice, FileTransferTaskListener taskListener, String sessionId, CloudGatewayFileTransferUtils.TransferOptions options)
	{
		super(context, targetDevice, taskListener, sessionId, options);
		this.context = context;
	}

	@Override
	public void addTask(ASPFile file, DeviceSLPF sourceDevice)
	{
		logger.trace("addTask(ASPFile, sourceDevice)");

		if (!sourceDevice.isLocalDevice())
		{
			throw new IllegalArgumentException("Upload source device must be the local device");
		}

		File tmpFile = ((LocalASPFileSLPF)file).getFile();
		addTask(tmpFile, 0);

		addSourceDevice(sourceDevice);
	}

	@Override
	public boolean addTask(ASPFile file, DeviceSLPF sourceDevice, String relativeTarget, Map<String, String> targetFolderCache)
	{
		boolean bRet = true;
		File tmpFile = null;
		if(file != null)
			tmpFile = ((LocalASPFileSLPF)file).getFile();

		logger.trace("addTask(ASPFile file, DeviceSLPF sourceDevice,  String relativeTarget)");

		FileUploadInfo mainUploadInfo = new FileUploadInfo();
		mainUploadInfo.fileToUpload = tmpFile;
		if(tmpFile != null)
			mainUploadInfo.mimeType = FileTypeHelper.getMimeTypeForFile(tmpFile);
			
		mainUploadInfo.mediaType = 0;
		mainUploadInfo.artist = null;
		mainUploadInfo.album = null;
		mainUploadInfo.relativeTargetPath = relativeTarget;
		
		if(!TextUtils.isEmpty(relativeTarget))
		{
			mainUploadInfo.targetFolderID = findFolderIDfromRelativePath(file, context, this, relativeTarget, targetFolderCache);
			// Compared by reference with the literal, so this only matches when the helper returns
			// that same interned constant, not an equal string built at runtime.
			if(mainUploadInfo.targetFolderID == "SKIP^ANYWAY")
				bRet = false;
		}

		if(file != null)
		{
			if(file.isDirectory())
			{
				mainUploadInfo.skipTransfer = true;
				mainUploadInfo.isDirectory = true;
				mainUploadInfo.aspDirectory = file;
			}
			mainUploadInfo.fileName = file.getName();
		}

		filesToUpload.add(mainUploadInfo);
		if(file != null)
			setTotalBytesToTransfer(getTotalBytesToTransfer() + file.length());

		addSourceDevice(DataModelSLPF.getInstance().getLocalDevice());
		
		return bRet;
	}

	public void addTask(File file, int mediaType)
	{
		logger.trace("addTask(ASPFile, mediaType:{})", mediaType);

		FileUploadInfo mainUploadInfo = new FileUploadInfo();
		mainUploadInfo.fileToUpload = file;
		mainUploadInfo.mimeType = FileTypeHelper.getMimeTypeForFile(file);
		mainUploadInfo.mediaType = mediaType;
		mainUploadInfo.fileName = file.getName();
		mainUploadInfo.artist = null;
		mainUploadInfo.album = null;

		logger.trace("::addTask() mediaType:{} mimeType:{}", mainUploadInfo.mediaType, mainUploadInfo.mimeType);

		filesToUpload.add(mainUploadInfo);
		setTotalBytesToTransfer(getTotalBytesToTransfer() + file.length());

		addSourceDevice(DataModelSLPF.getInstance().getLocalDevice());
	}

	public void addTask(File file, int mediaType, String artist, String album)
	{
		logger.trace("addTask(ASPFile, mediaType:{}, artist:{}, album:{})", mediaType, artist, album);

		FileUploadInfo mainUploadInfo = new FileUploadInfo();
		mainUploadInfo.fileToUpload = file;
		mainUploadInfo.mimeType = FileTypeHelper.getMimeTypeForFile(file);
		mainUploadInfo.mediaType = mediaType;
		mainUploadInfo.artist = artist;
		mainUploadInfo.album = album;

		logger.trace("::addTask() mediaType:{} mimeType:{}", mainUploadInfo.mediaType, mainUploadInfo.mimeType);

		filesToUpload.add(mainUploadInfo);
		setTotalBytesToTransfer(getTotalBytesToTransfer() + file.length());

		addSourceDevice(DataModelSLPF.getInstance().getLocalDevice());
	}

	@Override
	public void addTask(Cursor cursor, boolean isCloudGatewayMediaStoreCursor)
	{
		logger.trace("addTask(cursor, isCloudGatewayMediaStoreCursor:{})", isCloudGatewayMediaStoreCursor);

		// A missing _data path does not throw. It flags an error, and doTransfer() then does
		// nothing.
		String data = CursorUtils.getString(cursor, MediaStore.Files.FileColumns.DATA);
		if (data == null)
		{
			logger.error("::addTask: invalid file to upload!");
			setErrorOccurred(true);
		}
		else
		{
			FileUploadInfo mainUploadInfo = new FileUploadInfo();
			mainUploadInfo.fileToUpload = new File(data);
			
			mainUploadInfo.mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
			mainUploadInfo.mimeType = FileTypeHelper.getMimeTypeForMedia(cursor);

			mainUploadInfo.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
			
			// The column is optional; when it is absent, getColumnIndex returns -1 and dupId keeps
			// its default.
			int dupIdColumn = cursor.getColumnIndex("dup_id");
	
			if(mainUploadInfo.fileToUpload.isDirectory())
			{
				mainUploadInfo.skipTransfer = true;
				mainUploadInfo.isDirectory = true;
				mainUploadInfo.aspDirectory = new LocalASPFileSLPF(mainUploadInfo.fileToUpload);
			}
			mainUploadInfo.fileName = mainUploadInfo.fileToUpload.getName();
			
			if (1 == mainUploadInfo.mediaType)
			{
				mainUploadInfo.groupId = CursorUtils.getString(cursor, "group_id");
			}

			if (dupIdColumn >= 0)
			{
				mainUploadInfo.dupId = cursor.getInt(dupIdColumn);
			}

			mainUploadInfo.displayName = CursorUtils.getString(cursor, MediaStore.Files.FileColumns.DISPLAY_NAME);

			long totalBytes = mainUploadInfo.fileToUpload.length();
			// Media type 3 is treated as video here and in deleteContent(), 2 as audio and 1 as
			// image.
			if (mainUploadInfo.mediaType == 3)
			{
				mainUploadInfo.dateTaken = CursorUtils.getLong(cursor, MediaStore.Video.VideoColumns.DATE_TAKEN);

				// This is a video file so if caption files are present, add them to the
				// list of content to upload.
				String[] captionFiles = new String[] { "caption_uri", "caption_index_uri" };
				// Each caption column lines up by index with the media type given to its entry:
				// caption_uri gets 13 and caption_index_uri gets 14.
				int[] mediaTypes = new int[] { 13, 14 };
				for (int i = 0; i < captionFiles.length; i++)
				{
					String captionFile = CursorUtils.getString(cursor, captionFiles[i]);
					if (StringUtils.isNotEmpty(captionFile))
					{
						FileUploader.FileUploadInfo captionUpload = new FileUploader.FileUploadInfo();
						captionUpload.fileToUpload = new File(captionFile);
						// Marked secondary so it gets no archive record and is passed over by
						// getFirstFileName().
						captionUpload.secondaryFile = true;
						// Only add the caption file if it exists
						if (captionUpload.fileToUpload.exists())
						{
							// Caption bytes are added to the video's total, so the capacity check
							// and progress both include them.
							totalBytes += captionUpload.fileToUpload.length();

							captionUpload.mediaType = mediaTypes[i];
							captionUpload.mimeType = FileTypeHelper.getMimeTypeForFile(captionUpload.fileToUpload);

							filesToUpload.add(captionUpload);
							numberOfCaptionFiles++;
						}
					}
				}
			}
			else if (mainUploadInfo.mediaType == 2)
			{
				mainUploadInfo.artist = CursorUtils.getString(cursor, MediaStore.Audio.AudioColumns.ARTIST);
				mainUploadInfo.album = CursorUtils.getString(cursor, MediaStore.Audio.AudioColumns.ALBUM);
			}
			else if (mainUploadInfo.mediaType == 1)
			{
				mainUploadInfo.dateTaken = CursorUtils.getLong(cursor, MediaStore.Video.VideoColumns.DATE_TAKEN);
			}

			logger.trace("::addTask() mediaType:{} mimeType:{}", mainUploadInfo.mediaType, mainUploadInfo.mimeType);

			filesToUpload.add(mainUploadInfo);
			setTotalBytesToTransfer(getTotalBytesToTransfer() + totalBytes);

			addSourceDevice(DataModelSLPF.getInstance().getLocalDevice());
		}
	}

	@Override
	public boolean isDownload()
	{
		return false;
	}

	@Override
	public boolean isAutoUpload()
	{
		return getOptions().autoUpload;
	}

	/**
	 * Caption files ride along with their video and are not counted as files. Example: one video
	 * with two captions is 3 entries and reports 1.
	 */
	@Override
	public int getNumberOfFiles()
	{
		return filesToUpload.size() - numberOfCaptionFiles;
	}

	@Override
	public int getNumberOfSkippedFiles()
	{
		return numSkipped;
	}

	@Override
	protected void doTransfer() throws Exception
	{
		logger.debug("::doTransfer: Start");

		if (!isErrorOccurred() && getTargetDevice() != null)
		{
			// A capacity of 0 or less is read as unknown, and the check is skipped. The total
			// includes caption bytes and bytes of entries that will later be skipped.
			if ((getTargetDevice().getCapacityInBytes() > 0) && (getTargetDevice().getAvailableCapacityInBytes() < getTotalBytesToTransfer()))
			{
				logger.debug("::doTransfer: Device Full");
				setDeviceFull(true);
				setErrorOccurred(true);
			}
			else
			{
				setTransferStarted(true);
				logger.debug("::doTransfer: isSecureTransfer : {}", isSecureTransfer());
				logger.debug("::doTransfer: isPersonal : {}", isPersonal());
				
				// On an auto-retry, the previous uploader's session is checked before a new
				// uploader replaces it; result 3 marks the transfer as cancelled remotely and
				// stops.
				if(fileUploader != null && bDuringAutoRetry == true)
				{
					String oldSessionID = fileUploader.getSessionID();
					int nRet = checkAutoRetry(oldSessionID, getTargetDevice(), 2);
					if(nRet == 3)
					{
						setRemoteCencel(true);
						return;
					}
				}
				fileUploader = new FileUploader(getContext(), getTargetDevice(), isAutoUpload(), this, this, getSessionId(), isPersonal(), isSecureTransfer(), getOptions().targetDirectoryPath);
				fileUploader.setAutoRetryOption(bDuringAutoRetry);
				for (FileUploader.FileUploadInfo fileUpload : filesToUpload)
				{
					File file = fileUpload.fileToUpload;
					logger.trace("::doTransfer() : fileUpload.displayName:{} fileUpload.mediaType:{} fileUpload.mimeType:{}", fileUpload.displayName, fileUpload.mediaType, fileUpload.mimeType);
					// problem, file doesn't exist

					if (!file.exists())
					{
						logger.error("::doTransfer: upload: file doesn't exist! id: {}, {}", fileUpload.id, file);

						setErrorOccurred(true);
						deleteContent(fileUpload);
						cancel(false);
						return;
					}

					boolean skipIt = false;
					
					// The duplicate check runs only on the first attempt, so entries queued again
					// on a retry are not dropped as duplicates of what they uploaded earlier.
					if(!bDuringAutoRetry)
					{	
						if (getOptions().skipIfDuplicate)
						{
							String dup = getDuplicateSourceMediaId(getTargetDevice().getId(), fileUpload.mediaType, fileUpload.dupId, fileUpload.id);
							if (dup != null)
							{
								skipIt = true;
							}
						}
					}
					// Entries marked to skip (e.g. directories) are not uploaded
					if(fileUpload.skipTransfer == true)
					{
						skipIt = true;
					}
					
					// In auto-upload mode, an entry already in the archive table (same device,
					// size, display name and date taken) counts as uploaded.
					if (!skipIt && getOptions().autoUpload)
					{
						if (hasArchivedMediaRecord(fileUpload))
						{
							skipIt = true;
						}
					}

					if (skipIt)
					{
						logger.info("::doTransfer skipping file due to duplicate. file: {}", fileUpload.id);
						fileUpload.completed = true;
						fileUpload.skipped = true;
						numSkipped++;
						// Skipped bytes are still reported as transferred so progress can reach
						// the total computed in addTask.
						bytesTransferred(fileUpload.fileToUpload.length());
					}
					else
					{
						fileUploader.addTransfer(fileUpload);
					}
				}

				// Runs the queued uploads; per-file completion comes back through
				// onUploadComplete().
				fileUploader.doTransfer();
				
				int nLastMediaType = 0;

				for (FileUploader.FileUploadInfo fileUpload : filesToUpload)
				{
					File file = fileUpload.fileToUpload;
					logger.trace("::doTransfer() : fileUpload.displayName:{} fileUpload.mediaType:{} fileUpload.mimeType:{}", fileUpload.displayName, fileUpload.mediaType, fileUpload.mimeType);

					if (isErrorOccurred())
					{
						break;
					}
					// Runs for each entry, uploaded or skipped, until an error is seen; that
					// entry and the entries that follow are left in place.
					if (getOptions().deleteSourceFilesWhenTransferIsComplete)
					{
						logger.debug("::doTransfer: delete: {}, {}", fileUpload.id, file);
						// A positive id means the entry came from a media cursor, so it is deleted
						// through the matching media provider task; the rest are plain files
						// removed from disk.
						if (fileUpload.id > 0)
						{
							deleteContent(fileUpload);
						}
						else
						{
							try
							{
								FileUtils.deleteQuietly(file);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					// For auto upload, record items that have been archived on the remote
					// device so that later auto uploads can skip them.
					if (getOptions().autoUpload && !fileUpload.secondaryFile)
					{
						createArchivedMediaRecord(fileUpload);
					}

					// Holds the media type of the last entry handled before any error, which picks
					// the file-list cache to check.
					nLastMediaType = fileUpload.mediaType;
				}
				try
				{
					int remoteDeviceId = getTargetDevice().getId();
					checkFileListCache(nLastMediaType, remoteDeviceId);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
		}
	}

	private void createArchivedMediaRecord(FileUploader.FileUploadInfo fileUpload)
	{
		if (!hasArchivedMediaRecord(fileUpload))
		{
			ContentValues values = new ContentValues();
			values.put("device_id", getTargetDevice().getId());
			values.put(MediaStore.Files.FileColumns.SIZE, fileUpload.fileToUpload.length());
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, fileUpload.dateTaken);
			values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileUpload.displayName);
			getContext().getContentResolver().insert(CloudGatewayMediaStore.ArchivedMedia.CONTENT_URI, values);
		}
	}

	/**
	 * Matches on target device, current file size, display name and date taken; if the cursor is
	 * null or empty, this reports no record.
	 */
	private boolean hasArchivedMediaRecord(FileUploader.FileUploadInfo fileUpload)
	{
		Cursor c = getContext().getContentResolver().query(
				CloudGatewayMediaStore.ArchivedMedia.CONTENT_URI,
				new String[] { "COUNT(*)" },
				"device_id=? AND " + MediaStore.Files.FileColumns.SIZE + "=? AND " + MediaStore.Files.FileColumns.DISPLAY_NAME + "=? AND " +
						MediaStore.Images.ImageColumns.DATE_TAKEN + "=?",
				new String[] { Long.toString(getTargetDevice().getId()), Long.toString(fileUpload.fileToUpload.length()), fileUpload.displayName,
						Long.toString(fileUpload.dateTaken) }, null);
		boolean hasRecord = false;
		if (c != null)
		{
			if (c.moveToFirst())
			{
				hasRecord = c.getInt(0) > 0;
			}
			c.close();
		}
		return hasRecord;
	}

	/**
	 * Only images, videos, audio and documents (media type 15) can be deleted; anything else is
	 * logged and left alone. Audio keeps the default key field source_media_id.
	 */
	private void deleteContent(FileUploader.FileUploadInfo fileUpload)
	{
		BaseDeleteMediaAsyncTask deleteTask;
		String deleteKeyField = "source_media_id";

		switch (fileUpload.mediaType)
		{
			case 1:
				deleteTask = new DeleteImageMediaAsyncTask();
				deleteKeyField = MediaStore.Images.Media._ID;
				break;
			case 3:
				deleteTask = new DeleteVideoMediaAsyncTask();
				deleteKeyField = MediaStore.Video.Media._ID;
				break;
			case 2:
				deleteTask = new DeleteAudioMediaAsyncTask();
				break;
			case 15:
				deleteTask = new DeleteDocumentMediaAsyncTask();
				deleteKeyField = MediaStore.Files.FileColumns._ID;
				break;
			default:
				logger.error("::deleteContent: createDeleteMediaAsyncTask: unknown mediaType: {}", fileUpload.mediaType);
				return;
		}

		IDeleteProgress delProgress = new IDeleteProgress()
		{
			@Override
			public void setFileNames(ArrayList<String> fileNames)
			{
			}

			@Override
			public void setFileInfo(String aFileName, int numDeletes)
			{
			}

			@Override
			public void onProgress(int count, int total)
			{
			}

			@Override
			public void onComplete(int total)
			{
				logger.debug("::onComplete: deleteContent: {}", total);
			}

			@Override
			public void onCancelled()
			{
				logger.debug("::onCancelled: deleteContent:");
			}
		};

		deleteTask.init(deleteKeyField, new String[] { Integer.toString(fileUpload.id) }, null, delProgress);
		// Runs on the shared thread pool, so the delete may finish after this method returns; the
		// progress callbacks only log.
		deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContext());
	}

	@Override
	public void onUploadComplete(FileUploader.FileUploadInfo fileUploadInfo)
	{
		logger.trace("::onUploadComplete() fileUploadInfo.displayName:{} fileUploadInfo.mediaType:{} fileUploadInfo.mimeType:{}", fileUploadInfo.displayName, fileUploadInfo.mediaType, fileUploadInfo.mimeType);
		fileUploadInfo.completed = true;

		Set<DeviceSLPF> sourceDevices = getSourceDevices();
		// Analytics are recorded only when the task has exactly one source device.
		if (sourceDevices.size() == 1)
		{
			DeviceSLPF sourceDevice = sourceDevices.iterator().next();
			DeviceSLPF targetDevice = getTargetDevice();
			logAnalyticsDataForUpload(fileUploadInfo, sourceDevice, targetDevice);
		}
	}

	/**
	 * Assumes the query returns a cursor with at least one row; the id read from it is then used
	 * against the audio content URI.
	 */
	private void deleteFromMediaScanner(String filePath)
	{
		Uri fileUri = Uri.parse(filePath);
		String path = fileUri.getPath();

		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(MediaStore.Files.getContentUri("external"), null, "_data=?", new String[] { path }, null);
		c.moveToNext();
		int id = c.getInt(0);
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		context.getContentResolver().delete(uri, null, null);
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer("UploadTask: #").append(getNumberOfFiles());
		if (getOptions().deleteSourceFilesWhenTransferIsComplete)
		{
			sb.append(" +delete");
		}
		return sb.toString();
	}

	@Override
	public void cancel(boolean isDeleteSessionAfterCancel)
	{
		super.cancel(isDeleteSessionAfterCancel);
	}

	protected void logAnalyticsDataForUpload(FileUploadInfo fileUploadInfo, DeviceSLPF sourceDevice, DeviceSLPF targetDevice)
	{
		// No-op by default
	}

	@Override
	protected void onBuildTaskEnd()
	{
		// Reduced-sync transfers turn off duplicate skipping before any channel runs.
		if(getOptions().useReducedSyncTransfer == true)
		{
			getOptions().skipIfDuplicate = false;
		}


		for (FileUploadInfo fileUpload : filesToUpload)
		{	
			// Only cursor-backed entries (positive id) get a placeholder thumbnail shown.
			if(fileUpload.id > 0)
			{
				Log.i("FTT", "upload tmpLaodingMltiLaneThumbnailsShow id=" + fileUpload.id);
				tmpLaodingMltiLaneThumbnailsShow(fileUpload.id, getSessionId(), DataModelSLPF.getInstance().getLocalDevice(), getTargetDevice());
			}
		}	
	}

	@Override
	protected void prepareMultiChannel()
	{
		super.prepareMultiChannel();

		ASPFileProvider fileProvider = beginFolderSourceAnalysisBeforSending();
		if(fileProvider != null)
		{
			ASPFileSortType sortType = ASPFileSortType.getDefaultSortType();
				
			int nSize = filesToUpload.size();
			for(int nCnt = 0; nCnt < nSize; nCnt ++)
			{
				FileUploadInfo fileUpload = filesToUpload.get(nCnt);
				
				// For directory entries, the folder is checked on the target before sending, using
				// its storage gateway id; if the lookup fails, the id is passed as null.
				if(fileUpload.isDirectory)
				{
					String strCloudId = null;
					try 
					{
						LocalASPFileSLPF tmpASPFile = new LocalASPFileSLPF(fileUpload.fileToUpload);
						strCloudId = fileProvider.getStorageGatewayFileId(tmpASPFile);
					} catch (Exception e) 
					{
						e.printStackTrace();
						strCloudId = null;
					}
					checkSourceFolderBeforeSending(fileProvider, strCloudId, sortType, fileUpload.aspDirectory, fileUpload.fileName);
				}
			}	
			endFolderSourceAnalysisBeforSending();
			// Resets the folder counter after the analysis pass.
			nFolderNumber = 0;
		}
		
		// A rename check runs when the caller wants to wait for renames, or always when not
		// running as the cloud gateway.
		if (getOptions().waitForRename || !IASPApplication2.isCloudGateway())
		{
			// check for filename on remote devices
			for (FileUploadInfo fileUpload : filesToUpload)
			{
				if(fileUpload.skipTransfer)
				{
					// skipping this file since we already checked folder for dupe.
					Log.i("FTT", "skip checkRename "+fileUpload.fileName+" due to dirprecheck done");
					continue;
				}
				
				String targetDirId = null;
				
				if(fileUpload.targetFolderID != null)
				{
					targetDirId = fileUpload.targetFolderID;
				}
				else if (getOptions().targetDirectoryPath != null)
				{
					targetDirId = getOptions().targetDirectoryPath;
				}
				
				boolean bSpecialCase = false;
				// Special-character rewriting comes first, and the duplicate check then uses the
				// rewritten name; a changed name here marks the case as special for the prompt.
				String strSpecial = renameApiCheckSpecialCharacterCondition(context, getTargetDevice(), targetDirId, fileUpload.fileName);
				if(strSpecial != null && strSpecial.equals(fileUpload.fileName) == false)
				{
					bSpecialCase = true;
				}
				String strRenamed = renameApiCheckDuplicationCondition(context, getTargetDevice(), targetDirId, strSpecial);
				
				Log.i("FTT", "trace rename strRenamed="+strRenamed+",fileUpload.fileName="+fileUpload.fileName+", targetDirId="+targetDirId);
				if(strRenamed != null && strRenamed.equals(fileUpload.fileName) == false)
				{
					int nRspStatus = 0;
					
					// After the user picks "apply to all", that answer is reused for every later
					// conflict without asking again.
					if (mbRenameApplyedAll == true)
					{
						nRspStatus = m_nRenameApplyedAllStatus;
					}else
					{
						RenameDataItem objRet = renameApiRequestRenameToApplication(context, getSessionId(), fileUpload.fileName, strRenamed, false, bSpecialCase);
						if(objRet != null)
						{
							nRspStatus = objRet.nStatus;
							if (objRet.bApplyAll == true)
							{
								mbRenameApplyedAll = true;
								m_nRenameApplyedAllStatus = nRspStatus;
							}
						}
					}
					
					// Status 7 leaves the whole preparation; 4 takes the proposed name, 5 keeps
					// the original, and 6 marks the entry to be skipped.
					if(nRspStatus == 7)
					{
						return; // cancel this job
					}else if (nRspStatus == 4)
					{
						fileUpload.fileName = strRenamed;
						continue;
					}else if (nRspStatus == 5)
					{
						continue;
					}else if (nRspStatus == 6)
					{
						fileUpload.skipTransfer = true;
					}
				}
			}
		}	
	}
	
	@Override
	protected void onExitMultiChannel()
	{
        try
        {
        	if(getOptions().useReducedSyncTransfer == true)
        		DBFilterForFileTransferItem.getInstance().unblockDeviceSyncDuringTransfer(getTargetDevice().getId());
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
		
		tmpLaodingMltiLaneThumbnailsHide(getSessionId());
		
		int nLastMediaType = 0;

		// Same post-transfer cleanup as the end of doTransfer(), run once after all channels have
		// finished.
		for (FileUploadInfo fileUpload : filesToUpload)
		{
			File file = fileUpload.fileToUpload;

			if (isErrorOccurred())
			{
				break;
			}
			if (getOptions().deleteSourceFilesWhenTransferIsComplete)
			{
				logger.debug("::doTransfer: delete: {}, {}", fileUpload.id, file);
				if (fileUpload.id > 0)
				{
					deleteContent(fileUpload);
				}
				else
				{
					// Unlike doTransfer(), this call is not wrapped in a try block.
					FileUtils.deleteQuietly(file);
				}
			}

			// For auto upload, record items that have been archived on the remote
			// device so that later auto uploads can skip them.
			if (getOptions().autoUpload && !fileUpload.secondaryFile)
			{
				createArchivedMediaRecord(fileUpload);
			}

			nLastMediaType = fileUpload.mediaType;
		}
		
		try
		{
			int remoteDeviceId = getTargetDevice().getId();
			checkFileListCache(nLastMediaType, remoteDeviceId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void doThreadSafeTransfer(int nChannelId) throws Exception
	{
		logger.debug("::doThreadSafeTransfer: Start");

		if (!isErrorOccurred() && getTargetDevice() != null)
		{
			if ((getTargetDevice().getCapacityInBytes() > 0) && (getTargetDevice().getAvailableCapacityInBytes() < getTotalBytesToTransfer()))
			{
				logger.debug("::doThreadSafeTransfer: Device Full");
				setDeviceFull(true);
				setErrorOccurred(true);
			}
			else
			{
				logger.debug("::doThreadSafeTransfer: isSecureTransfer : {}", isSecureTransfer());
				logger.debug("::doThreadSafeTransfer: isPersonal : {}", isPersonal());
					
				FileUploader tmpFilUploader = new FileUploader(getContext(), getTargetDevice(), isAutoUpload(), this, this, getSessionId(), isPersonal(), isSecureTransfer(), getOptions().targetDirectoryPath);
				tmpFilUploader.setAutoRetryOption(bDuringAutoRetry);
				
				int nItemCnt = 0;
				for (FileUploadInfo fileUpload : filesToUpload)
				{
					// only handle the items assigned to this channel
					if(checkMultiChannelItem(nChannelId, nItemCnt) == false)
					{
						nItemCnt++;
						continue;
					}
					nItemCnt++;
					// Entries already completed (uploaded, or skipped in an earlier pass) are not
					// sent again.
					if(fileUpload.completed)
					{						
						Log.i("INFO","::doThreadSafeTransfer: fileUpload completed nItemCnt="+nItemCnt);
						continue;
					}
					
					File file = fileUpload.fileToUpload;

					// problem, file doesn't exist
					if (!file.exists())
					{
						logger.error("::doThreadSafeTransfer: upload: file doesn't exist! id: {}, {}", fileUpload.id, file);

						setErrorOccurred(true);
						deleteContent(fileUpload);
						cancel(false);
						return;
					}

					boolean skipIt = false;
					
					if(!bDuringAutoRetry)
					{	
						if (getOptions().skipIfDuplicate)
						{
							String dup = getDuplicateSourceMediaId(getTargetDevice().getId(), fileUpload.mediaType, fileUpload.dupId, fileUpload.id);
							if (dup != null)
							{
								skipIt = true;
							}
						}
					}
					if (!skipIt && getOptions().autoUpload)
					{
						if (hasArchivedMediaRecord(fileUpload))
						{
							skipIt = true;
						}
					}
					// Directories and entries marked to skip are not uploaded as files
					if(fileUpload.isDirectory == true || fileUpload.skipTransfer == true)
					{
						skipIt = true;
					}
					
					if (skipIt)
					{
						logger.info("::doThreadSafeTransfer skipping file due to duplicate. file: {}", fileUpload.id);
						fileUpload.completed = true;
						fileUpload.skipped = true;
						// numSkipped is changed from several channel threads without
						// synchronisation.
						numSkipped++;
						bytesTransferred(fileUpload.fileToUpload.length());
					}
					else
					{
						tmpFilUploader.addTransfer(fileUpload);
					}
				}
								
				tmpFilUploader.doTransfer();
			}
		}
	}
	
	@Override
	public long getSourceMediaId(int index)
	{
		return filesToUpload.get(index).id;
	}
	
	@Override
	public int getSentFileNumForMultiChannelSending()
	{
		return getCurrentFileIndex();
	}
	
	@Override
	protected String getTransferedFileList()
	{
		String strRet = "";
		try
		{
			int nSize = filesToUpload.size();
			for(int nCnt = 0; nCnt < nSize; nCnt ++)
			{
				FileUploadInfo fileUpload = filesToUpload.get(nCnt);
				File file = fileUpload.fileToUpload;
				
				strRet += file.getAbsolutePath();
				
				// Paths are joined with the separator ";:;:" and no trailing separator; an empty
				// list gives "".
				if(nCnt < nSize - 1)
					strRet += ";:;:";

			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return strRet;
	}
	
	//delete source file after transfer
	@Override
	public boolean isTransferTypeMove()
	{
		return getOptions().deleteSourceFilesWhenTransferIsComplete;
	}
	
	@Override
	public String getContentId()
	{
		final DeviceSLPF localDevice = DataModelSLPF.getInstance().getLocalDevice();

		final StringBuffer sb = new StringBuffer();
		// Lists only entries not yet completed, each as "<localDeviceId>.<mediaId or absolute
		// path>;".
		for (final FileUploadInfo info : filesToUpload)
		{
			if (!info.completed)
			{
				sb.append(localDevice.getId()).append(".");
				if (info.id > 0)
				{
					sb.append(info.id);
				}
				else
				{
					sb.append(info.fileToUpload.getAbsolutePath());
				}
				sb.append(";");
			}
		}

		return sb.toString();
	}

	@Override
	public String getFirstFileName()
	{
		for (FileUploadInfo fileUploadInfo : filesToUpload)
		{
			if (!fileUploadInfo.secondaryFile)
			{
				return fileUploadInfo.fileToUpload.getName();
			}
		}
		return null;
	}
	
	/**
	 * Subtracts the full length of every completed entry from the running total, leaving the bytes
	 * of the entry still in flight. Example: 1500 bytes transferred with a completed 1000-byte
	 * file gives 500.
	 */
	@Override
	public long getCurrentBytesSent()
	{
		long currentBytesSent = getBytesTransferred();
		for (FileUploadInfo fileUploadInfo : filesToUpload)
		{
			if (fileUploadInfo.completed)
			{
				currentBytesSent -= fileUploadInfo.fileToUpload.length();
			}
		}
		return currentBytesSent;
	}

	/**
	 * Counts only the leading run of completed entries and stops at the first incomplete one, so
	 * completions that arrive out of order (for example from other channels) are not counted until
	 * the gap before them fills.
	 */
	@Override
	public int getCurrentFileIndex()
	{
		int currentFileIndex = 0;
		for (int ii = 0; ii < filesToUpload.size(); ii++)
		{
			if (filesToUpload.get(ii).completed)
			{
				currentFileIndex++;
			}
			else
			{
				break;
			}
		}
		return currentFileIndex;
	}

	/**
	 * Same index rule as getCurrentFileSize(): fails when all entries are completed or the list is
	 * empty.
	 */
	@Override
	public String getCurrentFileName()
	{
		int currentFileIndex = getCurrentFileIndex();
		return filesToUpload.get(currentFileIndex).fileToUpload.getName();
	}

	/**
	 * Assumes getCurrentFileIndex() is below the list size; once every entry is completed the
	 * index equals size() and get() throws IndexOutOfBoundsException.
	 */
	@Override
	public long getCurrentFileSize()
	{
		int currentFileIndex = getCurrentFileIndex();
		return filesToUpload.get(currentFileIndex).fileToUpload.length();
	}
}
