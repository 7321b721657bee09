/*
 * Runs VideoEditEncoder on a short HEVC file, with Robolectric's extractor and a surface-feeding
 * decoder standing in for the platform. Each decoded sample posts a frame-available event on the
 * decoder's SurfaceTexture, so the editor draws it through its filters and the software path
 * encodes the read-back. The overridden createMuxer swaps in a muxer proxy whose finish posts
 * progress 100 on the editor's handler. edit then turns the main looper until that arrives. The
 * tests check the frame count in the output, which filters drew, how much audio was handed on, and
 * that the same editor can run a second edit.
 */
package com.dravilix.encoder.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.entity.TimeSection;
import com.dravilix.encoder.widget.Media;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VideoEditEncoderTest {
    /**
     * FRAMES samples of SAMPLE bytes each make the video track, and AUDIO is the number of audio
     * buffers the first test expects to be handed on.
     */
    private static final int FRAMES = 25, SAMPLE = 100, AUDIO = 10;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The host's video decoder: each sample is one frame, which reaches the decoder's surface. */
    static class SurfaceDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private SurfaceTexture texture;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // The surface the editor configures the decoder with is backed by a SurfaceTexture,
            // and later frames are announced on that texture.
            texture = shadowOf(surface).getSurfaceTexture();
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // The flag is read before out.put(in) consumes the input; an empty input copies
            // nothing and posts no frame.
            boolean frame = in.hasRemaining();
            out.put(in);
            if (frame) {
                // Calls the static postEventFromNative with a weak reference to the texture, which
                // raises the texture's frame-available event.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
    }

    static class CountingFilter extends BaseFilter {
        int drawn;

        /**
         * Each filter gets one render section from start to end and counts the frames it is drawn
         * on.
         */
        CountingFilter(int index, long start, long end) {
            setIndex(index);
            setRenderSections(new ArrayList<>(Collections.singletonList(new TimeSection(start, end))));
        }

        @Override
        public int onDrawFrame(int textureId, FloatBuffer cube, FloatBuffer texture) {
            drawn++;
            return super.onDrawFrame(textureId, cube, texture);
        }
    }

    @Test
    public void editWritesTheVideoThroughTheFiltersInTheirSectionsAndHandsOnTheAudio() throws Throwable {
        // HEVC in: the host's decoders have no name, which the edit asks of an AVC decoder only
        File in = Media.make(tmp.getRoot(), "in.mp4", Media.pattern(1), true, "libx265");
        File out = new File(tmp.getRoot(), "out.mp4");
        // the host's extractor for the file (its sample times are all 0) and its video decoder
        DataSource src = DataSource.toDataSource(in.getPath());
        // FRAMES*SAMPLE bytes with the decoder's buffer size at SAMPLE means each 100-byte sample
        // comes out as one frame, 25 in all.
        ShadowMediaExtractor.addTrack(src, MediaFormat.createVideoFormat("video/hevc", 320, 240), new byte[FRAMES * SAMPLE]);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        // The AAC track carries a profile key of 2 and one channel at 44100.
        audio.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
        ShadowMediaExtractor.addTrack(src, audio, new byte[AUDIO * 512]);
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE, new SurfaceDecoder()));

        List<Integer> progress = new ArrayList<>();
        AtomicInteger audioSent = new AtomicInteger();
        VideoEditEncoder editor = editor(audioSent);
        // The extractor's sample times are all 0, so every frame falls inside 0 to 100000 and none
        // inside 500000 to 900000, hence 25 draws and 0.
        CountingFilter always = new CountingFilter(1, 0, 100000), later = new CountingFilter(2, 500000, 900000);
        editor.addFilters(Arrays.asList(always, later));
        editor.setSize(320, 240);
        // the host's encoder takes no frames from a surface; the software path encodes the read-back
        editor.enableHighQuality(true);
        // Speed change and repeat are asked for, but the editor rejects both; the fields checked
        // at the end stay false.
        editor.changeVideoSpeed(0, 1000, 2);
        editor.repeatVideo(0, 1000, 2);
        // The listener only appends values; a run counts as complete when 100 is in the list, and
        // the test expects nothing else.
        editor.setSaveProgressListener(10000, progress::add);
        edit(editor, in, out, progress);

        // Progress is exactly [100], and the output holds only a video stream of FRAMES H.264
        // frames.
        assertEquals(Collections.singletonList(100), progress);
        assertEquals(Collections.singletonList("h264,video," + FRAMES), EncodedMedia.probe(out));
        assertEquals(FRAMES, always.drawn);
        assertEquals(0, later.drawn);
        // the host's AAC encoder hands on no codec config, so the muxer has no audio stream to put
        // the buffers in
        assertEquals(AUDIO, audioSent.get());
        // speed change and repeat were refused by their feature checks
        assertFalse((Boolean) ReflectionHelpers.getField(editor, "speedEnabled"));
        assertFalse((Boolean) ReflectionHelpers.getField(editor, "repeatEnabled"));
    }

    @Test
    public void aVideoWithoutAudioIsEditedAndTheEditorEditsAgain() throws Throwable {
        // The false argument makes the input without audio, and no audio track is added to the
        // extractor.
        File in = Media.make(tmp.getRoot(), "in.mp4", Media.pattern(1), false, "libx265");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in.getPath()),
                MediaFormat.createVideoFormat("video/hevc", 320, 240), new byte[FRAMES * SAMPLE]);
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE, new SurfaceDecoder()));
        VideoEditEncoder editor = editor(new AtomicInteger());
        editor.setSize(320, 240);
        editor.enableHighQuality(true);
        // The same editor runs two edits in a row, each with a fresh progress list and output
        // file, so state left over from the first must not stop the second.
        for (String name : Arrays.asList("out.mp4", "again.mp4")) {
            List<Integer> progress = new ArrayList<>();
            editor.setSaveProgressListener(10000, progress::add);
            File out = new File(tmp.getRoot(), name);
            edit(editor, in, out, progress);
            assertEquals(Collections.singletonList(100), progress);
            assertEquals(Collections.singletonList("h264,video," + FRAMES), EncodedMedia.probe(out));
        }
    }

    /**
     * Polls up to 1500 times, 20 ms apart, so about 30 s, turning the main looper so posted
     * progress reaches the listener. It stops early once 100 arrives and leaves the checking to
     * the caller.
     */
    private static void edit(VideoEditEncoder editor, File in, File out, List<Integer> progress) throws Throwable {
        editor.startEdit(RuntimeEnvironment.getApplication(), in.getPath(), out.getPath());
        for (int i = 0; i < 1500 && !progress.contains(100); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static VideoEditEncoder editor(AtomicInteger audioSent) {
        // Only createMuxer is overridden; the rest of the edit runs as in the editor.
        return new VideoEditEncoder() {
            @Override
            protected void createMuxer(Context context, boolean hevc, int width, int height, int bitrate,
                                       int frameRate, int keyFrameInterval, int audioChannel, int bitWidth,
                                       String outPath) throws IllegalAccessException {
                // The finally block installs the proxy whether or not super.createMuxer returns;
                // an exception it throws still reaches the caller after that.
                try {
                    super.createMuxer(context, hevc, width, height, bitrate, frameRate, keyFrameInterval,
                            audioChannel, bitWidth, outPath);
                } finally {
                    // behind the refused factory: a proxy whose finish reports 100 on the editor's
                    // handler, as the callback createMuxer builds does
                    Handler handler = ReflectionHelpers.getField(this, "progressHandler");
                    muxerProxy = Media.muxer(context, width, height, bitrate, outPath, new MuxEvents() {
                        @Override
                        public void onMuxFinished(String url, int status) {
                            // Message 1 with both arguments 0 is what the editor's handler turns
                            // into progress 100.
                            handler.obtainMessage(1, 0, 0).sendToTarget();
                        }
                    }, audioSent);
                }
            }
        };
    }
}
