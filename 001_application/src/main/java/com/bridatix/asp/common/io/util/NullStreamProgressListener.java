/*
 * Progress listener that ignores every byte count it is given.
 */
package com.bridatix.asp.common.io.util;

public class NullStreamProgressListener implements StreamProgressListener {

    @Override
    public void bytesTransferred(long numberOfBytes) {
        // no-op
    }

}
