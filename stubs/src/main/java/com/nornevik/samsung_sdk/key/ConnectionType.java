// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.key;

public enum ConnectionType {
    MP4("mp4"), HLS("hls");

    public final String TYPE;

    ConnectionType(String type) {
        TYPE = type;
    }
}
