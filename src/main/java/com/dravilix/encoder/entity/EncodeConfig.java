/*
 * Holds the settings for one codec, video or audio; each factory fills only its own half. The
 * other half keeps Java defaults: null mimes, zero numbers and false flags. Some getters are pairs
 * that read the same field, such as getWidth/getFrameWidth, getHeight/getFrameHeight,
 * getBitrate/getFrameBitRate and getIFrameInterval/getFrameIInterval, so either name gives the
 * same value. Nothing in the class sets frameAdjustDisabled, so it reads false.
 */
package com.dravilix.encoder.entity;

/**
 * The configuration of one codec, video or audio, as the encoders read it. The video bitrate is
 * in bps here (Params holds kbps).
 */
public class EncodeConfig {
    private String videoMime;
    private boolean live;
    private boolean enableHEVC;
    private boolean useInputSurface;
    private int width;
    private int height;
    private int bitrate;
    private int frameRate;
    private float iFrameInterval;
    private boolean frameAdjustDisabled;

    private String audioMime;
    private int audioSampleRate;
    private int audioProfile;
    private int audioChannelCount;
    private int audioBitRate;

    /**
     * Same as the nine-argument create; nothing is checked, so zero or negative sizes and rates
     * pass through unchanged.
     */
    public static EncodeConfig forVideo(String mime, boolean live, boolean enableHEVC,
                                        boolean useInputSurface, int width, int height,
                                        int bitrate, int frameRate, float iFrameInterval) {
        return create(mime, live, enableHEVC, useInputSurface, width, height, bitrate, frameRate,
                iFrameInterval);
    }

    /**
     * Same as the five-argument create; the video fields stay at their defaults, so getWidth()
     * returns 0 and getVideoMime() returns null.
     */
    public static EncodeConfig forAudio(String mime, int sampleRate, int profile, int channelCount,
                                        int bitrate) {
        return create(mime, sampleRate, profile, channelCount, bitrate);
    }

    public static EncodeConfig create(String mime, boolean live, boolean enableHEVC,
                                      boolean useInputSurface, int width, int height,
                                      int bitrate, int frameRate, float iFrameInterval) {
        EncodeConfig config = new EncodeConfig();
        config.videoMime = mime;
        config.live = live;
        config.enableHEVC = enableHEVC;
        config.useInputSurface = useInputSurface;
        config.width = width;
        config.height = height;
        config.bitrate = bitrate;
        config.frameRate = frameRate;
        config.iFrameInterval = iFrameInterval;
        return config;
    }

    /**
     * Java picks this overload over the video one by its five-parameter list; only the audio*
     * fields are set here.
     */
    public static EncodeConfig create(String mime, int sampleRate, int profile, int channelCount,
                                      int bitrate) {
        EncodeConfig config = new EncodeConfig();
        config.audioMime = mime;
        config.audioSampleRate = sampleRate;
        config.audioProfile = profile;
        config.audioChannelCount = channelCount;
        config.audioBitRate = bitrate;
        return config;
    }

    public String getVideoMime() {
        return videoMime;
    }

    /**
     * Returns the same field as getVideoMime, which is null for an audio config.
     */
    public String getFrameMime() {
        return videoMime;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isEnableHEVC() {
        return enableHEVC;
    }

    public boolean isUseInputSurface() {
        return useInputSurface;
    }

    public boolean isFrameAdjustDisabled() {
        return frameAdjustDisabled;
    }

    public int getWidth() {
        return width;
    }

    public int getFrameWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Gives the bitrate exactly as passed to create, in bps.
     */
    public int getFrameBitRate() {
        return bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public float getIFrameInterval() {
        return iFrameInterval;
    }

    public float getFrameIInterval() {
        return iFrameInterval;
    }

    public String getAudioMime() {
        return audioMime;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioProfile() {
        return audioProfile;
    }

    public int getAudioChannelCount() {
        return audioChannelCount;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }
}
