// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

/** Result of a call: code 0 (or the HTTP status) on success, a negative or server code on failure. */
public class SCloud {
    private int code;
    private String errorMsg;
    private String status;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
