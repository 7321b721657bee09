package com.qiniu.pili.droid.streaming;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A region of the output given as fractions of its size. The constructor does not check that the
 * values stay within [0, 1].
 */
public class DisplayRegion {
    /**
     * the left-top location, x is among [0, 1]
     */
    public float x;
    /**
     * the left-top location, y is among [0, 1]
     */
    public float y;
    /**
     * the width of the region, among [0, 1]
     */
    public float width;
    /**
     * the height of the region, among [0, 1]
     */
    public float height;
    /**
     * The scale type
     * @see ScaleType
     */
    public ScaleType scaleType;

    public DisplayRegion(float x, float y, float w, float h, ScaleType scaleType) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.scaleType = scaleType;
    }

    /**
     * Covers the whole area, from (0, 0) with width and height 1.
     */
    public DisplayRegion(ScaleType scaleType) {
        this.x = 0.0f;
        this.y = 0.0f;
        this.width = 1.0f;
        this.height = 1.0f;
        this.scaleType = scaleType;
    }

    @Override
    public String toString() {
        // Width and height are written under the short keys "w" and "h".
        JSONObject json = new JSONObject();
        try {
            json.put("x", x);
            json.put("y", y);
            json.put("w", width);
            json.put("h", height);
            json.put("scaleType", scaleType);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the JSON fails, the exception text is returned instead.
            return e.toString();
        }
    }

    public static enum ScaleType {FULL, FIT}
}
