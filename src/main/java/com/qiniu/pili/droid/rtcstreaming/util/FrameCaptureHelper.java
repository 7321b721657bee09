/*
 * Takes one snapshot of a raw camera frame as a Bitmap. captureFrame copies the frame and stores
 * its size, rotation and format in fields, then a new worker thread converts I420 to NV21 if
 * needed, compresses the frame to JPEG, decodes and rotates it, and passes the result to the
 * configured BitmapCallback. The capturing flag allows only one capture in flight at a time. Each
 * finished capture clears captureEnabled, so configure must be called again before the next one.
 */
package com.qiniu.pili.droid.rtcstreaming.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.qiniu.pili.droid.streaming.BitmapCallback;
import com.qiniu.pili.droid.streaming.av.format.ColorFormat;

import java.io.ByteArrayOutputStream;

public class FrameCaptureHelper {
    public static final int FORMAT_NV21 = ColorFormat.NV21;
    public static final int FORMAT_I420 = ColorFormat.I420;
    private BitmapCallback callback;
    private volatile boolean captureEnabled = false;
    private volatile boolean capturing = false;
    private byte[] frameData;
    private int width;
    private int height;
    private int rotation;
    private int format;

    public FrameCaptureHelper() {
    }

    public void configure(boolean enabled, BitmapCallback callback) {
        this.captureEnabled = enabled;
        this.callback = callback;
    }

    public boolean isCapturing() {
        return this.capturing;
    }

    public boolean captureFrame(byte[] data, int width, int height, int rotation, int format) {
        // Returns false while capture is disabled or while an earlier capture is still being
        // processed, so such frames are ignored rather than queued.
        if (!captureEnabled || capturing) {
            return false;
        }
        Log.d("FrameCaptureHelper", "capture frame: " + width + "x" + height);
        capturing = true;

        // The frame is copied because the worker runs after this method returns, when the caller
        // may already have reused its buffer.
        frameData = new byte[data.length];
        System.arraycopy(data, 0, frameData, 0, data.length);
        this.format = format;
        this.width = width;
        this.height = height;
        this.rotation = rotation;

        new Thread(captureTask).start();
        return true;
    }

    private Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            byte[] nv21Data = frameData;
            if (format == FORMAT_I420) {
                nv21Data = convertI420ToNv21(frameData, width, height);
            }
            byte[] jpegData = encodeJpeg(nv21Data, width, height);
            Bitmap bitmap = decodeRotated(jpegData, rotation);
            // onBitmap runs on this worker thread, not on the caller's thread, and the flags are
            // reset only after it returns.
            callback.onBitmap(bitmap);
            captureEnabled = false;
            capturing = false;
        }
    };

    /**
     * Moves the separate U and V planes of I420 into NV21's interleaved V,U order. Example for
     * 4x2: luma takes 8 bytes, U is at 8-9 and V at 10-11, so output bytes 8-11 become V10, U8,
     * V11, U9.
     */
    private static byte[] convertI420ToNv21(byte[] i420, int width, int height) {
        byte[] nv21 = new byte[i420.length];

        int lumaSize = width * height;
        System.arraycopy(i420, 0, nv21, 0, lumaSize);

        int srcOffset = lumaSize + lumaSize / 4;
        int dstOffset = lumaSize;
        final int chromaSize = lumaSize / 4;
        for (int i = 0; i < chromaSize; ++i) {
            nv21[dstOffset++] = i420[srcOffset + i];
            nv21[dstOffset++] = i420[lumaSize + i];
        }

        return nv21;
    }

    private static byte[] encodeJpeg(byte[] rawData, int width, int height) {
        YuvImage image = new YuvImage(rawData, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        return out.toByteArray();
    }

    private static Bitmap decodeRotated(byte[] jpegData, int rotation) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotation);
            // The final true turns on filtering, and a rotation of 90 or 270 swaps the bitmap's
            // width and height.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
