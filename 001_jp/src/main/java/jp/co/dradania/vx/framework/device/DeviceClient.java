/*
 * Client for a device service reached by TCP on a fixed port. Each message is a 13-byte header
 * followed by a payload. open connects and sends the opening request, writeCommand sends further
 * requests over the same socket, and close sends the last one and closes it. Each of these three
 * runs its exchange on a new thread and joins it, sharing th_send, th_recv and threadresponse with
 * it. startEventWatch opens a second socket whose thread hands pushed events to the registered
 * callback until stopEventWatch closes that socket.
 */
package jp.co.dradania.vx.framework.device;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;

@SuppressWarnings("static-access")
public class DeviceClient {

    public static final String TAG = "CasioDeviceClient";
    private static final boolean DEBUG = false;
    private static final int DEVICE_PORT_DEVSV = 61582;

    private static final int CLIENT_LEN_1300 = 1300;
    private static final int CLIENT_LEN_1500 = 1500;
    private static final int CLIENT_LEN_256 = 256;
    private static final int CLIENT_LEN_64 = 64;
    private static final int CLIENT_LEN_HDR = 13;

    /**
     * The header holds one byte each for version, device type, device number, command and open
     * flag. Status follows in bytes 5 to 8 and payload length in bytes 9 to 12, both big-endian,
     * with the payload from byte 13.
     */
    private static final int HDR_POS_PROTOCOL_VER = 0;
    private static final int HDR_POS_DEVICETYPE = 1;
    private static final int HDR_POS_DEVICENO = 2;
    private static final int HDR_POS_CMD = 3;
    private static final int HDR_POS_OPENFLAG = 4;
    private static final int HDR_POS_STATUS = 5;
    private static final int HDR_POS_LENGTH = 9;
    private static final int HDR_POS_DATA = 13;
    private static final int HDR_VER_2 = 2;

    private static final String MODEL_SDK = "sdk";
    private static final String MODEL_X86 = "generic_x86";
    /**
     * Frames of the current request and of the event watch. Each request call replaces th_send and
     * th_recv; the request thread fills th_recv, and the caller reads it after the join.
     */
    private byte[] th_recv;
    private byte[] th_evsend;
    private byte[] th_evrecv;
    private byte[] th_send;

    final private int socketTimeout = 10000;// タイムアウト時間設定値(ms)
    private int threadresponse;
    private int fdsave = 0;
    /**
     * Payload length of the last reply given to ChkRecvData, set even when that reply's status is
     * nonzero.
     */
    private int responseLen = 0;

    /**
     * Kept from an accepted open until close; writeCommand and close send over it.
     */
    Socket mSocket = null;
    Socket mWatchingSocket;

    private int mDevtype = 0;
    private int mDevno = 0;
    /**
     * Open flag sent in each later request header and checked when open is called again.
     */
    private int mCurrentOpenMode = 0;

    Queue<byte[]> mEventQueue;

    DeviceClientCallback mDCC;

    Thread mServiceWatcher;
    Thread mActivateCallback;

    interface DeviceClientCallback {
        public void onDeviceEvent(DeviceClient source, byte[] eventData);
    }

    /**
     * Reply payload capacity for a command: 3 gets 256 bytes, 6 gets 1500, any other 64.
     */
    private int ChkCommand(int cmd) {
        int size = CLIENT_LEN_64;
        switch (cmd) {
            case 3:
                size = CLIENT_LEN_256;
                break;
            case 6:
                size = CLIENT_LEN_1500;
                break;
        }
        return size;
    }

    /**
     * Leaves responseLen alone, so the watch thread doesn't overwrite the value a request reply
     * set.
     */
    private int ChkRecvAsyncData(int deviceType, byte[] recvData, int recvSize, byte[] outData) {
        int status = 0;

        int localResponseLen = 0;
        status = getInteger(recvData, HDR_POS_STATUS);
        localResponseLen = getInteger(recvData, HDR_POS_LENGTH);

        if (status == 0) {
            for (int i = 0; i < localResponseLen; i++) {
                outData[i] = recvData[i + HDR_POS_DATA];
            }
        }

        return status;
    }

    private int ChkRecvData(int deviceType, byte[] recvData, int bufSize, byte[] outData) {
        int status = 0;

        // Returns the server's status. Only status 0 copies the announced payload, so a failed
        // reply leaves outData as it was.
        status = getInteger(recvData, HDR_POS_STATUS);
        responseLen = getInteger(recvData, HDR_POS_LENGTH);

        if (status == 0) {
            for (int i = 0; i < responseLen; i++) {
                outData[i] = recvData[i + HDR_POS_DATA];
            }
        }

        return status;
    }

