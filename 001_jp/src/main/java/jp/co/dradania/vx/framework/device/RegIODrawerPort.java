package jp.co.dradania.vx.framework.device;

/**
 * <ja>
 *  <b>レジデバイス8通信ポートライブラリ</b><br>
 *  ドロワーのオープン/クローズの実行となる。<br>
 *  また、ドロワー状態の取得ができる。<br>
 * <br>
 *  ・第1ポート : ドロワー1<br>
 *  ・第2ポート : ドロワー2<br>
 *  ・第3ポート : ドロワー3<br>
 *  ・第4ポート : ドロワー4<br>
 *
 * </ja>
 *
 * <en>
 *
 * </en>
 *
 *
 */
public class RegIODrawerPort extends DrawerPortBase {
    // オープンモード
    /**
     * <ja>同時オープン許可</ja>
     * <en>Concurrent open permit</en>
     */
    public static final int OPENMODE_COMMON = 1;

    /**
     * <ja>排他的オープン</ja>
     * <en>Exclusive open</en>
     */
    public static final int OPENMODE_EXCLUSIVE = 2;

    // ライブラリがローカルであることを示す
    public static final String DEVICE_HOST_LOCALHOST = "localhost";

    /**
     * Kept from the constructor so that the no-argument open() can reuse them.
     */
    private int mMode;
    private String mHost;


    // ドロワー最大数
    private int MAX_DRAWER_NUM = 4;

    // ドロワー番号
    public static final int DEVICE_DRAWER_NO1 = 1;
    public static final int DEVICE_DRAWER_NO2 = 2;
    public static final int DEVICE_DRAWER_NO3 = 3;
    public static final int DEVICE_DRAWER_NO4 = 4;

    // ステータスコマンド引数に指定するユニット番号
    public static final int DEVICE_DRAWER_STATUS_NO1 = 0x00000001;
    /**
     * Each unit has its own driver handle, and getStatus tests only this 0x01 bit of that unit's
     * first response byte.
     */
    public static final int DEVICE_DRAWER_STATUS_NO2 = 0x00000002;
    public static final int DEVICE_DRAWER_STATUS_NO3 = 0x00000004;
    public static final int DEVICE_DRAWER_STATUS_NO4 = 0x00000008;

    // ドロワー制御ユニットクラス
    private class DrawerUnit {
        /** 更新デバイス番号 */
        private int mDrawerNo;
        private int UnitDevComFlag; //0:OPENMODE未実行1:OPENMODE済
        private DeviceCommon mDevCom;
        // コンストラクタ
        public DrawerUnit() {
            resetFlg();
            // Each drawer gets its own DeviceCommon, so each drawer is opened, queried and closed
            // separately.
            mDevCom = new DeviceCommon();
        }
        // フラグの初期化
        private int resetFlg(){
            UnitDevComFlag = 0;
            mDrawerNo = 0;
            return 0;
        };
        // ドロワーOPEN
        public int open(int DrawerNo, int mode,String hostModuleName){
            int result = 0;
            // The drawer number (1..4) selects which drawer this handle opens.
            result = mDevCom.open(DEVICE_CMD_OPEN,DeviceCommon.DEVICE_TYPE_DRAWER,DrawerNo,mode,hostModuleName); //OPEN
            // OPENに失敗した場合は全てのフラグを初期化
            if( result != Response.SUCCESS ){
                resetFlg();
                return result;
            }
            // フラグを立てる
            UnitDevComFlag = 1;
            mDrawerNo = DrawerNo;
            return result;
        };
        /**
         * <ja>
         * ドロワーCLOSE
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
        public int close(){
            int result = 0;
            // Returns ERR_NOTOPEN when this unit was never opened or has been closed since.
            if( UnitDevComFlag == 0 ) {
                return Response.ERR_NOTOPEN;
            }
            result = mDevCom.close(DEVICE_CMD_CLOSE); // CLOSE
            // Closeコマンドが成功の場合は、フラグを初期化する
            // （成功以外は今後の動作の変化はなく、再OPENも不可のため）
            resetFlg();
            return result;
        }
        /**
         * <ja>
         * ドロワー(ユニットごと)開閉状態取得
         * </ja>
         *
         * <en>
         *
         * </en>
         *
         * @param st
         * <ja>ステータス取得のbooleanフラグ配列を設定する。<br>
         *     0番目にドロワーの状態が格納される。</ja>
         * <en>set DrawerStatus ,[0] drawer status</en>
         * @return
         * <ja>リターンコード</ja>
         * <en>Result code </en>
         */
        public int getStatus(boolean[] st){
            int result = 0;

            if( st == null ) {
                // The array must also have at least one element, since slot 0 is written. An empty
                // array throws ArrayIndexOutOfBoundsException.
                return Response.ERR_PARAMETER;
            }
            if( UnitDevComFlag == 0 ) {
                return Response.ERR_NOTOPEN;
            }

            byte[] request = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            byte[] response = new byte[DeviceCommon.DEVICE_BUFLEN_64];

            // The request buffer is passed with length 0; only the response is used.
            result = mDevCom.ioctl(DEVICE_CMD_STATUS,request, 0, response); //GETDRAWERSTATUS

            // On an error, st is left unchanged.
            if( result != Response.SUCCESS ) return result;
            // True when bit 0x01 of the first response byte is set. For example, 0x03 gives true
            // and 0x02 gives false.
            st[0] = ((response[0] & DEVICE_DRAWER_STATUS_NO1) == DEVICE_DRAWER_STATUS_NO1 ? true : false);
            return result;
        }
        /**
         * <ja>
         * ドロワーを開ける(ユニットごと)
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
        public int setOpen(){
            int result = 0; // 終了ステータス
            if( UnitDevComFlag == 0 ) {
                return Response.ERR_NOTOPEN;
            }

            byte[] request = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            byte[] response = new byte[DeviceCommon.DEVICE_BUFLEN_64];

            // No request data is sent; the command alone opens the drawer.
            result = mDevCom.ioctl(DEVICE_CMD_SET,request, 0, response);

            return result;
        }
    }

    // ドロワー制御ユニットインスタンス
    private DrawerUnit[] drw = null;

    // 戻り値の格納
    private int[] UnitResponse;

    // 共通のOPENコマンド
    private static final int DEVICE_CMD_OPEN = 1;
    // 共通のCLOSEコマンド
    private static final int DEVICE_CMD_CLOSE = 2;

    // COMポートのコマンド
    private static final int DEVICE_CMD_SET = 3;
    private static final int DEVICE_CMD_STATUS = 4;

    private int DevComFlag; //0:OPENMODE未実行1:OPENMODE済

    /**
     * <ja>
     * コンストラクタ
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     */
    public RegIODrawerPort(int mode, String hostModuleName) {
        // フラグの初期化
        drinit();
        // The constructor does not touch the hardware; open() must be called first.
        mMode = mode;
        mHost = hostModuleName;
    }

