/*
 * Tests the buffer-driven and UDP send-window strategies that MuxerController builds for an
 * auto-quality VOD push. Each strategy is pulled out of the controller by reflection and its
 * callback thread is stopped, so the test calls onTick itself after faking the buffer level, the
 * history arrays or the run info. The Robolectric clock is advanced by hand so that stability
 * windows and overflow timestamps fall where the checks need them. Each check reads only the
 * "restart:" and "handle:" events recorded in MuxEvents and then clears them, so every assertion
 * sees only what the last step produced.
 */
package com.dravilix.encoder.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.dravilix.encoder.device.MuxEvents;
import com.dravilix.encoder.device.MuxerController;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.net.K2Pagent;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The strategies as MuxerController sets them up for a push with auto quality (1000 kbps, floor
 * 500, a 1 s buffer), ticked by the test in place of their polling thread.
 */
@RunWith(RobolectricTestRunner.class)
public class BitrateStrategyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared with the controller as its event sink. The UDP tests also set runInfo here before
     * each tick, so the strategy's send-window samples come from this object.
     */
    private final MuxEvents events = new MuxEvents();
    private MuxerController muxer;

    @After
    public void stopMuxer() {
        // muxer is assigned only in start, so every test must call start before it ends.
        muxer.stop();
    }

    @Test
    public void bufferStrategyCutsRaisesAndRevertsThroughTheController() throws Exception {
        // With UDP off the controller's strategy is the buffer one, hence the cast.
        DbBitrateStrategy s = (DbBitrateStrategy) start(false);
        // low mark 20%, stable 60 s, raise step 100, overflow cut to 75%
        muxer.updateQuality(20, 60000, 100, 75);
        advance(20);
        // A whole history at 800 makes the level look steady at the same value the tick reports.
        Arrays.fill(s.bufferHistory, 800);
        tick(s, 800);
        // The tick produces one encoder restart at 800 kbps, reported between a handle event
        // before it and one after it.
        assertEquals(Arrays.asList("handle:1000,800,104", "restart:800", "handle:800,800,102"), take());

        advance(10);
        long now = SystemClock.elapsedRealtime();
        // Three overflows within the last 100 s, the newest one now; the overflow cut of 75% then
        // takes 800 to 800 * 75 / 100 = 600.
        s.overflowTimestamps.addAll(Arrays.asList(now - 100000, now - 50000, now));
        muxer.notifyBufferOverflow();
        assertEquals(Arrays.asList("restart:600", "handle:600,800,102"), take());

        // 61 s is past the 60 s stable time given to updateQuality, so the low level of 100 counts
        // as stable and the rate is raised by the step of 100: 600 + 100 = 700.
        advance(61);
        tick(s, 100);
        assertEquals(Arrays.asList("restart:700", "handle:700,100,101"), take());

        advance(10);
        tick(s, 600);
        // A level of 600 only 10 s after the raise brings the rate back to 600, its value before
        // the raise.
        assertEquals(Arrays.asList("restart:600", "handle:600,600,100"), take());
    }

    @Test
    public void udpStrategyCutsBySendWindowBands() throws Exception {
        UdpBitrateStrategy s = (UdpBitrateStrategy) start(true);
        // The agent exists only to build RunInfo samples and is destroyed at the end of the test.
        K2Pagent agent = new K2Pagent(0, 0, "rtmp://127.0.0.1/live/udp", 12, new byte[] {12}, null);
        // over 200 in more than 40% of 28 samples: a 30% cut
        for (int i = 0; i < 12; i++) {
            // The last RunInfo argument is the sample compared with the bands: 250 is over 200 and
            // under 300.
            events.runInfo = agent.new RunInfo(0, 0, 0, 250);
            // The stopped polling thread no longer moves the history index, so the test advances
            // it before each tick.
            s.historyIndex++;
            s.onTick(null);
        }
        // 12 samples over 200 out of a 28-sample window is about 43%, which is more than 40%, so
        // 1000 is cut by 30% to 700.
        assertEquals(Arrays.asList("restart:700"), take());
        // over 300 in more than 25% of the 60 new samples: 85% of the bandwidth
        muxer.onBandwidth(800);
        for (int i = 0; i < 16; i++) {
            events.runInfo = agent.new RunInfo(0, 0, 0, 400);
            s.historyIndex++;
            s.onTick(null);
        }
        assertEquals(Arrays.asList("restart:680"), take());
        agent.destroy();
    }

    @Test
    public void udpStrategyStartsAgainWithAnEmptyHistory() throws Exception {
        UdpBitrateStrategy s = (UdpBitrateStrategy) start(true);
        K2Pagent agent = new K2Pagent(0, 0, "rtmp://push.example/live/udp", 12, new byte[] {12}, null);
        // 16 of 28 over 150 is not more than 60%, and neither are 10 in a new session
        for (int i = 0; i < 36; i++) {
            // After 26 samples (10 at 100 and 16 at 180) the strategy is restarted with the same
            // rate, floor and 15 that setAutoQuality used.
            if (i == 26) {
                s.stop();
                s.start(1000, 500, 15);
            }
            // 16 of 28 samples over 150 is about 57%, not more than 60%. The 10 samples after the
            // restart must not be added to the old ones, so nothing is restarted.
            events.runInfo = agent.new RunInfo(0, 0, 0, i < 10 ? 100 : 180);
            s.historyIndex++;
            s.onTick(null);
        }
        assertEquals(Arrays.asList(), take());
        agent.destroy();
    }

    private BitrateStrategy start(boolean udp) throws Exception {
        Params params = new Params();
        // VOD mode at 1000 kbps, written to a file in the per-test temporary folder.
        params.setMode(Constants.TYPE_VOD, 1000);
        params.setVodSaveName(new File(tmp.getRoot(), "s.mp4").getPath());
        params.setBufferSecs(1);
        params.setEnableUDP(udp);
        muxer = new MuxerController(events, RuntimeEnvironment.getApplication());
        muxer.setAutoQuality(true, 500, 15);
        assertTrue(muxer.start(params));
        // The strategy field is read only after the start event, so it has been created by then.
        events.await("start:");
        Field f = MuxerController.class.getDeclaredField("bufferStrategy");
        f.setAccessible(true);
        BitrateStrategy s = (BitrateStrategy) f.get(muxer);
        // With its callback thread stopped, the strategy changes only when the test calls onTick.
        s.callbackThread.quit();
        // Start-up events are dropped so that take sees only what the test's own steps cause.
        events.clear();
        return s;
    }

    private static void tick(BitrateStrategy s, int bufferLevel) {
        // The strategy reads bufferLevel on each tick, so it is set just before onTick.
        s.bufferLevel = bufferLevel;
        s.onTick(null);
    }

    private static void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    private List<String> take() {
        List<String> out = new ArrayList<>();
        for (String e : events.snapshot()) {
            if (e.startsWith("restart:") || e.startsWith("handle:")) {
                out.add(e);
            }
        }
        // Clearing after each read keeps every assertion limited to the events since the previous
        // take.
        events.clear();
        return out;
    }
}
