/*
 * Drives YfEncoderKit end to end under Robolectric, as an app would. The test class is itself the
 * RecordMonitor: state changes, errors, fragments and the connection become strings in events, and
 * info values are kept by code in infos, and each test asserts on these. setUp registers a back
 * and a front camera, a microphone source that returns every 10 ms, and a GLSurfaceView that keeps
 * the renderer the kit gives it, so that onGl, surface and draw can call the renderer on the
 * view's GL thread while idling the main looper. Local HTTP servers on ports 8500 and 8600 answer
 * the kit's config and DNS queries. Private kit state such as mParams, mMuxer, mDevice and
 * mEncoder is read or replaced through ReflectionHelpers.
 */
package com.dravilix.encoder.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.dravilix.encoder.device.EncoderManager;
import com.dravilix.encoder.device.MuxerController;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.interfaces.OnCameraCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ConfigServer;
import stubserver.HttpDnsServer;

/**
 * The kit as an app drives it. The host gives no GL frames, so the test plays GLSurfaceView's
 * part on its GL thread, and the mic gives 10 ms of silence every 10 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class YfEncoderKitTest implements RecordMonitor {
    /**
     * Only the host part is expected to change, in the live push test that uses HTTP DNS.
     */
    private static final String LIVE_URL = "rtmp://push.example/live/test";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks add to this list while waitFor reads it on the test thread, hence the
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Keyed by info code; numeric infos are stored as the Double arg1, as in the 1.0 expected for
     * the time update.
     */
    private final Map<Integer, Object> infos = new ConcurrentHashMap<>();
    private String dir;
    private Camera.Parameters back;
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private YfEncoderKit kit;

    @Override
    public void onStateChanged(int mode, int oldState, int newState) {
        events.add("state " + newState);
    }

    @Override
    public void onError(int mode, int what, String message) {
        events.add("error " + mode + " " + what);
    }

    @Override
    public void onFragment(int mode, String url, boolean success) {
        events.add("fragment " + success);
    }

    @Override
    public void onInfo(int what, double arg1, double arg2, Object extra) {
        // A non-null extra is stored in place of arg1, as with the Long pts of the first video
        // frame sent to the encoder.
        infos.put(what, extra != null ? extra : arg1);
    }

    @Override
    public void onServerConnected() {
        events.add("connected");
    }

    @Before
    public void setUp() {
        // The back camera is id 0 with orientation 90, and the front camera is id 1 with
        // orientation 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Camera camera = Camera.open(0);
        // The back camera's Parameters object is kept and edited here; the exposure check later
        // reads its value back from this same object.
        back = camera.getParameters();
        camera.release();
        // These settings make the kit see two preview sizes, a torch flash mode and zoom up to 10.
        back.set("preview-size-values", "320x240,640x480");
        back.set("flash-mode-values", "off,torch");
        back.set("flash-mode", "off");
        back.set("zoom-supported", "true");
        back.set("max-zoom", "10");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read takes about 10 ms and reports the full size as read, which gives
                    // the capture thread a steady rate of buffers.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with 0 bytes, so the capture thread can be
                    // stopped.
                    return 0;
                }
                return size;
            }
        });
        dir = new File(app.getCacheDir(), "rec").getPath();
        view = new GLSurfaceView(app) {
            @Override
            public void setRenderer(Renderer r) {
                // The renderer is kept so the test can call it in place of GLSurfaceView's own
                // loop.
                renderer = r;
                super.setRenderer(r);
            }
        };
    }

    @After
    public void tearDown() {
        if (kit != null) {
            // kit stays null in tests that end before building one, or that release it themselves.
            kit.release();
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private YfEncoderKit cameraKit() {
        kit = new YfEncoderKit(app, dir, 640, 480, 320, 240, false, 15);
        kit.setRecordMonitor(this);
        // openCamera sets the view's renderer, so renderer is set from here on.
        assertTrue(kit.openCamera(view));
        return kit;
    }

    /** Runs a task on the view's GL thread, as GLSurfaceView runs the renderer. */
    private void onGl(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            task.run();
            done.countDown();
        });
        // A GL task that does not finish within 5 s fails the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void surface() throws InterruptedException {
        onGl(() -> renderer.onSurfaceCreated(null, null));
        // A 480x640 portrait surface.
        onGl(() -> renderer.onSurfaceChanged(null, 480, 640));
    }

    private void draw(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            onGl(() -> renderer.onDrawFrame(null));
            // After each frame the main looper is idled, so callbacks posted there run before the
            // next frame.
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries 25 ms apart, about 5 s, idling the main looper before each check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out; events " + events);
    }

    private void recordVod(String name) throws InterruptedException {
        // VOD mode at 500 kbps.
        kit.changeMode(YfEncoderKit.MODE_VOD, 500);
        kit.setVodSaveName(name);
        // the kit makes only its root directory; the app makes the one it records into
        kit.startRecord();
        waitFor(() -> events.contains("state " + YfEncoderKit.STATE_RECORDING));
    }

    private Params params() {
        return ReflectionHelpers.getField(kit, "mParams");
    }

    private static String mp4(File file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so MP4 box names can be found with substring and
        // contains.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void vodRecordsCameraFramesToMp4() throws Exception {
        cameraKit();
        surface();
        recordVod("vod");
        draw(15);
        waitFor(() -> events.contains("connected"));
        // One second of main-looper time goes by, so the last time update reports 1.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        kit.stopRecord();
        waitFor(() -> events.contains("fragment true"));

        // Opening the camera gives state 0, and the recording goes through states 1 to 3,
        // connects, and stops back at state 1 with a written fragment.
        assertEquals(List.of("state 0", "state 1", "state 2", "state 3", "connected", "state 1", "fragment true"), events);
        assertEquals(1.0, infos.get(YfEncoderKit.INFO_TIME_UPDATE));
        assertNotNull(infos.get(YfEncoderKit.INFO_FRAME));
        assertNotNull(infos.get(YfEncoderKit.INFO_FIRST_VIDEO_FRAME_AVAILABLE));
        // video goes out only after audio started, so its first pts is past 0
        assertTrue((Long) infos.get(YfEncoderKit.INFO_FIRST_VIDEO_FRAME_SENT_TO_ENCODER) > 0);
        String file = mp4(new File(kit.getVodDirectory(), "vod.mp4"));
        // An MP4 file starts with a 4-byte box size followed by the type of its first box.
        assertEquals("ftyp", file.substring(4, 8));
        // the host's AAC codec passes PCM through without a codec config, so the muxer writes video only
        assertTrue(file.contains("avc1"));
    }

    private File settings(String body) throws Exception {
        File settings = Files.createTempDirectory("cfg").toFile();
        Files.write(new File(settings, "test.json").toPath(), body.getBytes(StandardCharsets.UTF_8));
        return settings;
    }

    @Test
    public void livePushAppliesTheQueriedConfigThenTheLicenceRefuses() throws Exception {
        // The queried settings give 600 kbps and 20 fps, with UDP and HTTP DNS on; the assertions
        // after the push check that they were applied.
        File settings = settings("{\"code\":1,\"udp\":1,\"httpdns\":1,\"code_rate\":600,\"frame_rate\":20,"
                + "\"apply\":1,\"adaptive_bitrate\":{\"stable_cache_percent\":30,\"unstable_time\":3,"
                + "\"increase_bitrate\":50,\"decrease_bitrate_percent\":20}}");
        // The config server answers on port 8500 and the DNS server on port 8600, and both are
        // closed when the block ends.
        try (ConfigServer config = new ConfigServer(8500, settings); HttpDnsServer dns = new HttpDnsServer(8600)) {
            cameraKit();
            kit.setLiveUrl(LIVE_URL);
            kit.changeMode(YfEncoderKit.MODE_LIVE, 800);
            kit.startRecord();
            // The licence refuses the push, which is reported as an auth error in mode 1.
            waitFor(() -> events.contains("error 1 " + YfEncoderKit.ERR_AUTH_FAILED));
        }
        // The queried settings were applied even though the push then failed.
        assertEquals(600, params().getFrameBitRate());
        assertEquals(20, params().getFrameRate());
        // HTTP DNS put the address in place of the host; the UDP agent was made for that URL
        assertEquals("rtmp://127.0.0.1/live/test", params().getLiveUrl());
        // Run info is available once the UDP agent exists.
        assertNotNull(kit.getRunInfo());
        assertEquals(List.of("state 0", "state 1", "error 1 " + YfEncoderKit.ERR_AUTH_FAILED), events);
    }

    @Test
    public void liveGoesOnWhenTheQueriedConfigHasNoBody() throws Exception {
        // A bare server on the loopback port answers each /query with a result but no settings.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8500), 0);
        http.createContext("/query", exchange -> {
            byte[] answer = "{\"result\":1,\"next_tm\":30,\"timestamp\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
        try {
            cameraKit();
            kit.setLiveUrl(LIVE_URL);
            kit.changeMode(YfEncoderKit.MODE_LIVE, 800);
            kit.startRecord();
            // Reaching the licence's auth error shows the kit went on with the push without
            // settings.
            waitFor(() -> events.contains("error 1 " + YfEncoderKit.ERR_AUTH_FAILED));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void liveFallsBackToTheInitialSettingsWhenTheQueryFails() throws Exception {
        cameraKit();
        kit.setLiveUrl("rtmp://push.example/live/other");
        kit.changeMode(YfEncoderKit.MODE_LIVE, 800);
        // UDP is turned on by the app here, not by the queried config.
        kit.enableUDP(true);
        // result 2: the stand-in holds no settings for the stream
        try (ConfigServer config = new ConfigServer(8500, settings("{}"))) {
            kit.startRecord();
            waitFor(() -> events.contains("error 1 " + YfEncoderKit.ERR_AUTH_FAILED));
        }
        // The bitrate given to changeMode, 800, is kept when the query returns no settings.
        assertEquals(800, params().getFrameBitRate());
        assertNotNull(kit.getRunInfo());
        // no server at all
        events.clear();
        // The second start runs with no server listening at all.
        kit.startRecord();
        waitFor(() -> events.contains("error 1 " + YfEncoderKit.ERR_AUTH_FAILED));
        // With no query answer the URL keeps its host.
        assertEquals("rtmp://push.example/live/other", params().getLiveUrl());
    }

    @Test
    public void audioOnlyRecordsWithoutCamera() throws Exception {
        // The two-argument constructor builds a kit with no camera.
        kit = new YfEncoderKit(app, dir);
        kit.setRecordMonitor(this);
        recordVod("audio");
        MuxerController muxer = ReflectionHelpers.getField(kit, "mMuxer");
        // audio reaches the muxer; with no codec config from the host's codec it stays queued
        waitFor(() -> muxer.getBufferLevel() > 0);
        kit.stopRecord();
        // With no camera opened, there is no state 0 before the recording states.
        assertEquals(List.of("state 1", "state 2", "state 3", "state 1"), events.subList(0, 4));
        assertNull(infos.get(YfEncoderKit.INFO_FIRST_VIDEO_FRAME_AVAILABLE));
    }

    private Camera camera() {
        Object device = ReflectionHelpers.getField(kit, "mDevice");
        // The camera is reached through the kit's device and its cameraKit field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(device, "cameraKit"), "camera");
    }

    @Test
    public void cameraControlsCaptureAndLifecycleThroughTheKit() throws Exception {
        cameraKit();
        surface();
        kit.setCameraStateListener(new OnCameraCallback() {
            public void onCameraOpened() {
                events.add("opened");
            }

            public void onCameraChanged() {
                events.add("changed");
            }

            public void onCameraClosed() {
                events.add("closed");
            }

            public void onCameraFrameCallback(byte[] data, int width, int height) {
                events.add("frame " + width + "x" + height);
                // Each frame's buffer is handed back to the camera so the camera can fill it
                // again.
                kit.recycleCameraBuffer(data);
            }
        });
        assertFalse(kit.isFrontCameraUsed());
        assertTrue(kit.supportFlash());
        assertTrue(kit.setFlash(true));
        assertTrue(kit.isFlashOn());
        assertTrue(kit.autoFocus());
        assertTrue(kit.manualFocus(new Rect(300, 220, 340, 260)));
        // -6 is the low end of the range reported by getExposureCompensationValue.
        assertTrue(kit.manualExposureCompensation(-6));
        assertEquals(-6, back.getExposureCompensation());
        assertArrayEquals(new int[] {-6, 6}, kit.getExposureCompensationValue());
        assertEquals(10, kit.getMaxZoom());
        assertTrue(kit.manualZoom(5));
        assertEquals(5, kit.getCurrentZoom());

        kit.startCallbackPreviewFrame();
        // The first of the buffers the kit gave the camera is delivered as a preview frame.
        byte[] buffer = shadowOf(camera()).getAddedCallbackBuffers().get(0);
        shadowOf(camera()).invokePreviewCallback(buffer);
        // the app handed the buffer back
        assertEquals(4, shadowOf(camera()).getAddedCallbackBuffers().size());

        int[] drawn = new int[2];
        kit.setOnDrawFrameListener((texture, width, height) -> {
            drawn[0] = width;
            drawn[1] = height;
            // The listener notes the frame size and passes the texture on unchanged.
            return texture;
        });
        kit.addFilter(new BaseFilter());
        final String[] saved = new String[1];
        // The capture runs on its own thread while the loop below keeps drawing frames until that
        // thread ends.
        Thread capture = new Thread(() -> kit.captureCurrentFrame("shot", path -> saved[0] = path));
        capture.start();
        while (capture.isAlive()) {
            draw(1);
        }
        waitFor(() -> saved[0] != null);
        // The shot is saved as "shot.jpeg" in the capture directory, and that path is passed to
        // the callback.
        File shot = new File(kit.getCaptureDir(), "shot.jpeg");
        assertEquals(shot.getAbsolutePath(), saved[0]);
        assertTrue(shot.length() > 0);
        // the preview is turned to portrait: 640x480 frames come in as 480x640
        assertArrayEquals(new int[] {480, 640}, drawn);

        assertTrue(kit.switchCamera());
        assertTrue(kit.isFrontCameraUsed());
        // the filter stays in the chain on the other camera
        drawn[0] = 0;
        draw(1);
        assertEquals(480, drawn[0]);

        recordVod("resumed");
        // onStop(true) and onResume during a recording; the wait ends once a second "state 3"
        // appears after the first.
        kit.onStop(true);
        kit.onResume();
        waitFor(() -> events.lastIndexOf("state 3") > events.indexOf("state 3"));
        kit.stopRecord();
        // no frames were drawn into these recordings
        events.removeIf(e -> e.equals("fragment false"));
        // The preview frame and the camera switch come first, then the recording, which closes and
        // reopens the camera around the stop and resume.
        assertEquals(List.of("state 0", "state 1", "frame 640x480", "changed", "state 2", "state 3",
                "state 1", "closed", "state 0", "opened", "state 1", "state 2", "state 3", "state 1"), events);
    }

    /** The host's GLES20, noting the last 2D texture bound while the screen is the target. */
    @Implements(GLES20.class)
    public static class ScreenTexture extends ShadowGLES20 {
        /**
         * Written from the GL thread and read by the test thread, hence volatile.
         */
        static volatile int framebuffer;
        static volatile int bound;

        @Implementation
        protected static void glBindFramebuffer(int target, int id) {
            framebuffer = id;
        }

        @Implementation
        protected static void glBindTexture(int target, int id) {
            // Only non-zero 2D textures bound while framebuffer 0, the screen, is bound are noted.
            if (framebuffer == 0 && target == GLES20.GL_TEXTURE_2D && id != 0) {
                bound = id;
            }
        }
    }

    @Test
    @Config(shadows = ScreenTexture.class)
    public void theScreenShowsTheCameraPassOnceTheLastFilterIsRemoved() throws Exception {
        cameraKit();
        surface();
        BaseFilter filter = new BaseFilter();
        filter.setIndex(3);
        kit.addFilter(filter);
        draw(2);
        // the screen shows the filter's result, then the camera pass's output (never texture 1)
        assertFalse(ScreenTexture.bound == (int) ReflectionHelpers.getField(renderer, "outputTextureId"));
        assertTrue(kit.removeFilter(3));
        draw(1);
        // Once the only filter is removed, the screen shows the renderer's outputTextureId.
        assertEquals(ReflectionHelpers.<Integer>getField(renderer, "outputTextureId").intValue(), ScreenTexture.bound);
    }

    /** Records what the kit hands its encoders: main and second audio, the remote frame. */
    private List<String> watchEncoders() {
        List<String> fed = new CopyOnWriteArrayList<>();
        // The replacement is built on the kit's own main encoder callback, and each override
        // records its input before delegating to the real method.
        ReflectionHelpers.setField(kit, "mEncoder", new EncoderManager(ReflectionHelpers.getField(kit, "mMainEncoderCallback")) {
            @Override
            public void queueAudioData(byte[] data, int size, long pts) {
                fed.add("audio " + size);
                super.queueAudioData(data, size, pts);
            }

            @Override
            public void queueSecondAudioData(byte[] data, int size, long pts) {
                fed.add("second " + size);
                super.queueSecondAudioData(data, size, pts);
            }

            @Override
            public void setSecondFrame(byte[] data, int width, int height) {
                fed.add("frame " + width + "x" + height);
                super.setSecondFrame(data, width, height);
            }
        });
        return fed;
    }

    @Test
    public void micPlayThroughLinkPtsAndQualityWhileRecording() throws Exception {
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        cameraKit();
        List<String> fed = watchEncoders();
        surface();
        List<Integer> played = new CopyOnWriteArrayList<>();
        // Records the length of each buffer written to an AudioTrack, which shows that mic
        // play-through is running.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(audio.length));
        kit.enableAudioPlay(true);
        waitFor(() -> !played.isEmpty());
        kit.setAECMode(true);
        kit.enableAEC(true);
        kit.setInputAudioDelay(100);
        long[] pts = {0};
        kit.setVideoPtsSource(new VideoPtsSource() {
            public int getContinuityCheck() {
                return 0;
            }

            public long getVideoPts() {
                // Each frame moves the pts on by 40000.
                return pts[0] += 40000;
            }
        });
        // before the muxer connects: carried out on onMuxSuccess
        kit.prepareForLink();
        kit.setAdjustQualityAuto(true, 300);
        recordVod("link");
        while (!events.contains("connected")) {
            draw(1);
        }
        kit.setRemoteFramePosition(16, 32);
        kit.onRemoteFrameAvailable(new byte[160 * 120 * 3 / 2], 160, 120);
        kit.onRemoteAudioAvailable(new byte[960], 960);
        kit.onMultiRemoteAudioAvailable(new byte[960], 960, 0);
        // The second audio path reaches the encoder, so the link is running after the connection.
        waitFor(() -> fed.contains("second 960"));
        // the mic's processor runs once capture started with the mic on
        assertEquals(0, kit.setAudioProcessOption(1000, 1));
        // The frame pts is the last value taken from the video pts source.
        assertEquals(pts[0], kit.getFramePTS());
        kit.resetPTS(5000000);
        assertEquals(5000000, kit.getFramePTS());

        // the buffer strategy's choices: within the bounds restart the encoder, below the floor not
        MuxerController muxer = ReflectionHelpers.getField(kit, "mMuxer");
        // 200 is below the floor of 300 given to setAdjustQualityAuto, so no change is reported;
        // 400 is within bounds and is.
        muxer.setBitrate(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(infos.get(YfEncoderKit.INFO_BITRATE_CHANGED));
        muxer.setBitrate(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400.0, infos.get(YfEncoderKit.INFO_BITRATE_CHANGED));

        // After this, remote frames are no longer handed to the encoder.
        kit.stopHandleLinkStream();
        fed.clear();
        kit.onRemoteFrameAvailable(new byte[160 * 120 * 3 / 2], 160, 120);
        assertFalse(fed.contains("frame 160x120"));
        kit.stopRecord();
    }

    @Test
    public void musicMixReplacesTheMic() throws Exception {
        kit = new YfEncoderKit(app, dir);
        kit.setRecordMonitor(this);
        List<String> fed = watchEncoders();
        kit.enableMixAudio(true, new MixAudioInfo(64000, AudioFormat.CHANNEL_IN_MONO, 1, 44100));
        recordVod("music");
        // 10000 bytes give two whole 4096-byte chunks (8192 bytes); the other 1808 bytes are not
        // sent.
        kit.onMixAudioAvailable(new byte[10000], 10000);
        // whole 4096-byte chunks go out; the mic is not captured while music is mixed
        assertEquals(List.of("audio 4096", "audio 4096"), fed);
        kit.stopRecord();
    }

    @Test
    public void refusedStatesCameraAndMuxerErrorsReachTheMonitor() throws Exception {
        kit = new YfEncoderKit(app, dir, 640, 480, 320, 240, false, 15);
        kit.setRecordMonitor(this);
        // idle: no camera, so start and stop are refused
        kit.startRecord();
        kit.stopRecord();
        // no camera open to switch from
        assertFalse(kit.switchCamera());
        assertTrue(kit.openCamera(view));
        // the muxer can't open the file (a plain file stands where its folder should): the recording stops
        kit.changeMode(YfEncoderKit.MODE_VOD, 500);
        File blocker = new File(dir, "blocker");
        // With a plain file named blocker, the path blocker/missing cannot be created as a
        // directory.
        assertTrue(blocker.createNewFile());
        kit.setVodSaveName(blocker + "/missing");
        kit.startRecord();
        waitFor(() -> events.contains("error 0 " + YfEncoderKit.ERR_MUX_START));
        // Fragment events are dropped so the list can be compared exactly.
        events.removeIf(e -> e.startsWith("fragment"));
        // The refused start gives the camera error and state -1; the later attempt runs and then
        // stops with the mux start error.
        assertEquals(List.of("state 0", "error 0 " + YfEncoderKit.ERR_CAMERA, "state -1", "state 1", "state 2",
                "state 1", "error 0 " + YfEncoderKit.ERR_MUX_START), events);
    }

    @Test
    public void recordsWithoutMonitorAndReportsLongStopTimes() throws Exception {
        kit = new YfEncoderKit(app, dir, 640, 480, 320, 240, false, 15);
        assertTrue(kit.openCamera(view));
        surface();
        kit.changeMode(YfEncoderKit.MODE_VOD, 500);
        kit.setVodSaveName("quiet");
        kit.startRecord();
        // the muxer's reports reach no monitor
        for (int i = 0; i < 100 && !ReflectionHelpers.<Boolean>getField(kit, "mServerConnected"); i++) {
            draw(1);
        }
        assertTrue(ReflectionHelpers.<Boolean>getField(kit, "mServerConnected"));
        // A bitrate report while no monitor is set.
        ReflectionHelpers.<MuxerController>getField(kit, "mMuxer").onBitrateChanged(101, 400, 0);
        kit.setRecordMonitor(this);
        // 40 minutes
        kit.resetPTS(2400000000L);
        kit.stopRecord();
        assertEquals(2400000.0, infos.get(YfEncoderKit.INFO_STOP_VIDEO_FRAME));
    }

    /** The stream's settings change; the kit's next query, 30 s on, gets them. */
    private void nextAnswer(File file, String body) throws Exception {
        Files.write(file.toPath(), ("{\"code_rate\":500,\"apply\":1," + body + "}").getBytes(StandardCharsets.UTF_8));
        // The modification time is moved on 2 s so the new file does not share the old one's time.
        assertTrue(file.setLastModified(file.lastModified() + 2000));
        events.clear();
        // Thirty seconds of main-looper time bring the kit's next query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void configChangesWhileRecordingReachTheEncoderAndEndAtRelease() throws Exception {
        File settings = settings("{\"code_rate\":500,\"frame_rate\":15,\"apply\":1}");
        File file = new File(settings, "test.json");
        try (ConfigServer config = new ConfigServer(8500, settings)) {
            cameraKit();
            surface();
            kit.setLiveUrl(LIVE_URL);
            kit.changeMode(YfEncoderKit.MODE_LIVE, 800);
            kit.startRecord();
            // The live push fails the licence check first, and the recording then goes on in VOD
            // mode.
            waitFor(() -> events.contains("error 1 " + YfEncoderKit.ERR_AUTH_FAILED));
            // the app records a file instead, while the stream's settings change
            recordVod("cfg");
            nextAnswer(file, "\"frame_rate\":20");
            waitFor(() -> infos.containsKey(YfEncoderKit.INFO_BITRATE_CHANGED));
            // The new code_rate of 500 is reported as a bitrate change, and the new frame rate is
            // placed in the params.
            assertEquals(500.0, infos.get(YfEncoderKit.INFO_BITRATE_CHANGED));
            assertEquals(20, params().getFrameRate());
            // UDP on: the recording restarts and a fresh query is put off; release ends it
            nextAnswer(file, "\"frame_rate\":20,\"udp\":1");
            waitFor(() -> events.contains("state " + YfEncoderKit.STATE_RECORDING));
            // The config object is read before release so that its state can still be checked
            // afterwards.
            Object query = ReflectionHelpers.getField(kit, "mYfConfig");
            kit.stopRecord();
            kit.release();
            kit = null;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // Thirty seconds after release, no query is running.
            assertFalse(ReflectionHelpers.<Boolean>getField(query, "querying"));
        }
    }
}
