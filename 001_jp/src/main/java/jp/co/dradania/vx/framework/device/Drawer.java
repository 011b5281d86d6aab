package jp.co.dradania.vx.framework.device;

/**
 * This is the public interface for accessing to the cash drawer.
 * <p>
 * These classes access to the cash drawer with the device service {@link #open open()}.<br>
 * (Here, "device service" is the service module which plays the role on
 * arbitrating a physical device, e.g. "regdevice.comm".)<br>
 * <p>
 */
public class Drawer {
    /**
     * For {@link #open open(int mode, String host)} <br>
     * Drawer common mode. <br>
     * Time-sharing between the service and multiple applications.
     */
    public static final int OPENMODE_COMMON			= 0x00000001;
    /**
     * For {@link #open open(int mode, String host)} <br>
     * Drawer exclusive mode. <br>
     * Avoids time-sharing of the physical device by the service and applications.
     */
    public static final int OPENMODE_EXCLUSIVE		= 0x00000002;
    /**
     * For {@link #open open(int mode, String host)} <br>
     * Local kiosk machine
     */
    public static final String DEVICE_HOST_LOCALHOST	= "localhost";

    /**
     * For {@link #setOpen setOpen(int openCode)}
     */
    public static final int DEVICE_DRAWER_NO1	= 0x01;
    /**
     * Drawer numbers are sequential codes for setOpen, one drawer per call.
     */
    public static final int DEVICE_DRAWER_NO2	= 0x02;
    public static final int DEVICE_DRAWER_NO3	= 0x03;
    public static final int DEVICE_DRAWER_NO4	= 0x04;

