package com.qiniu.pili.droid.rtcstreaming.util;

import android.util.Log;

/**
 * The RTC module's log: messages below the filter level (an android.util.Log priority, INFO by
 * default) are dropped.
 */
public final class LogUtil {
    private static volatile int logLevel = Log.INFO;

    private LogUtil() {
    }

    public static void setLogLevel(int filterLevel) {
        logLevel = filterLevel;
    }

    public static final class Logger {
        private Logger() {
        }

        public static void debug(String tag, String msg) {
            if (logLevel <= Log.DEBUG) {
                Log.d(tag, msg);
            }
        }

        public static void info(String tag, String msg) {
            if (logLevel <= Log.INFO) {
                Log.i(tag, msg);
            }
        }

        public static void warn(String tag, String msg) {
            if (logLevel <= Log.WARN) {
                Log.w(tag, msg);
            }
        }

        public static void error(String tag, String msg) {
            if (logLevel <= Log.ERROR) {
                Log.e(tag, msg);
            }
        }
    }
}
