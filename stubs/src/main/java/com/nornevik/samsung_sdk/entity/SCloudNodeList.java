// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

import java.util.ArrayList;

/** Nodes with the delta versions; hasMore is false until a page says otherwise. */
public class SCloudNodeList<T> extends ArrayList<T> {
    private int code;
    private String errorMsg;
    private String status;
    private boolean hasMore = false;
    private String nextToken;
    private int ver;
    private int treeVer;
    private int shareId;
    private boolean reset;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public String getStatus() { return status; }
    public boolean hasMore() { return hasMore; }
    public void setHasMore(boolean hasMore) { this.hasMore = hasMore; }
    public String getNextToken() { return nextToken; }
    public void setNextToken(String nextToken) { this.nextToken = nextToken; }
    public int getVer() { return ver; }
    public void setVer(int ver) { this.ver = ver; }
    public int getTreeVer() { return treeVer; }
    public void setTreeVer(int treeVer) { this.treeVer = treeVer; }
    public int getShareId() { return shareId; }
    public void setShareId(int shareId) { this.shareId = shareId; }
    public boolean isReset() { return reset; }
    public void setReset(boolean reset) { this.reset = reset; }
}
