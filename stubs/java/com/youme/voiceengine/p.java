package com.youme.voiceengine;

/**
 * Stand-in: the voice engine's audio frame callback (set through b_2.a): the mixed audio, and
 * each remote user's audio.
 */
public interface p {
    void a(byte[] data, int len, long timestamp);

    void a(String userId, byte[] data, int len, long timestamp);
}
