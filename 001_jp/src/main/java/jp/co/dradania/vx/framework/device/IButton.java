package jp.co.dradania.vx.framework.device;

/**
 *  This class can communicate access and receiving events from iButton.
 * <p>
 * Access from iButton is opened by {@link #open(int, String) open()}.<br>
 * For iButton's insert, removed data state is notified from events.
 * <p>
 * By calling setCallback(StatCallback cb), the data change notifications of the connected iButton
 * can be obtained by event callback.<br>
 * Event callback will be deregistered when you call {@link #close() close()}.<br>
 * <p>
 */
public class IButton implements DeviceCommon.DeviceCommonCallback{
    /**
     * For {@link #readData(byte[], boolean[]) readData(byte devcondata[], boolean[] data)}
     */
    public static final int IBUTTON_LEN_DATA	= 9;		// Device Read Buffer Length

    /*
    For {@link #readData(byte[], boolean[]) readData(byte devcondata[], boolean[] data)}
    */
    public static final int IBUTTON_DATA_OFF	= 0;		// iButtonがDeviceCondata[0]のbit0に設定されている場合OFF
    /**
     * Also used as the mask for bit0 of the first reply byte; for example, 0x81 & 1 = 1, which
     * means inserted.
     */
    public static final int IBUTTON_DATA_ON		= 1;		// iButtonがDeviceCondata[0]のbit0に設定されている場合ON

    /**
     * For {@link #open open(int mode, String host)} <br>
     * iButton common mode. <br>
     * Time-sharing between the device service and multiple applications.
     */
    public static final int OPENMODE_COMMON		= 0x00000001;

    /**
     *  For {@link #open open(int mode, String host)} <br>
     *  iButton exclusive mode. <br>
     *  Avoids time-sharing of the physical device by the device service and applications.
     */
    public static final int OPENMODE_EXCLUSIVE	= 0x00000002;

    /**
     * For {@link #open open(int mode, String host)} <br>
     * Local kiosk machine
     */
    public static final String DEVICE_HOST_LOCALHOST	= "localhost";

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
         * Parameter errors.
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

    /**
     * DeviceCommon instance which corresponds to this object.
     */
    private DeviceCommon DevCom;

    /**
     * The flag which show device connection status. (0:disconnect 1:connect)
     */
    private int  DevComFlag;

    /**
     * StatCallback object which has been set by setCallback().
     */
    private StatCallback mStCB;

    /**
     * Constructor.
     * Initialize the DevCom, flag and StatCallback object.
     */
    public IButton() {
        ibinit();

        // Each IButton owns its own DeviceCommon, so open state and callbacks are per instance.
        DevCom = new DeviceCommon();
    }

    /**
     * Initialization process. <br>
     * This initializes the flag and StatCallback object of this iButton instance.
     * @return Initialization Response code.
     * <br>
     * <ul>
     * <li> Success.</li>
     * </ul>
     */
    private int ibinit() {
        // The only open check used by close and readData. It becomes 1 only after a successful
        // open.
        DevComFlag = 0;
        // With the callback cleared after close, later events are dropped in onDeviceCommonEvent.
        mStCB = null;

        return Response.SUCCESS;
    }

    /**
     * iButton opens the device. <br>
     * Connects to the physical device by specifying the open mode,
     * and the device is ready to use.<br>
     * When opening in common mode, time-sharing is performed between multiple applications during each read data.<br>
     * <br>
     *
     * @param connectionMode This specifies the connection mode, open exclusive mode(OPENMODE_EXCLUSIVE)
     * or open common mode(OPENMODE_COMMON). <br>
     * @param host Connection host. The device service on the local terminal is used.<br>
     * @return Response code {@value IButton.Response#SUCCESS 0} Success
     *         <ul>
     *         <li>{@value IButton.Response#ERR_PARAMETER -1} Parameter error</li>
     *         <li>{@value IButton.Response#ERR_NOTOPEN -2} Not opened</li>
     *         <li>{@value IButton.Response#ERR_OPENCONFLICT -3} Open conflict</li>
     *         <li>{@value IButton.Response#ERR_SERVICE_NOTRUNNING -4} Device Service not started</li>
     *         <li>{@value IButton.Response#ERR_SERVICE_CONNECTION -5} Failed to connect the service</li>
     *         <li>{@value IButton.Response#ERR_BOARD_NOTRUNNING -6} Board has not started</li>
     *         <li>{@value IButton.Response#ERR_BOARD_CONNECTION -7} Failed to communicate with the board (response is error) </li>
     *         <li>{@value IButton.Response#ERR_POWER_FAILURE -8} The power line has become unstable (instant power cutoff)</li>
     *         <li>{@value IButton.Response#ERR_TIMEOUT -9} Timeout error</li>
     *         </ul>
     */
    public int open(int connectionMode,  String host){

        // DATAREAD_ASYNC is recorded as the event command so setCallback can start the watch.
        // Device number is fixed at 1. The host argument is not forwarded; null makes DeviceCommon
        // connect to localhost.
        int ret = DevCom.open(DeviceCommon.DEVICE_CMD_IBUTTON_OPEN,
                DeviceCommon.DEVICE_CMD_IBUTTON_DATAREAD_ASYNC ,
                DeviceCommon.DEVICE_TYPE_IBUTTON, 0x01 ,
                connectionMode ,null);

        // A failed open leaves the flag at 0, so close and readData return ERR_NOTOPEN.
        if(ret == Response.SUCCESS){
            DevComFlag = 1;
        }

        return ret;
    }

