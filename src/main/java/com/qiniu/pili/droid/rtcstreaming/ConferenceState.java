package com.qiniu.pili.droid.rtcstreaming;

/**
 * States a MeetingSession reports to its ConferenceStateListener.
 */
public enum ConferenceState {
    RECONNECTING,
    RECONNECTED,
    RECONNECT_FAIL,
    USER_KICKOUT_BY_HOST,
    VIDEO_PUBLISH_SUCCESS,
    VIDEO_PUBLISH_FAILED,
    AUDIO_PUBLISH_SUCCESS,
    AUDIO_PUBLISH_FAILED
}
