package com.qiniu.pili.droid.streaming;

import android.graphics.Bitmap;

/**
 * Receives one captured frame as a bitmap.
 */
public interface BitmapCallback {
    /**
     * Callback for bitmap data
     *
     * @param bitmap captured bitmap data
     */
    void onBitmap(Bitmap bitmap);
}
