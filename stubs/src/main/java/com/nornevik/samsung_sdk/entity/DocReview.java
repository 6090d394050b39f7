// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

public class DocReview extends SCloud {
    private String url;

    public void setUrl(String url) { this.url = url; }
}
