package com.dravilix.encoder.entity;

import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.widget.AudioPtsSource;
import com.dravilix.encoder.widget.VideoPtsSource;

/**
 * Hands out microsecond presentation timestamps for video and audio frames. Each comes from its
 * source if one is set, otherwise from the time elapsed since the first frame.
 */
public class RecorderPts {
    private long lastVideoPts;
    private long lastAudioPts;
    private long videoPts;
    private long audioPts;

    private VideoPtsSource videoPtsSource;
    private AudioPtsSource audioPtsSource;

    private static float audioDurationUs = 0;
    private static float frameDurationUs = 0;

    private static final String TAG = "Yf_RecorderPTS";

    private long startTimeUs = 0;
    private long audioBaseUs = 0;

    private long frame0TimeUs = 0;
    private static boolean needsInit = true;
    private int audioCount = 0;
    private int frameCount = 0;
    private boolean frameLimitReached = false;
    private long lastSampleUs = 0;

    private float videoPtsOffset;
    private float audioPtsOffset;


    /**
     * Static and one-shot for the whole process. A second call, or a non-positive byte count,
     * returns false and leaves both durations as they are. Example: a 1024-byte buffer gives
     * 1e6 * 1024 / 2 / 48000 ≈ 10666.7 us.
     */
    public static final boolean initDurations(float bufferBytes) {
        if (!needsInit || bufferBytes <= 0) return false;

        audioDurationUs = 1e6f * bufferBytes / 2 / Constants.AUDIO_SAMPLE_RATE;
        // 41666 is 1e6 / 24 with the fraction dropped.
        frameDurationUs = 41666.0f;
        Log.w(TAG, "init audio duration: " + audioDurationUs);
        Log.w(TAG, "init frame duration: " + frameDurationUs);

        needsInit = false;
        return true;
    }


    /**
     * reset() may set the last PTS values to -1, so the start value has to be assigned after it.
     */
    public final void setStartPts(long startPts) {
        reset();
        lastVideoPts = startPts;
        lastAudioPts = startPts;
    }

    public final void reset() {
        audioPtsOffset = 0;
        videoPtsOffset = 0;
        // Only logStats reads this value.
        startTimeUs = System.nanoTime() / 1000;
        audioBaseUs = 0;
        frame0TimeUs = 0;
        audioCount = 0;
        frameCount = 0;
        frameLimitReached = false;
        lastSampleUs = 0;

        // keep the last PTS only for sources whose continuity check is 2
        if (videoPtsSource == null || videoPtsSource.getContinuityCheck() != 2) {
            lastVideoPts = -1;
        }
        if (audioPtsSource == null || audioPtsSource.getContinuityCheck() != 2) {
            lastAudioPts = -1;
        }
    }

    /**
     * The first call after reset stamps frame 0, so it returns about 0. Video and audio without
     * sources share this counter, so whichever asks first sets the zero point.
     */
    private final long getFrameElapsedUs() {
        if (frameCount == 0) {
            synchronized (this) {
                frame0TimeUs = System.nanoTime() / 1000;
                Log.v(TAG, "frame 0 time =" + frame0TimeUs);
            }
        }
        frameCount++;

        return ((System.nanoTime() / 1000) - frame0TimeUs);
    }

    /**
     * Set the source for video PTS.
     */
    public final void setVideoPtsSource(VideoPtsSource source) {
        videoPtsSource = source;
    }

    /**
     * Set the source for audio PTS.
     */
    public final void setAudioPtsSource(AudioPtsSource source) {
        audioPtsSource = source;
    }


    /**
     * Gets the PTS in microseconds for the next video frame. Unless the
     * source's continuity check is 0, the PTS is kept greater than the
     * previous one.
     */
    public final long getVideoPts() {
        videoPts =  (videoPtsSource == null ? getFrameElapsedUs()
                : videoPtsSource.getVideoPts());

        if (videoPts <= lastVideoPts && (videoPtsSource == null || videoPtsSource.getContinuityCheck() != 0)) {
            Log.e(TAG, "video pts is smaller than last:"+videoPts + ","+lastVideoPts);
            // Moves the PTS 1 ms past the previous one so the output stays strictly increasing.
            // Without a source this check always applies.
            videoPts = lastVideoPts + 1000;
        }
        lastVideoPts = videoPts;

        return videoPts;
    }

    /**
     * Gets the PTS in microseconds for the next audio frame. Unless the
     * source's continuity check is 0, the PTS is kept greater than the
     * previous one.
     */
    public final long getAudioPts() {
        audioPts = (audioPtsSource == null ? getFrameElapsedUs() : audioPtsSource.getAudioPts());

        if (audioPts <= lastAudioPts && (audioPtsSource == null || audioPtsSource.getContinuityCheck() != 0)) {
            audioPts = lastAudioPts + 1000;
        }
        lastAudioPts = audioPts;

        return audioPts;
    }


    public final void logStats() {
        long now = System.nanoTime() / 1000;
        Log.v(TAG, "record time: now=" + now + " start=" + startTimeUs + " duration=" + (now - startTimeUs));
        Log.v(TAG, "audio data count: " + audioCount);
        Log.v(TAG, "frame data count: " + frameCount);
    }
}
