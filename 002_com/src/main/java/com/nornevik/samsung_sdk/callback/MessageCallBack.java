package com.nornevik.samsung_sdk.callback;

/**
 * message callback for messageservice
 *
 */
public interface MessageCallBack {

    /**
     * handler msg
     *
     * @param count
     */
    void handleMsg(int count);
}
