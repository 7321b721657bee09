/*
 * Drives a video encoder implemented in native code behind the BaseEncoder contract. initCodec
 * hands the native side a weak reference to this object and starts the encoder with the config and
 * the static quality. offerInternal feeds frames to the encoder, and the static onDataEncode
 * receives encoded output, keeps decode timestamps increasing and forwards each frame to the
 * callback or marks output done. When quality adjustment is on in live mode, a timer checks the
 * native backlog every second. If the backlog is too large, it restarts the encoder at a lower
 * quality.
 */
package com.valrirel.fangyan.core.shooting.jni;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.dravilix.encoder.codec.BaseEncoder;
import com.dravilix.encoder.codec.callback.VideoCallback;
import com.dravilix.encoder.entity.EncodeConfig;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class AvcSoftEncoder extends BaseEncoder {
    private static final boolean VERBOSE = true;
    private static final String TAG = "Yf_AvcSoftEncoder";
    private long mInstance = 0;

    private Handler mHandler;
    private long lastDTS = -1;
    /**
     * Static and shared by all instances. -1 means unset: the first constructor sets it and later
     * ones keep it. checkBufferSize decrements it, so a lowered quality carries over to encoders
     * created later in the process.
     */
    private static int quality = -1;
    private boolean running;
    private int currentBitrate;
    private boolean adjustQuality;
    /**
     * Set by signalEndOfStream so that release does not call stopEncoder a second time.
     */
    boolean mStopped;
    /**
     * Reposts itself before checking, giving a one-second period until _stopTimer removes it.
     */
    private Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, 1000);
            checkBufferSize();
        }
    };

    public AvcSoftEncoder(EncodeConfig params, VideoCallback callback) {
        super(params);
        mEncoderCallback = callback;
        adjustQuality = mParams.isLive();
        if (quality == -1) {
            quality = mParams.isLive() ? Constants.DEFAULT_SF_ENCODER_QUALITY_LIVE : Constants.DEFAULT_SF_ENCODER_QUALITY_VOD;
        }
    }

    /**
     * The quality argument is used only if the static quality is still -1.
     */
    public AvcSoftEncoder(EncodeConfig params, VideoCallback callback, int quality, boolean adjustQuality) {
        super(params);
        mEncoderCallback = callback;
        if (AvcSoftEncoder.quality == -1) {
            AvcSoftEncoder.quality = quality;
        }
        this.adjustQuality = adjustQuality;
    }

    @Override
    public void initCodec() {
        Log.d(TAG, "start avcEncoder!");
        // onDataEncode receives an Object and casts it back to this WeakReference type.
        initEncoder(new WeakReference<AvcSoftEncoder>(this));
        // currentBitrate is the rate checkBufferSize restarts with; resetBitrate updates it.
        currentBitrate = mParams.getBitrate();
        startEncoder(mParams.isLive() ? Constants.TYPE_LIVE : Constants.TYPE_VOD,
                mParams.getFrameRate(), mParams.getIFrameInterval(),
                mParams.getBitrate(),
                mParams.getWidth(),
                mParams.getHeight(),
                quality);
        Log.d(TAG, "live:" + mParams.isLive() + ",bitrate:" + mParams.getBitrate() + ",width:" + mParams.getWidth() + ",height:" + mParams.getHeight() + "," + mParams.getIFrameInterval());

        // Resetting to -1 lets the first encoded DTS pass the increasing-DTS check.
        lastDTS = -1;
        lastPTS = -1;
        running = true;
        if (adjustQuality) {
            // new Handler() binds to the calling thread's Looper, so with adjustQuality on,
            // initCodec needs a thread with a Looper, and the checks run on that thread.
            mHandler = new Handler();
            if (mParams.isLive()) {
                _startTimer();
            }
        }
    }

    private void _startTimer() {
        // The first backlog check runs 10 seconds after start.
        mHandler.postDelayed(mTimer, 10000);
    }

    private void _stopTimer() {
        if (mHandler != null)
            mHandler.removeCallbacks(mTimer);
    }

    @Override
    public void onInputBufferConsumed(byte[] buffer) {

    }

    @Override
    public void release() {
        Log.d(TAG, "releasing encoder objects");
        // The running flag makes a second release, or a release before initCodec, do nothing.
        if (running) {
            _stopTimer();
            if (!mStopped) {
                stopEncoder();
            }
            releaseEncoder();
            running = false;
            lastDTS = -1;
            lastPTS = -1;
        }
    }

    @Override
    protected void offerInternal(byte[] data, int size, long pts) {
        if (!running) {
            Log.w(TAG, "encoder is not started");
            return;
        }
        fillPicture(data, pts);
        lastPTS = pts;
        // The input buffer is handed back as soon as fillPicture returns, unless the frame is
        // inserted and still to be queued at its own time.
        if (!insertingFrame) {
            mEncoderCallback.recycle(data);
        }
    }

    @Override
    public void onOutputBufferDrained(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // do nothing
    }

    @Override
    public MediaFormat createMediaFormat() {
        return null;
    }

    @Override
    protected boolean isVideoTrack() {
        return true;
    }

    private void checkBufferSize() {
        // The encoder restarts when the backlog exceeds one second of frames and quality is above
        // 1, so quality never drops below 1. Example: frame rate 25, backlog 26, quality 3 gives
        // stop, quality 2, then a restart at currentBitrate.
        if (getEncoderBufferSize() > mParams.getFrameRate() && quality > 1) {
            stopEncoder();
            quality--;
            Log.d(TAG, "restart encoder:" + quality);
            startEncoder(mParams.isLive() ? Constants.TYPE_LIVE : Constants.TYPE_VOD,
                    mParams.getFrameRate(),
                    mParams.getIFrameInterval(),
                    currentBitrate,
                    mParams.getWidth(),
                    mParams.getHeight(),
                    quality);
        }
    }

    private static void onDataEncode(Object weakThiz, int type,
                                     byte[] data, long encodePTS, long encodeDTS) {
        if (weakThiz == null) return;
        AvcSoftEncoder encoder = ((WeakReference<AvcSoftEncoder>) weakThiz).get();

        if (encoder.mEncoderCallback != null) {
            // type 4 marks end of stream
            if (type != MediaCodec.BUFFER_FLAG_END_OF_STREAM && encoder.lastDTS >= encodeDTS) {
                Log.e(TAG, "invalid encode pts: " + encoder.lastDTS + " >= " + encodeDTS);
                encodeDTS = encoder.lastDTS + 1000;
            }
            encoder.lastDTS = encodeDTS;
            // Only null data flagged as end of stream marks the output as done. Any other output
            // is forwarded along with its array length.
            if (data == null && type == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                encoder.mOutputDone = true;
            } else {
                encoder.mEncoderCallback.encode(type, data.length, data, encodePTS, encodeDTS);
            }
        }
    }

    @Override
    public void signalEndOfStream() {
        Log.d(TAG, "signal end of stream");
        mStopped = true;
        stopEncoder();
    }

    @Override
    public void resetBitrate(int bitrate) {
        // The argument is multiplied by 1024, so 800 becomes 819200. The stored value is also what
        // later quality restarts use.
        Log.d(TAG, "reset bitrate :" + bitrate * 1024);
        currentBitrate = bitrate * 1024;
        setBitrate(bitrate * 1024);
    }

    private final native int fillPicture(byte[] buffer, long pts);

    private final native int getEncoderBufferSize();

    private final native void initEncoder(Object weakThiz);

    private final native int releaseEncoder();

    private final native void setBitrate(int bitrate);

    private final native int startEncoder(int mode, int framerate, float iframe_interval,
                                          int bitrate, int width, int height, int quality);

    private final native int stopEncoder();

}
