package com.dravilix.encoder.interfaces;

/**
 * Called on the GL thread with each preview frame's texture before the effect filters draw it.
 * Returns the texture the filters draw from: the one given, or one the app drew into.
 */
public interface OnDrawFrameCallback {

    int onDrawFrame(int textureId, int width, int height);
}
