package jp.co.dradania.vx.framework.device;

/**
 * <ja>
 *  レジデバイスSYSTEM情報管理ライブラリ。<br>
 *  RD機の基本情報・システム関連の情報を取得する。<br>
 *
 * </ja>
 *
 * <en>
 *
 * </en>
 *
 */
public class RegIOSystemInfo {
    // オープンモード
    /** <ja>同時オープン許可</ja>
     * <en>Concurrent open permit</en>
     */
    public static final int OPENMODE_COMMON = 1;

    /** <ja>排他的オープン</ja>
     * <en>Exclusive open</en>
     */
    public static final int OPENMODE_EXCLUSIVE = 2;

    // ライブラリがローカルであることを示す
    public static final String DEVICE_HOST_LOCALHOST = "localhost";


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
        /** <ja>成功</ja>
         * <en>success</en>
         */
        public static final int SUCCESS = 0;   // 成功
        /** <ja>パラメータエラー</ja>
         * <en>Parameter error</en>
         */
        public static final int ERR_PARAMETER = -1;
        /** <ja>未OPEN</ja>
         * <en>Is not open</en>
         */
        public static final int ERR_NOTOPEN = -2;
        /** <ja>デバイスドライバオープン衝突</ja>
         * <en>Devise driver open conflict</en>
         */
        public static final int ERR_OPENCONFLICT = -3;
        /** <ja>サービス未起動</ja>
         * <en>Service is not running</en>
         */
        public static final int ERR_SERVICE_NOTRUNNING = -4;
        /** <ja>サービス接続エラー</ja>
         * <en>Service connection error</en>
         */
        public static final int ERR_SERVICE_CONNECTION = -5;
        /** <ja>カーネルモジュール未起動</ja>
         * <en>Kernel is not running</en>
         */
        public static final int ERR_BOARD_NOTRUNNING = -6;
        /** <ja>接続エラー</ja>
         * <en>Connection error</en>
         */
        public static final int ERR_BOARD_CONNECTION = -7;
        /** <ja>電断発生</ja>
         * <en>Occurrence of the power interruption</en>
         */
        public static final int ERR_POWER_FAILURE = -8;
        /** <ja>タイムアウト</ja>
         * <en>Timeout</en>
         */
        public static final int ERR_TIMEOUT = -9;
    }

    // レジデバイス8システム情報管理でのポート番号
    /** <ja>ポート番号</ja>
     * <en> port number</en>
     */
    public static final int DEVICE_REGIO_NO1 = 1;

    public static final int DEVICE_REGIO_NO2 = 2;
    
    /**
     * <ja> ドライバ制御共通クラス</ja>
     * <en>Driver control common</en>
     */
    private DeviceCommon DevCom;

    /**
     * <ja> オープンフラグ (0:OPEN未実行 1:OPEN済)</ja>
     * <en>Open flag (0:OPEN not executed 1:OPEN already)</en>
     */
    private int DevComFlag;

    // 共通のオープンコマンド
    private static final int DEVICE_CMD_OPEN = 1;
    // 共通のクローズコマンド
    private static final int DEVICE_CMD_CLOSE = 2;

    // SYSTEM情報設定コマンド
    private static final int DEVICE_CMD_GETVERSION = 3;



    /**
     * <ja>
     *  初期化
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     *
     */
    private int init() {
        DevComFlag = 0;
        // The methods test DevCom for null, so clearing it makes them answer ERR_NOTOPEN.
        DevCom = null;

        return Response.SUCCESS;
    }


    /**
     * <ja>
     * ポートのクローズを行う。<br>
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
        // オブジェクトが生成されていない場合異常終了する
        if( DevCom == null ) {
            sts = Response.ERR_NOTOPEN;
        }
        else {
            // オブジェクトが生成されている場合はクローズを実行する
            sts = DevCom.close(DEVICE_CMD_CLOSE);
            if( sts == Response.SUCCESS ) {
                init();
            }
        }

        return sts;
    }




    /**
     * <ja>
     * softidとvtypeによりROM番号、ソフトバージョンを読み出す。<br>
     * softid=VERTYPE_USB_GETSERIALではシリアルナンバーを取得し、vtypeの引数は意味を持たない。<br>
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @param vtype
     * <ja>下記のいずれかを指定する。<br>
     *      vtype=VERTYPE_ROMNOはROMNo<br>
     *      vtype=VERTYPE_SOFTVERはSOFTVER</ja>
     * <en>vtype is one of these :<br>
     *      VERTYPE_ROMNO :ROMNo<br>
     *      VERTYPE_SOFTVER :SOFTVER</en>
     * @param softid
     * <ja>下記のいずれかを指定する。<br>
     *     softid=SOFTID_BOOTERはBootErとKernel<br>
     *     softid=SOFTID_MAINはアプリ<br>
     *     softid=VERTYPE_USB_GETSERIALはシリアルナンバー取得</ja>
     * <en>softid is one of these :<br>
     *     SOFTID_MAIN :main<br>
     *     SOFTID_BOOTER :BootEr and Kernel<br>
     *     VERTYPE_USB_GETSERIAL :serial number</en>
     * @param ResponseBinary
     * <ja>Responseの取得</ja>
     * <en>get response</en>
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */

    private int getAdminInfoBin( int vtype, int softid, byte[] ResponseBinary) {

        // Fills ResponseBinary with the raw reply for one softid/vtype pair; getAdminInfo converts
        // that reply to text.
        int sts = Response.SUCCESS;   // 終了ステータス
        // オープンされているかチェック
        if( DevCom == null ) {
            sts = Response.ERR_NOTOPEN;
        }
        else if( ResponseBinary == null ) {
            sts = Response.ERR_PARAMETER;
        }
        else {
            byte[] request = new byte[1];
            // Each accepted pair maps to its own one-byte request code. Any other pair yields
            // ERR_PARAMETER and no ioctl is made.
            switch( softid ) {
                // バージョン情報取得
                case AdminInfo.SOFTID_BOOTER :
                    if( vtype == AdminInfo.VERTYPE_ROMNO ) {
                        request[0] = 0x1;
                        // A break inside the if leaves the whole switch, so no branch falls
                        // through into the next case.
                        break;
                    }

                    else if( vtype == AdminInfo.VERTYPE_SOFTVER ) {
                        request[0] = 0x11;
                        break;
                    }

                    else {
                        sts = Response.ERR_PARAMETER;
                        break;
                    }

                case AdminInfo.SOFTID_MAIN :
                    if( vtype == AdminInfo.VERTYPE_ROMNO ) {
                        request[0] = 0x2;
                        break;
                    }
                    else if( vtype == AdminInfo.VERTYPE_SOFTVER ) {
                        request[0] = 0x12;
                        break;
                    }

                    else {
                        sts = Response.ERR_PARAMETER;
                        break;
                    }
                // シリアルナンバー取得
                case AdminInfo.VERTYPE_USB_GETSERIAL :
                    // VERTYPE_USB_GETSERIAL (2) is matched as a softid here, and vtype is ignored
                    // for it.
                    request[0] = 0x21;
                    break;

                default :
                    sts = Response.ERR_PARAMETER;
                    break;
            }

            if( sts == Response.SUCCESS ) {
                // 情報取得
                byte[] response = new byte[128];
                // This reply buffer has the same 128-byte size as the buffer that getAdminInfo
                // passes in.
                sts = DevCom.ioctl(DEVICE_CMD_GETVERSION, request, 1, response);


                // ioctl取得が成功した場合、置き換え処理
                if( sts == Response.SUCCESS) {
                    int i;
                    int resLen = DevCom.getresponseLen();
                    // Copies at most min(reported length, ResponseBinary.length) bytes. A shorter
                    // array truncates without an error, and bytes past the copied part keep their
                    // previous values.
                    for( i = 0; (i < resLen) && (i < ResponseBinary.length ); i++ ) {
                        ResponseBinary[i] = response[i];
                    }
                }

            }
        }
        return sts;

    }


    /**
     * <ja>
     * softidとvtypeによりROM番号、ソフトバージョンを読み出す。<br>
     * softid=VERTYPE_USB_GETSERIALではシリアルナンバーを取得し、vtypeの引数は意味を持たない。<br>
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @param vtype
     * <ja>下記のいずれかを指定する。<br>
     *      vtype=VERTYPE_ROMNOはROMNo<br>
     *      vtype=VERTYPE_SOFTVERはSOFTVER</ja>
     * <en>vtype is one of these :<br>
     *      VERTYPE_ROMNO :ROMNo<br>
     *      VERTYPE_SOFTVER :SOFTVER</en>
     * @param softid
     * <ja>下記のいずれかを指定する。<br>
     *     softid=SOFTID_BOOTERはBootErとKernel<br>
     *     softid=SOFTID_MAINはアプリ<br>
     *     softid=VERTYPE_USB_GETSERIALはシリアルナンバー取得</ja>
     * <en>softid is one of these :<br>
     *     SOFTID_MAIN :main<br>
     *     SOFTID_BOOTER :BootEr and Kernel<br>
     *     VERTYPE_USB_GETSERIAL :serial number</en>
     * @param ResponseBinary
     * <ja>Responseの取得</ja>
     * <en>get response</en>
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    public int getAdminInfo(int vtype, int softid, String[] ResponseBinary)
    {
        int sts = Response.SUCCESS;   // 終了ステータス
        // オープンされているかチェック
        if( DevCom == null ) {
            sts = Response.ERR_NOTOPEN;
            return sts;
        }

        // Freshly allocated, so every byte beyond the copied reply is zero.
        byte[] response = new byte[128];
        sts = getAdminInfoBin(vtype, softid, response);
        if( sts == Response.SUCCESS) {
            // Length reported by the driver for the ioctl made inside getAdminInfoBin.
            int resLen = DevCom.getresponseLen();
            int i;


            // The text format depends on softid only; for softid 2, vtype has no effect.
            // ResponseBinary needs at least one element, since slot 0 is written without a check.
            switch( softid ) {
                // 0xFFの手前までを文字列として返す
                case AdminInfo.SOFTID_BOOTER :
                    int length = 0;
                    // Scans all 128 bytes rather than the reported length. With no 0xFF, the
                    // string also contains the zero bytes after the reply.
                    for(i = 0; i < response.length; i++) {
                        // -1 is the byte 0xFF, which ends the text.
                        if( response[i] == -1) {
                            break;
                        }
                        length++;
                    }
                    // Decoded with the platform default charset.
                    ResponseBinary[0] = new String(response, 0, length);
                    break;

                // 16進文字列として返す
                case AdminInfo.SOFTID_MAIN :
                    String key = "";
                    for(i = 0; (i < resLen) && (i < 128); i++) {
                        if( response[i] == -1) {
                            break;
                        }
                        // Two hex digits per byte, printed unsigned: bytes 01 2A become "012a" and
                        // -2 becomes "fe".
                        key = key + String.format("%02x", response[i]);
                    }

                    ResponseBinary[0] = key;
                    break;

                case AdminInfo.VERTYPE_USB_GETSERIAL :
                    // The whole 128-byte buffer is decoded, including trailing zero bytes; the
                    // reported length is not applied.
                    ResponseBinary[0] = new String(response);
                    break;

                // Not reached with SUCCESS, since getAdminInfoBin rejects every other softid.
                default :
                    break;

            }
        }

        return sts;
    }


    /**
     * <ja>
     * 通信ポートのオープンを行う。<br>
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @param index
     * <ja>RegIOSystemInfo.DEVICE_REGIO_NO1 ( = 1 )<br>
     *      RegIOSystemInfo.DEVICE_REGIO_NO2 ( = 2 )</ja>
     * <en>RegIOSystemInfo.DEVICE_REGIO_NO1 ( = 1 )<br>
     *      RegIOSystemInfo.DEVICE_REGIO_NO2 ( = 2 )</en>
     * @param mode
     * <ja>RegIOSystemInfo.OPENMODE_COMMON ( = 1 )<br>
     *      RegIOSystemInfo.OPENMODE_EXCLUSIVE ( = 2 )</ja>
     * <en>RegIOSystemInfo.OPENMODE_COMMON ( = 1 )<br>
     *      RegIOSystemInfo.OPENMODE_EXCLUSIVE ( = 2 )</en>
     * @param machingPortName
     * <ja>プロパティ設定値(IO_LOC01)</ja>
     * <en>Property setting value(IO_LOC01)</en>
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    public int open(int index, int mode, String machingPortName) {
        int sts = Response.SUCCESS;

        // Each call that passes the index check creates a new DeviceCommon, replacing any earlier
        // reference; it is dropped again when the open fails.
        if( index == DEVICE_REGIO_NO1 || index == DEVICE_REGIO_NO2) {
            // オブジェクトを生成する。
            DevCom = new DeviceCommon();

            // 通信ポートのオープンを実行する。
            sts = DevCom.open(DEVICE_CMD_OPEN, DeviceCommon.DEVICE_TYPE_SYSINFO, index, mode, null);

            // DevComFlag is set only on success. The other methods test DevCom, not this flag.
            if( sts == Response.SUCCESS ) {
                DevComFlag = 1;
            } else {
                DevCom = null;
            }
        }

        else {
            sts = Response.ERR_PARAMETER;
        }

        return sts;
    }



    /**
     * <ja>
     *  コマンドへの引数となる静的メンバ
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     *
     */
    public class AdminInfo{
        /** <ja>BOOTERを表すID</ja>
         * <en>ID representing the BOOTER</en>
         */
        public static final int SOFTID_BOOTER = 0;   // BOOTER
        /** <ja>ユーザーアプリを表すID</ja>
         * <en>ID which represents user application</en>
         */
        public static final int SOFTID_MAIN = 1;      // メインアプリ
        /** <ja>ROMバージョン取得</ja>
         * <en>ROM version acquisition</en>
         */
        public static final int VERTYPE_ROMNO = 0;
        /** <ja>ソフトバージョン取得</ja>
         * <en>Software version acquisition</en>
         */
        public static final int VERTYPE_SOFTVER = 1;
        /** <ja>USBシリアルナンバー取得</ja>
         * <en>USB serial number acquisition</en>
         */
        public static final int VERTYPE_USB_GETSERIAL = 2;
    }

}
