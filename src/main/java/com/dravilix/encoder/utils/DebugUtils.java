package com.dravilix.encoder.utils;

/**
 * Checks and caller details for the logs, under the tag set last.
 */
public final class DebugUtils {

    private static String tag = "DebugUtils";

    private DebugUtils() {
    }

    public static void setTag(String t) {
        tag = t;
    }

    /** Throws when the condition does not hold. */
    public static void check(boolean condition) {
        if (!condition) {
            Log.e(tag, "check failed" + callerInfo());
            throw new AssertionError(tag + ": check failed");
        }
    }

    /** The calling thread's name and id, for log lines. */
    public static String callerInfo() {
        Thread t = Thread.currentThread();
        return "@[name=" + t.getName() + ", id=" + t.getId() + "]";
    }
}
