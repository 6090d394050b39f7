// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

/** A file, and the state of its upload transaction (djangoStatus 20: content complete). */
public class SCloudFile extends SCloudFolderOrFile {
    private String fieldId;
    private int djangoStatus;
    private String name;
    private String gcid;
    private int chunkNumber;

    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
    public int getDjangoStatus() { return djangoStatus; }
    public void setDjangoStatus(int djangoStatus) { this.djangoStatus = djangoStatus; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGcid() { return gcid; }
    public void setGcid(String gcid) { this.gcid = gcid; }
    public void setChunkNumber(int chunkNumber) { this.chunkNumber = chunkNumber; }
}
