// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

public class DownloadUrlEntity extends SCloud {
    private String downloadUrl;

    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
}
