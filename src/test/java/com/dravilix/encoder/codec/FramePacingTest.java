/*
 * Checks two kinds of timing in the video path. VideoEncoder drops or repeats raw frames by their
 * presentation times against a maximum and a minimum rate, and RecorderPts reshapes a source's
 * video timestamps by the source's continuity check mode. startEncoder builds a small AVC encoder
 * whose callback collects each non-empty output's pts into encodedPts and each handed-back buffer
 * into recycled. Both lists belong to the test instance, so every test starts empty. The encoder
 * tests start the FrameCounter singleton before building the encoder.
 */
package com.dravilix.encoder.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.dravilix.encoder.codec.callback.VideoCallback;
import com.dravilix.encoder.entity.EncodeConfig;
import com.dravilix.encoder.entity.RecorderPts;
import com.dravilix.encoder.utils.FrameCounter;
import com.dravilix.encoder.widget.VideoPtsSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramePacingTest {

    private final List<Long> encodedPts = new ArrayList<>();
    private final List<byte[]> recycled = new ArrayList<>();

    private VideoEncoder startEncoder() {
        // initCodec runs here so each test gets a started codec before its first offer.
        VideoEncoder encoder = new VideoEncoder(EncodeConfig.forVideo(MediaFormat.MIMETYPE_VIDEO_AVC,
                false, false, false, 16, 16, 500000, 30, 1), new VideoCallback() {
            public boolean encode(int flags, int size, byte[] buffer, long pts, long dts) {
                // Size 0 outputs are left out, so encodedPts holds only frames with data.
                if (size > 0) {
                    encodedPts.add(pts);
                }
                return true;
            }

            public void recycle(byte[] buffer) {
                // Collects every buffer the encoder gives back, including frames it dropped.
                recycled.add(buffer);
            }
        });
        encoder.initCodec();
        return encoder;
    }

    @Test
    public void framesAboveTheMaximumRateAreDroppedAndRecycled() {
        // The counter measured 60 frames a second; the encoder allows 30.
        FrameCounter counter = FrameCounter.getInstance();
        counter.start();
        // 61 timestamps 1/60 s apart in nanoseconds, from 0 to exactly 1,000,000,000, so the
        // counter sees 60 frames in one second.
        for (int i = 0; i <= 60; i++) {
            counter.recordSurfaceFrame(i * 1000000000L / 60);
        }
        counter.reset();
        VideoEncoder encoder = startEncoder();
        // Caps encoding at 30 fps, half the rate at which frames arrive below.
        encoder.setMaxFPS(30);

        byte[][] frames = new byte[5][];
        for (int i = 0; i < 5; i++) {
            frames[i] = new byte[100];
            // Offsets are 0, 16667, 33334, 50001 and 66668 µs; 0, 16667 and 50001 are encoded,
            // while 33334 and 66668 are dropped and their buffers returned.
            encoder.offer(frames[i], 100, i * 16667L);
        }
        // The asserts run after release, once the encoder has delivered its outputs.
        encoder.release();

        // The first frame starts the pacing; of the rest every second one goes.
        assertEquals(Arrays.asList(0L, 16667L, 50001L), encodedPts);
        assertTrue(recycled.contains(frames[2]) && recycled.contains(frames[4]));
    }

    @Test
    public void aGapAboveTheMinimumRateInsertsTheFrameAtTheMidpoint() {
        // No setMaxFPS call here, so only the lower bound is exercised.
        FrameCounter.getInstance().start();
        VideoEncoder encoder = startEncoder();
        encoder.offer(new byte[100], 100, 0);
        encoder.offer(new byte[100], 100, 40000);
        // The gaps are 40,000 and 100,000 µs; the second exceeds 66,667 µs, so the frame is also
        // encoded at 40,000 + 50,000 = 90,000, giving four outputs from three offers.
        encoder.offer(new byte[100], 100, 140000);
        encoder.release();

        // 100,000 µs is more than 1/15 s: the frame goes in once more at 90,000.
        assertEquals(Arrays.asList(0L, 40000L, 90000L, 140000L), encodedPts);
        // and its buffer is handed back once
        assertEquals(3, recycled.size());
    }

    /**
     * Returns the given values in order, one per getVideoPts call, with a fixed mode; a call past
     * the last value throws ArrayIndexOutOfBoundsException.
     */
    private static VideoPtsSource source(int check, long... values) {
        return new VideoPtsSource() {
            int next;

            public int getContinuityCheck() {
                return check;
            }

            public long getVideoPts() {
                return values[next++];
            }
        };
    }

    @Test
    public void recorderPtsKeepsSourcePtsIncreasingByContinuityCheck() {
        RecorderPts pts = new RecorderPts();
        // 0 takes the source as it is.
        pts.setVideoPtsSource(source(0, 5000, 4000));
        assertEquals(5000, pts.getVideoPts());
        // Mode 0 passes 4000 through after 5000, even though it goes backwards.
        assertEquals(4000, pts.getVideoPts());

        // 1 keeps it increasing, but a reset forgets the last one.
        pts.setVideoPtsSource(source(1, 5000, 4000, 3000));
        pts.reset();
        assertEquals(5000, pts.getVideoPts());
        // Under mode 1, 4000 would fall below the last value of 5000, so it comes out as 6000.
        assertEquals(6000, pts.getVideoPts());
        pts.reset();
        // After the reset 3000 is taken as it is, though it is lower than 6000.
        assertEquals(3000, pts.getVideoPts());

        // 2 keeps the last one across a reset too.
        pts.setVideoPtsSource(source(2, 5000, 4000));
        pts.reset();
        assertEquals(5000, pts.getVideoPts());
        pts.reset();
        // Under mode 2, 4000 still becomes 6000 after a reset, because 5000 is remembered.
        assertEquals(6000, pts.getVideoPts());
    }
}
