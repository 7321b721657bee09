package com.dravilix.encoder.widget;

/**
 * Supplies video timestamps in microseconds. The continuity check: 0 takes them as they are, any
 * other value keeps them increasing, and 2 also keeps the last one across a reset.
 */
public interface VideoPtsSource {
    int getContinuityCheck();

    long getVideoPts();
}
