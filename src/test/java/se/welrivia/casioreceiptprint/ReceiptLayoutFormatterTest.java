/*
 * Checks `ReceiptLayoutFormatter.format` branch by branch. It takes a parsed JSON layout and a
 * line width in positions, and returns one string per printed line. The cases are image, QR and
 * empty rows with a footer; one-column rows with alignment and styles; columns placed by tab
 * stops; and columns spread evenly when no stops are given.
 */
package se.welrivia.casioreceiptprint;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The branches of ReceiptLayoutFormatter. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptLayoutFormatterTest {

    private static final String R = "\u001b|1C";

    private static List<String> format(String json, int width) throws JSONException {
        return ReceiptLayoutFormatter.format(new JSONObject(json), width);
    }

    @Test
    public void imageQrEmptyRowsAndFooter() throws JSONException {
        // At width 15 the QR placeholder is cut to its first 15 characters. Two empty strings
        // stand between that line and the footer line "Tack".
        assertEquals(Arrays.asList("\u001b|1B", R + "[BILD: map.png]", R + "[QR-kod - använ", "", "", R + "Tack"),
                format("{\"rows\":[{\"type\":\"image\",\"source\":\"logo\"},{\"type\":\"image\",\"source\":\"map.png\"},"
                        + "{\"type\":\"qr\"},{\"columns\":[]}],\"footer\":[\"Tack\"]}", 15));
        // No rows and an empty footer yield no lines at all, not even blank ones.
        assertEquals(Arrays.asList(), format("{\"footer\":[]}", 10));
    }

    @Test
    public void singleColumnAlignsAndStyles() throws JSONException {
        // At width 10, "abc" right-aligned gets 7 leading spaces. Double width takes two positions
        // a character, so "ab" is centred in 5 cells as one space, "ab" and two spaces, between
        // the style codes. "abcdefghijkl" is cut to 10 characters, and bold_total adds no codes.
        assertEquals(Arrays.asList(R + "       abc", R + "\u001b|2C ab  \u001b|N", R + "abcdefghij"),
                format("{\"rows\":[{\"columns\":[\"abc\"],\"align\":\"right\"},"
                        + "{\"columns\":[\"ab\"],\"align\":\"center\",\"style\":\"dbl_width\"},"
                        + "{\"columns\":[\"abcdefghijkl\"],\"style\":\"bold_total\"}]}", 10));
    }

    @Test
    public void tabStopsPlaceColumnsAndLaterColumnsWin() throws JSONException {
        // 20 positions, stops at 0 % and 50 %: "Tea" padded to 10, then "1,00" right-aligned
        assertEquals(Arrays.asList(R + "Tea" + " ".repeat(7) + " ".repeat(6) + "1,00"),
                format("{\"rows\":[{\"columns\":[\"Tea\",\"1,00\"],\"tabs_percent\":[0,50],"
                        + "\"alignments\":[\"left\",\"right\"]}]}", 20));
        // a double-width column covers two positions a character, codes glued to its cells
        assertEquals(Arrays.asList(R + "ab" + "\u001b|2CX" + "" + "Y\u001b|N" + ""),
                format("{\"rows\":[{\"columns\":[\"ab\",\"XY\"],\"tabs_percent\":[0,33],"
                        + "\"column_styles\":[null,\"header\"]}]}", 6));
        // a column that starts past the edge is dropped
        assertEquals(Arrays.asList(R + "abcd"),
                format("{\"rows\":[{\"columns\":[\"abcd\",\"zz\"],\"tabs_percent\":[0,100]}]}", 4));
    }

    /**
     * Without stops, width 9 is split into three cells of 3. "a" and "b" sit at the left of their
     * cells, and the last column is right-aligned, so "c" lands at position 8.
     */
    @Test
    public void columnsWithoutStopsSpreadEvenlyWithTheLastOnTheRight() throws JSONException {
        assertEquals(Arrays.asList(R + "a  b    c"),
                format("{\"rows\":[{\"columns\":[\"a\",\"b\",\"c\"]}]}", 9));
        // With all three centred, each 3-position cell becomes a space, the letter and a space.
        assertEquals(Arrays.asList(R + " a  b  c "),
                format("{\"rows\":[{\"columns\":[\"a\",\"b\",\"c\"],\"alignments\":[\"center\",\"center\",\"center\"]}]}", 9));
    }
}
