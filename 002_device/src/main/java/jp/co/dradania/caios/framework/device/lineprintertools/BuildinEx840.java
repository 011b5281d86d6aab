/*
 * Fits the VX built-in printer to the CAIOS device base by handing every call to one
 * PrinterDeviceBuiltin200 it owns. That covers open and close, init, writes, status, image and
 * layout queries. Nothing is checked or changed here, so results and exceptions are exactly that
 * printer's.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.IOException;

import jp.co.dradania.vx.framework.device.lineprintertools.PrinterDeviceBuiltin200;

/** The built-in printer of the CAIOS models, on COM8 of the device service like the V-R200's. */
public class BuildinEx840 extends LinePrinterDeviceBase {

    /**
     * Made with the device and kept for its lifetime, so open and close act on the same printer
     * object.
     */
    private final PrinterDeviceBuiltin200 mPrinter = new PrinterDeviceBuiltin200();

    @Override
    public int open() {
        return mPrinter.open();
    }

    @Override
    public int close() {
        return mPrinter.close();
    }

    @Override
    public void init() throws IOException {
        mPrinter.init();
    }

    @Override
    public void write(byte[] buf) throws IOException {
        mPrinter.write(buf);
    }

    @Override
    public int getStatus() {
        return mPrinter.getStatus();
    }

    @Override
    public int[] getLineChars() {
        return mPrinter.getLineChars();
    }

    @Override
    public jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase getConverter() {
        return mPrinter.getConverter();
    }

    @Override
    public int setImage(byte[] img) {
        return mPrinter.setImage(img);
    }

    @Override
    public int getFeedLines() {
        return mPrinter.getFeedLines();
    }

    @Override
    public int getLastError() {
        return mPrinter.getLastError();
    }

    @Override
    public int getLeftMargin() {
        return mPrinter.getLeftMargin();
    }
}
