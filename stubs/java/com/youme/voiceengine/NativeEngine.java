package com.youme.voiceengine;

/**
 * Stand-in: the voice engine's external frame input. A frame is accepted while the engine is in a
 * channel and goes to the mixers (l, b_2).
 */
public final class NativeEngine {
    private NativeEngine() {
    }

    public static boolean inputVideoFrame(byte[] data, int len, int width, int height, int format,
                                          int rotation, int mirror, long timestamp) {
        if (!api.acceptsInput() || data == null || len <= 0 || len > data.length) {
            return false;
        }
        byte[] frame = new byte[len];
        System.arraycopy(data, 0, frame, 0, len);
        l.mixLocal(frame, len, width, height, rotation, timestamp);
        return true;
    }

    public static boolean inputAudioFrame(byte[] data, int len, long timestamp) {
        if (!api.acceptsInput() || data == null || len <= 0 || len > data.length) {
            return false;
        }
        byte[] frame = new byte[len];
        System.arraycopy(data, 0, frame, 0, len);
        b_2.mixLocal(frame, len, timestamp);
        return true;
    }

    /** Ends the video input; the stand-in keeps no input state between frames. */
    public static void stopInputVideoFrame() {
    }
}
