/*
 * Opens, drives and closes one device through a DeviceClient and relays that client's events to a
 * DeviceCommonCallback. A successful open creates or reuses the client and stores its parameters
 * in mOpenInfo. ioctl, close and setEventCallback all need that client, and setEventCallback also
 * reuses the stored parameters to start event watching. If the first open attempt reports the
 * service as not running, the service is started with an "am startservice" shell command and the
 * open is tried once more. Calls are expected in the order open, then ioctl or setEventCallback,
 * then close.
 */
package jp.co.dradania.vx.framework.device;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the client callback so that client events arrive in onDeviceEvent and can be passed
 * on to mDCCB.
 */
public class DeviceCommon implements DeviceClient.DeviceClientCallback{
    private final static boolean DEBUG = false;

    public static final String LibraryVersion = "20160412";

    public static final String DEVICE_HOST_LOCALHOST = "localhost";

    /**
     * These mode values equal OPENMODE_COMMON and OPENMODE_EXCLUSIVE, so either pair can be passed
     * as the mode argument of open.
     */
    public static final int DEVICE_MODE_COMMON		= 0x00000001;
    public static final int DEVICE_MODE_EXCLUSIVE	= 0x00000002;

    /**
     * For {@link #open open()} <br>
     * -
     */
    public static final int OPENMODE_COMMON		= 0x00000001;
    /**
     * For {@link #open open()} <br>
     * -
     */
    public static final int OPENMODE_EXCLUSIVE	= 0x00000002;

    public static final int DEVICE_TYPE_REGIO		= 1;
    public static final int DEVICE_TYPE_MCR			= 2;
    public static final int DEVICE_TYPE_DRAWER		= 3;
    public static final int DEVICE_TYPE_IBUTTON		= 4;
    public static final int DEVICE_TYPE_SERIAL		= 5;
    public static final int DEVICE_TYPE_SYSINFO		= -16;

    //device handle buffer length
    public static final int DEVICE_BUFLEN_64		= 64;	//64byte
    public static final int DEVICE_BUFLEN_256		= 256;	//256byte

    /**
     * Command codes restart at 1 for each device type, so a code only has meaning together with
     * the type that was given to open.
     */
    public static final int DEVICE_CMD_REGIO_OPEN				= 0x00000001;
    public static final int DEVICE_CMD_REGIO_CLOSE				= 0x00000002;
    public static final int DEVICE_CMD_REGIO_GET_CONFIGCOM		= 0x00000003;
    public static final int DEVICE_CMD_REGIO_SET_CONFIGCOM		= 0x00000004;

    public static final int DEVICE_CMD_MCR_OPEN					= 0x00000001;
    public static final int DEVICE_CMD_MCR_CLOSE				= 0x00000002;
    public static final int DEVICE_CMD_MCR_DATAREAD				= 0x00000003;
    public static final int DEVICE_CMD_MCR_NOTIFYDATA_ASYNC		= 0x00000004;

    public static final int DEVICE_CMD_DRAWER_OPEN				= 0x00000001;
    public static final int DEVICE_CMD_DRAWER_CLOSE				= 0x00000002;
    public static final int DEVICE_CMD_DRAWER_SET				= 0x00000003;
    public static final int DEVICE_CMD_DRAWER_STATUS			= 0x00000004;

    public static final int DEVICE_CMD_IBUTTON_OPEN				= 0x00000001;
    public static final int DEVICE_CMD_IBUTTON_CLOSE			= 0x00000002;
    public static final int DEVICE_CMD_IBUTTON_DATAREAD			= 0x00000003;
    public static final int DEVICE_CMD_IBUTTON_DATAREAD_ASYNC	= 0x00000004;

    public static final int DEVICE_CMD_COM_OPEN					= 0x00000001;
    public static final int DEVICE_CMD_COM_CLOSE				= 0x00000002;
    public static final int DEVICE_CMD_COM_CONNECT				= 0x00000003;
    public static final int DEVICE_CMD_COM_DISCONNECT			= 0x00000004;
    public static final int DEVICE_CMD_COM_DATAWRITE			= 0x00000005;
    public static final int DEVICE_CMD_COM_DATAREAD				= 0x00000006;
    public static final int DEVICE_CMD_COM_STATUS				= 0x00000007;
    public static final int DEVICE_CMD_COM_ENDSTATUS			= 0x00000008;
    public static final int DEVICE_CMD_COM_SETCONTROL			= 0x00000009;
    public static final int DEVICE_CMD_COM_GETCONTROL_ASYNC		= 0x0000000A;
    public static final int DEVICE_CMD_COM_SETEVENTCONTROL		= 0x0000000B;
    public static final int DEVICE_CMD_COM_GETRECVBUFFSIZE		= 0x0000000C;
    public static final int DEVICE_CMD_COM_SETSENDBUFFSIZE		= 0x0000000D;

    public static final int DEVICE_CMD_SYSINFO_OPEN				= 0x00000001;
    public static final int DEVICE_CMD_SYSINFO_CLOSE			= 0x00000002;
    public static final int DEVICE_CMD_SYSINFO_GET_REGIOINFO	= 0x00000003;

