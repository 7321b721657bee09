package com.google.b.i.a;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;

/**
 * Reads header bits and data bytes from a square matrix. The results of a() and b() are cached
 * until a(boolean) clears them.
 */
final class a_2 {
    private final BitMatrix a;
    private g c_3;
    private j b;
    private boolean d;


    a_2(BitMatrix bitMatrix) throws FormatException {
        int dimension = bitMatrix.getHeight();
        // Accepts only sizes 21, 25, 29, …: at least 21 and one more than a multiple of 4.
        if (dimension < 21 || (dimension & 3) != 1) {
            throw FormatException.getFormatInstance();
        }
        this.a = bitMatrix;
    }


    g a() throws FormatException {
        int formatInfoBits2;
        if (this.c_3 != null) {


            return this.c_3;
        }
        // Each read shifts left, so the first cell read ends up as the highest bit.
        int formatInfoBits1 = 0;
        int i;
        for (i = 0; i < 6; i++) {
            formatInfoBits1 = a(i, 8, formatInfoBits1);
        }


        // Index 6 is skipped in both loops. Six reads, these three, then six more give 15 bits.
        formatInfoBits1 = a(8, 7, a(8, 8, a(7, 8, formatInfoBits1)));


        for (i = 5; i >= 0; i--) {
            formatInfoBits1 = a(8, i, formatInfoBits1);
        }

        int dimension = this.a.getHeight();
        formatInfoBits2 = 0;
        // Second reading: 7 cells along one index, then 8 along the other, again 15 bits.
        for (i = dimension - 1; i >= dimension - 7; i--) {
            formatInfoBits2 = a(8, i, formatInfoBits2);
        }
        for (i = dimension - 8; i < dimension; i++) {
            formatInfoBits2 = a(i, 8, formatInfoBits2);
        }

        this.c_3 = g.b(formatInfoBits1, formatInfoBits2);
        if (this.c_3 != null) {


            return this.c_3;
        }
        // Reached when g.b returns null, which also leaves nothing cached.
        throw FormatException.getFormatInstance();
    }


    j b() throws FormatException {
        int provisionalVersion;
        if (this.b != null) {


            return this.b;
        }
        int dimension = this.a.getHeight();

        int versionBits = 0;


        // Example: size 21 gives 1 and size 45 gives 7, so only sizes from 45 up read version
        // bits.
        provisionalVersion = (dimension - 17) / 4;


        if (provisionalVersion > 6) {
            int versionBitsB = 0;
            for (int versionBitsA = 5; versionBitsA >= 0; versionBitsA--) {
                // 6 × 3 = 18 bits. The second copy below reads the same ranges with the two
                // indices swapped.
                for (int versionBitsA5 = dimension - 9; versionBitsA5 >= dimension - 11; versionBitsA5--) {
                    versionBitsB = a(versionBitsA5, versionBitsA, versionBitsB);
                }
            }
            j version = j.c(versionBitsB);
            // A decoded version is kept only if its size matches the matrix.
            if (version != null && version.d() == dimension) {
                this.b = version;


                return this.b;
            }


            // Fall back to the second copy of the version bits.
            for (int versionBitsA5 = 5; versionBitsA5 >= 0; versionBitsA5--) {
                for (int versionBitsC = dimension - 9; versionBitsC >= dimension - 11; versionBitsC--) {
                    versionBits = a(versionBitsA5, versionBitsC, versionBits);
                }
            }
            version = j.c(versionBits);
            if (version != null && version.d() == dimension) {
                this.b = version;


                return this.b;
            }
            throw FormatException.getFormatInstance();
        }

        // Below 7 the size alone decides the result, and nothing is cached on this path.
        return j.b(provisionalVersion);
    }


    // Shifts the module at (i, j), or (j, i) when mirrored, into acc.
    private int a(int i, int j, int acc) {
        boolean mirroredBitIsSet = false;
        // When mirrored, row and column roles are swapped for every read.
        if (this.d) {
            mirroredBitIsSet = this.a.get(j, i);
        } else {
            mirroredBitIsSet = this.a.get(i, j);
        }
        if (mirroredBitIsSet) {
            acc = acc << 1 | 0x1;
        } else {
            acc <<= 1;
        }
        return acc;
    }


    byte[] c() throws FormatException {
        g formatInfo = a();
        j version = b();


        // The matrix is changed in place before any data bit is read. d() runs the same pass
        // again.
        c dataMask = c.a(formatInfo.b());
        int dimension = this.a.getHeight();
        dataMask.a(this.a, dimension);


        BitMatrix functionPattern = version.e();


        byte[] result = new byte[version.c()];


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
                    int i1 = i - count;

                    if (!functionPattern.get(i1, k)) {


                        // Cells set in functionPattern are skipped and don't count toward a byte.
                        bitsRead++;


                        currentByte <<= 1;

                        if (this.a.get(i1, k)) {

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

        // Any byte count other than version.c() is treated as unreadable.
        if (resultOffset != version.c()) {
            throw FormatException.getFormatInstance();
        }


        return result;
    }

    void d() {
        // Without a cached a() result there is no mask to apply.
        if (this.c_3 == null)
            return;
        c dataMask = c.a(this.c_3.b());
        int dimension = this.a.getHeight();
        dataMask.a(this.a, dimension);
    }

    void a(boolean mirror) {
        // Cached results were read in the old orientation and must be read again.
        this.b = null;
        this.c_3 = null;
        this.d = mirror;
    }


    void e() {
        for (int i = 0; i < this.a.getWidth(); i++)
            for (int j = i + 1; j < this.a.getHeight(); j++) {
                if (this.a.get(i, j) != this.a.get(j, i)) {


                    this.a.flip(j, i);
                    this.a.flip(i, j);
                }
            }
    }
}
