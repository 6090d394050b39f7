package com.bridatix.cloud.alibaba.common;

import java.io.File;

/**
 * A file as a request part: httpmime's FileBody as this package's ContentBody.
 */
public class FileBody extends org.apache.http.entity.mime.content.FileBody implements ContentBody {

    /**
     * httpmime's (File, String) constructor is deprecated, so the warning is silenced.
     */
    @SuppressWarnings("deprecation")
    public FileBody(final File file, final String mimeType) {
        super(file, mimeType);
    }
}
