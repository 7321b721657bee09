package com.google.a.a.a.a.a;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Stand-in: the desugar runtime's ThrowableExtension under its shrunk name; b hands on to it.
 */
public final class a_2 {

    private a_2() {
    }

    public static void b(Throwable throwable) {
        ThrowableExtension.printStackTrace(throwable);
    }
}
