/*
 * Splits a journal file's bytes into records once, at construction, and then answers queries about
 * one record chosen by a cursor. parse walks the data line by line. It opens a record on "S",
 * fills its header map, user list and print areas, and keeps the record only when its "E" line
 * arrives. The accessors read the record at mPosition, and give null or an empty list when there
 * are no records.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The records of one journal file, as DeviceJournal.close writes them: a line "S", header lines
 * "H<key>=<value>", user lines "U<text>", print areas "B<bytes>" (an area runs on over lines
 * until the next "B" or the "E" line), and a line "E". Lines end with LF or CR LF. A record that
 * the file ends in before its "E" line is left out. The current record is the first until
 * moveToLast.
 */
public class JournalData {

    /**
     * Headers are kept sorted by key, and a repeated key keeps its last value.
     */
    private static class Record {
        final TreeMap<String, String> header = new TreeMap<>();
        final List<String> user = new ArrayList<>();
        final List<byte[]> print = new ArrayList<>();
    }

    private final String mFileName;
    private final byte[] mRawData;
    private final List<Record> mRecords = new ArrayList<>();
    /**
     * Only moveToLast moves this; it stays 0 when there are no records.
     */
    private int mPosition = 0;

    public JournalData() {
        this(null, new byte[0]);
    }

    public JournalData(String name, byte[] record) {
        mFileName = name;
        mRawData = record;
        parse();
    }

    private void parse() {
        Record current = null;
        ByteArrayOutputStream area = null;
        int start = 0;
        while (start < mRawData.length) {
            int end = start;
            while (end < mRawData.length && mRawData[end] != '\n') {
                end++;
            }
            // next steps past the LF, or stops at the end when the last line has none. textEnd
            // drops a CR before the LF, so "E\r\n" gives "E".
            int next = Math.min(end + 1, mRawData.length);
            int textEnd = end > start && mRawData[end - 1] == '\r' ? end - 1 : end;
            String line = new String(mRawData, start, textEnd - start, StandardCharsets.UTF_8);
            // An "S" starts a fresh record even inside an open one; the unfinished record and any
            // open area are dropped.
            if (line.equals("S")) {
                current = new Record();
                area = null;
            } else if (current != null && line.equals("E")) {
                if (area != null) {
                    current.print.add(area.toByteArray());
                }
                mRecords.add(current);
                current = null;
            } else if (current != null && mRawData[start] == 'B') {
                if (area != null) {
                    current.print.add(area.toByteArray());
                }
                area = new ByteArrayOutputStream();
                area.write(mRawData, start + 1, next - start - 1);
            } else if (current != null && area != null) {
                area.write(mRawData, start, next - start);
            } else if (current != null && line.startsWith("H") && line.indexOf('=') > 0) {
                // The key ends at the first '=', so "Hb=x=y" gives key b and value "x=y".
                current.header.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            } else if (current != null && line.startsWith("U")) {
                current.user.add(line.substring(1));
            }
            start = next;
        }
    }

    /** The number of records. */
    public int getCount() {
        return mRecords.size();
    }

    /** Makes the last record the current one; false when there is none. */
    public boolean moveToLast() {
        // Clamped to 0 so an empty journal keeps a valid index; the return tells whether any
        // record exists.
        mPosition = Math.max(0, mRecords.size() - 1);
        return !mRecords.isEmpty();
    }

    /** The size of the file's data in bytes. */
    public int getSize() {
        return mRawData.length;
    }

    public String getFileName() {
        return mFileName;
    }

    public byte[] getRawData() {
        // The array given to the constructor itself is returned.
        return mRawData;
    }

    /** A header value of the current record, or null. */
    public String getHeaderData(String key) {
        return mRecords.isEmpty() ? null : mRecords.get(mPosition).header.get(key);
    }

    /** The user lines of the current record. */
    public List<String> getUserData() {
        return mRecords.isEmpty() ? new ArrayList<>() : mRecords.get(mPosition).user;
    }

    /** The print areas of the current record, each with its line end. */
    public List<byte[]> getPrintData() {
        // The record's own list is returned, not a copy, so a caller's changes show in later
        // calls. With no records, a new empty list is made on each call.
        return mRecords.isEmpty() ? new ArrayList<>() : mRecords.get(mPosition).print;
    }
}
