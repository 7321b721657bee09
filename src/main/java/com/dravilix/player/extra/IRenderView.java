package com.dravilix.player.extra;

import android.view.View;

/**
 * A view a player renders into: it takes the video's size, shape and rotation, and tells render
 * callbacks about its surface.
 */
public interface IRenderView {
    /** Keeps the video's shape and fits it inside the parent (the default). */
    int AR_ASPECT_FIT_PARENT = 0;
    /** Keeps the video's shape and covers the parent, cropping what overflows. */
    int AR_ASPECT_FILL_PARENT = 1;
    /** Takes the parent's size, stretching the video. */
    int AR_MATCH_PARENT = 2;

    View getView();

    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);
}
