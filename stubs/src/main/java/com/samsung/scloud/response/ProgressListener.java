// Stand-in for the Samsung SCloud client library (not served anywhere): only what 002_com's AlibabaAPI and AlibabaCloudManager call.
package com.samsung.scloud.response;

import com.samsung.scloud.exception.SCloudException;

public interface ProgressListener {
    /** progress is a percentage of the transfer. */
    void onUpdate(String path, int state, long progress);

    void onException(SCloudException e);
}
