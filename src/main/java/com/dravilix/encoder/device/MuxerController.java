/*
 * Wraps a NativeMuxer for one stream and relays its events to a YfMuxerProxy.OnMuxerCallback,
 * mostly by posting them to the thread that created the controller. start and startWithOptions
 * configure and start the native side, passing this object to start_. onStarted then creates a
 * bitrate strategy, UDP or not as Params says, which reads the buffer through getBufferLevel and
 * asks for changes through setBitrate, onBitrateChanged and onOverflow. Upload speed and bandwidth
 * samples feed that strategy, and stop or onFinished tear it down. The stopping flag, set by stop
 * and cleared by onFinished, changes how one native error code is reported.
 */
package com.dravilix.encoder.device;

import android.content.Context;
import android.os.Handler;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valrirel.fangyan.core.shooting.jni.NativeMuxer;
import com.valrirel.fangyan.core.shooting.jni.Parameters;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.widget.MixAudioInfo;
import com.dravilix.encoder.widget.YfEncoderKit;
import com.dravilix.encoder.widget.YfMuxerProxy;
import com.dravilix.encoder.interfaces.BitrateController;
import com.dravilix.encoder.f.DbBitrateStrategy;
import com.dravilix.encoder.f.UdpBitrateStrategy;
import com.dravilix.net.K2Pagent;

public class MuxerController implements BitrateController.BufferListener {

    /**
     * Set by setAutoQuality and read only in onStarted, so it must be set before the muxer reports
     * its start for the strategy to run.
     */
    private boolean autoQualityEnabled;
    private int minBitrate;
    /**
     * Set by onError; start, startWithOptions and onStarted reset it, and otherwise it only
     * appears in logs.
     */
    private boolean hasError = false;
    private int frameRate;
    private YfMuxerProxy.OnMuxerCallback callback;
    /**
     * Starting video bitrate from Params; also the upper bound that setBitrate accepts.
     */
    private int frameBitRate;
    private int currentBitRate;
    private Params params;
    private boolean mixAudioEnabled;
    private MixAudioInfo mixAudioInfo;
    private Context context;
    private NativeMuxer nativeMuxer;
    /**
     * True between stop and onFinished; makes mapErrorCode report error 4 as ERR_MUX_END.
     */
    private boolean stopping = false;
    private int bufferLevel = -1;
    /**
     * Built in the constructor on the calling thread's Looper; callback methods posted here run on
     * that thread.
     */
    private Handler mainHandler;
    /**
     * Average of eight upload-speed samples, refreshed by onUploadSpeed.
     */
    private int avgUploadSpeed = 0;
    private int bandwidth = -1;
    /**
     * Position within the current group of eight samples in onUploadSpeed.
     */
    private int speedSampleCount = 0;
    private int speedSum = 0;

    private BitrateController bufferStrategy;

    /**
     * Not static, so instances are made through an existing controller, as controller.new
     * MuxOptions().
     */
    public class MuxOptions {
        public boolean enabled;
        public String streamUrl;
        public int width,height;
        public int frameRate;
        public int audioBitRate;
        public int channelCount;
        public int videoBitRate;
        public int gopSize;
        public boolean udpEnabled;
        public int sampleRate;
        public boolean hardwareEncode;

    }

    /**
     * Must be called on a thread with a Looper, because of the Handler.
     */
    public MuxerController(YfMuxerProxy.OnMuxerCallback callback, Context context) {
        this.context = context;
        this.callback = callback;
        nativeMuxer = new NativeMuxer();
        mainHandler = new Handler();
    }

    public void setMixAudio(boolean isMixAudio, MixAudioInfo mixAudioInfo) {
        this.mixAudioEnabled = isMixAudio;
        this.mixAudioInfo = mixAudioInfo;
    }

