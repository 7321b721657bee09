package com.google.b.i.a;

/**
 * Format information: 5 data bits (error correction level, then the data mask reference) with 10
 * BCH bits, masked with 0x5412.
 */
final class FormatInformation {
    private final int dataMask;

    private FormatInformation(int dataMask) {
        this.dataMask = dataMask;
    }

    /**
     * Decodes the two readings of the format information; up to 3 wrong bits are corrected.
     * Returns null when neither reading is that close to a valid word.
     */
    static FormatInformation decodeFormatInformation(int maskedFormatInfo1, int maskedFormatInfo2) {
        int bestData = -1;
        int bestDistance = 4;
        for (int data = 0; data < 32; data++) {
            int word = bchWord(data, 0x537) ^ 0x5412;
            int distance = Math.min(Integer.bitCount(word ^ maskedFormatInfo1), Integer.bitCount(word ^ maskedFormatInfo2));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestData = data;
            }
        }
        return bestData < 0 ? null : new FormatInformation(bestData & 7);
    }

    /**
     * The word of data followed by its BCH remainder for the generator polynomial.
     */
    static int bchWord(int data, int generator) {
        int degree = 31 - Integer.numberOfLeadingZeros(generator);
        int remainder = data << degree;
        for (int bit = 31 - Integer.numberOfLeadingZeros(remainder); bit >= degree; bit--) {
            if ((remainder >>> bit & 1) != 0) {
                remainder ^= generator << (bit - degree);
            }
        }
        return data << degree | remainder;
    }

    int getDataMask() {
        return dataMask;
    }
}
