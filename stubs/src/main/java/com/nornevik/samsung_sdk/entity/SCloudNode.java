// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

/** A file or folder; times are in seconds. */
public class SCloudNode extends SCloud {
    private String mFullPath;
    private long mFileSize;
    private boolean folder;
    private String rev;
    private long createTime;
    private long modiTime;
    private String djangoId;
    private boolean exifType;
    private String action;
    private boolean deleted;
    private boolean hasSubFolder;
    private String type;
    private String md5;

    public String getmFullPath() { return mFullPath; }
    public void setmFullPath(String mFullPath) { this.mFullPath = mFullPath; }
    public long getmFileSize() { return mFileSize; }
    public void setmFileSize(long mFileSize) { this.mFileSize = mFileSize; }
    public boolean isFolder() { return folder; }
    public void setFolder(boolean folder) { this.folder = folder; }
    public String getRev() { return rev; }
    public void setRev(String rev) { this.rev = rev; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public long getModiTime() { return modiTime; }
    public void setModiTime(long modiTime) { this.modiTime = modiTime; }
    public String getDjangoId() { return djangoId; }
    public void setDjangoId(String djangoId) { this.djangoId = djangoId; }
    public boolean isExifType() { return exifType; }
    public void setExifType(boolean exifType) { this.exifType = exifType; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public void setHasSubFolder(boolean hasSubFolder) { this.hasSubFolder = hasSubFolder; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMd5() { return md5; }
    public void setMd5(String md5) { this.md5 = md5; }
}
