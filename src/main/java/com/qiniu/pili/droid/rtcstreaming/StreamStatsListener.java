package com.qiniu.pili.droid.rtcstreaming;

public interface StreamStatsListener {
    void onStreamStatsChanged(String userId, int statsType, int value);
}
