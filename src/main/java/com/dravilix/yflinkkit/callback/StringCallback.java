package com.dravilix.yflinkkit.callback;

/**
 * 请求webserver回传string的请求
 */
public interface StringCallback extends FailureCallback{
    /**
     * For token requests, uid is the response's uid field.
     */
    void onSuccess(String uid);
}
