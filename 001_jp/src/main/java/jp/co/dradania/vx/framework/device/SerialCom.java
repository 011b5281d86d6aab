/*
 * Each port operation is sent as an ioctl on the shared connection. Arguments are packed as bytes,
 * with ints in big-endian order; replies land in a 64-byte buffer or the caller's buffer, and int
 * replies are read back from its first four bytes. open records the COM number, which also serves
 * as the open flag, and close clears it only on success. Events from the connection reach the
 * registered StatCallback through onDeviceCommonEvent.
 */
package jp.co.dradania.vx.framework.device;

import java.nio.ByteBuffer;

/**
 * A serial port (COM1 to COM8) of the device service. Every call goes through one DeviceCommon
 * connection opened with DEVICE_TYPE_SERIAL and the COM number as device number; changes of the
 * control lines come back on its event connection and are handed to the StatCallback.
 * Results are DeviceCommon's response codes. Requests from several threads take turns, as
 * they share one connection.
 */
public class SerialCom implements DeviceCommon.DeviceCommonCallback {

    /** Control line bits: bit 0x4 is CTS, 0x2 DSR. */
    public interface StatCallback {
        void onChangeControl(byte[] control);
    }

    private final DeviceCommon mDevCom = new DeviceCommon();
    /**
     * 0 means closed, and command refuses every request while it is 0.
     */
    private int mComNo = 0;
    /**
     * Called from onDeviceCommonEvent; null means no notification is passed on.
     */
    private StatCallback mStCB;

    public SerialCom() {
    }

    public synchronized int open(int com, int mode, String host) {
        int ret = mDevCom.open(DeviceCommon.DEVICE_CMD_COM_OPEN, DeviceCommon.DEVICE_CMD_COM_GETCONTROL_ASYNC,
                DeviceCommon.DEVICE_TYPE_SERIAL, com, mode, host);
        if (ret == DeviceCommon.Response.SUCCESS) {
            // Recorded only on success, so a failed open leaves the port closed.
            mComNo = com;
        }
        return ret;
    }

    public synchronized int close() {
        if (mComNo == 0) {
            return DeviceCommon.Response.ERR_NOTOPEN;
        }
        int ret = mDevCom.close(DeviceCommon.DEVICE_CMD_COM_CLOSE);
        if (ret == DeviceCommon.Response.SUCCESS) {
            // Kept when close fails, so the port still counts as open and close can be tried
            // again.
            mComNo = 0;
        }
        return ret;
    }

    /** Sets the line: baud rate code, data bits, parity, stop bits and flow control. */
    public int connectCom(int baud, int bits, int parity, int stop, int flow) {
        // Each setting is cut to one byte, and five bytes are sent.
        return command(DeviceCommon.DEVICE_CMD_COM_CONNECT,
                new byte[] {(byte) baud, (byte) bits, (byte) parity, (byte) stop, (byte) flow}, 5, new byte[DeviceCommon.DEVICE_BUFLEN_64]);
    }

    public int disconnectCom() {
        return command(DeviceCommon.DEVICE_CMD_COM_DISCONNECT, new byte[0], 0, new byte[DeviceCommon.DEVICE_BUFLEN_64]);
    }

    /** Sends the first len bytes of data. */
    public int writeData(byte[] data, int len) {
        // Lengths outside 0 to data.length are rejected before anything reaches the device.
        if (data == null || len < 0 || len > data.length) {
            return DeviceCommon.Response.ERR_PARAMETER;
        }
        return command(DeviceCommon.DEVICE_CMD_COM_DATAWRITE, data, len, new byte[DeviceCommon.DEVICE_BUFLEN_64]);
    }

    /**
     * Reads what the port has received, at most buf.length bytes.
     * @return the count read, 0 when nothing came, or a negative response code
     */
    public synchronized int readData(byte[] buf) {
        if (buf == null) {
            return DeviceCommon.Response.ERR_PARAMETER;
        }
        // The requested size goes as four big-endian bytes, and the reply fills buf.
        int ret = command(DeviceCommon.DEVICE_CMD_COM_DATAREAD, intBytes(buf.length), 4, buf);
        // readData holds the object's lock across both the ioctl and getresponseLen, so no other
        // request can change the response length in between.
        return ret == DeviceCommon.Response.SUCCESS ? mDevCom.getresponseLen() : ret;
    }

    /** Stores the count of received bytes waiting to be read in size[0]. */
    public int getRecvBufferSize(int[] size) {
        return readInt(DeviceCommon.DEVICE_CMD_COM_GETRECVBUFFSIZE, size);
    }

    /** Sets the control lines: 9 turns CTS and DSR on, 0 turns them off. */
    public int setControl(int control) {
        return command(DeviceCommon.DEVICE_CMD_COM_SETCONTROL, intBytes(control), 4, new byte[DeviceCommon.DEVICE_BUFLEN_64]);
    }

    /** Stores the current control lines in control[0] (0x4 CTS, 0x2 DSR). */
    public int getControl(int[] control) {
        return readInt(DeviceCommon.DEVICE_CMD_COM_STATUS, control);
    }

    /** The state of the last write: 0 once everything written has been sent. */
    public int getEndStatus() {
        int[] status = new int[1];
        int ret = readInt(DeviceCommon.DEVICE_CMD_COM_ENDSTATUS, status);
        // A single int carries either the status, on success, or the negative response code.
        return ret == DeviceCommon.Response.SUCCESS ? status[0] : ret;
    }

    /** Registers cb for control line changes; null stops the notification. */
    public int setCallback(StatCallback cb) {
        mStCB = cb;
        // This object registers itself and forwards events, so the callback can be swapped later
        // without registering again.
        return mDevCom.setEventCallback(cb == null ? null : this);
    }

    /** The open COM number, 0 when closed. */
    public int getComNo() {
        return mComNo;
    }

    @Override
    public void onDeviceCommonEvent(DeviceCommon source, byte[] data) {
        // Read once, so the null check and the call see the same callback even if setCallback runs
        // in between.
        StatCallback cb = mStCB;
        if (cb != null && data != null && data.length > 0) {
            cb.onChangeControl(data);
        }
    }

    /**
     * The open check and the ioctl run under one lock, so close cannot run between them.
     */
    private synchronized int command(int cmd, byte[] in, int len, byte[] out) {
        if (mComNo == 0) {
            return DeviceCommon.Response.ERR_NOTOPEN;
        }
        return mDevCom.ioctl(cmd, in, len, out);
    }

    private int readInt(int cmd, int[] value) {
        if (value == null || value.length == 0) {
            return DeviceCommon.Response.ERR_PARAMETER;
        }
        byte[] out = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        int ret = command(cmd, new byte[0], 0, out);
        if (ret == DeviceCommon.Response.SUCCESS) {
            // The first four reply bytes are read big-endian, matching intBytes.
            value[0] = ByteBuffer.wrap(out).getInt();
        }
        return ret;
    }

    private static byte[] intBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}
