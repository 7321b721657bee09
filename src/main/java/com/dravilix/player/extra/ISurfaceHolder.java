package com.dravilix.player.extra;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.dravilix.player.widget.YfCloudPlayer;

/**
 * The surface a render view offers, and the way it is handed to a player.
 */
public interface ISurfaceHolder {
    void bindToMediaPlayer(YfCloudPlayer player);

    View getSurfaceView();

    IRenderView getRenderView();

    SurfaceHolder getSurfaceHolder();

    SurfaceTexture getSurfaceTexture();

    Surface openSurface();

    void releaseSurface();
}
