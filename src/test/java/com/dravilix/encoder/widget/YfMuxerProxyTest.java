package com.dravilix.encoder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravilix.encoder.device.EncodedMedia;
import com.dravilix.encoder.device.MuxEvents;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YfMuxerProxyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void factoryRefusedByTheLicenceAndTheProxyBuiltBehindItWritesTheMp4() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertThrows(IllegalAccessException.class, () -> new YfKitFactory.Factory(app));

        EncodedMedia media = new EncodedMedia(tmp.getRoot());
        File out = new File(tmp.getRoot(), "edit.mp4");
        MuxEvents events = new MuxEvents();
        // as YfKitFactory builds it for VideoEditEncoder
        YfMuxerProxy proxy = new YfMuxerProxy(app, false, 160, 120, 15, 30, 300, 64000, 44100,
                false, out.getPath(), true, 1, events);
        assertTrue(proxy.startMuxer());
        events.await("start:");
        // the hardware encoders' way: codec configs (flag 2) ahead of the frames
        byte[] sps = media.codecConfig(), aac = media.aacConfig;
        assertTrue(proxy.sendVideoData(2, sps.length, 0, 0, sps));
        assertTrue(proxy.sendAudioData(2, aac.length, 0, 0, aac, 0));
        for (EncodedMedia.Sample s : media.samples) {
            assertTrue(s.video ? proxy.sendVideoData(s.flags, s.data.length, s.pts, s.pts, s.data)
                    : proxy.sendAudioData(s.flags, s.data.length, s.pts, s.pts, s.data, 0));
        }
        events.await("success");
        proxy.stopMuxer();

        assertEquals(Arrays.asList("start:" + out, "success", "finished:" + out + ":1"), events.snapshot());
        assertEquals(Arrays.asList("h264,video," + EncodedMedia.VIDEO_FRAMES, "aac,audio," + media.audioFrames),
                EncodedMedia.probe(out));
    }
}
