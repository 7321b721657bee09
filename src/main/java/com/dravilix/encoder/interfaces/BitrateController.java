package com.dravilix.encoder.interfaces;

import com.dravilix.net.K2Pagent;

/**
 * Adjusts the video bitrate of a push from what its BufferListener reports. Bitrates are in kbps,
 * buffer levels in milliseconds.
 */
public interface BitrateController {
    boolean start(int bitrate, int minBitrate, int fps);

    boolean stop();

    void setBufferInfo(int uploadSpeed, int bufferTarget);

    void onBufferOverflow();

    void onBufferChanged(int thresholdPercent, int stableDuration, int incKbps, int decPercent);

    /**
     * The push side a strategy reads and drives.
     */
    interface BufferListener {
        int getBufferLevel();

        void reportBufferLevel(int level);

        /**
         * The buffer passed its capacity: drop queued frames, the video ones only if videoOnly.
         */
        void onOverflow(boolean videoOnly);

        void setBitrate(int bitrate);

        void onBitrateChanged(int bitrate, int bufferLevel, int reason);

        /**
         * Returns true when the listener applies the bitrate itself.
         */
        boolean tryApplyBitrate(int bitrate);

        K2Pagent.RunInfo getRunInfo();
    }
}
