/*
 * Holds one cloud version number as a static final int, set to 0.
 */
package com.bridatix.asp.cloudstorage.api.sync;

public class CloudVersion {
    public static final int CLOUD_VERSION = 0;
}
