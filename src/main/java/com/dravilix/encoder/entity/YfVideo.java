package com.dravilix.encoder.entity;

/**
 * A recorded segment: its file path and its duration.
 */
public class YfVideo {
    private long during;
    private String path;

    public YfVideo() {
    }

    public YfVideo(long during, String path) {
        this.during = during;
        this.path = path;
    }

    public long getDuring() {
        return during;
    }

    public void setDuring(long during) {
        this.during = during;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
