/*
 * Copies local files into a directory on the local file system as a FileTransferTask. Sources come
 * from media store cursor rows or from local ASPFile entries, and each is recorded with its file
 * and a content id. doTransfer creates the target directory, copies each file in order and reports
 * its length as progress. When the options ask for it, doTransfer also removes each source from
 * the media store and from disk. The target directory is fixed by the transfer options given to
 * the constructor.
 */
package platform.com.bridatix.asp.filetransfer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.filebrowser.LocalASPFileSLPF;

public class LocalDeviceCopyTask extends FileTransferTask {
	private class LocalCopyTaskInfo {
		public File srcFile;
		public String contentId;
	}

	private final List<LocalCopyTaskInfo> tasks = new ArrayList<LocalCopyTaskInfo>();

	public LocalDeviceCopyTask(final Context context, final DeviceSLPF targetDevice, final FileTransferTaskListener taskListener, final CloudGatewayFileTransferUtils.TransferOptions transferOptions) {
		super(context, targetDevice, taskListener, transferOptions);

		// The target directory is required up front because doTransfer builds its destination from
		// it.
		if (transferOptions.targetDirectoryPath == null) {
			throw new IllegalArgumentException("Target Directory cannot be null");
		}
	}

	@Override
	public boolean isDownload() {
		return false;
	}

	@Override
	public boolean isAutoUpload() {
		return false;
	}

	@Override
	public int getNumberOfFiles() {
		return tasks.size();
	}

	@Override
	public int getNumberOfSkippedFiles() {
		return 0;
	}

	@Override
	public void addTask(final Cursor cursor, final boolean isCloudGatewayMediaStoreCursor) {
		final LocalCopyTaskInfo copyTask = new LocalCopyTaskInfo();

		// The content id joins the local device id and the media row id; for example, device 3 and
		// row 17 give "3.17".
		final String path = CursorUtils.getStringOrThrow(cursor, MediaColumns.DATA);
		final String mediaId = CursorUtils.getStringOrThrow(cursor, BaseColumns._ID);

		copyTask.srcFile = new File(path);
		copyTask.contentId = DataModelSLPF.getInstance().getLocalDevice().getId() + "." + mediaId;
		tasks.add(copyTask);

		addSourceDevice(DataModelSLPF.getInstance().getLocalDevice());
	}

	@Override
	public void addTask(final ASPFile file, final DeviceSLPF sourceDevice) {
		final LocalCopyTaskInfo copyTask = new LocalCopyTaskInfo();

		// The file must be a LocalASPFileSLPF, and any other type fails the cast. Here the content
		// id uses the absolute path instead of a media id, for example "3./sdcard/a.jpg".
		copyTask.srcFile = ((LocalASPFileSLPF)file).getFile();
		copyTask.contentId = sourceDevice.getId() + "." + copyTask.srcFile.getAbsolutePath();
		tasks.add(copyTask);

		addSourceDevice(sourceDevice);
	}

	@Override
	public boolean addTask(final ASPFile aspFile, final DeviceSLPF sourceDevice, final String relativeTargetPath, final Map<String, String> targetFolderCache) {
		return true;
	}

	@Override
	protected void doTransfer() throws Exception {
		final File targetDirectory = new File(getOptions().targetDirectoryPath);
		// mkdirs returns false when the directory already exists, so isDirectory accepts that
		// case. When both are false, the path cannot be used as a directory.
		final boolean madeDirectoryOrItAlreadyHasOne = targetDirectory.mkdirs() || targetDirectory.isDirectory();
		if (!madeDirectoryOrItAlreadyHasOne) {
			throw new IllegalArgumentException("Target directory can't be created : " + targetDirectory);
		}

		setTransferStarted(true);
		for (LocalCopyTaskInfo task : tasks) {
			// The copy keeps the source file name, so an existing file of that name in the target
			// directory is overwritten.
			FileUtils.copyFileToDirectory(task.srcFile, targetDirectory);
			bytesTransferred(task.srcFile.length());
			// The media store row is removed before the file, so no index entry is left pointing
			// at a deleted path.
			if (getOptions().deleteSourceFilesWhenTransferIsComplete) {
				this.deleteFromMediaScanner(task.srcFile.getAbsolutePath());
				FileUtils.deleteQuietly(task.srcFile);
			}
		}
	}

	// delete a file from the MediaStore
    private void deleteFromMediaScanner(String filePath) {        
        if (filePath != null) {
            Uri fileUri = Uri.parse(filePath);
            String path = fileUri.getPath();
            Cursor c = getContext().getContentResolver().query(
					MediaStore.Files.getContentUri("external"),
                    null,
                    MediaStore.Files.FileColumns.DATA + "=?",
                    new String[] {path}, null);
            if (c == null) {
                return;
            }
            try {
                // the file may not be indexed by the MediaStore
                if (c.moveToNext()) {
                    int id = c.getInt(0);
                    // The row comes from the Files table, and its _ID is appended to the Files
                    // URI. Column 0 is assumed to be _ID because the projection is null.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
                    getContext().getContentResolver().delete(uri, null, null);
                }
            } finally {
                c.close();
            }
        }
    }

	@Override
	public String getContentId() {
		// Joins every content id with a trailing semicolon, for example "3.17;3.42;". With no
		// tasks the result is an empty string.
		final StringBuffer sb = new StringBuffer();
		for (LocalCopyTaskInfo task : tasks) {
			sb.append(task.contentId);
			sb.append(";");
		}
		return sb.toString();
	}

	@Override
	public String getFirstFileName() {
		// Needs at least one task; with none, get(0) throws IndexOutOfBoundsException.
		return tasks.get(0).srcFile.getName();
	}

	@Override
	public boolean isTransferTypeMove() {
		return false;  // always copy except delete source file when the transferOption.deleteSourceFilesWhenTransferIsComplete is true
	}

	@Override
	public long getSourceMediaId(int index) {
		return -1L;
	}
}
