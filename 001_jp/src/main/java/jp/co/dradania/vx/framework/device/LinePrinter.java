/*
 * Holds one open device and its converter at a time. open runs the device's open and then init,
 * and caches the converter with the device's left margin; close clears both. printNormal scans the
 * text for escape sequences and asks the converter to turn text and commands into byte arrays, all
 * collected in one list. Only then does write send the list, in order. Every public call other
 * than open answers ERR_NOTOPEN until open has succeeded.
 */
package jp.co.dradania.vx.framework.device;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.EscType;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase;
import jp.co.dradania.vx.framework.device.lineprintertools.NetworkPrinterInfo;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterInfo;

/**
 * Prints on a LinePrinterDeviceBase: text with UnifiedPOS-style escape sequences goes through
 * the device's converter, and the converter's bytes are written to the device.
 */
public class LinePrinter {

    /**
     * Codes that LinePrinter answers itself; other values are passed through from the device's
     * open, close, getStatus or last error.
     */
    public class Response {
        public static final int SUCCESS = 0;
        public static final int ERR_PARAMETER = -1;
        public static final int ERR_NOTOPEN = -2;
        public static final int ERR_OPENCONFLICT = -3;
    }

    /**
     * The escape character that starts every sequence printNormal looks for.
     */
    private static final char ESC = 0x1b;

    /**
     * Non-null exactly while open; this field and mConverter are set together in open and cleared
     * together in close.
     */
    private LinePrinterDeviceBase mDevice = null;
    private LinePrinterConvertBase mConverter = null;

    /** The printers that answer the network search. */
    public static List<PrinterInfo> getPrinterInfo() {
        // A new search runs on every call, and nothing is cached.
        return new NetworkPrinterInfo().search();
    }

    /** Opens and initialises the device; answers what the device's open answered for success. */
    public int open(LinePrinterDeviceBase device) {
        if (device == null) {
            return Response.ERR_PARAMETER;
        }
        // A second open without a close is refused, so the held device is never replaced.
        if (mDevice != null) {
            return Response.ERR_OPENCONFLICT;
        }
        int ret = device.open();
        // Any other answer is passed back and the device is not kept, so open can be called again.
        if (ret != successCode(device)) {
            return ret;
        }
        try {
            device.init();
        } catch (IOException e) {
            // The error is read before close, so the answer is the code the failed init left;
            // closing means a failed open leaves nothing half open.
            ret = device.getLastError();
            device.close();
            return ret;
        }
        // The device is kept only after init has succeeded.
        mDevice = device;
        mConverter = device.getConverter();
        // The converter takes the device's margin, which its isChangeLogoMargin depends on.
        mConverter.setLeftMargin(device.getLeftMargin());
        return ret;
    }

    /** What the device's open answers for success. */
    protected int successCode(LinePrinterDeviceBase device) {
        return Response.SUCCESS;
    }

