/*
 * Shows text on the customer line display through the CAIOS LineDisplay class, loaded by
 * reflection through the class loader CaiosLinePrinter builds, so the jar is extracted and loaded
 * once for both devices. show and clear each create a new display object, open it, make one call
 * and close it in finally, turning the SDK's integer results into a short string. layoutRow turns
 * a JSON column description into one row of exactly COLUMNS characters that a caller can pass to
 * show, and cp437 converts each row into the byte arrays setText takes.
 */
package se.welrivia.casioreceiptprint;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer-facing line display, driven over CAIOS - reflectively, exactly
 * as {@link CaiosLinePrinter} drives the printer - because the SDK classes ship
 * inside caiosdevice.jar, not in the APK.
 * <p>
 * Each call is a short session:
 * <pre>
 *     open(devId, "localhost") -&gt; setText(row, row, 0) / clear() -&gt; close
 * </pre>
 */
public final class CaiosCustomerDisplay {

    private static final String TAG           = "CaiosDisplay";
    private static final String HOST          = "localhost";
    private static final int    DEVICE_ID     = 1;

    /**
     * Named only as a string, so it resolves at run time through the loader rather than at compile
     * time.
     */
    private static final String CLASS_DISPLAY = "jp.co.dradania.caios.framework.device.LineDisplay";

    /** Width of the customer display in characters. */
    public static final int COLUMNS = 20;

    private CaiosCustomerDisplay() {
    }

