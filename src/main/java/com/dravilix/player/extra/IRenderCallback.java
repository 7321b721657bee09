package com.dravilix.player.extra;

/**
 * Told when the surface of a render view is created, resized or destroyed.
 */
public interface IRenderCallback {
    void onSurfaceCreated(ISurfaceHolder holder, int width, int height);

    void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height);

    void onSurfaceDestroyed(ISurfaceHolder holder);
}
