package com.youme.voiceengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the voice engine's video mixer: each user's overlay rectangle in the mix and the
 * callback that gets the mixed frames. The in-process channel server carries no remote
 * video, so what is mixed is the local frame alone, handed back as it came in.
 */
public final class l {
    public interface a_2 {
        /** A remote user's frame. */
        void a(String userId, byte[] data, int len, int width, int height, int rotation, long timestamp);

        /** A mixed frame. */
        void a(byte[] data, int len, int width, int height, int rotation, long timestamp);
    }

    private static final Map<String, int[]> overlays = new ConcurrentHashMap<>();
    private static volatile a_2 callback;

    private l() {
    }

    /** Sets the mix size; the local frame is handed back at its own size, so none is kept. */
    public static void a(int width, int height) {
    }

    /** Places userId's picture at x, y with z-order z and size width x height. */
    public static void a(String userId, int x, int y, int z, int width, int height) {
        overlays.put(userId, new int[]{x, y, z, width, height});
    }

    /** Removes userId's picture from the mix. */
    public static void a(String userId) {
        overlays.remove(userId);
    }

    public static void a(a_2 videoCallback) {
        callback = videoCallback;
    }

    /** The stand-in's own: userId's overlay {x, y, z, width, height}, or null. */
    public static int[] overlay(String userId) {
        return overlays.get(userId);
    }

    static void mixLocal(byte[] data, int len, int width, int height, int rotation, long timestamp) {
        a_2 cb = callback;
        if (cb != null) {
            cb.a(data, len, width, height, rotation, timestamp);
        }
    }
}
