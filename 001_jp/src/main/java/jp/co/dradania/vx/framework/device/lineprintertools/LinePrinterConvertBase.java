/*
 * Base converter. Text is encoded in the Encoding's charset, escAnalyze splits one escape sequence
 * into its parts for LinePrinter, and bmp2gray followed by gray2imgX or gray2imgY turns a Bitmap
 * into a packed 1-bit raster. Every command method here adds nothing, and setBitmap returns no
 * bytes, so a subclass overrides the ones its model supports. The left margin set by
 * LinePrinter.open is kept here for the logo and image commands.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns LinePrinter requests into one printer model's command bytes. Each command method adds
 * its byte arrays to the list it is given and returns that list; where a model has nothing to
 * send, the list comes back unchanged.
 */
public class LinePrinterConvertBase {

    /**
     * The escape sequences of printNormal text: ESC '|' ['!'] [number] code, for example
     * ESC|bC (bold), ESC|4lF (feed four lines) or ESC|fP (feed and cut).
     */
    public enum EscType {
        /**
         * Each constant maps to the code letters after ESC '|' and the optional number.
         * LinePrinter handles the last eight, P to bL, as commands; the rest are styles passed on
         * as text.
         */
        ESC_BC("bC"), ESC_UC("uC"), ESC_IC("iC"), ESC_RC("rC"), ESC_RVC("rvC"), ESC_SC("sC"),
        ESC_1C("1C"), ESC_2C("2C"), ESC_3C("3C"), ESC_4C("4C"), ESC_HC("hC"), ESC_VC("vC"),
        ESC_FC("fC"), ESC_CA("cA"), ESC_RA("rA"), ESC_LA("lA"), ESC_N("N"),
        ESC_TBC("tbC"), ESC_TPC("tpC"), ESC_STC("stC"),
        ESC_P("P"), ESC_FP("fP"), ESC_SP("sP"), ESC_LF("lF"), ESC_UF("uF"), ESC_B("B"),
        ESC_TL("tL"), ESC_BL("bL");

        private final String mCode;

        EscType(String code) {
            mCode = code;
        }

