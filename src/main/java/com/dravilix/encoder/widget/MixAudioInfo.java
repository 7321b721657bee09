package com.dravilix.encoder.widget;

/**
 * The format of the audio mixed into the recording: bitrate (bps), channel mask, channel count
 * and sample rate. It replaces the recording's own audio settings while mixing is on.
 */
public class MixAudioInfo {
    private int bitrate;
    private int channel;
    private int channelCount;
    private int sampleRate;

    public MixAudioInfo(int bitrate, int channel, int channelCount, int sampleRate) {
        this.bitrate = bitrate;
        this.channel = channel;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getChannel() {
        return channel;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