    /**
     * iButton close the device. <br>
     * Disconnects physical device and completes the process on your iButton.
     * @return Response code {@value IButton.Response#SUCCESS 0} Success
     *         <ul>
     *         <li>{@value IButton.Response#ERR_PARAMETER -1} Parameter error</li>
     *         <li>{@value IButton.Response#ERR_NOTOPEN -2} Not opened</li>
     *         <li>{@value IButton.Response#ERR_OPENCONFLICT -3} Open conflict</li>
     *         <li>{@value IButton.Response#ERR_SERVICE_NOTRUNNING -4} Device Service not started</li>
     *         <li>{@value IButton.Response#ERR_SERVICE_CONNECTION -5} Failed to connect the service</li>
     *         <li>{@value IButton.Response#ERR_BOARD_NOTRUNNING -6} Board has not started</li>
     *         <li>{@value IButton.Response#ERR_BOARD_CONNECTION -7} Failed to communicate with the board (response is error) </li>
     *         <li>{@value IButton.Response#ERR_POWER_FAILURE -8} The power line has become unstable (instant power cutoff)</li>
     *         <li>{@value IButton.Response#ERR_TIMEOUT -9} Timeout error</li>
     *         </ul>
     */
    public int close(){
        int ret ;

        // Without a successful open, DevCom is never asked to close.
        if(DevComFlag == 0){
            ret = IButton.Response.ERR_NOTOPEN;
            return ret;
        }

        ret = DevCom.close(DeviceCommon.DEVICE_CMD_IBUTTON_CLOSE);

        // State is kept on failure so close can be retried. The event watch has already been
        // stopped by DeviceCommon.close.
        if(ret == Response.SUCCESS){
            ibinit();
        }

        return ret;
    }

    /**
     * Gets the read buffer data. <br>
     * @param devcondata [Mandatory]  Data stored in the read buffer.This is a parameter of return.
     * Specify "byte[IBUTTON_LEN_DATA]". <br>
     * Data is stored in devcondata[0] to [IBUTTON_LEN_DATA - 1] respectively.<br>
     * devcondata[0]:reserved (bit0:In: 1,Out:0)<br>
     * devcondata[1]- devcondata[IBUTTON_LEN_DATA - 1]:Serial number code<br>
     * @param data [Mandatory] Whether data is set from iButton. Specify "boolean[1]". <br>
     * <ul>
     * <li>true:Data set </li>
     * <li>false:Data not set </li>
     * </ul>
     * <br><br>
     * @return Response code {@value IButton.Response#SUCCESS 0} Success
     * <ul>
     * <li>{@value IButton.Response#ERR_PARAMETER -1} Parameter error</li>
     * <li>{@value IButton.Response#ERR_NOTOPEN -2} Not opened</li>
     * <li>{@value IButton.Response#ERR_OPENCONFLICT -3} Open conflict</li>
     * <li>{@value IButton.Response#ERR_SERVICE_NOTRUNNING -4} Device Service not started</li>
     * <li>{@value IButton.Response#ERR_SERVICE_CONNECTION -5} Failed to connect the service</li>
     * <li>{@value IButton.Response#ERR_BOARD_NOTRUNNING -6} Board has not started</li>
     * <li>{@value IButton.Response#ERR_BOARD_CONNECTION -7} Failed to communicate with the board (response is error) </li>
     * <li>{@value IButton.Response#ERR_POWER_FAILURE -8} The power line has become unstable (instant power cutoff)</li>
     * <li>{@value IButton.Response#ERR_TIMEOUT -9} Timeout error</li>
     * </ul>
     */
    public int readData(byte devcondata[],boolean[] data){
        int ret ;

        if(DevComFlag == 0){
            ret = IButton.Response.ERR_NOTOPEN;
            return ret;
        }

        // Send command.

        byte[] senddata = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[] retdata = new byte[DeviceCommon.DEVICE_BUFLEN_64];


        // Sends a zero-filled 64-byte buffer; the reply lands in retdata.
        ret = DevCom.ioctl(DeviceCommon.DEVICE_CMD_IBUTTON_DATAREAD,
                senddata, 0, retdata);
        // On failure devcondata is left untouched and only data[0] is cleared.
        if(ret != Response.SUCCESS){
            data[0] = false;
            return ret;
        }

        // Bit0 of the first byte is the insert state; for example, retdata[0] = 0x03 gives 1, so
        // data[0] becomes true.
        int intdat = retdata[0] & IBUTTON_DATA_ON;
        if( intdat == IBUTTON_DATA_OFF){
            data[0] = false;
        }else{
            data[0] = true;
        }

        // Copies the status byte plus the serial bytes, 9 in all. devcondata must hold at least
        // IBUTTON_LEN_DATA bytes and data at least one element, or an array index exception is
        // thrown.
        for(int i =  0; i < IBUTTON_LEN_DATA; i++){
            devcondata[i] = retdata[i];
        }
        return ret;
    }

