package com.dravilix.encoder.utils;

/**
 * The process-wide frame counter. Frames that become available (surface frames, with the
 * SurfaceTexture's timestamps in nanoseconds) and frames sent (encoded) are counted per window;
 * the kit closes a window every second with reset(). The available frame rate comes from the
 * timestamp span of a window, and the last window with at least two frames gives the measured
 * rate the encoders pace against.
 */
public class FrameCounter {
    private static final FrameCounter INSTANCE = new FrameCounter();

    private int availableFrames;
    private long firstPts = -1;
    private long lastPts = -1;
    private int sentFrames;
    private long windowStartMs = System.currentTimeMillis();
    private int fps;

    public static FrameCounter getInstance() {
        return INSTANCE;
    }

    /**
     * Starts counting afresh, forgetting the measured rate.
     */
    public synchronized void start() {
        fps = 0;
        clearWindow();
    }

    /**
     * Closes the window: a window with two frames or more sets the measured rate.
     */
    public synchronized void reset() {
        if (availableFrames >= 2) {
            fps = getAvailableFps();
        }
        clearWindow();
    }

    private void clearWindow() {
        availableFrames = 0;
        firstPts = lastPts = -1;
        sentFrames = 0;
        windowStartMs = System.currentTimeMillis();
    }

    public synchronized void countFrame() {
        sentFrames++;
    }

    public synchronized void recordSurfaceFrame(long pts) {
        if (firstPts < 0) {
            firstPts = pts;
        }
        lastPts = pts;
        availableFrames++;
    }

    /**
     * Frames a second over this window's pts span, rounded; 0 with fewer than two frames.
     */
    public synchronized int getAvailableFps() {
        if (availableFrames < 2 || lastPts <= firstPts) {
            return 0;
        }
        return (int) Math.round((availableFrames - 1) * 1e9 / (lastPts - firstPts));
    }

    public synchronized int getAvailableFrames() {
        return availableFrames;
    }

    /**
     * Frames sent a second since the window began.
     */
    public synchronized int getSentFps() {
        long elapsed = System.currentTimeMillis() - windowStartMs;
        return elapsed <= 0 ? 0 : (int) (sentFrames * 1000L / elapsed);
    }

    public synchronized boolean hasFps() {
        return fps > 0;
    }

    public synchronized int getFps() {
        return fps;
    }
}
