// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

/** The token of the file store, exchanged for the account's bearer token; expireTime in ms. */
public class DjangoToken extends SCloud {
    private String mDjangoToken;
    private long expireTime;

    public String getmDjangoToken() { return mDjangoToken; }
    public void setmDjangoToken(String mDjangoToken) { this.mDjangoToken = mDjangoToken; }
    public long getExpireTime() { return expireTime; }
    public void setExpireTime(long expireTime) { this.expireTime = expireTime; }
}
