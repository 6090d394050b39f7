// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.util;

public class FilenameUtils {
    public static String getExtension(String name) {
        return org.apache.commons.io.FilenameUtils.getExtension(name);
    }
}