    /**
     * For {@link #getStatus getStatus(int drawerno, boolean[] status)}
     */
    public static final int DEVICE_DRAWER_STATUS_NO1	= 0x01;
    /**
     * Status selectors are single bits so they can be ORed together; for example, NO1 | NO3 = 0x01
     * | 0x04 = 0x05.
     */
    public static final int DEVICE_DRAWER_STATUS_NO2	= 0x02;
    public static final int DEVICE_DRAWER_STATUS_NO3	= 0x04;
    public static final int DEVICE_DRAWER_STATUS_NO4	= 0x08;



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
         * Open conflict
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
        /**
         * Paper jam is occurred.
         */
        public static final int ERR_PAPERJAM			= -103;		// ペーパージャム
        /**
         * Paper end is occurred.
         */
        public static final int ERR_PAPEREMPTY			= -104;		// ペーパーエンド
        /**
         * The print head is open.
         */
        public static final int ERR_HEADOPEN			= -105;		// ヘッドオープン
        /**
         * The print head has been overheated.
         */
        public static final int ERR_OVERHEAT			= -106;		// ヘッド過熱
        /**
         * The printer is busy.
         */
        public static final int ERR_BUSY				= -112;		// ビジー
        /**
         * The printer buffer is full.
         */
        public static final int ERR_BUFFEROVER			= -115;		// 入力バッファフル
        /**
         * The printer is unrecoverable error.
         */
        public static final int ERR_UNRECOVERABLE		= -116;		// RECOVERABLEエラー
        /**
         * The printer is in undefined error state.
         */
        public static final int ERR_UNDEFINED			= -117;		// 未定義
        /**
         * Printing has been interrupted.
         */
        public static final int CANCELED				= -118;		// 印刷途中中断状態
        /**
         * The printer is offline.
         */
        public static final int ERR_OFFLINE				= -108;		// オフライン
        /**
         * It was not possible to communicate with the printer.
         */
        public static final int ERR_PRINTER_CONNECTION	= -109;		// プリンタ通信失敗

    }

    /**
     * The port owned by this Drawer. Null means not open.
     */
    DrawerPortBase mDrawerPort = null;	// Drawer Port

    /**
     * Opens the cash drawer by using the specified port and the connection information.
     * @param connectionMode [Mandatory] Specifies the connection mode, OPENMODE_EXCLUSIVE or OPENMODE_COMMON.
     * @param host [Mandatory] If the second parameter is other than DEVICE_HOST_LOCALHOST, it means this is the host name or IP address of the device service connection server.
     * @return Response code.
     */
    public int open(int connectionMode, String host) {

        // The default port is created only on the first open. Later calls reuse that port object
        // and give its open this call's mode and host.
        if (mDrawerPort == null) {
            mDrawerPort = new RegIODrawerPort(connectionMode, host);
        }

        return (mDrawerPort != null) ? mDrawerPort.open(connectionMode, host) : Response.ERR_PARAMETER;
    }

    /**
     * Opens the cash drawer by using the specified communication port and connection information.
     * @param dp [Mandatory] Specify an implemented instance of DrawerPortBase abstract class.
     * @return Response code.
     */
    public int open(DrawerPortBase dp) {

        // A null port is rejected before the current port is touched, so the drawer stays open.
        if (dp == null) {
            return Response.ERR_PARAMETER;
        }

        // The current port is closed before it is replaced. If that close fails, its code is
        // returned and the old port stays in place.
        if (mDrawerPort != null) {
            int ret = mDrawerPort.close();
            if (ret != 0) {
                return ret;
            }
        }

        // From here dp is owned by this Drawer and is closed by close() or by the next open(dp).
        mDrawerPort = dp;

        // The no-argument open is used, so connection settings are whatever dp was built with.
        return mDrawerPort.open();
    }

    /**
     * Closes the cash drawer port (and device instance when device service is used).<br>
     * When the access by multiple users is accepted,
     * it should be closed by the same user who issued {@link #open open}. <br>
     * @return Response code.
     */
    public int close() {

        // A second close returns ERR_NOTOPEN.
        if (mDrawerPort == null) {
            return Response.ERR_NOTOPEN;
        }
        int ret = mDrawerPort.close();
        // The reference is dropped even when the port's close fails, so a failed close cannot be
        // retried through this object.
        mDrawerPort = null;
        return ret;
    }

    /**
     * Drawer open.
     * @param openCode [Mandatory] Specifies the drawer number (DEVICE_DRAWER_NO1 to DEVICE_DRAWER_NO4).
     * <br><br>
     * @return Response code {@value Drawer.Response#SUCCESS 0} Success
     * <br>
     * <ul>
     * <li>{@value Drawer.Response#ERR_PARAMETER -1} Parameter error</li>
     * <li>{@value Drawer.Response#ERR_NOTOPEN -2} Not opened</li>
     * <li>{@value Drawer.Response#ERR_OPENCONFLICT -3} Open conflict</li>
     * <li>{@value Drawer.Response#ERR_SERVICE_NOTRUNNING -4} Device Service not started</li>
     * <li>{@value Drawer.Response#ERR_SERVICE_CONNECTION -5} Failed to connect the service</li>
     * <li>{@value Drawer.Response#ERR_BOARD_NOTRUNNING -6} Board has not started</li>
     * <li>{@value Drawer.Response#ERR_BOARD_CONNECTION -7} Failed to communicate with the board (response is error) </li>
     * <li>{@value Drawer.Response#ERR_POWER_FAILURE -8} The power line has become unstable (instant power cutoff)</li>
     * <li>{@value Drawer.Response#ERR_TIMEOUT -9} Timeout error</li>
     * </ul>
     */
    public int setOpen(int openCode) {
        // openCode is passed to the port without a range check here.
        return mDrawerPort == null ? Response.ERR_NOTOPEN : mDrawerPort.setOpen(openCode);
    }

    /**
     * Gets the open/close status of the drawer.
     * @param drawerno [Mandatory] Specifies the drawers to query as a combination of
     * DEVICE_DRAWER_STATUS_NO1 to DEVICE_DRAWER_STATUS_NO4.
     * <br>
     * @param status [Mandatory] The open/close status is stored.
     * <br>
     * <ul>
     *   <li>true: open status</li>
     *   <li>false: close status</li>
     * </ul>
     * <br><br>
     * @return Response code {@value Drawer.Response#SUCCESS 0} Success
     * <br>
     * <ul>
     * <li>{@value Drawer.Response#ERR_PARAMETER -1} Parameter error</li>
     * <li>{@value Drawer.Response#ERR_NOTOPEN -2} Not opened</li>
     * <li>{@value Drawer.Response#ERR_OPENCONFLICT -3} Open conflict</li>
     * <li>{@value Drawer.Response#ERR_SERVICE_NOTRUNNING -4} Device Service not started</li>
     * <li>{@value Drawer.Response#ERR_SERVICE_CONNECTION -5} Failed to connect the service</li>
     * <li>{@value Drawer.Response#ERR_BOARD_NOTRUNNING -6} Board has not started</li>
     * <li>{@value Drawer.Response#ERR_BOARD_CONNECTION -7} Failed to communicate with the board (response is error) </li>
     * <li>{@value Drawer.Response#ERR_POWER_FAILURE -8} The power line has become unstable (instant power cutoff)</li>
     * </ul>
     */
    public int getStatus(int drawerno, boolean[] status) {
        // A null status is rejected before the open check, so it gives a parameter error even
        // when not open.
        if (status == null) {
            return Response.ERR_PARAMETER;
        }

        // Neither drawerno nor the length of status is checked here.
        return mDrawerPort == null ? Response.ERR_NOTOPEN : mDrawerPort.getStatus(drawerno, status);
    }

}
