/*
 * IOException carrying an int error code, with constants ERROR_NO_ACCESS (1) and ERROR_RESTRICTED
 * (2) provided for it; the constructor stores any value exactly as given.
 */
package com.bridatix.asp.common.datamodel;

import java.io.IOException;

public class ASPFileException extends IOException {
    private static final long serialVersionUID = 7818375828146090156L;

    public static final int ERROR_NO_ACCESS = 1;
    public static final int ERROR_RESTRICTED = 2;

    private final int mErrorCode;

    public ASPFileException(final String detailMessage, final int errorCode) {
        super(detailMessage);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