    /**
     * One two-line display.
     * @return what the CAIOS run reported:
     * <ul>
     *     <li>"open=n" - the display did not open
     *     <li>"open=0 setText=n" - it opened; n is what setText returned
     *     <li>"exception: ..." - loading or calling the SDK failed
     * </ul>
     */
    public static String show(Context context, String top, String bottom) {
        // Declared outside try so finally can close it; it stays null when loading or
        // instantiation fails, and then close is skipped.
        Object display = null;
        try {
            Class<?> lineDisplay = CaiosLinePrinter.loadClass(context, CLASS_DISPLAY);
            display = lineDisplay.newInstance();

            int open = (Integer) lineDisplay.getMethod("open", int.class, String.class)
                    .invoke(display, DEVICE_ID, HOST);
            Log.i(TAG, "open=" + open);
            // Returning here still runs finally, so close is called on the instance even though it
            // did not open.
            if (open != 0) return "open=" + open;

            // Both rows go through cp437 first; a null row becomes an empty byte array.
            int set = (Integer) lineDisplay.getMethod("setText", byte[].class, byte[].class, int.class)
                    .invoke(display, cp437(top), cp437(bottom), 0);
            Log.i(TAG, "setText=" + set + " [" + top + "][" + bottom + "]");
            return "open=0 setText=" + set;
        } catch (Exception e) {
            Log.e(TAG, "display failed", e);
            return "exception: " + e;
        } finally {
            if (display != null) {
                try {
                    // close is looked up on the object's runtime class, so finally needs no Class
                    // from inside the try; any failure is swallowed and the result already
                    // returned stands.
                    display.getClass().getMethod("close").invoke(display);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Blanks the display.
     * @return "open=n" when the display did not open, "open=0 clear=n" after
     * clearing, or "exception: ..." when the SDK call failed.
     */
    public static String clear(Context context) {
        Object display = null;
        try {
            Class<?> lineDisplay = CaiosLinePrinter.loadClass(context, CLASS_DISPLAY);
            display = lineDisplay.newInstance();
            // Same open-then-act order as show: a non-zero open is returned as "open=n" before
            // clear is ever called.
            int open = (Integer) lineDisplay.getMethod("open", int.class, String.class)
                    .invoke(display, DEVICE_ID, HOST);
            if (open != 0) return "open=" + open;
            int clear = (Integer) lineDisplay.getMethod("clear").invoke(display);
            return "open=0 clear=" + clear;
        } catch (Exception e) {
            Log.e(TAG, "clear failed", e);
            return "exception: " + e;
        } finally {
            if (display != null) {
                try {
                    display.getClass().getMethod("close").invoke(display);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Lays one row onto the display from columns given as start percentages,
     * each with its text and an optional "right" alignment.
     */
    public static String layoutRow(JSONArray record) {
        // Any other input always yields exactly COLUMNS characters, with blanks wherever nothing
        // was placed.
        if (record == null || record.length() == 0) return "";

        char[] row = new char[COLUMNS];
        Arrays.fill(row, ' ');

        for (int i = 0; i < record.length(); i++) {
            JSONObject col = record.optJSONObject(i);
            if (col == null) continue;

            // A column without text is skipped, but its percent still ends the column before it.
            String text = col.optString("text", "");
            if (text.isEmpty()) continue;

            // Percent maps to a character position by rounding; with COLUMNS 20 each 5 percent is
            // one character, e.g. 37.5 gives round(7.5) = 8.
            int start = (int) Math.round(col.optDouble("percent", 0) / 100.0 * COLUMNS);
            int end = COLUMNS;
            if (i + 1 < record.length()) {
                JSONObject next = record.optJSONObject(i + 1);
                if (next != null) {
                    // A column ends where the following entry starts; the last column, or one
                    // followed by a non-object entry, runs to COLUMNS, and a following object with
                    // no percent counts as 100.
                    end = (int) Math.round(next.optDouble("percent", 100) / 100.0 * COLUMNS);
                }
            }
            // Overlapping or out-of-order percents give zero width, so the column is dropped; text
            // longer than the width is cut on the right.
            int width = Math.max(0, end - start);
            if (width == 0) continue;

            if (text.length() > width) text = text.substring(0, width);

            /* Right-aligned columns end at the start of the next column. */
            int at = "right".equals(col.optString("align", "left")) ? end - text.length() : start;
            // Example: [{percent 0, text "Total"}, {percent 50, text "12.50", align "right"}]: the
            // first column spans 0..10 and starts at 0; the second spans 10..20, so at = 20 - 5 =
            // 15, giving "Total", ten blanks, "12.50".
            for (int c = 0; c < text.length(); c++) {
                // The bounds check drops characters that would fall outside the row, as a negative
                // percent gives a negative start.
                if (at + c >= 0 && at + c < COLUMNS) row[at + c] = text.charAt(c);
            }
        }
        return new String(row);
    }

    /* CP437 bytes for ASCII and the Latin letters mapped below; anything else
       comes out as '?'. */
    private static byte[] cp437(String s) {
        // One byte per char, so the output is always as long as the input string.
        if (s == null) return new byte[0];
        byte[] out = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int b;
            switch (c) {
                case 'å':
                    b = 0x86;
                    break;
                case 'ä':
                    b = 0x84;
                    break;
                case 'ö':
                    b = 0x94;
                    break;
                case 'Å':
                    b = 0x8F;
                    break;
                case 'Ä':
                    b = 0x8E;
                    break;
                case 'Ö':
                    b = 0x99;
                    break;
                case 'é':
                    b = 0x82;
                    break;
                case 'É':
                    b = 0x90;
                    break;
                case 'è':
                    b = 0x8A;
                    break;
                case 'ü':
                    b = 0x81;
                    break;
                case 'Ü':
                    b = 0x9A;
                    break;
                case '£':
                    b = 0x9C;
                    break;
                case 'ñ':
                    b = 0xA4;
                    break;
                case 'Ñ':
                    b = 0xA5;
                    break;
                case 'à':
                    b = 0x85;
                    break;
                case 'á':
                    b = 0xA0;
                    break;
                case 'â':
                    b = 0x83;
                    break;
                case 'ê':
                    b = 0x88;
                    break;
                case 'ë':
                    b = 0x89;
                    break;
                case 'ì':
                    b = 0x8D;
                    break;
                case 'î':
                    b = 0x8C;
                    break;
                case 'ï':
                    b = 0x8B;
                    break;
                case 'ò':
                    b = 0x95;
                    break;
                case 'ô':
                    b = 0x93;
                    break;
                case 'û':
                    b = 0x96;
                    break;
                case 'ù':
                    b = 0x97;
                    break;
                case 'ÿ':
                    b = 0x98;
                    break;
                case 'ç':
                    b = 0x87;
                    break;
                case 'Ç':
                    b = 0x80;
                    break;
                case 'æ':
                    b = 0x91;
                    break;
                case 'Æ':
                    b = 0x92;
                    break;
                case 'ø':
                    b = 0x9B;
                    break;
                case 'Ø':
                    b = 0x9D;
                    break;
                case 'í':
                    b = 0xA1;
                    break;
                case 'ó':
                    b = 0xA2;
                    break;
                case 'ú':
                    b = 0xA3;
                    break;
                default:
                    // Chars below 0x80 pass through as their own code; anything else not listed,
                    // such as '€' or each half of a surrogate pair, becomes '?'.
                    b = c < 0x80 ? c : '?';
                    break;
            }
            out[i] = (byte) b;
        }
        return out;
    }

}
