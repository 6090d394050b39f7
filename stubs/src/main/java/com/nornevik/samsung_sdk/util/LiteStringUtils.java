// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.util;

import org.apache.commons.lang3.StringUtils;

public class LiteStringUtils {
    public static String trimToEmpty(String s) {
        return StringUtils.trimToEmpty(s);
    }
}
