/*
 * Builds a JSON status for one file transfer session, answering the FileTransferSessionInfo call.
 * A session still held by the transfer manager is described from its live task, and otherwise from
 * its stored record matched by uuid. Both paths then get the session id and the local device's
 * display name before the JSON string goes into method_result. JSON errors are rethrown as
 * IllegalStateException, and a session found on neither path returns null.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;

import org.json.JSONException;
import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;
import platform.com.bridatix.asp.filetransfer.FileTransferTask;

/**
 * Answers FileTransferSessionInfo (arg = session id): the state of the transfer as JSON in
 * method_result, from the active task, else from its FILE_TRANSFER_SESSIONS record. No result for
 * an unknown session.
 */
public class FileTransferSessionCallHanlder implements CallHandler {

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        final JSONObject info;
        try {
            // The active task wins over the stored record, so a running transfer reports live byte
            // counts.
            final FileTransferTask task = FileTransferManagerSingleton.getInstance(context).getActiveTask(arg);
            info = (task != null) ? fromTask(task) : fromRecord(context, arg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Null means the record lookup found no row; the caller gets no bundle at all.
        if (info == null) {
            return null;
        }
        final DeviceSLPF localDevice = DataModelSLPF.getInstance().getLocalDevice();
        final Bundle result = new Bundle();
        try {
            // JSONObject.put with a null value removes the key, so controllerName is simply absent
            // when there is no local device.
            result.putString("method_result", info.put("id", arg).put("controllerName", (localDevice == null) ? null : localDevice.getDisplayName())
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * Reports only IN_PROGRESS or PENDING, depending on whether the transfer has started. Unlike
     * the record path, it also gives currentFileIndex.
     */
    private static JSONObject fromTask(FileTransferTask task) throws JSONException {
        final JSONObject info = new JSONObject();
        info.put("status", task.isTransferStarted() ? "IN_PROGRESS" : "PENDING");
        info.put("currentBytesSent", task.getBytesTransferred());
        info.put("totalBytesSent", task.getTotalBytesToTransfer());
        info.put("currentFileIndex", task.getCurrentFileIndex());
        info.put("numberOfFiles", task.getNumberOfFiles());
        info.put("currentFileName", task.getFirstFileName());
        // A source name is given only for exactly one source device; with several, sourceName is
        // left out.
        if (task.getSourceDevices().size() == 1) {
            info.put("sourceName", task.getSourceDevices().iterator().next().getDisplayName());
        }
        // Unlike the record path, the target device is used without a null check.
        info.put("targetName", task.getTargetDevice().getDisplayName());
        return info;
    }

    /**
     * Only the first row with a matching uuid is read. Status is the stored state column as it
     * stands, and currentFileIndex is not reported.
     */
    private static JSONObject fromRecord(Context context, String sessionId) throws JSONException {
        JSONObject info = null;
        final Cursor cursor = context.getContentResolver().query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, "uuid=?",
                new String[] {sessionId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info = new JSONObject();
                info.put("status", CursorUtils.getString(cursor, "state"));
                info.put("currentBytesSent", CursorUtils.getLong(cursor, "currentTransferSize"));
                info.put("totalBytesSent", CursorUtils.getLong(cursor, "transferSize"));
                info.put("numberOfFiles", CursorUtils.getInt(cursor, "numFiles"));
                info.put("currentFileName", CursorUtils.getString(cursor, "firstFileName"));
                // A source or target device that getDeviceById does not find leaves its name out
                // of the JSON.
                final DeviceSLPF source = DataModelSLPF.getInstance().getDeviceById(CursorUtils.getLong(cursor, "sourceDeviceId"));
                if (source != null) {
                    info.put("sourceName", source.getDisplayName());
                }
                final DeviceSLPF target = DataModelSLPF.getInstance().getDeviceById(CursorUtils.getLong(cursor, "targetDeviceId"));
                if (target != null) {
                    info.put("targetName", target.getDisplayName());
                }
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
        return info;
    }

    /**
     * Open to callers without the private permission.
     */
    @Override
    public boolean isPrivateOnly() {
        return false;
    }
}
