package com.qiniu.pili.droid.rtcstreaming;

public interface MemberListener {
    void onUserJoinConference(String userId);

    void onUserLeaveConference(String userId);
}
