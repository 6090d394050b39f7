// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

import java.util.ArrayList;

public class SCloudFolder extends SCloudFolderOrFile {
    private String hash;
    private ArrayList<SCloudFolderOrFile> list;
    private String folderName;

    public void setHash(String hash) { this.hash = hash; }
    public void setList(ArrayList<SCloudFolderOrFile> list) { this.list = list; }
    public void setFolderName(String folderName) { this.folderName = folderName; }
}
