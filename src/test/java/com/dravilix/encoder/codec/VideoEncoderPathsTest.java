/*
 * Runs the video encoder classes against Robolectric's ShadowMediaCodec and the native recorder
 * library. These are AvcEncoder over the host codec, AvcSoftEncoderBak, AvcSoftEncoder, and
 * VideoEncoder's choice between HEVC and AVC. One OnEncoderCallback records each non-empty video
 * output's flags, size, pts and dts plus a copy of its bytes, and every recycled video buffer;
 * outputTimes reads one column back. setUp calls RecorderJni.getInstance and starts FrameCounter
 * before any encoder exists. tearDown clears the codecs a test registered with the shadow, so an
 * unconfigurable one cannot affect the next test.
 */
package com.dravilix.encoder.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.dravilix.encoder.codec.callback.VideoCallback;
import com.dravilix.encoder.entity.EncodeConfig;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.FrameCounter;
import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoder;
import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoderBak;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderPathsTest {

    private final List<long[]> outputs = new ArrayList<>();   // flags, size, pts, dts
    /**
     * Holds a copy of the first size bytes of each output, independent of what the encoder later
     * does with d.
     */
    private final List<byte[]> data = new ArrayList<>();
    private final List<byte[]> recycled = new ArrayList<>();

    private final OnEncoderCallback callback = new OnEncoderCallback() {
        public void recycleAudioData(byte[] b) { }
        public void recycleSecondAudioData(byte[] b) { }
        // Only video buffers are counted; the audio recycle calls do nothing.
        public void recycleVideoData(byte[] b) { recycled.add(b); }
        public boolean onAudioEncode(int f, int s, byte[] d, long p, long t, int i) { return true; }
        public void onVideoSizeChange(int w, int h) { }

        public boolean onVideoEncode(int flags, int size, byte[] d, long pts, long dts) {
            if (size > 0) {
                outputs.add(new long[] {flags, size, pts, dts});
                data.add(Arrays.copyOf(d, size));
            }
            return true;
        }
    };

    @Before
    public void setUp() {
        RecorderJni.getInstance();
        FrameCounter.getInstance().start();
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * RGBA at 4 bytes per pixel: red and alpha 255, green and blue 0.
     */
    private static byte[] red(int w, int h) {
        byte[] d = new byte[w * h * 4];
        for (int i = 0; i < d.length; i += 4) {
            d[i] = (byte) 255; d[i + 3] = (byte) 255;
        }
        return d;
    }

    /**
     * which picks a column of the outputs rows: 2 for pts, 3 for dts.
     */
    private List<Long> outputTimes(int which) {
        List<Long> times = new ArrayList<>();
        for (long[] o : outputs) {
            times.add(o[which]);
        }
        return times;
    }

    @Test
    public void avcEncoderEncodesOverlaidFramesThroughTheHostCodecAt33msSpacing() {
        Params params = new Params();
        params.setFrameSize(16, 16);
        params.setLandscape(true);
        AvcEncoder encoder = new AvcEncoder(callback);
        assertTrue(encoder.start(params));
        byte[] late = red(16, 16);
        // Frames at 40,000, 60,000 and 80,000 µs: 60,000 comes only 20 ms after 40,000 and is
        // dropped, while 80,000 is 40 ms on and is encoded.
        encoder.offer(red(16, 16), 16, 16, 0, 40000);
        encoder.offer(late, 16, 16, 0, 60000);
        encoder.offer(red(16, 16), 16, 16, 0, 80000);
        // stop ends encoding before the asserts read the outputs.
        encoder.stop();

        // 20 ms after the last one is too soon: handed back unencoded. The output's own time
        // comes as the DTS.
        assertEquals(Arrays.asList(40000L, 80000L), outputTimes(3));
        assertTrue(recycled.contains(late));
        // The host's semi-planar format: NV12 red.
        assertEquals(82, data.get(0)[0] & 0xff);
        // A 16x16 frame has 256 luma bytes, so index 257 is the second byte of the interleaved
        // chroma that follows.
        assertEquals(240, data.get(0)[257] & 0xff);
    }

    @Test
    public void avcEncoderRestartFailsWhenTheCodecCannotConfigure() {
        Params params = new Params();
        params.setFrameSize(16, 16);
        AvcEncoder encoder = new AvcEncoder(callback);
        // The first start succeeds on the host's AVC encoder; registering an encoder whose
        // configure throws then makes the second start return false instead of throwing.
        assertTrue(encoder.start(params));
        encoder.stop();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, unconfigurable());
        assertFalse(encoder.start(params));
    }

    @Test
    public void softEncoderBakRecyclesEachFrameOnceFromAClockTimeOn() {
        Params params = new Params();
        params.setFrameSize(32, 32);
        params.setLandscape(true);
        params.setEncoderMode(1);
        AvcSoftEncoderBak encoder = new AvcSoftEncoderBak(callback);
        encoder.start(params);
        // Frames at 1,000,000 and 1,120,000 µs are 120 ms apart, so one more is encoded at the
        // midpoint, 1,060,000.
        encoder.offer(red(32, 32), 32, 32, 0, 1000000);
        encoder.offer(red(32, 32), 32, 32, 0, 1120000);
        encoder.stop();

        // Nothing is made up before the first frame; the inserted one reuses the second buffer.
        assertEquals(Arrays.asList(1000000L, 1060000L, 1120000L), outputTimes(2));
        // Two offers give two recycled buffers, though three frames are encoded.
        assertEquals(2, recycled.size());
    }

    @Test
    public void softEncoderBakEncodesH264At33To80msSpacing() {
        Params params = new Params();
        params.setFrameSize(32, 32);
        params.setLandscape(true);
        params.setEncoderMode(1);
        AvcSoftEncoderBak encoder = new AvcSoftEncoderBak(callback);
        encoder.start(params);
        // 60,000 is 20 ms after 40,000 and is dropped; 80,000 to 200,000 is a 120 ms gap, so a
        // frame is added at the midpoint, 140,000.
        for (long pts : new long[] {40000, 60000, 80000, 200000}) {
            encoder.offer(red(32, 32), 32, 32, 0, pts);
        }
        encoder.stop();

        // 60,000 comes too soon; the 120 ms gap before 200,000 gets a frame at 140,000.
        assertEquals(Arrays.asList(40000L, 80000L, 140000L, 200000L), outputTimes(2));
        // Flag 1 is MediaCodec's key frame flag, so the first output is a key frame.
        assertEquals(1, outputs.get(0)[0]);
        int[] size = new int[2];
        // Parsing the first output's SPS must give back 32x32, so that frame carries the SPS ahead
        // of the picture.
        RecorderJni.getVideoSizeBySps(data.get(0), size);
        assertArrayEquals(new int[] {32, 32}, size);
    }

    /**
     * Its process copies input to output, but onConfigured throws, so any configure of this codec
     * fails.
     */
    private static ShadowMediaCodec.CodecConfig unconfigurable() {
        return new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                throw new IllegalArgumentException("not here");
            }
        });
    }

    @Test
    public void initCodecThrowsWhenNoEncoderConfigures() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, unconfigurable());
        // With the only AVC encoder unconfigurable, initCodec throws IllegalStateException; the
        // null callback is never reached.
        assertThrows(IllegalStateException.class, () -> new VideoEncoder(EncodeConfig.forVideo(
                MediaFormat.MIMETYPE_VIDEO_AVC, false, false, false, 16, 16, 500000, 25, 1), null).initCodec());
        // HEVC whose AVC fallback fails too
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, unconfigurable());
        // HEVC is now unconfigurable as well, and the AVC encoder registered above still fails, so
        // this path throws too.
        assertThrows(IllegalStateException.class, () -> new VideoEncoder(EncodeConfig.forVideo(
                MediaFormat.MIMETYPE_VIDEO_HEVC, false, true, false, 16, 16, 500000, 25, 1), null).initCodec());
    }

    @Test
    public void hevcFallsBackToAvcWhereTheHostCannotConfigureIt() {
        // Only HEVC is made to fail here; AVC stays as the host provides it.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, unconfigurable());
        List<Long> pts = new ArrayList<>();
        VideoEncoder encoder = new VideoEncoder(EncodeConfig.forVideo(MediaFormat.MIMETYPE_VIDEO_HEVC,
                false, true, false, 16, 16, 500000, 25, 1), new VideoCallback() {
            public boolean encode(int flags, int size, byte[] buffer, long p, long dts) {
                if (size > 0) {
                    pts.add(p);
                }
                return true;
            }

            public void recycle(byte[] buffer) { }
        });
        encoder.initCodec();
        // 384 = 16*16*3/2, one full 4:2:0 frame.
        encoder.offer(new byte[384], 384, 0);
        encoder.offer(new byte[384], 384, 40000);
        encoder.release();
        // Both frames come out with their own pts even though the HEVC configure failed.
        assertEquals(Arrays.asList(0L, 40000L), pts);
    }

    @Test
    public void resetBitrateReachesTheSoftEncoder() {
        List<Integer> sizes = new ArrayList<>();
        AvcSoftEncoder encoder = new AvcSoftEncoder(EncodeConfig.forVideo(MediaFormat.MIMETYPE_VIDEO_AVC,
                false, false, false, 64, 64, 2000000, 25, 10), new VideoCallback() {
            public boolean encode(int flags, int size, byte[] buffer, long pts, long dts) {
                sizes.add(size);
                return true;
            }

            public void recycle(byte[] buffer) { }
        });
        encoder.initCodec();
        // Seeded noise repeats across runs and does not compress well, so output size follows the
        // bit rate.
        Random random = new Random(1);
        byte[] noise = new byte[64 * 64 * 3 / 2];
        for (int i = 0; i < 40; i++) {
            if (i == 20) {
                encoder.resetBitrate(20);
            }
            random.nextBytes(noise);
            encoder.offer(noise, noise.length, i * 40000L);
        }
        encoder.release();

        // Frames 1-19 at 2000 kbps against 21-39 at 20 kbps (20 * 1024 bps).
        int before = sizes.subList(1, 20).stream().mapToInt(Integer::intValue).sum();
        // Frame 0 and frame 20 are left out of both sums: the first frame, and the first one after
        // the change.
        int after = sizes.subList(21, 40).stream().mapToInt(Integer::intValue).sum();
        // After the change the output must be under a quarter of the earlier sum; the message
        // shows both sums on failure.
        assertTrue(before + " vs " + after, after * 4 < before);
    }
}
