/*
 * Connects to the printer through a SerialCom port and speaks to it over that link. open brings
 * the link up, write sends data in blocks gated on the CTS and DSR lines, getStatus polls for a
 * status reply, and close waits for printing to end before taking the link down. The inner
 * ChangeControl keeps the latest CTS and DSR bits from a SerialCom callback, and write and close
 * read them between status polls. mCom and mCC are set together by a fully successful open and
 * cleared together by close; until then every public method returns ERR_NOTOPEN.
 */
package jp.co.dradania.vx.framework.device;

/**
 * 内蔵プリンタ200DPIへのアクセス用クラス
 */
public class
BuiltinPrinter200
{
	/**
	 * タイムアウト関連
	 */
	private static final int TIMEOUT_MAXCNT   = 200;	///< タイムアウト最大数
	/**
	 * Together these bound one status or DSR wait: up to 200 tries with 5 ms sleeps between them,
	 * about one second of sleeping plus the time each try takes.
	 */
	private static final int TIMEOUT_SLEEPTIME= 5;		///< タムアウトのスリープ時間（ミリ秒）

	/**
	 * プリンタとの通信用オブジェクト
	 */
	private SerialCom mCom = null;

	/**
	 * シリアル通信制御線監視用オブジェクト
	 */
	private ChangeControl mCC = null;

	/**
	 * コンストラクタ
	 */
	public
	BuiltinPrinter200()
	{
	}

	// public -------------------------------------------------------------------------------------------------

	/**
	 * プリンタのクローズ
	 * @return 処理結果
	 */
	public int
	close()
	{
		int ret;
		int stat;

		// 未オープン
		if(mCom == null) {
			return Response.ERR_NOTOPEN;
		}

		// 通信の終了
		ret = mCom.setControl(0);
		stat = ret;
		if(ret == 0) {
			int wait_cnt = 0;

			// 印刷完了待ち
			while(true) {
				stat = getStatus();

				// Waiting goes on only while CTS is on and the status is SUCCESS or ERR_OVERHEAT.
				// Polls are 100 ms apart, so 300 rounds give about 30 seconds plus each getStatus
				// call's own time.
				if(mCC.getCTS() && (stat == Response.SUCCESS || stat == Response.ERR_OVERHEAT)) {
					wait_cnt++;
					if(wait_cnt >= 300) { // 30sec. timeout
						// 応答無し
						if(stat == Response.SUCCESS) {
							stat = Response.ERR_PRINTER_CONNECTION;
						}
						break;
					}

					// スリープ100ms
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException ex)
					{
					}
				}
				else {
					break;
				}
			}
		}

		mCC.releaseCallback();
		mCC = null;

		// コネクションの切断
		mCom.disconnectCom();
		ret = mCom.close();

		// A close failure is reported when no earlier step failed; an earlier failure is kept.
		if(ret != Response.SUCCESS && stat == Response.SUCCESS) {
			stat = ret;
		}

		mCom = null;

		return stat;
	}

	/**
	 * プリンタの状態を取得
	 * @return 取得した状態
	 */
	public int
	getStatus(){
		if(mCom == null) {
			// 未オープン
			return Response.ERR_NOTOPEN;
		}

		// データを受信
		for (int wait_cnt = 0; wait_cnt < TIMEOUT_MAXCNT; wait_cnt++) {
			byte[] stat_data = new byte[10];

			int stat_len = mCom.readData(stat_data);
			// Fewer than 4 bytes counts as no reply and is retried after 5 ms. Bits are tested in
			// a fixed order and the first match wins: byte 2 holding 0x05 gives ERR_HEADOPEN, not
			// ERR_PAPEREMPTY.
			if (stat_len >= 4) {
				// ステータスの変換
				if((stat_data[2] & 0x04) != 0) {
					return Response.ERR_HEADOPEN;
				}
				else if((stat_data[2] & 0x01) != 0) {
					return Response.ERR_PAPEREMPTY;
				}
				else if((stat_data[1] & 0x08) != 0) {
					return Response.ERR_PAPERJAM;
				}
				else if((stat_data[1] & 0x40) != 0) {
					return Response.ERR_OVERHEAT;
				}
				else if((stat_data[0] & 0x08) == 0) {
					return Response.ERR_UNDEFINED;
				}

				return Response.SUCCESS;
			}
			else if (stat_len < 0) {
				// A negative read result is returned unchanged, without a retry.
				return stat_len;
			}

			// 最後の受信後はスリープしない
			if (wait_cnt + 1 >= TIMEOUT_MAXCNT) {
				break;
			}

			try {
				Thread.sleep(TIMEOUT_SLEEPTIME);
			}
			catch (InterruptedException ex)
			{
			}
		}

		// タイムアウト
		return Response.ERR_PRINTER_CONNECTION;
	}

	/**
	 * プリンタのオープン
	 * @return 処理結果
	 */
	public int
	open()
	{
		int ret;
		// Each failing step undoes the earlier ones in reverse order, so a failed open leaves mCom
		// null.
		SerialCom tmpCom = new SerialCom();

		// プリンタのオープン
		ret = tmpCom.open(8, DeviceCommon.OPENMODE_COMMON, "localhost");
		if(ret != Response.SUCCESS) {
			return ret;
		}

		// コネクション接続
		ret = tmpCom.connectCom(
			3, 8, 0,
			0, 0);
		if(ret != Response.SUCCESS) {
			tmpCom.close();
			return ret;
		}

		// プリンタオン
		ret = tmpCom.setControl(9);
		if(ret != Response.SUCCESS) {
			tmpCom.disconnectCom();
			tmpCom.close();
			return ret;
		}

		mCom = tmpCom;

		// シリアル通信線の制御開始
		mCC = new ChangeControl(mCom);
		mCC.setCallback();

		return ret;
	}

	/**
	 * データを送信する
	 * @param data 送信するデータ
	 * @return 処理結果
	 */
	public int
	write(byte[] data)
	{
		int ret = Response.SUCCESS;

		// 未オープン
		if(mCom == null) {
			return Response.ERR_NOTOPEN;
		}

		if(data.length == 0) {
			return Response.SUCCESS;
		}

		/*
		* データが1024byteを超える場合、データを分割して送信する。
		*/
		for(int i = 0, size = data.length; i < size; i += 1024)
		{
			int wait_cnt;

			// DSRの確認
			wait_cnt = 0;
			// Before each block this waits for DSR. If CTS is off, the write ends with the
			// printer's status, and SUCCESS is turned into ERR_UNDEFINED.
			while(true) {
				if(!mCC.getCTS()) {
					if((ret = getStatus()) == Response.SUCCESS) {
						// CTSオフの原因不明
						ret = Response.ERR_UNDEFINED;
					}
					return ret;
				}
				else if(mCC.getDSR()) {
					break;
				}
				else if(++wait_cnt >= TIMEOUT_MAXCNT) {
					// After 200 waits without DSR, a good status is reported as a lost connection.
					// Overheat returns here though it is tolerated below.
					if((ret = getStatus()) == Response.SUCCESS) {
						ret = Response.ERR_PRINTER_CONNECTION;
					}
					return ret;
				}

				try {
					Thread.sleep(TIMEOUT_SLEEPTIME);
				}
				catch (InterruptedException ex)
				{
				}

				// Each poll may itself retry up to 200 reads, so the DSR wait can run well past
				// one second.
				if((ret = getStatus()) != Response.SUCCESS && ret != Response.ERR_OVERHEAT) {
					return ret;
				}
			}

			// 分割

			//残りのサイズ
			int len = size - i;
			//最大1024byteずつ送信
			if(len > 1024){
				len = 1024;
			}
			// For 2500 bytes, blocks of 1024, 1024 and 452 go out from offsets 0, 1024 and 2048.
			byte[] buff = new byte[len];
			System.arraycopy(data, i, buff, 0, len);
			// A failed block stops the loop and its code is returned. Blocks already sent stay
			// sent.
			ret = mCom.writeData(buff, buff.length);
			if(ret != Response.SUCCESS){
				break;
			}
		}

		return ret;
	}

	// Response Classes ----------------------------------------------------------------------------------------
	public class
	Response
	{
		/**
		 * SUCCESS is 0 and each failure is negative.
		 */
		public static final int SUCCESS					= 0;			///< 成功
		public static final int ERR_PARAMETER			= -1;			///< パラメータエラー
		public static final int ERR_NOTOPEN				= -2;			///< 未オープンエラー
		public static final int ERR_OPENCONFLICT		= -3;			///< オープン時二重オープンエラー
		public static final int ERR_SERVICE_NOTRUNNING	= -4;			///< CASIOプリンタサービス非稼動エラー
		public static final int ERR_SERVICE_CONNECTION	= -5;			///< CASIOプリンタサービス接続エラー
		public static final int ERR_BOARD_NOTRUNNING	= -6;			///< 内蔵プリンタ非稼動エラー
		public static final int ERR_BOARD_CONNECTION	= -7;			///< 内蔵プリンタ接続エラー
		public static final int ERR_POWER_FAILURE		= -8;			///< 停電復帰通知
		public static final int ERR_TIMEOUT				= -9;			///< タイムアウト
		public static final int ERR_PRINTER_CONNECTION	= -109;			///< プリンタ未接続
		public static final int ERR_OFFLINE				= -108;			///< プリンタオフライン
		public static final int ERR_BUSY				= -112;			///< プリンタビジー
		public static final int ERR_BUFFEROVER			= -115;			///< バッファオーバーエラー
		public static final int ERR_UNRECOVERABLE		= -116;			///< 回復不能エラー
		public static final int ERR_UNDEFINED			= -117;			///< 　未定義エラー
		public static final int ERR_HEADOPEN			= -105;			///< ヘッドオープンエラー
		public static final int ERR_PAPEREMPTY			= -104;			///< 紙切れエラー
		public static final int ERR_PAPERJAM			= -103;			///< ペーパーシエラー
		public static final int ERR_OVERHEAT			= -106;			///< オーバーヒートエラー
		public static final int ERR_PARITY				= -202;			///< パリティエラー
		public static final int ERR_FRAMING				= -203;			///< フレーミングエラー
		public static final int ERR_OVERRUN				= -204;			///< オーバーランエラー
		public static final int ERR_BUFFOVER			= -201;			///< バッファオーバーエラー
	}




	// Status Callback subscription --------------------------------------------------------------------------------------
	private class
	ChangeControl implements SerialCom.StatCallback
	{
		/**
		 * Holds CTS as 0x4 and DSR as 0x2 in one byte. setCallback seeds it from getControl, and
		 * onChangeControl then overwrites it.
		 */
		private SerialCom mCom = null;
		private byte control = 0;

		/**
		 * コンストラクタ
		 */
		public
		ChangeControl(SerialCom com)
		{
			mCom = com;
		}

		/**
		 * CTS信号線の取得
		 */
		public boolean
		getCTS()
		{
			return (control & 0x4) != 0;
		}

		/**
		 * DSR信号線の取得
		 */
		public boolean
		getDSR()
		{
			return (control & 0x2) != 0;
		}

		@Override
		public void
		onChangeControl(byte[] control)
		{
			this.control = control[0];
		}

		/**
		 * コールバックの解除
		 */
		public void
		releaseCallback()
		{
			mCom.setCallback(null);

			mCom = null;
		}

		/**
		 * コールバック設定
		 */
		public void
		setCallback(){
			// The callback is registered before the current state is read. If getControl fails,
			// control keeps its earlier value, 0 for a new instance.
			mCom.setCallback(this);

			int[] control = new int[1];
			if(mCom.getControl(control) == Response.SUCCESS) {
				this.control = 0;

				if((control[0] & 0x2) != 0) {
					this.control |= 0x2;
				}

				if((control[0] & 0x4) != 0) {
					this.control |= 0x4;
				}

			}
		}
	}
}
