package com.dravilix.encoder.effect;

/**
 * Drops frames evenly so that frames arriving at the current rate leave at no more than the
 * maximum rate: at 60 in and 30 max every second frame goes, at 30 in and 20 max every third.
 */
public class FrameDiscarder {
    private int maxFps;
    private int currentFps;
    private int credit;

    public FrameDiscarder(int maxFps, int currentFps) {
        setFrameInfo(maxFps, currentFps);
    }

    public void setFrameInfo(int maxFps, int currentFps) {
        this.maxFps = maxFps;
        this.currentFps = currentFps;
        // Starting one step short of a frame keeps the first one and spaces the drops evenly.
        credit = currentFps - maxFps;
    }

    /**
     * Called once a frame; true when this frame is to be dropped.
     */
    public boolean shouldDiscard() {
        if (currentFps <= maxFps) {
            return false;
        }
        credit += maxFps;
        if (credit >= currentFps) {
            credit -= currentFps;
            return false;
        }
        return true;
    }
}
