package jp.co.dradania.vx.framework.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <ja>
 *  レジデバイス8通信ポートライブラリ。<br>
 *  8通信ポートのオープン/クローズを行い、各ポートのレシーブバッファサイズとセンドバッファサイズの取得/変更を行う。<br>
 *
 * </ja>
 *
 * <en>
 *
 * </en>
 *
 */
public class RegIOBoard {
    // オープンモード
    /** <ja>同時オープン許可</ja>
     * <en></en>
     */
    public static final int OPENMODE_COMMON = 1;
    /** <ja>排他的オープン</ja>
     * <en></en>
     */
    public static final int OPENMODE_EXCLUSIVE = 2;

    // ライブラリがローカルであることを示す
    public static final String DEVICE_HOST_LOCALHOST = "localhost";

    /**
     * <ja>レシーブバッファサイズ/センドバッファサイズ</ja>
     * <en>
     * Receive / send buffer size
     * </en>
     *
     */
    public class SerialConfig {
        /** <ja> ポート番号 </ja>
         * <en></en>
         */
        public int portNo = 0;
        /** <ja> センドバッファサイズ </ja>
         * <en></en>
         */
        public int sendBufferSize = 0;
        /** <ja> レシーブバッファサイズ </ja>
         * <en></en>
         */
        public int recvBufferSize = 0;
    }

    // COMポート番号
    /** <ja> 第1COMポート</ja>
     * <en></en>
     */
    public static final int DEVICE_REGIO_NO1 = 1;
    /** <ja> 第2COMポート</ja>
     * <en></en>
     */
    public static final int DEVICE_REGIO_NO2 = 2;

    // レシーブバッファサイズ/センドバッファサイズ設定コマンド
    private static final int DEVICE_CMD_GET_CONFIGCOM = 3;
    /**
     * Shared by setSerialConfiguration and resetSerialConfiguration. Both send a 28-byte request,
     * and only byte 0 differs: 0 for set, 1 for reset.
     */
    private static final int DEVICE_CMD_SET_CONFIGCOM = 4;


    /**
     * <ja> ドライバ制御共通クラス</ja>
     * <en>Driver control common class</en>
     */
    private DeviceCommon DevCom;

    /**
     * <ja> オープンフラグ (0:OPEN未実行 1:OPEN済)</ja>
     * <en>Open flag ( 0 : open is not performed, 1 :open is done)</en>
     */
    private int DevComFlag;

    // 共通のオープンコマンド
    private static final int DEVICE_CMD_OPEN = 1;
    // 共通のクローズコマンド 
    private static final int DEVICE_CMD_CLOSE = 2;



    /**
     * A new instance is not open. Every call except open returns ERR_NOTOPEN until open has
     * assigned DevCom.
     */
    public RegIOBoard() {
        // オブジェクトの初期化
        init();
    }

    private int init() {
        // The methods below decide "open" by testing DevCom for null. Clearing it here is what
        // makes them return ERR_NOTOPEN after a close.
        DevComFlag = 0;
        // ドライバ制御共通クラス
        DevCom = null;

        return Response.SUCCESS;
    }


