/*
 * Coordinates camera and microphone capture (DeviceManager), encoding (EncoderManager) and muxing
 * or pushing (MuxerController) for local VOD recording or live streaming. It keeps a record state
 * machine (IDLE, PREPARED, RECORD_PREPARING, RECORDING, ERROR) and reports it, with errors and
 * numeric info events, to a RecordMonitor. Raw audio and video arrive through mOnDeviceCallback
 * and are queued into the encoder; encoded output comes back through EncoderCallbackContainer and
 * goes to the muxer, whose callbacks in MuxerCallbackContainer move the state forward. A live
 * start first runs a ConfigQuery, may then resolve the URL through YfDns or rewrite it for UDP,
 * and only then starts the muxer in startRecordNormal; RECORDING is reached only when the muxer
 * reports onMuxStart. Live errors can be retried on a handler, onStop and onResume tear down and
 * restore the camera and recording, and a one-second handler timer reports frame rates and record
 * time.
 */
package com.dravilix.encoder.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;

import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.auth.YfAuthentication;
import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.codec.BaseEncoder;
import com.dravilix.encoder.config.ConfigQuery;
import com.dravilix.encoder.device.DeviceManager;
import com.dravilix.encoder.device.EncoderManager;
import com.dravilix.encoder.device.MuxerController;
import com.dravilix.encoder.entity.EncoderConfig;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.interfaces.OnCameraCallback;
import com.dravilix.encoder.interfaces.OnDrawFrameCallback;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.interfaces.DeviceCallback;
import com.dravilix.encoder.utils.DeviceCapabilities;
import com.dravilix.encoder.utils.FrameCounter;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.RecorderUtil;
import com.dravilix.net.K2Pagent;

import java.io.File;

/**
 * Two Handlers are built with the no-argument constructor: mHandler in the constructor and
 * reconnectHandler as a field. Both bind to the Looper of the constructing thread, so the kit must
 * be created on a thread that has a Looper. The timer, retries, re-queries and first-frame
 * notifications then all run on that thread.
 */
public class YfEncoderKit {

    private static final String TAG = "YfEncoderKit";

    /**
     * Static, so every instance shares it, and the video constructor only ever lowers it. A rate
     * of 10 makes it 10, while a rate of 30 leaves it at 15.
     */
    private static int minFrameRate = 15;

    /**
     * Seconds given by the config query before the next query; the re-query runnable is posted
     * mNextTime * 1000 ms later, so 10 gives 10000 ms.
     */
    private int mNextTime;
    /**
     * Re-runs the config query for the URL passed to setLiveUrl, and its result comes back through
     * mYfConfigCallback. It is posted after a forced stop or a failed query and removed in
     * release.
     */
    private Runnable mQueryConfigRunnable = new Runnable() {
        @Override
        public void run() {
            mYfConfig.setStream(mOriginLiveUrl);
        }
    };

    // The means of selecting encoders.
    public static final int ENCODER_HW = 0;
    public static final int ENCODER_SF = ENCODER_HW + 1;
    public static final boolean TEST = false;

    public static enum YfFilterType {
        NONE,  
        BEAUTY,        // beauty
        BEAUTY_LOW,    // light beauty
        BEAUTY_MID,    // medium beauty
        LOGO          // with logo
    }

    private YfFilterType[] mFilterType = {YfFilterType.NONE};
    private YfFilterType[] cacheType = {YfFilterType.NONE};

    private GLSurfaceView mGlSurfaceView;

    /**
     * States run IDLE 0, PREPARED 1, RECORD_PREPARING 2 (muxer started, waiting for onMuxStart)
     * and RECORDING 3. ERROR is -1. UNKNOWN is -2 and is only passed as the old state when a
     * monitor is attached.
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_PREPARED = STATE_IDLE + 1;
    public final static int STATE_RECORD_PREPARING = STATE_PREPARED + 1;
    public final static int STATE_RECORDING = STATE_RECORD_PREPARING + 1;
    public final static int STATE_UNKNOWN = -2;
    public final static int STATE_ERROR = -1;

    /**
     * onMuxError stops the record only when the muxer's error code equals ERR_MUX or
     * ERR_MUX_START.
     */
    public final static int ERR_CAMERA = 1;
    public final static int ERR_MUX = ERR_CAMERA + 1;
    public final static int ERR_SYSTEM = ERR_MUX + 1;
    public final static int ERR_MUX_START = ERR_SYSTEM + 1;
    public final static int ERR_MUX_END = ERR_MUX_START + 1;
    public final static int ERR_AUTH_FAILED = ERR_MUX_END + 1;

    public final static int MODE_VOD = 0;
    public final static int MODE_LIVE = 1;

    public final static int STREAM_TYPE_NORMAL = 0;
    public final static int STREAM_TYPE_VIDEO_ONLY = STREAM_TYPE_NORMAL + 1;
    public final static int STREAM_TYPE_AUDIO_ONLY = STREAM_TYPE_VIDEO_ONLY + 1;

    public static final int INDEX_UDP_PUSH = 34;
    public static final int INDEX_AUTO_ADJUST_BITRATE = 35;

    /**
     * Previous state, passed with the new one to onStateChanged; setRecordState moves it even when
     * notifyState holds a report back.
     */
    private int mOldState = STATE_IDLE;
    private int mRecordState = STATE_IDLE;

    private EncoderCallbackContainer mMainEncoderCallback;
    private EncoderCallbackContainer mSecondEncoderCallback;
    private MuxerCallbackContainer mMuxerCallback;

    private DeviceManager mDevice;
    private EncoderManager mEncoder;
    private MuxerController mMuxer;
    private Params mParams;
    private Params mInitialParams;
    /**
     * Set by prepareForLinkInternal and cleared by stopHandleLinkStream. While it is true, remote
     * frames and second-stream audio reach the encoder, and enableAEC is ignored.
     */
    boolean mHasSecondStream;
    private RecorderJni mJni;
    private ConfigQuery mYfConfig;
    private FrameCounter mFrameCounter;
    private Context mContext;
    private Handler mHandler;
    private RecordMonitor mRecordMonitor;
    /**
     * storeState sets it only if recording was active at onStop. restoreState restarts recording
     * when it is true, and a successful startRecordNormal clears it.
     */
    private boolean mNeedAutoRecord = false;
    /**
     * Starts true so openCamera works before any lifecycle call; onStop clears it and onResume
     * sets it again.
     */
    private boolean mActivityPrepared = true;
    private boolean mSurfacePrepared;
    /**
     * Seconds of recording; mTimer increments it only while mEnableRecorderTimer is set.
     */
    private int mRecordTime = 0;
    /**
     * When true, both disabling the recorder timer and stopping mTimer reset mRecordTime to 0.
     */
    private boolean mAutoResetTimer = true;

    /**
     * While audio is paused, onAudioOrigData and onSecondAudioData queue a zero-filled buffer of
     * the same length in place of the captured data. The audio keeps its timing but carries
     * silence.
     */
    private boolean mAudioPaused = false;
    private boolean mVideoPaused = false;
    private int mSecondFramePositionX;
    private int mSecondFramePositionY;

    /**
     * Gates INFO_TIME_UPDATE and the mRecordTime count in mTimer; onMuxStart turns it on and
     * stopRecord turns it off.
     */
    private boolean mEnableRecorderTimer;

    /**
     * UDP push agent created by getUrlWithUDP. It is destroyed by stopRecord, by release and
     * before the next getUrlWithUDP; while it is null, getRunInfo returns null.
     */
    private K2Pagent mK2Pagent;

