package com.google.b;

/**
 * Thrown when a bit matrix can't be read as a QR symbol.
 */
public final class h_2 extends Exception {
    private h_2() {
    }

    public static h_2 a() {
        return new h_2();
    }
}
