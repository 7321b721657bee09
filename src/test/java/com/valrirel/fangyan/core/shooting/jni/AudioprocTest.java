/*
 * Exercises Audioproc on synthetic 16-bit little-endian PCM in 480-sample frames. The first test
 * checks three things in order. Fed a far-end signal and a near-end copy of it delayed 1920
 * samples, one instance must cut the output energy of its last 100 frames below a tenth of the
 * input. A second instance must cut Gaussian noise energy below a quarter. Switched to callback
 * mode, that second instance must deliver three ticks, and its release must end the callback
 * thread. The second test releases the instance from another thread during a tick and expects a
 * later process call in that same tick to return 0.
 */
package com.valrirel.fangyan.core.shooting.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioprocTest {

    private static final int FRAME = 480; // 10 ms at 48000 Hz, as DeviceManager uses it

    /**
     * Packs FRAME samples of s from index from into bytes; negative indices give silence. With
     * from = f*480 - 1920, frames 0 to 3 are all zero and frame 4 starts at far[0].
     */
    private static byte[] pcm(short[] s, int from) {
        ByteBuffer b = ByteBuffer.allocate(FRAME * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < FRAME; i++) {
            b.putShort(from + i >= 0 ? s[from + i] : 0);
        }
        return b.array();
    }

    /**
     * Sum of squared samples, compared as a ratio of output to input.
     */
    private static double energy(byte[] pcm) {
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        double e = 0;
        while (b.hasRemaining()) {
            double v = b.getShort();
            e += v * v;
        }
        return e;
    }

    @Test
    public void cancelsEchoSuppressesNoiseAndReleaseEndsCallbackThread() throws Exception {
        Random rnd = new Random(1);
        // 40 ms at 48 samples per ms gives 1920 samples, four whole frames.
        int frames = 400, delay = 40 * 48; // 4 s, near end is the far end 40 ms later
        short[] far = new short[frames * FRAME];
        for (int i = 0; i < far.length; i++) {
            // Noise of deviation 3000 scaled by 1+sin(i/2400), so its level swings between 0 and
            // twice that over about 15080 samples.
            far[i] = (short) (rnd.nextGaussian() * 3000 * (1 + Math.sin(i / 2400.0)));
        }
        Audioproc aec = new Audioproc(true, false, false, false, 40, 8, 2, FRAME, 48000, 1);
        double in = 0, out = 0;
        for (int f = 0; f < frames; f++) {
            // Each far frame is fed before the near frame of the same step, whose content is the
            // far signal from 1920 samples earlier.
            assertEquals(0, aec.process(null, pcm(far, f * FRAME), null, 0, 0, 0, FRAME, new int[1]));
            byte[] near = pcm(far, f * FRAME - delay);
            byte[] cleaned = new byte[near.length];
            assertEquals(0, aec.process(near, null, cleaned, 0, 0, 0, FRAME, new int[1]));
            // Only the last 100 of 400 frames count, leaving the first 300 for the canceller to
            // adapt.
            if (f >= frames - 100) {
                in += energy(near);
                out += energy(cleaned);
            }
        }
        aec.release();
        assertTrue("echo left " + out / in, out < in / 10);

        Audioproc ns = new Audioproc(false, false, true, false, 0, 8, 2, FRAME, 48000, 1);
        in = 0;
        out = 0;
        for (int f = 0; f < 200; f++) {
            short[] noise = new short[FRAME];
            for (int i = 0; i < FRAME; i++) {
                noise[i] = (short) (rnd.nextGaussian() * 500);
            }
            byte[] near = pcm(noise, 0);
            byte[] cleaned = new byte[near.length];
            assertEquals(0, ns.process(near, null, cleaned, 0, 0, 0, FRAME, new int[1]));
            // As above, the first 100 of 200 frames are left out of the measurement.
            if (f >= 100) {
                in += energy(near);
                out += energy(cleaned);
            }
        }
        assertTrue("noise left " + out / in, out < in / 4);

        CountDownLatch ticks = new CountDownLatch(3);
        Thread[] thread = new Thread[1];
        ns.setRemoteAudioInputWithCallback(() -> {
            thread[0] = Thread.currentThread();
            ticks.countDown();
        });
        assertTrue(ns.isCallbackMode());
        // The ticks are posted on the host's clock, which moves as the test sleeps.
        for (int i = 0; i < 500 && ticks.getCount() > 0; i++) {
            SystemClock.sleep(10);
            Thread.sleep(1);
        }
        assertEquals(0, ticks.getCount());
        ns.release();
        // join waits at most 5 s, so isAlive decides whether release stopped the thread.
        thread[0].join(5000);
        assertFalse(thread[0].isAlive());
    }

    @Test
    public void releaseFromAnotherThreadWaitsForTheRunningTick() throws Exception {
        Audioproc ns = new Audioproc(false, false, true, false, 0, 8, 2, FRAME, 48000, 1);
        int[] result = {1};
        CountDownLatch done = new CountDownLatch(1);
        ns.setRemoteAudioInputWithCallback(() -> {
            Thread release = new Thread(ns::release);
            release.start();
            try {
                release.join(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            result[0] = ns.process(new byte[FRAME * 2], null, new byte[FRAME * 2], 0, 0, 0, FRAME, new int[1]);
            done.countDown();
        });
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            SystemClock.sleep(10);
            Thread.sleep(1);
        }
        assertEquals(0, result[0]);
    }
}
