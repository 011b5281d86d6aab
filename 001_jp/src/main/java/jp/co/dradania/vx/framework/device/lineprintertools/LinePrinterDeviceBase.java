/*
 * Subclasses implement the abstract I/O and fill the protected fields. The getters hand these to
 * LinePrinter: feed lines for cuts, the left margin for the converter, and the last error after a
 * failed init or write.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.io.IOException;

/**
 * A printer that LinePrinter drives: it opens and closes the device, writes the bytes that its
 * converter makes, and reports the device's status.
 */
public abstract class LinePrinterDeviceBase {

    /** The language the printer is set up for; it picks the converter's encoding. */
    public enum CodeType {
        CODETYPE_ENGLISH,
        CODETYPE_JAPANESE,
        CODETYPE_CHINESE,
        CODETYPE_TAIWANESE,
        CODETYPE_THAI,
        CODETYPE_ARABIC,
    }

    /** The converter handed out by getConverter; null lets the device make its own. */
    protected LinePrinterConvertBase mLinePrinterConvert = null;

    /**
     * English until a subclass sets another.
     */
    protected CodeType mCodeType = CodeType.CODETYPE_ENGLISH;

    /** Lines fed before a cut. */
    protected int mFeedLines = 0;

    /** Characters per line; 0 until the device has read it. */
    protected int[] mLineChars = {0};

    /** The last error of a failed write. */
    protected int mLastError = 0;

    /** Left margin in dots. */
    protected int mLeftMargin = 0;

    /** Print width in characters; 0 for the full line. */
    protected int mWidth = 0;

    /**
     * LinePrinter compares the answer with its successCode and keeps the device only on a match.
     */
    public abstract int open();

    public abstract int close();

    /** Sends the printer's initialisation. */
    public abstract void init() throws IOException;

    /** Sends bytes to the printer; a failure leaves its code in the last error. */
    public abstract void write(byte[] buf) throws IOException;

    public abstract int getStatus();

    public abstract int[] getLineChars();

    /**
     * LinePrinter.open calls this once and uses the result until close.
     */
    public abstract LinePrinterConvertBase getConverter();

    /** Stores image data (the converter's setBitmap bytes) in the printer. */
    public abstract int setImage(byte[] img);

    /**
     * The lines fed before the cut for ESC|fP and ESC|sP.
     */
    public int getFeedLines() {
        return mFeedLines;
    }

    /**
     * Read by LinePrinter after an IOException from init or write.
     */
    public int getLastError() {
        return mLastError;
    }

    public int getLeftMargin() {
        return mLeftMargin;
    }
}
