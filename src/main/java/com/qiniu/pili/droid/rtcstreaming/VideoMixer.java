package com.qiniu.pili.droid.rtcstreaming;

/**
 * The app's video mixer, handed to MeetingSession.setVideoMixer.
 */
public interface VideoMixer {
}
