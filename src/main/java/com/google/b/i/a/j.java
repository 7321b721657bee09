package com.google.b.i.a;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Version;

/**
 * A QR version; zxing's Version holds the tables.
 */
final class j {
    private final Version a;

    private j(Version version) {
        this.a = version;
    }

    static j b(int versionNumber) {
        return new j(Version.getVersionForNumber(versionNumber));
    }

    /**
     * Decodes the 18 version bits (6 data bits, 12 BCH bits) of versions 7 to 40; up to 3 wrong
     * bits are corrected. Returns null when no version is that close.
     */
    static j c(int versionBits) {
        int bestVersion = 0;
        int bestDistance = 4;
        for (int version = 7; version <= 40; version++) {
            int distance = Integer.bitCount(g.a(version, 0x1F25) ^ versionBits);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestVersion = version;
            }
        }
        return bestVersion == 0 ? null : b(bestVersion);
    }

    int c() {
        return a.getTotalCodewords();
    }

    int d() {
        return a.getDimensionForVersion();
    }

    /**
     * Marks the modules that carry no data: finder patterns with separators and format
     * information, alignment patterns, timing patterns and, from version 7, version information.
     */
    BitMatrix e() {
        int dimension = d();
        BitMatrix bits = new BitMatrix(dimension);
        bits.setRegion(0, 0, 9, 9);
        bits.setRegion(dimension - 8, 0, 8, 9);
        bits.setRegion(0, dimension - 8, 9, 8);
        int[] centers = a.getAlignmentPatternCenters();
        int last = centers.length - 1;
        for (int x = 0; x <= last; x++) {
            for (int y = 0; y <= last; y++) {
                // The three corners where a finder pattern stands get no alignment pattern.
                if (x == 0 && (y == 0 || y == last) || x == last && y == 0) {
                    continue;
                }
                bits.setRegion(centers[x] - 2, centers[y] - 2, 5, 5);
            }
        }
        bits.setRegion(6, 9, 1, dimension - 17);
        bits.setRegion(9, 6, dimension - 17, 1);
        if (a.getVersionNumber() > 6) {
            bits.setRegion(dimension - 11, 0, 3, 6);
            bits.setRegion(0, dimension - 11, 6, 3);
        }
        return bits;
    }
}