    public static final int EVENT_NONE = -100;
    public static final int EVENT_RETURN_LAST_SMOOTHING_BITRATE = 100;
    public static final int EVENT_INCREASE_BITRATE = 101;
    public static final int EVENT_DECREASE_BITRATE = 102;
    public static final int EVENT_BUFFER_INCREASING = 104;
    public static final int INFO_IP = 100;
    public static final int INFO_DROP_FRAMES = 101;
    public static final int INFO_PUSH_SPEED = 102;
    public static final int INFO_FRAME = 103;
    public static final int INFO_BITRATE_CHANGED = 104;
    public static final int INFO_CURRENT_BUFFER = 105;
    public static final int INFO_TIME_UPDATE = 106;
    public static final int INFO_ADAPTIVE_BITRATE_CALLBACK = 107;
    public static final int INFO_PREVIEW_SIZE_CHANGED = 108;
    public static final int INFO_FIRST_VIDEO_FRAME_AVAILABLE = 109;
    public static final int INFO_FIRST_VIDEO_FRAME_SENT_TO_ENCODER = 110;
    public static final int INFO_STOP_VIDEO_FRAME = 111;
    public static final int INFO_UDP_SPEED = 112;
    public static final int INFO_UDP_MSG = 113;

    private static final int MAX_OVER_LOAD_COUNT = 5;
    /**
     * These counters are reset to 0 on each accepted onMuxStart.
     */
    private int encodeSpeedAbnormalCount = 0;
    private int framerateAbnormalCount = 0;
    private int pushSpeedAbnormalCount = 0;
    private int availableFramePerSec = 0;

