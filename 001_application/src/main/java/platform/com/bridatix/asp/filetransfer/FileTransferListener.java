package platform.com.bridatix.asp.filetransfer;

/**
 * Told of every change in the state of a transfer session.
 */
public interface FileTransferListener {
	/**
	 * Gets the session's state as a FileTransferInfo snapshot.
	 */
	void transferStateChanged(FileTransferInfo fileTransferInfo);
}
