package com.qiniu.pili.droid.streaming;

/**
 * Receives encoded audio or video data.
 */
public interface EncodedFrameListener {
    /**
     * Called with a piece of encoded data.
     * @param  encodedDataBuffer the buffer contains the encoded data.
     * @param  encodedDataLength the length of the encoded data.
     * @param  timestampMs the timestamp in ms of this encoded data frame.
     * @param  isVideo tag of this encoded data whether from video or audio.
     */
    void onEncodedData(java.nio.ByteBuffer encodedDataBuffer, int encodedDataLength, long timestampMs, boolean isVideo);
}
