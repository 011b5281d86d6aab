package se.welrivia.casioreceiptprint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates ecrlogiks' "ReceiptLayout" JSON body into the text lines the
 * Casio line printer expects, including its escape codes (see
 * {@value ESC}):
 *
 * <ul>
 * <li>{@link #LOGO_SLOT_1} - print the stored logo instead of plain text -
 * see {@link #formatRow}'s image branch.</li>
 * <li>{@code \|nC} / {@code \|N} opening/closing styling codes around a
 * run of text (see {@link #wrapInStyleCodes}).</li>
 * </ul>
 *
 * <p><b>The {@code tabs_percent} mechanism</b> implemented by
 * {@link #formatRow}'s multi-column branch: a column starting at x% of the
 * paper occupies the character positions between column N's start and
 * column N+1's start, padded there by {@link #padOrTruncate} - this is how
 * columns stay aligned against the same tab stops no matter how much text
 * a given row's earlier columns contain.</p>
 */
public final class ReceiptLayoutFormatter {

    private static final String ESC = "\u001b";

    private static final String RESET_CODE = ESC + "|1C";
    private static final String LOGO_SLOT_1 = ESC + "|1B";
    private static final String STYLE_CLOSE_CODE = ESC + "|N";

    private enum Align {
        LEFT, RIGHT, CENTER;
    }

    private ReceiptLayoutFormatter() {}

    /**
     * paperWidth counts printed character positions. A missing "rows" or "footer" is skipped, so a
     * layout with neither yields an empty list. A rows entry that is not an object throws
     * JSONException.
     */
    public static List<String> format(JSONObject layout, int paperWidth) throws JSONException {
        List<String> lines = new ArrayList<>();

        JSONArray rows = layout.optJSONArray("rows");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                formatRow(rows.getJSONObject(i), paperWidth, lines);
            }
        }

        JSONArray footer = layout.optJSONArray("footer");
        if (footer != null && footer.length() > 0) {
            // A blank line separates the footer from the rows, and it is added only when the
            // footer has entries.
            lines.add("");
            for (int i = 0; i < footer.length(); i++) {
                // wrapPlain only truncates, so footer text past paperWidth is lost.
                lines.add(RESET_CODE + wrapPlain(footer.getString(i), paperWidth));
            }
        }

        return lines;
    }

    private static void formatRow(JSONObject row, int paperWidth, List<String> out) throws JSONException {
        // A row without "type" is formatted as a text row.
        String type = row.optString("type", "text");

        if ("image".equals(type)) {
            String source = row.optString("source", "?");
            if ("logo".equals(source)) {
                // The logo line is the bare code with no RESET_CODE and no text.
                out.add(LOGO_SLOT_1);
            } else {
                out.add(RESET_CODE + wrapPlain("[BILD: " + source + "]", paperWidth));
            }
            return;
        }

        if ("qr".equals(type)) {
            /* no QR print command is used here, so keep a visible text cue */
            out.add(RESET_CODE + wrapPlain("[QR-kod - använd koden nedan]", paperWidth));
            return;
        }

        JSONArray columns = row.optJSONArray("columns");
        // A row without columns still emits an empty line, which keeps the vertical spacing.
        if (columns == null || columns.length() == 0) {
            out.add("");
            return;
        }

        String rowStyle = row.optString("style", "normal");
        JSONArray columnStyles = row.optJSONArray("column_styles");
        JSONArray tabsPercent = row.optJSONArray("tabs_percent");

        // An empty tabs_percent array is treated the same as an absent one.
        if (tabsPercent != null && tabsPercent.length() != 0) {
            JSONArray alignments = row.optJSONArray("alignments");
            out.add(RESET_CODE + formatMultiColumnRow(columns, tabsPercent, alignments, rowStyle, columnStyles, paperWidth));
            return;
        }

        if (columns.length() > 1) {
            /* no "tabs_percent" sent: just spread this row's columns evenly */
            JSONArray evenTabs = new JSONArray();
            JSONArray defaultAligns = new JSONArray();
            for (int i = 0; i < columns.length(); i++) {
                // For 3 columns the stops are 0, 33.33 and 66.67. The last column is right-aligned
                // unless "alignments" is sent.
                evenTabs.put(100.0 * i / columns.length());
                defaultAligns.put(i == columns.length() - 1 ? "right" : "left");
            }
            JSONArray alignments = row.optJSONArray("alignments");
            out.add(RESET_CODE + formatMultiColumnRow(columns, evenTabs, alignments != null ? alignments : defaultAligns,
                    rowStyle, columnStyles, paperWidth));
            return;
        }

        /* exactly one column - no tab stop involved no matter what was sent */
        Align align = parseAlign(row.optString("align", "left"));
        String colStyle = styleForColumn(rowStyle, columnStyles, 0);
        int widthMul = styleWidthMultiplier(colStyle);
        String text = padOrTruncate(columns.getString(0), paperWidth, align, widthMul);
        out.add(RESET_CODE + wrapInStyleCodes(text, colStyle));
    }

    /**
     * Builds the padded line itself, placing each column within the span
     * from its own tab stop to the next column's tab stop.
     */
    private static String formatMultiColumnRow(JSONArray columns, JSONArray tabsPercent, JSONArray alignments,
                                               String rowStyle, JSONArray columnStyles,
                                               int paperWidth) throws JSONException {
        // There is one entry per physical position. An entry can become "" (the position covered
        // by a double-width character) or carry escape codes, so the joined line is not paperWidth
        // characters long.
        String[] lineCells = new String[paperWidth];
        Arrays.fill(lineCells, " ");

        int columnCount = columns.length();
        for (int i = 0; i < columnCount; i++) {
            String colText = columns.getString(i);
            // A column without its own tab stop starts at 0%.
            double startPct = i < tabsPercent.length() ? tabsPercent.getDouble(i) : 0;
            Align align = (alignments != null && i < alignments.length())
                    ? parseAlign(alignments.getString(i))
                    : Align.LEFT;

            // Example: paperWidth 42 and tabs [0, 60] give column 0 the span 0..25 (42*0.6=25.2
            // rounds to 25) and column 1 the span 25..42.
            int widthStart = (int) Math.round(paperWidth * startPct / 100.0);
            int widthEnd = i + 1 < columnCount
                    ? (int) Math.round(paperWidth * (i + 1 < tabsPercent.length() ? tabsPercent.getDouble(i + 1) : 100.0) / 100.0)
                    : paperWidth;
            int widthBudget = Math.max(0, widthEnd - widthStart);
            // A column whose span is empty or starts past the paper edge is dropped entirely.
            if (widthStart >= paperWidth || widthBudget <= 0) {
                continue;
            }

            String style = styleForColumn(rowStyle, columnStyles, i);
            int widthMul = styleWidthMultiplier(style);
            String padded = padOrTruncate(colText, widthBudget, align, widthMul);
            String openCode = styleOpenCode(style);

            // This is characters times the multiplier, so a double-width "AB" covers 4 positions.
            int physicalWrittenWidth = padded.length() * widthMul;
            int writeStart;
            switch (align) {
                case RIGHT:
                    writeStart = Math.max(widthStart, widthEnd - physicalWrittenWidth);
                    break;
                case CENTER:
                    writeStart = widthStart + Math.max(0, (widthBudget - physicalWrittenWidth) / 2);
                    break;
                case LEFT:
                default:
                    writeStart = widthStart;
                    break;
            }
            int physicalWriteEnd = Math.min(paperWidth, writeStart + physicalWrittenWidth);

            /*
             * Clear the positions this column covers first, so nothing from
             * an earlier column stays underneath it; positions skipped by a
             * widened style stay empty.
             */
            for (int p = writeStart; p < physicalWriteEnd; p++) {
                // Later columns are processed after earlier ones, so on overlapping spans the
                // later column wins.
                lineCells[p] = "";
            }

            int styledStart = -1;
            int styledEnd = -1;
            for (int charIdx = 0; charIdx < padded.length(); charIdx++) {
                // Double-width characters land on every second position, and the position in
                // between keeps the "" set above.
                int physicalIdx = writeStart + (charIdx * widthMul);
                if (physicalIdx >= 0 && physicalIdx < paperWidth && physicalIdx < physicalWriteEnd) {
                    lineCells[physicalIdx] = String.valueOf(padded.charAt(charIdx));
                    if (styledStart == -1) {
                        styledStart = physicalIdx;
                    }
                    styledEnd = physicalIdx;
                }
            }
            if (!openCode.isEmpty() && styledStart != -1) {
                // Escape codes are glued onto the first and last written cells, so they take up no
                // positions of their own.
                lineCells[styledStart] = openCode + lineCells[styledStart];
                lineCells[styledEnd] = lineCells[styledEnd] + STYLE_CLOSE_CODE;
            }
        }

        StringBuilder line = new StringBuilder();
        for (String cell : lineCells) {
            line.append(cell);
        }
        return line.toString();
    }

    private static String styleForColumn(String rowStyle, JSONArray columnStyles, int colIndex) throws JSONException {
        if (columnStyles != null && colIndex < columnStyles.length() && !columnStyles.isNull(colIndex)) {
            return columnStyles.getString(colIndex);
        }
        return rowStyle;
    }

    /** opening styling code for an ecrlogiks style name - see the class doc */
    private static String styleOpenCode(String style) {
        switch (style) {
            // "header" and "dbl_width" send the same code.
            case "header":     return ESC + "|2C"; /* double width */
            case "dbl_height": return ESC + "|3C";
            case "dbl_width":  return ESC + "|2C";
            case "dbl_size":   return ESC + "|4C";
            /* bold_total: printed without any extra styling code */
            case "bold_total":  return "";
            default:           return "";
        }
    }

    /**
     * How many printable columns one printed character takes up under
     * {@code style} - see {@link #formatMultiColumnRow}'s placement math.
     */
    private static int styleWidthMultiplier(String style) {
        switch (style) {
            case "dbl_width":
            case "dbl_size":
            case "header":
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Open/close a styling code around already-padded {@code text} (see
     * {@link #padOrTruncate}/{@link #formatMultiColumnRow}, which do their
     * padding math in physical printed columns per
     * {@link #styleWidthMultiplier}). No-op for styles without an opening
     * code.
     */
    private static String wrapInStyleCodes(String text, String style) {
        String openCode = styleOpenCode(style);
        return openCode.isEmpty() ? text : openCode + text + STYLE_CLOSE_CODE;
    }

    /** cuts {@code text} to at most {@code paperWidth} characters */
    private static String wrapPlain(String text, int paperWidth) {
        return text.length() <= paperWidth ? text : text.substring(0, paperWidth);
    }

    private static String padOrTruncate(String text, int width, Align align, int widthMultiplier) {
        /* physical width is what actually counts - see styleWidthMultiplier */
        int maxChars = width / widthMultiplier;
        if (text.length() > maxChars) {
            return text.substring(0, maxChars);
        }

        int physicalTextWidth = text.length() * widthMultiplier;
        // Example: width 25, multiplier 2 and 5 characters give (25-10)/2 = 7 spaces, so 12
        // characters fill 24 positions.
        int spaces = (width - physicalTextWidth) / widthMultiplier;
        switch (align) {
            case RIGHT:
                return repeat(' ', spaces) + text;
            case CENTER:
                int left = spaces / 2;
                int right = spaces - left;
                return repeat(' ', left) + text + repeat(' ', right);
            case LEFT:
            default:
                return text + repeat(' ', spaces);
        }
    }

    private static String repeat(char c, int count) {
        // Zero or negative counts yield an empty string, so callers may pass an unchecked
        // difference.
        if (count <= 0) {
            return "";
        }
        char[] arr = new char[count];
        Arrays.fill(arr, c);
        return new String(arr);
    }

    private static Align parseAlign(String align) {
        // Anything but an exact "right" or "center", null included, gives LEFT.
        if ("right".equals(align)) {
            return Align.RIGHT;
        }
        if ("center".equals(align)) {
            return Align.CENTER;
        }
        return Align.LEFT;
    }
}
