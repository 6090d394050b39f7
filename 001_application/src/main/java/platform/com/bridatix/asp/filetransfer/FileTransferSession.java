package platform.com.bridatix.asp.filetransfer;

import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;

import java.util.Set;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * One transfer of files from source devices to a target device, as the manager and its listeners
 * see it.
 */
public interface FileTransferSession {

	/**
	 * INIT before the transfer starts, SENDING while it runs, then COMPLETED or, after an error,
	 * STOPPED.
	 */
	enum Status {
		INIT, SENDING, STOPPED, COMPLETED
	}

	/**
	 * A session may read from several source devices but always writes to one target device.
	 */
	Set<DeviceSLPF> getSourceDevices();
	DeviceSLPF getTargetDevice();
	int getProgress();
	long getTotalBytesToTransfer();
	long getCreatedTime();
	long getErrorTime();
	boolean errorOccurred();
	boolean isInProgress();
	boolean isInterrupted();
	boolean isTransferStarted();
	long getBytesTransferred();
	String getSessionId();
	int getCurrentFileIndex();
	String getCurrentFileName();
	long getCurrentBytesSent();
	long getCurrentFileSize();
	Status getStatus();
	String getTab();
	int getNumberOfFiles();
	int getNumberOfSkippedFiles();
	String getFirstFileName();
	boolean isDeleteSessionAfterCancel();
	boolean isPausedDuringAutoRetry();
	boolean isUiAppTheme();
	/**
	 * The order of states is given in Status.
	 */
	void setStatus(Status status);
	boolean isTransferTypeMove();
	boolean isDownload();
	boolean isAutoUpload();
	String getContentId();
	long getSourceMediaId(int index);
	CloudGatewayFileTransferUtils.TransferOptions getOptions();
	int getTransferType();
	void setHasWrittenComplete(boolean hasWrittenComplete);
}
