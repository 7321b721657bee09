/*
 * Encodes hello world into QR codes with the zxing encoder and reads them back with
 * BitMatrixParser, checking format, version and codeword count against the encoder's own values.
 * bits() copies the encoded module grid into a BitMatrix, optionally transposed to make the
 * mirrored symbol. Further checks read the version from its second copy and expect refusals for
 * spoiled, blank and wrongly sized matrices.
 */
package com.google.b.i.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

import org.junit.Test;

public class BitMatrixParserTest {

    /**
     * Dark modules (value 1) become set bits; transposed swaps x and y, reflecting the symbol
     * across its diagonal.
     */
    private static BitMatrix bits(QRCode code, boolean transposed) {
        ByteMatrix matrix = code.getMatrix();
        BitMatrix bits = new BitMatrix(matrix.getWidth());
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y) == 1) {
                    bits.set(transposed ? y : x, transposed ? x : y);
                }
            }
        }
        return bits;
    }

    /** Reads mask, version and codewords; the first data codeword holds byte mode and the length's high bits. */
    private static byte[] read(QRCode code, BitMatrixParser parser, int lengthIndex) throws FormatException {
        assertEquals(code.getMaskPattern(), parser.readFormatInformation().getDataMask());
        Version version = parser.readVersion();
        assertEquals(code.getVersion().getTotalCodewords(), version.getTotalCodewords());
        assertEquals(code.getVersion().getDimensionForVersion(), version.getDimensionForVersion());
        byte[] codewords = parser.readCodewords();
        assertEquals(version.getTotalCodewords(), codewords.length);
        // Byte mode puts mode bits 0100 and then an 8-bit count here; 0x40 | 11 >> 4 shifts first,
        // giving 0x40 | 0 = 0x40 for the length 11 of hello world.
        assertEquals(0x40 | 11 >> 4, codewords[0] & 0xFF);
        // The count's low four bits, 11 & 0xF = 11, open the next codeword of the first block.
        assertEquals(11 & 0xF, (codewords[lengthIndex] & 0xF0) >> 4);
        return codewords;
    }

    @Test
    public void readsSymbolsAlsoMirrored() throws Exception {
        // Version 1 holds one block; version 7-L interleaves two, so the next byte of the first
        // block comes third.
        Object[][] cases = {{1, 1}, {7, 2}};
        for (Object[] c : cases) {
            QRCode code = Encoder.encode("hello world", ErrorCorrectionLevel.L,
                    Map.of(EncodeHintType.QR_VERSION, c[0]));
            BitMatrix original = bits(code, false);
            // The parser works on a copy, so original stays the reference that the matrix must
            // equal after remask.
            BitMatrix matrix = original.clone();
            BitMatrixParser parser = new BitMatrixParser(matrix);
            byte[] codewords = read(code, parser, (Integer) c[1]);
            parser.remask();
            assertEquals(original, matrix);

            // The caller's second try: read header bits mirrored, mirror the matrix, read again.
            BitMatrix mirrored = bits(code, true);
            BitMatrixParser mirroredParser = new BitMatrixParser(mirrored);
            mirroredParser.setMirror(true);
            mirroredParser.readFormatInformation();
            mirroredParser.readVersion();
            mirroredParser.mirror();
            // After mirror() the transposed grid equals the original, so the second read must give
            // the same codewords.
            assertEquals(original, mirrored);
            assertArrayEquals(codewords, read(code, mirroredParser, (Integer) c[1]));
        }
    }

    @Test
    public void versionFromSecondCopyAndRefusals() throws Exception {
        QRCode code = Encoder.encode("hello world", ErrorCorrectionLevel.L, Map.of(EncodeHintType.QR_VERSION, 7));
        BitMatrix matrix = bits(code, false);
        // Version 7 gives 17 + 4 * 7 = 45 modules per side.
        int dimension = matrix.getHeight();
        // Spoils the first copy of the version bits; the second still gives the version.
        for (int y = 0; y < 6; y++) {
            matrix.flip(dimension - 10, y);
        }
        assertEquals(code.getVersion().getTotalCodewords(), new BitMatrixParser(matrix).readVersion().getTotalCodewords());

        for (int y = 0; y < 6; y++) {
            // Six flips in the other copy as well; with both copies spoiled, the version is
            // refused.
            matrix.flip(y, dimension - 10);
        }
        expectRefused(() -> new BitMatrixParser(matrix).readVersion());
        // A blank 21-module matrix has no format information to read.
        expectRefused(() -> new BitMatrixParser(new BitMatrix(21)).readFormatInformation());
        // QR sizes run 21, 25, 29 and on (17 + 4 * version): 17 is below the smallest, and 23
        // falls between two sizes.
        expectRefused(() -> new BitMatrixParser(new BitMatrix(17)));
        expectRefused(() -> new BitMatrixParser(new BitMatrix(23)));
    }

    private interface Read {
        void run() throws FormatException;
    }

    /**
     * Passes only if the read throws FormatException; no throw reaches fail(), and any other
     * exception propagates as an error.
     */
    private static void expectRefused(Read read) {
        try {
            read.run();
            fail();
        } catch (FormatException expected) {
        }
    }
}
