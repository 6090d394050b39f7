// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

public class StreamingInfo extends SCloud {
    private String url;
    private long expiredTime;
    private int streamStatus;
    private int progress;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public void setExpiredTime(long expiredTime) { this.expiredTime = expiredTime; }
    public void setStreamStatus(int streamStatus) { this.streamStatus = streamStatus; }
    public void setProgress(int progress) { this.progress = progress; }
}
