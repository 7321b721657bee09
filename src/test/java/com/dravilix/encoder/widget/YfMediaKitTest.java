package com.dravilix.encoder.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravilix.encoder.entity.YfVideo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YfMediaKitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private YfMediaKit kit;
    private File dir;

    @Before
    public void setUp() {
        kit = new YfMediaKit((index, result, dst) -> results.add(index + " " + result + " " + dst));
        dir = tmp.getRoot();
    }

    private void assertFinished(int index, File dst) throws InterruptedException {
        assertEquals(index + " 0 " + dst, results.poll(60, TimeUnit.SECONDS));
    }

    @Test
    public void splitKeepsThePartBetweenTheTwoTimes() throws Exception {
        File src = Media.make(dir, "src.mp4", Media.colour("red", 1) + "[a];" + Media.colour("blue", 2)
                + "[b];[a][b]concat=n=2[out0]", false);
        File dst = new File(dir, "split.mp4");
        kit.splitMedia(src.getPath(), 1500, 2500, dst.getPath(), 5);
        assertFinished(5, dst);
        assertEquals(1.0, Media.duration(dst), 0.1);
        assertTrue(Media.colourAt(dst, 0)[2] > 200);
    }

    @Test
    public void mergeJoinsTheSegmentsInOrder() throws Exception {
        File a = Media.clip(dir, "a.mp4", "red", 1);
        File b = Media.clip(dir, "b.mp4", "blue", 2);
        File dst = new File(dir, "merged.mp4");
        kit.mergeMedia(Arrays.asList(new YfVideo(0, a.getPath()), new YfVideo(0, b.getPath())),
                dst.getPath(), 0, 9);
        assertFinished(9, dst);
        assertEquals(3.0, Media.duration(dst), 0.15);
        assertTrue(Media.colourAt(dst, 0.5)[0] > 200);
        assertTrue(Media.colourAt(dst, 2.0)[2] > 200);
    }

    @Test
    public void mergeWithAMissingLaterSegmentFails() throws Exception {
        File a = Media.make(dir, "a.mp4", Media.colour("red", 1), true);
        String missing = new File(dir, "missing.mp4").getPath();
        kit.mergeMedia(Arrays.asList(new YfVideo(0, a.getPath()), new YfVideo(0, missing)),
                new File(dir, "merged.mp4").getPath(), 0, 9);
        String[] r = results.poll(60, TimeUnit.SECONDS).split(" ");
        assertEquals("9", r[0]);
        assertFalse(r[1].equals("0"));
    }

    @Test
    public void muxPutsTheMusicFromItsStartUnderTheVideo() throws Exception {
        File video = Media.make(dir, "video.mp4", Media.pattern(2), false);
        // one second of silence, then the tone
        File music = Media.music(dir, "music.mp3", "if(lt(t\\,1)\\,0\\,0.5*sin(2*PI*440*t))", 4);
        File dst = new File(dir, "mux.mp4");
        kit.muxMedia(music.getPath(), video.getPath(), dst.getPath(), 1.0, 3);
        assertFinished(3, dst);
        assertEquals("h264,aac", Media.streams(dst));
        assertEquals(2.0, Media.duration(dst), 0.15);
        assertTrue(Media.maxVolume(dst, 0.5) > -20);
    }

    @Test
    public void transcodeMakesAnAacFile() throws Exception {
        File music = Media.music(dir, "song.mp3", "0.5*sin(2*PI*440*t)", 1);
        File dst = new File(dir, "song.mp4");
        kit.transcodeMedia(music.getPath(), dst.getPath(), 4);
        assertFinished(4, dst);
        assertEquals("aac", Media.streams(dst));
    }

    @Test
    public void mediaProcessReencodesAt24Fps() throws Exception {
        File src = Media.make(dir, "src.mp4", Media.pattern(1), true);
        File dst = new File(dir, "process.mp4");
        kit.mediaProcess(src.getPath(), dst.getPath(), 0, 8);
        assertFinished(8, dst);
        assertEquals("h264,aac", Media.streams(dst));
        assertEquals("24/1", Media.video(dst, "r_frame_rate"));
    }

    @Test
    public void decodeHandsBackFramesOfTheVideosSize() throws Exception {
        File src = Media.make(dir, "src.mp4", Media.pattern(1), true);
        List<long[]> frames = new ArrayList<>();
        kit.decodeVideo(src.getPath(), "yuv420p", (data, time, width, height) -> {
            synchronized (frames) {
                frames.add(new long[] {data.length, time, width, height});
            }
        }, 6);
        assertFinished(6, new File("/dev/null"));
        assertEquals(25, frames.size());
        assertArrayEquals(new long[] {320 * 240 * 3 / 2, 40000, 320, 240}, frames.get(1));
    }

    @Test
    public void reverseIsRefusedByTheLicenceAndItsNativeReversesTheFrames() throws Exception {
        File src = Media.make(dir, "src.mp4", Media.colour("red", 1) + "[a];" + Media.colour("blue", 1)
                + "[b];[a][b]concat=n=2[out0]", true);
        File dst = new File(dir, "reverse.mp4");
        kit.reverseMedia(src.getPath(), dst.getPath(), 7);
        assertNull(results.poll(1, TimeUnit.SECONDS));
        assertFalse(dst.exists());

        // behind the check: the native that reverseMedia hands an H.264 file to
        Method reverse = YfMediaKit.class.getDeclaredMethod("mediaReverse2", String.class, String.class, int.class);
        reverse.setAccessible(true);
        reverse.invoke(kit, src.getPath(), dst.getPath(), 7);
        assertFinished(7, dst);
        assertEquals("h264,aac", Media.streams(dst));
        assertTrue(Media.colourAt(dst, 0.2)[2] > 200);
        assertTrue(Media.colourAt(dst, 1.5)[0] > 200);
    }

    @Test
    public void aMissingInputReportsAFailureWithTheIndex() throws Exception {
        String missing = new File(dir, "missing.mp4").getPath();
        File dst = new File(dir, "out.mp4");
        kit.splitMedia(missing, 0, 1000, dst.getPath(), 1);
        kit.mergeMedia(Arrays.asList(new YfVideo(0, missing)), dst.getPath(), 0, 2);
        kit.muxMedia(missing, missing, dst.getPath(), 0, 3);
        kit.transcodeMedia(missing, dst.getPath(), 4);
        kit.mediaProcess(missing, dst.getPath(), 0, 5);
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String[] r = results.poll(30, TimeUnit.SECONDS).split(" ");
            assertFalse(r[1].equals("0"));
            failed.add(r[0]);
        }
        failed.sort(null);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), failed);
        assertFalse(dst.exists());
    }
}
