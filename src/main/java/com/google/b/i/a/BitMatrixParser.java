package com.google.b.i.a;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;

/**
 * Reads header bits and data bytes from a square matrix. The results of readFormatInformation()
 * and readVersion() are cached until setMirror(boolean) clears them.
 */
final class BitMatrixParser {
    private final BitMatrix bitMatrix;
    private FormatInformation parsedFormatInfo;
    private Version parsedVersion;
    private boolean mirrored;

    BitMatrixParser(BitMatrix bitMatrix) throws FormatException {
        int dimension = bitMatrix.getHeight();
        // Accepts only sizes 21, 25, 29, …: at least 21 and one more than a multiple of 4.
        if (dimension < 21 || (dimension & 3) != 1) {
            throw FormatException.getFormatInstance();
        }
        this.bitMatrix = bitMatrix;
    }

    FormatInformation readFormatInformation() throws FormatException {
        int formatInfoBits2;
        if (this.parsedFormatInfo != null) {
            return this.parsedFormatInfo;
        }
        // Each read shifts left, so the first cell read ends up as the highest bit.
        int formatInfoBits1 = 0;
        int i;
        for (i = 0; i < 6; i++) {
            formatInfoBits1 = copyBit(i, 8, formatInfoBits1);
        }

        // Index 6 is skipped in both loops. Six reads, these three, then six more give 15 bits.
        formatInfoBits1 = copyBit(8, 7, copyBit(8, 8, copyBit(7, 8, formatInfoBits1)));

        for (i = 5; i >= 0; i--) {
            formatInfoBits1 = copyBit(8, i, formatInfoBits1);
        }

        int dimension = this.bitMatrix.getHeight();
        formatInfoBits2 = 0;
        // Second reading: 7 cells along one index, then 8 along the other, again 15 bits.
        for (i = dimension - 1; i >= dimension - 7; i--) {
            formatInfoBits2 = copyBit(8, i, formatInfoBits2);
        }
        for (i = dimension - 8; i < dimension; i++) {
            formatInfoBits2 = copyBit(i, 8, formatInfoBits2);
        }

        this.parsedFormatInfo = FormatInformation.decodeFormatInformation(formatInfoBits1, formatInfoBits2);
        if (this.parsedFormatInfo != null) {
            return this.parsedFormatInfo;
        }
        // Reached when decodeFormatInformation returns null, which also leaves nothing cached.
        throw FormatException.getFormatInstance();
    }

    Version readVersion() throws FormatException {
        int provisionalVersion;
        if (this.parsedVersion != null) {
            return this.parsedVersion;
        }
        int dimension = this.bitMatrix.getHeight();

        int versionBits = 0;

        // Example: size 21 gives 1 and size 45 gives 7, so only sizes from 45 up read version
        // bits.
        provisionalVersion = (dimension - 17) / 4;

        if (provisionalVersion > 6) {
            int versionBitsB = 0;
            for (int j = 5; j >= 0; j--) {
                // 6 × 3 = 18 bits. The second copy below reads the same ranges with the two
                // indices swapped.
                for (int i = dimension - 9; i >= dimension - 11; i--) {
                    versionBitsB = copyBit(i, j, versionBitsB);
                }
            }
            Version version = Version.decodeVersionInformation(versionBitsB);
            // A decoded version is kept only if its size matches the matrix.
            if (version != null && version.getDimensionForVersion() == dimension) {
                this.parsedVersion = version;

                return this.parsedVersion;
            }

            // Fall back to the second copy of the version bits.
            for (int i = 5; i >= 0; i--) {
                for (int j = dimension - 9; j >= dimension - 11; j--) {
                    versionBits = copyBit(i, j, versionBits);
                }
            }
            version = Version.decodeVersionInformation(versionBits);
            if (version != null && version.getDimensionForVersion() == dimension) {
                this.parsedVersion = version;

                return this.parsedVersion;
            }
            throw FormatException.getFormatInstance();
        }

        // Below 7 the size alone decides the result, and nothing is cached on this path.
        return Version.getVersionForNumber(provisionalVersion);
    }

    // Shifts the module at (i, j), or (j, i) when mirrored, into acc.
    private int copyBit(int i, int j, int acc) {
        boolean bitIsSet;
        // When mirrored, row and column roles are swapped for every read.
        if (this.mirrored) {
            bitIsSet = this.bitMatrix.get(j, i);
        } else {
            bitIsSet = this.bitMatrix.get(i, j);
        }
        if (bitIsSet) {
            acc = acc << 1 | 0x1;
        } else {
            acc <<= 1;
        }
        return acc;
    }

    byte[] readCodewords() throws FormatException {
        FormatInformation formatInfo = readFormatInformation();
        Version version = readVersion();

        // The matrix is changed in place before any data bit is read. remask() runs the same pass
        // again.
        DataMask dataMask = DataMask.forReference(formatInfo.getDataMask());
        int dimension = this.bitMatrix.getHeight();
        dataMask.unmaskBitMatrix(this.bitMatrix, dimension);

        BitMatrix functionPattern = version.buildFunctionPattern();

        byte[] result = new byte[version.getTotalCodewords()];

        int resultOffset = 0;
        int currentByte = 0;
        int bitsRead = 0;
        boolean readingUp = true;

        // Example for size 21: i takes 20, 18, …, 8, then 6 becomes 5, then 3 and 1, so column 6
        // is never read.
        for (int i = dimension - 1; i > 0; i -= 2) {
            if (i == 6) {
                i--;
            }
            for (int j = 0; j < dimension; j++) {
                // Direction alternates with each column pair, starting from the high end.
                int k = readingUp ? dimension - 1 - j : j;
                for (int count = 0; count < 2; count++) {
                    int column = i - count;

                    if (!functionPattern.get(column, k)) {
                        // Cells set in functionPattern are skipped and don't count toward a byte.
                        bitsRead++;

                        currentByte <<= 1;

                        if (this.bitMatrix.get(column, k)) {
                            currentByte |= 0x1;
                        }

                        // Bits pack highest first. Fewer than 8 bits left over at the end are
                        // dropped.
                        if (bitsRead == 8) {
                            result[resultOffset++] = (byte) currentByte;

                            bitsRead = 0;
                            currentByte = 0;
                        }
                    }
                }
            }

            readingUp = !readingUp;
        }

        // Any byte count other than version.getTotalCodewords() is treated as unreadable.
        if (resultOffset != version.getTotalCodewords()) {
            throw FormatException.getFormatInstance();
        }

        return result;
    }

    void remask() {
        // Without a cached readFormatInformation() result there is no mask to apply.
        if (this.parsedFormatInfo == null)
            return;
        DataMask dataMask = DataMask.forReference(this.parsedFormatInfo.getDataMask());
        int dimension = this.bitMatrix.getHeight();
        dataMask.unmaskBitMatrix(this.bitMatrix, dimension);
    }

    void setMirror(boolean mirror) {
        // Cached results were read in the old orientation and must be read again.
        this.parsedVersion = null;
        this.parsedFormatInfo = null;
        this.mirrored = mirror;
    }

    void mirror() {
        for (int i = 0; i < this.bitMatrix.getWidth(); i++)
            for (int j = i + 1; j < this.bitMatrix.getHeight(); j++) {
                if (this.bitMatrix.get(i, j) != this.bitMatrix.get(j, i)) {
                    this.bitMatrix.flip(j, i);
                    this.bitMatrix.flip(i, j);
                }
            }
    }
}
