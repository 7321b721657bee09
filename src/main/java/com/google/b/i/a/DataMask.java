package com.google.b.i.a;

import com.google.zxing.common.BitMatrix;

/**
 * Eight mask predicates indexed 0–7. The private constructor limits subclasses to the nested ones.
 */
abstract class DataMask {
    private static final DataMask[] DATA_MASKS = new DataMask[]{new DataMask000(), new DataMask001(), new DataMask010(), new DataMask011(), new DataMask100(), new DataMask101(), new DataMask110(), new DataMask111()};

    abstract boolean isMasked(int i, int j);

    final void unmaskBitMatrix(BitMatrix bits, int dimension) {
        for (int i = 0; i < dimension; i++) {
            for (int j = 0; j < dimension; j++) {
                // The predicate is tested at (i, j), but flip is called with (j, i).
                if (isMasked(i, j)) {
                    bits.flip(j, i);
                }
            }
        }
    }

    static DataMask forReference(int reference) {
        // Any index outside 0–7 throws IllegalArgumentException.
        if (reference < 0 || reference > 7) {
            throw new IllegalArgumentException();
        }
        return DATA_MASKS[reference];
    }

    private DataMask() {
    }

    private static final class DataMask111
            extends DataMask {
        private DataMask111() {
        }

        @Override
        boolean isMasked(int i, int j) {
            // + binds tighter than &, so this tests whether (i + j) mod 2 plus i·j mod 3 is even.
            return (((i + j & 0x1) + i * j % 3 & 0x1) == 0);
        }
    }

    private static final class DataMask110
            extends DataMask {
        private DataMask110() {
        }

        @Override
        boolean isMasked(int i, int j) {
            int temp = i * j;
            return (((temp & 0x1) + temp % 3 & 0x1) == 0);
        }
    }

    private static final class DataMask101
            extends DataMask {
        private DataMask101() {
        }

        @Override
        boolean isMasked(int i, int j) {
            int temp = i * j;
            // True only when i·j is divisible by 6. For example, i = 2 and j = 3 give 0 + 0.
            return ((temp & 0x1) + temp % 3 == 0);
        }
    }

    private static final class DataMask100
            extends DataMask {
        private DataMask100() {
        }

        @Override
        boolean isMasked(int i, int j) {
            // Integer division groups cells into 2×3 blocks of alternating value.
            return (((i / 2) + (j / 3) & 0x1) == 0);
        }
    }

    private static final class DataMask011
            extends DataMask {
        private DataMask011() {
        }

        @Override
        boolean isMasked(int i, int j) {
            return ((i + j) % 3 == 0);
        }
    }

    private static final class DataMask010
            extends DataMask {
        private DataMask010() {
        }

        @Override
        boolean isMasked(int i, int j) {
            return (j % 3 == 0);
        }
    }

    private static final class DataMask001
            extends DataMask {
        private DataMask001() {
        }

        @Override
        boolean isMasked(int i, int j) {
            return ((i & 0x1) == 0);
        }
    }

    private static final class DataMask000
            extends DataMask {
        private DataMask000() {
        }

        @Override
        boolean isMasked(int i, int j) {
            return (((i + j) & 0x1) == 0);
        }
    }
}
