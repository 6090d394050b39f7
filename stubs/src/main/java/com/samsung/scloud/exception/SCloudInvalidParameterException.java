// Stand-in for the Samsung SCloud client library (not served anywhere): only what 002_com's AlibabaAPI and AlibabaCloudManager call.
package com.samsung.scloud.exception;

public class SCloudInvalidParameterException extends SCloudException {
    public SCloudInvalidParameterException() {
    }

    public SCloudInvalidParameterException(String message) {
        super(message);
    }
}
