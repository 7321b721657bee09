/*
 * Checks FrameProcessor, which turns an RGBA frame into I420 at the configured size. Both tests
 * set encoder mode 1 and compare whole output arrays built from the studio-range byte constants.
 * One test covers a second frame or logo drawn over the picture at its position. The other covers
 * scaling into a portrait-swapped size, and an input of the wrong length being returned as the
 * same array.
 */
package com.dravilix.encoder.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.entity.YfLogo;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameProcessorTest {
    // BT.601 studio range: white is Y 235, red is Y 82, U 90, V 240; grey chroma is 128.
    private static final byte W = (byte) 235, R = 82, B = 16, C = (byte) 128, U = 90, V = (byte) 240;

    @Before
    public void setUp() {
        RecorderJni.getInstance();
    }

    /**
     * The width and height are given in landscape terms; with landscape false the output swaps
     * them.
     */
    private static Params params(int width, int height, boolean landscape) {
        Params p = new Params();
        p.setFrameWidth(width);
        p.setFrameHeight(height);
        p.setLandscape(landscape);
        p.setEncoderMode(1);
        return p;
    }

    private static byte[] fill(int w, int h, int r, int g, int b) {
        byte[] d = new byte[w * h * 4];
        for (int i = 0; i < d.length; i += 4) {
            d[i] = (byte) r; d[i + 1] = (byte) g; d[i + 2] = (byte) b; d[i + 3] = (byte) 255;
        }
        return d;
    }

    @Test
    public void overlaysSecondFrameOrLogoAtItsPositionIntoI420() {
        // A 4x4 frame gives 16 Y bytes, then 4 U and 4 V, 24 in all.
        FrameProcessor processor = new FrameProcessor(params(4, 4, true));
        byte[] white = fill(4, 4, 255, 255, 255);
        processor.setSecondFrame(fill(2, 2, 255, 0, 0), 2, 2);
        // Position (0, 2) puts the 2x2 red frame at column 0, rows 2 and 3; its chroma lands in
        // the lower-left sample of the 2x2 U and V planes.
        processor.setOverlayPosition(0, 2);
        assertArrayEquals(new byte[] {W, W, W, W, W, W, W, W, R, R, W, W, R, R, W, W,
                C, C, U, C, C, C, V, C}, processor.processFrame(white, 4, 4));

        // A logo takes the second frame's place.
        processor.setLogo(new YfLogo(fill(2, 2, 255, 0, 0), 2, 2, 2, 0));
        // The logo's last two arguments place it at column 2, row 0, so rows 0 and 1 turn red in
        // columns 2 and 3, and its chroma lands in the upper-right sample.
        assertArrayEquals(new byte[] {W, W, R, R, W, W, R, R, W, W, W, W, W, W, W, W,
                C, U, C, C, C, V, C, C}, processor.processFrame(white, 4, 4));
    }

    @Test
    public void scalesToTheConfiguredSizeSwappedInPortraitAndHandsBackWrongInput() {
        // Configured as 4x2 in portrait, so the output is 2 wide and 4 high: 8 Y bytes, then 2 U
        // and 2 V.
        FrameProcessor processor = new FrameProcessor(params(4, 2, false));
        // 4x8, left half white, right half black: portrait makes it 2 wide and 4 high.
        byte[] frame = fill(4, 8, 255, 255, 255);
        for (int i = 0; i < 8; i++) {
            // Each row is 16 bytes, and bytes 8 to 15 are its right two pixels, set to zero, alpha
            // included.
            Arrays.fill(frame, i * 16 + 8, i * 16 + 16, (byte) 0);
        }
        assertArrayEquals(new byte[] {W, B, W, B, W, B, W, B, C, C, C, C},
                processor.processFrame(frame, 4, 8));

        byte[] wrong = new byte[10];
        // 10 bytes is not 4*8*4 = 128, so the frame is returned as is, the same array and not a
        // copy.
        assertSame(wrong, processor.processFrame(wrong, 4, 8));
    }
}
