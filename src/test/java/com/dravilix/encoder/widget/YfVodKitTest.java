package com.dravilix.encoder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.dravilix.encoder.entity.YfVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * YfVodKit as an app drives it: the app's music player, the camera into a GLSurfaceView whose
 * renderer the test calls as GLSurfaceView would, segments, then the finish pipeline.
 */
@RunWith(RobolectricTestRunner.class)
public class YfVodKitTest implements YfVodKit.VodKitMonitor {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private GLSurfaceView.Renderer renderer;
    private GLSurfaceView view;

    /** The app's music player: its position runs while it plays; the app tells the kit it renders. */
    static class Player implements YfVodKit.InputPlayerInterface {
        long base, startedAt = -1;
        YfVodKit vod;

        public void start() {
            synchronized (this) {
                startedAt = System.currentTimeMillis();
            }
            vod.onAudioRender();
        }

        public synchronized long getCurrentPosition() {
            return startedAt < 0 ? base : base + System.currentTimeMillis() - startedAt;
        }

        public synchronized void seekTo(long position) {
            base = position;
            startedAt = startedAt < 0 ? -1 : System.currentTimeMillis();
        }

        public synchronized void pause() {
            base = getCurrentPosition();
            startedAt = -1;
        }
    }

    @Override public void onError(int error) { events.add("error " + error); }
    @Override public void onFinish(String filePath) { events.add("finish " + filePath); }
    @Override public void onStartRecording() { events.add("recording"); }
    @Override public void onRecordPaused() { events.add("paused"); }

    @Override
    public void onInfo(int what, double arg1, double arg2, Object buff) {
        if (what >= YfVodKit.INFO_TRANSFORM_START) {
            events.add("info " + what + (buff != null ? " " + buff : ""));
        }
    }

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        camera.getParameters().set("preview-size-values", "320x240,640x480");
        camera.release();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                if (e.startsWith(event)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no " + event + " in " + events);
    }

    private void onGl(GLSurfaceView view, Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            task.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** One segment of about a second. */
    private void segment(YfVodKit vod, GLSurfaceView view, float speed) throws Exception {
        int paused = (int) events.stream().filter("paused"::equals).count();
        vod.startRecord(speed);
        for (int i = 0; i < 25; i++) {
            onGl(view, () -> renderer.onDrawFrame(null));
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        vod.pauseRecord();
        // the file is complete once the muxer has written its index
        File file = new File(vod.getVideoList().getLast().getPath());
        for (int i = 0; i < 500 && (events.stream().filter("paused"::equals).count() == paused
                || !Media.playable(file)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A kit with the app's music transformed, its player if withPlayer, and the camera previewing into view. */
    private YfVodKit cameraVod(boolean withPlayer) throws Exception {
        File music = Media.music(tmp.getRoot(), "song.mp3", "0.5*sin(2*PI*440*t)", 10);
        YfVodKit vod = new YfVodKit(activity, tmp.getRoot().getPath() + "/vod", 320, 240, 0, 15, false, 0, 800, this);
        if (withPlayer) {
            Player player = new Player();
            player.vod = vod;
            vod.setInputPlayer(player);
        }
        vod.setAudioSource(music.getPath());
        vod.onResume();
        waitFor("info " + YfVodKit.INFO_TRANSFORM_END);
        view = new GLSurfaceView(activity) {
            @Override
            public void setRenderer(Renderer r) {
                renderer = r;
                super.setRenderer(r);
            }
        };
        vod.openCamera(view);
        onGl(view, () -> renderer.onSurfaceCreated(null, null));
        onGl(view, () -> renderer.onSurfaceChanged(null, 240, 320));
        return vod;
    }

    @Test
    public void eachSegmentsDurationIsItsOwn() throws Exception {
        YfVodKit vod = cameraVod(true);
        for (int i = 0; i < 3; i++) {
            segment(vod, view, 1f);
        }
        for (YfVideo video : vod.getVideoList()) {
            assertEquals(video.getPath(), Media.duration(new File(video.getPath())) * 1000, video.getDuring(), 250);
        }
        vod.release();
    }

    @Test
    public void segmentsDeleteAndFinishMergeTranscodeAndMuxThenSplit() throws Exception {
        YfVodKit vod = cameraVod(true);
        segment(vod, view, 1f);
        segment(vod, view, 2f);
        List<YfVideo> segments = new ArrayList<>(vod.getVideoList());
        vod.deleteVideo(1);
        assertEquals(segments.subList(0, 1), vod.getVideoList());
        assertFalse(new File(segments.get(1).getPath()).exists());
        segment(vod, view, 1f);
        assertEquals(2, vod.getVideoList().size());
        events.clear();
        vod.finishRecord();
        waitFor("finish");

        String mux = events.get(events.size() - 1).substring(7);
        assertEquals(Arrays.asList("info " + YfVodKit.INFO_TRANSFORM_END, "info " + YfVodKit.INFO_MUX_START,
                "info " + YfVodKit.INFO_MERGE_END, "info " + YfVodKit.INFO_MUX_END, "finish " + mux), events);
        assertEquals("h264,aac", Media.streams(new File(mux)));
        // the segments' frame size is the kit's size, turned upright by the camera's orientation
        assertEquals("240,320", Media.video(new File(mux), "width,height"));
        double length = Media.duration(new File(mux));
        assertTrue("" + length, length > 1.6 && length < 2.6);

        events.clear();
        vod.splitMedia(mux, 500, 1500);
        waitFor("info " + YfVodKit.INFO_SPLIT_END);
        File split = new File(events.get(0).split(" ")[2]);
        assertEquals(1.0, Media.duration(split), 0.15);
        vod.release();
    }

    @Test
    public void recordsAndDeletesASegmentWithoutAPlayer() throws Exception {
        YfVodKit vod = cameraVod(false);
        segment(vod, view, 1f);
        String path = vod.getVideoList().getFirst().getPath();
        assertTrue(Media.playable(new File(path)));
        vod.deleteVideo(0);
        assertTrue(vod.getVideoList().isEmpty());
        assertFalse(new File(path).exists());
        vod.release();
    }

    @Test
    public void segmentsStartedInOneSecondHaveTheirOwnFiles() {
        YfVodKit vod = new YfVodKit(activity, tmp.getRoot().getPath() + "/vod", 320, 240, 0, 15, false, 0, 800, this);
        vod.startRecord(1f);
        vod.pauseRecord();
        vod.startRecord(1f);
        assertNotEquals(vod.getVideoList().getFirst().getPath(), vod.getVideoList().getLast().getPath());
        vod.release();
    }

    @Test
    public void failingStepsReportTheirErrors() throws Exception {
        String missing = new File(tmp.getRoot(), "missing.mp3").getPath();
        YfVodKit vod = new YfVodKit(activity, tmp.getRoot().getPath() + "/vod", 320, 240, 0, 15, false, 0, 800, this);
        vod.setAudioSource(missing);
        vod.onResume();
        waitFor("error " + YfVodKit.ERROR_TRANSFORM_FAILED);
        // without a camera no recording starts, but the segments are listed
        vod.startRecord(1f);
        Thread.sleep(1100);
        vod.startRecord(1f);
        vod.finishRecord();
        waitFor("error " + YfVodKit.ERROR_MERGE_FAILED);
        vod.splitMedia(missing, 0, 1000);
        waitFor("error " + YfVodKit.ERROR_SPLIT_FAILED);
        vod.release();
    }
}
