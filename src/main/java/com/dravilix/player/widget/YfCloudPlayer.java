package com.dravilix.player.widget;

import android.view.Surface;

/**
 * The player an app hands to a render view. The SDK only gives it the surface to draw into and
 * names the listener that receives snapshot results.
 */
public interface YfCloudPlayer {
    void setSurface(Surface surface);

    /**
     * Receives the path of a saved snapshot, or null when no snapshot could be taken.
     */
    interface OnCaptureResultListener {
        void onCaptureResult(String path);
    }
}
