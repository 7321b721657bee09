package com.qiniu.pili.droid.rtcstreaming.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameCaptureHelperTest {

    /**
     * Under Robolectric YuvImage writes no JPEG and BitmapFactory answers a fixed-size bitmap, so
     * the bitmap's size is not checked here.
     */
    @Test
    public void capturesOneRotatedFrameAndRefusesOthers() throws Exception {
        LinkedBlockingQueue<Bitmap> bitmaps = new LinkedBlockingQueue<>();
        CountDownLatch sinkDone = new CountDownLatch(1);
        FrameCaptureHelper helper = new FrameCaptureHelper();
        byte[] frame = new byte[64 * 48 * 3 / 2];

        helper.configure(true, bitmap -> {
            bitmaps.add(bitmap);
            try {
                sinkDone.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(helper.captureFrame(frame, 64, 48, 90, FrameCaptureHelper.FORMAT_NV21));
        Bitmap bitmap = bitmaps.poll(5, TimeUnit.SECONDS);
        assertNotNull(bitmap);
        // The sink still holds the first frame: a second one is refused.
        assertTrue(helper.isCapturing());
        assertFalse(helper.captureFrame(frame, 64, 48, 90, FrameCaptureHelper.FORMAT_NV21));
        sinkDone.countDown();
        for (int i = 0; helper.isCapturing() && i < 500; i++) {
            Thread.sleep(10);
        }
        // One capture per configure.
        assertFalse(helper.captureFrame(frame, 64, 48, 0, FrameCaptureHelper.FORMAT_I420));
        assertTrue(bitmaps.isEmpty());
    }
}
