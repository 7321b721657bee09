package com.dravilix.encoder.utils;

import android.os.Build;

/**
 * Facts about the device the SDK runs on.
 */
public final class SystemInfo {

    public static final int sdkInt = Build.VERSION.SDK_INT;

    private SystemInfo() {
    }
}
