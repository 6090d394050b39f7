package com.bridatix.cloud.alibaba.common;

/**
 * A multipart request body: httpmime's MultipartEntity in this package's HttpMultipartMode.
 */
@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

    public MultipartEntity(final HttpMultipartMode mode) {
        // The mode maps by constant name, so both enums need the same names or valueOf throws.
        super(org.apache.http.entity.mime.HttpMultipartMode.valueOf(mode.name()));
    }
}
