// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.protocal;

/** Base of the protocol classes: the account's bearer token and the file store's django token. */
public class AliNornevikProtocal {
    protected String mNornevikAccessToken;
    protected String mDjangoAccessToken;

    public void setAccessToken(String token) {
        mNornevikAccessToken = token;
    }
}
