// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.key;

public enum ScreenResolution {
    LOW("low"), HIGHT("hi");

    public final String TYPE;

    ScreenResolution(String type) {
        TYPE = type;
    }
}
