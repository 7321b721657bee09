/*
 * Runs MuxerController against real output: one test writes an MP4 file, the other pushes to a
 * local RTMP ingest. Events arrive through MuxEvents, and the result files are read back with
 * EncodedMedia.probe. Each run starts the muxer and waits for "start:". It sends the AAC config
 * with flag 2, then each media sample, and waits for "success" before stop. The file or recording
 * must then hold as many H.264 frames and AAC frames as were sent. A second start on a URL nobody
 * listens on must report error 4, then finish with status 0.
 */
package com.dravilix.encoder.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.dravilix.encoder.codec.callback.VideoCallback;
import com.dravilix.encoder.entity.EncodeConfig;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.Constants;
import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoder;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.RtmpIngest;

@RunWith(RobolectricTestRunner.class)
public class MuxerControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void vodWritesAnMp4OfTheSoftwareEncodersFramesAndAac() throws Exception {
        // EncodedMedia gives the AAC config, the list of samples to send and the counts that the
        // probe should find.
        EncodedMedia media = new EncodedMedia(tmp.getRoot());
        File out = new File(tmp.getRoot(), "vod.mp4");
        Params params = new Params();
        params.setVodSaveName(out.getPath());
        MuxEvents events = new MuxEvents();
        MuxerController muxer = new MuxerController(events, RuntimeEnvironment.getApplication());
        assertTrue(muxer.start(params));
        events.await("start:");

        List<Long> frames = new ArrayList<>();
        // The video comes from the software encoder, not from EncodedMedia's own video samples.
        // Its callback forwards each output straight to the muxer, the way the encoders feed it.
        AvcSoftEncoder encoder = new AvcSoftEncoder(EncodeConfig.forVideo(MediaFormat.MIMETYPE_VIDEO_AVC,
                false, false, false, 160, 120, 300, 15, 1), new VideoCallback() {
            public boolean encode(int flags, int size, byte[] data, long pts, long dts) {
                // Only outputs with flag bit 4 clear are counted, so frames.size() is the number
                // the probe should find in the file.
                if ((flags & 4) == 0) {
                    frames.add(pts);
                }
                return muxer.sendFrameData(flags, size, data, pts, dts);
            }

            public void recycle(byte[] buffer) { }
        });
        encoder.initCodec();
        byte[] cfg = media.aacConfig;
        assertTrue(muxer.sendAudioData(2, cfg.length, cfg, 0, 0, 0));
        byte[] i420 = new byte[160 * 120 * 3 / 2];
        Arrays.fill(i420, (byte) 128);
        for (EncodedMedia.Sample s : media.samples) {
            if (s.video) {
                // Each frame's luma is filled with pts/10000 and the chroma stays at 128, so
                // frames at different times differ in their pixels.
                Arrays.fill(i420, 0, 160 * 120, (byte) (s.pts / 10000));
                encoder.offer(i420, i420.length, s.pts);
            } else {
                assertTrue(muxer.sendAudioData(s.flags, s.data.length, s.data, s.pts, s.pts, 0));
            }
        }
        // Releasing the encoder flushes its last frames to the muxer before success is awaited.
        encoder.release();
        events.await("success");
        muxer.stop();

        // Finished with status 1 comes after success, and no error event arrived.
        assertEquals(Arrays.asList("start:" + out, "success", "finished:" + out + ":1"), events.snapshot());
        assertEquals(Arrays.asList("h264,video," + frames.size(), "aac,audio," + media.audioFrames),
                EncodedMedia.probe(out));
    }

    @Test
    public void livePushIsRecordedByTheIngestAndARefusedConnectionIsAStartError() throws Exception {
        EncodedMedia media = new EncodedMedia(tmp.getRoot());
        int port;
        // Binding port 0 and closing at once yields a free local port for the ingest and the URL.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String url = "rtmp://127.0.0.1:" + port + "/live/test";
        Params params = new Params();
        params.setMode(Constants.TYPE_LIVE, 300);
        params.setLiveUrl(url);
        try (RtmpIngest ingest = new RtmpIngest(port, 60)) {
            assertEquals("finished:" + url + ":1", push(params, media).await("finished:"));
            // nginx closes the recording once the publisher has gone
            List<String> streams = null;
            // Polls up to 100 times, 50 ms apart, until the probed recording matches, because the
            // ingest closes the file only after the publisher has disconnected.
            for (int i = 0; i < 100 && !expected(media).equals(streams); i++) {
                Thread.sleep(50);
                streams = EncodedMedia.probe(ingest.recording("test"));
            }
            assertEquals(expected(media), streams);
        }

        MuxEvents refused = new MuxEvents();
        MuxerController muxer = new MuxerController(refused, RuntimeEnvironment.getApplication());
        // The ingest is closed by now, so nothing accepts on the port; start still returns true
        // and the failure arrives as an event.
        assertTrue(muxer.start(params));
        // the native "can't open" (0) reaches the kit as ERR_MUX_START (4)
        assertEquals("error:4", refused.await("error:"));
        muxer.stop();
        // After a failed start, stop still ends with a finished event, now with status 0.
        assertEquals("finished:" + url + ":0", refused.await("finished:"));
    }

    /** Starts a muxer on params, sends the media as the encoders do (AAC config first), stops. */
    private static MuxEvents push(Params params, EncodedMedia media) throws Exception {
        MuxEvents events = new MuxEvents();
        MuxerController muxer = new MuxerController(events, RuntimeEnvironment.getApplication());
        // push uses the URL in params, so the same helper serves any mode.
        assertTrue(muxer.start(params));
        events.await("start:");
        byte[] cfg = media.aacConfig;
        assertTrue(muxer.sendAudioData(2, cfg.length, cfg, 0, 0, 0));
        for (EncodedMedia.Sample s : media.samples) {
            // EncodedMedia's samples are already encoded, so they go straight in, each sample's
            // pts used as its dts too.
            assertTrue(s.video ? muxer.sendFrameData(s.flags, s.data.length, s.data, s.pts, s.pts)
                    : muxer.sendAudioData(s.flags, s.data.length, s.data, s.pts, s.pts, 0));
        }
        events.await("success");
        muxer.stop();
        return events;
    }

    /**
     * The expected probe lines for a push of EncodedMedia as is: VIDEO_FRAMES H.264 frames and all
     * of its AAC frames.
     */
    static List<String> expected(EncodedMedia media) {
        return Arrays.asList("h264,video," + EncodedMedia.VIDEO_FRAMES, "aac,audio," + media.audioFrames);
    }
}
