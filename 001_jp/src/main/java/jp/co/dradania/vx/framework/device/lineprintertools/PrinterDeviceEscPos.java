/*
 * Holds at most one open SerialCom. open creates a new one, opens the port and sets up the line,
 * and keeps it only after both succeed. close disconnects and closes it, and write and read pass
 * straight through while it is held.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import jp.co.dradania.vx.framework.device.DeviceCommon;
import jp.co.dradania.vx.framework.device.SerialCom;

/**
 * An ESC/POS printer on a serial port of the device service, reached through SerialCom.
 * Results are EscPosPrinter's response codes.
 */
public class PrinterDeviceEscPos {

    private final int mComNo;
    private final int mMode;
    private final String mHost;
    private SerialCom mCom = null;

    /**
     * @param comNo the COM port the printer is on
     * @param mode DeviceCommon.OPENMODE_COMMON or OPENMODE_EXCLUSIVE
     * @param host the device service's host, null for this terminal
     */
    public PrinterDeviceEscPos(int comNo, int mode, String host) {
        mComNo = comNo;
        mMode = mode;
        mHost = host;
    }

    /** Opens the port at 9600 baud, 8 data bits, no parity, one stop bit. */
    public int open() {
        // A second open is refused while a port is held.
        if (mCom != null) {
            return DeviceCommon.Response.ERR_OPENCONFLICT;
        }
        // A new SerialCom per open, so a failed attempt leaves mCom null.
        SerialCom com = new SerialCom();
        int ret = com.open(mComNo, mMode, mHost);
        if (ret != DeviceCommon.Response.SUCCESS) {
            return ret;
        }
        ret = com.connectCom(3, 8, 0, 0, 0);
        if (ret != DeviceCommon.Response.SUCCESS) {
            // The port is closed again, so a failed line setup does not leave it open.
            com.close();
            return ret;
        }
        mCom = com;
        return ret;
    }

    public int close() {
        if (mCom == null) {
            return DeviceCommon.Response.ERR_NOTOPEN;
        }
        // The disconnect answer is ignored; close's answer is returned and the port is dropped
        // either way.
        mCom.disconnectCom();
        int ret = mCom.close();
        mCom = null;
        return ret;
    }

    /** Sends data to the printer. */
    public int write(byte[] data) {
        if (mCom == null) {
            return DeviceCommon.Response.ERR_NOTOPEN;
        }
        // A null array is passed with length 0, and writeData answers ERR_PARAMETER for it.
        return mCom.writeData(data, data == null ? 0 : data.length);
    }

    /** Reads what the printer sent, at most data.length bytes; returns the count or an error. */
    public int read(byte[] data) {
        if (mCom == null) {
            return DeviceCommon.Response.ERR_NOTOPEN;
        }
        return mCom.readData(data);
    }
}
