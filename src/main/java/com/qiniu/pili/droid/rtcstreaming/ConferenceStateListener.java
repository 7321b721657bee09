package com.qiniu.pili.droid.rtcstreaming;

public interface ConferenceStateListener {
    void onConferenceStateChanged(ConferenceState state, int extra);
}
