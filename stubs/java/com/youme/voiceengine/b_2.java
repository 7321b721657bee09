package com.youme.voiceengine;

/**
 * Stand-in: the voice engine's audio mixer output. The in-process channel server carries no
 * remote audio, so what is mixed is the local input alone, handed back as it came in.
 */
public final class b_2 {
    private static volatile p callback;

    private b_2() {
    }

    public static void a(p audioCallback) {
        callback = audioCallback;
    }

    static void mixLocal(byte[] data, int len, long timestamp) {
        p cb = callback;
        if (cb != null) {
            cb.a(data, len, timestamp);
        }
    }
}
