/*
 * Answers a provider call asking whether a file transfer is running for one device, named by the
 * decimal device id passed as the string argument. The id is parsed and resolved to a device
 * through the data model singleton. The file transfer manager is then asked about that device, and
 * the boolean goes back under "method_result". Each failure on the way (empty or non-numeric arg,
 * data model not ready, unknown device) is logged and reported as false instead of thrown.
 */
package platform.com.bridatix.asp.datamodel.call;

import android.content.Context;
import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.filetransfer.FileTransferManager;
import platform.com.bridatix.asp.filetransfer.FileTransferManagerSingleton;

//CHECKSTYLE:OFF
public class IsFileTransferInProgressCallHandler implements CallHandler {
    private static final Logger logger = LoggerFactory.getLogger(IsFileTransferInProgressCallHandler.class);

    @Override
    public boolean isPrivateOnly() {
        return false;
    }

    @Override
    public Bundle call(Context context, String method, String arg, Bundle extras) {
        // Only arg is read; method and extras play no part in the answer.
        boolean inProgress = isInProgress(arg, context);
        Bundle result = new Bundle();
        result.putBoolean("method_result", inProgress);
        return result;
    }

    private boolean isInProgress(String sourceDeviceId, Context context) {
        boolean result = false;
        // isEmpty treats both null and "" as missing.
        if (StringUtils.isEmpty(sourceDeviceId)) {
            logger.warn("Required arg is empty");
        } else {
            long deviceId;
            try {
                deviceId = Long.parseLong(sourceDeviceId);
            } catch (NumberFormatException e) {
                logger.warn("Invalid arg {}", sourceDeviceId, e);
                // For example, arg "12a" ends up here and the caller sees false.
                return result;
            }
            DataModelSLPF dataModel = DataModelSLPF.getInstance();
            // getInstance can yield null before the data model is set up, so the lookup is
            // guarded.
            if (dataModel == null) {
                logger.warn("DataModel is not initialized yet");
            } else {
                DeviceSLPF device = dataModel.getDeviceById(deviceId);
                if (device == null) {
                    logger.warn("No device found with id {}", deviceId);
                } else {
                    FileTransferManager fileTransferManager = FileTransferManagerSingleton.getInstance(context);
                    result = fileTransferManager.isTransferInProgressForDevice(device);
                }
            }
        }
        return result;
    }
}
