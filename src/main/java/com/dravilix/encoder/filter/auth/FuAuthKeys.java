package com.dravilix.encoder.filter.auth;

/**
 * The face engine's licence key. This build holds none, so the engine runs unlicensed.
 */
public class FuAuthKeys {
    public static byte[] getKey() {
        return null;
    }
}
