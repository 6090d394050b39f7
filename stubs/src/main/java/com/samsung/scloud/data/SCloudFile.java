// Stand-in for the Samsung SCloud client library (not served anywhere): only what 002_com's AlibabaAPI and AlibabaCloudManager call.
package com.samsung.scloud.data;

public class SCloudFile extends SCloudNode {
    private String mimeType;
    private String mediaType;
    private String md5Checksum;
    private String parentRev;

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }
    public void setMd5Checksum(String md5Checksum) { this.md5Checksum = md5Checksum; }
    public void setParentRev(String parentRev) { this.parentRev = parentRev; }
}
