/*
 * Pins the four-part list that escAnalyze returns: code name, matched sequence, the "!" flag and
 * the number, with only the first sequence read.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** How LinePrinterConvertBase reads escape sequences. */
public class EscAnalyzeTest {

    private final LinePrinterConvertBase convert = new LinePrinterConvertBase("ISO-8859-1");

    @Test
    public void readsCodeBangAndNumber() {
        assertEquals(Arrays.asList("ESC_BC", "\u001b|bC", "", ""), convert.escAnalyze("\u001b|bCbold"));
        assertEquals(Arrays.asList("ESC_LF", "\u001b|!4lF", "!", "4"), convert.escAnalyze("\u001b|!4lF\u001b|fP"));
        assertEquals(Arrays.asList("ESC_HC", "\u001b|12hC", "", "12"), convert.escAnalyze("\u001b|12hC"));
        assertEquals(Arrays.asList("ESC_FP", "\u001b|fP", "", ""), convert.escAnalyze("\u001b|fP"));
    }

    @Test
    public void aLeadingDigitBelongsToTheSizeCodes() {
        assertEquals(Arrays.asList("ESC_2C", "\u001b|2C", "", ""), convert.escAnalyze("\u001b|2CX"));
        // In "34C" the 3 is taken as the number and "4C" as the code.
        assertEquals(Arrays.asList("ESC_4C", "\u001b|34C", "", "3"), convert.escAnalyze("\u001b|34C"));
        assertEquals(Arrays.asList("ESC_B", "\u001b|1B", "", "1"), convert.escAnalyze("\u001b|1B"));
    }

    @Test
    public void unknownCodesAndNoSequence() {
        assertEquals(Arrays.asList("zQ", "\u001b|zQ", "", ""), convert.escAnalyze("\u001b|zQ"));
        // Input with no complete sequence gives a two-element list.
        assertEquals(2, convert.escAnalyze("\u001bx").size());
        assertEquals(2, convert.escAnalyze("\u001b|").size());
    }
}
