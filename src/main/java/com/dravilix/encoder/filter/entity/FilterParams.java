package com.dravilix.encoder.filter.entity;

/**
 * How the camera frames a filter gets are laid out: whether the front camera is mirrored, the
 * screen orientation and the frame's rotation in degrees.
 */
public class FilterParams {
    private boolean flipFrontCamera;
    private boolean landscape;
    private int orientation;

    public void setFlipFrontCamera(boolean flipFrontCamera) {
        this.flipFrontCamera = flipFrontCamera;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