    private int Execute(byte[] sddata, byte[] recvData, Socket socket, int[] recvSize) throws IOException{
        // Timeout 0, so the reply wait has no limit; the event watch uses this for its first
        // request.
        return Execute(sddata, recvData, socket, recvSize,0);
    }

    /**
     * One write and one reply read whole. recvSize gets its count. Returns 0 on success,
     * -2 for end of stream, -9 on timeout and -5 without a socket. Other I/O errors propagate. A
     * timeout of 0 blocks without limit.
     */
    private int Execute(byte[] sddata, byte[] recvData, Socket socket, int[] recvSize,int setTimeOut) throws IOException {
        // 未接続のままならサービス接続エラー
        int result = -5;

        if(socket==null)
            return -5;
        // The timeout bounds the reply read. finally sets it back to 0, so later reads on this
        // socket, such as pushed events, wait without limit.
        socket.setSoTimeout(setTimeOut);
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();

        int size = -1;

        try {
            if ((socket!=null)&& socket.isConnected()) {
                os.write(sddata);
            }
            if ((socket!=null)&& socket.isConnected()) {
                size = readReply(is, recvData);

                if (size <= 0) {
                    result = -2;
                } else {
                    recvSize[0] = size;
                    result = 0;
                }
            }

        } catch (SocketTimeoutException e) {
            result = -9;
        } finally {
            if(socket!=null)
                socket.setSoTimeout(0);//timeout解除
        }

        return result;
    }

    /**
     * outdata must hold 13 plus size bytes. The status field goes out as 0, and the method always
     * returns true.
     */
    private boolean SetSendData(int cmd, int devtype, int devno, int openflag, byte[] sddata, int size, byte[] outdata) {
        outdata[HDR_POS_PROTOCOL_VER] = HDR_VER_2;
        outdata[HDR_POS_DEVICETYPE] = (byte) devtype;
        outdata[HDR_POS_DEVICENO] = (byte) devno;
        outdata[HDR_POS_CMD] = (byte) cmd;
        outdata[HDR_POS_OPENFLAG] = (byte) openflag;
        setInteger(outdata, HDR_POS_STATUS, 0);
        setInteger(outdata, HDR_POS_LENGTH, size);

        for (int i = 0; i < size; i++) {
            outdata[i + HDR_POS_DATA] = sddata[i];
        }

        return true;
    }

    /**
     * Reads one message, which may come in several pieces: the header, then the payload it
     * announces, as far as recvData holds it. Returns the count read, or -1 when the stream ends
     * first.
     */
    private int readReply(InputStream is, byte[] recvData) throws IOException {
        int size = 0;
        int want = CLIENT_LEN_HDR;
        while (size < want) {
            // Each read asks for at most want minus size bytes, so size lands exactly on 13 before
            // any payload is read. With a length field of 20 and a 77-byte buffer, want becomes
            // min(77, 33) = 33; a length of 0 ends the read at the header.
            int n = is.read(recvData, size, want - size);
            if (n <= 0) {
                return -1;
            }
            size += n;
            if (size == CLIENT_LEN_HDR) {
                want = Math.min(recvData.length, CLIENT_LEN_HDR + getInteger(recvData, HDR_POS_LENGTH));
            }
        }
        return size;
    }

    /**
     * Reads one pushed message without sending. recvSize is set only on success, and a stream that
     * ends gives -2.
     */
    private int WatchAsyncData(byte[] recvData, Socket socket, int[] recvSize) throws IOException {
        int result = 0;

        InputStream is = socket.getInputStream();

        int size = -1;
        if ((socket!=null)&& socket.isConnected()) {
            size = readReply(is, recvData);

            if (size <= 0) {
                result = -2;
            } else {
                recvSize[0] = size;
            }
        } else {
            /*if socket not connected Return*/
            result = -5;
        }
        return result;
    }

