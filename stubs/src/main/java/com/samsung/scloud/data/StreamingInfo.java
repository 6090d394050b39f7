// Stand-in for the Samsung SCloud client library (not served anywhere): only what 002_com's AlibabaAPI and AlibabaCloudManager call.
package com.samsung.scloud.data;

public class StreamingInfo {
    private String streamUrl;

    public void setStreamUrl(String streamUrl) { this.streamUrl = streamUrl; }
}
