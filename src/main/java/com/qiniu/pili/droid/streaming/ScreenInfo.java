/*
 * Holds the width, height and dpi for a screen capture. Values are set through chaining setters
 * that return this, read through getters, and printed by toString as a JSON object.
 */
package com.qiniu.pili.droid.streaming;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenInfo {
    /**
     * All three fields stay 0 until the setters are called.
     */
    private int width;
    private int height;
    private int dpi;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Width", width);
            jsonObject.put("Height", height);
            jsonObject.put("Dpi", dpi);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    public ScreenInfo setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ScreenInfo setDpi(int dpi) {
        this.dpi = dpi;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDpi() {
        return dpi;
    }
}
