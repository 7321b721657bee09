package com.youme.voiceengine.a;

import android.content.Context;

/**
 * Stand-in: the voice engine's loader. The engine here is plain Java, so there is no library to
 * load (a) and no context to keep (b) or release (a()).
 */
public final class c {
    private c() {
    }

    public static void a(String libraryName) {
    }

    public static void b(Context appContext) {
    }

    public static void a() {
    }
}
