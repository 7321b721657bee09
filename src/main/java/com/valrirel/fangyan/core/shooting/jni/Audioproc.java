/*
 * Wraps a native audio preprocessing library that handles echo cancellation, noise suppression,
 * gain control and voice activity settings. The constructor stores the caller's settings and frame
 * format in fields, then calls the native init. After that, setOption and process pass their
 * arguments straight to native methods and return the native result. Callback mode is optional: it
 * starts a dedicated urgent-audio-priority thread whose self-reposting tick calls the callback
 * about every 10 ms. release clears the native state and stops that thread while holding the same
 * instance lock the tick holds.
 */
package com.valrirel.fangyan.core.shooting.jni;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class Audioproc {
    private static final String TAG = "Yf_audioProc";

    private long mInstance = 0;

    /**
     * The constructor overwrites aec, agc, ns, vad, the delay, the agc and ns levels, the sample
     * rate and the channel count. mAecLevel, mbHighpass, mVadLevel and the AEC option flags keep
     * the values given here.
     */
    private boolean mbAec = true;
    private int mAecLevel = 2;
    private boolean mbNs = true;
    private int mNsLevel = 2;
    private boolean mbAgc = false;
    private int mAgcLevel = 8;
    private int mSamplerate = 48000;
    private int mChannels = 1;
    private int mAecDelay = 120;
    private boolean mbHighpass = false;
    private int mVadLevel = 2;

    // AEC options
    private boolean mbDelayAgnostic = true;
    private boolean mbExtendedFilter = false;
    private boolean mbExperimentalNs = false;
    private boolean mbRefinedAdaptiveFilter = true;
    // 语音活动检测
    private boolean mbVad = false;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private int mFrameLen;
    private boolean mCallbackMode;

    /**
     * Keys for setOption, passed unchanged to the native audioSetOption together with the value.
     */
    public static final int KEY_DELAY = 1000;
    public static final int KEY_AGC_VOLUME = 1001;
    public static final int KEY_NS_LEVEL = 1002;
    public static final int KEY_AEC_LEVEL = 1003;

    private AudioProcessCallback mCallback;

    public interface AudioProcessCallback {
        public void onProcessAudio();
    }

    static {
        System.loadLibrary("yf_audio_preprocessing");
    }

    /**
     * Every field is assigned before audioProcessInit, so the native init runs only after the full
     * configuration is in place.
     */
    public Audioproc(boolean aec, boolean agc, boolean ns, boolean vad, int aecDelay, int agcLevel, int nsLevel, int frameLen, int samplerate, int channels) {
        mbAec = aec;
        mbAgc = agc;
        mbNs = ns;
        mbVad = vad;
        mAecDelay = aecDelay;
        mAgcLevel = agcLevel;
        mNsLevel = nsLevel;
        mFrameLen = frameLen;
        mSamplerate = samplerate;
        mChannels = channels;

        audioProcessInit();
    }

    private native void audioProcessInit();

    private native void audioProcessClear();

    private native int audioSetOption(int key, int value);

    public int setOption(int key, int param) {
        return audioSetOption(key, param);
    }

    private native int audioProcess(byte[] capture, byte[] farEnd, byte[] out, int offset, int len, int channels, int samples, int[] ret);

    public int process(byte[] capture, byte[] farEnd, byte[] out, int offset, int len, int channels, int samples, int[] ret) {
        return audioProcess(capture, farEnd, out, offset, len, channels, samples, ret);
    }

    /**
     * The tick stops itself once the callback or either thread field is null, and release nulls
     * both thread fields. It reposts before calling the callback, so a callback that takes longer
     * than 10 ms makes the next tick run right after it on the same looper.
     */
    private Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            // Holds the instance lock, so release() waits for a running tick.
            synchronized (Audioproc.this) {
                if (mCallback == null || !(mHandler != null && mHandlerThread != null)) {
                    return;
                }
                mHandler.postDelayed(this, 10);
                mCallback.onProcessAudio();
            }
        }
    };

    /**
     * Each call starts a new thread and handler; the first tick runs 10 ms later.
     */
    public void setRemoteAudioInputWithCallback(AudioProcessCallback callback) {
        mCallback = callback;
        mCallbackMode = true;
        mHandlerThread = new HandlerThread("audioProcess_thread", Process.THREAD_PRIORITY_URGENT_AUDIO);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mHandler.postDelayed(mTimer, 10);
    }

    public boolean isCallbackMode() {
        return mCallbackMode;
    }

    /**
     * Because this method is synchronized, it cannot interleave with a running tick.
     * removeCallbacksAndMessages(null) drops every pending tick. On API 18 and up, quitSafely lets
     * messages already due finish; on older versions, quit drops them.
     */
    public final synchronized void release() {
        audioProcessClear();
        if (mHandlerThread != null) {
            mHandler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mHandlerThread.quitSafely();
            } else {
                mHandlerThread.quit();
            }
            // With both fields null, a tick waiting for the lock returns early instead of
            // reposting.
            mHandlerThread = null;
            mHandler = null;
        }
    }
}