    // フラグ等の初期化
    private int drinit(){
        DevComFlag = 0;
        return Response.SUCCESS;
    };

    @Override
    public int open() {
        return open( mMode, mHost);
    }

    /**
     * <ja>
     * ポートのオープンを行う。
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @param mode
     * <ja>オープンモード</ja>
     * <en>Open mode</en>
     * @param hostModuleName
     * <ja>プロパティ設定値(IO_LOC01)</ja>
     * <en>Property setting value(IO_LOC01)</en>
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    @Override
    public int open(int mode, String hostModuleName) {
        // UnitResponse is rebuilt on every open, while drw is created only when absent. Close sets
        // drw back to null.
        int result = Response.SUCCESS; // 終了ステータス
        // 戻り値配列の生成          
        UnitResponse = new int[MAX_DRAWER_NUM];  
        // 未生成の場合、インスタンスを生成する      
        if( drw == null ){                  
           // インスタンスの生成          
           drw = new DrawerUnit[MAX_DRAWER_NUM];    

           // コンストラクタの呼び出し        
           for (int i = 0; i < MAX_DRAWER_NUM; i++) {
               drw[i] = new DrawerUnit();   
           }                           
        }                                              
        // ドロワーのOPENは必要個数分行う。             
        for (int i = 0; i < MAX_DRAWER_NUM; i++) {
           // All four drawers are tried even after an error. Each result is kept so that later
           // calls can skip drawers that did not open.
           UnitResponse[i] = drw[i].open(i+1, mode, hostModuleName);
           // Only an open conflict or a power failure fails the whole open; if both occur, the
           // later drawer's code is returned. Any other error leaves result at SUCCESS. For
           // example, if drawers 1-3 succeed and drawer 4 returns ERR_BOARD_NOTRUNNING, open
           // returns SUCCESS and drawer 4 is skipped afterwards.
           switch( UnitResponse[i] ) {
               case Response.ERR_OPENCONFLICT:       // OPENMODEが占有されていたので終了
                   result = Response.ERR_OPENCONFLICT;
                   break;
               case Response.ERR_POWER_FAILURE: 
                   result = Response.ERR_POWER_FAILURE;
                   break;
               default: // 上記意外のパラメータ（エラーが発生しても気にせず次を展開）
                   break;
           }
        }                                          

        if( result == Response.SUCCESS )
        { 
            // OPENに成功した場合だけOPEN済みにする
            DevComFlag = 1;
        }
        else
        {
            // The drawers that did open are closed again, since the port does not count as open.
            for (int i = 0; i < MAX_DRAWER_NUM; i++) {
                drw[i].close();
            }
        }

        return result;
    }



    // クローズ
    @Override
    /**
     * <ja>
     * ポートのクローズを行う。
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
    public int close(){
        int result = Response.SUCCESS; // 終了ステータス
        if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
        }
        //ドロワーのCLOSEは、OPEN済みで未CLOSEのものを必要個数分行う。
        for (int i=0; i < MAX_DRAWER_NUM; i++) {
            if (drw[i] != null) {
                // Every unit is closed, but a failure is reported only for drawers whose open had
                // succeeded. With several failures, the last one wins.
                int cresult = drw[i].close();
                if (cresult != Response.SUCCESS) {
                    if ( UnitResponse[i] == Response.SUCCESS) { // エラーまでclose成功している場合はエラーを格納
                        result = cresult;
                    }
                }
            }
        }
        if (result==Response.SUCCESS)
        {
            drinit();
        }
        // The open state is cleared whether or not the closes succeeded. A failed close therefore
        // cannot be retried, and the next open builds new units.
        UnitResponse = null ;
        // OPEN状態を解除する。
        DevComFlag = 0;
        drw = null;

        return result;
    }

    /**
     * <ja>
     * ドロワーを開ける。<br>
     * 引数に指定されたドロワーを強制的に開ける。<br>
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @param unitno
     * <ja>1～4の値を指定する</ja>
     * <en>Specify the value of 1 to 4</en>
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    @Override
    public int setOpen(int unitno) {
        int result = Response.SUCCESS;   // 終了ステータス
        // OPEN済みか確認する。
        if( DevComFlag == 0 ) {
            result = Response.ERR_NOTOPEN;
        }
        else if( (unitno < 1) || (unitno > MAX_DRAWER_NUM ) ) {
            // Valid drawer numbers are 1..4, stored at index unitno-1.
            result = Response.ERR_PARAMETER;
        }  
        else{
            // A drawer whose open returned an error is skipped, and the call returns SUCCESS
            // without sending anything.
            if ( drw[unitno-1] != null && UnitResponse[unitno-1] == Response.SUCCESS) { // OPENされていたら
                result = drw[unitno-1].setOpen();
            }
        }
        return result;
    }


    /**
     * <ja>
     * 引数に指定されたドロワーの状態を取得する。<br>
     * ステータスの状態はboolean配列の引数に格納される。<br>
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     * @param unitno
     * <ja>1～4の値を指定する</ja>
     * <en>Specify the value of 1 to 4</en>
     * @param st
     * <ja>ドロワーの状態を格納するboolean[0]に格納する。</ja>
     * <en>Set DrawerStatus ,[0] drawer status</en>
     * @return
     * <ja>リターンコード</ja>
     * <en>Result code </en>
     */
    @Override
    public int getStatus(int unitno, boolean[] st){
        int result = Response.SUCCESS;   // 終了ステータス
        // A null array is rejected before the open check, so it gives ERR_PARAMETER even when the
        // port is not open.
        if( st == null ) {
            return Response.ERR_PARAMETER;
        }
        // OPEN済みか確認する。
        if( DevComFlag == 0 ) {
            result = Response.ERR_NOTOPEN;
        }
        else if( (unitno < 1) || (unitno > MAX_DRAWER_NUM ) ) {
            result = Response.ERR_PARAMETER;
        }  
        else{
            // As in setOpen, a drawer that failed to open yields SUCCESS with st untouched.
            if ( drw[unitno-1] != null && UnitResponse[unitno-1] == Response.SUCCESS) { // OPENされていたら
                result = drw[unitno-1].getStatus(st);
            }
        }
        return result;
    }




