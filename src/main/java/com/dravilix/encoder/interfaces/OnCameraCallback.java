package com.dravilix.encoder.interfaces;

/**
 * The app's camera listener: the camera opened, switched to the other facing or closed, and,
 * once the frame callback is started, each preview frame (NV21) with its size.
 */
public interface OnCameraCallback {

    void onCameraOpened();

    void onCameraChanged();

    void onCameraClosed();

    void onCameraFrameCallback(byte[] data, int width, int height);
}
