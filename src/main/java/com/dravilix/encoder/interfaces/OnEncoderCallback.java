package com.dravilix.encoder.interfaces;

/**
 * Receives encoded audio and video and hands input buffers back for reuse. Timestamps are in
 * microseconds; only the first size bytes of data are valid.
 */
public interface OnEncoderCallback {
    void recycleAudioData(byte[] buffer);

    void recycleSecondAudioData(byte[] buffer);

    void recycleVideoData(byte[] buffer);

    /**
     * index is 0 for the main audio stream and 1 for the second one.
     */
    boolean onAudioEncode(int flags, int size, byte[] data, long ptsUs, long dtsUs, int index);

    void onVideoSizeChange(int width, int height);

    boolean onVideoEncode(int flags, int size, byte[] data, long ptsUs, long dtsUs);
}