    /**
     * <ja>
     * リターンコード
     * </ja>
     *
     * <en>
     *
     * </en>
     *
     *
     */
    public class Response {
        /**
         * <ja>成功</ja>
         * <en>success</en>
         */
        public static final int SUCCESS = 0;   // 成功 
        /**
         * <ja>パラメータエラー</ja>
         * <en>Parameter error</en>
         */
        public static final int ERR_PARAMETER = -1;
        /**
         * <ja>未OPEN</ja>
         * <en>Is not open</en>
         */
        public static final int ERR_NOTOPEN = -2;
        /**
         * <ja>デバイスドライバオープン衝突</ja>
         * <en>Device driver open conflict</en>
         */
        public static final int ERR_OPENCONFLICT = -3;
        /**
         * <ja>サービス未起動</ja>
         * <en>If the service is not running</en>
         */
        public static final int ERR_SERVICE_NOTRUNNING = -4;
        /**
         * <ja>サービス接続エラー</ja>
         * <en>Service connection error</en>
         */
        public static final int ERR_SERVICE_CONNECTION = -5;
        /**
         * <ja>カーネルモジュール未起動</ja>
         * <en>Kernel is not running</en>
         */
        public static final int ERR_BOARD_NOTRUNNING = -6;
        /**
         * <ja>接続エラー</ja>
         * <en>Connection error</en>
         */
        public static final int ERR_BOARD_CONNECTION = -7;
        /**
         * <ja>電断発生</ja>
         * <en>Occurrence of the power interruption</en>
         */
        public static final int ERR_POWER_FAILURE = -8;
        /**
         * <ja>タイムアウト</ja>
         * <en>Timeout</en>
         */
        public static final int ERR_TIMEOUT = -9;
    }

}
