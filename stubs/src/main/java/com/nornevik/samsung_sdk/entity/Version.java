// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

public class Version {
    private long time;
    private long size;
    private String rev;
    private int version;
    private String action;
    private String terminalType;
    private String terminalName;

    public void setTime(long time) { this.time = time; }
    public void setSize(long size) { this.size = size; }
    public void setRev(String rev) { this.rev = rev; }
    public void setVersion(int version) { this.version = version; }
    public void setAction(String action) { this.action = action; }
    public void setTerminalType(String terminalType) { this.terminalType = terminalType; }
    public void setTerminalName(String terminalName) { this.terminalName = terminalName; }
}
