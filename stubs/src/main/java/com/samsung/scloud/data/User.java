// Stand-in for the Samsung SCloud client library (not served anywhere): only what 002_com's AlibabaAPI and AlibabaCloudManager call.
package com.samsung.scloud.data;

public class User {
    private String loginId;
    private long quotaBytesTotal;
    private long quotaBytesUsed;

    public String getLoginId() { return loginId; }
    public long getQuotaBytesTotal() { return quotaBytesTotal; }
    public void setQuotaBytesTotal(long quotaBytesTotal) { this.quotaBytesTotal = quotaBytesTotal; }
    public long getQuotaBytesUsed() { return quotaBytesUsed; }
    public void setQuotaBytesUsed(long quotaBytesUsed) { this.quotaBytesUsed = quotaBytesUsed; }
}
