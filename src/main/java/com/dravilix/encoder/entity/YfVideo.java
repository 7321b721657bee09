/*
 * Holds a recorded segment's path and duration, both mutable. The no-argument constructor leaves
 * the path null and the duration 0. The getDuring and setDuring accessors read and write the
 * duration field.
 */
package com.dravilix.encoder.entity;

/**
 * A recorded segment: its file path and its duration.
 */
public class YfVideo {
    private long duration;
    private String path;

    public YfVideo() {
    }

    public YfVideo(long duration, String path) {
        this.duration = duration;
        this.path = path;
    }

    public long getDuring() {
        return duration;
    }

    public void setDuring(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
