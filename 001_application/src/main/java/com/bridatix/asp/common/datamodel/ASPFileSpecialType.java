/*
 * Fixed set of five special storage kinds: internal and external storage plus three HOMESYNC
 * variants.
 */
package com.bridatix.asp.common.datamodel;

public enum ASPFileSpecialType {
    INTERNAL_STORAGE, EXTERNAL_STORAGE,
    HOMESYNC_PERSONAL, HOMESYNC_SHARED, HOMESYNC_PRIVATE
}
