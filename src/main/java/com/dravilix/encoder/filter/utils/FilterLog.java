/*
 * Static pass-throughs to android.util.Log's error and warning levels, with tag and message
 * unchanged.
 */
package com.dravilix.encoder.filter.utils;

import android.util.Log;

/**
 * The filters' log, onto android.util.Log.
 */
public class FilterLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
