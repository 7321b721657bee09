package com.qiniu.pili.droid.rtcstreaming;

/**
 * Encoding and statistics settings for a meeting; MeetingSession.setConferenceOptions applies them.
 * Width and height are given for landscape; PORT swaps them. Bitrates are in kbps.
 */
public class ConferenceOptions {
    public enum Orientation {
        LAND,
        PORT
    }

    private int videoEncodingFps = 20;
    private int videoEncodingWidth = 640;
    private int videoEncodingHeight = 480;
    private Orientation videoEncodingOrientation = Orientation.PORT;
    private int streamStatsInterval = 3000;
    private int maxVideoBitrate = 800;
    private int minVideoBitrate = 300;
    private boolean hwCodecEnabled = false;

    public int getVideoEncodingFps() {
        return videoEncodingFps;
    }

    public void setVideoEncodingFps(int fps) {
        videoEncodingFps = fps;
    }

    public int getVideoEncodingWidth() {
        return videoEncodingWidth;
    }

    public void setVideoEncodingWidth(int width) {
        videoEncodingWidth = width;
    }

    public int getVideoEncodingHeight() {
        return videoEncodingHeight;
    }

    public void setVideoEncodingHeight(int height) {
        videoEncodingHeight = height;
    }

    public Orientation getVideoEncodingOrientation() {
        return videoEncodingOrientation;
    }

    public void setVideoEncodingOrientation(Orientation orientation) {
        videoEncodingOrientation = orientation;
    }

    public int getStreamStatsInterval() {
        return streamStatsInterval;
    }

    public void setStreamStatsInterval(int intervalMs) {
        streamStatsInterval = intervalMs;
    }

    public int getMaxVideoBitrate() {
        return maxVideoBitrate;
    }

    public void setMaxVideoBitrate(int bitrate) {
        maxVideoBitrate = bitrate;
    }

    public int getMinVideoBitrate() {
        return minVideoBitrate;
    }

    public void setMinVideoBitrate(int bitrate) {
        minVideoBitrate = bitrate;
    }

    public boolean isHWCodecEnabled() {
        return hwCodecEnabled;
    }

    public void setHWCodecEnabled(boolean enabled) {
        hwCodecEnabled = enabled;
    }
}
