/*
 * Checks JournalData's parsing on hand-built file text: mixed CR LF and LF endings, print areas
 * spanning lines, cursor movement, and the dropping of anything outside a whole S-to-E record.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** How JournalData reads the records of a journal file. */
public class JournalDataTest {

    private static JournalData read(String raw) {
        return new JournalData("f", raw.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void readsHeadersUserLinesAndPrintAreasWithEitherLineEnd() {
        // The second B starts a new area, which takes the unmarked next line with it, line ends
        // included.
        JournalData data = read("S\r\nHa=1\r\nHb=x=y\r\nUone\r\nBline 1\r\nBline 2\r\nline 3\r\nE\r\n"
                + "S\nHa=2\nBlast\nE\n");
        assertEquals(2, data.getCount());
        assertEquals("1", data.getHeaderData("a"));
        assertEquals("x=y", data.getHeaderData("b"));
        assertEquals("one", data.getUserData().get(0));
        assertEquals(2, data.getPrintData().size());
        assertEquals("line 2\r\nline 3\r\n", text(data.getPrintData().get(1)));
        assertTrue(data.moveToLast());
        assertEquals("2", data.getHeaderData("a"));
        assertEquals(0, data.getUserData().size());
        assertEquals("last\n", text(data.getPrintData().get(0)));
    }

    @Test
    public void leavesOutWhatIsNoWholeRecord() {
        // The stray E before any S and the final record lacking its E are both dropped, which
        // leaves one record.
        JournalData data = read("junk\nE\nS\nHa=1\nBtext\nE\nS\nHa=2\nBcut off");
        assertEquals(1, data.getCount());
        assertEquals("1", data.getHeaderData("a"));
        // The no-argument constructor gives no records and no name, and the accessors answer null
        // or zero rather than throwing.
        JournalData empty = new JournalData();
        assertEquals(0, empty.getCount());
        assertFalse(empty.moveToLast());
        assertNull(empty.getHeaderData("a"));
        assertEquals(0, empty.getSize());
        assertNull(empty.getFileName());
    }
}