    /**
     * This is the interface for event notification callback through this iButton instance.
     */
    public interface StatCallback {
        /**
         * Callback, parameters are obtained from the event notification sent by the service application.<br>
         * @param connected [Mandatory] This is the parameter of return.
         * Whether the iButton is connected or not.
         * <br>
         * <ul>
         * <li> true: Connected state
         * <li> false: Disconnected state
         * </ul>
         * @param devcondata [Mandatory] This is the parameter of return.
         * devcondata[0]: reserved (bit0: In: 1, Out: 0)<br>
         * devcondata[1] onward: Serial number code<br>
         */
        void onChangeIbutton(boolean connected,
                                    byte[] devcondata);
    }

    /**
     * Register a callback for receiving the data change notification sent from iButton.<br>
     * Data will be able to obtain the data change notification by the connected iButton.
     * @param cb [Mandatory]  Specifies how to implement the StatCallback interface class
     * @return Response code {@value IButton.Response#SUCCESS 0} Success
     * <ul>
     * <li>{@value IButton.Response#ERR_PARAMETER -1} Parameter error</li>
     * <li>{@value IButton.Response#ERR_NOTOPEN -2} Not opened</li>
     * <li>{@value IButton.Response#ERR_OPENCONFLICT -3} Open conflict</li>
     * <li>{@value IButton.Response#ERR_SERVICE_NOTRUNNING -4} Device Service not started</li>
     * <li>{@value IButton.Response#ERR_SERVICE_CONNECTION -5} Failed to connect the service</li>
     * <li>{@value IButton.Response#ERR_BOARD_NOTRUNNING -6} Board has not started</li>
     * <li>{@value IButton.Response#ERR_BOARD_CONNECTION -7} Failed to communicate with the board (response is error) </li>
     * <li>{@value IButton.Response#ERR_POWER_FAILURE -8} The power line has become unstable (instant power cutoff)</li>
     * <li>{@value IButton.Response#ERR_TIMEOUT -9} Timeout error</li>
     * </ul>
     */
    public int setCallback(StatCallback cb){
        // Also returned unchanged if DevCom were null, which the constructor rules out.
        int ret = 0;
        // Stored before registering, so an event arriving right after registration finds it.
        mStCB = cb;
        if(DevCom != null){
            if(cb != null){
                // Before any open attempt this returns SUCCESS without registering. After a failed
                // open it returns ERR_NOTOPEN, so call it after a successful open.
                ret = DevCom.setEventCallback(this);
            }else{
                // This only unregisters from the client. The watch itself is stopped by close.
                ret = DevCom.setEventCallback(null);
            }
        }

        return ret;
    }

    /**
     * Event notification callback.
     */
    @Override
    public void onDeviceCommonEvent(DeviceCommon source, byte[] data) {
        // Events are ignored when no callback is set.
        if(mStCB == null){
            return;
        }
        // 呼出数据为null或长度为0时为移除
        if(data != null && data.length >= 1 && (data[0] & IBUTTON_DATA_ON) != 0) {
            mStCB.onChangeIbutton(true, data);
        }else{
            mStCB.onChangeIbutton(false, data);
        }
    }
}
