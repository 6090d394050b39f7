/*
 * Scans the transfer manager's active tasks and reports in method_result whether any of them is an
 * auto upload; with no active tasks it reports false.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;
import platform.com.bridatix.asp.filetransfer.FileTransferTask;

/**
 * Answers IsAutoUploadInProgress: whether an auto upload is among the active transfers.
 */
public class IsAutoUploadInProgressCallHandler implements CallHandler {

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        boolean inProgress = false;
        for (FileTransferTask task : FileTransferManagerSingleton.getInstance(context).getActiveTasks()) {
            // One auto upload is enough to answer, so the loop stops at the first one found.
            if (task.isAutoUpload()) {
                inProgress = true;
                break;
            }
        }
        final Bundle result = new Bundle();
        result.putBoolean("method_result", inProgress);
        return result;
    }

    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
