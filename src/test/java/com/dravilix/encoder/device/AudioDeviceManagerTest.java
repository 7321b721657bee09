/*
 * Tests audio routing and capture. AudioDeviceManager moves between wired headset and speaker as
 * headset plug broadcasts arrive, and puts the AudioManager state back on stop. DeviceManager
 * feeds a DeviceCallback from a ShadowAudioRecord source: mic installs that source and counts its
 * reads, and device records what the callback gets as strings. Capture runs off the test thread,
 * so await polls a CopyOnWriteArrayList. The DeviceManager tests check that audio is sent before
 * video in every recording and that release stops the reads.
 */
package com.dravilix.encoder.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.DeviceCallback;
import com.dravilix.encoder.utils.RecorderUtil;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceManagerTest {

    private static void plug(Application app, int state) {
        // State 0 means unplugged and 1 plugged; idling the main looper delivers the broadcast
        // before this returns.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routesToHeadsetOrSpeakerAndStopRestoresState() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The state before start: normal mode, mic muted and headset reported, which stop must
        // restore.
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setMicrophoneMute(true);
        audio.setWiredHeadsetOn(true);
        AtomicInteger changes = new AtomicInteger();

        // The listener counts each change of the available devices.
        AudioDeviceManager manager = AudioDeviceManager.create(app, changes::incrementAndGet);
        manager.start(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(-1, manager.getAudioMode());
        assertFalse(audio.isMicrophoneMute());
        // With a headset present only WIRED_HEADSET is listed and the speaker stays off; that
        // first selection is change 1.
        assertEquals(Collections.singleton(AudioDeviceManager.AudioDevice.WIRED_HEADSET), manager.getAvailableDevices());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(1, changes.get());

        plug(app, 0);
        // Unplugging leaves only the speaker and turns speakerphone on: change 2.
        assertEquals(Collections.singleton(AudioDeviceManager.AudioDevice.SPEAKER_PHONE), manager.getAvailableDevices());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(2, changes.get());
        plug(app, 1);
        assertFalse(audio.isSpeakerphoneOn());
        plug(app, 1); // already on the headset: no reselection
        // The three changes are start, unplug and replug; the repeated plug adds none.
        assertEquals(3, changes.get());

        // stop restores normal mode and the mute, and leaves the speaker off.
        manager.stop();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        plug(app, 0); // the receiver is gone
        assertEquals(3, changes.get());
    }

    /** The mic gives 10 ms reads of size / divisor bytes; returns the read count. */
    private static AtomicInteger mic(int divisor) {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read takes about 10 ms on the capture thread; an interrupt ends the
                    // read with 0 bytes and no count.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                reads.incrementAndGet();
                return size / divisor;
            }
        });
        return reads;
    }

    /** A DeviceManager whose callback lists "audio LENGTH" and "video" as they are sent. */
    private static DeviceManager device(List<String> sent) {
        // Only the original audio and video callbacks record anything; the other callbacks are
        // ignored.
        return new DeviceManager(RuntimeEnvironment.getApplication(), new DeviceCallback() {
            public void onAudioOrigData(byte[] data, int length, long pts) { sent.add("audio " + length); }
            public void onSecondAudioData(byte[] data, int length, long pts) { }
            public void onVideoOrigData(byte[] data, int w, int h, int size, long pts) { sent.add("video"); }
            public void onSurfaceFrameAvailable(long pts) { }
            public void onFirstVideoFrameAvailable() { }
            public void onFirstVideoFrameSent(long pts) { }
        });
    }

    private static void await(List<String> sent, String item) throws InterruptedException {
        // Up to 300 checks 10 ms apart, about 3 seconds, before failing with the list in the
        // message.
        for (int i = 0; i < 300 && !sent.contains(item); i++) {
            Thread.sleep(10);
        }
        assertTrue(sent + " lacks " + item, sent.contains(item));
    }

    @Test
    public void everyRecordingSendsAudioBeforeVideo() throws Exception {
        mic(1);
        // Registers camera id 0 with default info, so applyParams has a camera to use.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        RecorderUtil.initRecordUtil(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        List<String> sent = new CopyOnWriteArrayList<>();
        DeviceManager device = device(sent);
        Params params = new Params();
        assertTrue(device.applyParams(params));
        byte[] frame = new byte[16];
        // Two recordings on the same DeviceManager, with the list cleared each time, so the
        // audio-first rule must hold on restart too.
        for (int i = 0; i < 2; i++) {
            sent.clear();
            assertTrue(device.startRecord(params));
            // the renderer's frames wait for the first audio
            device.onEncodedFrame(frame, 2, 2, 0);
            await(sent, "audio 960");
            // A second frame is offered only after audio was seen, and video is awaited.
            device.onEncodedFrame(frame, 2, 2, 0);
            await(sent, "video");
            device.stopRecord();
            // The first entry is audio even though a frame was offered before any audio arrived.
            assertEquals("audio 960", sent.get(0));
        }
        device.release();
    }

    @Test
    public void micWithHardwareNoiseSuppressionTakesShortReadsAndReleaseEndsCapture() throws Exception {
        // Each read returns half the requested size, which is why this test waits for "audio 480".
        AtomicInteger reads = mic(2);
        // Registers AEC and NS effect descriptors so the host reports both effects as available.
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, type.toString(), "test"));
        }
        List<String> sent = new CopyOnWriteArrayList<>();
        DeviceManager device = device(sent);
        assertTrue(device.enableEchoCancel(true));
        device.setMicEnabled(true);
        Params params = new Params();
        params.setStreamType(2);
        assertTrue(device.startRecord(params));
        await(sent, "audio 480");
        // a remote stream's first audio may come with any index
        device.processSecondaryAudio(new byte[960], 960, 2);
        // playback keeps the recorder running after stopRecord; release ends it
        device.enableAudioPlay(true);
        device.release();
        // reads already under way when release returns still end
        Thread.sleep(100);
        // Sampled 100 ms after release, the read count stays the same 100 ms later, so capture has
        // ended.
        int after = reads.get();
        Thread.sleep(100);
        assertEquals(after, reads.get());
    }
}
