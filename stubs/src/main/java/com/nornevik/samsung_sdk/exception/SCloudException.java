// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.exception;

public class SCloudException extends Exception {
    private int code;

    public SCloudException(String message) {
        super(message);
    }

    public void setCode(int code) { this.code = code; }
}
