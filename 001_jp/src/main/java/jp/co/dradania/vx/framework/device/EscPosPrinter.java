package jp.co.dradania.vx.framework.device;

import jp.co.dradania.vx.framework.device.lineprintertools.PrinterDeviceEscPos;

/**
 * This is the public interface for accessing a ESC/POS printer device.
 * <p>
 * If you either need to communicate to ESC/POS printer device using the Regdevice printer APIs or direct communication end point to ESC/POS printer,
 * please use this interface.
 * <p>
 * Access to a ESC/POS printer device is available from {@link #open open()}<br>
 * <p>
 */

public class EscPosPrinter {

    public static final String DEVICE_HOST_LOCALHOST = "localhost";
    /**
     * Same values as DeviceCommon.OPENMODE_COMMON and OPENMODE_EXCLUSIVE.
     */
    public static final int OPENMODE_COMMON = 1;
    public static final int OPENMODE_EXCLUSIVE = 2;

    /**
     * Null means not open. It is set by open and cleared by close.
     */
    private PrinterDeviceEscPos mDevice = null;

    /**
     * Unlike Drawer.open(DrawerPortBase), an already attached device is not closed first; it is
     * replaced.
     */
    public int open(PrinterDeviceEscPos printerDevice){

        if (printerDevice == null) {
            return Response.ERR_PARAMETER;
        }
        // The device is kept even if its open fails, so write and read go to it and close() closes
        // it.
        mDevice = printerDevice;

        return mDevice.open();
    }

    public int close(){

        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }
        int ret = mDevice.close();
        // The reference is dropped whatever close returned.
        mDevice = null;

        return ret;
    }


    /**
     * Data write to the ESC/POS printer.<br>
     * The data set in the parameter will be sent to the printer.<br>
     * When access to the printer by multiple users is accepted,<br>
     * it should be done by the same user who issued open.
     * @param data [Mandatory] buffer for send data
     * @return Response code {@value EscPosPrinter.Response#SUCCESS 0} Success
     * <ul>
     * <li>{@value EscPosPrinter.Response#ERR_PARAMETER -1} Parameter error</li>
     * <li>{@value EscPosPrinter.Response#ERR_NOTOPEN -2} Not opened</li>
     * <li>{@value EscPosPrinter.Response#ERR_OPENCONFLICT -3} Open conflict</li>
     * <li>{@value EscPosPrinter.Response#ERR_SERVICE_NOTRUNNING -4} Device Service not started</li>
     * <li>{@value EscPosPrinter.Response#ERR_SERVICE_CONNECTION -5} Failed to connect the service</li>
     * <li>{@value EscPosPrinter.Response#ERR_BOARD_NOTRUNNING -6} Board has not started</li>
     * <li>{@value EscPosPrinter.Response#ERR_BOARD_CONNECTION -7} Failed to communicate with the board (response is error)</li>
     * <li>{@value EscPosPrinter.Response#ERR_POWER_FAILURE -8} The power line has become unstable (instant power cutoff)</li>
     * <li>{@value EscPosPrinter.Response#ERR_TIMEOUT -9} Timeout error</li>
     * </ul>
     */

    public int write(byte[] data){

        // data goes to the device without a null or length check here. The device's code is
        // returned as is.
        return mDevice == null ? Response.ERR_NOTOPEN : mDevice.write(data);
    }


    /**
     * Data read from ESC/POS printer device.<br>
     * When access to the printer by multiple users is accepted, it should be done by the same user who issued open.
     * @param data [Mandatory] buffer for receive data
     * @return Response code {@value EscPosPrinter.Response#SUCCESS 0} Success
     * <ul>
     * <li>{@value EscPosPrinter.Response#ERR_PARAMETER -1} Parameter error</li>
     * <li>{@value EscPosPrinter.Response#ERR_NOTOPEN -2} Not opened</li>
     * <li>{@value EscPosPrinter.Response#ERR_OPENCONFLICT -3} Open conflict</li>
     * <li>{@value EscPosPrinter.Response#ERR_SERVICE_NOTRUNNING -4} Device Service not started</li>
     * <li>{@value EscPosPrinter.Response#ERR_SERVICE_CONNECTION -5} Failed to connect the service</li>
     * <li>{@value EscPosPrinter.Response#ERR_BOARD_NOTRUNNING -6} Board has not started</li>
     * <li>{@value EscPosPrinter.Response#ERR_BOARD_CONNECTION -7} Failed to communicate with the board (response is error)</li>
     * <li>{@value EscPosPrinter.Response#ERR_POWER_FAILURE -8} The power line has become unstable (instant power cutoff)</li>
     * <li>{@value EscPosPrinter.Response#ERR_TIMEOUT -9} Timeout error</li>
     * </ul>
     */

    public int read(byte[] data){

        // data goes to the device without a null or length check here.
        return mDevice == null ? Response.ERR_NOTOPEN : mDevice.read(data);
    }

    /**
     * Response code.
     * <p>
     */
    public class Response
    {
        /**
         * Success.
         */
        public static final int SUCCESS					= 0;		// 成功
        /**
         * Parameter error.
         */
        public static final int ERR_PARAMETER			= -1;		// パラメータエラー
        /**
         * Not opened.
         */
        public static final int ERR_NOTOPEN				= -2;		// 未オープン状態
        /**
         * Open conflict.
         */
        public static final int ERR_OPENCONFLICT		= -3;		// オープン競合
        /**
         * Device service not started.
         */
        public static final int ERR_SERVICE_NOTRUNNING	= -4;		// サービス未起動
        /**
         * Failed to connect the service.
         */
        public static final int ERR_SERVICE_CONNECTION	= -5;		// サービス接続失敗
        /**
         * Board has not started.
         */
        public static final int ERR_BOARD_NOTRUNNING	= -6;		// ボード未起動
        /**
         * Failed to communicate with the board (response is error).
         */
        public static final int ERR_BOARD_CONNECTION	= -7;		// ボード通信失敗
        /**
         * The power line has become unstable (instant power cutoff).
         */
        public static final int ERR_POWER_FAILURE		= -8;		// 瞬断
        /**
         * Timeout error.
         */
        public static final int ERR_TIMEOUT				= -9;		// タイムアウト
    }
}
