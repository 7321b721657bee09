/*
 * Failure half of a server request callback: a non-OK HTTP status, or an exception.
 */
package com.dravilix.yflinkkit.callback;

/**
 * 向服务器发送请求失败的回调
 */
public interface FailureCallback {
    void onFailed(int responseCode);
    void onError(Exception e);
}
