/*
 * Holds a logo image and where it goes; every field is final and set once by the constructor. The
 * array reference is kept as passed and getRgbaData returns that same array, so later changes by
 * the caller show through. Nothing checks that its length matches the size.
 */
package com.dravilix.encoder.entity;

/**
 * An RGBA logo (4 bytes a pixel) with its size and its position in the frame.
 */
public class YfLogo {
    private final byte[] rgbaData;
    private final int width;
    private final int height;
    private final int xPosition;
    private final int yPosition;

    public YfLogo(byte[] rgbaData, int width, int height, int xPosition, int yPosition) {
        this.rgbaData = rgbaData;
        this.width = width;
        this.height = height;
        this.xPosition = xPosition;
        this.yPosition = yPosition;
    }

    public byte[] getRgbaData() {
        return rgbaData;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getxPosition() {
        return xPosition;
    }

    public int getyPosition() {
        return yPosition;
    }
}
