/*
 * Drives the same native encoder through the older BaseVideoEncoder start, stop and offer
 * contract. start chooses a quality from the mode, starts the native encoder with width and height
 * ordered by orientation, and in live mode starts the backlog timer. offer drops frames that come
 * too soon after the last one and fills long gaps by re-encoding the same frame at midpoint
 * timestamps. Encoded output comes back through the static onDataEncode, which keeps decode
 * timestamps increasing before handing frames to the callback. Unlike the static quality in the
 * other encoder, quality here belongs to the instance and is reset on each start.
 */
package com.valrirel.fangyan.core.shooting.jni;

import android.os.Handler;

import com.dravilix.encoder.codec.BaseVideoEncoder;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.Log;

import java.lang.ref.WeakReference;

public class AvcSoftEncoderBak extends BaseVideoEncoder {
    private static final String TAG = "Yf_AvcSoftEncoder";
    private long mInstance = 0;

    /**
     * Reset from the mode on each start and decremented by checkBufferSize, never below 1.
     */
    private int quality;
    private OnEncoderCallback mCallback;
    private long lastDTS = -1;
    private long lastPTS = -1;
    private Handler mHandler;
    private boolean running;
    /**
     * Nesting depth of midpoint inserts in offer; only the call at depth 0 recycles the buffer.
     */
    private int insertDepth;
    private int currentBitrate;

    private Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, 1000);
            checkBufferSize();
        }
    };

    public AvcSoftEncoderBak(OnEncoderCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean start(Params params) {
        Log.d(TAG, "start avcEncoder!");
        // A start while already running does nothing and still returns true.
        if (!running) {
            super.start(params);
            quality = params.getMode() == Constants.TYPE_LIVE ? Constants.DEFAULT_SF_ENCODER_QUALITY_LIVE : Constants.DEFAULT_SF_ENCODER_QUALITY_VOD;
            initEncoder(new WeakReference<AvcSoftEncoderBak>(this));
            // The frame bit rate is scaled by 1024; currentBitrate keeps the result for restarts.
            currentBitrate = params.getFrameBitRate() * 1024;
            // When not landscape, width and height are swapped. Example: frame width 1280 and
            // height 720 with landscape false start the encoder at 720 by 1280.
            startEncoder(params.getMode(), params.getFrameRate(), params.getFrameIInterval(),
                    params.getFrameBitRate() * 1024,
                    params.isLandscape() ? params.getFrameWidth() : params.getFrameHeight(),
                    params.isLandscape() ? params.getFrameHeight() : params.getFrameWidth(),
                    quality);
            Log.d(TAG, "start avcEncoder!width:" + params.getFrameWidth() + ",height:" + params.getFrameHeight() + "," + params.getFrameIInterval());

            lastDTS = -1;
            lastPTS = -1;
            running = true;
            // Binds to the calling thread's Looper, so start needs a thread with a Looper.
            mHandler = new Handler();
            if (params.getMode() == Constants.TYPE_LIVE) {
                _startTimer();
            }
        }
        return true;
    }

    private void _startTimer() {
        mHandler.postDelayed(mTimer, 10000);
    }

    private void _stopTimer() {
        mHandler.removeCallbacks(mTimer);
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "stop avcEncoder!");
        // The running flag makes repeated stops do nothing.
        if (running) {
            _stopTimer();
            stopEncoder();
            releaseEncoder();
            running = false;
            lastDTS = -1;
            lastPTS = -1;
        }
        return true;
    }

    @Override
    public void offer(byte[] data, int imgWidth, int imgHeight, int orientation, long pts) {
        if (!running) {
            Log.w(TAG, "encoder is not started");
            return;
        }

        // A frame less than 33000 after the last one is recycled without encoding. Example: last
        // 100000 and new 120000 drops the new frame. A pts at or below the last one passes this
        // check.
        if (pts > lastPTS && pts - lastPTS < 33000) {
            Log.w(TAG, "compactly pts");
            mCallback.recycleVideoData(data);
            return;
        }
        if (lastPTS != -1 && pts - lastPTS > 80000) {
            // A gap over 80000 first re-offers the same buffer at the midpoint, which may recurse.
            // Last 0 and new 100000 encodes at 50000 and then at 100000. Only the outermost call
            // recycles the buffer.
            insertDepth++;
            offer(data, imgWidth, imgHeight, orientation, (lastPTS + pts) / 2);
            insertDepth--;
        }
        super.offer(data, imgWidth, imgHeight, orientation, pts);
        // fillPicture encodes the inherited scaleOutData after super.offer has run with this
        // frame, not the raw input array.
        fillPicture(scaleOutData, pts);
        lastPTS = pts;
        if (insertDepth == 0) {
            mCallback.recycleVideoData(data);
        }
    }

    private void checkBufferSize() {
        // The backlog rule matches the other encoder: more queued than one second of frames with
        // quality above 1 triggers a restart one quality step lower at currentBitrate.
        if (getEncoderBufferSize() > mParams.getFrameRate() && quality > 1) {
            stopEncoder();
            quality--;
            Log.d(TAG, "restart encoder:" + quality);
            startEncoder(mParams.getMode(), mParams.getFrameRate(), mParams.getFrameIInterval(),
                    currentBitrate,
                    mParams.isLandscape() ? mParams.getFrameWidth() : mParams.getFrameHeight(),
                    mParams.isLandscape() ? mParams.getFrameHeight() : mParams.getFrameWidth(),
                    quality);
        }
    }

    private static void onDataEncode(Object weakThiz, int type,
                                     byte[] data, long encodePTS, long encodeDTS) {
        if (weakThiz == null) return;
        AvcSoftEncoderBak encoder = ((WeakReference<AvcSoftEncoderBak>) weakThiz).get();

        if (encoder.mCallback != null) {
            // Every output is checked here, with no end-of-stream exception: a non-increasing DTS
            // becomes the last DTS plus 1000.
            if (encoder.lastDTS >= encodeDTS) {
                Log.e(TAG, "invalid encode pts: " + encoder.lastDTS + " >= " + encodeDTS);
                encodeDTS = encoder.lastDTS + 1000;
            }
            encoder.lastDTS = encodeDTS;
            encoder.mCallback.onVideoEncode(type, data.length, data, encodePTS, encodeDTS);
        }
    }

    /**
     * The argument is scaled by 1024 and stored so that later quality restarts keep the new rate.
     */
    public void resetBitrate(int bitrate) {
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
