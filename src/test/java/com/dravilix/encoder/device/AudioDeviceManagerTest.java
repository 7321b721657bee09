package com.dravilix.encoder.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceManagerTest {

    private static void plug(Application app, int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routesToHeadsetOrSpeakerAndStopRestoresState() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setMicrophoneMute(true);
        audio.setWiredHeadsetOn(true);
        AtomicInteger changes = new AtomicInteger();

        AudioDeviceManager manager = AudioDeviceManager.create(app, changes::incrementAndGet);
        manager.start(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(-1, manager.getAudioMode());
        assertFalse(audio.isMicrophoneMute());
        assertEquals(Collections.singleton(AudioDeviceManager.AudioDevice.WIRED_HEADSET), manager.getAvailableDevices());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(1, changes.get());

        plug(app, 0);
        assertEquals(Collections.singleton(AudioDeviceManager.AudioDevice.SPEAKER_PHONE), manager.getAvailableDevices());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(2, changes.get());
        plug(app, 1);
        assertFalse(audio.isSpeakerphoneOn());
        plug(app, 1); // already on the headset: no reselection
        assertEquals(3, changes.get());

        manager.stop();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        plug(app, 0); // the receiver is gone
        assertEquals(3, changes.get());
    }
}
