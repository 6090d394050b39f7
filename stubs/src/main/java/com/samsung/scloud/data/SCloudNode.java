// Stand-in for the Samsung SCloud client library (not served anywhere): only what 002_com's AlibabaAPI and AlibabaCloudManager call.
package com.samsung.scloud.data;

/** A file or folder of the cloud; its id is its full path. */
public class SCloudNode {
    public static final String TYPE_FILE = "file";
    public static final String TYPE_FOLDER = "folder";

    private String nodeType;
    private String id;
    private long size;
    private String absolutePath;
    private String name;
    private boolean thumbExists;
    private long createdTimestamp;
    private long updatedTimestamp;
    private boolean deleted;

    public String getNodeType() { return nodeType; }
    public void setNodeType(String nodeType) { this.nodeType = nodeType; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getAbsolutePath() { return absolutePath; }
    public void setAbsolutePath(String absolutePath) { this.absolutePath = absolutePath; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setThumbExists(boolean thumbExists) { this.thumbExists = thumbExists; }
    public void setCreatedTimestamp(long createdTimestamp) { this.createdTimestamp = createdTimestamp; }
    public long getUpdatedTimestamp() { return updatedTimestamp; }
    public void setUpdatedTimestamp(long updatedTimestamp) { this.updatedTimestamp = updatedTimestamp; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
}