    /**
     * Zero means success and every error code is negative, so callers may test for "result !=
     * SUCCESS".
     */
    public class Response{
        public static final int SUCCESS					= 0;		// 成功

        public static final int ERR_PARAMETER			= -1;		// パラメータエラー

        public static final int ERR_NOTOPEN				= -2;		// 未オープン状態

        public static final int ERR_OPENCONFLICT		= -3;		// オープン競合

        public static final int ERR_SERVICE_NOTRUNNING	= -4;		// サービス未起動

        public static final int ERR_SERVICE_CONNECTION	= -5;		// サービス接続失敗

        public static final int ERR_BOARD_NOTRUNNING	= -6;		// ボード未起動

        public static final int ERR_BOARD_CONNECTION	= -7;		// ボード通信失敗

        public static final int ERR_POWER_FAILURE		= -8;		// 瞬断

        public static final int ERR_TIMEOUT				= -9;		// タイムアウト

    }

    private String hostname;
    /**
     * Holds the length reported by the client after the most recent ioctl and is reset to 0 by
     * cominit.
     */
    private int responseLen;
    DeviceClient mDevClient;
    /**
     * Stays null until an open succeeds and is set back to null only by a successful close.
     */
    openInfo mOpenInfo = null;

    DeviceCommonCallback mDCCB = null;

    public DeviceCommon()
    {
        cominit();
    }

    /**
     * Does not touch mOpenInfo or mDCCB, so close clears mOpenInfo separately.
     */
    private int cominit()
    {
        hostname = null;
        mDevClient = null;
        responseLen = 0;

        return Response.SUCCESS;
    }

    /**
     * The result starts as ERR_SERVICE_NOTRUNNING, so an IOException or InterruptedException from
     * the client leaves that code. open treats that code as the signal to start the service and
     * retry. An existing client is reused, a null host becomes "localhost", and mOpenInfo is
     * replaced only on success.
     */
    private int openDevice(int cmd ,int evcmd , int type , int devno , int mode,  String host)
    {
        byte[] inBuf = new byte[DEVICE_BUFLEN_64];
        byte[] outBuf = new byte[DEVICE_BUFLEN_64];

        hostname = host == null ? DEVICE_HOST_LOCALHOST : host;
        int mCMDResponse = Response.ERR_SERVICE_NOTRUNNING;
        try{
            if(mDevClient == null) mDevClient = new DeviceClient();
            mCMDResponse = mDevClient.open(mode,
                    cmd , type , devno, inBuf, 0, outBuf,	hostname);
            if(mCMDResponse == Response.SUCCESS){
                mOpenInfo = new openInfo();
                mOpenInfo.cmd = cmd;
                mOpenInfo.evcmd = evcmd;
                mOpenInfo.type = type;
                mOpenInfo.devno = devno;
                mOpenInfo.mode = mode;
                mOpenInfo.host =  hostname;
            }
        }catch(IOException | InterruptedException e){
        }

        return mCMDResponse;
    }

    /**
     * Same as the overload above, except that the stored evcmd is 0, which setEventCallback will
     * later pass to startEventWatch.
     */
    private int openDevice(int cmd , int type , int devno , int mode,  String host)
    {
        byte[] inBuf = new byte[DEVICE_BUFLEN_64];
        byte[] outBuf = new byte[DEVICE_BUFLEN_64];

        hostname = host == null ? DEVICE_HOST_LOCALHOST : host;
        int mCMDResponse = Response.ERR_SERVICE_NOTRUNNING;
        try{
            if(mDevClient == null) mDevClient = new DeviceClient();
            mCMDResponse = mDevClient.open(mode,
                    cmd , type , devno, inBuf, 0, outBuf,  hostname);
            if(mCMDResponse == Response.SUCCESS){
                mOpenInfo = new openInfo();
                mOpenInfo.cmd = cmd;
                mOpenInfo.evcmd = 0;
                mOpenInfo.type = type;
                mOpenInfo.devno = devno;
                mOpenInfo.mode = mode;
                mOpenInfo.host =  hostname;
            }
        }catch(IOException | InterruptedException e){
        }

        return mCMDResponse;
    }