    /**
     * When mixing is on, the mix-audio settings overwrite the audio fields of the caller's own
     * Params object. setParameters_ must succeed before start_ is tried, and any Throwable,
     * including one from Parameters.create, yields false.
     */
    public boolean start(Params params) {
        boolean started = false;
        Log.v(TAG, "start: " + this + " error=" + hasError);
        stopping = false;
        this.params = params;
        if (mixAudioEnabled) {
            this.params.setAudioBitRate(mixAudioInfo.getBitrate());
            this.params.setAudioChannel(mixAudioInfo.getChannel());
            this.params.setAudioChannelCount(mixAudioInfo.getChannelCount());
            this.params.setAudioSampleRate(mixAudioInfo.getSampleRate());
        }
        // Both fields begin at the configured bitrate; frameBitRate later caps setBitrate and
        // seeds the strategy.
        currentBitRate = frameBitRate = this.params.getFrameBitRate();

        try {
            Parameters parameters = Parameters.create(params, context);
            if (nativeMuxer.setParameters_(parameters) && nativeMuxer.start_(this, params.getEncoderMode())) {
                hasError = false;
                started = true;
            } else {
                Log.e(TAG, "start muxer error!");
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
        return started;
    }

    /**
     * Does not set params, so a later onStarted uses whatever an earlier start left there and
     * creates no bitrate strategy if there is none; the encoder mode is fixed to
     * Constants.ENCODER_HW.
     */
    public boolean startWithOptions(MuxOptions options) {
        boolean started = false;
        Log.v(TAG, "start: " + this + " error=" + hasError);
        stopping = false;
        try {
            Parameters parameters = Parameters.create(options, context);
            if (nativeMuxer.setParameters_(parameters) && nativeMuxer.start_(this, Constants.ENCODER_HW)) {
                hasError = false;
                started = true;
            } else {
                Log.e(TAG, "start muxer error!");
            }

        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
        return started;
    }

    /**
     * Stops and drops the strategy before the native stop; stopping stays true until onFinished.
     */
    public void stop() {
        stopping = true;
        if (bufferStrategy != null) {
            bufferStrategy.stop();
            bufferStrategy = null;
        }
        Log.v(TAG, "stop: " + this + " error=" + hasError);
        try {
            nativeMuxer.stop_();
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns false both when the native call rejects the packet and when it throws.
     */
    public boolean sendAudioData(int flags, int size, byte[] data, long pts, long dts, int streamIndex) {
        boolean ret = false;
        try {
            ret = nativeMuxer.sendAudioData_(flags, size, data, pts, dts, streamIndex);
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    public boolean sendFrameData(int flags, int size, byte[] data, long pts, long dts) {
        boolean ret = false;
        try {
            ret = nativeMuxer.sendFrameData_(flags, size, data, pts, dts);
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    @Override
    public int getBufferLevel() {
        // Buffer level from getBufferMs, or 0 without a native muxer; the strategy polls this.
        return nativeMuxer == null ? 0 : nativeMuxer.getBufferMs();
    }

    @Override
    public K2Pagent.RunInfo getRunInfo() {
        return callback.getRunInfo();
    }

    @Override
    public void reportBufferLevel(int level) {
        callback.onBufferMsCallback(level);
    }

    /**
     * The strategy is told first, on the calling thread, and the callback is then posted to the
     * main handler.
     */
    public void notifyBufferOverflow() {
        // Read once: stop() on another thread may set the field to null meanwhile.
        BitrateController strategy = bufferStrategy;
        if (strategy != null) {
            strategy.onBufferOverflow();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBufferOverflow();
            }
        });
    }

    @Override
    public void onBitrateChanged(int bitrate, int bufferLevel, int reason) {
        callback.onBufferHandleCallback(bitrate, bufferLevel, reason);
    }

    @Override
    public void onOverflow(boolean videoOnly) {
        if (nativeMuxer != null) {
            // Passes the strategy's overflow decision on to nativeMuxer.dropFrames.
            nativeMuxer.dropFrames(videoOnly);
        }
    }

    /**
     * Resets the per-session measurements and builds a new strategy from params:
     * UdpBitrateStrategy when UDP is enabled, otherwise DbBitrateStrategy, each given bufferSecs
     * in milliseconds, so 3 becomes 3000. The strategy is created even with auto quality off but
     * only started when it is on; with null params none is made.
     */
    public void onStarted(final String url) {
        Log.v(TAG, "onStarted: url=" + url + " error=" + hasError);
        bandwidth = -1;
        bufferLevel = 0;
        avgUploadSpeed = 0;
        hasError = false;
        if (params != null) {
            if (params.isEnableUDP()) {
                bufferStrategy = new UdpBitrateStrategy(params.getBufferSecs() * 1000, this);
            } else {
                bufferStrategy = new DbBitrateStrategy(params.getBufferSecs() * 1000, this);
            }
            if (autoQualityEnabled && bufferStrategy != null) {
                bufferStrategy.start(frameBitRate, minBitrate, frameRate);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMuxStart(url);
            }
        });
    }

    /**
     * The average is refreshed once per eight samples and lags by one group. Calls 1 to 8 only add
     * to the sum; call 9 sets avgUploadSpeed to that sum divided by 8 with integer division and
     * starts a new sum with its own sample. Eight samples summing to 3205 give 400, and until the
     * ninth call the strategy receives 0.
     */
    public void onUploadSpeed(final int speedKb) {
        Log.verbose(TAG, "onMuxUploadSpeed: speedKb=" + speedKb);

        speedSampleCount++;
        if (speedSampleCount == 9) {
            speedSampleCount = 1;
            avgUploadSpeed = speedSum / 8;
            speedSum = 0;
        }
        speedSum += speedKb;

        // Read once: stop() on another thread may set the field to null meanwhile.
        BitrateController strategy = bufferStrategy;
        if (params != null) {
            // Non-UDP strategies get the averaged upload speed here; UDP ones get bandwidth from
            // onBandwidth instead.
            if (!params.isEnableUDP() && strategy != null) {
                strategy.setBufferInfo(avgUploadSpeed, frameRate);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMuxSpeed(speedKb);
            }
        });
    }

    public void onMuxSuccess() {
        Log.w(TAG, "onMuxSuccess");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMuxSuccess();
            }
        });
    }

    private static final String TAG = "YfMuxer";

    /**
     * Only stores the values, which take effect at the next onStarted; frameRate is also passed
     * with every speed or bandwidth update.
     */
    public void setAutoQuality(boolean adjustQualityAuto, int minBitrate, int frameRate) {
        Log.d(TAG, "adjustQualityAuto:" + adjustQualityAuto + "," + minBitrate);
        autoQualityEnabled = adjustQualityAuto;
        this.minBitrate = minBitrate;
        this.frameRate = frameRate;
    }

    /**
     * Forwards server tuning to the running strategy; ignored before onStarted and after stop.
     */
    public void updateQuality(int thresholdPercent, int stableDuration, int incKbps, int decPercent) {
        if (bufferStrategy != null) {
            bufferStrategy.onBufferChanged(thresholdPercent, stableDuration, incKbps, decPercent);
        }
    }

    public void onBandwidth(double bandwidth) {
        // The fractional part is truncated, so 512.9 becomes 512.
        this.bandwidth = (int) bandwidth;
        if (params != null) {
            if (params.isEnableUDP() && bufferStrategy != null) {
                bufferStrategy.setBufferInfo(this.bandwidth, frameRate);
            }
        }
    }

    @Override
    public boolean tryApplyBitrate(int value) {
        return false;
    }

    /**
     * Only a DbBitrateStrategy takes this flag; with a UDP strategy the call has no effect.
     */
    public void setUdpFallback(boolean isUdpFallback) {
        if (bufferStrategy != null) {
            if (bufferStrategy instanceof DbBitrateStrategy) {
                ((DbBitrateStrategy) bufferStrategy).setOverflowFlag(isUdpFallback);
            }
        }
    }

    @Override
    public void setBitrate(int bitrate) {
        // Requests outside minBitrate..frameBitRate are dropped: with 1000 and 300, a request for
        // 1200 is ignored, while 800 triggers needRestartEncoder(800, -1, -1).
        if (bitrate <= frameBitRate && bitrate >= minBitrate) {
            callback.needRestartEncoder(bitrate, -1, -1);
        }
    }

    /**
     * The code is mapped now, on the calling thread, so it reflects the stopping flag at the time
     * of the error.
     */
    public void onError(final int err, final String detail) {
        Log.v(TAG, "onError: err=" + err + " detail=" + detail + " error=" + hasError);
        hasError = true;
        final int errorCode = mapErrorCode(err);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMuxError(errorCode, detail);
            }
        });
    }

    /**
     * Unlike most relays, the callback runs directly on the calling thread; the strategy is torn
     * down after it.
     */
    public void onFinished(String filePath, int err) {
        stopping = false;
        Log.v(TAG, "onFinished: file=" + filePath + " error=" + hasError);
        callback.onMuxFinished(filePath, err);
        if (bufferStrategy != null) {
            bufferStrategy.stop();
            bufferStrategy = null;
        }
    }

    /**
     * Passed through on the calling thread without posting.
     */
    public void onInfo(int type, int arg1, int arg2, Object o) {
        callback.onInfo(type, arg1, arg2, o);
    }

    // Maps a native muxer error to the code reported through onMuxError
    public final int mapErrorCode(int err) {
        // Starts from ERR_MUX_END, which 1, 2 and 3 keep. 0, 5, 6, 7 and 9 become ERR_MUX_START, 8
        // becomes ERR_MUX, 4 becomes ERR_MUX unless a stop is under way, and any other value gives
        // -1.
        int errorCode = YfEncoderKit.ERR_MUX_END;
        switch (err) {
            case 0:
                errorCode = YfEncoderKit.ERR_MUX_START;
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                if (!stopping) {
                    errorCode = YfEncoderKit.ERR_MUX;
                }
                break;
            case 5:
                errorCode = YfEncoderKit.ERR_MUX_START;
                break;
            case 6:
                errorCode = YfEncoderKit.ERR_MUX_START;
                break;
            case 7:
                errorCode = YfEncoderKit.ERR_MUX_START;
                break;
            case 8:
                errorCode = YfEncoderKit.ERR_MUX;
                break;
            case 9:
                errorCode = YfEncoderKit.ERR_MUX_START;
                break;
            default:
                errorCode = -1;
                break;
        }
        return errorCode;
    }

}
