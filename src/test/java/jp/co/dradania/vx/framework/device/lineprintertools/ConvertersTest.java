/*
 * Checks the command bytes that each printer converter returns, one byte array per command. The
 * ESC/POS-style converters share one expected set. The impact, builtin and dummy converters have
 * their own sets, and the remaining tests cover clamping, rejected barcode data, the logo's
 * left-margin handling and QR rasters. b builds the expected bytes from strings and integers, and
 * assertCommands compares the lists command by command. The QR test rebuilds a pixel image from
 * the raster bands and decodes it with ZXing, so it checks the picture itself and not only the
 * framing bytes.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeAlignment;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeSymbology;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeTextPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each converter's command bytes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertersTest {

    /**
     * Plain characters mixed with "ESC |" sequences; the converters drop the sequences, so
     * printNormal gives "ABC" followed by one byte for the last character.
     */
    private static final String TEXT = "A\u001b|bCB\u001b|!bC\u001b|2CC\u001b|NÅ";

    private static List<byte[]> list() {
        return new ArrayList<>();
    }

    /**
     * Each string character becomes one ISO-8859-1 byte, and each Integer is written as its low
     * byte; b(0x1b, "d", 3) gives three bytes.
     */
    private static byte[] b(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                out.write(((String) p).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, ((String) p).length());
            } else {
                out.write((Integer) p);
            }
        }
        return out.toByteArray();
    }

    /**
     * The count is checked first, so a missing or extra command fails before any contents are
     * compared.
     */
    private static void assertCommands(List<byte[]> actual, byte[]... expected) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals("command " + i, expected[i], actual.get(i));
        }
    }

    /**
     * A single black pixel at the top-left corner makes the first raster byte 0x80, with every
     * other byte 0.
     */
    private static Bitmap dot16() {
        Bitmap bm = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        bm.setPixel(0, 0, Color.BLACK);
        return bm;
    }

    /**
     * JAN13 barcode with width 2 and height 50, centred, with the text below it.
     */
    private static List<byte[]> jan13(LinePrinterConvertBase c, String data) {
        return c.barCode(list(), BarCodeSymbology.BAR_JAN13, 2, 50, BarCodeAlignment.BAR_CENTER,
                BarCodeTextPosition.BAR_BELOW, data);
    }

    @Test
    public void escPosConvertersSendTheirCommands() {
        LinePrinterConvertBase[] converters = {new ConvertTmT82("ISO-8859-1"), new ConvertTmT88("ISO-8859-1"),
                new ConvertTp3250("ISO-8859-1"), new ConvertUp400("ISO-8859-1")};
        for (LinePrinterConvertBase c : converters) {
            String name = c.getClass().getSimpleName();
            assertCommands(c.printNormal(list(), TEXT), b("ABC", 0x8f));
            assertCommands(c.feedLines(list(), 3), b(0x1b, "d", 3));
            assertCommands(c.feedUnits(list(), 30), b(0x1b, "J", 30));
            // These converters return one empty command for a paper cut.
            assertCommands(c.cutPaper(list(), 100), new byte[0]);
            // ConvertUp400 sends no width command, so an empty string takes its place in the
            // expected bytes.
            byte[] width = c instanceof ConvertUp400 ? new byte[0] : b(0x1d, "w", 3);
            assertCommands(jan13(c, "4901234567894"),
                    b(0x1d, "f", 0, 0x1d, "H", 2, 0x1d, "h", 50, new String(width, java.nio.charset.StandardCharsets.ISO_8859_1), 0x1d, "k", 0x43, 13, "4901234567894"));
            assertCommands(c.printTopLogo(list()), b(0x1c, "p", 1, 0));
            assertCommands(c.printBottomLogo(list()), b(0x1c, "p", 2, 0));
            // An unset bitmap slot gives the print-stored-image command, ending in the ASCII digit
            // '0'.
            assertCommands(c.printBitmap(list(), 5), b(0x1c, "p", 5, "0"));
            c.setBitmap(1, dot16());
            List<byte[]> image = c.printBitmap(list(), 1);
            assertEquals(name, 1, image.size());
            // GS v 0 0, then 2 bytes per row (16 dots / 8) and a height of 16, then the first row:
            // 0x80 0.
            assertArrayEquals(name, b(0x1d, "v00", 2, 0, 16, 0, 0x80, 0), java.util.Arrays.copyOf(image.get(0), 10));
            byte[] stored = c.setBitmap(new Bitmap[] {dot16()});
            assertArrayEquals(name, b(0x1c, "q", 1, 2, 0, 2, 0, 0x80, 0), java.util.Arrays.copyOf(stored, 9));
            // A 7-byte header plus 16 rows of 2 bytes gives 39 bytes.
            assertEquals(name, 7 + 16 * 2, stored.length);
            assertCommands(c.openDrawer(list(), 0), new byte[0]);
        }
    }

    @Test
    public void impactBuiltinAndDummyConverters() {
        ConvertTmU220 u220 = new ConvertTmU220("ISO-8859-1");
        assertCommands(u220.printNormal(list(), TEXT), b("ABC", 0x8f));
        assertCommands(u220.feedLines(list(), 3), b(0x1b, "d", 3));
        // The U220 converter returns no commands for a barcode.
        assertCommands(jan13(u220, "4901234567894"));
        assertCommands(u220.printBitmap(list(), 1), b(0x1c, "p", 1, "0"));

        ConvertBuiltinPrinter200 builtin = new ConvertBuiltinPrinter200("ISO-8859-1");
        assertCommands(builtin.feedUnits(list(), 30), b(0x1b, "J", 56));
        // A paper cut returns two commands: an empty one, then ESC i.
        assertCommands(builtin.cutPaper(list(), 100), new byte[0], b(0x1b, "i"));
        assertCommands(jan13(builtin, "4901234567894"), new byte[0], b(0x1d, "k", 0x43, 13, "4901234567894"), new byte[0]);
        List<byte[]> qr = builtin.twoDimensionCode(list(), BarCodeSymbology.BAR_QRCODE, 3, 2, 0, 0, 0,
                BarCodeAlignment.BAR_CENTER, "hello");
        assertArrayEquals(b(0x1d, "(k", 0, 0, "1P4hello", 0), java.util.Arrays.copyOf(qr.get(0), 14));
        assertCommands(builtin.background(list(), true, 2), new byte[0], b(0x1c, "p", 6, 0));

        ConvertDummy dummy = new ConvertDummy();
        assertCommands(dummy.printNormal(list(), "A\u001b|bCB"), b("A\r\nESC bC [][]\r\nB\r\n"));
        assertCommands(dummy.feedLines(list(), 3), b("ESC feedLines(3)\r\n"));
    }

    @Test
    public void rangesAndRejectedData() {
        ConvertTmT88 c = new ConvertTmT88("ISO-8859-1");
        // 300 is clamped to 255, and -4 on the next line to 0.
        assertCommands(c.feedLines(list(), 300), b(0x1b, "d", 255));
        assertCommands(c.feedUnits(list(), -4), b(0x1b, "J", 0));
        // Two digits give no commands at all, while 13 characters containing a letter give one
        // empty command.
        assertCommands(jan13(c, "49"));
        assertCommands(jan13(c, "490123456789X"), new byte[0]);
        assertCommands(c.barCode(list(), BarCodeSymbology.BAR_ITF, 2, 50, BarCodeAlignment.BAR_LEFT,
                BarCodeTextPosition.BAR_NONE, "123"));
        assertCommands(new ConvertBuiltinPrinter200("ISO-8859-1").barCode(list(), BarCodeSymbology.BAR_JAN13, 2, 50,
                BarCodeAlignment.BAR_LEFT, BarCodeTextPosition.BAR_NONE, "123"));
        List<byte[]> text = list();
        text.add(b("x"));
        assertCommands(c.printCrLf(text, "ESC_LF"), b("x\r\n"));
        assertCommands(c.printCrLf(text, "ESC_BC"), b("x\r\n"));
    }

    @Test
    public void logosLeaveAndRestoreTheLeftMargin() {
        ConvertTmT82 c = new ConvertTmT82("ISO-8859-1");
        c.setLeftMargin(300);
        // The margin of 300 is cleared to 0 first, then restored as low and high bytes: 300 % 256
        // = 44, high byte 1.
        assertCommands(c.printTopLogo(list()), b(0x1d, "L", 0, 0), b(0x1c, "p", 1, 0), b(0x1d, "L", 300 % 256, 1));
    }

    @Test
    public void qrCodesComeInBandsOf24LinesAndDecode() throws Exception {
        ConvertTmT88 c = new ConvertTmT88("ISO-8859-1");
        List<byte[]> qr = c.twoDimensionCode(list(), BarCodeSymbology.BAR_QRCODE, 3, 5, 0, 0, 0,
                BarCodeAlignment.BAR_CENTER, "https://example.invalid/r/42");
        // With 148 dots: rowBytes = 19 and bands = 171 / 24 = 7, so 16 commands are expected, and
        // the last band has 148 - 144 = 4 lines.
        int dots = 37 * 4;                       // version 5: 37 modules of 4 dots
        int rowBytes = (dots + 7) / 8;
        int bands = (dots + 23) / 24;
        // One line-spacing command, then a raster and one more command for each band, then a final
        // command restoring the spacing.
        assertEquals(1 + 2 * bands + 1, qr.size());
        assertArrayEquals(b(0x1b, "3", 0), qr.get(0));
        // Centred on a 576-dot line: (576 - 148) / 2 = 214.
        assertArrayEquals(b(0x1b, "$", (576 - dots) / 2, 0), qr.get(1));
        assertArrayEquals(b(0x1b, "2"), qr.get(qr.size() - 1));

        // Adds an 8-dot white quiet zone on every side, so the decoder can find the finder
        // patterns.
        int size = dots + 16;
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, 0xffffffff);
        for (int band = 0; band < bands; band++) {
            byte[] raster = qr.get(2 + 2 * band);
            // Byte 6 of each raster holds that band's line count; the pixel rows start at byte 8.
            int lines = (raster[6] & 0xff);
            assertEquals(band < bands - 1 ? 24 : dots - 24 * (bands - 1), lines);
            for (int y = 0; y < lines; y++) {
                for (int x = 0; x < dots; x++) {
                    // Bits are read most significant first, so x = 9 tests 0x40 in byte 1 of the
                    // row.
                    if ((raster[8 + y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0) {
                        pixels[(band * 24 + y + 8) * size + x + 8] = 0xff000000;
                    }
                }
            }
        }
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(size, size, pixels)))).getText();
        assertEquals("https://example.invalid/r/42", read);

        // 200 characters do not fit version 1, so DevelopQRCode returns -1.
        assertEquals(-1, new QREncode(new LinePrinterConvertBase.Encoding("UTF-8"))
                .DevelopQRCode("x".repeat(200), new byte[10000], 1));
    }
}
