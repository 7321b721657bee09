/*
 * Player that can share a SurfaceTexture with a view and accept a surface-state listener.
 */
package com.dravilix.player.extra;

import android.graphics.SurfaceTexture;

public interface TextureMediaPlayer {
    SurfaceTexture getSurfaceTexture();

    void setSurfaceTexture(SurfaceTexture st);

    void setSurfaceListener(SurfaceStateListener listener);
}
