package com.qiniu.pili.droid.streaming.av.format;

import android.graphics.ImageFormat;

/**
 * Layouts of raw YUV 4:2:0 frames: NV21 (Y plane, then interleaved V and U) and I420 (Y, U and V
 * planes).
 */
public final class ColorFormat {
    public static final int NV21 = ImageFormat.NV21;
    public static final int I420 = ImageFormat.YUV_420_888;

    private ColorFormat() {
    }
}
