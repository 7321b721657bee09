package com.qiniu.pili.droid.rtcstreaming;

public interface UserEventListener {
    void onUserEvent(String userId, int event);
}
