package com.dravilix.encoder.camera;

/**
 * Hands out the camera DeviceManager drives.
 */
public final class CameraFactory {

    private CameraFactory() {
    }

    public static CameraKit getCameraKit() {
        return new CameraKit();
    }
}
