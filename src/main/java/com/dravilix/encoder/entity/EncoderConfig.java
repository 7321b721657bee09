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

    public boolean isUdpEnabled() {
        return udpEnabled;
    }

    public void setUdpEnabled(boolean udpEnabled) {
        this.udpEnabled = udpEnabled;
    }

    public boolean isHttpDnsEnabled() {
        return httpDnsEnabled;
    }

    public void setHttpDnsEnabled(boolean httpDnsEnabled) {
        this.httpDnsEnabled = httpDnsEnabled;
    }

    public boolean isForceStop() {
        return forceStop;
    }

    public void setForceStop(boolean forceStop) {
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

    public boolean isHardwareEncode() {
        return hardwareEncode;
    }

    public void setHardwareEncode(boolean hardwareEncode) {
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

        public int getStableCachePercent() {
            return stableCachePercent;
        }

        public void setStableCachePercent(int stableCachePercent) {
            this.stableCachePercent = stableCachePercent;
        }

        public int getUnstableTimeSec() {
            return unstableTimeSec;
        }

        public void setUnstableTimeSec(int unstableTimeSec) {
            this.unstableTimeSec = unstableTimeSec;
        }

        public int getIncreaseBitrate() {
            return increaseBitrate;
        }

        public void setIncreaseBitrate(int increaseBitrate) {
            this.increaseBitrate = increaseBitrate;
        }

        public int getDecreasePercent() {
            return decreasePercent;
        }

        public void setDecreasePercent(int decreasePercent) {
            this.decreasePercent = decreasePercent;
        }
    }
}
