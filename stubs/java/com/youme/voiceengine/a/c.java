package com.youme.voiceengine.a;

import android.content.Context;

/**
 * Stand-in: the voice engine's loader. The engine here is plain Java, so loading its library
 * only records the name; b keeps the application context until a releases it.
 */
public final class c {
    private static volatile String library;
    private static volatile Context context;

    private c() {
    }

    public static void a(String libraryName) {
        library = libraryName;
    }

    public static void b(Context appContext) {
        context = appContext;
    }

    public static void a() {
        context = null;
    }
}
