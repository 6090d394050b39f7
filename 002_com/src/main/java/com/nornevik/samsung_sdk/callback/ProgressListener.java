package com.nornevik.samsung_sdk.callback;

/**
 * progress listener
 *
 */
public interface ProgressListener {
    /**
     * progress
     *
     * @param progress
     * @param max
     */
    void progress(long progress, long max);

    /**
     * start
     *
     * @param stage
     */
    void start(String stage);

    /**
     * end
     *
     * @param stage
     */
    void end(String stage);
}
