/*
 * Listener that adds task state changes to stream progress callbacks.
 */
package platform.com.bridatix.asp.filetransfer;

import com.bridatix.asp.common.io.util.StreamProgressListener;

public interface FileTransferTaskListener extends StreamProgressListener {
	public void stateChanged(FileTransferTask task);
}