    /**
     * <ja>
     * 通信ポートのクローズを行う。
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    public int close() {
        int sts = Response.SUCCESS;

        if( DevCom == null ) {
            sts = Response.ERR_NOTOPEN;
        }
        else {
            // On a failed close the DevCom object is kept, so the port still counts as open and
            // close can be called again.
            sts = DevCom.close(DEVICE_CMD_CLOSE);
            if( sts == Response.SUCCESS ) {
                init();
            }
        }

        return sts;
    }


    /**
     * <ja>
     * 各ポートのレシーブバッファサイズ/センドバッファサイズを取得する。<br>
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @param devCfg
     * <ja>ポートの情報を設定する</ja>
     * <en>Port information to be set in</en>
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    public int getSerialConfiguration(SerialConfig[] devCfg) {
        int sts = Response.SUCCESS;   // 終了ステータス

        // オープンされているかチェック
        if( DevCom == null ) {
            sts = Response.ERR_NOTOPEN;
        }

        else if( devCfg.length < 3 ) {
            // At least three slots are needed because the driver reports three ports; slots past
            // index 2 are left untouched. A null array is not checked and throws
            // NullPointerException.
            sts = Response.ERR_PARAMETER;
        }
        else {
            // 28 bytes are a 4-byte header followed by one send/recv int pair (8 bytes) per port:
            // port 1 at offsets 4/8, port 2 at 12/16, port 3 at 20/24.
            byte[] response = new byte[28];
            sts = DevCom.ioctl(DEVICE_CMD_GET_CONFIGCOM, null, 0, response);

            // コンフィグ取得が成功した場合、取得値を設定
            if( sts == Response.SUCCESS ) {
                // getInt with an index reads at that absolute offset, so the position of 28 left
                // by put does not matter. In little-endian order, bytes 00 10 00 00 at offsets
                // 4..7 read as 4096.
                ByteBuffer bb = ByteBuffer.allocate(28);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put(response);

                // New SerialConfig objects replace whatever the caller placed in slots 0..2. When
                // the ioctl fails, the array is not modified.
                devCfg[0] = new SerialConfig();
                devCfg[0].portNo = DEVICE_REGIO_NO1;
                devCfg[0].sendBufferSize = bb.getInt(4);
                devCfg[0].recvBufferSize = bb.getInt(8);

                devCfg[1] = new SerialConfig();
                devCfg[1].portNo = DEVICE_REGIO_NO2;
                devCfg[1].sendBufferSize = bb.getInt(12);
                devCfg[1].recvBufferSize = bb.getInt(16);

                devCfg[2] = new SerialConfig();
                // The third port has no named constant; 3 matches the case 3 slot in
                // setSerialConfiguration.
                devCfg[2].portNo = 3;
                devCfg[2].sendBufferSize = bb.getInt(20);
                devCfg[2].recvBufferSize = bb.getInt(24);

            }

        }

        return sts;
    }


    /**
     * <ja>
     * 通信ポートのオープンを行う。
     *
     * 引数indexは下記の値を指定すること。<br>
     * RegIOBoard.DEVICE_REGIO_NO1 ( = 1 )<br>
     * RegIOBoard.DEVICE_REGIO_NO2 ( = 2 )<br>
     *
     * 引数modeは下記の値を指定すること。<br>
     * RegIOBoard.OPENMODE_COMMON ( = 1 )<br>
     * RegIOBoard.OPENMODE_EXCLUSIVE ( = 2 )<br>
     *
     * hostModuleName には "localhost" のみを指定すること。
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @param index
     * <ja>通信ポート番号</ja>
     * <en>Communication port number</en>
     * @param mode
     * <ja>オープンモード</ja>
     * <en>Open mode </en>
     * @param hostModuleName
     * <ja>プロパティ設定値(IO_LOC01)</ja>
     * <en>Property setting value(IO_LOC01)</en>
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    public int open(int index, int mode, String hostModuleName) {
        int sts = Response.SUCCESS;

        // Only ports 1 and 2 are accepted here, although the configuration calls cover three
        // ports.
        switch( index ) {
            case DEVICE_REGIO_NO1:
            case DEVICE_REGIO_NO2:

                // An existing DevCom is reused. One made for a port that was not open is dropped
                // again when the driver open below fails.
                if( DevCom == null ) {
                    // オブジェクトの生成
                    DevCom = new DeviceCommon();
                }

                // 通信ポートのオープン
                sts = DevCom.open(DEVICE_CMD_OPEN, DeviceCommon.DEVICE_TYPE_REGIO, index, mode, null);
                if( sts == Response.SUCCESS ) {
                    DevComFlag = 1;
                } else if( DevComFlag == 0 ) {
                    DevCom = null;
                }
                break;

            default:
                sts = Response.ERR_PARAMETER;
                break;
        }

        return sts;
    }


    /**
     * <ja>
     * 不揮発性エリアに保存されているレシーブバッファサイズ/センドバッファサイズを有効化する。<br>
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    public int resetSerialConfiguration() {
        int sts = Response.SUCCESS;   // 終了ステータス
        // オープンされているかチェック
        if( DevCom == null ) {
            sts = Response.ERR_NOTOPEN;
        }
        else {
            byte[] request = new byte[28];
            // All six buffer sizes are sent as zero. Byte 0 set to 1 is the only difference from a
            // setSerialConfiguration request.
            request[0] = 0x01;

            // resetSerialConfigurationの設定処理
            byte[] response = new byte[16];
            // The 16-byte response is not examined; only the status is returned.
            sts = DevCom.ioctl(DEVICE_CMD_SET_CONFIGCOM, request, 28, response);
        }

        return sts;
    }


    /**
     * <ja>
     * 指定したポートのレシーブバッファサイズ/センドバッファサイズを変更する。<br>
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @param inPortConfig
     * <ja>ポート情報を通知する</ja>
     * <en>Notification of port information</en>
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    public int setSerialConfiguration(SerialConfig[] inPortConfig) {
        int sts = Response.SUCCESS;   // 終了ステータス

        // オープンされているかチェック
        if( DevCom == null ) {
            sts = Response.ERR_NOTOPEN;
        }

        else if( inPortConfig.length != 3 ) {
            // Exactly three entries are required, one per port. A null array or a null entry
            // throws NullPointerException.
            sts = Response.ERR_PARAMETER;
        }

        else {

            // This is a 4-byte scratch buffer. Each putInt fills it completely, so its position
            // must go back to 0 before the next putInt, or a BufferOverflowException follows.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            byte[] request = new byte[28];
            boolean config1 = false;
            boolean config2 = false;
            boolean config3 = false;
            boolean bError = false;
            byte[] dst;

            for(int i = 0; i < inPortConfig.length; i++) {
                switch( inPortConfig[i].portNo ) {
                    case DEVICE_REGIO_NO1:
                        // A second entry for the same port is recorded as an error. The loop still
                        // runs to the end, but nothing is sent.
                        if( config1 ) {
                            bError = true;
                        }
                        else {
                            {
                                // Copies the four little-endian bytes into the request. For
                                // example, a size of 4096 (0x1000) becomes 00 10 00 00 at offsets
                                // 4..7.
                                bb.putInt( inPortConfig[i].sendBufferSize ); // send
                                dst = bb.array();
                                int dstLen = dst.length;
                                int dst_i = 0;
                                for(int src_i = 0; src_i < dstLen; src_i++) {
                                    request[4 + dst_i] = dst[src_i];
                                    dst_i++;
                                }
                                bb.position(0);

                                bb.putInt(inPortConfig[i].recvBufferSize); // recv
                                dst = bb.array();
                                dstLen = dst.length;
                                dst_i = 0;
                                for(int src_i = 0; src_i < dstLen; src_i++) {
                                    request[8 + dst_i] = dst[src_i];
                                    dst_i++;
                                }
                                // clear() sets the position back to 0 for the next entry; the next
                                // putInt overwrites the old bytes.
                                bb.clear();
                            }

                            config1 = true;
                        }
                        break;
                    case DEVICE_REGIO_NO2:
                        if( config2 ) {
                            bError = true;
                        }
                        else {
                            {
                                bb.putInt( inPortConfig[i].sendBufferSize ); // send
                                dst = bb.array();
                                int dstLen = dst.length;
                                int dst_i = 0;
                                for(int src_i = 0; src_i < dstLen; src_i++) {
                                    request[12 + dst_i] = dst[src_i];
                                    dst_i++;
                                }
                                bb.position(0);

                                bb.putInt(inPortConfig[i].recvBufferSize); // recv
                                dst = bb.array();
                                dstLen = dst.length;
                                dst_i = 0;
                                for(int src_i = 0; src_i < dstLen; src_i++) {
                                    request[16 + dst_i] = dst[src_i];
                                    dst_i++;
                                }
                                bb.clear();
                            }

                            config2 = true;
                        }
                        break;
                    case 3:
                        if( config3 ) {
                            bError = true;
                        }
                        else {
                            {
                                bb.putInt( inPortConfig[i].sendBufferSize ); // send
                                dst = bb.array();
                                int dstLen = dst.length;
                                int dst_i = 0;
                                for(int src_i = 0; src_i < dstLen; src_i++) {
                                    request[20 + dst_i] = dst[src_i];
                                    dst_i++;
                                }
                                bb.position(0);

                                bb.putInt(inPortConfig[i].recvBufferSize); // recv
                                dst = bb.array();
                                dstLen = dst.length;
                                dst_i = 0;
                                for(int src_i = 0; src_i < dstLen; src_i++) {
                                    request[24 + dst_i] = dst[src_i];
                                    dst_i++;
                                }
                                bb.clear();
                            }

                            config3 = true;
                        }
                        break;

                    // Unknown port numbers are skipped here. With exactly three entries, one of
                    // the ports is then missing, so the check below rejects the call.
                    default:
                        break;
                }
            }

            // setSerialConfigurationの設定処理
            if( bError ||
                ! (config1 && config2 && config3) ) {
                // Succeeds only when ports 1, 2 and 3 each appear exactly once, in any order.
                // Otherwise the driver is not called.
                sts = Response.ERR_PARAMETER;
            }
            else {
                byte[] response = new byte[16];
                sts = DevCom.ioctl(DEVICE_CMD_SET_CONFIGCOM, request, 28, response);
            }

        }

        return sts;
    }


    /**
     * <ja>
     *  リターンコード
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     */
    public class Response {
        /** <ja> 成功</ja>
         * <en>success</en>
         */
        public static final int SUCCESS = 0;   // 成功 
        /** <ja> パラメータエラー</ja>
         * <en>Parameter error</en>
         */
        public static final int ERR_PARAMETER = -1;
        /** <ja> 未OPEN</ja>
         * <en>Is not open</en>
         */
        public static final int ERR_NOTOPEN = -2;
        /** <ja> デバイスドライバオープン衝突</ja>
         * <en>Open conflict of the device driver</en>
         */
        public static final int ERR_OPENCONFLICT = -3;
        /** <ja> サービス未起動</ja>
         * <en>Service is not started</en>
         */
        public static final int ERR_SERVICE_NOTRUNNING = -4;
        /** <ja> サービス接続エラー</ja>
         * <en>Service connection error</en>
         */
        public static final int ERR_SERVICE_CONNECTION = -5;
        /** <ja> カーネルモジュール未起動</ja>
         * <en>Kernel is not running</en>
         */
        public static final int ERR_BOARD_NOTRUNNING = -6;
        /** <ja> 接続エラー</ja>
         * <en>Connection error</en>
         */
        public static final int ERR_BOARD_CONNECTION = -7;
        /** <ja> 電断発生</ja>
         * <en>Occurrence of the power interruption</en>
         */
        public static final int ERR_POWER_FAILURE = -8;
        /** <ja> タイムアウト</ja>
         * <en>Timeout</en>
         */
        public static final int ERR_TIMEOUT = -9;
    }
}