    /** Closes the device. */
    public int close() {
        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }
        // The fields are cleared whatever close answers, so the printer counts as closed even when
        // the device reports an error.
        int ret = mDevice.close();
        mDevice = null;
        mConverter = null;
        return ret;
    }

    public int getStatus() {
        return mDevice == null ? Response.ERR_NOTOPEN : mDevice.getStatus();
    }

    /**
     * Prints text. Text and style sequences go to the converter's printNormal; feed, cut, bitmap
     * and logo sequences end the text so far and become the converter's commands.
     */
    public int printNormal(String data) {
        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }
        if (data == null) {
            return Response.ERR_PARAMETER;
        }
        // No bytes are written until the whole string is scanned. text gathers plain characters
        // and pass-through sequences until a command flushes it into command.
        List<byte[]> command = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int pos = 0;
        while (pos < data.length()) {
            // Example: "Total" + ESC + "|2lFEnd" flushes "Total", adds the feed of 2 lines, and
            // leaves "End" for the final flush.
            int esc = data.indexOf(ESC, pos);
            if (esc < 0) {
                text.append(data, pos, data.length());
                break;
            }
            text.append(data, pos, esc);
            // tokens has two empty elements when no sequence starts at esc, and four elements
            // otherwise.
            List<String> tokens = mConverter.escAnalyze(data.substring(esc));
            // The size test comes first, so command never reads tokens.get(3) from a two-element
            // list.
            if (tokens.size() < 3 || !command(command, text, tokens)) {
                // text or a style: the converter's printNormal takes it as written
                int length = Math.max(1, tokens.get(1).length());
                text.append(data, esc, esc + length);
                pos = esc + length;
            } else {
                // The sequence text is dropped; only the converter's bytes for it remain.
                pos = esc + tokens.get(1).length();
            }
        }
        // Text after the last command is flushed here; an empty input string produces no bytes at
        // all.
        if (text.length() > 0) {
            mConverter.printNormal(command, text.toString());
        }
        return write(command);
    }

    /** Stores bitmaps in the printer, in the converter's format. */
    public int setBitmap(Bitmap[] bitmaps) {
        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }
        if (bitmaps == null) {
            return Response.ERR_PARAMETER;
        }
        // The converter makes the bytes and the device stores them; the answer is setImage's.
        return mDevice.setImage(mConverter.setBitmap(bitmaps));
    }

    /** Opens the cash drawer on the printer's drawer port (0-based). */
    public int openDrawer(int drawer) {
        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }
        // A fresh list, so only the drawer bytes are written.
        return write(mConverter.openDrawer(new ArrayList<>(), drawer));
    }

    /** Adds the converter's bytes for a feed, cut, bitmap or logo sequence; false for any other. */
    private boolean command(List<byte[]> command, StringBuilder text, List<String> tokens) {
        EscType type;
        try {
            // tokens.get(0) holds an EscType name for a known code and the raw code otherwise, so
            // valueOf throws for an unknown code and the sequence passes on as text.
            type = EscType.valueOf(tokens.get(0));
        } catch (IllegalArgumentException notType) {
            return false;
        }
        // A missing number becomes -1, which each case below replaces with its own default.
        int number = tokens.get(3).isEmpty() ? -1 : Integer.parseInt(tokens.get(3));
        switch (type) {
            // Style and alignment sequences are known types but not commands, so they also go back
            // to printNormal as text.
            case ESC_P: case ESC_FP: case ESC_SP: case ESC_LF: case ESC_UF: case ESC_B: case ESC_TL: case ESC_BL:
                break;
            default:
                return false;
        }
        // Pending text is converted before the command's bytes, so the list keeps the printed
        // order.
        if (text.length() > 0) {
            mConverter.printNormal(command, text.toString());
            text.setLength(0);
        }
        // printCrLf gets the EscType name, for example ESC_LF, and may end the current line first.
        mConverter.printCrLf(command, type.toString());
        switch (type) {
            case ESC_LF:
                mConverter.feedLines(command, number < 0 ? 1 : number);
                break;
            case ESC_UF:
                mConverter.feedUnits(command, number < 0 ? 1 : number);
                break;
            case ESC_B:
                mConverter.printBitmap(command, number < 0 ? 1 : number);
                break;
            case ESC_TL:
                mConverter.printTopLogo(command);
                break;
            case ESC_BL:
                mConverter.printBottomLogo(command);
                break;
            default:
                // P cuts; FP feeds to the cutter first, SP also stamps after the cut
                if (type != EscType.ESC_P) {
                    // The feed amount is the device's configured feed lines.
                    mConverter.feedLines(command, mDevice.getFeedLines());
                }
                // Example: ESC|fP gives tokens ESC_FP, the sequence, "" and "". number is -1, so
                // the device's feed lines are fed, cutPaper gets 100 and no stamp follows.
                mConverter.cutPaper(command, number < 0 ? 100 : number);
                if (type == EscType.ESC_SP) {
                    mConverter.printStamp(command);
                }
                break;
        }
        return true;
    }

    /**
     * Writes each array in list order and stops at the first IOException. Arrays sent before the
     * failure stay sent, and the answer is the device's last error.
     */
    private int write(List<byte[]> command) {
        try {
            for (byte[] bytes : command) {
                mDevice.write(bytes);
            }
        } catch (IOException e) {
            return mDevice.getLastError();
        }
        return Response.SUCCESS;
    }
}
