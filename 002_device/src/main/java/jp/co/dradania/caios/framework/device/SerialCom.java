/*
 * Adapts the VX serial port to the calls the CAIOS classes make. Open, close, write, read and end
 * status pass straight through. Line setup and teardown become booleans that are true on a zero
 * return. The control-line read gives either the line bits or the error in one int.
 */
package jp.co.dradania.caios.framework.device;

/**
 * A serial port of the device service, as the CAIOS classes call it; the VX SerialCom does the
 * work. open, close, writeData and readData answer as the VX SerialCom does.
 */
public class SerialCom {

    private final jp.co.dradania.vx.framework.device.SerialCom mCom =
            new jp.co.dradania.vx.framework.device.SerialCom();

    public int open(int comno, int mode, String hostname) {
        return mCom.open(comno, mode, hostname);
    }

    public int close() {
        return mCom.close();
    }

    /** @return true when the line is set */
    public boolean connectCom(int baud, int bits, int parity, int stop, int flow) {
        return mCom.connectCom(baud, bits, parity, stop, flow) == 0;
    }

    public boolean disconnectCom() {
        return mCom.disconnectCom() == 0;
    }

    /** @return the control lines (0x4 CTS, 0x2 DSR), or a negative error */
    public int getControl() {
        int[] control = new int[1];
        // The VX call fills the one-slot array and returns 0 on success. The bits are handed back
        // only then; any other return goes back unchanged.
        int ret = mCom.getControl(control);
        return ret == 0 ? control[0] : ret;
    }

    public int writeData(byte[] data, int len) {
        return mCom.writeData(data, len);
    }

    /** @return 0 once everything written has been sent, else the state or an error */
    public int getEndStatus() {
        return mCom.getEndStatus();
    }

    /** @return the count read, 0 when nothing came, or a negative error */
    public int readData(byte[] data) {
        return mCom.readData(data);
    }
}
