/*
 * Checks EncoderManager end to end on the Robolectric host: frames and PCM go in through its queue
 * methods, and encoded output comes back through a Recorder callback that keeps every buffer, its
 * timestamps and the thread that delivered it. The tests cover the hardware path on the host
 * codec, the software H.264 path and frames queued while the video thread is blocked. They also
 * check that stream types 1 and 2 keep only video or only audio, and which format mixed audio
 * configures on the AAC encoder. Each test polls with await until the expected outputs arrive,
 * then calls release and asserts on what was recorded.
 */
package com.dravilix.encoder.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.FrameCounter;
import com.dravilix.encoder.widget.MixAudioInfo;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;

import java.util.ArrayList;
import java.util.Arrays;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EncoderManagerTest {

    /** One encoded output as the callback saw it. */
    static final class Out {
        /**
         * index holds the audio stream an output came from (0 for the first encoder, 1 for the
         * second); video outputs always store 0.
         */
        final int flags; final byte[] data; final long pts; final long dts; final int index;
        /**
         * Filled in at construction, so it names the thread the encoder called back on, which lets
         * a test tell whether two outputs came from the same encoder thread.
         */
        final Thread thread = Thread.currentThread();

        Out(int flags, int size, byte[] data, long pts, long dts, int index) {
            // Only the first size bytes are copied, because the callback's array can be a larger
            // reused buffer that the encoder fills again after the call returns.
            this.flags = flags; this.data = Arrays.copyOf(data, size); this.pts = pts; this.dts = dts;
            this.index = index;
        }
    }

    /**
     * Every callback that touches the lists or counters is synchronized, because encoder threads
     * call it while the test thread reads it.
     */
    static final class Recorder implements OnEncoderCallback {
        final List<Out> video = new ArrayList<>();
        final List<Out> audio = new ArrayList<>();
        int recycledVideo;
        int recycledAudio;

        /**
         * The counters rise each time an input buffer is handed back, which tests use to tell that
         * queued input has reached its encoder, even when no output has come out yet.
         */
        public synchronized void recycleAudioData(byte[] b) { recycledAudio++; }
        public synchronized void recycleSecondAudioData(byte[] b) { }
        public synchronized void recycleVideoData(byte[] b) { recycledVideo++; }
        public void onVideoSizeChange(int w, int h) { }

        /**
         * Returning true for each output.
         */
        public synchronized boolean onAudioEncode(int f, int size, byte[] d, long pts, long dts, int index) {
            audio.add(new Out(f, size, d, pts, dts, index));
            return true;
        }

        public synchronized boolean onVideoEncode(int f, int size, byte[] d, long pts, long dts) {
            video.add(new Out(f, size, d, pts, dts, 0));
            return true;
        }

        /**
         * Counts audio outputs of one stream, so the first and second audio encoders can be
         * checked apart.
         */
        synchronized int audioCount(int index) {
            return (int) audio.stream().filter(o -> o.index == index).count();
        }
    }

    /**
     * Polls up to 500 times, 10 ms apart, so roughly 5 s, and fails with "timed out" if the
     * condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Builds a w x h RGBA frame of one opaque colour, 4 bytes per pixel, so 16x16 gives 1024
     * bytes.
     */
    static byte[] rgba(int w, int h, int r, int g, int b) {
        byte[] d = new byte[w * h * 4];
        for (int i = 0; i < d.length; i += 4) {
            d[i] = (byte) r; d[i + 1] = (byte) g; d[i + 2] = (byte) b; d[i + 3] = (byte) 255;
        }
        return d;
    }

    @Before
    public void setUp() {
        // As YfEncoderKit does on creation: load the native libraries, reset the frame counter.
        RecorderJni.getInstance();
        FrameCounter.getInstance().start();
    }

    /**
     * No encoder mode is set, so this runs the hardware path on the host's codec, with the default
     * stream type carrying both video and audio.
     */
    @Test
    public void hardwareModeEncodesByStreamTypeAndSecondStreamAndResetsBitrateInPlace() throws Exception {
        Recorder cb = new Recorder();
        EncoderManager manager = new EncoderManager(cb);
        Params params = new Params();
        params.setFrameSize(16, 16);
        params.setLandscape(true);
        manager.start(params);

        byte[] red = rgba(16, 16, 255, 0, 0);
        for (int i = 0; i < 3; i++) {
            // Video timestamps are spaced 40000 apart and audio 21333 apart, so each stream's
            // outputs have increasing times.
            manager.queueVideoData(red, 16, 16, red.length, i * 40000L);
            manager.queueAudioData(new byte[256], 256, i * 21333L);
        }
        // The host codec hands each output over on the next input, so two of three are out.
        await(() -> cb.video.size() >= 2 && cb.audioCount(0) >= 2);

        // Starts a second audio encoder beside the running ones; its outputs arrive with index 1.
        manager.startSecondAudioEncoder(params);
        for (int i = 0; i < 2; i++) {
            manager.queueSecondAudioData(new byte[128], 128, i * 21333L);
        }
        await(() -> cb.audioCount(1) >= 1);

        // Raising the frame bit rate and calling changeBitrate mid-stream must keep encoding on
        // the same video thread; the assertSame below checks that.
        params.setFrameBitRate(400);
        manager.changeBitrate(params);
        manager.queueVideoData(red, 16, 16, red.length, 120000L);
        await(() -> cb.video.size() >= 3);
        // Release flushes what each codec still holds, which is why the counts checked next exceed
        // the ones awaited above.
        manager.release();

        // release drains every encoder: all four frames and all audio came out.
        assertEquals(4, cb.video.size());
        assertEquals(3, cb.audioCount(0));
        assertEquals(2, cb.audioCount(1));
        // Bitrate changed in place: the same encoder thread went on encoding.
        assertSame(cb.video.get(0).thread, cb.video.get(2).thread);
        // The host codec passes its input through: the 16x16 frame of pure red, in NV12 as the
        // host's semi-planar colour format asks.
        byte[] frame = cb.video.get(0).data;
        // 384 = 16*16 luma bytes (256) + 2*8*8 interleaved chroma bytes (128).
        assertEquals(384, frame.length);
        // The Y of pure red in studio range.
        assertEquals(82, frame[0] & 0xff);
        // In NV12 the chroma plane starts at 256 with U, then V at 257, so one U,V pair covers
        // each 2x2 block.
        assertEquals(90, frame[256] & 0xff);
        assertEquals(240, frame[257] & 0xff);

        // Stream type 1 has no audio, 2 no video.
        for (int type = 1; type <= 2; type++) {
            Recorder only = new Recorder();
            EncoderManager m = new EncoderManager(only);
            // params is reused, so the frame size and bit rate set above carry over; only the
            // stream type changes.
            params.setStreamType(type);
            m.start(params);
            m.queueVideoData(red, 16, 16, red.length, 0);
            m.queueAudioData(new byte[256], 256, 0);
            // The queued input has reached its encoder once handed back.
            boolean video = type == 1;
            // Waits on the recycle counter of the one stream the type keeps; the other stream's
            // input is not expected to come back.
            await(() -> (video ? only.recycledVideo : only.recycledAudio) == 1);
            // The pause gives output from a dropped stream time to show up, so the zero counts
            // below are meaningful.
            Thread.sleep(50);
            m.release();
            assertEquals(type == 1 ? 1 : 0, only.video.size());
            assertEquals(type == 2 ? 1 : 0, only.audio.size());
        }
    }

    @Test
    public void softwareModeGivesH264OfTheConfiguredSizeWithIncreasingDts() throws Exception {
        Recorder cb = new Recorder();
        EncoderManager manager = new EncoderManager(cb);
        Params params = new Params();
        // Encoder mode 1 selects the software encoder; stream type 1 keeps out audio so only video
        // is checked.
        params.setEncoderMode(1);
        params.setStreamType(1);
        params.setFrameSize(64, 48);
        params.setLandscape(false);
        manager.start(params);

        for (int i = 0; i < 5; i++) {
            // The input is 32x32 with a different colour per frame, unlike the 64x48 output, so
            // the encoder must scale each frame.
            byte[] frame = rgba(32, 32, 40 * i, 255 - 40 * i, 128);
            manager.queueVideoData(frame, 32, 32, frame.length, i * 40000L);
        }
        // All five inputs handed back means each frame has reached the encoder before release
        // flushes it.
        await(() -> cb.recycledVideo >= 5);
        manager.release();

        assertEquals(5, cb.video.size());
        // The first output's flags are 1, and its data holds the SPS that getVideoSizeBySps reads
        // next (0 means it parsed).
        assertEquals(1, cb.video.get(0).flags);
        int[] size = new int[2];
        assertEquals(0, RecorderJni.getVideoSizeBySps(cb.video.get(0).data, size));
        // Portrait swaps the configured 64x48.
        assertArrayEquals(new int[] {48, 64}, size);
        for (int i = 1; i < cb.video.size(); i++) {
            // dts must rise strictly from frame to frame.
            assertTrue(cb.video.get(i).dts > cb.video.get(i - 1).dts);
        }
    }

    @Test
    public void framesQueuedWhileTheVideoThreadIsBusyKeepTheirOwnPictures() throws Exception {
        Recorder cb = new Recorder();
        EncoderManager manager = new EncoderManager(cb);
        Params params = new Params();
        params.setFrameSize(16, 16);
        params.setLandscape(true);
        params.setStreamType(1);
        manager.start(params);
        // The latch blocks the video handler's thread, so the three frames below pile up in its
        // queue before any of them is processed.
        CountDownLatch busy = new CountDownLatch(1);
        ReflectionHelpers.<Handler>getField(manager, "videoHandler").post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // a null frame is not queued
        manager.queueVideoData(null, 16, 16, 0, 0);
        int[] grey = {255, 0, 128};
        for (int i = 0; i < grey.length; i++) {
            byte[] frame = rgba(16, 16, grey[i], grey[i], grey[i]);
            // Greys 255, 0 and 128, chosen so each frame's first luma byte shows whose pixels it
            // holds.
            manager.queueVideoData(frame, 16, 16, frame.length, i * 40000L);
        }
        // Only now does the video thread run, and it takes the queued frames one after another.
        busy.countDown();
        await(() -> cb.recycledVideo >= 3);
        manager.release();

        // white, black and mid grey in studio-range luma
        assertEquals(3, cb.video.size());
        // 255 maps to 235, 0 to 16, and 128 to 16 + 219*128/255 ≈ 125.9, so 126; if a queued frame
        // took on a later frame's pixels, these bytes would match.
        assertEquals(235, cb.video.get(0).data[0] & 0xff);
        assertEquals(16, cb.video.get(1).data[0] & 0xff);
        assertEquals(126, cb.video.get(2).data[0] & 0xff);
    }

    @Test
    public void mixedAudioIsEncodedWithTheMixSettings() {
        List<MediaFormat> formats = new ArrayList<>();
        // Replaces the host's AAC encoder with one that copies input to output and records each
        // format it is configured with.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        formats.add(format);
                    }
                }));
        EncoderManager manager = new EncoderManager(new Recorder());
        // The assertions below show how MixAudioInfo(32000, CHANNEL_IN_STEREO, 2, 44100) comes
        // out: bit rate 32000, channel count 2, sample rate 44100.
        manager.setMixAudio(true, new MixAudioInfo(32000, AudioFormat.CHANNEL_IN_STEREO, 2, 44100));
        Params params = new Params();
        params.setStreamType(2);
        manager.start(params);
        manager.release();

        // Only the first configured format is checked, taken from a start and release with no
        // audio queued.
        MediaFormat format = formats.get(0);
        assertEquals(44100, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(32000, format.getInteger(MediaFormat.KEY_BIT_RATE));
    }
}
