/*
 * Feeds frames prepared by BaseVideoEncoder into a MediaCodec encoder and hands the encoded output
 * to an OnEncoderCallback. start stores the params through the superclass and creates a started
 * codec. offer throttles frames by timestamp and lets the superclass fill scaleOutData. It then
 * queues that data as one input buffer and drains every output buffer ready at that moment, and
 * stop releases the codec. The color format that first configures successfully is kept in a static
 * index shared by every instance and by detectDstFormat, which maps it to the destination format
 * for the superclass's native conversion.
 */
package com.dravilix.encoder.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.Log;

import java.nio.ByteBuffer;

public class AvcEncoder extends BaseVideoEncoder {

    /**
     * Tried in this order; chosenFormatIndex holds the position of the first one that configures.
     */
    private static final int[] colorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
    };
    /**
     * Static, so once any instance or detectDstFormat finds a working format, later codecs are
     * configured with only that one; -1 means no probe has succeeded yet.
     */
    private static int chosenFormatIndex = -1;
    /**
     * Re-fetched from the codec on every offer rather than kept across calls.
     */
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    /**
     * Allocated once, on the first accepted frame, at width*height*3/2 of the configured frame,
     * e.g. 1,382,400 bytes for 720x1280; each output buffer's bytes are copied here before the
     * callback sees them.
     */
    byte[] encodedBytes;
    ByteBuffer currentOutputBuffer;

    private MediaCodec codec;
    private OnEncoderCallback callback;

    private int inputFrameCount;
    private int outputFrameCount;
    /**
     * Presentation time of the last output buffer handed out, used to keep output timestamps
     * strictly increasing; -1 means none yet.
     */
    private long lastPts;
    /**
     * Input timestamp of the last frame that passed the throttle in offer.
     */
    private long lastOfferPts;
    private boolean started;
    /**
     * Set by a codec-config buffer whose parsed size differs from the configured one; while set,
     * output buffers are released without reaching the callback.
     */
    private boolean videoSizeChanged;

    public AvcEncoder() {
    }

    public AvcEncoder(OnEncoderCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean start(Params params) {
        // A second call while started returns true without touching the codec or the params. If
        // configuration fails, started stays false, so a later call tries again.
        if (!started) {
            super.start(params);

            Log.d("YfAvcEncoder", "start avcEncoder!"+ "width:" + mParams.getFrameWidth() + ",height:" + mParams.getFrameHeight());

            // Reset so that timestamps are only compared within this run.
            lastPts = -1;
            lastOfferPts = -1;

            if (configureCodec(params)) {
                started = true;
            }
        }

        return started;
    }

    @Override
    public boolean stop() {
        Log.d("YfAvcEncoder", "stop avcEncoder!");
        // Always returns true. The frame counters are never reset, so the stop log reports totals
        // across runs.
        if (started) {
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                    Log.e("YfAvcEncoder", "encoder stop finish:" + inputFrameCount + "," + outputFrameCount);
                } catch (IllegalStateException ise) {
                    ThrowableExtension.printStackTrace(ise);
                }

                // Dropped even when stop threw, so the next start builds a fresh codec.
                codec = null;
            }

            started = false;
            lastPts = -1;
            lastOfferPts = -1;
        }
        return true;
    }

    @Override
    public void offer(byte[] data, int imgWidth, int imgHeight, int orientation, long timestamp) {
        if (!started) {
            Log.w("YfAvcEncoder", "encoder is not started");
            return;
        }
        // Throttles by timestamp: a frame less than 33000 microseconds after the last accepted one
        // is recycled unencoded. With the last at 1,000,000, a frame at 1,020,000 is dropped and
        // one at 1,040,000 goes through. A timestamp at or before the last one is not throttled.
        if (timestamp>lastOfferPts&&timestamp-lastOfferPts<33000) {
            callback.recycleVideoData(data);
            return;
        }
        // Fills scaleOutData with the converted, scaled frame that is queued below.
        super.offer(data, imgWidth, imgHeight, orientation, timestamp);

        if (encodedBytes == null) {
            encodedBytes = new byte[mParams.getFrameWidth() * mParams.getFrameHeight() * 3 / 2];
        }

        OnEncoderCallback cb = callback;
        MediaCodec codec = this.codec;

        try {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

            int outDataLength = scaleOutData.length;

            if (outDataLength > 0) {
                // Blocks until an input buffer is free.
                int inputBufferId = codec.dequeueInputBuffer(-1);
                if (inputBufferId >= 0) {
                    ByteBuffer inBuffer = inputBuffers[inputBufferId];
                    inBuffer.clear();
                    int inBuffCap = inBuffer.capacity();
                    if (outDataLength <= inBuffCap) {
                        inBuffer.put(scaleOutData, 0, outDataLength);
                        codec.queueInputBuffer(inputBufferId, 0, outDataLength, timestamp, 0);

                        // Only whole frames are counted; truncated ones below are queued but not
                        // counted.
                        inputFrameCount++;
                    } else {
                        Log.d("YfAvcEncoder", "inBuffCap:" + inBuffCap + ",length:" + outDataLength);
                        // frames larger than the input buffer are truncated to its capacity
                        inBuffer.put(scaleOutData, 0, inBuffCap);
                        codec.queueInputBuffer(inputBufferId, 0, inBuffCap, timestamp, 0);
                    }
                }
            }
            // Recorded even when no input buffer was queued, so the throttle measures from this
            // frame.
            lastOfferPts = timestamp;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Zero timeout: only output that is already ready is drained here; the rest comes out
            // on later offers.
            int outputBufferId = codec.dequeueOutputBuffer(info, 0);
            if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d("YfAvcEncoder", "encoder output format changed: " + codec.getOutputFormat());
            }

            // The caller's frame is handed back once its contents are in the codec, before the
            // output loop runs.
            cb.recycleVideoData(data);

            while (outputBufferId >= 0) {

                // A repeated or earlier output timestamp becomes the last one plus 1000, e.g. last
                // 2,000,000 and new 2,000,000 gives 2,001,000.
                if (lastPts >= info.presentationTimeUs) {
                    Log.e("YfAvcEncoder", "invalid encode pts: " + lastPts + " >= " + info.presentationTimeUs);
                    info.presentationTimeUs = lastPts + 1000;
                }
                lastPts = info.presentationTimeUs;
                currentOutputBuffer = outputBuffers[outputBufferId];
                if (info.size > 0) {
                    currentOutputBuffer.position(info.offset);
                    currentOutputBuffer.get(encodedBytes, 0, info.size);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) { // SPS/PPS
                        int[] videoSizes = new int[] {0, 0};
                        Log.d("YfAvcEncoder", "check null:" + encodedBytes + "," + videoSizes[0] +"," + videoSizes[1]);
                        // Width and height are read back from index 0 and 1 of the array after the
                        // native parse.
                        RecorderJni.getVideoSizeBySps(encodedBytes, videoSizes);
                        Log.d("YfAvcEncoder", "actually output size:" + videoSizes[0] + "," + videoSizes[1]);
                        int actuallyWidth = videoSizes[0];
                        int actuallyHeight = videoSizes[1];
                        // Either orientation of the configured size counts as a match. Any other
                        // size reports a size change and suppresses further output.
                        // A size the SPS parse left at 0 counts as no change.
                        if (actuallyWidth != 0 && actuallyHeight != 0
                                && ((actuallyWidth != mParams.getFrameWidth() && actuallyWidth != mParams.getFrameHeight())
                                || (actuallyHeight != mParams.getFrameHeight() && actuallyHeight != mParams.getFrameWidth()))) {
                            // The callback hears of the new size once per config buffer; the flag
                            // then holds for every following buffer until the next config buffer.
                            cb.onVideoSizeChange(actuallyWidth, actuallyHeight);
                            videoSizeChanged = true;
                        } else {
                            videoSizeChanged = false;
                        }
                    }
                    if (!videoSizeChanged) {
                        // Passes this offer's input timestamp along with the output's own
                        // presentation time, which may belong to an earlier frame.
                        cb.onVideoEncode(info.flags, info.size, encodedBytes, timestamp, info.presentationTimeUs);
                        outputFrameCount++;
                    }
                }

                // Every dequeued buffer is released, whether or not it was delivered.
                codec.releaseOutputBuffer(outputBufferId, false);
                outputBufferId = codec.dequeueOutputBuffer(info, 0);
            }
        } catch (Throwable t) {
            // Any failure while queueing or draining is only logged; lastPts resets so the next
            // output timestamp is taken as it is.
            ThrowableExtension.printStackTrace(t);
            lastPts = -1;
        }
    }

    /**
     * With no format chosen yet, tries each color format in turn and keeps the first that yields a
     * started codec; otherwise it uses the chosen one only. The probing path returns before the
     * log below.
     */
    private boolean configureCodec(Params params) {
        MediaFormat format = buildFormat(params);

        if (chosenFormatIndex < 0) {
            for (int i = 0; i < colorFormats.length; i++) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormats[i]);
                Log.d("YfAvcEncoder", "尝试配置colorformat:" + colorFormats[i]);
                codec = createCodec(format, params);
                if (codec != null) {
                    Log.d("YfAvcEncoder", "配置成功:" + colorFormats[i]);
                    chosenFormatIndex = i;

                    return true;
                }
            }

            return false;
        } else {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormats[chosenFormatIndex]);
            codec = createCodec(format, params);
        }
        Log.d("YfAvcEncoder", ("colorformat:" + colorFormats[chosenFormatIndex] + "," + chosenFormatIndex));


        return codec != null;
    }

    /**
     * Returns a configured and started codec, or null after releasing whatever was created if any
     * step throws.
     */
    private static final MediaCodec createCodec(MediaFormat format, Params params) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(params.getFrameMime());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Throwable t) {
            ThrowableExtension.printStackTrace(t);
            if (codec != null) {
                codec.release();
            }
            codec = null;
        }

        return codec;
    }

    /**
     * When not landscape, width and height are swapped, so a configured 720 by 1280 gives a 1280
     * by 720 format.
     */
    private static MediaFormat buildFormat(Params params) {
        MediaFormat format;
        if (params.isLandscape()) {
            format = MediaFormat.createVideoFormat(params.getFrameMime(), params.getFrameWidth(), params.getFrameHeight());
        }else {
            format = MediaFormat.createVideoFormat(params.getFrameMime(), params.getFrameHeight(), params.getFrameWidth());
        }
        Log.d("YfAvcEncoder", "resolution:" + params.getFrameWidth() + "," + params.getFrameHeight());
        Log.d("YfAvcEncoder", "framerate:" + params.getFrameBitRate() + "," + params.getFrameRate());
        Log.d("YfAvcEncoder", "i interval:" + params.getFrameIInterval());

        // Bit rate is given in thousands, e.g. 800 becomes 800,000; the cast drops any fractional
        // part of the I-frame interval.
        format.setInteger(MediaFormat.KEY_BIT_RATE, params.getFrameBitRate() * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, params.getFrameRate());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int) params.getFrameIInterval());

        return format;
    }

    /**
     * Returns the native destination format for the supported color format:
     * 25 for index 0, 0 for index 1, -1 if neither is supported.
     */
    public static int detectDstFormat() {
        if (chosenFormatIndex == 0) {
            Log.d("YfAvcEncoder", "dst format:25");
            return 25;
        } else if (chosenFormatIndex == 1) {
            Log.d("YfAvcEncoder", "dst format:0");
            return 0;
        } else {
            // With no probe done yet, builds a format from a fresh Params and tries each color
            // format. The first probe codec that works is released at once and only its index is
            // kept, which also fixes the format for later configureCodec calls.
            Params params = new Params();
            MediaFormat format = buildFormat(params);
            MediaCodec codec = null;
            for (int i = 0; i < colorFormats.length; i++) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormats[i]);
                codec = createCodec(format, params);
                if (codec != null) {
                    chosenFormatIndex = i;
                    codec.release();
                    break;
                }
            }
            if (chosenFormatIndex == 0) {
                return 25;
            } else if (chosenFormatIndex == 1) {
                return 0;
            } else {
                Log.e("YfAvcEncoder", "not support COLOR_FormatYUV420Planar and COLOR_FormatYUV420SemiPlanar.");
                return -1;
            }
        }
    }
}
