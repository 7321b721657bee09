/*
 * Switches audio output between speakerphone and wired headset for one start/stop session. start
 * saves the current mode, speakerphone and mute state, requests transient focus, sets the mode,
 * unmutes the microphone, selects a device from the current headset state and registers a
 * headset-plug receiver; stop undoes these and restores the saved values. updateDevices rebuilds a
 * one-entry available set and selects that device, which sets the speakerphone and runs the
 * listener. The started flag turns repeated start or stop calls into no-ops.
 */
package com.dravilix.encoder.device;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravilix.encoder.utils.DebugUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
 *修改声音出口
 * Manages audio output routing.
 */
public class AudioDeviceManager{

	/* AudioDevice is the names of possible audio devices that we currently
	 * support.
	 */
	public static enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET}

	private final Context context;
	private AudioManager audioManager;
	private AudioDevice selectedDevice;
	private boolean started = false;

	/**
	 * Captured by start and restored by stop; these hold their initial values only until the first
	 * start.
	 */
	private int savedMode = AudioManager.MODE_INVALID;
	private boolean savedSpeakerphoneOn = false;
	private boolean savedMicrophoneMute = false;

	private final String speakerphonePreference;
	private final AudioDevice defaultDevice;

	/**
	 * After updateDevices this set holds exactly one device: the headset when plugged, otherwise
	 * the speakerphone.
	 */
	private final Set<AudioDevice> availableDevices = new HashSet<AudioDevice>();

	private final Runnable listener;

	private BroadcastReceiver headsetReceiver;

	private AudioDeviceManager(Context context, Runnable listener) {
		// Store context and listener.
		this.context = context;
		this.listener = listener;
		audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		speakerphonePreference = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("speakerphone_preference", "auto");

		// Default device: speaker
		defaultDevice = AudioDevice.SPEAKER_PHONE;

		DebugUtils.setTag("Yf_AudioManager");
	}

	static AudioDeviceManager create(Context context, Runnable deviceStateChangeListener) {
		return new AudioDeviceManager(context, deviceStateChangeListener);
	}

	/**
	 * Returns the current audio mode while not started, otherwise -1.
	 */
	public int getAudioMode() {
		if (!started && audioManager != null) {
			return audioManager.getMode();
		}
		return -1;
	}

	/**
	 * Starts the audio device.
	 * @param audioMode the audio mode to set; MODE_IN_COMMUNICATION requests focus on the voice call stream
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void start(int audioMode) {
		Log.d("Yf_AudioManager", "init");

		if (started) {
			return;
		}

		// The prior state is read before anything is changed so that stop can put it back.
		savedMode = audioManager.getMode();
		savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
		savedMicrophoneMute = audioManager.isMicrophoneMute();

		// Request audio focus
		audioManager.requestAudioFocus(null,
				(audioMode == AudioManager.MODE_IN_COMMUNICATION) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		// Focus is requested with a null listener, so focus changes are not reported to this
		// class; the mode is set after that request.
		audioManager.setMode(audioMode);

		setMicrophoneMute(false);
		// Registering for ACTION_HEADSET_PLUG delivers the current sticky intent right away, so
		// the receiver may run updateDevices again just after this initial selection.
		updateDevices(isWiredHeadsetPlugged());
		registerHeadsetReceiver();

		started = true;
	}

	/**
	 * stop the audio device and restore the saved audio state.
	 */
	public void stop() {
		Log.d("Yf_AudioManager", "close");

		if (!started) {
			return;
		}

		// The receiver is removed first so that a plug event cannot reselect a device while the
		// saved state is being restored.
		unregisterHeadsetReceiver();

		setSpeakerphoneOn(savedSpeakerphoneOn);
		setMicrophoneMute(savedMicrophoneMute);
		audioManager.setMode(savedMode);

		audioManager.abandonAudioFocus(null);

		Log.d("Yf_AudioManager", "close audio manager finish");

		started = false;
	}

	/**
	 * Selects the audio device.
	 */
	public void selectDevice(AudioDevice device) {
		DebugUtils.check(availableDevices.contains(device));

		switch (device) {
			case SPEAKER_PHONE:
				setSpeakerphoneOn(true);
				selectedDevice = AudioDevice.SPEAKER_PHONE;
				break;
			case WIRED_HEADSET:
				setSpeakerphoneOn(false);
				selectedDevice = AudioDevice.WIRED_HEADSET;
				break;
			default:
				Log.e("Yf_AudioManager", "Invalid audio device selection");
				break;
		}
		// The listener runs on every selection, even when the speakerphone state did not actually
		// change.
		notifyListener();
	}

	/**
	 * for changing default audio device.
	 */
	public Set<AudioDevice> getAvailableDevices() {
		// A copy is wrapped, so callers can neither change the internal set nor see later updates
		// through it.
		return Collections.unmodifiableSet(new HashSet<AudioDevice>(availableDevices));
	}

	/* Receiver which handles changes in wired headset availability. */
	private void registerHeadsetReceiver() {
		final IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 0 - headset is unplugged
				// 1 - headset is plugged
				final int state = intent.getIntExtra("state", 0);
				final int microphone = intent.getIntExtra("microphone", 0);
				final String name = intent.getStringExtra("name");

				Log.d("Yf_AudioManager",
						"BroadcastReceiver.onReceive" + DebugUtils.callerInfo() + ": " +
								"a=" + intent.getAction() + ", " + "s=" +
								((state == 0) ? "unplugged" : "plugged") + ", " + "m=" +
								((microphone == 1) ? "mic" : "no mic") + ", " + "n=" + name + ", " +
								"sb=" + isInitialStickyBroadcast());

				// Unplug always falls back to the default device; plug reselects only when the
				// headset is not already selected, so a repeated plug intent, such as the sticky
				// one, does not notify the listener twice. Other states are logged and ignored.
				boolean isWiredHeadsetPlugged = (state == 1);
				switch (state) {
					case 0:
						updateDevices(isWiredHeadsetPlugged);
						break;
					case 1:
						if (selectedDevice != AudioDevice.WIRED_HEADSET) {
							updateDevices(isWiredHeadsetPlugged);
						}
						break;
					default:
						Log.e("Yf_AudioManager", "Invalid state");
						break;
				}
			}
		};
		context.registerReceiver(headsetReceiver, filter);
	}

	/**
	 * Stop and remove Wired headset broadcast receiver.
	 */
	private void unregisterHeadsetReceiver() {
		if (headsetReceiver != null) {
			context.unregisterReceiver(headsetReceiver);
		}
		// Clearing the field makes a second unregister skip the call.
		headsetReceiver = null;
	}

	private void setSpeakerphoneOn(boolean on) {
		// The setter is skipped when the speakerphone state already matches.
		boolean wasOn = audioManager.isSpeakerphoneOn();
		Log.d("Yf_AudioManager", "isSpeakerphoneOn:" + wasOn);
		if (wasOn == on) {
			return;
		}
		audioManager.setSpeakerphoneOn(on);
	}

	private void setMicrophoneMute(boolean on) {
		boolean wasMuted = audioManager.isMicrophoneMute();
		if (wasMuted == on) {
			return;
		}
		audioManager.setMicrophoneMute(on);
	}

	@Deprecated
	private boolean isWiredHeadsetPlugged() {
		return audioManager.isWiredHeadsetOn();
	}

	private void updateDevices(boolean isWiredHeadsetPlugged) {
		availableDevices.clear();
		if (isWiredHeadsetPlugged) {
			availableDevices.add(AudioDevice.WIRED_HEADSET);
		} else {
			availableDevices.add(AudioDevice.SPEAKER_PHONE);
		}
		if (isWiredHeadsetPlugged) {
			selectDevice(AudioDevice.WIRED_HEADSET);
		} else {
			selectDevice(defaultDevice);
		}
	}

	/* Notifies the listener that any audio device change has occurred. */
	private void notifyListener() {
		if (listener != null) {
			listener.run();
		}
	}
}
