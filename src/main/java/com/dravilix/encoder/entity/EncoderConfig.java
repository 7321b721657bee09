package com.dravilix.encoder.entity;

/**
 * Plain holder for encoder flags, bitrate, frame rate and a buffer window. No value is checked.
 */
public class EncoderConfig {
    private boolean paused;
    private boolean recording;
    private boolean reconfigured;
    private int bitrate;
    private int fps;
    /**
     * Stays null until setWindow is called.
     */
    private Range window;
    private boolean enabled;

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isReconfigured() {
        return reconfigured;
    }

    public void setReconfigured(boolean reconfigured) {
        this.reconfigured = reconfigured;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public Range getWindow() {
        return window;
    }

    public void setWindow(Range window) {
        this.window = window;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Inner, non-static class: an instance needs an enclosing EncoderConfig, as in config.new
     * Range(). Nothing enforces low <= mid <= high <= max.
     */
    public class Range {
        private int bufferLow;
        private int bufferMid;
        private int bufferHigh;
        private int bufferMax;

        public int getBufferLow() {
            return bufferLow;
        }

        public void setBufferLow(int bufferLow) {
            this.bufferLow = bufferLow;
        }

        public int getBufferMid() {
            return bufferMid;
        }

        public void setBufferMid(int bufferMid) {
            this.bufferMid = bufferMid;
        }

        public int getBufferHigh() {
            return bufferHigh;
        }

        public void setBufferHigh(int bufferHigh) {
            this.bufferHigh = bufferHigh;
        }

        public int getBufferMax() {
            return bufferMax;
        }

        public void setBufferMax(int bufferMax) {
            this.bufferMax = bufferMax;
        }
    }
}
