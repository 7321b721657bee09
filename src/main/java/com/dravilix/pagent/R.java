package com.dravilix.pagent;

public final class R {
    /**
     * String resources.
     */
    public static final class string {
        public static final int app_name = 0x7f0f0022;
    }
}