    /**
     * The runnable reposts itself before doing any work, so it fires every second from
     * construction until _stopTimer removes it, whether or not a record is running. Each tick
     * sends INFO_TIME_UPDATE only while the recorder timer is on, then sends INFO_FRAME with the
     * available fps and frame count. It then resets the counter, so every figure covers one
     * second.
     */
    private Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, 1000);
            if (mEnableRecorderTimer) {
                notifyInfo(INFO_TIME_UPDATE, ++mRecordTime, 0, null);
            }
            notifyInfo(INFO_FRAME, mFrameCounter.getAvailableFps(), mFrameCounter.getAvailableFrames(), null);
            Log.verbose(TAG, "sent frames per second：" + mFrameCounter.getSentFps());
            Log.verbose(TAG, "available frames per second：" + mFrameCounter.getAvailableFps() + "," + mFrameCounter.getAvailableFrames());

            mFrameCounter.reset();
        }
    };
    
    /**
     * All three outcomes continue with startRecordNormal. Only onSuccess replaces the live URL
     * with the resolved one; otherwise the URL set before the lookup is pushed.
     */
    private YfDns yfdns = new YfDns(new YfDns.YfDnsCallback() {

        @Override
        public void onSuccess(String url) {
            mParams.setLiveUrl(url);
            Log.d(TAG, "get yfdns url success:" + url + "," + this);
            startRecordNormal();

        }

        @Override
        public void onFailed(int code) {
            Log.d(TAG, "get yfdns url failed:" + code);
            startRecordNormal();
        }

        @Override
        public void onError(Exception e) {
            Log.d(TAG, "get yfdns url error:" + e);
            startRecordNormal();
        }
    });

	/**
	 * Bitrate the running encoder is taken to use. restartEncoder compares against it to skip
	 * no-op changes, and a failed config query compares it with the initial bitrate.
	 */
	private int currentBitrate;
	/**
	 * Copied into currentBitrate by each startRecordNormal; changeMode, restartEncoder and a
	 * failed config query set it.
	 */
	private int defaultBitrate;
	/**
	 * Previous bitrate, sent as the second argument of INFO_BITRATE_CHANGED.
	 */
	private int lastBitrate;
	private int minBitrate;
	/**
	 * With auto adjust on, a failed config query keeps the current bitrate and does not restore
	 * the initial one.
	 */
	private boolean adjustQualityAuto;
	/**
	 * Last buffer length in ms reported by the muxer, kept so that only changes are forwarded.
	 */
	private int currentBuffer;
	/**
	 * URL exactly as passed to setLiveUrl. mParams holds the URL actually pushed, which DNS or UDP
	 * may have replaced, and several start paths reset it from this field first.
	 */
	private String mOriginLiveUrl;
	/**
	 * DTS of the last encoded video frame; it is updated even after a stop.
	 */
	private long mLastDts;

    /**
     * RecorderUtil receives the save directory before anything else. The encoder gets the encoder
     * callback, the device gets mOnDeviceCallback, and the muxer gets the main muxer callback.
     * mInitialParams holds the fallback bitrate and DNS/UDP flags that a failed config query
     * restores. The timer starts here, so it ticks from construction until release.
     */
    private YfEncoderKit(Context context, String saveDirectory, int streamType) {
        mContext = context;
        Log.d(TAG, "ES VERSION:" + ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion);

        RecorderUtil.initRecordUtil(saveDirectory);
        mJni = RecorderJni.getInstance();

        Log.d(TAG, "EncoderKitVersion:" + DeviceCapabilities.getVersion());
        mHandler = new Handler();
        mMainEncoderCallback = new EncoderCallbackContainer();
        mEncoder = new EncoderManager(mMainEncoderCallback);
        mDevice = new DeviceManager(mContext, mOnDeviceCallback);
        mMuxerCallback = new MuxerCallbackContainer(true);
        mMuxer = new MuxerController(mMuxerCallback, mContext);

        mParams = new Params();
        mParams.setStreamType(streamType);

        mInitialParams = new Params();
        mYfConfig = new ConfigQuery(mContext, mYfConfigCallback);
        mFrameCounter = FrameCounter.getInstance();
        mFrameCounter.reset();
        _startTimer();
    }

    /**
     * enablePushVideo(false) also moves the state to PREPARED, which startRecordNormal requires,
     * so an audio-only kit can start recording without opening a camera.
     */
    public YfEncoderKit(Context context, String saveDirectory) {
        this(context, saveDirectory, STREAM_TYPE_AUDIO_ONLY);
        enablePushVideo(false);
    }

    /**
     * The output frame sizes pass through RecorderUtil.adjustOutputSize, and hardCodec picks
     * ENCODER_HW (0) or ENCODER_SF (1).
     */
    public YfEncoderKit(Context context,
            String saveDirectory,
            int videoWidth,
            int videoHeight,
            int frameWidth,
            int frameHeight,
            boolean hardCodec,
            int rate) {
        this(context, saveDirectory, STREAM_TYPE_NORMAL);
        mParams.setPreviewWidth(videoWidth);
        mParams.setPreviewHeight(videoHeight);
        mParams.setFrameRate(rate);
        mParams.setEncoderMode(hardCodec ? ENCODER_HW : ENCODER_SF);
        mParams.setFrameSize(RecorderUtil.adjustOutputSize(frameWidth),
                RecorderUtil.adjustOutputSize(frameHeight));
        minFrameRate = Math.min(minFrameRate, rate);
    }

    public void setStreamType(int type) {
        mParams.setStreamType(type);
    }

    public static boolean canUsingHardEncoder() {
        return !DeviceCapabilities.isSoftwareOnly();
    }

    @Deprecated
    public static boolean canUsingFilter() {
        return true; 
    }

    public String getCaptureDir() {
        return RecorderUtil.getCaptureDirectory();
    }

    public String getVodDirectory() {
        return RecorderUtil.getVodDirectory();
    }

    /**
     * Reports the current state at once, with STATE_UNKNOWN as the old state, so a monitor
     * attached late learns where the kit is. This direct call is not held back by blockState. A
     * null monitor turns off all reports.
     */
    public YfEncoderKit setRecordMonitor(RecordMonitor monitor) {
        mRecordMonitor = monitor;
        if (mRecordMonitor != null) {
            mRecordMonitor.onStateChanged(getMode(), STATE_UNKNOWN, getRecordState());
        }
        return this;
    }

    public YfEncoderKit setLandscape(boolean landscapeMode) {
        mParams.setLandscape(landscapeMode);
        return this;
    }

    /**
     * The params are applied to the device again so the flip setting reaches a camera that is
     * already open.
     */
    public YfEncoderKit enableFlipFrontCamera(boolean enabled) {
        mParams.setFlipFrontCamera(enabled);
        if (mDevice != null) {
            mDevice.resetParams(mParams);
        }
        return this;
    }

    public boolean isFlipFrontCameraEnable() {
        return mParams.isFlipFrontCamera();
    }

    /**
     * A null view returns false and leaves mSurfacePrepared as it was. If the activity is not
     * prepared (after onStop), onResume opens the camera later through restoreState. A failed open
     * reports ERR_CAMERA and moves the state to STATE_ERROR.
     */
    public boolean openCamera(GLSurfaceView glSurfaceView) {
        mGlSurfaceView = glSurfaceView;
        mDevice.setPreviewView(glSurfaceView);
        if (glSurfaceView != null) {
            mSurfacePrepared = true;
            if (mActivityPrepared) {
                return openCameraInternal();
            }
        }
        return false;
    }

    /**
     * mActivityPrepared starts true, so only an onResume that follows onStop does anything. The
     * camera is reopened only if openCamera was given a surface.
     */
    public void onResume() {
        Log.d(TAG, "YfEncoderKit onResume");
        if (mActivityPrepared) {
            Log.d(TAG, "mActivityPrepared~~~~resume but return");
            return;
        }

        mActivityPrepared = true;
        if (mSurfacePrepared) {
            Log.d(TAG, "resume，restoreState");
            restoreState();
        }
    }

    public YfEncoderKit setDropVideoFrameOnly(boolean dropVideoFrameOnly) {
        mMuxer.setUdpFallback(dropVideoFrameOnly);
        return this;
    }

    /**
     * Only the first onStop after a resume acts. needAutoRecord decides whether a record that was
     * running is restarted on the next onResume.
     */
    public void onStop(boolean needAutoRecord) {
        Log.d(TAG, "YfEncoderKit onStop");
        if (mActivityPrepared) {
            mActivityPrepared = false;
            storeState(needAutoRecord);
        }
    }

    /**
     * Only clears the device effects; onStop handles the camera and recording.
     */
    public void onPause() {
        Log.d(TAG, "YfEncoderKit onPause");
        if (mDevice != null) {
            mDevice.clearEffect();
        }
    }

    /**
     * Stops the config query, a pending re-query and the timer, so nothing more is posted on
     * mHandler. It then destroys the UDP agent and releases the device.
     */
    public void release() {
        YfAuthentication.getInstance().refresh();
        Log.d(TAG, "YfEncoderKit onRelease");
        mYfConfig.stopQuery();
        mHandler.removeCallbacks(mQueryConfigRunnable);
        _stopTimer();
        if (mK2Pagent != null) {
            mK2Pagent.destroy();
            mK2Pagent = null;
        }
        mDevice.release();
    }

    public void enablePushAudio(boolean enabled) {
        mAudioPaused = !enabled;
    }

    /**
     * Besides setting the flag, this sets the state to PREPARED whatever the argument.
     */
    private void enablePushVideo(boolean enabled) {
        mVideoPaused = !enabled;
        setRecordState(STATE_PREPARED);
    }

    public boolean isRecording() {
        return isRecording(getRecordState());
    }

    private boolean canChangeMode() {
        return !isRecording();
    }

    /**
     * Always returns true. All three bitrate fields and the initial bitrate take newRate, so a
     * later failed config query restores this value.
     */
    public boolean changeMode(int newMode, int newRate) {
        Log.i(TAG, "chang mode to: " + newMode);
        currentBitrate = newRate;
		defaultBitrate = newRate;
		lastBitrate = newRate;
        mParams.setMode(newMode, newRate);
        mInitialParams.setFrameBitRate(newRate);
        return true;
    }

    public void setIFrameInternal(float seconds) {
        Log.d(TAG, "set i frame internal:" + seconds);
        mParams.setFrameIInterval(seconds);
    }
    
	/**
	 * The muxer receives the frame rate that is current at the time of this call.
	 */
	public void setAdjustQualityAuto(boolean autoAdjust, int minBitrate) {
		adjustQualityAuto = autoAdjust;
		this.minBitrate = minBitrate;

		if (mMuxer != null) {
			mMuxer.setAutoQuality(autoAdjust, minBitrate, mParams.getFrameRate());
		}
	}
    
	/**
	 * Values below 1 become 1, so 0 and -5 both give a 1-second buffer.
	 */
	public void setBufferSizeBySec(int second) {
		mParams.setBufferSecs(Math.max(1, second));
	}

    public int getMode() {
        return mParams.getMode();
    }

    /**
     * Returns true for ENCODER_HW and false for ENCODER_SF.
     */
    public boolean getEncodeMode() {
        return mParams.getEncoderMode() == ENCODER_HW;
    }

    @Deprecated
    public boolean isLive() {
        return mParams.isLive();
    }

    /**
     * The URL is also kept in mOriginLiveUrl because DNS and UDP rewrite the copy in mParams.
     * startRecord and the config callbacks reset mParams from it. Always returns true.
     */
    public boolean setLiveUrl(String url) {
        Log.i(TAG, "set live url: " + url);
        mParams.setLiveUrl(url);
        mOriginLiveUrl = url;
        return true;
    }

    public boolean setVodSaveName(String saveName) {
        Log.i(TAG, "set vod saveName: " + saveName);
        mParams.setVodSaveName(saveName);
        return true;
    }

    public YfEncoderKit setContinuousFocus() {
        // "continuous-picture" is the Android camera focus mode for continuous autofocus.
        mParams.setFocusMode("continuous-picture");
        return this;
    }

    public boolean isFrontCameraUsed() {
        return mDevice.isFrontCamera();
    }

    public boolean canSwitchCamera() {
        return RecorderUtil.supportSwitchCamera();
    }

    /**
     * The device is told whether a record is running so it can switch mid-stream. If the switch
     * fails, a running or preparing record is stopped first and a camera error is then reported,
     * which leaves STATE_ERROR.
     */
    public boolean switchCamera() {
        if (!RecorderUtil.supportSwitchCamera()) {
            Log.d(TAG, "not support switch camera.");
            return false;
        }
        int state = getRecordState();
        boolean started = isRecording(state);
        boolean switched = mDevice.switchParams(state == STATE_RECORDING, mParams);
        if (!switched) {
            if (started) {
                stopRecord();
            }
            notifyCameraError();
        }
        return switched;
    }

    public boolean supportFlash() {
        return mDevice.isFlashSupported();
    }

    public boolean isFlashOn() {
        return mDevice.isFlashOn();
    }

    public boolean setFlash(boolean openFlash) {
        return mDevice.setFlash(openFlash);
    }

    /**
     * The file is the capture directory plus name plus ".jpeg"; the name "shot1" gives shot1.jpeg
     * in that directory.
     */
    public void captureCurrentFrame(String name, OnPictureSaveListener listener) {
        File file = new File(RecorderUtil.getCaptureDirectory() + File.separator + name + ".jpeg");
        mDevice.savePicture(file, listener, mContext);
    }

    public boolean autoFocus() {
        return mDevice.setAutoFocus(true);
    }

    public boolean manualFocus(Rect rect) {
        return mDevice.setFocusArea(rect);
    }

    public boolean manualExposureCompensation(int value) {
        return mDevice.setExposure(value);
    }

    public int[] getExposureCompensationValue() {
        return mDevice.getExposureCompensationRange();
    }

    /**
     * The zoom setter and getters return false or 0 when there is no device.
     */
    public boolean manualZoom(int value) {
        if (mDevice != null) {
            return mDevice.setZoom(value);
        } else {
            return false;
        }
    }

    public int getMaxZoom() {
        if (mDevice != null) {
            return mDevice.getMaxZoom();
        } else {
            return 0;
        }
    }

    public int getCurrentZoom() {
        if (mDevice != null) {
            return mDevice.getZoom();
        } else {
            return 0;
        }
    }

    /**
     * Live mode does not start here. It resets the pushed URL to the original and starts a config
     * query. mYfConfigCallback then starts recording through startRecordByConfig or onFailed, via
     * startRecordYfDNS or startRecordNormal, while onLocal only logs. VOD starts directly. Either
     * way the caller learns the outcome only through the monitor.
     */
    public void startRecord() {
        if (mParams.getMode() == MODE_LIVE) {
            mParams.setLiveUrl(mOriginLiveUrl);
            mYfConfig.setStream(mOriginLiveUrl);
        } else {
            startRecordNormal();
        }
    }

    /**
     * Returns true only when the muxer accepts the start; the state then becomes RECORD_PREPARING,
     * and RECORDING follows in onMuxStart. The UDP rewrite runs first so that the auth check and
     * the muxer both see the final URL. The state must already be PREPARED, as set by opening the
     * camera, by the audio-only constructor or by a stop.
     */
    private boolean startRecordNormal() {
        if (mEnableUdp) {
           if (mParams.getMode() == MODE_LIVE) {
               mParams.setLiveUrl(getUrlWithUDP(mParams.getLiveUrl()));
           }
        }

        Log.d(TAG, "final url ---> " + mParams.getLiveUrl());

        boolean started = false;
        // A live push passes if either the app ID or the URL authenticates; VOD skips the check. A
        // failure goes through notifyError, which reports ERR_AUTH_FAILED straight to the monitor
        // while no reconnects are allowed.
        if (mParams.isLive() && (!YfSDKAuth.getInstance().appIDAuthSuccess(mContext)
                && !YfSDKAuth.getInstance().urlAuthSuccess(mParams.getLiveUrl()))) {
            notifyError(ERR_AUTH_FAILED, "Auth failed!");
        } else {
            // Clears pending retries and blockState, and restores the bitrate to defaultBitrate
            // before the new start.
            resetReconnectCounter();
            currentBitrate = defaultBitrate;

            // With filters enabled, the params are pushed to the device again before the muxer
            // starts.
            if (DeviceCapabilities.filterEnabled) {
                mDevice.resetParams(mParams);
            }

            int state = getRecordState();
            if (state != STATE_PREPARED) {
                Log.d(TAG, "can not start record, state error: " + getRecordStateString(state));
            } else if (_startRecord()) {
                setRecordState(STATE_RECORD_PREPARING);
                mNeedAutoRecord = false;
                started = true;
            }
        }
        return started;
    }

    /**
     * Any previous agent is destroyed first, so only one exists at a time. The speed callback
     * multiplies k2Speed by 8/1000 for both the muxer's bandwidth value and INFO_UDP_SPEED, so
     * 125000 gives 1000; avgSpeed is forwarded unscaled. The caller replaces the live URL with the
     * agent's URL.
     */
    private String getUrlWithUDP(String url) {
        if (mK2Pagent != null) {
            mK2Pagent.destroy();
            mK2Pagent = null;
        }
        
        mK2Pagent = new K2Pagent(K2Pagent.USER_MODE_PUSH, K2Pagent.NET_MODE_UDP, url, 12, new byte[] { 12 }, new K2Pagent.K2PagentCallback() {

            @Override
            public void onPostSpeed(double k2Speed, double avgSpeed) {
                mMuxer.onBandwidth(k2Speed * 8 / 1000);
                
                notifyInfo(INFO_UDP_SPEED, k2Speed * 8 / 1000, avgSpeed, null);
            }

            @Override
            public void onPostInfo(String info) {
                notifyInfo(INFO_UDP_MSG, 0, 0, info);
            }

        });
        Log.d(TAG, "get udp url before==== " + url + "," + mK2Pagent.getVersion());
        String newUrl = mK2Pagent.getUrl();
        Log.d(TAG, "udp url ==== " + newUrl);
        return newUrl;
    }

    /**
     * Asynchronous: recording continues in the yfdns callbacks, each of which ends in
     * startRecordNormal.
     */
    private void startRecordYfDNS() {
        Log.d(TAG, "startRecordYfDNS" + ":" + this);
        yfdns.getYfDnsUrl(mParams.getLiveUrl());
    }

    /**
     * Returns false without touching the device when filters are disabled; otherwise it returns
     * the device's result.
     */
    public boolean removeFilter(int filterType) {
        if (!DeviceCapabilities.filterEnabled) {
            Log.verbose(TAG, "not enable filter!");
            return false;
        }
        return mDevice.setEffectType(filterType);
    }

    public boolean addFilter(BaseFilter filter) {
        if (filter == null) {
            return false;
        }
        Log.d(TAG, "add filter:" + filter.getIndex());
        return mDevice.setFilter(filter);
    }

    /**
     * HEVC is enabled only when it is requested and BaseEncoder.testHevcCodec() passes; otherwise
     * mParams gets false.
     */
    public void enableHEVCEncoder(boolean enabled) {
        mEnableHEVC = enabled && BaseEncoder.testHevcCodec();
        mParams.setEnableHEVC(mEnableHEVC);
    }

    private YfEncoderKit configLogo(Bitmap logo, float posX, float posY, float rangeWidth, float rangeHeight) {

        return this;
    }

    /**
     * The steps before the state check always run. The UDP agent is destroyed, the config query
     * stops, and live mode sets mStopped so encoder output is dropped at once. The link stream
     * stops, and pending retries and blockState are cleared. The teardown itself runs only from
     * RECORDING, RECORD_PREPARING or ERROR.
     */
    public void stopRecord() {
        Log.d(TAG, "stopRecord");
        if (mK2Pagent != null) {
            mK2Pagent.destroy();
            mK2Pagent = null;
        }
        mYfConfig.stopQuery();

        if (isLive()) {
            mStopped = true;
        }

        this.stopHandleLinkStream();
        int state = getRecordState();

        resetReconnectCounter();

        if (!(state == STATE_RECORDING || state == STATE_RECORD_PREPARING || state == STATE_ERROR)) {
            Log.d(TAG, "can not stop record, state error: " + getRecordStateString(state));
        } else {
            enableRecorderTimer(false);
            // From STATE_ERROR the state stays ERROR because isRecording() is false, but the
            // device, encoder and muxer are still stopped.
            if (isRecording()) {
                setRecordState(STATE_PREPARED);
            }
            _stopRecord();
            // The pts in microseconds is reported in milliseconds, e.g. 5000000 reports 5000.
            notifyInfo(INFO_STOP_VIDEO_FRAME, (int) (mDevice.getVideoPts() / 1000), 0, null);
        }
    }

    private void setAutoResetTimer(boolean autoReset) {
        mAutoResetTimer = autoReset;
    }

    /**
     * Setting the state it already has is ignored, so no change is reported in that case;
     * mOldState is updated before the report.
     */
    private void setRecordState(int state) {
        if (mRecordState == state) {
            Log.v(TAG, "the same record state:" + state);
            return;
        }
        Log.d(TAG, "set state:" + getRecordStateString(state));
        mOldState = mRecordState;
        mRecordState = state;
        notifyState(state);
    }

    private int getRecordState() {
        return mRecordState;
    }

    private boolean mEnableAudioPlay;

    /**
     * Audio playback is turned back on before the camera opens. Recording restarts only if the
     * camera opened and storeState flagged auto record; in live mode that restart goes through a
     * new config query.
     */
    private void restoreState() {
        if (mEnableAudioPlay) {
            mDevice.enableAudioPlay(true);
        }
        if (openCameraInternal() && mNeedAutoRecord) {
            startRecord();
        }
    }

    boolean needToHandleSecondStream = false;

    /**
     * The auto-record and link flags are read before stopRecord, because stopRecord changes the
     * state and clears mHasSecondStream. After that the record stops, the camera closes with the
     * state dropped to IDLE, and rendering pauses. The link is set up again in onMuxSuccess after
     * the next start.
     */
    private void storeState(boolean needAutoRecord) {
        int state = getRecordState();
        if (state == STATE_RECORDING || state == STATE_RECORD_PREPARING) {
            mNeedAutoRecord = needAutoRecord;
            if (mHasSecondStream) {
                needToHandleSecondStream = true;
            }
        }
        if (mEnableAudioPlay) {
            mDevice.enableAudioPlay(false);
        }
        stopRecord();
        closeCamera(true);
        if (mDevice != null) {
            mDevice.pauseRender();
        }
    }

    /**
     * Passes false so that a camera error is reported here, once. The second
     * setRecordState(STATE_PREPARED) is ignored as a repeat.
     */
    private boolean openCameraInternal() {
        if (openCameraWithNotify(false)) {
            setRecordState(STATE_PREPARED);
            return true;
        } else {
            notifyCameraError();
            return false;
        }
    }

    private boolean frontCameraDefault = false;

    /**
     * The device is told at once when it exists, and the choice is also kept in
     * frontCameraDefault.
     */
    public YfEncoderKit setDefaultCamera(boolean front) {
        if (mDevice != null)
            mDevice.setFrontCamera(front);
        frontCameraDefault = front;

        return this;
    }

    /**
     * The activity and the surface must both be prepared. mDevice.applyParams is the step that
     * opens the camera here. A false result leaves the state unchanged and reports a camera error
     * only if notifyErrorOnFalse is set.
     */
    private boolean openCameraWithNotify(boolean notifyErrorOnFalse) {
        if (!mActivityPrepared || !mSurfacePrepared) {
            Log.d(TAG, "activity or surface is not prepared, can't open camera.");
            return false;
        }

        Log.d(TAG, "ready to openCamera in device" + ":" + mParams);

        if (!mDevice.applyParams(mParams)) {
            if (notifyErrorOnFalse) {
                notifyCameraError();
            }
            return false;
        }
        setRecordState(STATE_PREPARED);
        return true;
    }

    private boolean closeCamera(boolean changeState) {
        Log.d(TAG, "close camera" + ",state:" + getRecordStateString(getRecordState()));

        // State drops to IDLE only when an open camera was closed. Otherwise nothing changes and
        // false is returned.
        if (mDevice.closeCamera()) {
            if (changeState) {
                setRecordState(STATE_IDLE);
            }
            return true;
        }
        return false;
    }

    private boolean mStopped;

    /**
     * The muxer's result only says the start was accepted; recording begins in onMuxStart.
     */
    protected boolean _startRecord() {
        if (isLive()) {
            Log.v(TAG, "start live recorder.");
        } else {
            Log.v(TAG, "start vod recorder.");
        }

        return mMuxer.start(mParams);
    }

    /**
     * The device stops first, so no new raw data is queued, then the encoder is released and the
     * muxer stopped. mStopped is set at the end for VOD as well, so late encoder output is dropped
     * until the next onMuxStart.
     */
    protected void _stopRecord() {
        if (isLive()) {
            Log.v(TAG, "stop live recorder");
        } else {
            Log.v(TAG, "stop vod recorder");
        }

        mServerConnected = false;
        long time = SystemClock.elapsedRealtime();
        mDevice.stopRecord();
        Log.d(TAG, "stop device use time:" + (SystemClock.elapsedRealtime() - time));
        mEncoder.release();
        mMuxer.stop();
        mStopped = true;
    }

    /**
     * While the server is not connected, the link setup is deferred and onMuxSuccess runs it.
     */
    public void prepareForLink() {

        if (mServerConnected) {
            prepareForLinkInternal();
        } else {
            needToHandleSecondStream = true;
        }
    }

    public void setInputAudioDelay(int ms) {
        if (mDevice != null) {
            mDevice.setAudioDelay(ms);
        }
    }

    /**
     * mHasSecondStream is set last, after the second encoder and the mixing have started, so the
     * callbacks it gates feed data only once both are running.
     */
    private void prepareForLinkInternal() {

        mEncoder.startSecondAudioEncoder(mParams);
        mDevice.startAudioMix();
        mHasSecondStream = true;
    }

    /**
     * Does nothing without an active link, so the call that stopRecord always makes has no effect
     * when no link exists.
     */
    public void stopHandleLinkStream() {
        if (mHasSecondStream) {
            Log.d(TAG, "stopHandleLinkStream");
            mHasSecondStream = false;
            mEncoder.stopSecondAudioEncoder();
            mDevice.stopAudioMix();
        }
    }

    public void onRemoteFrameAvailable(byte[] buffer, int width, int height) {
        if (mHasSecondStream) {
            mEncoder.setSecondFrame(buffer, width, height);
        }
    }

    /**
     * Remote audio is processed when a link is active or the mic is enabled; otherwise it is
     * dropped.
     */
    public void onRemoteAudioAvailable(byte[] buffer, int length) {
        if (mHasSecondStream || mDevice.isMicEnabled()) {
            mDevice.processMainAudio(buffer, length);
        }

    }

    public void onMultiRemoteAudioAvailable(byte[] buffer, int length, int seq) {
        if (mHasSecondStream || mDevice.isMicEnabled()) {
            mDevice.processSecondaryAudio(buffer, length, seq);
        }
    }

    /**
     * The same setting goes to the device, the muxer and the encoder, so all three agree on
     * mixing.
     */
    public void enableMixAudio(boolean enabled, MixAudioInfo audioInfo) {

        mDevice.setMixAudio(enabled, audioInfo);
        mMuxer.setMixAudio(enabled, audioInfo);
        mEncoder.setMixAudio(enabled, audioInfo);
    }

    public void onMixAudioAvailable(byte[] buffer, int length) {
        mDevice.writeSecondaryAudio(buffer, length);
    }

    public boolean setAECMode(boolean enabled) {
        return mDevice.enableEchoCancel(enabled);
    }

    /**
     * Sets the device's mic-enabled flag; the call is ignored while a link is active.
     */
    public void enableAEC(boolean enabled) {
        if (!mHasSecondStream) {
            mDevice.setMicEnabled(enabled);
        }

    }

    /**
     * Removing the callback first keeps a single chain of timer callbacks, even if this is called
     * twice.
     */
    private void _startTimer() {
        Log.v(TAG, "start timer: " + mRecordTime);
        mHandler.removeCallbacks(mTimer);
        mHandler.postDelayed(mTimer, 1000);
    }

    /**
     * The record time is also reset to 0 unless auto reset is off.
     */
    private void _stopTimer() {
        Log.v(TAG, "stop timer");
        mHandler.removeCallbacks(mTimer);
        if (mAutoResetTimer) {
            mRecordTime = 0;
        }
    }

    private boolean mEnableHEVC;

    /**
     * Enabling reports the current time at once. Disabling resets it when auto reset is on, so a
     * stop after 42 seconds starts the next record at 0.
     */
    private void enableRecorderTimer(boolean enabled) {
        mEnableRecorderTimer = enabled;
        if (enabled) {
            notifyInfo(INFO_TIME_UPDATE, mRecordTime, 0, null);
        } else if (mAutoResetTimer) {
            mRecordTime = 0;
        }
    }

    /**
     * The error is sent before the state change, so the monitor sees ERR_CAMERA and then
     * STATE_ERROR.
     */
    private void notifyCameraError() {
        notifyError(ERR_CAMERA, "can not open camera.");
        setRecordState(STATE_ERROR);
    }

    /**
     * blockState hides PREPARED and RECORD_PREPARING from the monitor during the retry. The state
     * passes through PREPARED to RECORD_PREPARING because onMuxStart starts the encoder and device
     * only in RECORD_PREPARING.
     */
    private void restartRecord() {
        Log.d(TAG, "开始重连......");
        blockState = true;
        setRecordState(STATE_PREPARED);
        if (_startRecord()) {
            setRecordState(STATE_RECORD_PREPARING);
        }
    }
    
    /**
     * The default of 0 means the first live error is reported without any retry.
     */
    private void setMaxReconnectCount(int count) {
        maxReconnectCount = count;
    }

    /**
     * Cancels any pending retry and clears blockState. Starts, stops and every nonzero muxer speed
     * report call it.
     */
    private void resetReconnectCounter() {
        reconnectHandler.removeCallbacks(reconnectRunnable);
        reconnectCount = 0;
        blockState = false;
    }

    private int reconnectCount = 0;
    private int maxReconnectCount = 0;
    private boolean blockState = false;
    private Handler reconnectHandler = new Handler();
    private final Runnable reconnectRunnable = new Runnable() {

        @Override
        public void run() {
            restartRecord();
        }
    };

    private void notifyError(int what, String message) {
        Log.d(TAG, "notifyError...reonnect count：" + reconnectCount);
        // VOD errors are always reported. Live errors are retried every 3 seconds until
        // reconnectCount reaches maxReconnectCount. With its initial value 0 the check passes at
        // once, so errors go straight to the monitor.
        if (!isLive() || reconnectCount >= maxReconnectCount) {
            if (mRecordMonitor != null) {
                mRecordMonitor.onError(getMode(), what, message);
            }
        } else {
            Log.d(TAG, "try to reconnect in 3 second," + reconnectCount + "times tried");
            // With a maximum of 3, the first three live errors each schedule a retry 3000 ms later
            // and the fourth reaches the monitor. Removing the runnable first keeps only one retry
            // pending.
            reconnectCount++;
            reconnectHandler.removeCallbacks(reconnectRunnable);
            reconnectHandler.postDelayed(reconnectRunnable, 3000);
        }
    }

    private void notifyState(int state) {
        if (mRecordMonitor != null) {
            // States held back are dropped, not queued, while mOldState still moves. The RECORDING
            // report after a reconnect therefore carries RECORD_PREPARING as its old state.
            if (blockState && state != STATE_RECORDING) {
                // state changes are held back while reconnecting
            } else {
                mRecordMonitor.onStateChanged(getMode(), mOldState, state);
            }
        }
    }

    private void notifyFragment(String url, boolean success) {
        if (mRecordMonitor != null) {
            mRecordMonitor.onFragment(getMode(), url, success);
        }
    }

    /**
     * Integer arguments are widened to double.
     */
    private void notifyInfo(int what, double arg1, double arg2, Object extra) {
        if (mRecordMonitor != null) {
            mRecordMonitor.onInfo(what, arg1, arg2, extra);
        }
    }

    /**
     * Only the instance with mainMuxer set changes the kit's state. onInfo, onMuxSpeed, the buffer
     * callbacks, needReduceFPS and the error and connect reports to the monitor act for any
     * instance.
     */
    private class MuxerCallbackContainer implements YfMuxerProxy.OnMuxerCallback {
        private boolean mainMuxer;

        public MuxerCallbackContainer(boolean mainMuxer) {
            this.mainMuxer = mainMuxer;
        }

        /**
         * Clears mStopped so encoded data reaches the muxer again. Only in RECORD_PREPARING does
         * it start the frame counter and reset the overload counters. It then starts the encoder
         * before the device, so the encoder is running when raw data arrives, enters RECORDING and
         * starts the record time.
         */
        @Override
        public void onMuxStart(String url) {
            if (mainMuxer) {
                mStopped = false;
                int state = getRecordState();
                Log.v(TAG, "@@@@@@ onMuxStart: url=" + url + " state=" + getRecordStateString(state));

                if (state != STATE_RECORD_PREPARING) {
                    Log.w(TAG, "mux start, but is not recorder preparing state now.");
                } else {
                    mFrameCounter.start();
                    encodeSpeedAbnormalCount = 0;
                    framerateAbnormalCount = 0;
                    pushSpeedAbnormalCount = 0;

                    mEncoder.start(mParams);
                    mDevice.startRecord(mParams);
                    setRecordState(STATE_RECORDING);

                    enableRecorderTimer(true);
                }
            }
        }

        /**
         * A statusCode above 0 counts as success, so 0 or -1 is reported as a failed fragment.
         */
        @Override
        public void onMuxFinished(String url, int statusCode) {
            Log.v(TAG, "@@@@@@ onMuxFinished: url=" + url);
            if (mainMuxer) {
                mServerConnected = false;
                notifyFragment(url, statusCode > 0);
            }
        }

        @Override
        public void onInfo(int what, int arg1, int arg2, Object extra) {
            Log.v(TAG, "@@@@@@ onMux Info: " + what + "," + arg1 + "," + arg2 + "," + extra);
            notifyInfo(what, arg1, arg2, extra);
        }

        /**
         * For the main muxer, ERR_MUX and ERR_MUX_START stop the record before notifyError, which
         * in live mode may schedule restartRecord. Other codes leave the record running.
         */
        @Override
        public void onMuxError(int err, String message) {
            if (mainMuxer) {
                Log.v(TAG, "@@@@@@ onMuxError: err=" + err + " msg=" + message + " state=" + getRecordStateString(getRecordState()));

                if (err == ERR_MUX || err == ERR_MUX_START) {
                    stopRecord();
                }
                mServerConnected = false;
            }

            notifyError(err, message);
        }

        /**
         * A nonzero speed shows that data is flowing, so pending retries and blockState are
         * cleared.
         */
        @Override
        public void onMuxSpeed(int speed) {
            if (speed != 0) {
                resetReconnectCounter();
            }
            notifyInfo(INFO_PUSH_SPEED, speed, 0, null);
        }

        /**
         * Marks the server connected and runs a deferred link setup once; the monitor hears of the
         * connection for any muxer.
         */
        @Override
        public void onMuxSuccess() {
            if (mainMuxer) {
                mServerConnected = true;
                if (needToHandleSecondStream) {
                    needToHandleSecondStream = false;
                    prepareForLinkInternal();
                }
            }
            if (mRecordMonitor != null) {
                mRecordMonitor.onServerConnected();
            }

        }

        @Override
        public void onBufferOverflow() {
            notifyInfo(INFO_DROP_FRAMES, 0, 0, null);
        }

        /**
         * Only changes are reported, with the new and the previous value. Reports of 300, 300 and
         * 500 give (300, 0) and then (500, 300).
         */
        @Override
        public void onBufferMsCallback(int bufferMs) {
            if (currentBuffer != bufferMs) {
                notifyInfo(INFO_CURRENT_BUFFER, bufferMs, currentBuffer, null);
                currentBuffer = bufferMs;
            }
        }

        @Override
        public void onBufferHandleCallback(int bitrate, int bufferLevel, int reason) {
            notifyInfo(YfEncoderKit.INFO_ADAPTIVE_BITRATE_CALLBACK, bitrate, bufferLevel, reason);
        }

        /**
         * Only the bitrate changes here; -1 keeps the current frame rate.
         */
        @Override
        public void needRestartEncoder(int bitRate, int videoFrameRate, int extra) {
            if (mainMuxer) {
                restartEncoder(bitRate, -1);
            }
        }

        @Override
        public K2Pagent.RunInfo getRunInfo() {
            return mK2Pagent != null ? mK2Pagent.getRunInfo(): null;
        }

        /**
         * The encoder's frame rate is capped at the rate the muxer asks for.
         */
        @Override
        public void needReduceFPS(int rate) {
            mEncoder.setMaxFps(rate);
        }

    }

    /**
     * Returns audio buffers to the device: main audio goes to the large pool and second-stream
     * audio to the small one.
     */
    private class EncoderCallbackContainer implements OnEncoderCallback {
        @Override
        public void recycleAudioData(byte[] buffer) {
            mDevice.recycleLargeBuffer(buffer);
        }

        @Override
        public void recycleSecondAudioData(byte[] buffer) {
            mDevice.recycleSmallBuffer(buffer);

        }

        @Override
        public void recycleVideoData(byte[] buffer) {
        }

        @Override
        public boolean onAudioEncode(int flags, int size, byte[] data, long ptsUs, long dtsUs, int index) {
            // After stop, encoded audio is dropped instead of reaching a stopped muxer. mStopped
            // is cleared again in onMuxStart.
            if (mStopped) {
                return false;
            }

            return mMuxer.sendAudioData(flags, size, data, ptsUs, dtsUs, index);
        }

        @Override
        public void onVideoSizeChange(int width, int height) {

        }

        /**
         * The DTS is stored and the frame counted before the stop check. The method returns false
         * whatever the muxer does.
         */
        @Override
        public boolean onVideoEncode(int flags, int size, byte[] data, long ptsUs, long dtsUs) {
            mLastDts = dtsUs;

            mFrameCounter.countFrame();

            if (mStopped) {
                return false;
            }

            mMuxer.sendFrameData(flags, size, data, ptsUs, dtsUs);

            return false;
        }

        public boolean convert(byte[] input, byte[] output) {
            return false;
        }
    }

    /**
     * -1 for either argument keeps that value. A change from 800 to 600 at the same frame rate
     * sets lastBitrate to 800 and current and default to 600. It applies the new rate to a running
     * encoder and reports INFO_BITRATE_CHANGED(600, 800). A frame-rate-only call reports its -1 as
     * the new bitrate.
     */
    private void restartEncoder(int newRate, int newFrameRate) {
    	// The call is skipped only when both the bitrate and the frame rate match; a frame rate of
    	// -1 does not match a positive rate.
    	if (currentBitrate == newRate && newFrameRate == mParams.getFrameRate()) {
            Log.d(TAG, "bitrate is the same:" + newRate + ",no need to restart encoder");
            return;
        }
        Log.d(TAG, "restart encoder newBitrate:" + newRate + "frameRate:" + newFrameRate);
        if (newRate > 0) {
        	lastBitrate = currentBitrate;
			currentBitrate = newRate;
			defaultBitrate = newRate;
            mParams.setFrameBitRate(newRate);
        }
        if (newFrameRate > 0) {
            mParams.setFrameRate(newFrameRate);
        }
        // An idle kit only stores the change in mParams.
        if (isRecording()) {
            mEncoder.changeBitrate(mParams);
        }
        notifyInfo(INFO_BITRATE_CHANGED, newRate, lastBitrate, null);
    }

    public long getFramePTS() {
        return mDevice.getVideoPts();
    }

    public void resetPTS(long pts) {
        mDevice.setVideoPts(pts);

    }

    boolean isLocalFile(String file) {
        return new File(file).exists();
    }

    /**
     * RECORD_PREPARING counts as recording, so starts, stops and config handling treat a pending
     * start as running.
     */
    private boolean isRecording(int state) {
        return (state == STATE_RECORDING || state == STATE_RECORD_PREPARING);
    }

    /**
     * Any other value, including STATE_UNKNOWN (-2), gives "STATE_UNKNOWN".
     */
    public final static String getRecordStateString(int state) {
        String result = "STATE_UNKNOWN";
        switch (state) {
        case STATE_ERROR:
            result = "STATE_ERROR";
            break;
        case STATE_IDLE:
            result = "STATE_IDLE";
            break;
        case STATE_PREPARED:
            result = "STATE_PREPARED";
            break;
        case STATE_RECORD_PREPARING:
            result = "STATE_RECORD_PREPARING";
            break;
        case STATE_RECORDING:
            result = "STATE_RECORDING";
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * The setting is remembered so storeState and restoreState can turn playback off and back on
     * around onStop and onResume.
     */
    public void enableAudioPlay(boolean enabled) {
        mEnableAudioPlay = enabled;
        mDevice.enableAudioPlay(enabled);
    }

    public K2Pagent.RunInfo getRunInfo() {
        return (mK2Pagent != null ? mK2Pagent.getRunInfo() : null);
    }

    public interface OnPictureSaveListener {
        public void onSaved(String path);
    }

    /**
     * Both onSuccess and onFailed store nextTime. onSuccess applies the config, while onLocal only
     * logs.
     */
    private ConfigQuery.ConfigListener mYfConfigCallback = new ConfigQuery.ConfigListener() {
        @Override
        public void onSuccess(EncoderConfig config, int nextTime) {
            mNextTime = nextTime;
            Log.d(TAG, "onSuccess nextTime: " + nextTime);
            startRecordByConfig(config);
        }

        @Override
        public void onLocal(EncoderConfig config) {
            Log.d(TAG, "onLocal");
        }

        @Override
        public void onFailed(int err, int nextTime) {
            mNextTime = nextTime;
            Log.d(TAG, "onFailed " + err + " nextTime: " + nextTime);
            // While recording, the current push is kept when the DNS and UDP flags equal the
            // initial ones and either auto quality is on or the bitrate still equals the initial
            // bitrate (&& binds before ||).
            if (isRecording() && (mInitialParams != null
                    && (mInitialParams.getFrameBitRate() == currentBitrate && !adjustQualityAuto || adjustQualityAuto) && mInitialParams.isEnableHttpDns() == mEnableHttpDns && mInitialParams.isEnableUDP() == mEnableUdp)) {
                Log.d(TAG, "return InitialBitRate: " + mInitialParams.getFrameBitRate() + "currentBitrate: " + currentBitrate);
                return;
            }
            // Otherwise a running record is stopped and a new query is scheduled mNextTime seconds
            // later, so 10 gives 10000 ms. The push then restarts at once with the original URL,
            // the initial DNS/UDP flags and, unless auto quality is on, the initial bitrate. When
            // nothing was recording, this serves as the fallback for the first push.
            if (isRecording()) {
                stopRecord();
                mHandler.postDelayed(mQueryConfigRunnable, mNextTime*1000);
            }
                
            mParams.setLiveUrl(mOriginLiveUrl);
                if (mInitialParams != null) {
                    Log.d(TAG, "InitialBitRate: " + mInitialParams.getFrameBitRate());
                    Log.d(TAG, "currentBitrate: " + currentBitrate);
                    
                    if (!adjustQualityAuto ) {
                    currentBitrate = mInitialParams.getFrameBitRate();
						defaultBitrate = currentBitrate;
                        mParams.setMode(mParams.getMode(), currentBitrate);
                    }
                    mEnableHttpDns = mInitialParams.isEnableHttpDns();
                    mEnableUdp = mInitialParams.isEnableUDP();
                    Log.d(TAG, String.format("mEnableHttpDns: %s mEnableUdp: %s", mEnableHttpDns, mEnableUdp));
                    if (mEnableHttpDns)
                        startRecordYfDNS();
                    else
                        startRecordNormal();
                }
        }

    };

    /**
     * A positive bitrate that differs from the current one and a positive fps are written into
     * mParams. The muxer receives the quality window, with the unstable time converted from
     * seconds to ms (5 gives 5000). Then one of four cases runs. If nothing is recording, the
     * first push starts with the config's DNS/UDP flags. A forced stop with changed flags stops,
     * schedules a re-query and restarts. A bitrate or fps change goes to the running encoder.
     * Otherwise nothing changes.
     */
    private void startRecordByConfig(EncoderConfig config) {

        Log.d(TAG, String.format("hardwareEncode:%s, enableUDP:%s, enableHttpDNS:%s,\n codeRate:%s, frameRate:%s, isForceStop:%s", config.isHardwareEncode(), config.isUdpEnabled(),
                config.isHttpDnsEnabled(), config.getBitrate(), config.getFps(), config.isForceStop()));

        if (config.getBitrate() > 0 && mParams.getFrameBitRate() != config.getBitrate()) {
            mParams.setMode(mParams.getMode(), config.getBitrate());
        }
        // Saved so the running frame rate can be put back before restartEncoder compares against
        // it.
        int frameRate = mParams.getFrameRate();
        if (config.getFps() > 0) {
            mParams.setFrameRate(config.getFps());
        }
        mParams.setLiveUrl(mOriginLiveUrl);

        if(mMuxer != null && config.getWindow() != null) {
            mMuxer.updateQuality(config.getWindow().getStableCachePercent(),
                    config.getWindow().getUnstableTimeSec() * 1000,
                    config.getWindow().getIncreaseBitrate(),
                    config.getWindow().getDecreasePercent());
        }

        if (!isRecording()) {
            Log.d(TAG, "query success! first push!");
            mEnableUdp = config.isUdpEnabled();
            mEnableHttpDns = config.isHttpDnsEnabled();
            if (mEnableHttpDns)
                startRecordYfDNS();
            else
                startRecordNormal();
        } else if (config.isForceStop() && (mEnableUdp != config.isUdpEnabled() || mEnableHttpDns != config.isHttpDnsEnabled())) {
            stopRecord();
            mHandler.postDelayed(mQueryConfigRunnable, mNextTime*1000);
            mEnableUdp = config.isUdpEnabled();
            mEnableHttpDns = config.isHttpDnsEnabled();
            if (mEnableHttpDns)
                startRecordYfDNS();
            else
                startRecordNormal();
        } else if (config.getBitrate() > 0 || config.getFps() > 0) {
            mDevice.setCameraOption(config.getFps());
            // restartEncoder compares the new frame rate with the running one and applies it itself.
            mParams.setFrameRate(frameRate);
            restartEncoder(config.getBitrate(), config.getFps());
        } else {
            Log.d(TAG, "nothing to change");
        }
        return;
    }

    /**
     * The frame rate goes into mParams and the camera first. restartEncoder with -1 then passes it
     * to a running encoder and reports INFO_BITRATE_CHANGED with -1 as the first argument.
     */
    public void setFrameRate(int newFrameRate) {
        mParams.setFrameRate(newFrameRate);
        mDevice.setCameraOption(newFrameRate);
        restartEncoder(-1, newFrameRate);
    }

    private boolean mEnableUdp;
    private boolean mEnableHttpDns;

    /**
     * Also stored in mInitialParams, the fallback that a failed config query restores.
     */
    public void enableUDP(boolean enabled) {
        mInitialParams.setEnableUDP(enabled);
        mEnableUdp = enabled;
        mParams.setEnableUDP(enabled);
    }

    /**
     * Stored in mInitialParams as the fallback for a failed query; unlike UDP, it is not written
     * into mParams.
     */
    public void enableHttpDNS(boolean enabled) {
        mInitialParams.setEnableHttpDns(enabled);
        mEnableHttpDns = enabled;
    }

    public void notifyInputAudioStartRender() {
        mDevice.markAudioRendering();

    }

    public final void setVideoPtsSource(VideoPtsSource source) {
        mDevice.setVideoPtsSource(source);
    }

    public final void setAudioPtsSource(AudioPtsSource source) {
        mDevice.setAudioPtsSource(source);
    }

    /**
     * The position is kept and passed to the encoder's setSize.
     */
    public void setRemoteFramePosition(int secondFramePositionX,
            int secondFramePositionY) {
        mSecondFramePositionX = secondFramePositionX;
        mSecondFramePositionY = secondFramePositionY;
        Log.d(TAG, "second video position:" + mSecondFramePositionX+ "," + mSecondFramePositionY);
        if (mEncoder != null) {
            mEncoder.setSize(mSecondFramePositionX, mSecondFramePositionY);
        }
    }

    public void setCameraStateListener(OnCameraCallback callback) {
        mDevice.setCameraCallback(callback);
    }

    public void startCallbackPreviewFrame() {
        mDevice.startFrameCallback();
    }

    public void recycleCameraBuffer(byte[] data) {
        mDevice.pushExternalFrame(data);
    }

    public void setOnDrawFrameListener(OnDrawFrameCallback drawCallback) {
        mDevice.addDrawFrameCallback(drawCallback);
    }

    public static String getSDKVersion() {
        return DeviceCapabilities.getSdkVersion();
    }

    /**
     * Sets an audio processing option.
     */
    public int setAudioProcessOption(int option, int level) {
        return mDevice.setAudioProcOption(option, level);
    }

	/**
	 * True from onMuxSuccess until the mux finishes, a main-muxer error or _stopRecord;
	 * prepareForLink checks it.
	 */
	private boolean mServerConnected;

    /**
     * Carries raw audio and video from the device into the encoder queues, and sends filtered
     * encoded video straight to the muxer.
     */
    private DeviceCallback mOnDeviceCallback = new DeviceCallback() {

        public void onPreviewSizeChanged(int width, int height) {
            notifyInfo(YfEncoderKit.INFO_PREVIEW_SIZE_CHANGED, width, height, null);
        }

        @Override
        public void onAudioOrigData(byte[] data, int length, long pts) {
            byte[] audio = mAudioPaused ? new byte[length] : data;
            mEncoder.queueAudioData(audio, length, pts);
        }

        // Second-stream audio is dropped unless a link is active.
        @Override
        public void onSecondAudioData(byte[] data, int length, long pts) {
            if (mHasSecondStream) {
                byte[] audio = mAudioPaused ? new byte[length] : data;
                mEncoder.queueSecondAudioData(audio, length, pts);
            }
        }

        @Override
        public void onVideoOrigData(byte[] data, int width, int height, int size, long pts) {
            mEncoder.queueVideoData(data, width, height, size, pts);
        }

        public void onVideoSizeChange(int width, int height) {
            // do nothing
        }

        @Override
        public void onSurfaceFrameAvailable(long pts) {
            mFrameCounter.recordSurfaceFrame(pts);
        }

        // Posted to mHandler so the monitor is called on the handler's thread, not on the thread
        // that invokes this callback.
        @Override
        public void onFirstVideoFrameAvailable() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyInfo(INFO_FIRST_VIDEO_FRAME_AVAILABLE, 0, 0, null);
                }
            });
        }

        @Override
        public void onFirstVideoFrameSent(final long pts) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyInfo(INFO_FIRST_VIDEO_FRAME_SENT_TO_ENCODER, 0, 0, pts);
                }
            });
        }

        // The frame is counted before the stop check. Unlike onVideoEncode, this returns the
        // muxer's result.
        public boolean onVideoEncodeWithFilter(int flags, int size, byte[] data, long pts) {
            mFrameCounter.countFrame();

            if (mStopped) {
                return false;
            }

            // The device's current video pts is passed as the pts, and the callback's pts goes
            // into the DTS slot of sendFrameData.
            return mMuxer.sendFrameData(flags, size, data, mDevice.getVideoPts(), pts);
        }

        // Forwards to the main muxer callback, so a fragment end reported by the device clears
        // mServerConnected and reaches the monitor.
        public void onMuxFinished(String url, int statusCode) {
            mMuxerCallback.onMuxFinished(url, statusCode);
        }

        public Context getContext() {
            return mContext;
        }

        public long getFramePTS() {
            return mDevice.getVideoPts();
        }
    };

}
