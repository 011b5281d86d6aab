/*
 * Runs DeviceJournal end to end through a registered journal content provider. The tests cover
 * writing records, reading them back as JournalData, listing and deleting files, printing through
 * the CAIOS LinePrinter, and copying to and from shadowed external storage. One helper fixes
 * prefix and suffix so every call finds the same file; another writes one whole record per call.
 * Success shows as 100, refusals as 101 or 102.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import jp.co.dradania.caios.framework.device.LinePrinter;
import journalprovider.JournalProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** DeviceJournal through the journal provider stand-in, and on external storage. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJournalTest {

    private ContentResolver cr;

    @Before
    public void setUp() {
        // Registers the provider under its authority before each test, so the application's
        // resolver reaches it.
        Robolectric.setupContentProvider(JournalProvider.class, JournalProvider.AUTHORITY);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Every journal in these tests comes from here, so the prefix and suffix match across open,
     * read, list and delete.
     */
    private DeviceJournal journal(String name) {
        DeviceJournal journal = new DeviceJournal(cr, name);
        journal.setPrefix("J_");
        journal.setSuffix("txt");
        return journal;
    }

    /**
     * Each call opens the same file, writes the lines, and sets header and user data just before
     * close.
     */
    private void record(String clerk, String... lines) throws Exception {
        DeviceJournal journal = journal("20261216");
        assertEquals(100, journal.open());
        for (String line : lines) {
            journal.write(line.getBytes(StandardCharsets.UTF_8));
        }
        journal.setHeaderData("register", "1");
        journal.setUserData(Collections.singletonList(clerk));
        assertEquals(100, journal.close());
    }

    @Test
    public void recordsAreSavedFoundReadAndDeleted() throws Exception {
        record("clerk 7", "Kaffe 25,00", "Total 25,00\n");
        record("clerk 8", "Bulle 15,00");
        // Header and user lines come ahead of the print lines though they were set after the
        // writes. Each write became its own B area, and a write without a trailing LF got one.
        // Only the first record's length is compared, since the second record follows it.
        String first = "S\nHregister=1\nUclerk 7\nBKaffe 25,00\nBTotal 25,00\nE\n";
        assertEquals(first, new String(Arrays.copyOf(journal("20261216").readAll().getRawData(), first.length()),
                StandardCharsets.UTF_8));

        JournalData read = journal("20261216").readAll();
        assertEquals(2, read.getCount());
        assertEquals("clerk 7", read.getUserData().get(0));
        // FileJournal reads the same file as a DeviceJournal given the same name and affixes.
        FileJournal file = new FileJournal(cr, "20261216");
        file.setPrefix("J_");
        file.setSuffix("txt");
        assertEquals(2, file.readAll().getCount());

        // Listing returns names without the prefix and suffix, and only for the matching prefix.
        assertArrayEquals(new String[] {"20261216"}, DeviceJournal.getFileList(cr, "J_", "txt"));
        assertEquals(0, DeviceJournal.getFileList(cr, "K_", "txt").length);
        // The last record is the second one written, so the second clerk's data and its single
        // print area come back.
        JournalData last = DeviceJournal.getLastData(cr, "J_", "txt");
        assertEquals("clerk 8", last.getUserData().get(0));
        assertEquals("1", last.getHeaderData("register"));
        assertEquals("Bulle 15,00\n", new String(last.getPrintData().get(0), StandardCharsets.UTF_8));

        // A second delete of the same name is refused with 101. Reading a missing file gives an
        // empty JournalData rather than failing.
        assertEquals(100, journal("20261216").delete());
        assertEquals(0, DeviceJournal.getFileList(cr, "J_", "txt").length);
        assertEquals(101, journal("20261216").delete());
        assertEquals(0, journal("20261216").readAll().getCount());
    }

    @Test
    public void aReceiptPrintedThroughTheCaiosLinePrinterIsRecorded() {
        DeviceJournal journal = new DeviceJournal(cr, "kassa1");
        journal.setPrefix("JR");
        journal.setSuffix("log");
        LinePrinter printer = new LinePrinter();
        // The journal's 100 comes back from both open and getStatus through LinePrinter.
        assertEquals(100, printer.open(journal));
        assertEquals(100, printer.getStatus());
        // The escape sequence is left out of the record, and both text lines land in one print
        // area.
        assertEquals(0, printer.printNormal("Kaffe  25,00\n\u001b|2CSumma 25,00\n"));
        assertEquals(100, printer.close());

        JournalData last = DeviceJournal.getLastData(cr, "JR", "log");
        assertEquals("Kaffe  25,00\nSumma 25,00\n", new String(last.getPrintData().get(0), StandardCharsets.UTF_8));
        // A name with a slash is refused at open, and printing afterwards answers -2.
        assertEquals(101, printer.open(journal("no/slash")));
        assertEquals(-2, printer.printNormal("x"));
    }

    @Test
    public void journalsGoToAndComeFromTheSdCard() throws Exception {
        // Mounts the shadowed external storage and gives it free blocks, so the SD writes have
        // room.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(sd, 1000, 1000, 1000);
        record("clerk 7", "Kaffe 25,00");

        JournalData data = journal("20261216").readAll();
        assertTrue(DeviceJournal.writeSd(data, "S_", "txt", "journal"));
        // writeSd stores the raw bytes unchanged under the subfolder, as prefix, name, a dot and
        // the suffix.
        assertArrayEquals(data.getRawData(), Files.readAllBytes(new File(sd, "journal/S_20261216.txt").toPath()));
        assertArrayEquals(new String[] {"20261216"}, DeviceJournal.getFileListSd(cr, "S_", "txt", "journal"));

        // copySd takes the provider's journal file to an SD subfolder. setSdMode with setSubFolder
        // then makes a DeviceJournal read that copy.
        assertTrue(DeviceJournal.copySd(cr, "20261216", "J_", "txt", "copy"));
        DeviceJournal onSd = journal("20261216");
        onSd.setSdMode();
        onSd.setSubFolder("copy");
        assertEquals("clerk 7", onSd.readAll().getUserData().get(0));
        assertEquals(101, onSd.delete());

        // With the card removed, listing gives nothing and writing reports false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(0, DeviceJournal.getFileListSd(cr, "S_", "txt", "journal").length);
        assertFalse(DeviceJournal.writeSd(data, "S_", "txt", "journal"));
    }

    @Test
    public void badNamesAndStatesAreRefused() throws Exception {
        // The refusals covered are a name with a slash (101), a close before open (102), and a
        // second open or a delete while open (101).
        assertEquals(101, journal("no/slash").open());
        DeviceJournal journal = journal("20261216");
        assertEquals(102, journal.close());
        assertEquals(100, journal.open());
        assertEquals(101, journal.open());
        assertEquals(101, journal.delete());
        assertEquals(0, journal.readAll().getCount());
        assertEquals(100, journal.close());
        try {
            // Writing after close throws IOException instead of answering a code.
            journal.write(new byte[] {'x'});
            throw new AssertionError("written while closed");
        } catch (java.io.IOException expected) {
            // not open
        }
    }
}
