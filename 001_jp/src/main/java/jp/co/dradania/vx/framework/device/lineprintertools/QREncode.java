/*
 * Encodes with ZXing's Encoder at error correction level M, using the version and the Encoding's
 * charset as hints, and draws each module as a square of moduleDots dots. getBufSize,
 * getLeftMergin and DevelopQRCode share the same modules and moduleDots arithmetic, so a buf sized
 * with getBufSize always fits.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code of a given version (1 to 40) as a raster image for GS v 0: the image is
 * getBufSize's size[0] bytes wide and lines[0] dot lines high, row after row, each byte 8 dots
 * side by side with the leftmost in the high bit. A module is 4 dots, fewer where the symbol
 * would be wider than 512 dots.
 */
public class QREncode {

    private static final int MAX_DOTS = 512;
    private static final int MODULE_DOTS = 4;
    private static final int PAPER_DOTS = 576;

    private final LinePrinterConvertBase.Encoding mEncoding;

    public QREncode(LinePrinterConvertBase.Encoding encoding) {
        mEncoding = encoding;
    }

    private static int version(int version) {
        // Versions outside 1 to 40 are clamped; 0 becomes 1, and 50 becomes 40.
        return Math.max(1, Math.min(40, version));
    }

    private static int modules(int version) {
        return 17 + 4 * version(version);
    }

    private static int moduleDots(int version) {
        // Version 1 has 21 modules and 512 / 21 = 24, so 4 dots; version 40 has 177 modules and
        // 512 / 177 = 2 dots.
        return Math.max(1, Math.min(MODULE_DOTS, MAX_DOTS / modules(version)));
    }

    /**
     * The image size of a symbol of this version.
     * @param size gets the bytes per dot line
     * @param lines gets the dot lines
     * @return the buffer length DevelopQRCode needs
     */
    public int getBufSize(int version, int[] size, int[] lines) {
        int dots = modules(version) * moduleDots(version);
        // Version 1 gives 84 dots: 11 bytes per line and 84 lines, 924 bytes in all. The last 4
        // bits of each line stay 0.
        size[0] = (dots + 7) / 8;
        lines[0] = dots;
        return size[0] * lines[0];
    }

    /** The dots left of the symbol that centre it on the paper. */
    public int getLeftMergin(int version) {
        // Version 1: (576 - 84) / 2 = 246 dots; the result is kept between 0 and 255.
        return Math.min(255, Math.max(0, (PAPER_DOTS - modules(version) * moduleDots(version)) / 2));
    }

    /**
     * Draws data as a QR code of this version into buf, which is cleared first.
     * @return 0, or -1 when the data does not fit the version or buf is too small
     */
    public int DevelopQRCode(String data, byte[] buf, int version) {
        int[] size = new int[1];
        int[] lines = new int[1];
        if (buf == null || buf.length < getBufSize(version, size, lines)) {
            return -1;
        }
        // Cleared because only dark modules set bits.
        java.util.Arrays.fill(buf, (byte) 0);
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.QR_VERSION, version(version));
        hints.put(EncodeHintType.CHARACTER_SET, mEncoding.getCharset());
        ByteMatrix matrix;
        try {
            matrix = Encoder.encode(data, ErrorCorrectionLevel.M, hints).getMatrix();
        } catch (WriterException | IllegalArgumentException e) {
            return -1;
        }
        int scale = moduleDots(version);
        for (int y = 0; y < lines[0]; y++) {
            // The symbol is square, so lines[0] also bounds x.
            for (int x = 0; x < lines[0]; x++) {
                // 1 marks a dark module, and x / scale picks the module a dot falls in.
                if (matrix.get(x / scale, y / scale) == 1) {
                    buf[y * size[0] + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return 0;
    }
}
