/*
 * Abstract base for MediaCodec encoders, video or audio, that leaves the format, track kind and
 * buffer handling to subclass hooks. initCodec creates, configures and starts the codec. offer
 * then passes each frame through frame-rate adjustment and, under a lock, drains ready output
 * before queueing the new input. Video tracks may drop frames when a FrameDiscarder decides so, or
 * queue one extra frame at the midpoint of a large timestamp gap. release queues end of stream,
 * drains until the codec reports it, and frees the codec under the same lock.
 */
package com.dravilix.encoder.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.encoder.codec.callback.VideoCallback;
import com.dravilix.encoder.effect.FrameDiscarder;
import com.dravilix.encoder.entity.EncodeConfig;
import com.dravilix.encoder.utils.ColorFormatUtil;
import com.dravilix.encoder.utils.FrameCounter;

import java.nio.ByteBuffer;

public abstract class BaseEncoder {
    private static final boolean VERBOSE = false;
    private static final String TAG = "YfBaseEncoder";

    /**
     * Its recycle receives the frames that dropOrInsertFrame drops.
     */
    protected VideoCallback mEncoderCallback;
    protected MediaCodec mEncoder;
    protected MediaFormat mFormat;
    protected boolean mOutputDone;
    protected EncodeConfig mParams;
    protected ByteBuffer[] encoderInputBuffers;
    protected ByteBuffer[] encoderOutputBuffers;
    /**
     * lastDTS is the presentation time of the last drained output and lastPTS that of the last
     * queued input. lastPTS returning to -1 after an exception turns off the drop and insert
     * checks until a frame is queued again.
     */
    protected long lastDTS = -1;
    protected long lastPTS = -1;
    private MediaCodec.BufferInfo mBufferInfo;
    private int inputCount;
    private int outputCount;
    private ByteBuffer encodedData;
    private boolean resetFrameDiscarder;
    private boolean mEnableInsertFrame;
    private boolean mEnableDropFrame;
    /**
     * Set while a frame is queued once more at the midpoint, so its data is recycled only by the
     * frame's own pass.
     */
    protected boolean insertingFrame;
    private FrameCounter mFrameCounter;

    /**
     * Lock object that keeps offerInternal and release from using the codec at the same time.
     */
    private final byte[] mCodecLock = new byte[0];
    /**
     * The defaults give a 66,666 microsecond maximum and a 33,333 microsecond minimum gap between
     * frames (1000000/15 and 1000000/30).
     */
    private int mMaxFramesPerSec = 30;
    private int mMinFramesPerSec = 15;
    private int mMaxFrameCost = 1000000 / mMinFramesPerSec;
    private int mMinFrameCost = 1000000 / mMaxFramesPerSec;
    private FrameDiscarder mFrameDiscarder;

    public BaseEncoder(EncodeConfig params) {
        mParams = params;
        // Frame adjustment is on only for video tracks whose config allows it. isVideoTrack runs
        // here during construction, before subclass fields are initialised, so its result must not
        // depend on them.
        mEnableDropFrame = mEnableInsertFrame = !mParams.isFrameAdjustDisabled() && isVideoTrack();
        mFrameCounter = FrameCounter.getInstance();
    }

