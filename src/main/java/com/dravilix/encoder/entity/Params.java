/*
 * Holds the recording settings as a mutable bean; each field starts from a Constants default, and
 * callers change it field by field before passing it on. Mode and bitrate change together through
 * setMode, and getFrameMime derives the video mime from the HEVC flag. audioFormat, audioProfile,
 * audioMime and useInputSurface have getters only, so here they keep their defaults. PboRenderer
 * reads the frame size and the landscape flag to choose the encode size and to lay out its
 * texture.
 */
package com.dravilix.encoder.entity;

import com.dravilix.encoder.utils.Constants;

/**
 * The recording parameters: frame and preview size, rate, bitrate (kbps), I-frame interval, mode
 * (VOD or live), encoder mode (hardware 0, software 1), stream type, audio settings, push target
 * and flags. Defaults come from Constants.
 */
public class Params {
    private int frameWidth = Constants.FRAME_WIDTH;
    private int frameHeight = Constants.FRAME_HEIGHT;
    /**
     * The preview size starts from the same constants as the frame size but changes only through
     * its own setters.
     */
    private int previewWidth = Constants.FRAME_WIDTH;
    private int previewHeight = Constants.FRAME_HEIGHT;
    /**
     * These three start at the VOD defaults; setMode changes only the bitrate, so switching to
     * live keeps the VOD frame rate and I-frame interval unless they are set too.
     */
    private int frameRate = Constants.FRAME_RATE_VOD;
    private int frameBitRate = Constants.FRAME_BIT_RATE_VOD;
    private float frameIInterval = Constants.FRAME_I_INTERVAL_VOD;
    private int mode = Constants.TYPE_VOD;
    private int encoderMode = Constants.ENCODER_HW;
    /**
     * False by default, meaning portrait: PboRenderer then swaps frame width and height for the
     * encode size, so 1280x720 becomes 720x1280.
     */
    private boolean landscape;
    private boolean enableHEVC;
    private int streamType = Constants.STREAM_TYPE_NORMAL;

    private int audioSource = Constants.AUDIO_SOURCE_DEFAULT;
    private int audioFormat = Constants.AUDIO_ORIG_FORMAT;
    private int audioChannel = Constants.AUDIO_CHANNEL;
    private int audioChannelCount = Constants.AUDIO_CHANNEL_COUNT;
    private int audioSampleRate = Constants.AUDIO_SAMPLE_RATE;
    private int audioBitRate = Constants.AUDIO_BIT_RATE;
    private int audioProfile = Constants.AUDIO_PROFILE;
    private String audioMime = Constants.AUDIO_MIME_TYPE;

    private String liveUrl;
    private String vodSaveName;
    private String focusMode = Constants.CAMERA_FOCUS_MODE;
    /**
     * PboRenderer mirrors the texture x coordinates only for the front camera, and only when this
     * is true.
     */
    private boolean flipFrontCamera;
    private int bufferSecs = Constants.DEFAULT_BUFFER_SEC;
    private boolean enableUDP;
    private boolean enableHttpDns;
    private boolean useInputSurface;

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    /**
     * Sets both sides at once with no check; zero or negative values are stored as given.
     */
    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * In kbps.
     */
    public int getFrameBitRate() {
        return frameBitRate;
    }

    public void setFrameBitRate(int frameBitRate) {
        this.frameBitRate = frameBitRate;
    }

    public float getFrameIInterval() {
        return frameIInterval;
    }

    public void setFrameIInterval(float frameIInterval) {
        this.frameIInterval = frameIInterval;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Mode is Constants.TYPE_VOD or TYPE_LIVE; the bitrate is in kbps.
     */
    public void setMode(int mode, int bitrate) {
        // Replaces any bitrate set earlier through setFrameBitRate, so setFrameBitRate must come
        // after setMode if both are used.
        this.mode = mode;
        this.frameBitRate = bitrate;
    }

    public boolean isLive() {
        // Only TYPE_LIVE counts as live; any other value, including an unknown one, reads as not
        // live.
        return mode == Constants.TYPE_LIVE;
    }

    public int getEncoderMode() {
        return encoderMode;
    }

    public void setEncoderMode(int encoderMode) {
        this.encoderMode = encoderMode;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public boolean isEnableHEVC() {
        return enableHEVC;
    }

    public void setEnableHEVC(boolean enableHEVC) {
        this.enableHEVC = enableHEVC;
    }

    /**
     * HEVC when enabled, AVC otherwise.
     */
    public String getFrameMime() {
        // With enableHEVC false (the default) this gives FRAME_MIME_TYPE_AVC; setEnableHEVC(true)
        // switches it to FRAME_MIME_TYPE_HEVC.
        return enableHEVC ? Constants.FRAME_MIME_TYPE_HEVC : Constants.FRAME_MIME_TYPE_AVC;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public int getAudioChannelCount() {
        return audioChannelCount;
    }

    public void setAudioChannelCount(int audioChannelCount) {
        this.audioChannelCount = audioChannelCount;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    /**
     * In bps.
     */
    public int getAudioBitRate() {
        return audioBitRate;
    }

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    public int getAudioProfile() {
        return audioProfile;
    }

    public String getAudioMime() {
        return audioMime;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    public void setLiveUrl(String liveUrl) {
        this.liveUrl = liveUrl;
    }

    public String getVodSaveName() {
        return vodSaveName;
    }

    public void setVodSaveName(String vodSaveName) {
        this.vodSaveName = vodSaveName;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    public boolean isFlipFrontCamera() {
        return flipFrontCamera;
    }

    public void setFlipFrontCamera(boolean flipFrontCamera) {
        this.flipFrontCamera = flipFrontCamera;
    }

    public int getBufferSecs() {
        return bufferSecs;
    }

    public void setBufferSecs(int bufferSecs) {
        this.bufferSecs = bufferSecs;
    }

    public boolean isEnableUDP() {
        return enableUDP;
    }

    public void setEnableUDP(boolean enableUDP) {
        this.enableUDP = enableUDP;
    }

    public boolean isEnableHttpDns() {
        return enableHttpDns;
    }

    public void setEnableHttpDns(boolean enableHttpDns) {
        this.enableHttpDns = enableHttpDns;
    }

    public boolean isUseInputSurface() {
        return useInputSurface;
    }
}