        /**
         * A linear search over all codes. It answers null when no constant has this code, which
         * escAnalyze uses to spot codes that begin with a digit.
         */
        static EscType of(String code) {
            for (EscType type : values()) {
                if (type.mCode.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum BarCodeSymbology {
        BAR_UPCA, BAR_UPCE, BAR_JAN8, BAR_JAN13, BAR_ITF, BAR_CODABAR, BAR_CODE39, BAR_CODE93,
        BAR_CODE128, BAR_QRCODE,
    }

    public enum BarCodeAlignment {
        BAR_LEFT, BAR_CENTER, BAR_RIGHT,
    }

    public enum BarCodeTextPosition {
        BAR_NONE, BAR_ABOVE, BAR_BELOW,
    }

    /** The character set the printer is switched to, and the Java charset that matches it. */
    public static class Encoding {
        /**
         * The name given at construction; getCharset falls back to it.
         */
        private final String mName;
        /**
         * null until a set method switches a charset on.
         */
        private String mCharset;

        public Encoding(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public void setPC858(boolean on) {
            set(on, "IBM00858");
        }

        public void setGB2312(boolean on) {
            set(on, "GB2312");
        }

        public void setBIG5(boolean on) {
            set(on, "Big5");
        }

        public void setSJIS(boolean on) {
            set(on, "Shift_JIS");
        }

        public void setTIS620(boolean on) {
            set(on, "TIS-620");
        }

        public void setCP864(boolean on) {
            set(on, "IBM864");
        }

        /**
         * Switching off clears only the charset that is on. After setSJIS(true), setGB2312(false)
         * leaves Shift_JIS in place.
         */
        private void set(boolean on, String charset) {
            if (on) {
                mCharset = charset;
            } else if (charset.equals(mCharset)) {
                mCharset = null;
            }
        }

        /** The charset text is encoded in: the one switched on, else the name given. */
        public String getCharset() {
            return mCharset != null ? mCharset : mName;
        }
    }

    /**
     * Group 1 is the optional '!', group 2 all the digits, and group 3 lower-case letters ending
     * in one capital. The ^ anchors the match to the start of value.
     */
    private static final Pattern ESC_SEQUENCE = Pattern.compile("^\u001b\\|(!?)(\\d*)([a-z]*[A-Z])");

    /**
     * Created from the constructor's name; subclasses switch its charset on.
     */
    protected Encoding mEncoding;

    /** The printer's left margin in dots, which text goes back to after a logo or image. */
    private int mLeftMargin = 0;

    public LinePrinterConvertBase(String encoding) {
        mEncoding = new Encoding(encoding);
    }

    public int getLeftMargin() {
        return mLeftMargin;
    }

    public void setLeftMargin(int dots) {
        mLeftMargin = dots;
    }

    /** Logos and images print from the paper's edge, and the margin is set again after them, when a margin is set. */
    public boolean isChangeLogoMargin() {
        return mLeftMargin > 0;
    }

    /** Encodes text in the printer's character set. */
    public byte[] getBytes(String value) {
        try {
            // An unsupported charset name falls back to the platform's default charset instead of
            // failing.
            return value.getBytes(mEncoding.getCharset());
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    /**
     * Reads the escape sequence at the start of value.
     * @return the EscType name (for a code no EscType has, the code), the sequence as written,
     *         "!" or "", and the number or ""; only two empty elements when value does not start
     *         with a sequence
     */
    public List<String> escAnalyze(String value) {
        List<String> result = new ArrayList<>();
        Matcher m = ESC_SEQUENCE.matcher(value);
        if (!m.find()) {
            result.add("");
            result.add("");
            return result;
        }
        String number = m.group(2);
        String code = m.group(3);
        // Example: for ESC|12C the digits take "12" and the code is "C". No type has "C", so the
        // last digit moves over, giving code "2C" and number "1".
        if (EscType.of(code) == null && !number.isEmpty()) {
            // 1C to 4C begin with a digit that is part of the code
            code = number.substring(number.length() - 1) + code;
            number = number.substring(0, number.length() - 1);
        }
        EscType type = EscType.of(code);
        // A code that no EscType has stays as written, which LinePrinter's valueOf then rejects.
        result.add(type != null ? type.toString() : code);
        result.add(m.group());
        result.add(m.group(1));
        result.add(number);
        return result;
    }

    /** One grey value (0 black to 255 white) per pixel, row by row; transparent pixels are white. */
    public byte[] bmp2gray(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            // Weights 0.299, 0.587 and 0.114 apply to red, green and blue; pure opaque red gives
            // 299 * 255 / 1000 = 76.
            int luminance = (299 * ((argb >> 16) & 0xff) + 587 * ((argb >> 8) & 0xff) + 114 * (argb & 0xff)) / 1000;
            // Alpha below 128 counts as transparent and becomes white, so it never prints.
            gray[i] = (byte) (((argb >>> 24) < 128) ? 255 : luminance);
        }
        return gray;
    }

    /**
     * Packs grey values into a raster row by row: each byte holds 8 pixels side by side, the
     * leftmost in the high bit, a row padded to whole bytes. A pixel darker than threshold prints.
     */
    public byte[] gray2imgX(int width, int height, byte[] gray, int threshold) {
        // Example: width 10 gives 2 bytes per row, and pixel x = 9 sets bit 0x80 >> 1 = 0x40 of
        // the row's second byte.
        int rowBytes = (width + 7) / 8;
        byte[] img = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // & 0xff reads the grey byte as 0 to 255; with threshold 128, values 0 to 127
                // print.
                if ((gray[y * width + x] & 0xff) < threshold) {
                    img[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return img;
    }

    /**
     * Packs grey values column by column: each byte holds 8 pixels one above the other, the top
     * one in the high bit, a column padded to whole bytes. A pixel darker than threshold prints.
     */
    public byte[] gray2imgY(int width, int height, byte[] gray, int threshold) {
        // Example: height 20 gives 3 bytes per column, and pixel y = 17 sets bit 0x40 of the
        // column's third byte.
        int bands = (height + 7) / 8;
        byte[] img = new byte[width * bands];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if ((gray[y * width + x] & 0xff) < threshold) {
                    img[x * bands + y / 8] |= (byte) (0x80 >> (y % 8));
                }
            }
        }
        return img;
    }

    /**
     * LinePrinter passes text here with its style sequences still in place; a subclass encodes
     * both.
     */
    public List<byte[]> printNormal(List<byte[]> command, String value) {
        return command;
    }

    public List<byte[]> printCrLf(List<byte[]> command) {
        return command;
    }

    /** Ends the current line before a command of the EscType named type, where the model needs it. */
    public List<byte[]> printCrLf(List<byte[]> command, String type) {
        return command;
    }

    /**
     * LinePrinter passes the number from ESC|nlF, or 1 when there is none.
     */
    public List<byte[]> feedLines(List<byte[]> command, int lines) {
        return command;
    }

    public List<byte[]> feedUnits(List<byte[]> command, int units) {
        return command;
    }

    public List<byte[]> feedReverse(List<byte[]> command, int lines) {
        return command;
    }

    /**
     * cutType is the number written in the sequence, or 100 when there is none.
     */
    public List<byte[]> cutPaper(List<byte[]> command, int cutType) {
        return command;
    }

    /**
     * index is the number from ESC|nB, or 1 when there is none.
     */
    public List<byte[]> printBitmap(List<byte[]> command, int index) {
        return command;
    }

    public List<byte[]> printTopLogo(List<byte[]> command) {
        return command;
    }

    public List<byte[]> printBottomLogo(List<byte[]> command) {
        return command;
    }

    public List<byte[]> printStamp(List<byte[]> command) {
        return command;
    }

    public List<byte[]> deviceSelect(List<byte[]> command, boolean copy, boolean form, boolean cash) {
        return command;
    }

    public List<byte[]> fontSelect(List<byte[]> command, int font) {
        return command;
    }

    public List<byte[]> background(List<byte[]> command, boolean set, int data) {
        return command;
    }

    public List<byte[]> barCode(List<byte[]> command, BarCodeSymbology symbology, int width, int height,
                                BarCodeAlignment alignment, BarCodeTextPosition textPosition, String data) {
        return command;
    }

    public List<byte[]> twoDimensionCode(List<byte[]> command, BarCodeSymbology symbology, int cellSize,
                                         int errorCorrectionLevel, int structuredAppend, int maskPattern,
                                         int url, BarCodeAlignment alignment, String data) {
        return command;
    }

    public List<byte[]> ruledLine(List<byte[]> command, int positionStart, int positionLen, int direction,
                                  int thickness, int lineType, int dotSpacing) {
        return command;
    }

    /** Opens the cash drawer on the printer's drawer port (0-based). */
    public List<byte[]> openDrawer(List<byte[]> command, int drawer) {
        return command;
    }

    public List<byte[]> receipt(List<byte[]> command, String value) {
        return command;
    }

    /** The bytes that store bitmaps in the printer. */
    public byte[] setBitmap(Bitmap[] bitmaps) {
        // The base makes no bytes, so LinePrinter.setBitmap hands the device an empty array.
        return new byte[0];
    }

    public byte[] setBitmap(int index, Bitmap bitmap) {
        return new byte[0];
    }
}
