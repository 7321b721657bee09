package com.dravilix.encoder.utils;

import java.util.Arrays;

public final class ByteArrayUtils {

    private ByteArrayUtils() {
    }

    /** A new array with length bytes of array from offset on. */
    public static byte[] copyOf(byte[] array, int offset, int length) {
        return Arrays.copyOfRange(array, offset, offset + length);
    }
}
