package jp.co.dradania.caios.framework.device.lineprintertools;

import android.content.ContentResolver;

/** A journal file opened for reading: DeviceJournal's readers under its file name. */
public class FileJournal extends DeviceJournal {

    public FileJournal(ContentResolver cr, String name) {
        super(cr, name);
    }
}
