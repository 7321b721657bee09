/*
 * Maps the link kit's levels onto android.util.Log: log writes at info, debug at debug, warn at
 * warning and error at error.
 */
package com.dravilix.yflinkkit.network;

import android.util.Log;

/**
 * The link kit's log, onto android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
