/*
 * Carries a copy of one transfer session's counters and flags. Every field is final and set only
 * in the constructor, so an instance does not change once it has been handed to listeners.
 */
package platform.com.bridatix.asp.filetransfer;

import java.io.File;
import java.util.List;

/**
 * A snapshot of a transfer session's state, as handed to FileTransferListeners.
 */
public class FileTransferInfo {
	private final String sessionId;
	private final int numberOfFiles;
	private final long totalBytesToTransfer;
	/**
	 * Both byte totals are given by the caller. Neither is worked out here, from the other or from
	 * progress.
	 */
	private final long totalBytesTransferred;
	private final int progress;
	private final boolean inProgress;
	private final boolean errorOccurred;
	private final boolean interrupted;
	private final boolean download;
	/**
	 * Stored as given, not copied, so later changes the caller makes to the list show through this
	 * object and its toString.
	 */
	private final List<File> downloadedFiles;
	private final boolean autoUpload;
	private final boolean deviceFull;
	private final boolean maxFileSizeExceeded;
	private final boolean retryable;
	private final boolean canceled;
	private final boolean transferStarted;
	private final boolean targetOffline;

	/**
	 * Many parameters share the boolean type and are matched only by position, so two swapped
	 * arguments still compile. Keep each call's argument order in step with the field order.
	 */
	public FileTransferInfo(String sessionId, int numberOfFiles, long totalBytesToTransfer, long totalBytesTransferred, int progress, boolean inProgress,
			boolean errorOccurred, boolean interrupted, boolean download, List<File> downloadedFiles, boolean autoUpload, boolean deviceFull,
			boolean maxFileSizeExceeded, boolean retryable, boolean canceled, boolean transferStarted, boolean targetOffline) {
		this.sessionId = sessionId;
		this.numberOfFiles = numberOfFiles;
		this.totalBytesToTransfer = totalBytesToTransfer;
		this.totalBytesTransferred = totalBytesTransferred;
		this.progress = progress;
		this.inProgress = inProgress;
		this.errorOccurred = errorOccurred;
		this.interrupted = interrupted;
		this.download = download;
		this.downloadedFiles = downloadedFiles;
		this.autoUpload = autoUpload;
		this.deviceFull = deviceFull;
		this.maxFileSizeExceeded = maxFileSizeExceeded;
		this.retryable = retryable;
		this.canceled = canceled;
		this.transferStarted = transferStarted;
		this.targetOffline = targetOffline;
	}

	public long getTotalBytesToTransfer() {
		return totalBytesToTransfer;
	}

	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public boolean isErrorOccurred() {
		return errorOccurred;
	}

	public boolean isDeviceFull() {
		return deviceFull;
	}

	public boolean isRetryable() {
		return retryable;
	}

	@Override
	public String toString() {
		// The byte totals, deviceFull and retryable are not printed, so logs of this string don't
		// show them.
		return "FileTransferInfo[" + sessionId + ", files=" + numberOfFiles + ", progress=" + progress + ", inProgress=" + inProgress + ", error=" + errorOccurred
				+ ", interrupted=" + interrupted + ", download=" + download + ", downloaded=" + downloadedFiles + ", autoUpload=" + autoUpload
				+ ", maxFileSizeExceeded=" + maxFileSizeExceeded + ", canceled=" + canceled + ", started=" + transferStarted + ", targetOffline=" + targetOffline + "]";
	}
}
