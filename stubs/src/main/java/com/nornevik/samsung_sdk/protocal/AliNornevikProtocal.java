// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.protocal;

import com.nornevik.samsung_sdk.config.DjangoConfig;

/**
 * Base of the protocol classes: the account's bearer token and the file store's django token,
 * which is exchanged for a bearer token and so is dropped when that token changes.
 */
public class AliNornevikProtocal {
    protected String mNornevikAccessToken;
    protected String mDjangoAccessToken;

    public void setAccessToken(String token) {
        if (mNornevikAccessToken != null && !mNornevikAccessToken.equals(token)) {
            mDjangoAccessToken = null;
            DjangoConfig.getInstance().setmDjangoToken(null);
        }
        mNornevikAccessToken = token;
    }
}
