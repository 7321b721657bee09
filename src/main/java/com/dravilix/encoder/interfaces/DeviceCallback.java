package com.dravilix.encoder.interfaces;

/**
 * Where DeviceManager hands its captured audio and rendered video, each with the pts it gave
 * them, and tells of the first video frames and of each frame the preview surface shows.
 */
public interface DeviceCallback {

    void onAudioOrigData(byte[] data, int length, long pts);

    void onSecondAudioData(byte[] data, int length, long pts);

    void onVideoOrigData(byte[] data, int width, int height, int size, long pts);

    void onSurfaceFrameAvailable(long pts);

    void onFirstVideoFrameAvailable();

    void onFirstVideoFrameSent(long pts);
}
