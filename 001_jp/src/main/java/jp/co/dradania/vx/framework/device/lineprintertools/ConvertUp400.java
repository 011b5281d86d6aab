package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * UP-400の制御文字列作成クラス
 */
public class ConvertUp400 extends LinePrinterConvertBase {
	// 改行コード
	private static final byte LF = 0x0a;
	// 復帰コード
	private static final byte CR = 0x0d;
	// エスケープコード
	private static final byte ESC = 0x1b;
	// 区分けコード(漢字・画像印字命令)
	private static final byte FS = 0x1c;
	// 区分けコード(バーコード印字命令)
	private static final byte GS = 0x1d;

	// 画像印刷用マップ
	protected HashMap<Integer, ImageData> imageMap = new HashMap<Integer, ImageData>();

	// 横倍角倍率
	private int mWidth = 1;
	// 縦倍角倍率
	private int mHeight = 1;
	// フォント種類
	private int mFont = 0;

	/**
	 * コンストラクタ
	 *
	 * @param pEncode 変換文字コード
	 */
	public ConvertUp400(String pEncode) {
		super(pEncode);
		if (pEncode.equals("ISO-8859-1")) {
			mEncoding.setPC858(true);
		} else if (pEncode.equals("")) {
			mEncoding.setGB2312(true);
		} else if (pEncode.equals("")) {
			mEncoding.setBIG5(true);
		} else if (pEncode.equals("")) {
			mEncoding.setSJIS(true);
		} else if (pEncode.equals("")) {
			mEncoding.setTIS620(true);
		} else if (pEncode.equals("")) {
			mEncoding.setCP864(true);
		}
	}

	/**
	 * CRLFを付加する。
	 *
	 * @param data データ
	 * @return 制御文字列
	 */
	private List<byte[]> addCrLf(List<byte[]> data) {
		int index = data.size();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			bos.write(data.get(index - 1));
		} catch (IOException e) {
			// 何もしない
		}

		bos.write(CR);
		bos.write(LF);

		data.set(index - 1, bos.toByteArray());