    /**
     * Bytes 00 00 01 2C at offset give 300.
     */
    private int getInteger(byte[] array, int offset) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.put(array, offset, 4);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.getInt(0);
    }

    /**
     * True when the build model or product equals "sdk" in any case, or the model is exactly
     * "generic_x86". open, writeCommand and close then return 0 without using the network.
     */
    private boolean isAvd() {
        if ((Build.MODEL.equalsIgnoreCase(MODEL_SDK) ||
                Build.PRODUCT.equalsIgnoreCase(MODEL_SDK)) ||
                Build.MODEL.equals(MODEL_X86)
                ) {
            return true;
        }
        return false;
    }

    /**
     * The ByteBuffer round trip gives back value unchanged, and its bytes are stored most
     * significant first: 300 becomes 00 00 01 2C.
     */
    private boolean setInteger(byte[] array, int offset, int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(value);
        bb.order(ByteOrder.BIG_ENDIAN);
        int num = bb.getInt(0);
        array[offset + 0] = (byte) ((num >> 24) & 0xFF);
        array[offset + 1] = (byte) ((num >> 16) & 0xFF);
        array[offset + 2] = (byte) ((num >> 8) & 0xFF);
        array[offset + 3] = (byte) ((num >> 0) & 0xFF);

        return true;
    }

    public int close(final int cmd, byte[] sddata, final int arysize, byte[] responseObj) throws IOException, InterruptedException {
        int size = 0;

        if (isAvd()) {
            return 0;
        }
        if (mSocket==null)
            return 0;

        size = ChkCommand(cmd);
        if (size == 0) {
            return -1;
        }

        th_send = new byte[CLIENT_LEN_HDR + arysize];
        th_recv = new byte[CLIENT_LEN_HDR + size];

        if (SetSendData(cmd, mDevtype, mDevno, mCurrentOpenMode, sddata, arysize, th_send) == false) {
            return -1;
        }

        // The request waits up to 10 seconds for its reply, and the socket is then closed and
        // cleared whatever the result. A failed close turns the result into -5.
        Thread t = new Thread() {
            public void run() {
                try {
                    int[] recvSize = new int[1];
                    threadresponse = Execute(th_send, th_recv, mSocket, recvSize,socketTimeout);
                } catch (IOException e) {
                    threadresponse = -5;
                }
                try {
                    mSocket.close();
                } catch (IOException e) {
                    threadresponse = -5;
                }
                mSocket = null;
            }
        };

        t.start();
        joinRequest(t);

        // Device identity and open mode are cleared even when the request failed.
        mDevtype = 0;
        mDevno = 0;
        mCurrentOpenMode = 0;

        // A transport error takes precedence over the reply. Otherwise the server's status and
        // payload come from ChkRecvData.
        if (threadresponse != 0) {
            return threadresponse;
        }

        return ChkRecvData(cmd, th_recv, size, responseObj);
    }

    /**
     * Waits for a request thread to end even when the caller is interrupted, so that its reply is
     * not left on the socket for the next request; the interrupt is then passed on.
     */
    private static void joinRequest(Thread t) throws InterruptedException {
        boolean interrupted = false;
        while (t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            throw new InterruptedException();
        }
    }

    public int getfdsave() {
        return fdsave;
    }

    public int getresponseLen() {
        return responseLen;
    }

    public int open(int openFlag, final int cmd, int devtype, int devno, byte[] sddata, final int arysize, byte[] responseObj, final String hostname) throws IOException, InterruptedException {

        int size = 0;

        if (isAvd()) {
            return 0;
        }
        size = ChkCommand(cmd);
        if (size == 0) {
            return -1;
        }

        th_send = new byte[CLIENT_LEN_HDR + arysize];
        th_recv = new byte[CLIENT_LEN_HDR + size];

        if (SetSendData(cmd, devtype, devno, openFlag, sddata, arysize, th_send) == false) {
            return -1;
        }


        // With a connection already held, only flag 1 while the current mode is also 1 goes on:
        // the old socket is closed and a new one is made. Flag 1 under another mode, and flag 2,
        // return -3, which BuiltinPrinter200.Response calls ERR_OPENCONFLICT; any other flag
        // returns -1.
        if (mSocket != null) {
            switch (openFlag) {
                case 1:
                    if (mCurrentOpenMode == openFlag) {
                        mSocket.close();
                        mSocket = null;
                    } else {
                        return -3;
                    }
                    break;
                case 2:
                    return -3;
                default:
                    return -1;
            }

        }

        // The mode is recorded before the request, and it and the device identity stay set even if
        // this open fails.
        mCurrentOpenMode = openFlag;
        Thread t = new Thread() {
            public void run() {
                try {
                    int[] recvSize = new int[1];
                    // Any IOException here, a failed connect included, becomes -4.
                    mSocket = new Socket(hostname, DEVICE_PORT_DEVSV);
                    threadresponse = Execute(th_send, th_recv, mSocket, recvSize, socketTimeout);
                } catch (IOException e) {
                    threadresponse = -4;
                }
            }
        };

        t.start();
        joinRequest(t);


        mDevtype = devtype;
        mDevno = devno;
        // A transport error or a nonzero server status closes and clears the new socket, so only
        // an accepted open leaves mSocket set.
        if (threadresponse != 0) {
            if (mSocket != null) {
                mSocket.close();
            }
            mSocket = null;
            return threadresponse;
        }

        int result = ChkRecvData(cmd, th_recv, size, responseObj);

        if (result != 0) {
            if (mSocket != null) {
                mSocket.close();
            }
            mSocket = null;
        }
        return result;
    }


    public void setEventCallback(DeviceClientCallback callback) {
        mDCC = callback;
    }

    public int startEventWatch(int cmd, final int eventcmd, int arysize, final String th_hostname) {
        final DeviceClient dcl = this;
        int size = ChkCommand(cmd);
        if (size == 0) {
            return -1;
        }

        th_evsend = new byte[CLIENT_LEN_HDR + arysize];
        th_evrecv = new byte[CLIENT_LEN_HDR + size];
        // The event request's payload comes from this zeroed array, and arysize gives how many of
        // its bytes are sent.
        byte[] responseObj = new byte[CLIENT_LEN_64];

        // The header carries the device identity and mode stored by the last open, or cleared by
        // close.
        if (SetSendData((byte) (eventcmd & 0xFF), mDevtype, mDevno, mCurrentOpenMode, responseObj, arysize, th_evsend) == false) {
            return -1;
        }


        mServiceWatcher = new Thread() {
            @Override
            public synchronized void run() {
                int[] recvSize = new int[1];
                boolean first = true;
                // The watch's own result, apart from threadresponse, which the requests use.
                int watchresponse;
                Socket watching = null;
                try {
                    watching = mWatchingSocket = new Socket(th_hostname, DEVICE_PORT_DEVSV);
                    // The first pass sends the event request with no timeout, and later passes
                    // only read pushed events. Any nonzero result ends the thread and closes its
                    // socket.
                    while (!Thread.interrupted()) {
                        if (first) {
                            watchresponse = Execute(th_evsend, th_evrecv, mWatchingSocket, recvSize);
                            first = false;
                        } else {
                            watchresponse = WatchAsyncData(th_evrecv, mWatchingSocket, recvSize);
                        }
                        try {
                            if (watchresponse != 0) {
                                return;
                            }
                            // Each event gets a fresh array the size of the receive buffer, left
                            // zeroed when the message status is nonzero. It is passed with this
                            // client to the callback on the watch thread.
                            byte[] sddata = new byte[th_evrecv.length];
                            ChkRecvAsyncData(0, th_evrecv, recvSize[0], sddata);
                            if (mDCC != null) {
                                mDCC.onDeviceEvent(dcl, sddata);
                            }

                        } catch (IllegalMonitorStateException e) {
                        }
                    }
                } catch (IOException e) {
                    // the watch ends
                } finally {
                    if (watching != null) {
                        try {
                            watching.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };
        // Returns 0 once the thread starts, so a failed connect or request only ends the thread.
        mServiceWatcher.start();

        return 0;
    }

    /**
     * Closing the watch socket makes the read blocked in the watch thread fail, which ends its
     * loop; an interrupt alone doesn't unblock a socket read. The close runs on a joined thread
     * before the interrupts, and the method always returns 0.
     */
    public int stopEventWatch() {
        int result = 0;
        if (mWatchingSocket != null) {
            try {
                Thread t = new Thread() {
                    public void run() {
                        try {
                            mWatchingSocket.close();
                        } catch (IOException ie) {
                        }
                    }
                };
                t.start();
                t.join();
            } catch (InterruptedException ie) {
                //ignore
            }
        }
        if (mServiceWatcher != null) {
            mServiceWatcher.interrupt();
        }
        if(mActivateCallback != null){
            mActivateCallback.interrupt();
        }
        return result;

    }


    public int writeCommand(int cmd, byte[] sddata, int arysize, byte[] responseObj) throws IOException, InterruptedException {
        if (isAvd()) {
            return 0;
        }
        // The reply capacity comes from responseObj's length, not from ChkCommand.
        int size = responseObj.length;

        th_send = new byte[CLIENT_LEN_HDR + arysize];
        th_recv = new byte[CLIENT_LEN_HDR + size];

        if (SetSendData(cmd, mDevtype, mDevno, mCurrentOpenMode, sddata, arysize, th_send) == false) {
            return -1;
        }

        // Returns -2 without sending, the value BuiltinPrinter200.Response calls ERR_NOTOPEN.
        if (mSocket == null || mSocket.isClosed()) {
            return -2;
        }

        Thread t = new Thread() {
            public void run() {
                int[] recvSize = new int[1];
                try {
                    // Errors leave the connection open: a timeout gives -9, other I/O errors give
                    // -5, and only close or a failed open clears mSocket.
                    threadresponse = Execute(th_send, th_recv, mSocket, recvSize, socketTimeout);
                } catch (IOException e) {
                    threadresponse = -5;
                }
            }
        };

        t.start();
        joinRequest(t);


        if (threadresponse != 0) {
            return threadresponse;
        }

        return ChkRecvData(cmd, th_recv, size, responseObj);
    }
}
