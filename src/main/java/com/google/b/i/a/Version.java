package com.google.b.i.a;

import com.google.zxing.common.BitMatrix;

/**
 * A QR version; zxing's Version holds the tables.
 */
final class Version {
    private final com.google.zxing.qrcode.decoder.Version version;

    private Version(com.google.zxing.qrcode.decoder.Version version) {
        this.version = version;
    }

    static Version getVersionForNumber(int versionNumber) {
        return new Version(com.google.zxing.qrcode.decoder.Version.getVersionForNumber(versionNumber));
    }

    /**
     * Decodes the 18 version bits (6 data bits, 12 BCH bits) of versions 7 to 40; up to 3 wrong
     * bits are corrected. Returns null when no version is that close.
     */
    static Version decodeVersionInformation(int versionBits) {
        int bestVersion = 0;
        int bestDistance = 4;
        for (int version = 7; version <= 40; version++) {
            int distance = Integer.bitCount(FormatInformation.bchWord(version, 0x1F25) ^ versionBits);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestVersion = version;
            }
        }
        return bestVersion == 0 ? null : getVersionForNumber(bestVersion);
    }

    int getTotalCodewords() {
        return version.getTotalCodewords();
    }

    int getDimensionForVersion() {
        return version.getDimensionForVersion();
    }

    /**
     * Marks the modules that carry no data: finder patterns with separators and format
     * information, alignment patterns, timing patterns and, from version 7, version information.
     */
    BitMatrix buildFunctionPattern() {
        int dimension = getDimensionForVersion();
        BitMatrix bits = new BitMatrix(dimension);
        bits.setRegion(0, 0, 9, 9);
        bits.setRegion(dimension - 8, 0, 8, 9);
        bits.setRegion(0, dimension - 8, 9, 8);
        int[] centers = version.getAlignmentPatternCenters();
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
        if (version.getVersionNumber() > 6) {
            bits.setRegion(dimension - 11, 0, 3, 6);
            bits.setRegion(0, dimension - 11, 6, 3);
        }
        return bits;
    }
}
