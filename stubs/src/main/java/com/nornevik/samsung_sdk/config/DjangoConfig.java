// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.config;

import com.nornevik.samsung_sdk.entity.DjangoToken;

/** The django token shared by the protocol objects of the process while it has not expired. */
public class DjangoConfig {
    private static final DjangoConfig INSTANCE = new DjangoConfig();
    private DjangoToken mDjangoToken;

    public static DjangoConfig getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isValid() {
        return mDjangoToken != null && mDjangoToken.getExpireTime() > System.currentTimeMillis();
    }

    public synchronized String getDjangoAccessToken() {
        return mDjangoToken == null ? null : mDjangoToken.getmDjangoToken();
    }

    public synchronized DjangoToken getmDjangoToken() {
        return mDjangoToken;
    }

    public synchronized void setmDjangoToken(DjangoToken token) {
        mDjangoToken = token;
    }
}
