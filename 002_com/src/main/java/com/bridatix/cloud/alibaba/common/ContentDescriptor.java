package com.bridatix.cloud.alibaba.common;

/**
 * Describes the content of a request part: httpmime's descriptor, under the name this package's
 * ContentBody extends.
 */
public interface ContentDescriptor extends org.apache.http.entity.mime.content.ContentDescriptor {
}
