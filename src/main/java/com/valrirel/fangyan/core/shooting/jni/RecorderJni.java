package com.valrirel.fangyan.core.shooting.jni;

import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.RecorderUtil;

/**
 * The frame and audio helpers of the native muxer library: overlay with colour conversion, I420
 * scaling, PCM mixing and SPS parsing. The native libraries load with the class.
 */
public class RecorderJni {
    private static final String TAG = "Yf_RecorderJni";
    private static RecorderJni instance;

    static {
        // The ffmpeg library comes with the media editing part; without it the rest still works.
        try {
            System.loadLibrary(RecorderUtil.getFfmpegSoName());
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "no " + RecorderUtil.getFfmpegSoName() + " library: " + e.getMessage());
        }
        System.loadLibrary(RecorderUtil.getMuxerSoName());
    }

    private RecorderJni() {
    }

    public static synchronized RecorderJni getInstance() {
        if (instance == null) {
            instance = new RecorderJni();
        }
        return instance;
    }

    /**
     * Lays the overlay (RGBA, overlayWidth x overlayHeight, at x, y) over the RGBA frame and
     * writes the result to out as I420 (dstFormat 0) or NV12 (dstFormat 25). An empty overlay
     * leaves the frame as it is.
     */
    public native int ImgOverlayProxy(int width, int height, byte[] rgba,
                                      int overlayWidth, int overlayHeight, byte[] overlay,
                                      int x, int y, byte[] out, int dstFormat);

    /**
     * Scales an I420 frame of srcWidth x srcHeight into dst at dstWidth x dstHeight.
     */
    public native int ScaleI420(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                byte[] src, byte[] dst);

    /**
     * Mixes two buffers of 16-bit PCM sample by sample into out, clipping at the 16-bit range;
     * the second buffer is read from offset bytes in. out may be one of the inputs.
     */
    public static native int MixPcm(byte[] first, byte[] second, int offset, byte[] out);

    /**
     * Finds the SPS in an H.264 buffer and writes the picture width and height into size[0] and
     * size[1]; returns 0 on success.
     */
    public static native int getVideoSizeBySps(byte[] data, int[] size);
}
