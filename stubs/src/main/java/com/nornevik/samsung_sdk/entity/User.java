// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

public class User extends SCloud {
    private String uid;
    private long space_quota;
    private long space_used;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public long getSpace_quota() { return space_quota; }
    public void setSpace_quota(long space_quota) { this.space_quota = space_quota; }
    public long getSpace_used() { return space_used; }
    public void setSpace_used(long space_used) { this.space_used = space_used; }
}
