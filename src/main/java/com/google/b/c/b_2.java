package com.google.b.c;

import com.google.zxing.common.BitMatrix;

/**
 * A square bit matrix read as (x, y); hands each call on to zxing's BitMatrix.
 */
public final class b_2 {
    private final BitMatrix a;

    public b_2(BitMatrix bits) {
        this.a = bits;
    }

    public int f() {
        return a.getWidth();
    }

    public int g() {
        return a.getHeight();
    }

    public boolean a(int x, int y) {
        return a.get(x, y);
    }

    public void d(int x, int y) {
        a.flip(x, y);
    }
}
