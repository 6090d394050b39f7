/*
 * Receives byte counts as data moves; a count can be negative to undo earlier ones.
 */
package com.bridatix.asp.common.io.util;

public interface StreamProgressListener {
    void bytesTransferred(long numberOfBytes);
}
