package com.valrirel.fangyan.core.shooting.jni;

import com.dravilix.encoder.device.MuxerController;

/**
 * The muxer of the native muxer library: an MP4 file for a file path, FLV over RTMP for an
 * rtmp:// URL, written on a sending thread of its own. Frames and audio are queued with their
 * MediaCodec flags (1 key frame, 2 codec config: SPS/PPS or the AAC config) and timestamps in
 * microseconds. The controller passed to start_ is called back with onStarted, onMuxSuccess,
 * onUploadSpeed, onError, notifyBufferOverflow and onFinished.
 */
public class NativeMuxer {
    static {
        // The natives below live in the muxer library, which RecorderJni loads.
        RecorderJni.getInstance();
    }

    private long mNativeContext;

    public native boolean setParameters_(Parameters parameters);

    /**
     * encoderMode (hardware 0, software 1) takes no part: the muxer takes SPS/PPS from a codec
     * config buffer or, as the software encoder sends them, from the first key frame.
     */
    public native boolean start_(MuxerController controller, int encoderMode);

    public native void stop_();

    /**
     * streamIndex names the audio stream; the muxer writes one audio stream.
     */
    public native boolean sendAudioData_(int flags, int size, byte[] data, long pts, long dts,
                                         int streamIndex);

    public native boolean sendFrameData_(int flags, int size, byte[] data, long pts, long dts);

    /**
     * The time span of what is queued and not yet sent, in milliseconds.
     */
    public native int getBufferMs();

    /**
     * Drops what is queued: the video frames only, or audio and video.
     */
    public native void dropFrames(boolean videoOnly);
}