    /**
     * Order matters: the format must exist before configure, and configure and the
     * beforeCodecStart hook must run before start. Buffers can only be fetched after start.
     * Throws IllegalStateException when no encoder could be created and configured.
     */
    public void initCodec() {
        // If creation fails, mEncoder stays null, so configEncoder fails and the exception below
        // is thrown.
        try {
            mEncoder = MediaCodec
                    .createEncoderByType(isVideoTrack() ? mParams.getVideoMime() : mParams.getAudioMime());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        mFormat = createMediaFormat();
        if (!configEncoder()) {
            // Nothing can start: the codec is released and the caller is told.
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            throw new IllegalStateException("encoder could not be created or configured");
        }
        beforeCodecStart();
        mEncoder.start();
        encoderInputBuffers = mEncoder.getInputBuffers();
        encoderOutputBuffers = mEncoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();
    }

    protected abstract MediaFormat createMediaFormat();

    /**
     * Returns false instead of throwing when the codec rejects mFormat or mEncoder is null.
     */
    public boolean configEncoder() {
        boolean ret = false;
        try {
            mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            ret = true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    protected abstract boolean isVideoTrack();

    protected void beforeCodecStart() {
    }

    /**
     * Only frames that dropOrInsertFrame keeps reach the codec; a dropped frame has already been
     * recycled.
     */
    public void offer(byte[] data, int imgLength, long timestamp) {
        if (dropOrInsertFrame(data, imgLength, timestamp)) {
            offerInternal(data, imgLength, timestamp);
        }
    }

    protected void offerInternal(byte[] data, int imgLength, long timestamp) {
        synchronized (mCodecLock) {
            // Ready output is passed on before the new frame is queued.
            drainOutputBuffer(false);
            feedInputBuffer(data, imgLength, timestamp, 0);
        }
    }

    /**
     * Returns false only when the frame is dropped. Before the first frame is queued (lastPTS of
     * -1), nothing is dropped or inserted.
     */
    protected boolean dropOrInsertFrame(byte[] data, int dataLength, long timestamp) {
        // process drop frame
        if (mEnableDropFrame && mFrameCounter.hasFps()) {
            // Created lazily once FrameCounter reports an fps, and given new settings on the first
            // frame after setMaxFPS.
            if (mFrameDiscarder == null) {
                mFrameDiscarder = new FrameDiscarder(mMaxFramesPerSec, mFrameCounter.getFps());
            }
            if (resetFrameDiscarder) {
                mFrameDiscarder.setFrameInfo(mMaxFramesPerSec, mFrameCounter.getFps());
                resetFrameDiscarder = false;
            }
        }
        if (lastPTS != -1) {
            // Only a frame later than the last queued one can be dropped.
            if (mEnableDropFrame && timestamp > lastPTS && mFrameDiscarder != null && mFrameDiscarder.shouldDiscard()) {
                Log.w(
                        TAG,
                        "compactly pts:" + timestamp + "," + lastPTS + ","
                                + mMinFrameCost);
                mEncoderCallback.recycle(data);
                return false;
            }
            if (mEnableInsertFrame) {
                // With the default limit of 66,666: lastPTS 1,000,000 and timestamp 1,100,000
                // differ by 100,000. The same data is therefore queued first at 1,050,000 and
                // then, by the caller, at 1,100,000.
                if (timestamp - lastPTS > mMaxFrameCost) {
                    Log.w(TAG, "sparse pts:" + timestamp + "," + lastPTS + ","
                            + mMaxFrameCost);
                    // insert the frame once more at the midpoint timestamp
                    insertingFrame = true;
                    offerInternal(data, dataLength, (lastPTS + timestamp) / 2);
                    insertingFrame = false;
                }
            }
        }
        return true;
    }

    public void enableDropFrame(boolean enable) {
        mEnableDropFrame = enable;
    }

    public void enableInsertFrame(boolean enable) {
        mEnableInsertFrame = enable;
    }

    /**
     * mMinFrameCost only appears in logs; the new maximum reaches the discarder through
     * resetFrameDiscarder. A value of 0 throws ArithmeticException.
     */
    public void setMaxFPS(int max) {
        mMaxFramesPerSec = max;
        mMinFrameCost = 1000000 / mMaxFramesPerSec;
        resetFrameDiscarder = true;
        Log.d(
                TAG,
                "set max fps:" + mMaxFramesPerSec + "," + mMinFrameCost + ","
                        + mEnableDropFrame);
    }

    /**
     * Changes only the gap above which a frame is inserted, e.g. 10 gives 100,000 microseconds. A
     * value of 0 throws ArithmeticException.
     */
    public void setMinFPS(int min) {
        mMinFramesPerSec = min;
        mMaxFrameCost = 1000000 / mMinFramesPerSec;
        Log.d(
                TAG,
                "set min fps:" + mMinFramesPerSec + "," + mMaxFrameCost + ","
                        + mEnableDropFrame);
    }

    /**
     * A length of 0 queues an empty buffer carrying the flags at pts 0, which is how release()
     * sends end of stream. Positive lengths always return true, and onInputBufferConsumed runs
     * even after an exception, except for an inserted frame.
     */
    public boolean feedInputBuffer(byte[] data, int length, long timestamp,
                                   int flags) {
        try {
            if (length == 0) {
                // Blocks until an input buffer is free.
                int inputBufferId = mEncoder.dequeueInputBuffer(-1);
                if (inputBufferId >= 0) {
                    Log.e(TAG, "queue end of stream input buffer !");
                    mEncoder.queueInputBuffer(inputBufferId, 0, 0, 0L, flags);
                    return true;
                } else {
                    Log.e(TAG, "queue input buffer time out!");
                    return false;
                }
            }

            // A negative length queues nothing but is still reported as consumed.
            if (length > 0) {
                int inputBufferId = mEncoder.dequeueInputBuffer(-1);
                if (inputBufferId >= 0) {
                    ByteBuffer inBuffer = encoderInputBuffers[inputBufferId];
                    inBuffer.clear();
                    int inBuffCap = inBuffer.capacity();
                    if (length <= inBuffCap) {
                        inBuffer.put(data, 0, length);
                        mEncoder.queueInputBuffer(inputBufferId, 0, length,
                                timestamp, flags);

                        inputCount++;
                        lastPTS = timestamp;
                    } else {
                        Log.d(TAG, "inBuffCap:" + inBuffCap + ",length:"
                                + length);
                        // data larger than the input buffer is truncated to its capacity
                        inBuffer.put(data, 0, inBuffCap);
                        mEncoder.queueInputBuffer(inputBufferId, 0, inBuffCap,
                                timestamp, flags);

                        inputCount++;
                        lastPTS = timestamp;
                    }
                }
            }
        } catch (Throwable t) {
            ThrowableExtension.printStackTrace(t);
            lastPTS = -1;
        }
        // release passes null data here, so onInputBufferConsumed must accept null.
        if (!insertingFrame) {
            onInputBufferConsumed(data);
        }
        return true;
    }

    protected abstract void onInputBufferConsumed(byte[] data);

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int drainOutputBuffer(boolean isForce) {
        try {
            int outputBufferId;
            while (true) {
                outputBufferId = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);
                if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!isForce || mOutputDone) {
                        if (isForce) {
                            Log.d(TAG, "handle end of stream");
                        }
                        break;
                    }
                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached array is replaced so that later indices refer to the codec's
                    // current buffers.
                    encoderOutputBuffers = mEncoder.getOutputBuffers();
                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    Log.d(TAG, "encoder output format changed: " + newFormat);
                } else if (outputBufferId < 0) {
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: "
                            + outputBufferId);
                    // let's ignore it
                } else {
                    encodedData = encoderOutputBuffers[outputBufferId];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer "
                                + outputBufferId + " was null");
                    }
                    // Position and limit frame the valid bytes, so the subclass reads exactly
                    // info.size bytes starting at info.offset; empty buffers skip the callback.
                    if (mBufferInfo.size != 0) {
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                        onOutputBufferDrained(encodedData, mBufferInfo);
                        lastDTS = mBufferInfo.presentationTimeUs;
                        outputCount++;
                    }
                    // Released only after onOutputBufferDrained returns, so the subclass must
                    // finish with the buffer or copy it before returning.
                    mEncoder.releaseOutputBuffer(outputBufferId, false);
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // mOutputDone is set only on a forced drain; an unforced one returns -1
                        // and leaves it clear, so release still sends end of stream.
                        if (!isForce) {
                            Log.w(TAG, "reached end of stream unexpectedly");
                        } else {
                            mOutputDone = true;
                        }
                        return -1;
                    }
                }
            }
            return outputBufferId;
        } catch (Exception e) {
            Log.d(TAG, "drain output exception");
            ThrowableExtension.printStackTrace(e);
            lastDTS = -1;
            return -10086;
        }
    }

    protected abstract void onOutputBufferDrained(ByteBuffer buffer,
                                                  MediaCodec.BufferInfo info);

    public boolean isOutputDone() {
        return mOutputDone;
    }

    public void signalEndOfStream() {

    }

    public void resetBitrate(int bitrate) {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void release() {
        Log.d(TAG, "releasing encoder objects");
        try {
            if (mEncoder != null) {
                // Holding the lock makes a concurrent offer wait. Feeding end of stream is retried
                // until it returns true; its timestamp argument has no effect, because length 0
                // queues at pts 0.
                synchronized (mCodecLock) {
                    if (!mOutputDone) {
                        while (!feedInputBuffer(null, 0, lastPTS,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                        }
                        drainOutputBuffer(true);
                    }
                    // An exception from stop or release is only logged and leaves mEncoder set.
                    mEncoder.stop();
                    mEncoder.release();
                    mEncoder = null;
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public static boolean testHevcCodec() {
        // A negative color format returns false without creating a codec; otherwise the probe runs
        // at 640x368, 20 fps and 600,000 bps.
        int colorFormat = ColorFormatUtil.getColorFormat(true);
        if (colorFormat >= 0) {
            return testHevcCodec(
                    width, height, frameRate, bitRate, colorFormat);
        }
        return false;
    }

    /**
     * Read by testHevcCodec(); static initialisation finishes before that method can run, so their
     * place after it does not matter.
     */
    private static int width = 640;
    private static int height = 368;
    private static int frameRate = 20;
    private static int bitRate = 600000;

    /**
     * Returns true only if an HEVC encoder can be created, configured and started; it is then
     * stopped and released, and errors there do not change the result.
     */
    private static boolean testHevcCodec(int width, int height, int frameRate,
                                         int bitRate, int colorFormat) {
        MediaCodec encoder = null;
        MediaFormat format;
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            if (encoder != null) {
                encoder.release();
            }
            return false;
        }
        try {
            encoder.stop();
            encoder.release();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return true;
    }
}
