/*
 * Measures the incoming frame rate in one-second windows and, when it is above the target, spreads
 * drops evenly: each frame adds one to an accumulator, and a frame is dropped whenever the
 * accumulator reaches frameInterval. Callers invoke shouldDropFrame once per frame, and
 * setDesiredFps sets the target.
 */
package com.qiniu.pili.droid.rtcstreaming.util;

import android.util.Log;

/**
 * Drops frames at roughly the rate by which the measured rate exceeds desiredFps. Once
 * setDesiredFps disables it, shouldDropFrame always returns false.
 */
public final class FpsController {
    private int desiredFps;
    private float frameInterval; // measured fps divided by the fps surplus; negative when there is no surplus
    private float accumulator;
    private long frameCount;
    private long lastTimeMillis;
    private boolean enabled;

    public FpsController() {
        desiredFps = 30;
        frameInterval = -1;
        accumulator = 0;
        frameCount = 0;
        lastTimeMillis = 0;
        enabled = true;
    }

    public boolean shouldDropFrame() {
        if (enabled) {
            frameCount++;
            long currentTimeMillis = System.currentTimeMillis();

            if (frameCount != 0) {
                // On the first call lastTimeMillis is still zero, so that window measures about 0
                // fps and only resets the count, which starts the first real window.
                if (currentTimeMillis - lastTimeMillis > 1000) { //1 second
                    int fps = Math.round(frameCount * 1000 / (currentTimeMillis - lastTimeMillis));
                    lastTimeMillis = currentTimeMillis;
                    frameCount = 0;
                    if (fps > desiredFps) {
                        // Example: 40 fps measured against 30 desired gives 40 / 10 = 4, so every
                        // fourth frame is dropped, about 10 per second.
                        frameInterval = (float) fps / (fps - desiredFps);
                    } else {
                        frameInterval = -1;
                    }
                }
            }

            if (frameInterval < 0) {
                return false;
            }
            accumulator++;
            if (accumulator >= frameInterval) {
                accumulator -= frameInterval;
                return true;
            }
        }
        return false;
    }

    public void setDesiredFps(int fps) {
        // Only 1 to 29 become the target; 0, negative values and 30 or more turn dropping off for
        // good.
        if (fps > 0 && fps < 30) {
            desiredFps = fps;
            Log.i("RTCFPSController", "set desire fps:" + desiredFps);
        } else {
            enabled = false;
        }
    }
}
