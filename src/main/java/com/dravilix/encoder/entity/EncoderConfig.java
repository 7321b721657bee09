package com.dravilix.encoder.entity;

/**
 * The push settings the config server answers with: hardware encoding, the UDP and HTTP DNS
 * flags, whether a change of those stops a running push, bitrate, frame rate and the adaptive
 * bitrate window. No value is checked.
 */
public class EncoderConfig {
    private boolean udpEnabled;
    private boolean httpDnsEnabled;
    private boolean forceStop;
    private int bitrate;
    private int fps;
    /**
     * Stays null until setWindow is called.
     */
    private Range window;
    private boolean hardwareEncode;

    public boolean isPaused() {
        return udpEnabled;
    }

    public void setPaused(boolean udpEnabled) {
        this.udpEnabled = udpEnabled;
    }

    public boolean isRecording() {
        return httpDnsEnabled;
    }

    public void setRecording(boolean httpDnsEnabled) {
        this.httpDnsEnabled = httpDnsEnabled;
    }

    public boolean isReconfigured() {
        return forceStop;
    }

    public void setReconfigured(boolean forceStop) {
        this.forceStop = forceStop;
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
        return hardwareEncode;
    }

    public void setEnabled(boolean hardwareEncode) {
        this.hardwareEncode = hardwareEncode;
    }

    /**
     * Inner, non-static class: an instance needs an enclosing EncoderConfig, as in config.new
     * Range(). The stable cache percent, the unstable time in seconds, the bitrate step up (kbps)
     * and the percent a cut keeps.
     */
    public class Range {
        private int stableCachePercent;
        private int unstableTimeSec;
        private int increaseBitrate;
        private int decreasePercent;

        public int getBufferLow() {
            return stableCachePercent;
        }

        public void setBufferLow(int stableCachePercent) {
            this.stableCachePercent = stableCachePercent;
        }

        public int getBufferMid() {
            return unstableTimeSec;
        }

        public void setBufferMid(int unstableTimeSec) {
            this.unstableTimeSec = unstableTimeSec;
        }

        public int getBufferHigh() {
            return increaseBitrate;
        }

        public void setBufferHigh(int increaseBitrate) {
            this.increaseBitrate = increaseBitrate;
        }

        public int getBufferMax() {
            return decreasePercent;
        }

        public void setBufferMax(int decreasePercent) {
            this.decreasePercent = decreasePercent;
        }
    }
}