    /**
     * Runs the service start command for user 0 and blocks until the process exits. A non-zero
     * exit code or an exception gives false. After a successful start it sleeps 100 ms before
     * returning true, giving the service a moment before the retried open.
     */
    private boolean startService() {
        List<String> serviceCmd = new ArrayList<String>();
        serviceCmd.add("am");
        serviceCmd.add("startservice");
        serviceCmd.add("-n");
        serviceCmd.add("jp.co.dradania.vx.regdevice.comm/.MainService");

        serviceCmd.add("--user");
        serviceCmd.add("0");

        Log.i(TAG, serviceCmd.toString());
        int ret = 0;

        try {
            ret = Runtime.getRuntime()
                    .exec(serviceCmd.toArray(new String[serviceCmd
                            .size()])).waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        if (ret != 0) {
            return false;
        }
        try {
            // 等待服务启动
            Thread.sleep(100);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * If no client exists, the state is reset and ERR_NOTOPEN is returned. An exception from the
     * client leaves ERR_SERVICE_CONNECTION. Event watching is stopped whatever the close result.
     * The client and mOpenInfo are dropped only when the close returns 0, so a failed close can be
     * called again.
     */
    public int close(int cmd)
    {
        byte[] inBuf = new byte[DEVICE_BUFLEN_64];
        byte[] outBuf = new byte[DEVICE_BUFLEN_64];

        if(mDevClient == null){
            cominit();
            return Response.ERR_NOTOPEN;
        }

        int mCMDResponse = Response.ERR_SERVICE_CONNECTION;
        try{
            mCMDResponse = mDevClient.close(cmd, inBuf,0,outBuf);
        }catch(IOException | InterruptedException e){
        }

        mDevClient.stopEventWatch();
        if(mCMDResponse == 0){
            cominit();
            mOpenInfo = null;
        }
        return mCMDResponse;
    }

    public int getresponseLen()
    {
        return responseLen;
    }
    /**
     * Any exception maps to ERR_SERVICE_CONNECTION. responseLen is refreshed whenever writeCommand
     * returns, even with an error code, and is left unchanged when writeCommand throws.
     */
    public int ioctl(int cmd , byte[] inBuf , int inOffset , byte[] outBuf)
    {
        if(mDevClient == null){
            cominit();
            return Response.ERR_NOTOPEN;
        }

        int mCMDResponse;
        try{
            mCMDResponse = mDevClient.writeCommand(cmd, inBuf, inOffset, outBuf);

            responseLen = mDevClient.getresponseLen();

        }catch(Exception e){
            mCMDResponse = Response.ERR_SERVICE_CONNECTION;
        }

        return mCMDResponse;
    }

    /**
     * The callback is stored even when no client exists, and SUCCESS is returned in that case
     * without any watch being started. A non-null callback needs a prior successful open, because
     * the watch is started with the stored cmd, evcmd and host; otherwise ERR_NOTOPEN is returned.
     * A null callback only unregisters and does not stop the watch.
     */
    public int setEventCallback(DeviceCommonCallback cb)
    {
        int mCMDResponse = Response.SUCCESS;
        mDCCB = cb;

        if(mDevClient != null){
            if(cb != null){
                mDevClient.setEventCallback(this);
                if(mOpenInfo != null){
                    mCMDResponse = mDevClient.startEventWatch(mOpenInfo.cmd, mOpenInfo.evcmd, 0, mOpenInfo.host);
                }else{
                    mCMDResponse = Response.ERR_NOTOPEN;
                }
            }else{
                mDevClient.setEventCallback(null);
            }
        }
        return mCMDResponse;
    }

    /**
     * Event notification callback.
     */
    interface DeviceCommonCallback {

        /**
         * Callback, parameters are obtained from the event notification sent by the service application.
         * @param source The DeviceCommon instance that notified the event.
         * @param data The notified data is stored.
         */
        public void onDeviceCommonEvent(DeviceCommon source, byte[] data);
    }

    /**
     * Holds the parameters of the last successful open so that setEventCallback can start the
     * event watch with the same command and host.
     */
    class openInfo
    {
        int cmd;		//DEVICE_CMD			DEVICE_CMD_COM_OPEN
        int evcmd;		//DEVICE_CMD			DEVICE_CMD_COM_GETCONTROL_ASYNC
        int type;		//DEVICE_TYPE_SERIAL	DEVICE_TYPE_IBUTTON	DEVICE_TYPE_DRAWER 	DEVICE_TYPE_MCR	DEVICE_TYPE_SYSINFO
        int devno;
        int mode;		//DEVICE_MODE_COMMON,  DEVICE_MODE_EXCLUSIVE
        String host;
    }

    public static final String TAG = "DeviceCommon";
    @Override
    public void onDeviceEvent(DeviceClient source, byte[] data) {
        if(mDCCB != null){
            mDCCB.onDeviceCommonEvent(this, data);
        }
    }
    /**
     * Only ERR_SERVICE_NOTRUNNING (-4) triggers a retry. For example, if the first attempt gives
     * -4, startService runs and the second attempt's code is returned even if the start failed.
     * Any other first result, such as ERR_OPENCONFLICT (-3), is returned at once.
     */
    public int open(int cmd ,int evcmd , int type , int devno , int mode,  String host)
    {
        int mCMDResponse = openDevice(cmd, evcmd, type, devno, mode, host);
        // Start the device service and retry once if it is not running
        if(mCMDResponse == Response.ERR_SERVICE_NOTRUNNING){
            startService();
            mCMDResponse = openDevice(cmd, evcmd, type, devno, mode, host);
        }
        return mCMDResponse;
    }
    /**
     * Same single retry as the overload above; an open made this way stores evcmd 0 for later
     * event watching.
     */
    public int open(int cmd , int type , int devno , int mode,  String host)
    {
        int mCMDResponse = openDevice(cmd, type, devno, mode, host);
        if(mCMDResponse == Response.ERR_SERVICE_NOTRUNNING){
            startService();
            mCMDResponse = openDevice(cmd, type, devno, mode, host);
        }
        return mCMDResponse;
    }
}