		return data;
	}

	/**
	 * 左マージンを変更する。
	 *
	 * @param data 生成済みの電文
	 * @param margin マージン幅
	 * @return 電文
	 */
	private List<byte[]> changeLeftMargin(List<byte[]> data, int margin) {
		// ロゴ/画像印刷後のマージン変更が行われない設定の場合
		if (! isChangeLogoMargin()) {
			return data;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(GS);
		bos.write('L');

		if (margin <= 0) {
			margin = 0;
			bos.write(margin);
			bos.write(margin >> 8);
		} else if (0xffff > margin) {
			bos.write(margin % 256);
			bos.write(margin / 256);
		} else {
			byte temp = (byte) 0xff;
			bos.write(temp);
			bos.write(temp);
		}

		data.add(bos.toByteArray());
		return data;
	}

	/**
	 * バーコード出力要求。印字
	 *
	 * @param data 生成済みの電文
	 * @param type バーコード種類 BarCodeSymbology
	 * @param width バーコード幅
	 * @param height バーコード高さ
	 * @param align 配置指定 BarCodeAlignment
	 * @param textPos 可読文字位置 BarCodeTextPosition
	 * @param value バーコード対象の文字列
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> barCode(List<byte[]> data, BarCodeSymbology type,
			int width, int height, BarCodeAlignment align,
			BarCodeTextPosition textPos, String value) {

		byte valueData[] = getBytes(value);
		Integer valueLen = value.length();
		Integer convertType = 0;

		switch (type) {
		case BAR_UPCA:
			// UPC-A
			if(11 <= valueLen && valueLen <= 12){
				convertType = 65;
			}
			break;
		case BAR_UPCE:
			// UPC-E
			if(11 <= valueLen && valueLen <= 12){
				convertType = 66;
			}
			break;
		case BAR_JAN13:
			// JAN13
			if(12 <= valueLen && valueLen <= 13){
				convertType = 67;
			}
			break;
		case BAR_JAN8:
			// JAN8
			if(7 <= valueLen && valueLen <= 8){
				convertType = 68;
			}
			break;
		case BAR_CODE39:
			// CODE39
			if(1 <= valueLen){
				convertType = 69;
			}
			break;
		case BAR_ITF:
			// ITF
			if(1 <= valueLen && (valueLen % 2) == 0){
				convertType = 70;
			}
			break;
		case BAR_CODABAR:
			// CODABAR
			if(1 <= valueLen){
				convertType = 71;
			}
			break;
		case BAR_CODE93:
			// CODE93
			if(1 <= valueLen){
				convertType = 72;
			}
			break;
		case BAR_CODE128:
			// CODE128
			if(1 <= valueLen){
				convertType = 73;
			}
			break;
		default:
			// 要求が正しくない場合、パース不可なのでバーコードは印刷しない。
			break;
		}

		// バーコードTypeが正しい場合のみ印字命令 作成
		if(convertType != 0){
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// GS f 0
			bos.write(GS);
			bos.write('f');
			bos.write(0x00);

			// GS H n (Set position of HRI characters in barcode printing)
			bos.write(GS);
			bos.write('H');
			switch(textPos){
			case BAR_ABOVE:
				// n=1 -> バーコードの上
				bos.write(0x01);
				break;
			case BAR_BELOW:
				// n=2 -> バーコードの下
				bos.write(0x02);
				break;
			default:
				// n=0 -> 非表示 (初期値)
				bos.write(0x00);
			}

			// GS h n (Set bar code height)
			bos.write(GS);
			bos.write('h');
			bos.write(height);

			// GS k m n (Print bar code)
			bos.write(GS);
			bos.write('k');

			bos.write(convertType);
			bos.write(valueLen.byteValue());
			for (int i = 0; i < valueLen; i++) {
				boolean errFlag = false;
				switch (convertType){
				case 65:
					errFlag = (('0' <= valueData[i]) && (valueData[i] <= '9')) ? false : true;
					break;
				case 66:
					errFlag = (('0' <= valueData[i]) && (valueData[i] <= '9')) ? false : true;
					break;
				case 67:
					errFlag = (('0' <= valueData[i]) && (valueData[i] <= '9')) ? false : true;
					break;
				case 68:
					errFlag = (('0' <= valueData[i]) && (valueData[i] <= '9')) ? false : true;
					break;
				case 69:
					// ","が表現できない
					errFlag = ((('0' <= valueData[i]) && (valueData[i] <= '9'))
							|| (('A' <= valueData[i]) && (valueData[i] <= 'Z'))
							|| (valueData[i] == 0x20) || (valueData[i] == '$')
							|| (valueData[i] == '%') || (valueData[i] == '+')
							|| (valueData[i] == '-') || (valueData[i] == '.')
							|| (valueData[i] == '/')) ? false : true;
					break;
				case 70:
					errFlag = (('0' <= valueData[i]) && (valueData[i] <= '9')) ? false : true;
					break;
				case 71:
					// ","が表現できない
					errFlag = ((('A' <= valueData[i]) && (valueData[i] <= 'D'))
							|| (('0' <= valueData[i]) && (valueData[i] <= '9'))
							|| (valueData[i] == '$') || (valueData[i] == '%')
							|| (valueData[i] == '+') || (valueData[i] == '-')
							|| (valueData[i] == '.') || (valueData[i] == '/')
							|| (valueData[i] == ':')) ? false : true;
					break;
				case 72:
					// ASCII 0から127
					errFlag = (0 <= valueData[i]) ? false : true;
					break;
				case 73:
					// ASCII 0から127
					errFlag = (0 <= valueData[i]) ? false : true;
					break;
				default:
					errFlag = true;
					break;
				}

				if (errFlag){
					// 使用できない文字の場合、パース不可なのでバーコードは印刷しない。
					bos.reset();
					break;
				} else {
					bos.write(valueData[i]);
				}
			}

			// 改行がある場合、改行挿入
			if (data.size() > 0) {
				data = addCrLf(data);
			}

			// バーコード発行 1ライン
			data.add(bos.toByteArray());

		}
		return data;
	}

	/**
	 * カット。
	 *
	 * @param data 生成済みの電文
	 * @param type カット指定 CutType
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> cutPaper(List<byte[]> data, int type) {
		data.add(new byte[]{});
		return data;
	}

	/**
	 * 改行。
	 *
	 * @param data 生成済みの電文
	 * @param lines 改行する行数(<= 255)
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> feedLines(List<byte[]> data, int lines) {
		if(lines <= 0) {
			lines = 0;
		} else if(lines >= 255) {
			lines = 255;
		}
		data.add(new byte[] {ESC, 0x64, (byte) lines});
		return data;
	}

	/**
	 * 紙送り。
	 *
	 * @param data 生成済みの電文
	 * @param units 行送り量をドット行で指定
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> feedUnits(List<byte[]> data, int units) {
		if(units <= 0) {
			units = 0;
		} else if(units >= 255) {
			units = 255;
		}
		data.add(new byte[] {ESC, 0x4a, (byte) units});
		return data;
	}

	/**
	 * フォント指定。
	 *
	 * @param data 生成済みの電文
	 * @param font フォント(1 or 2)
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> fontSelect(List<byte[]> data, int font) {
		if ((1 <= font) && (font <= 2)) {
			switch(font){
			case 2:
				mFont = 1;
				break;
			default:
				mFont = 0;
				break;
			}
			data.add(new byte[] {ESC, 0x4D, (byte) mFont});
		}
		return data;
	}

	/**
	 * キャッシュドロワー制御。
	 *
	 * @param data 生成済みの電文
	 * @param drawerPin ドロワーSolPin番号(0 or 1)
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> openDrawer(List<byte[]> data, int drawerPin) {
		byte solenoid = 0x00;
		if(drawerPin == 0x01 || drawerPin == 0x00) {
			solenoid = (byte) drawerPin;
		}

		data.add(new byte[] {});
		return data;
	}

	/**
	 * 指定したロゴ/画像を印刷する。ロゴ/画像印刷後のマージンは、機種が意図した値を維持する場合、コントロール文字列は生成されない。
	 *
	 * @param data 生成済みの電文
	 * @param kind ロゴ画像種類
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> printBitmap(List<byte[]> data, int kind) {
		// 印刷用のデータがsetBitmap()で登録されているか
		if (imageMap.containsKey(kind)) {
			// 改行がある場合、改行挿入
			if (data.size() > 0) {
				data = addCrLf(data);
			}
			ImageData imageData = imageMap.get(kind);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// GS v 0 m xL xH yL yH データ
			bos.write(GS);
			bos.write('v');
			bos.write('0');
			bos.write('0');		// m=0:通常

			bos.write(imageData.mWidth / 8 % 256);
			bos.write(imageData.mWidth / 8 / 256);
			bos.write(imageData.mHeight % 256);
			bos.write(imageData.mHeight / 256);

			try {
				bos.write(imageData.mData);

				// 画像印刷の前に左マージンを0にリセット
				data = changeLeftMargin(data, 0);

				data.add(bos.toByteArray());

				// 画像印刷の後に本来の左マージンに戻す
				int margin = getLeftMargin();
				data = changeLeftMargin(data, margin);

			} catch (IOException e) {
			}
		} else {

			// 未登録の場合は1～10をロゴ番号として印刷
			if (kind < 1 || 10 < kind) {
				return data;
			}
			byte[] array = new byte[]{ FS, 0x70, (byte) kind , 0x30 };

			// 画像印刷の前に左マージンを0にリセット
			data = changeLeftMargin(data, 0);

			data.add(array);

			// 画像印刷の後に本来の左マージンに戻す
			int margin = getLeftMargin();
			data = changeLeftMargin(data, margin);
		}

		return data;
	}

	/**
	 * 終端のロゴを印刷する。ロゴ印刷後のマージンは、機種が意図した値を維持する場合、コントロール文字列は生成されない。
	 *
	 * @param data 生成済みの電文
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> printBottomLogo(List<byte[]> data) {
		// 画像印刷の前に左マージンを0にリセット
		data = changeLeftMargin(data, 0);

		byte[] array = new byte[]{ FS, 0x70, 0x02, 0x00 };
		data.add(array);

		// 画像印刷の後に本来の左マージンに戻す
		int margin = getLeftMargin();
		data = changeLeftMargin(data, margin);
		return data;
	}

	/**
	 * 改行。
	 *
	 * @param data 生成済みの電文
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> printCrLf(List<byte[]> data) {
		if (data.size() > 0) {
			data = addCrLf(data);

		} else {
			// 何もない状態の場合は空要素を挿入しておく。
			data.add(new byte[]{});
		}
		return data;
	}

	/**
	 * 改行 改行コードの自動挿入。
	 *
	 * @param data 生成済みの電文
	 * @param compType エスケープ種類
	 * @return 電文
	 */
	@Override
	public List<byte[]> printCrLf(List<byte[]> data, String compType) {
		// 改行が必要な場合のみ加える
		if ((compType).equals(EscType.ESC_P.toString())
				|| (compType).equals(EscType.ESC_FP.toString())
				|| (compType).equals(EscType.ESC_SP.toString())
				|| (compType).equals(EscType.ESC_LF.toString())
				|| (compType).equals(EscType.ESC_UF.toString())
				|| (compType).equals(EscType.ESC_B.toString())
				|| (compType).equals(EscType.ESC_TL.toString())
				|| (compType).equals(EscType.ESC_BL.toString()) ) {

			data = printCrLf(data);
		}
		return data;
	}

	/**
	 * エスケープ展開済みデータを表現した文字列から、機種用の制御コードが付加された文字列を出力する。
	 *
	 * @param data 生成済みの電文
	 * @param value エスケープ分割された文字(印字用と制御用が交互に複数配置された文字列)
	 * @return 変換後の文字列
	 */
	@Override
	public List<byte[]> printNormal(List<byte[]> data, String value) {

		// 空文字の場合
		if (value.length() == 0) {
			return data;
		}

		StringBuilder resultStr = new StringBuilder( 128 );

		// 動作用パラメータ初期化
		int lenValue = value.length();
		String strWork = value;

		// データが終わるまでループ
		while (lenValue > 0) {
			int index = strWork.indexOf(ESC);
			if (index == -1) {
				// エスケープが無い場合は残りを連結
				resultStr.append(strWork);
				strWork = "";
				lenValue = 0;

			} else if (index == 0) {

				// 次のエスケープまでの文字列とその長さを取得
				List<String> resultSplit = escAnalyze(strWork);

				// エスケープ分割以降のデータ取得
				if (resultSplit.size() < 3) {
					// 現在位置の文字を採用〜未対応コードの単一文字送り出し
					resultStr.append(strWork.substring(0, 1));

					strWork = strWork.substring(1);
					lenValue = strWork.length();
					continue;
				}

				// 分割されたエスケープ文字列から始まるデータを取り出し
				String elem = resultSplit.get(0);
				if (elem.equals(EscType.ESC_BC.toString())) {
					// 白黒反転
					int param = (!resultSplit.get(2).equals("!")) ? 1:0;

					String conv = String.format("", ESC, (char)param);
					resultStr.append(conv);

				} else if (elem.equals(EscType.ESC_UC.toString())) {
					// アンダーライン
					int param = 0;
					if(!resultSplit.get(2).equals("!")) {
						String valStr = resultSplit.get(3);

						if(valStr.length() > 0 && 1 < Integer.valueOf(valStr)){
							// 太線
							param = 2;
						}else{
							param = 1;
						}
					}
					String conv = String.format("", ESC, (char)param);
					resultStr.append(conv);

				} else if (elem.equals(EscType.ESC_IC.toString()) || elem.equals(EscType.ESC_RC.toString())) {
					// 斜体または逆文字
					// 当該機種では該当制御なし

				} else if (elem.equals(EscType.ESC_RVC.toString())) {
					// 左右反転
					int param = !resultSplit.get(2).equals("!") ? 1:0;

					String conv = String.format("", GS, (char)param);
					resultStr.append(conv);

				} else if (elem.equals(EscType.ESC_SC.toString())) {
					// 変形
					// 当該機種では該当制御なし

				} else if (elem.equals(EscType.ESC_1C.toString())) {
					// 縦横等倍（標準）
					mWidth = 1;
					mHeight = 1;

					String conv = String.format("", GS, 0x00);
					resultStr.append(conv);

				} else if (elem.equals(EscType.ESC_2C.toString())) {
					// 横倍角
					mWidth = 2;
					mHeight = 1;

					String conv = String.format("", GS, 0x10);
					resultStr.append(conv);

				}  else if (elem.equals(EscType.ESC_3C.toString())) {
					// 縦倍角
					mWidth = 1;
					mHeight = 2;

					String conv = String.format("", GS, 0x01);
					resultStr.append(conv);

				} else if (elem.equals(EscType.ESC_4C.toString())) {
					// 縦横倍角（2倍角）
					mWidth = 2;
					mHeight = 2;

					String conv = String.format("", GS, 0x11);
					resultStr.append(conv);

				} else if (elem.equals(EscType.ESC_HC.toString())) {
					// 横倍率指定(1～8)
					int wk = Integer.valueOf(resultSplit.get(3));

					if(1 <= wk && wk <= 8){
						mWidth = wk;
					}else{
						mWidth = 1;
					}

					// 上位4bit:横倍率 下位4bit:縦倍率
					int param = 0x00;
					param |= (mWidth - 1) << 4;
					param |= (mHeight - 1);

					String conv = String.format("", GS, (char)param);
					resultStr.append(conv);

				} else if (elem.equals(EscType.ESC_VC.toString())) {
					// 縦倍率指定(1～8)
					int wk = Integer.valueOf(resultSplit.get(3));
					if (1 <= wk && wk <= 8) {
						mHeight = wk;
					} else {
						mHeight = 1;
					}

					// 上位4bit:横倍率 下位4bit:縦倍率
					int param = 0x00;
					param |= (mWidth - 1) << 4;
					param |= (mHeight - 1);

					String conv = String.format("", GS, (char)param);
					resultStr.append(conv);

				} else if (elem.equals(EscType.ESC_FC.toString())) {
					// フォント指定
					// 当該機種では該当制御なし

				} else if (elem.equals(EscType.ESC_CA.toString())) {
					// 文字配置
					// 当該機種では該当制御なし

				} else if (elem.equals(EscType.ESC_RA.toString())) {
					// 右寄せ
					// 当該機種では該当制御なし

				} else if (elem.equals(EscType.ESC_LA.toString())) {
					// 左寄せ
					// 当該機種では該当制御なし

				} else if (elem.equals(EscType.ESC_N.toString())) {
					// 標準
					mWidth = 1;
					mHeight = 1;

					resultStr.append(String.format("", GS, 0x00)); // 1C
					resultStr.append(String.format("", ESC, 0x00)); // BC
					resultStr.append(String.format("", ESC, 0x00)); // UC
					resultStr.append(String.format("", GS, 0x00)); // RVC

				} else if (elem.equals(EscType.ESC_TBC.toString())) {
					// 文字変換
					// 当該機種では該当制御なし

				} else if (elem.equals(EscType.ESC_TPC.toString())) {
					// 印字色

				} else if (elem.equals(EscType.ESC_STC.toString())) {
					// カッターライン
				}
				// 次のエスケープまでのデータリセット〜次処理へ
				int readCount = resultSplit.get(1).length();
				strWork = strWork.substring(readCount);
			} else {

				// エスケープ前までの文字列を連結
				resultStr.append(strWork.substring(0, index));
				strWork = strWork.substring(index);
			}

			// 残りのデータを再判定
			lenValue = strWork.length();
		}

		// バイト列に変換
		byte[] printDataArray = getBytes(resultStr.toString());

		// 配列数 0で無い場合だけ制御コードの配列に入れる
		if (printDataArray.length > 0) {
			data.add(printDataArray);
		}

		return data;
	}

	/**
	 * 先頭のロゴを印刷する。ロゴ印刷後のマージンは、機種が意図した値を維持する場合、コントロール文字列は生成されない。
	 *
	 * @param data 生成済みの電文
	 * @return 生成した電文
	 */
	@Override
	public List<byte[]> printTopLogo(List<byte[]> data) {
		// 画像印刷の前に左マージンを0にリセット
		data = changeLeftMargin(data, 0);

		byte[] array = new byte[]{ FS, 0x70, 0x01, 0x00 };
		data.add(array);

		// 画像印刷の後に本来の左マージンに戻す
		int margin = getLeftMargin();
		data = changeLeftMargin(data, margin);
		return data;
	}

	/**
	 * 指定されたbitmapを内部に保持する。
	 *
	 * @param kind ロゴ画像種類
	 * @param png PNG
	 * @return 生成した電文
	 */
	@Override
	public byte[] setBitmap(int kind, Bitmap png) {
		if (png == null) {
			// 領域解放
			imageMap.remove(kind);
		} else {
			int  imgWidth = png.getWidth();
			int  imgHeight = png.getHeight();
			byte[] val = bmp2gray(png);
			byte[] raster = gray2imgX(imgWidth, imgHeight, val, 200);

			imageMap.put(kind , new ImageData(raster, imgWidth, imgHeight));
		}
		return new byte[]{};
	}

	/**
	 * 指定されたbitmap配列から登録用の電文を生成する。
	 *
	 * @param pngs PNG配列
	 * @return 生成した電文
	 */
	@Override
	public byte[] setBitmap(Bitmap[] pngs) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(FS);
		bos.write('q');
		// 画像数
		bos.write(pngs.length);

		int imgWidth;
		int imgHeight;
		byte[] val;
		byte[] raster;
		for(int i = 0; i < pngs.length; i++){
			try {
				imgWidth = pngs[i].getWidth();
				imgHeight = pngs[i].getHeight();

				// 横幅
				bos.write(imgWidth / 8 % 256);
				bos.write(imgWidth / 8 / 256);

				// 高さ
				bos.write(imgHeight / 8 % 256);
				bos.write(imgHeight / 8 / 256);

				val = bmp2gray(pngs[i]);
				raster = gray2imgY(imgWidth, imgHeight, val, 200);
				bos.write(raster);
			} catch (IOException e) {
			}
		}

		return bos.toByteArray();
	}

	/**
	 * 二次元バーコード印字命令
	 *
	 * @param data 生成済みの電文
	 * @param encodeMode Encodemode
	 * @param symbolsize バーコードサイズ
	 * @param errorRate QRコード生成時の指定値
	 * @param moduleStructureAppend バーコード分割指定
	 * @param cellSize セルサイズ
	 * @param css css
	 * @param align 配置指定
	 * @param value バーコード対象の文字列
	 * @return 生成した電文 byte[]配列
	 */
	@Override
	public List<byte[]> twoDimensionCode(List<byte[]> data, BarCodeSymbology encodeMode, int symbolsize, int errorRate, int moduleStructureAppend, int cellSize, int css, BarCodeAlignment align, String value) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		QREncode cvt = new QREncode(mEncoding);

		// Encode
		int[] cwidth = new int[1];
		int[] clen = new int[1];
		int bufsize = cvt.getBufSize(errorRate, cwidth, clen);
		byte[] imageBuf = new byte[bufsize];
		cvt.DevelopQRCode(value, imageBuf, errorRate);

		byte byte_unit = (byte)cwidth[0];
		int bytelen = clen[0];
		int bytemax = 24 * byte_unit;
		int offset = 0;

		// 行間を0に
		// header
		// ESC 3 n (Set line spacing)
		bos.write(ESC);
		bos.write('3');
		bos.write(0x00);
		data.add(bos.toByteArray());
		bos.reset();

		// 24ドットラインずつ印刷
		while (bytelen > 0) {
			// スライス
			byte[] slice = new byte[bytemax];
			byte param = 24;
			if (bytelen < 24) {
				param = (byte)(bytelen & 0xff);
			}

			System.arraycopy(imageBuf, offset * 24 * byte_unit, slice, 0, param * byte_unit);
			bytelen -= 24;
			offset++;

			// X座標指定
			// ESC $ nL nH (Set the starting point under BIT IMAGE modes)
			// n 0～255
			bos.write(ESC);
			bos.write('$');
			bos.write(cvt.getLeftMergin(errorRate));
			bos.write(0x00);
			data.add(bos.toByteArray());
			bos.reset();

			// 画像印字
			twoDimensionCodeLine(data, slice, byte_unit, param);
		}

		bos.reset();

		// 行間を元に
		// header
		// ESC 2
		bos.write(ESC);
		bos.write('2');
		data.add(bos.toByteArray());

		return data;
	}

	/**
	 * Bitmap印字
	 * @param data 生成済みの電文
	 * @param imgData	bitmapデータ
	 * @param graphicRowSize	1ラインのバイト数
	 * @param h		印刷時のライン数
	 * @return 生成した電文
	 */
	public List<byte[]> twoDimensionCodeLine(List<byte[]> data, byte[] imgData, int graphicRowSize, int h) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// header
		bos.write(GS);
		bos.write('v');
		bos.write('0');
		bos.write('0');		// m=0:通常
		bos.write(graphicRowSize % 256);
		bos.write(graphicRowSize / 256);
		bos.write(h % 256);
		bos.write(h / 256);

		try {
			// Data
			bos.write(imgData);
			bos.write(LF);
			data.add(bos.toByteArray());

			// 画像印刷の後に本来の左マージンに戻す
			int margin = getLeftMargin();
			data = changeLeftMargin(data, margin);

		} catch (IOException e) {
		}
		return data;
	}

	/**
	 * ImageMapに保持させる画像データ用クラス
	 */
	private static class ImageData {
		// データ
		public byte[] mData;
		// 幅
		public int mWidth;
		// 高さ
		public int mHeight;

		/**
		 * コンストラクタ
		 * @param pData データ
		 * @param pWidth 幅
		 * @param pHeight 高さ
		 */
		public ImageData(byte[] pData, int pWidth, int pHeight) {
			mData = pData;
			mWidth = pWidth;
			mHeight = pHeight;
		}
	}
}
